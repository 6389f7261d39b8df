/*
 * Loads an FXML view whose controller extends this class, gives the controller a new stage, and
 * shows it application-modal over the main stage with the program's style sheets. Subclasses
 * override doWhenDialogOpen to act once the window is shown, and call close to end the wait in
 * show.
 */
package org.op.tools.fx.dialogs;

import javafx.event.EventHandler;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxDialogs;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.JavaFxApplication;

/**
 * Base of controllers of modal dialogs.
 */
public class ModalDialog {

    protected Stage dialogStage;

    public void close() {
        dialogStage.close();
    }

    protected void doWhenDialogOpen() {
    }

    /**
     * Opens the view modal over the main stage and waits until it is closed.
     */
    public static void show(String fxml) {
        FxRootControl<Parent, ModalDialog> rc = FxTools.load(fxml);
        final ModalDialog dialog = rc.controller;
        Stage stage = new Stage();
        // Set before showing, so the controller's close() works from any handler of the view.
        dialog.dialogStage = stage;
        stage.initModality(Modality.APPLICATION_MODAL);
        // The running application has to be a JavaFxApplication, or this cast fails.
        stage.initOwner(((JavaFxApplication) JavaApplication.getApp()).getMainStage());
        Scene scene = new Scene(rc.root);
        FxDialogs.applyCss(scene);
        stage.setScene(scene);
        stage.setOnShown(new EventHandler<WindowEvent>() {

            @Override
            public void handle(WindowEvent event) {
                dialog.doWhenDialogOpen();
            }
        });
        // Returns only after close() or the user closes the window.
        stage.showAndWait();
    }
}
