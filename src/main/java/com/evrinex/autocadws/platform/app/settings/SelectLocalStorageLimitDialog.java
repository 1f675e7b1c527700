package com.evrinex.autocadws.platform.app.settings;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import com.evrinex.autocadws.R;
import com.evrinex.autocadws.platform.app.manager.NAndroidAppManager;
import com.evrinex.autocadws.platform.services.AndroidPlatformServices;
import com.evrinex.autocadws.platform.services.storage.AndroidStorageServices;

/**
 * Implementation of a custom preference - SelectLocalStorageLimitDialog.
 * 
 */
public class SelectLocalStorageLimitDialog extends DialogPreference {

	
	// Used to to see the "Select Local Storage Limit" screen when the user clicks the its entry in the "Settings" screen. 
	public SelectLocalStorageLimitDialog(Context context, AttributeSet attrs) {

		super(context, attrs);
		setDialogLayoutResource(R.layout.select_storage_limit);
	}

	@Override
	protected View onCreateDialogView() {

		View view = super.onCreateDialogView();

		_mbRadioButton = (RadioButton)view.findViewById(R.id.radioButtonMB);
		_gbRadioButton = (RadioButton)view.findViewById(R.id.radioButtonGB);
		_localStorageText = (EditText)view.findViewById(R.id.txtLocalStorage);

		_mbRadioButton.setOnClickListener(onClickMBRadioButtonListener);
		_gbRadioButton.setOnClickListener(onClickGBRadioButtonListener);
		
		setNegativeButtonText(AndroidPlatformServices.localize("no"));
		setPositiveButtonText(AndroidPlatformServices.localize("yes"));
	
		return view; 		
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		updateDialogViews();
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// Only the positive button stores the limit; closing any other way discards the typed
		// value.
		if (positiveResult)	{
			updateOfflineDiskUsageLimit();
		}
	}

	private void updateDialogViews() {

		double spaceLimit;
		Integer size;
		
		spaceLimit = NAndroidAppManager.getInstance().getOfflineDiskUsageLimit();

		// Whole gigabytes are shown only for exact multiples; otherwise megabytes, truncated by
		// the int cast. Example: 2 GB shows as 2 GB, and 1.5 GB (1610612736 bytes) shows as 1536
		// MB.
		if ((spaceLimit < VT_GIGABYTE) || ((spaceLimit % VT_GIGABYTE) != 0))
		{
			// Display the formated in MB size
			size = (int)(spaceLimit / VT_MEGABYTE);
			_gbRadioButton.setChecked(false);
			_mbRadioButton.setChecked(true);
		}
		else
		{
			// Display the formated in GB size
			size = (int)(spaceLimit / VT_GIGABYTE);
			_gbRadioButton.setChecked(true);
			_mbRadioButton.setChecked(false);
		}

		_localStorageText.setText(size.toString());
	}

	private void updateOfflineDiskUsageLimit() {
		
		String bytesStr;
	    double bytes;
	    SettingsActivity settingsContext;
		double freeSpace;
		
		bytesStr = _localStorageText.getText().toString();

		// An empty field is read as a limit of 0.
		if (bytesStr.length() == 0) {
		    bytesStr = "0";
		}

		bytes = Double.parseDouble(bytesStr);
		
		// The unit comes from the radio buttons: MB unless GB is checked.
		if (_gbRadioButton.isChecked()) {
			bytes *= VT_GIGABYTE;
		} else {
			bytes *= VT_MEGABYTE;
		}

		freeSpace = AndroidStorageServices.freeSpace();
		// The limit is clamped to free space first, then raised to 0 if negative. Example: 5 GB
		// entered with 3 GB free stores 3 GB.
		if (bytes > freeSpace) {
		    // The local storage limit was set to bigger value than the free space on the device
		    // Set the storage limit to the value of the free space on the device
		    bytes = freeSpace;
		} else if (bytes < 0) {
		    // This is an option to set the local storage limit to a negative value
		    // In this case it is set to 0
		    bytes = VT_DISKSPACELIMIT_MINBYTES;
		}

		NAndroidAppManager.getInstance().setOfflineDiskUsageLimit(bytes);

		// Assumes the host is SettingsActivity, so its summaries show the new limit.
		settingsContext = (SettingsActivity)getContext();
		settingsContext.dataChanged();
	}
	
	/**
	 * Clicking one unit button unchecks the other, keeping one unit selected.
	 */
	private View.OnClickListener onClickMBRadioButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			_gbRadioButton.setChecked(false);
		}
	};

	private View.OnClickListener onClickGBRadioButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			_mbRadioButton.setChecked(false);
		}
	};
	

	private RadioButton _mbRadioButton;
	private RadioButton _gbRadioButton;	
	private EditText _localStorageText;

	//---------------------------------------------------------------------------------
	// Constants
	//---------------------------------------------------------------------------------
	
	private static final int VT_DISKSPACELIMIT_MINBYTES = 0;
	/**
	 * Binary units: 1 MB is 1,048,576 bytes and 1 GB is 1,073,741,824 bytes.
	 */
	private static final double VT_MEGABYTE = 1024.0 * 1024.0;
	private static final double VT_GIGABYTE = 1024.0 * 1024.0 * 1024.0;
	
}
