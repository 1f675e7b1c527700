package com.evrinex.autocadws.platform.app.manager;

/**
 * Static and non-final, so these URLs can be reassigned at run time.
 */
public class AndroidAppConstants 
{
	/** URL address of the XML configuration file */
	public static String XML_CONFIG_FILE = "http://www.app-host.example/andconf/andconfv4.xml";
	/** URL address of the XML localization file */
	public static String XML_LOCALIZATION_FILE = "http://www.app-host.example/Localization/Mobile/commonMobileLocalizationv4.xml";
}
