/*
 * Adds to the application base a main stage, the JavaFX Application that launched it, and the
 * screen's UI scale.
 */
package org.op.tools.fx;

import javafx.application.Application;
import javafx.stage.Screen;
import javafx.stage.Stage;

import org.op.tools.app.JavaApplication;

public abstract class JavaFxApplication extends JavaApplication {

    public abstract Stage getMainStage();

    public abstract Application getLauncher();

    /**
     * The primary screen's output scale.
     */
    public double getUiScale() {
        // For example 1.5 on a display scaled to 150 percent.
        return Screen.getPrimary().getOutputScaleX();
    }
}
