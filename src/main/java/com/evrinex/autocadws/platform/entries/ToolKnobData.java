package com.evrinex.autocadws.platform.entries;

/**
 * A tool knob as the native tool reports it: its position on the view and its type.
 */
public class ToolKnobData {

    private double x;
    private double y;
    private int type;

    public ToolKnobData(double x, double y, int type) {
        this.x = x;
        this.y = y;
        this.type = type;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public int getType() {
        return type;
    }

}
