/*
 * Sends the device's language code to native code, which then serves localized values and the
 * current language through the instance methods. The static getLocalizedString works separately
 * and reads Android string resources from the current activity. If the first native call in init
 * throws any Error, init calls NAndroidAppManager.initLibrary() and retries once.
 */
package com.evrinex.autocadws.platform.services.localization;

import android.app.Activity;

import com.evrinex.autocadws.platform.app.manager.NAndroidAppManager;

import java.util.Locale;

/**
 * AndroidLocalizationServices class.
 * <p>
 * The localization service for the Android platform.
 * <p>
 * Class for providing localization resources.
 */
public class AndroidLocalizationServices {
	
	public void init() {
		String language = Locale.getDefault().getLanguage();
		// Only Chinese gets its country appended, so "zh" with country "TW" becomes "zh_TW"; other
		// languages such as "en" are sent without a country.
		if (language.equals("zh")) {
			Locale locale = Locale.getDefault();
			language += "_" + locale.getCountry();
		}
		// A second Error from the retry is not caught and propagates to the caller of init.
		try {
			jniSetCurrentLanguage(language);
		} catch (Error err) {
			NAndroidAppManager.initLibrary();
			jniSetCurrentLanguage(language);
		}
	}
	
	
	/**
	 * Returns "" when there is no current activity or when getIdentifier returns 0 because no
	 * string resource is named key.
	 */
	public static String getLocalizedString(String key) {
		Activity activity = NAndroidAppManager.getInstance().getCurrentActivity();
	    String localized = "";
	    if (activity != null) {
	        int resourceId = activity.getResources().getIdentifier(key, "string", activity.getPackageName());
	        if (resourceId == 0) {
	            localized = "";
	        } else {
	            localized = activity.getResources().getString(resourceId);
	        }
	    }
	    return localized;
	}
	
	public void setLocalizedValue(String language, String key, String value) {
		jniSetLocalizedValue(language, key, value);
	}
	
	public String getValue(String resource) {
		return jniGetValue(resource);
	}
	
	public String getCurrentLanguage() {
		return jniGetCurrentLanguage();
	}
	
	private native void jniSetCurrentLanguage(String language);
	private native void jniSetLocalizedValue(String language, String key, String value);
	private native String jniGetValue(String resource);
	private native String jniGetCurrentLanguage();
}
