/*
 * Checks the comma or semicolon separated recipients, disables the share button and asks the
 * manager to share the drawing with the message and the two rights. A contact picked through the
 * system picker is appended to the recipients field. As an IActivityListener through
 * IShareListener, the activity is registered with the manager only between onResume and onPause;
 * shareDrawingReturned enables the button again and closes the page on success.
 */
package com.evrinex.autocadws.platform.app.share;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evrinex.autocadws.R;
import com.evrinex.autocadws.platform.app.ManagedActivity;
import com.evrinex.autocadws.platform.app.manager.NAndroidAppManager;
import com.evrinex.autocadws.platform.entries.ContactEntryData;
import com.evrinex.autocadws.platform.services.AndroidPlatformServices;

/**
 * Shares the open drawing with the recipients typed in (or picked from the contacts), with a
 * message and the edit and download rights.
 */
public class ShareActivity extends ManagedActivity implements IShareListener
{
	/**
	 * Request code matched in onActivityResult to tell the contact pick apart from other results.
	 */
	private static final int PICK_CONTACT_RETURN_CODE = 0;
	// The status code the core gives a share that succeeded
	private static final int SHARE_STATUS_OK = 200;
	
	private EditText _txtTo;
	private EditText _txtContent;
	private CheckBox _cbAllowEdit;
	private CheckBox _cbAllowDownload;
	private Button _btnShare;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.share);
		
		_txtTo = (EditText) findViewById(R.id.share_txtTo);
		_txtContent = (EditText) findViewById(R.id.share_txtContent);
		_cbAllowEdit = (CheckBox) findViewById(R.id.share_allowEditcb);
		_cbAllowDownload = (CheckBox) findViewById(R.id.share_allowDownloadcb);
		_btnShare = (Button) findViewById(R.id.share_shareBtn);
		
		setTitle(AndroidPlatformServices.localize("shareDrawing"));
		_txtTo.setHint(AndroidPlatformServices.localize("to"));
		_txtContent.setText(AndroidPlatformServices.localize("likeToShareText"));
		((TextView) findViewById(R.id.share_allowEditlbl)).setText(AndroidPlatformServices.localize("allowEdit"));
		((TextView) findViewById(R.id.share_allowDownloadlbl)).setText(AndroidPlatformServices.localize("allowDownload"));
		_btnShare.setText(AndroidPlatformServices.localize("share"));
		
		_btnShare.setOnClickListener(shareClickListener);
		findViewById(R.id.share_contactsBtn).setOnClickListener(contactsClickListener);
	}
	
	private View.OnClickListener shareClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			String recipients = _txtTo.getText().toString().trim();
			String error = checkRecipients(recipients);
			if (error != null)
			{
				Toast.makeText(ShareActivity.this, AndroidPlatformServices.localize(error), Toast.LENGTH_SHORT).show();
				return;
			}
			hideKeyboard(_btnShare);
			// Stays disabled until shareDrawingReturned, so one tap sends one request.
			setElementClickable(_btnShare, false);
			NAndroidAppManager.getInstance().shareDrawing(recipients, _txtContent.getText().toString(),
					_cbAllowEdit.isChecked(), _cbAllowDownload.isChecked());
		}
	};
	
	/**
	 * Returns the localization key of what is wrong with the comma separated recipients, or null.
	 */
	private String checkRecipients(String recipients)
	{
		// The caller trims first, so a field of only spaces gives noReciepientsErr.
		if (recipients.length() == 0)
			return "noReciepientsErr";
		ContactEntryData me = NAndroidAppManager.getInstance().me();
		for (String recipient : recipients.split("[,;]"))
		{
			recipient = recipient.trim();
			if (!Patterns.EMAIL_ADDRESS.matcher(recipient).matches())
				return "emailNotValidErr";
			if (me != null && recipient.equalsIgnoreCase(me.getAddress()))
				return "shareWithYourselfErr";
		}
		return null;
	}
	
	private View.OnClickListener contactsClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Email.CONTENT_URI);
			startActivityForResult(intent, PICK_CONTACT_RETURN_CODE);
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Ignores results of other requests, a cancelled pick and a result with no contact URI.
		if (requestCode != PICK_CONTACT_RETURN_CODE || resultCode != RESULT_OK || data == null || data.getData() == null)
			return;
		
		Cursor cursor = getContentResolver().query(data.getData(),
				new String[] {ContactsContract.CommonDataKinds.Email.ADDRESS}, null, null, null);
		if (cursor == null)
			return;
		if (cursor.moveToFirst())
		{
			String address = cursor.getString(0);
			String to = _txtTo.getText().toString().trim();
			_txtTo.setText(to.length() == 0 ? address : to + ", " + address);
		}
		cursor.close();
	}
	
	@Override
	public void shareDrawingReturned(final int statusCode)
	{
		// Posted to the UI thread because the button, the toast and finish must run there,
		// whatever thread reports the result.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				setElementClickable(_btnShare, true);
				// Only SHARE_STATUS_OK closes the page; any other status keeps the form, with the
				// button enabled for another try.
				if (statusCode == SHARE_STATUS_OK)
				{
					Toast.makeText(ShareActivity.this, AndroidPlatformServices.localize("shareSuccessMsg"), Toast.LENGTH_SHORT).show();
					finish();
				}
				else
				{
					Toast.makeText(ShareActivity.this, AndroidPlatformServices.localize("shareFailedMsg"), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
}
