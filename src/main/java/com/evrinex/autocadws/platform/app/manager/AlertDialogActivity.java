/*
 * Shows a non-cancelable alert whose text comes from the launching intent's EXT_MESSAGE_TEXT
 * extra, and when OK is pressed it closes itself and tells the app manager singleton that the
 * message was closed.
 */
package com.evrinex.autocadws.platform.app.manager;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.evrinex.autocadws.platform.app.ManagedActivity;
import com.evrinex.autocadws.platform.services.AndroidPlatformServices;

public class AlertDialogActivity extends ManagedActivity 
{
	public static String EXT_MESSAGE_TEXT = "MessageText";
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Get the intent message
		Intent intent = this.getIntent();
		String messageText = intent.getStringExtra(AlertDialogActivity.EXT_MESSAGE_TEXT);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("AutoCAD WS");
		builder.setMessage(messageText);
		builder.setPositiveButton(AndroidPlatformServices.localize("OK"), okClicked);
		// Back cannot dismiss the dialog, so the OK handler is what ends this activity and reports
		// messageClosed.
		builder.setCancelable(false);
		AlertDialog dlg = builder.create();
		dlg.show();
	}

	private DialogInterface.OnClickListener okClicked = new DialogInterface.OnClickListener()
	{
		public void onClick(DialogInterface dialog, int which) 
		{
			// finish only schedules destruction, so the manager callback on the next line still
			// runs.
			AlertDialogActivity.this.finish();
			NAndroidAppManager.getInstance().messageClosed();			
		}					
	};

}
