/*
 * Reads os.name once at class load, lowercased, to tell Mac and Windows apart, and gives the home
 * folder and Java release.
 */
package org.op.tools.application;

public class OsTools {

    private static final String OS = System.getProperty("os.name").toLowerCase();

    public static boolean isOsMac() {
        return OS.startsWith("mac");
    }

    public static boolean isOsWindows() {
        return OS.startsWith("windows");
    }

    public static String getUserDir() {
        return System.getProperty("user.home");
    }

    public static int getJavaVersion() {
        // The feature number is the major release, e.g. 17 for 17.0.2.
        return Runtime.version().feature();
    }
}
