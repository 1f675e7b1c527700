/*
 * Stores and reads typed key-value settings in one private SharedPreferences file owned by the
 * app. Each call fetches the file again through the app manager's application context, so that
 * manager must be set up before any call. Every writer opens an editor, changes a single key and
 * commits it, so each change is persisted synchronously before the setter returns.
 */
package com.evrinex.autocadws.platform.services.dictionary;

import android.content.Context;
import android.content.SharedPreferences;

import com.evrinex.autocadws.platform.app.manager.NAndroidAppManager;

public class AndroidDictionaryServices
{

	private static final String _preferencesName = "com.evrinex.autocadws";
	
	/**
	 * MODE_PRIVATE limits the file to this app. The fixed name is the file name, shared by every
	 * method here.
	 */
	private static SharedPreferences getSharedPreferences()
	{
		return NAndroidAppManager.getInstance().getApplicationContext().getSharedPreferences(_preferencesName, Context.MODE_PRIVATE);
	}
	
	public static void setPreferencesBoolean(String key, boolean value)
	{
		SharedPreferences settings = AndroidDictionaryServices.getSharedPreferences();
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}
	
	/**
	 * Returns defValue when the key is absent. SharedPreferences throws ClassCastException if the
	 * key holds another type, for example a value stored by setPreferencesInt.
	 */
	public static boolean getPreferencesBoolean(String key, boolean defValue)
	{
		SharedPreferences settings = AndroidDictionaryServices.getSharedPreferences();
		return settings.getBoolean(key, defValue);
	}
	
	public static void setPreferencesFloat(String key, float value)
	{
		SharedPreferences settings = AndroidDictionaryServices.getSharedPreferences();
		SharedPreferences.Editor editor = settings.edit();
		editor.putFloat(key, value);
		editor.commit();
	}
	
	public static float getPreferencesFloat(String key, float defValue)
	{
		SharedPreferences settings = AndroidDictionaryServices.getSharedPreferences();
		return settings.getFloat(key, defValue);
	}
	
	public static void setPreferencesInt(String key, int value)
	{
		SharedPreferences settings = AndroidDictionaryServices.getSharedPreferences();
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(key, value);
		editor.commit();
	}
	
	public static int getPreferencesInt(String key, int defValue)
	{
		SharedPreferences settings = AndroidDictionaryServices.getSharedPreferences();
		return settings.getInt(key, defValue);
	}
	
	public static void setPreferencesLong(String key, long value)
	{
		SharedPreferences settings = AndroidDictionaryServices.getSharedPreferences();
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(key, value);
		editor.commit();
	}
	
	public static long getPreferencesLong(String key, long defValue)
	{
		SharedPreferences settings = AndroidDictionaryServices.getSharedPreferences();
		return settings.getLong(key, defValue);
	}
	
	/**
	 * In SharedPreferences, putting a null string removes the key, so contains then reports false.
	 */
	public static void setPreferencesString(String key, String value)
	{
		SharedPreferences settings = AndroidDictionaryServices.getSharedPreferences();
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(key, value);
		editor.commit();
	}
	
	public static String getPreferencesString(String key, String defValue)
	{
		SharedPreferences settings = AndroidDictionaryServices.getSharedPreferences();
		return settings.getString(key, defValue);
	}
	
	public static boolean contains(String key)
	{
		SharedPreferences settings = AndroidDictionaryServices.getSharedPreferences();
		return settings.contains(key);
	}

	/**
	 * Removing a key that isn't there has no effect, and later getters return their default for
	 * it.
	 */
	public static void remove(String key)
	{
		SharedPreferences settings = AndroidDictionaryServices.getSharedPreferences();
		SharedPreferences.Editor editor = settings.edit();
		editor.remove(key);
		editor.commit();
	}	
}
