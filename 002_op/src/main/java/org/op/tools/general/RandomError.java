/*
 * Injects random failures with a chance given in percent, either by throwing or by returning null
 * instead of a value.
 */
package org.op.tools.general;

import java.util.Random;

/**
 * Fault injection to test error paths; percent 0 never fails.
 */
public class RandomError {

    private static final Random random = new Random();

    private static boolean hit(int percent) {
        // nextInt(100) gives 0 to 99, so 30 hits on 0 to 29 and 100 always hits.
        return random.nextInt(100) < percent;
    }

    public static void exception(int percent) {
        if (hit(percent)) {
            throw new RuntimeException("RandomError");
        }
    }

    public static <T> T makeNull(T value, int percent) {
        return hit(percent) ? null : value;
    }
}
