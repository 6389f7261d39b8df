/*
 * Starts named daemon threads and keeps the live ones in a list, so terminate() can interrupt them
 * together.
 */
package org.op.tools.threading;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ThreadTools {

    private static final List<Thread> threads = new ArrayList<>();

    /**
     * Starts r on a named daemon thread that terminate() will interrupt.
     */
    public static synchronized Thread start(Runnable r, String name) {
        // Finished threads are dropped first, so the list does not grow without bound.
        for (Iterator<Thread> i = threads.iterator(); i.hasNext();) {
            if (!i.next().isAlive()) {
                i.remove();
            }
        }
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        threads.add(t);
        t.start();
        return t;
    }

    public static synchronized void terminate() {
        for (Thread t : threads) {
            // Interrupting only sets a flag or ends a blocking wait; the thread has to react to
            // it.
            t.interrupt();
        }
        threads.clear();
    }
}
