/*
 * Starts the application twice in a child JVM that shares one fresh home folder, and checks the
 * printed option state, the window contents and the database file. run launches main in that JVM,
 * and main boots Run. Run prints options 53 and 51 and the OpenCL user-disabled flag before and
 * after the normal start, then exits. The second start shows what the first one left in the
 * options store.
 */
package np.app.fixflick;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.op.ocl.lwjgl.LwjglClProcessor;
import org.op.tools.db.options.AppOptionsStore;

class StartShutdownTest {

	/** Runs in a child JVM (onShutDown halts it). */
	public static class Run extends FxAppLaunch {
		@Override
		public void start(Stage s) {
			FxApp.getApp();
			AppOptionsStore o = AppOptionsStore.getInstance();
			// The three booleans have no separator, so a fresh home prints "falsefalsefalse".
			System.out.println("before " + o.getOptionBool(53) + o.getOptionBool(51) + ((LwjglClProcessor) LwjglClProcessor.getInstance()).isUserDisabled());
			o.setOption(51, true);
			super.start(s);
			System.out.println("running " + o.getOptionBool(53) + " " + s.getTitle() + " " + s.getIcons().size() + " " + s.getScene().getStylesheets()
					+ s.getScene().lookup("#fxHypNewerVersion") + s.getScene().lookup("#fxListJobs"));
			Platform.exit();
		}
	}

	public static void main(String[] args) {
		Application.launch(Run.class);
	}

	static String run(File home) throws Exception {
		// The child gets this JVM's class path and a home under target, and its stderr is merged
		// into the captured output, so a failed assertion shows everything it printed.
		var pb = new ProcessBuilder("java", "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), StartShutdownTest.class.getName()).redirectErrorStream(true);
		// APPDATA is removed so the child cannot take the parent's value from the environment.
		pb.environment().remove("APPDATA");
		Process p = pb.start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor(), out);
		return out;
	}

	@Test
	void startAndShutdown() throws Exception {
		// nanoTime gives each test run a new, empty home.
		var home = new File("target/home-start-" + System.nanoTime()).getAbsoluteFile();
		String first = run(home);
		// The first start from an empty home shows all three flags false, then option 53 set while
		// running, one window icon, the app stylesheet and both looked-up controls.
		assertTrue(first.matches("(?s).*before falsefalsefalse.*running true liquivid 1\\.5\\.1 1 \\[\\S*/app_v2\\.css.*]Hyperlink.*ListView.*"), first);
		assertTrue(new File(home, "liquivid/liquivid.db3").isFile());
		String second = run(home);
		// 53 cleared by onShutDown; 51 disabled OpenCL, then cleared
		assertTrue(second.contains("before falsefalsetrue"), second);
	}
}
