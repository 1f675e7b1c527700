/*
 * Returns the parent folder of a path; the native library computes the entire result.
 */
package com.evrinex.autocadws.platform.util;

public class NStringUtils {

	public static String parentFolderFromPath(String path) {
		return jniParentFolderFromPath(path);
	}
	
	private native static String jniParentFolderFromPath(String path);
}
