/*
 * Speed is 1 - v²; integrate gives v - v³/3, so a full scroll covers 2/3.
 */
package com.evrinex.autocadws.platform.app.drawing.gestures.scroller.interpolators;

public class InertialScrollerParabolicInterpolator extends InertialScrollerInterpolator
{
	@Override
	public float interpolate(float v) {
		return DELTA_PARAM-v*v;
	}

	@Override
	public float integrate(float v) {
		return v*(DELTA_PARAM-v*v/3.0f);
	}
}
