/*
 * Provides one logging helper that prints messages to standard output.
 */
package com.evrinex.autocadws.platform.util;

public class JavaUtil {
	
	public static void log(String msg) {
		System.out.println(msg);
	}

}
