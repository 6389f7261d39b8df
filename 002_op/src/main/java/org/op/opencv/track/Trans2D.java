package org.op.opencv.track;

import java.io.Serializable;

/** Shift (x, y) and rotation a (rad) between two frames. */
public class Trans2D implements Serializable {

    private static final long serialVersionUID = 1L;
    private final double x, y, a;

    public Trans2D(double x, double y, double a) {
        this.x = x;
        this.y = y;
        this.a = a;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getA() {
        return a;
    }
}
