/*
 * A speed curve over a parameter from 0 to 1: interpolate gives the speed, and integrate the
 * distance covered so far.
 */
package com.evrinex.autocadws.platform.app.drawing.gestures.scroller.interpolators;

public abstract class InertialScrollerInterpolator
{
	public static final float MIN_PARAM    = 0.0f;
	public static final float MAX_PARAM    = 1.0f;
	public static final float DELTA_PARAM  = MAX_PARAM-MIN_PARAM;

	public abstract float interpolate(float v);
	public abstract float integrate(float v);
}
