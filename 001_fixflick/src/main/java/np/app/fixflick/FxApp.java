/*
 * Sets up shared services when the application object is built: it starts the remote OpenCL helper
 * process and loads the OpenCV native library. It turns OpenCL off if the previous OpenCL init
 * never completed, loads the user's camera profiles, and resolves stylesheet names from the string
 * map into the dialog CSS list. The string map holds service URLs and stylesheet paths that depend
 * on the OS, the Java version and the screen width. onShutDown closes everything in a fixed order
 * and then halts the JVM, and once a stage is attached, minimizing it or losing focus closes all
 * popovers.
 */
package np.app.fixflick;

import java.io.File;
import java.net.URL;
import java.util.List;

import javafx.application.Application;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Rectangle2D;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;
import javafx.stage.Screen;
import javafx.stage.Stage;

import np.app.fixflick.db.DataBaseInitializer;
import np.app.fixflick.db.JobPersistor;
import np.app.fixflick.usercalib.UserCameras;

import org.op.ocl.lwjgl.LwjglClProcessor;
import org.op.opencv.CvLib;
import org.op.opencv.profile.CameraLibrary;
import org.op.tools.app.JavaApplication;
import org.op.tools.app.license.BasicLicenseManager;
import org.op.tools.application.OsTools;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.files.FileTools;
import org.op.tools.fx.FxDialogs;
import org.op.tools.fx.JavaFxApplication;
import org.op.tools.fx.controls.popover.PopOverCreator;
import org.op.tools.threading.NpThreadPool;
import org.op.tools.threading.ProcessTools;
import org.op.tools.threading.SemaphoreTools;
import org.op.tools.threading.ThreadTools;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;

public class FxApp extends JavaFxApplication {

	public static final String VERSION = "1.5.1";

	private static FxApp instance = null;

	public static FxApp getApp() {
		return getApp(false);
	}

	/**
	 * Synchronized so that concurrent first calls still create one instance. The flag reaches init
	 * only on the call that creates it; every later call returns the stored instance and ignores
	 * the argument.
	 */
	public static synchronized FxApp getApp(boolean fxCustomize) {
		if (instance == null) {
			instance = new FxApp(fxCustomize);
		}
		return instance;
	}

	private Stage mainStage;
	private Application launcher = null;

	public FxApp() {
		init(false);
	}

	public FxApp(boolean fxCustomize) {
		init(fxCustomize);
	}

	/**
	 * Writes option 53 as true rather than reading it; onShutDown writes it back to false, so it
	 * still reads true at the next start only if the last run ended before that step.
	 */
	public void checkAppNotExitedProperly() {
		// if this option is true it means that app didn't shutdown correctly last time 
		AppOptionsStore.getInstance().setOption(53, true);
	}
	
	public Image getAppIcon() {
		return new Image(getAppIconUrl().toExternalForm());
	}

	public URL getAppIconUrl() {
		return this.getClass().getResource("/np/app/fixflick/img/app.png");
	}

	public String getAppName() {
		return "liquivid";
	}

	public String getAppVersion() {
		return VERSION;
	}
	
	/**
	 * Returns the low-resolution stylesheet path for narrow screens and an empty string for wide
	 * screens, in test runs or when querying the screen throws.
	 */
	private String getResolutionCss() {
		String cssRes = "";
		if (TESTRUN) {
			return cssRes;
		}
		try {
			boolean smallScreen = false;
			Screen primary = Screen.getPrimary();
			Rectangle2D visualBounds = primary.getVisualBounds();
			double screenWidth = visualBounds.getWidth();
			// Example: a 1280-wide area at scale 1.5 gives 1920, which still selects the low-res
			// sheet because the test below is inclusive; 2560 at scale 1.0 does not.
			screenWidth = screenWidth * getUiScale();
			
			log("Screen width="+screenWidth);
			if (screenWidth <= 1920) {
				smallScreen = true;
			}
			if (smallScreen) {
				log("Adding LoRes CSS");
				cssRes = "/np/app/fixflick/app_v2_lores.css";
			}
		} catch (Exception e) {
		}
		return cssRes;
	}

	/**
	 * On macOS the file sits under the user's Library folder; elsewhere it goes under APPDATA when
	 * that is set and non-empty, else under the user directory. A separator is added only when the
	 * base lacks one, so either form of the base gives the same path.
	 */
	public String getDataBasePath() {
		String res = "";
		String separator = File.separator;
		String dataBaseName = "liquivid.db3";

		if (OsTools.isOsMac()) {
			res = OsTools.getUserDir();
			if (!res.endsWith(separator)) {
				res = res + separator;
			}
			res = res + "Library" + separator + "liquivid" + separator + dataBaseName;
		} else {
			String dirPath = OsTools.getUserDir();
			String env = System.getenv("APPDATA");
			if (env != null && env.length() > 0) {
				dirPath = env;
			}
			if (!dirPath.endsWith(separator)) {
				dirPath = dirPath + separator;
			}
			res = dirPath + "liquivid" + separator + dataBaseName;
		}
		return res;
	}

	public String getDbFileName() {
		return "liquivid.db3";
	}

	public Application getLauncher() {
		return this.launcher;
	}

	public BasicLicenseManager getLicenseManager() {
		return null;
	}

	public String getLoggerPath() {
		// Cuts the database file name from the full path, leaving its directory with the trailing
		// separator, so logs sit beside the database.
		return getDataBasePath().replace("liquivid.db3", "");
	}

	@Override
	public Stage getMainStage() {
		return this.mainStage;
	}

	public Pane getOverlayPane() {
		// Requires setMainStage to have been called with a stage whose scene is a RootScene;
		// otherwise the null stage or the cast throws.
		RootScene scene = (RootScene) getMainStage().getScene();
		return scene.getOverlayPane();
	}

	protected String getPropertiesFile() {
		if (OsTools.isOsMac()) {
			return "/np/app/fixflick/appoptions_mac.properties";
		}
		return "/np/app/fixflick/appoptions_win.properties";
	}

	protected void init(boolean fxCustomize) {
		RmiLaunch.startRmi();
		CvLib.loadLibrary();
		try {
			// option 51 stays set when a previous OpenCL init didn't finish
			boolean wasInitializing = AppOptionsStore.getInstance().getOptionBool(51);
			if (wasInitializing) {
				log("Detected unfinished OpenCL init -> disabling OpenCL");
				LwjglClProcessor.getInstance().setUserDisabled(true);
				// Clearing the flag keeps later starts from disabling OpenCL again unless the flag
				// is set anew.
				AppOptionsStore.getInstance().setOption(51, false);
			}
		} catch (Exception e) {
			log(e);
		}
		UserCameras uc = new UserCameras();
		List cams = uc.loadCameras();
		CameraLibrary.getInstance().setCamsUser(cams);
		String csscBase = this.getClass().getResource(getString("rescssbase")).toExternalForm();
		// No OS sheet on Linux: an empty name would resolve to the package folder.
		String os = getString("rescssos");
		String csscOs = os.length() > 0 ? this.getClass().getResource(os).toExternalForm() : "";
		String csscReso = "";
		String reso = getString("rescssresolution");
		if (reso != null && reso.length() > 0) {
			csscReso = this.getClass().getResource(reso).toExternalForm();
		}
		
		// The array always has three slots in base, OS, resolution order; a slot with no sheet
		// holds an empty string.
		FxDialogs.cssSheets = new String[] { csscBase, csscOs, csscReso };
	}

	protected void initDatabase() {
		DataBaseInitializer dbinitializer = new DataBaseInitializer();
		dbinitializer.initializeDatabase();
	}

	protected void initStringMap() {
		stringMap.put("urlcurrentversion", "http://videoapp.example/inapp/currentversion.txt");
		stringMap.put("urlerror", "http://videoapp.example/inapp/errorreport.php");
		stringMap.put("urlhomepage", "http://videoapp.example");
		stringMap.put("urldownloadffmpeg", "http://videoapp.example/downloads/ffmpeg/bin/");
		stringMap.put("urlsubmitcam", "http://videoapp.example/inapp/submitcam.php");
		stringMap.put("urlcontactus", "http://videoapp.example/inapp/contactus.php");
		stringMap.put("urlfeedback", "http://videoapp.example/inapp/feedback.php");
		stringMap.put("urlsocial", "https://www.facebook.com/exampleapp");

		stringMap.put("rescssbase", (OsTools.getJavaVersion() == 7) ? "/np/app/fixflick/app_jdk7.css" : "/np/app/fixflick/app_v2.css");

		// Operating systems other than macOS and Windows get an empty name, which init turns into
		// an empty entry.
		stringMap.put("rescssos", (OsTools.isOsMac()) ? "/np/app/fixflick/app_v2_mac.css" : (OsTools.isOsWindows()) ? "/np/app/fixflick/app_v2_win.css" : "");

		stringMap.put("rescssresolution", getResolutionCss());

		stringMap.put("urlhomepagepurchase", "http://videoapp.example/?page_id=22");

		stringMap.put("urllicensecheck", "http://videoapp.example/inapp/license.php");
		stringMap.put("urltrialcheck", "http://videoapp.example/inapp/trial.php");
	}

	protected void onShutDown() {
		// The OpenCL helper is stopped and option 53 cleared first. Pending job persistence is
		// then awaited before the thread pool is shut down, followed by the logger, the media
		// processes, the temp files and the threading utilities.
		try {
			RmiLaunch.stopRmi();
			
			AppOptionsStore.getInstance().setOption(53, false);
			
			JobPersistor.getInstance().waitForFinish();

			NpThreadPool.getInstance().shutdownNow();
			JavaApplication.getApp().getLogger().finish();
			FfMpegExecutor.destroyAll();
			FileTools.deleteTempFiles();

			ThreadTools.terminate();
			ProcessTools.terminate();
			SemaphoreTools.terminate();
		} finally {
			// halt ends the JVM even when a step above throws, without running shutdown hooks, so
			// an exception from the try block never reaches a caller.
			Runtime.getRuntime().halt(0);
		}
	}

	public void setLauncher(FxAppLaunch launcher) {
		this.launcher = launcher;
	}

	/**
	 * Besides storing the stage, adds two listeners so that minimizing the window or its losing
	 * focus closes the open popovers.
	 */
	public void setMainStage(Stage stage) {
		this.mainStage = stage;

		// iconified
		this.mainStage.iconifiedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue ov, Boolean old_val, Boolean new_val) {
				if (new_val) {
					PopOverCreator.closeAllPops(true, false);
				}
			}
		});

		// focus change
		this.mainStage.focusedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue ov, Boolean old_val, Boolean new_val) {
				if (!new_val) {
					PopOverCreator.closeAllPops(true, false);
				}
			}
		});
	}

}
