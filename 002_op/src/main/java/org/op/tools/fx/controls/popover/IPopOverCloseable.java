package org.op.tools.fx.controls.popover;

import javafx.scene.control.Button;

import org.controlsfx.control.PopOver;

/**
 * A popover's controller: its arrow settings, and a hook for when the popover closes.
 */
public interface IPopOverCloseable {

    void closePopOver();

    PopOver.ArrowLocation getArrowLocation();

    Button getCloseButton();

    boolean isNoArrow();
}
