/*
 * Applies the program's style sheets to scenes and shows information alerts styled with them.
 */
package org.op.tools.fx;

import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.stage.Stage;

public class FxDialogs {

    /** Style sheet urls for the program's windows; empty entries are skipped. */
    public static String[] cssSheets = new String[0];

    public static void applyCss(Scene scene) {
        for (String css : cssSheets) {
            if (css != null && css.length() > 0) {
                scene.getStylesheets().add(css);
            }
        }
    }

    public static void info(Stage owner, String title, String text) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        // The owner ties the alert to that window.
        alert.initOwner(owner);
        alert.setTitle(title);
        // A null header leaves only the title and the content text.
        alert.setHeaderText(null);
        alert.setContentText(text);
        applyCss(alert.getDialogPane().getScene());
        // Blocks until the user closes the alert; must run on the JavaFX application thread.
        alert.showAndWait();
    }
}
