package com.evrinex.autocadws.platform.app.startup;

import android.content.Intent;
import android.os.Bundle;

import com.evrinex.autocadws.R;
import com.evrinex.autocadws.platform.app.ManagedActivity;
import com.evrinex.autocadws.platform.app.login.EULAActivity;
import com.evrinex.autocadws.platform.app.login.LoginActivity;
import com.evrinex.autocadws.platform.app.login.LoginPortraitActivity;
import com.evrinex.autocadws.platform.app.login.WelcomeActivity;
import com.evrinex.autocadws.platform.app.manager.NAndroidAppManager;

/**
 * The start of the app: shows the start screen while the configuration and the localization are
 * loaded, then the EULA until the terms are approved, else the login page on a tablet, or when
 * credentials are saved (it signs in with them), or the welcome page on a phone. A file passed in the "url" extra is handed to the manager, which opens
 * it once the user is signed in.
 */
public class LaunchActivity extends ManagedActivity
{
	public static final String URL_EXTRA = "url";
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.startup);
		
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				NAndroidAppManager manager = NAndroidAppManager.getInstance();
				manager.loadConfiguration();
				// Without the server, the copy saved by the last download is used.
				if (!manager.loadLocalization(false))
				{
					manager.loadLocalization(true);
				}
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						showFirstScreen();
					}
				});
			}
		}).start();
	}
	
	private void showFirstScreen()
	{
		NAndroidAppManager manager = NAndroidAppManager.getInstance();
		
		String url = getIntent().getStringExtra(URL_EXTRA);
		if (url != null)
		{
			manager.handleOpenUrl(url);
		}
		
		Intent next;
		if (!manager.didApproveTOS())
		{
			next = new Intent(this, EULAActivity.class);
		}
		else if (manager.isLargeScreen())
		{
			next = new Intent(this, LoginActivity.class);
		}
		else if (manager.getSavedUsername() != null && manager.getSavedPassword() != null)
		{
			next = new Intent(this, LoginPortraitActivity.class);
		}
		else
		{
			next = new Intent(this, WelcomeActivity.class);
		}
		manager.startActivity(next, true);
	}
}
