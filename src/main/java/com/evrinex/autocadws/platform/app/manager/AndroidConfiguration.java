/*
 * Holds app-wide settings as mutable static fields, and fetches the base host and help URLs from
 * native code the first time each is asked for, then caches them.
 */
package com.evrinex.autocadws.platform.app.manager;

public class AndroidConfiguration {	
	
	public static int showFeedback = 10;
	public static String feedbackEmail = "";
	public static String marketLink = "";
	public static String facebookLink = "";
	public static String twitterLink = "";
	public static String youTubeLink = "";
	public static String sinaBlogLink = "";
	public static String microBlogLink = "";
	public static String todouLink = "";
	public static String eulaLink = "http://m.app-host.example/android/EULA/tos.html";
	
	private static String _baseHostUrl = null; 
	private static String _baseHelpUrl  = null;
	
	public static String getBaseHostUrl(){
		// A null result from native code leaves the field null, so the next call asks native code
		// again.
		if (_baseHostUrl == null){
			_baseHostUrl = jniGetBaseHostUrl();
		}
		return _baseHostUrl;
	}
	
	public static String getBaseHelpUrl(){
		if (_baseHelpUrl == null){
			_baseHelpUrl = jniGetBaseHelpUrl();
		}
		return _baseHelpUrl;
	}
	
	// Asks the native layer for the base host URL
	private static native String jniGetBaseHostUrl();
	
	// Asks the native layer for the base help URL
	private static native String jniGetBaseHelpUrl();
}
