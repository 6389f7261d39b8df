/*
 * Keeps one shared, process-wide list of the user's camera profiles, which setCamsUser replaces
 * whole without copying.
 */
package org.op.opencv.profile;

import java.util.List;

/** Holds the user's camera profiles. */
public class CameraLibrary {

    private static final CameraLibrary instance = new CameraLibrary();
    private List camsUser;

    public static CameraLibrary getInstance() {
        return instance;
    }

    public void setCamsUser(List camsUser) {
        this.camsUser = camsUser;
    }
}
