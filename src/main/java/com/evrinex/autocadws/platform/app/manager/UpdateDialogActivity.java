/*
 * Asks the user to update the app before a drawing can be opened. Update starts a view intent for
 * the app's store page and then closes the activity; Not now and cancel each dismiss the dialog
 * and close it. Since every button and the cancel path end in finish, this activity lives only as
 * long as its dialog.
 */
package com.evrinex.autocadws.platform.app.manager;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.evrinex.autocadws.platform.app.ManagedActivity;
import com.evrinex.autocadws.platform.services.AndroidPlatformServices;

public class UpdateDialogActivity extends ManagedActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(AndroidPlatformServices.localize("updateVersionToOpenDrawing"));
		builder.setPositiveButton(AndroidPlatformServices.localize("update"), updateClickListener);
		builder.setNegativeButton(AndroidPlatformServices.localize("notNow"), notNowClickListener);
		// Unlike AlertDialogActivity's dialog, this one stays cancelable, so Back reaches this
		// listener and ends the activity.
		builder.setOnCancelListener(updateVersionMessageCancelListener);
		AlertDialog dlg = builder.create();
		dlg.show();
	}

	private DialogInterface.OnClickListener updateClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// Opens the app's store page through the market: scheme. Without an app handling that
			// scheme, the dialog just closes.
			intent.setData(Uri.parse("market://details?id=" + "com.evrinex.autocadws"));
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
			}
			// finish runs whether or not a store page opened, so the activity is never left behind
			// without its dialog.
			UpdateDialogActivity.this.finish();
		}
	};

	private DialogInterface.OnClickListener notNowClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			UpdateDialogActivity.this.finish();
		}
	};

	private DialogInterface.OnCancelListener updateVersionMessageCancelListener = new DialogInterface.OnCancelListener() {
		public void onCancel(DialogInterface dialog) {
			// Same ending as Not now, so cancelling behaves like declining the update.
			dialog.dismiss();
			UpdateDialogActivity.this.finish();
		}
	};
}
