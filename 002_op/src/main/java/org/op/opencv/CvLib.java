package org.op.opencv;

public class CvLib {

    private static boolean loaded = false;

    /** Loads the bundled OpenCV natives, once. */
    public static synchronized void loadLibrary() {
        if (!loaded) {
            nu.pattern.OpenCV.loadLocally();
            loaded = true;
        }
    }
}
