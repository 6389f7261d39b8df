/*
 * Turns a throwable into text with its whole stack trace, and joins two sizes into one string.
 */
package org.op.tools.misc;

import java.io.PrintWriter;
import java.io.StringWriter;

public class StringTools {

    public static String toStringWithStackTrace(Throwable t) {
        StringWriter sw = new StringWriter();
        // The printed trace also includes any causes.
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /**
     * For example 640, 360 gives "640x360".
     */
    public static String toSizeString(int w, int h) {
        return w + "x" + h;
    }
}
