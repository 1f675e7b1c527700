/*
 * Holds the values for a tool hint: a center point, an angle, a length, a validity flag and a
 * preformatted string, all set once by the constructor.
 */
package com.evrinex.autocadws.platform.entries;

import android.graphics.PointF;

public class ToolHintData {

    private PointF centerPoint;
    private double angle;
    private double length;
    private boolean valid;
    private String formatted;

    public ToolHintData(double cx, double cy, double angle, double length, boolean valid, String formatted) {
        // The coordinates are narrowed from double to float for PointF, so any precision beyond
        // float is lost.
        this.centerPoint = new PointF((float) cx, (float) cy);
        this.angle = angle;
        this.length = length;
        this.valid = valid;
        this.formatted = formatted;
    }

    public PointF getCenterPoint() {
        return centerPoint;
    }

    public double getAngle() {
        return angle;
    }

    public double getLength() {
        return length;
    }

    public boolean isValid() {
        return valid;
    }

    public String getFormatted() {
        return formatted;
    }

}
