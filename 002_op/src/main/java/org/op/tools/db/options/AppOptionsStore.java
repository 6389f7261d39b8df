/*
 * Keeps options as text by integer id in one SQLite table per store, falling back to properties
 * defaults on read. Every get or set opens a new JDBC connection to the application's database
 * path, creates the table if absent, runs one statement and closes the connection. getInstance
 * gives the shared store on table app_options; UiOptionsStore passes its own table name.
 */
package org.op.tools.db.options;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.op.tools.app.JavaApplication;

/**
 * Options by integer id in a table of the app's SQLite database.
 */
public class AppOptionsStore {

    private static AppOptionsStore instance = null;

    /** Defaults by id, from the app's properties file. */
    public final Properties defaults = new Properties();
    private final String table;

    protected AppOptionsStore(String table) {
        this.table = table;
    }

    public static synchronized AppOptionsStore getInstance() {
        if (instance == null) {
            instance = new AppOptionsStore("app_options");
        }
        return instance;
    }

    public void setOption(int id, boolean value) {
        setOption(id, String.valueOf(value));
    }

    public void setOption(int id, String value) {
        // The id is the primary key, so setting an id again replaces its row.
        run("INSERT OR REPLACE INTO " + table + " (id, val) VALUES (?, ?)", id, value);
    }

    public boolean getOptionBool(int id) {
        // True only for "true" in any case; an unset option becomes "null" and reads as false.
        return Boolean.parseBoolean(String.valueOf(getOption(id)));
    }

    /**
     * The stored value, else the default, else null.
     */
    public Object getOption(int id) {
        Object v = run("SELECT val FROM " + table + " WHERE id = ?", id, null);
        // Defaults are keyed by the id as decimal text, e.g. id 55 looks up "55".
        return v != null ? v : defaults.getProperty(String.valueOf(id));
    }

    /**
     * Needs JavaApplication.getApp() set, since the database path comes from it; the lock is per
     * store instance.
     */
    private synchronized Object run(String sql, int id, String value) {
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + JavaApplication.getApp().getDataBasePath())) {
            c.createStatement().execute("CREATE TABLE IF NOT EXISTS " + table + " (id INTEGER PRIMARY KEY, val TEXT)");
            PreparedStatement ps = c.prepareStatement(sql);
            ps.setInt(1, id);
            // The statement kind is chosen by prefix: a SELECT binds only the id, anything else
            // also binds value as the second parameter.
            if (sql.startsWith("SELECT")) {
                ResultSet rs = ps.executeQuery();
                return rs.next() ? rs.getString(1) : null;
            }
            ps.setString(2, value);
            ps.executeUpdate();
        } catch (SQLException e) {
            // A failed statement is logged and gives null, so a read then falls back to the
            // default.
            JavaApplication.log(e);
        }
        return null;
    }
}
