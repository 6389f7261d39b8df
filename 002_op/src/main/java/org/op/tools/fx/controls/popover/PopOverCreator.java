package org.op.tools.fx.controls.popover;

import java.util.ArrayList;
import java.util.List;

import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

import org.controlsfx.control.PopOver;

public class PopOverCreator {

    private static final List<PopOver> pops = new ArrayList<>();

    /**
     * Shows content in a popover over owner; once hidden, it is forgotten and
     * controller.closePopOver() is called.
     */
    public static PopOver show(Node content, final IPopOverCloseable controller, Node owner) {
        final PopOver pop = new PopOver(content);
        pop.setArrowLocation(controller.getArrowLocation());
        if (controller.isNoArrow()) {
            pop.setArrowSize(0);
        }
        pop.setOnHidden(new EventHandler<WindowEvent>() {

            @Override
            public void handle(WindowEvent event) {
                pops.remove(pop);
                controller.closePopOver();
            }
        });
        pops.add(pop);
        pop.show(owner);
        return pop;
    }

    public static void closeAllPops() {
        closeAllPops(false, true);
    }

    /**
     * Hides the open popovers, without fading when immediately is set; detached ones only when
     * alsoDetached is set.
     */
    public static void closeAllPops(boolean immediately, boolean alsoDetached) {
        for (PopOver pop : new ArrayList<>(pops)) {
            if (alsoDetached || !pop.isDetached()) {
                if (immediately) {
                    pop.hide(Duration.ZERO);
                } else {
                    pop.hide();
                }
            }
        }
    }
}
