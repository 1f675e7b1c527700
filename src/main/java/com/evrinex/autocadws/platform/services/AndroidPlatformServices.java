/*
 * Lazily builds one shared services object and initializes its localization part before first use;
 * the static helpers look up localized strings and the current language through it.
 */
package com.evrinex.autocadws.platform.services;

import com.evrinex.autocadws.platform.services.localization.AndroidLocalizationServices;

public class AndroidPlatformServices
{
	private static AndroidPlatformServices _instance;

	public AndroidLocalizationServices localization = new AndroidLocalizationServices();
	
	public void init()
	{
		localization.init();
	}

	public static AndroidPlatformServices instance()
	{
		// Init runs right after construction, before the instance is handed to any caller.
		if(_instance == null)
		{
			_instance = new AndroidPlatformServices();
			_instance.init();
		}
		
		return _instance;
	}
	
	public static String localize(String key)
	{
		return instance().localization.getValue(key);
	}
	
	public static String getCurrentLanguage()
	{
		return instance().localization.getCurrentLanguage();
	}
}
