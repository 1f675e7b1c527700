/*
 * Speed follows a quarter circle, sqrt(1 - v²); integrate returns its area, (v·sqrt(1 - v²) + asin
 * v)/2, which reaches π/4 at v = 1.
 */
package com.evrinex.autocadws.platform.app.drawing.gestures.scroller.interpolators;

import android.util.FloatMath;

public class InertialScrollerAngularInterpolator extends InertialScrollerInterpolator
{
	@Override
	public float interpolate(float v) {
		return FloatMath.sqrt(1.0f-v*v);
	}
	
	@Override
	public float integrate(float v) {
		final float R = DELTA_PARAM; // at param = 0, interpolate(param) = DELTA_PARAM . 
		final float u = interpolate(v);
		return (v*u + R*R*(float)Math.asin(v/R))/2.0f;
	}
}
