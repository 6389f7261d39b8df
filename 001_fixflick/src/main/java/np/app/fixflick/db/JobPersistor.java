package np.app.fixflick.db;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.op.tools.app.JavaApplication;
import org.op.tools.observers.Delegs;
import org.op.tools.threading.NpThreadPool;
import org.op.video.job.Job;

/**
 * Keeps the jobs in the database: each job is saved on the thread pool whenever it changes.
 */
public class JobPersistor {

	private static JobPersistor instance = null;

	public static synchronized JobPersistor getInstance() {
		if (instance == null) {
			instance = new JobPersistor();
		}
		return instance;
	}

	private final Map<Job, Integer> ids = new HashMap<>();
	/** The newest serialized state by job id, not yet written. */
	private final Map<Integer, byte[]> unsaved = new HashMap<>();
	private int nextId = 1;
	private int pending = 0;

	public synchronized List<Job> loadJobs() {
		List<Job> res = new ArrayList<>();
		try (Connection c = DataBaseInitializer.connect();
				ResultSet rs = c.createStatement().executeQuery("SELECT id, data FROM jobs ORDER BY id")) {
			while (rs.next()) {
				Job job = (Job) new ObjectInputStream(new ByteArrayInputStream(rs.getBytes(2))).readObject();
				nextId = Math.max(nextId, rs.getInt(1) + 1);
				observe(job, rs.getInt(1));
				res.add(job);
			}
		} catch (Exception e) {
			JavaApplication.log(e);
		}
		return res;
	}

	/** Saves a new job now and after each change. */
	public synchronized void add(Job job) {
		observe(job, nextId++);
		save(job);
	}

	private void observe(final Job job, int id) {
		ids.put(job, id);
		job.observersChanged.add(new Delegs.VoidObserver() {
			@Override
			public void invoke() {
				save(job);
			}
		});
	}

	/**
	 * Serializes on the caller's thread, where the job changes; the pool writes the newest state,
	 * so a slow older write never overwrites a newer one.
	 */
	private void save(Job job) {
		final int id;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(job);
			out.close();
			synchronized (this) {
				id = ids.get(job);
				unsaved.put(id, bytes.toByteArray());
				pending++;
			}
		} catch (Exception e) {
			JavaApplication.log(e);
			return;
		}
		NpThreadPool.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				synchronized (JobPersistor.this) {
					byte[] data = unsaved.remove(id);
					try (Connection c = DataBaseInitializer.connect();
							PreparedStatement ps = c.prepareStatement("INSERT OR REPLACE INTO jobs (id, data) VALUES (?, ?)")) {
						if (data != null) {
							ps.setInt(1, id);
							ps.setBytes(2, data);
							ps.executeUpdate();
						}
					} catch (Exception e) {
						JavaApplication.log(e);
					}
					pending--;
					JobPersistor.this.notifyAll();
				}
			}
		});
	}

	/** Waits for the saves under way. */
	public synchronized void waitForFinish() {
		while (pending > 0) {
			try {
				wait();
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
