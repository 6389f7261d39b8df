/*
 * Loads the main window's controllers from FXML on the JavaFX thread and checks the job list,
 * saving and reloading of jobs, filter toggles over a multi-selection, the settings panel with its
 * language switch, and the newer-version link. Media come from ffmpeg in boot, and fx hands each
 * UI step to the FX thread, waiting up to two minutes. Jobs carry over between loads, so lists are
 * checked by their tail or against a fresh load.
 */
package np.app.fixflick.control;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.*;

import javafx.application.Platform;
import javafx.scene.control.*;
import javafx.stage.*;

import np.app.fixflick.FxApp;
import np.app.fixflick.db.JobPersistor;

import org.junit.jupiter.api.*;
import org.op.ocl.lwjgl.LwjglClProcessor;
import org.op.tools.app.JavaApplication;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.fx.FxTools;

import com.sun.net.httpserver.HttpServer;

class MainWindowTest {

  static <T> T fx(Callable<T> c) throws Exception {
    var t = new FutureTask<T>(c);
    Platform.runLater(t);
    return t.get(2, TimeUnit.MINUTES);
  }

  static <C> C load(String fxml) throws Exception {
    // Returns only the controller; the loaded root is not put in any window.
    return fx(() -> FxTools.<Object, C>load(fxml).controller);
  }

  static final File VIDEO = new File("target/v.mp4"), PHOTO = new File("target/p.png");

  @BeforeAll
  static void boot() throws Exception {
    // One ffmpeg call writes both outputs: ten frames of the test pattern to v.mp4 and a single
    // frame to p.png.
    new ProcessBuilder("ffmpeg", "-y", "-f", "lavfi", "-i", "testsrc", "-frames:v", "10", VIDEO.getPath(), "-frames:v", "1", PHOTO.getPath()).start().waitFor();
    // The toolkit may already be running when another test class started it in this JVM; startup
    // then throws IllegalStateException, which is ignored.
    try { Platform.startup(() -> {}); } catch (IllegalStateException e) {}
    // Keeps the toolkit alive when the settings test closes the last open window.
    Platform.setImplicitExit(false);
    FxApp.getApp();
  }

  @Test
  void jobs() throws Exception {
    JobsViewAdvanced v = load(JobsViewAdvanced.FXML);
    // After adding, the editor follows the last file added, a photo; selecting the second-last job
    // switches to the video editor.
    assertTrue(fx(() -> { v.addFiles(List.of(VIDEO, PHOTO)); return v.editor; }) instanceof PhotoEditor);
    assertTrue(fx(() -> { v.fxListJobs.getSelectionModel().clearAndSelect(v.fxListJobs.getItems().size() - 2); return v.editor; }) instanceof VideoEditor);
    // Waits for pending saves so that the fresh view below loads the same list.
    JobPersistor.getInstance().waitForFinish();
    String jobs = fx(() -> v.fxListJobs.getItems().toString());
    assertTrue(jobs.endsWith("v.mp4, p.png]"), jobs);
    JobsViewAdvanced again = load(JobsViewAdvanced.FXML);
    assertEquals(jobs, fx(() -> again.fxListJobs.getItems().toString()));
  }

  @Test
  void multiSelection() throws Exception {
    JobsViewAdvanced v = load(JobsViewAdvanced.FXML);
    List<Boolean> f = fx(() -> {
      v.addFiles(List.of(PHOTO, PHOTO, PHOTO));
      int n = v.fxListJobs.getItems().size();
      var sm = v.fxListJobs.getSelectionModel();
      sm.clearSelection();
      sm.selectIndices(n - 3, n - 2);
      v.editor.getFiltersPanel().fxChkColors.fire();
      sm.clearAndSelect(n - 1);
      v.editor.getFiltersPanel().fxChkSharpen.fire();
      var l = new ArrayList<Boolean>();
      // Collects the colors and sharpen flags of each job, so index 1 is the first job's sharpen
      // flag and index 4 the third job's colors flag.
      for (var m : v.fxListJobs.getItems().subList(n - 3, n)) l.addAll(List.of(m.getFixColors().get(), m.getFixSharpen().get()));
      return l;
    });
    boolean c = f.get(4), s = f.get(1);
    // The colors toggle reached both selected jobs and the sharpen toggle reached only the third,
    // whatever their starting values.
    assertEquals(List.of(!c, s, !c, s, c, !s), f);
  }

  @Test
  void settings() throws Exception {
    // OpenCL is disabled first, so the settings check box must show as selected; the finally block
    // re-enables it.
    LwjglClProcessor.getInstance().setUserDisabled(true);
    var messages = new ArrayList<String>();
    try {
      Settings s = load(Settings.FXML);
      assertEquals(FxApp.getApp().getLoggerPath(), s.fxHypLogDir.getText());
      assertTrue(s.fxChkDisableOcl.isSelected());
      assertEquals(JavaApplication.getLabel("auto"), s.fxLstLang.getItems().get(0));
      fx(() -> {
        // Queued before the selection so that it runs after the language change has put up its
        // message; it records the text of every dialog window and closes the last window.
        Platform.runLater(() -> {
          for (Window w : Window.getWindows())
            if (w.getScene().getRoot() instanceof DialogPane p) messages.add(p.getContentText());
          ((Stage) Window.getWindows().get(Window.getWindows().size() - 1)).close();
        });
        s.fxLstLang.getSelectionModel().select("Deutsch");
        return null;
      });
      // The choice is stored as "de" under option 55, and labels switch at once: "lang" now reads
      // "Sprache".
      assertEquals("de", AppOptionsStore.getInstance().getOption(55));
      assertEquals(List.of(JavaApplication.getLabel("langmsg")), messages);
      assertEquals("Deutsch", MainWindowTest.<Settings>load(Settings.FXML).fxLstLang.getSelectionModel().getSelectedItem());
      assertEquals("Sprache", JavaApplication.getLabel("lang"));
    } finally {
      // Undoes the language choice and the OpenCL flag even when an assertion failed.
      AppOptionsStore.getInstance().setOption(55, "null");
      LwjglClProcessor.getInstance().setUserDisabled(false);
    }
  }

  @Test
  void versionCheck() throws Exception {
    String[] answer = { null };
    // Port 0 picks a free port; the handler answers 404 while answer holds null, and otherwise 200
    // with the text.
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    server.createContext("/", ex -> {
      ex.sendResponseHeaders(answer[0] == null ? 404 : 200, 0);
      ex.getResponseBody().write(String.valueOf(answer[0]).getBytes());
      ex.close();
    });
    server.start();
    // Pointing the HTTP proxy at the server sends the version request there, whatever host it
    // names.
    System.setProperty("http.proxyHost", "localhost");
    System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
    try {
      for (String a : new String[] { "1.6.0", "1.5.1", "<html>1.6</html>", null }) {
        answer[0] = a;
        Toolbar tb = load(Toolbar.FXML);
        // also run here, to wait for it
        new ToolbarVersionCheck(tb).run();
        // Only "1.6.0" shows the link; "1.5.1", an HTML body and a 404 all leave it hidden.
        assertEquals("1.6.0".equals(a), fx(() -> tb.fxHypNewerVersion.isVisible()), a);
      }
    } finally {
      server.stop(0);
      System.clearProperty("http.proxyHost");
    }
  }
}
