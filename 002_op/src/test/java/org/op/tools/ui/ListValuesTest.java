/*
 * Checks that JListValueRestore restores exactly the list it saved, and that a shorter list saved
 * later keeps none of the older list's extra items. A minimal JavaApplication subclass, with its
 * database and log under user.home/lv/, is created first.
 */
package org.op.tools.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.op.tools.app.JavaApplication;

class ListValuesTest {

    static class App extends JavaApplication {
        protected void initStringMap() {
        }
        protected void initDatabase() {
            new File(getLoggerPath()).mkdirs();
        }
        protected String getPropertiesFile() {
            return "/none.properties";
        }
        public String getDataBasePath() {
            return getLoggerPath() + "test.db3";
        }
        public String getLoggerPath() {
            return System.getProperty("user.home") + "/lv/";
        }
        public String getAppName() {
            return "test";
        }
    }

    /** save runs on the thread pool, so this waits until restore gives items. */
    static void saveAndRestore(JListValueRestore r, List<String> items) throws Exception {
        r.save(items);
        // Polls up to 50 times every 100 ms (about 5 s), since saving completes asynchronously.
        for (int t = 0; t < 50 && !items.equals(r.restore()); t++) {
            Thread.sleep(100);
        }
        assertEquals(items, r.restore());
    }

    @Test
    void restoreGivesSavedItemsWithoutOldTail() throws Exception {
        new App();
        JListValueRestore r = new JListValueRestore("list");
        saveAndRestore(r, List.of("a", "b", "c"));
        // Saving [x] after [a, b, c] must restore just [x], not x, b, c.
        saveAndRestore(r, List.of("x"));
    }
}
