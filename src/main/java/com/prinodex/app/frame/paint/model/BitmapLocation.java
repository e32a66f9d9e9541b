package com.prinodex.app.frame.paint.model;

/**
 * Where a picture is drawn on another: its top-left corner.
 */
public class BitmapLocation {
    private double top;
    private double left;

    public BitmapLocation(double top, double left) {
        this.top = top;
        this.left = left;
    }

    public double getTop() {
        return top;
    }

    public double getLeft() {
        return left;
    }
}
