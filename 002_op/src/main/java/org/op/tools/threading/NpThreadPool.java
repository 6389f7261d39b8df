/*
 * One shared cached pool for background tasks, with threads made on demand and reused while idle.
 */
package org.op.tools.threading;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class NpThreadPool {

    private static final NpThreadPool instance = new NpThreadPool();

    private final ExecutorService pool = Executors.newCachedThreadPool(new ThreadFactory() {

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "NpThreadPool");
            // Daemon threads do not keep the JVM alive after the main program ends.
            t.setDaemon(true);
            return t;
        }
    });

    public static NpThreadPool getInstance() {
        return instance;
    }

    public void execute(Runnable r) {
        pool.execute(r);
    }

    public void shutdownNow() {
        // Interrupts running tasks and drops queued ones; later execute calls are rejected.
        pool.shutdownNow();
    }
}
