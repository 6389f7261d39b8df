/*
 * Starts the JavaFX application. start registers the launcher with the FxApp singleton, runs its
 * check for an unclean last exit, loads the jobs view into a RootScene, then titles, iconifies and
 * shows the main stage. stop hands shutdown to FxApp.
 */
package np.app.fixflick;

import javafx.application.Application;
import javafx.scene.Parent;
import javafx.stage.Stage;

import np.app.fixflick.control.JobsViewAdvanced;

import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;

/**
 * The program's start: opens the main window with the jobs view.
 */
public class FxAppLaunch extends Application {

	public static void main(String[] args) {
		launch(args);
	}

	@Override
	public void start(Stage stage) {
		FxApp app = FxApp.getApp();
		app.setLauncher(this);
		app.checkAppNotExitedProperly();
		FxRootControl<Parent, JobsViewAdvanced> jobsView = FxTools.load(JobsViewAdvanced.FXML);
		stage.setScene(new RootScene(jobsView.root));
		stage.setTitle(app.getAppName() + " " + app.getAppVersion());
		stage.getIcons().add(app.getAppIcon());
		app.setMainStage(stage);
		stage.show();
	}

	@Override
	public void stop() {
		FxApp.getApp().onShutDown();
	}
}
