/*
 * Opens SQLite connections at the app's database path. It creates, when they are absent, a jobs
 * table and a usercams table, each keyed by an integer id with one blob column. The folder is
 * created first so that the database file can be made there.
 */
package np.app.fixflick.db;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.op.tools.app.JavaApplication;

public class DataBaseInitializer {

	/** Runs while the app object is built, so it asks JavaApplication, not FxApp, for the path. */
	public static Connection connect() throws SQLException {
		return DriverManager.getConnection("jdbc:sqlite:" + JavaApplication.getApp().getDataBasePath());
	}

	public void initializeDatabase() {
		new File(JavaApplication.getApp().getDataBasePath()).getParentFile().mkdirs();
		try (Connection c = connect(); Statement st = c.createStatement()) {
			st.execute("CREATE TABLE IF NOT EXISTS jobs (id INTEGER PRIMARY KEY, data BLOB)");
			st.execute("CREATE TABLE IF NOT EXISTS usercams (id INTEGER PRIMARY KEY, profile BLOB)");
		} catch (SQLException e) {
			JavaApplication.log(e);
		}
	}
}
