package org.op.tools.fx;

/**
 * A loaded view's root node and its controller.
 */
public class FxRootControl<R, C> {

    public final R root;
    public final C controller;

    public FxRootControl(R root, C controller) {
        this.root = root;
        this.controller = controller;
    }
}
