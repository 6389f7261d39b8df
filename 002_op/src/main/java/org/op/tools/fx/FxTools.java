package org.op.tools.fx;

import java.io.IOException;

import javafx.fxml.FXMLLoader;

public class FxTools {

    /**
     * Loads the view at the resource path fxml; the controller comes from its fx:controller.
     */
    public static <R, C> FxRootControl<R, C> load(String fxml) {
        FXMLLoader loader = new FXMLLoader(FxTools.class.getResource(fxml));
        try {
            R root = loader.load();
            return new FxRootControl<R, C>(root, loader.getController());
        } catch (IOException e) {
            throw new RuntimeException(fxml, e);
        }
    }
}
