// Stand-in for the program's version server (urlcurrentversion), for trying the newer-version link.
// Answers proxy-style requests ("GET http://host/inapp/currentversion.txt") with the file at that
// path in the folder beside this file (404 when missing), on loopback only.
// Run from the repository root: java stubs/VersionServer.java PORT
// then start the program with -Dhttp.proxyHost=localhost -Dhttp.proxyPort=PORT.
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class VersionServer {
    public static void main(String[] args) throws Exception {
        Path dir = Path.of("stubs").toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", ex -> {
            Path file = dir.resolve(ex.getRequestURI().getPath().substring(1)).normalize();
            boolean found = file.startsWith(dir) && Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file) : new byte[0];
            ex.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        System.out.println("Version server on localhost:" + args[0] + " serving " + dir);
    }
}
