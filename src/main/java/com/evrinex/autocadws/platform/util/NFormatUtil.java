/*
 * Formats a byte count as text; the native library produces the whole result.
 */
package com.evrinex.autocadws.platform.util;

public class NFormatUtil {
	
	public static String formatBytes(double size) {
		return jniFormatBytes(size);
	}
	
	private static native String jniFormatBytes(double size);
}
