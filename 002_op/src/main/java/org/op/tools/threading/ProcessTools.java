/*
 * Starts external processes and remembers them, so terminate() can kill all of them at once.
 */
package org.op.tools.threading;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ProcessTools {

    private static final List<Process> processes = new ArrayList<>();

    public static synchronized Process start(ProcessBuilder pb) throws IOException {
        // Dead processes are dropped first, so the list keeps only live ones.
        for (Iterator<Process> i = processes.iterator(); i.hasNext();) {
            if (!i.next().isAlive()) {
                i.remove();
            }
        }
        Process p = pb.start();
        processes.add(p);
        return p;
    }

    public static synchronized void terminate() {
        for (Process p : processes) {
            // Kills without letting the process clean up.
            p.destroyForcibly();
        }
        processes.clear();
    }
}
