/*
 * Keeps a list's items in the UI options store under the component's name.
 */
package org.op.tools.ui;

import java.util.ArrayList;
import java.util.List;

import org.op.tools.db.options.UiOptionsStore;
import org.op.tools.threading.NpThreadPool;

/**
 * Saves and restores the items of a list under the component's name.
 */
public class JListValueRestore {

    final String compName;

    public JListValueRestore(String compName) {
        this.compName = compName;
    }

    public void save(List items) {
        // The saver gets a copy, so later changes to items do not reach the background save.
        NpThreadPool.getInstance().execute(new JListValueSaver(this, items.size(), new ArrayList(items)));
    }

    public List<String> restore() {
        List<String> res = new ArrayList<>();
        UiOptionsStore store = UiOptionsStore.getInstance();
        Object count = store.getOption(UiOptionsStore.getId(compName, "itemcount"));
        // With no stored count the result is empty; a count that is not a number throws.
        int n = count == null ? 0 : Integer.parseInt((String) count);
        for (int t = 0; t < n; t++) {
            // Reads item0, item1 and so on; a missing entry adds null.
            res.add((String) store.getOption(UiOptionsStore.getId(compName, "item" + t)));
        }
        return res;
    }
}
