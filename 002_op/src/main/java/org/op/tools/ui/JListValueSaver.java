/*
 * Runnable that writes a list's item count, then each item as a string, into UiOptionsStore under
 * keys built from the restorer's component name.
 */
package org.op.tools.ui;

import java.util.List;

import org.op.tools.db.options.UiOptionsStore;

final class JListValueSaver implements Runnable {

    private int count;
    private List items;
    private JListValueRestore restore;

    JListValueSaver(JListValueRestore restore, int count, List items) {
        this.restore = restore;
        this.count = count;
        this.items = items;
    }

    @Override
    public final void run() {

        int id = UiOptionsStore.getId(restore.compName, "itemcount");
        UiOptionsStore.getInstance().setOption(id, count);
        // Writes only the first count entries, so items must hold at least that many, each one a
        // String.
        for (int t = 0; t < count; t++) {
            int id2 = UiOptionsStore.getId(restore.compName, "item" + t);
            UiOptionsStore.getInstance().setOption(id2, (String) items.get(t));
        }
    }
}
