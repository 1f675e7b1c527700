/*
 * Treats doubles or floats as equal when their difference lies strictly inside ±1e-8, so 1.0
 * equals 1.000000005.
 */
package com.evrinex.autocadws.platform.util;

/**
 * Helper class for math utilities.
 */
public class MathUtil {

	public static final double DEPSILON = 0.00000001;
	public static final float FEPSILON = (float) DEPSILON;

	public static boolean eq(final double d1, final double d2) {
		return (d1 - d2) > -DEPSILON && (d1 - d2) < DEPSILON;
	}

	public static boolean eq(final float f1, final float f2) {
		return (f1 - f2) > -FEPSILON && (f1 - f2) < FEPSILON;
	}
}
