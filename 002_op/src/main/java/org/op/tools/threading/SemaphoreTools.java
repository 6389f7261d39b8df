/*
 * Acquires semaphores with false instead of an exception on interrupt; after terminate() no new
 * wait starts.
 */
package org.op.tools.threading;

import java.util.concurrent.Semaphore;

public class SemaphoreTools {

    /**
     * Volatile, so a terminate() on one thread is seen by all threads.
     */
    private static volatile boolean terminated = false;

    public static boolean acquire(Semaphore s) {
        return acquire(s, 1);
    }

    /**
     * Waits until the permits are taken; false when interrupted or after terminate().
     */
    public static boolean acquire(Semaphore s, int permits) {
        // Threads that are already blocked in acquire keep waiting.
        if (terminated) {
            return false;
        }
        try {
            s.acquire(permits);
            return true;
        } catch (InterruptedException e) {
            return false;
        }
    }

    public static void terminate() {
        terminated = true;
    }
}
