/*
 * Builds the storage settings screen from the settings_main XML, gives each preference a localized
 * title and fills the summaries with used space, the storage limit and free device space. The two
 * dialog preferences call dataChanged after they change storage state, which re-runs loadViewData.
 * The local storage checkbox is refused while the app manager reports offline mode. Otherwise the
 * listener writes the new state to the manager and enables or disables the dependent entries at
 * once.
 */
package com.evrinex.autocadws.platform.app.settings;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.evrinex.autocadws.R;
import com.evrinex.autocadws.platform.app.manager.NAndroidAppManager;
import com.evrinex.autocadws.platform.services.AndroidPlatformServices;
import com.evrinex.autocadws.platform.services.storage.AndroidStorageServices;
import com.evrinex.autocadws.platform.util.NFormatUtil;

/**
 * Implementation of a user preferences activity which loads a hierarchy of preferences. 
 * 
 */
public class SettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		// The anonymous change listener uses this field as the Toast context, because inside the
		// listener `this` refers to the listener itself.
		_thisPtr = this ;
	
		// Each findPreference key below must match a key in settings_main; a missing key gives
		// null, and the calls that follow would then fail.
		addPreferencesFromResource(R.xml.settings_main);

		_preferenceCategorySettings = (PreferenceCategory) findPreference("preferenceCategorySettings");
		_preferenceLocalStorage = (CheckBoxPreference) findPreference("preferenceLocalStorage");
		_preferenceRemoveLocalFilesScreen = (RemoveLocalFilesDialog) findPreference("removeLocalFilesScreen");
		_preferenceCurrentUsage = findPreference("preferenceCurrentUsage");
		
		_preferenceCategorySettings.setTitle(AndroidPlatformServices.localize("settings"));
		
		_preferenceLocalStorage.setTitle(AndroidPlatformServices.localize("local_storage"));
		_preferenceLocalStorage.setSummary(AndroidPlatformServices.localize("local_storage_setting_summary"));
		_preferenceRemoveLocalFilesScreen.setTitle(AndroidPlatformServices.localize("remove_local_files"));
		_preferenceCurrentUsage.setTitle(AndroidPlatformServices.localize("current_usage"));

		_preferenceLocalStorage.setOnPreferenceChangeListener(localStoragePreferenceChangeListener);

		_preferenceLocalStorageLimitScreen = (PreferenceScreen) findPreference("localStorageLimitScreen");
		// The key string is used exactly as written and must match the XML in the same spelling.
		_preferenceAvailableDiscSpace = findPreference("prefernceAvailableDiscSpace");
		_preferenceSelectLocalStorageLimitDialog = (SelectLocalStorageLimitDialog) findPreference("selectLocalStorageLimitDialog");
		
		_preferenceLocalStorageLimitScreen.setTitle(AndroidPlatformServices.localize("local_storage_limit"));
		_preferenceAvailableDiscSpace.setTitle(AndroidPlatformServices.localize("available_disc_space"));
		_preferenceSelectLocalStorageLimitDialog.setTitle(AndroidPlatformServices.localize("local_storage_limit"));

		// Summaries are filled once here and refreshed later only through dataChanged.
		loadViewData();
	}
	
	/**
	 * RemoveLocalFilesDialog and SelectLocalStorageLimitDialog call this after changing storage
	 * data, so the summaries reflect the new values.
	 */
	public void dataChanged() {
		
		loadViewData();
	}
	
	private Preference.OnPreferenceChangeListener localStoragePreferenceChangeListener = new Preference.OnPreferenceChangeListener()
	{
		public boolean onPreferenceChange(Preference preference, Object newValue)
		{
			boolean isLocalStorageEnabled;
			boolean retStatus;
			
			// Returning false rejects the change, so the checkbox keeps its old state while the
			// message is shown.
			if (NAndroidAppManager.getInstance().offlineMode()) {
				Toast.makeText(_thisPtr, AndroidPlatformServices.localize("connectionRequiredToToggleStorage"), Toast.LENGTH_SHORT).show();
				retStatus = false;
			} else {
				// The listener runs before the checkbox updates, so isChecked still holds the old
				// value and the new state is its inverse; a checked box gives false. newValue is
				// not read.
				if (_preferenceLocalStorage.isChecked()) {
					isLocalStorageEnabled = false;
				} else {
					isLocalStorageEnabled = true;
				}
				
				NAndroidAppManager.getInstance().setIsLocalStorageEnabled(isLocalStorageEnabled);	
				// Enabling or disabling here applies the change right away, without a full reload
				// of the summaries.
				refreshSettingsEnability(isLocalStorageEnabled);
				
				retStatus = true;
			}
			
			return  retStatus;
		}
	};

	private void loadViewData()
	{
		boolean isLocalStorageEnabled;
		double usedSpace;
		double spaceLimit;
		double freeSpace;
		
		isLocalStorageEnabled = NAndroidAppManager.getInstance().getIsLocalStorageEnabled();
		// setChecked does not call the change listener, so reloading never runs the offline-mode
		// check or writes to the manager.
		_preferenceLocalStorage.setChecked(isLocalStorageEnabled);

		//Used Space
		usedSpace = NAndroidAppManager.getInstance().calculateCurrentUserDrawingsDiskUsage();
		
		//Space limit and free space
		spaceLimit = NAndroidAppManager.getInstance().getOfflineDiskUsageLimit();
		freeSpace = AndroidStorageServices.freeSpace();

		_preferenceCurrentUsage.setSummary(NFormatUtil.formatBytes(usedSpace));
		_preferenceLocalStorageLimitScreen.setSummary(NFormatUtil.formatBytes(spaceLimit));
		// The same limit is shown both on the limit screen entry and on the dialog inside it.
		_preferenceSelectLocalStorageLimitDialog.setSummary(NFormatUtil.formatBytes(spaceLimit));
		_preferenceAvailableDiscSpace.setSummary(NFormatUtil.formatBytes(freeSpace));

		// Re-applies the enabled state so it matches the stored flag after each reload.
		refreshSettingsEnability(isLocalStorageEnabled);
	}

	private void refreshSettingsEnability(boolean localStorageEnabled) {

		_preferenceLocalStorageLimitScreen.setEnabled(localStorageEnabled);
		_preferenceRemoveLocalFilesScreen.setEnabled(localStorageEnabled);
		// The available disc space entry is always disabled, whatever the flag is, so it only
		// displays its summary.
		_preferenceAvailableDiscSpace.setEnabled(false);
	}
	
	private PreferenceCategory _preferenceCategorySettings;
	private CheckBoxPreference _preferenceLocalStorage;
	private RemoveLocalFilesDialog _preferenceRemoveLocalFilesScreen;	
	private Preference _preferenceCurrentUsage;
	private PreferenceScreen _preferenceLocalStorageLimitScreen;
	private Preference _preferenceAvailableDiscSpace;
	private SelectLocalStorageLimitDialog _preferenceSelectLocalStorageLimitDialog;
	
	private SettingsActivity _thisPtr;
}
