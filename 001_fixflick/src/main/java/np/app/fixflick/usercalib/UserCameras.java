/*
 * Reads the profile column of every usercams row in id order, turns each byte array back into an
 * object with Java serialization and collects them in a raw list.
 */
package np.app.fixflick.usercalib;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import np.app.fixflick.db.DataBaseInitializer;

import org.op.tools.app.JavaApplication;

public class UserCameras {

	/** The user's camera profiles, stored serialized in the database. */
	public List loadCameras() {
		List res = new ArrayList();
		try (Connection c = DataBaseInitializer.connect();
				ResultSet rs = c.createStatement().executeQuery("SELECT profile FROM usercams ORDER BY id")) {
			while (rs.next()) {
				res.add(new ObjectInputStream(new ByteArrayInputStream(rs.getBytes(1))).readObject());
			}
		} catch (Exception e) {
			// Any failure, in connecting or on one row, is logged and ends the loop, so the caller
			// gets the profiles read so far, possibly none.
			JavaApplication.log(e);
		}
		return res;
	}
}
