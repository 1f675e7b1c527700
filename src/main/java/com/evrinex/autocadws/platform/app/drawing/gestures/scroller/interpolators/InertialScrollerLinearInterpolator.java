/*
 * Speed falls linearly from 1 to 0; integrate gives v - v²/2, which is 0.5 at v = 1.
 */
package com.evrinex.autocadws.platform.app.drawing.gestures.scroller.interpolators;

public class InertialScrollerLinearInterpolator extends InertialScrollerInterpolator
{
	@Override
	public float interpolate(float v) {
		return DELTA_PARAM-v;
	}
	
	@Override
	public float integrate(float v) {
		return v*(DELTA_PARAM+interpolate(v))/2.0f;
	}
}
