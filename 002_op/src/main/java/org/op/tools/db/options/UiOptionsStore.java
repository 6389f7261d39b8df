package org.op.tools.db.options;

/**
 * Options of UI components, by an id made from the component's and the option's name.
 */
public class UiOptionsStore extends AppOptionsStore {

    private static UiOptionsStore instance = null;

    private UiOptionsStore() {
        super("ui_options");
    }

    public static synchronized UiOptionsStore getInstance() {
        if (instance == null) {
            instance = new UiOptionsStore();
        }
        return instance;
    }

    public static int getId(String compName, String name) {
        return (compName + "." + name).hashCode();
    }

    public void setOption(int id, int value) {
        setOption(id, String.valueOf(value));
    }
}
