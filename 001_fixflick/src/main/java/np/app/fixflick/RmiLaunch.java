/*
 * On Windows only, starts a second JVM that runs the remote OpenCL server, and keeps its Process
 * handle so that stopRmi can kill it forcibly. The child gets this program's classpath plus a copy
 * with the jar name swapped, and a library path extended with the program's folder.
 */
package np.app.fixflick;

import java.io.File;

import org.op.ocl.remote.OclProcRemoteServer;
import org.op.tools.app.JavaApplication;
import org.op.tools.application.OsTools;
import org.op.tools.files.FileTools;

public class RmiLaunch {
	
	private static Process rmiProcess = null;
	

	private static String buildLibraryPath() {
		String res = System.getProperty("java.library.path");
		try {
			String progDir = "";
			// If the code source is a folder, that folder is used; for a jar, its parent path from
			// FileTools.getPath minus the last character. On any failure the system library path
			// is returned unchanged.
			File f = new File(FxApp.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath());
			if (f.isDirectory()) {
				progDir = f.getAbsolutePath();
			} else {
				progDir = FileTools.getPath(f.getAbsolutePath());
				progDir = progDir.substring(0, progDir.length() - 1);
			}
			res = res + ";" + progDir;
		} catch (Exception e) {
		}
		return res;
	}

	static void stopRmi() {
		try {
			if (rmiProcess != null) {
				rmiProcess.destroyForcibly();
			}
		} catch (Exception e) {
		}
	}

	static void startRmi() {
		if (!OsTools.isOsWindows()) {
			return;
		}
		try {
			String fs = System.getProperty("file.separator");
			String cp = System.getProperty("java.class.path");

			cp = cp + ";" + cp.replace("fixflick.jar", "data.jar");

			String jvm = System.getProperty("java.home") + fs + "bin" + fs + "java";
			String libPath = buildLibraryPath();
			JavaApplication.log("startRmi() " + jvm + " -Djava.library.path=\"" + libPath + "\" -cp " + cp + " " + OclProcRemoteServer.class.getName());
			// Arguments are passed as a list, so the path needs no quoting; the quotes in the log
			// line above are for display only.
			ProcessBuilder processBuilder = new ProcessBuilder(jvm, "-Djava.library.path=" + libPath, "-cp", cp, OclProcRemoteServer.class.getName());
			rmiProcess = processBuilder.start();

			JavaApplication.log("startRmi() isAlive:" + rmiProcess.isAlive());
		} catch (Exception e) {
			JavaApplication.log(e);
		}
	}
}
