package org.op.tools.fx;

public class FxBrowser {

    /**
     * Opens uri with the launcher's HostServices.
     */
    public static void navigate(String uri) {
        ((JavaFxApplication) JavaFxApplication.getApp()).getLauncher().getHostServices().showDocument(uri);
    }
}
