package com.evrinex.autocadws.platform.app.signout;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.evrinex.autocadws.platform.app.ManagedActivity;
import com.evrinex.autocadws.platform.app.manager.NAndroidAppManager;
import com.evrinex.autocadws.platform.services.AndroidPlatformServices;

/**
 * Asks the user to confirm the sign out; on yes the user is logged out, the saved credentials
 * are cleared and the login page is shown. The activity lives only as long as its dialog.
 */
public class SignoutActivity extends ManagedActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(AndroidPlatformServices.localize("confirmSignout"));
		builder.setPositiveButton(AndroidPlatformServices.localize("yes"), yesClicked);
		builder.setNegativeButton(AndroidPlatformServices.localize("no"), noClicked);
		builder.setOnCancelListener(cancelListener);
		builder.create().show();
	}
	
	private DialogInterface.OnClickListener yesClicked = new DialogInterface.OnClickListener()
	{
		public void onClick(DialogInterface dialog, int which)
		{
			NAndroidAppManager manager = NAndroidAppManager.getInstance();
			manager.logout();
			manager.clearSavedLoginInfo();
			manager.showLoginPage();
			SignoutActivity.this.finish();
		}
	};
	
	private DialogInterface.OnClickListener noClicked = new DialogInterface.OnClickListener()
	{
		public void onClick(DialogInterface dialog, int which)
		{
			SignoutActivity.this.finish();
		}
	};
	
	private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
	{
		public void onCancel(DialogInterface dialog)
		{
			SignoutActivity.this.finish();
		}
	};
}
