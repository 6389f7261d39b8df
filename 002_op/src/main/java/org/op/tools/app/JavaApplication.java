/*
 * Base of the program's applications. The constructor registers the instance in a static field,
 * lets the subclass fill its strings and set up its database, then loads option defaults from the
 * subclass's properties resource into the shared options store. The static log methods print
 * timestamped lines to stderr until an instance exists; after that they go through a log file that
 * is created lazily under the subclass's logger path. getLabel picks its language from an option
 * in that same store.
 */
package org.op.tools.app;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.misc.StringTools;

public abstract class JavaApplication {

    public static boolean TESTRUN = false;
    /**
     * The most recently constructed instance; getApp, log and getLabel all read it.
     */
    private static JavaApplication app = null;

    protected final Map<String, String> stringMap = new HashMap<>();
    private AppLogger logger = null;

    protected JavaApplication() {
        // Set before the hooks run, so getApp() and log() already reach this instance inside
        // initStringMap and initDatabase.
        app = this;
        initStringMap();
        initDatabase();
        // A relative name resolves against the subclass's package, a name starting with "/"
        // against the classpath root; a missing resource leaves the defaults empty.
        InputStream in = getClass().getResourceAsStream(getPropertiesFile());
        if (in != null) {
            try {
                // Runs after initDatabase; the defaults are only consulted when an id has no
                // stored row.
                AppOptionsStore.getInstance().defaults.load(in);
                in.close();
            } catch (IOException e) {
                log(e);
            }
        }
    }

    public static JavaApplication getApp() {
        return app;
    }

    public static void log(String s) {
        s = new Date() + " " + s;
        // Before any instance exists, lines go to stderr only.
        if (app == null) {
            System.err.println(s);
        } else {
            app.getLogger().write(s);
        }
    }

    public static void log(Throwable t) {
        log(StringTools.toStringWithStackTrace(t));
    }

    /**
     * The label from the classpath bundle "labels", in the language of option 55 when it holds
     * a language code, else the default one; the key itself when there is none.
     */
    public static String getLabel(String key) {
        try {
            Locale loc = Locale.getDefault();
            if (app != null) {
                String lang = String.valueOf(AppOptionsStore.getInstance().getOption(55));
                // Only exactly two lowercase letters pass, e.g. "de"; an unset option gives
                // "null", which fails the test and keeps the default locale.
                if (lang.matches("[a-z]{2}")) {
                    loc = Locale.forLanguageTag(lang);
                }
            }
            // With the no-fallback control, a missing labels_xx bundle goes straight to the base
            // "labels" bundle, not the default locale's; a missing key throws and yields the key.
            return ResourceBundle.getBundle("labels", loc, ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT)).getString(key);
        } catch (Exception e) {
            return key;
        }
    }

    public String getString(String key) {
        return stringMap.get(key);
    }

    public synchronized AppLogger getLogger() {
        if (logger == null) {
            // Concatenated without a separator, so getLoggerPath must end in one: "/var/log/op/" +
            // "op" gives "/var/log/op/op.log".
            logger = new AppLogger(getLoggerPath() + getAppName() + ".log");
        }
        return logger;
    }

    protected abstract void initStringMap();

    protected abstract void initDatabase();

    protected abstract String getPropertiesFile();

    public abstract String getDataBasePath();

    public abstract String getLoggerPath();

    public abstract String getAppName();

    /**
     * Writes to the log file and stderr; after finish() to stderr only.
     */
    public static class AppLogger {

        private PrintWriter out = null;

        AppLogger(String file) {
            try {
                new File(file).getAbsoluteFile().getParentFile().mkdirs();
                // Opened in append mode with autoflush, so each line reaches the file at once and
                // earlier runs are kept.
                out = new PrintWriter(new FileWriter(file, true), true);
            } catch (IOException e) {
                // The writer stays null here, and write then prints to stderr only.
                e.printStackTrace();
            }
        }

        synchronized void write(String s) {
            System.err.println(s);
            if (out != null) {
                out.println(s);
            }
        }

        public synchronized void finish() {
            if (out != null) {
                out.close();
                // Clearing the writer makes a second finish() do nothing.
                out = null;
            }
        }
    }
}
