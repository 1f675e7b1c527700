/*
 * Shows a license agreement screen with localized title, text and link, plus accept and reject
 * buttons wired to private handlers. Accepting records approval through the app manager, cleans up
 * the filesystem, then starts LoginActivity on large screens or WelcomeActivity otherwise.
 * Rejecting just finishes this activity without recording anything.
 */
package com.evrinex.autocadws.platform.app.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evrinex.autocadws.R;
import com.evrinex.autocadws.platform.app.ManagedActivity;
import com.evrinex.autocadws.platform.app.manager.AndroidConfiguration;
import com.evrinex.autocadws.platform.app.manager.NAndroidAppManager;
import com.evrinex.autocadws.platform.services.AndroidPlatformServices;

public class EULAActivity extends ManagedActivity
{
	
	/**
	 * Listeners are field initializers, so they already exist when onCreate attaches them to the
	 * buttons.
	 */
	private View.OnClickListener acceptClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			EULAActivity.this.acceptClicked();
		}
	};
	
	private View.OnClickListener rejectClickListener = new View.OnClickListener()
	{
		
		@Override
		public void onClick(View v)
		{
			EULAActivity.this.rejectClicked();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The layout must be inflated before the findViewById calls below, or they would find
		// nothing to return.
		this.setContentView(R.layout.eula);
				
		//Get references to the UI components
		TextView eulaLink = (TextView) findViewById(R.id.eula_eulaLink);
		Button acceptButton = (Button) findViewById(R.id.eula_acceptBtn);
		Button rejectButton = (Button) findViewById(R.id.eula_rejectBtn);
		TextView eulaTitle = (TextView) findViewById(R.id.eula_eulaTitle);
		TextView eulaText = (TextView) findViewById(R.id.eula_eulaText);
		
		//Localize UI components
		eulaLink.setText(AndroidConfiguration.eulaLink);
		acceptButton.setText(AndroidPlatformServices.localize("accept"));
		rejectButton.setText(AndroidPlatformServices.localize("reject"));
		eulaTitle.setText(AndroidPlatformServices.localize("endUserLicenseAgreement"));
		eulaText.setText(AndroidPlatformServices.localize("tos"));
		
		//Add listeners to buttons
		acceptButton.setOnClickListener(acceptClickListener);
		rejectButton.setOnClickListener(rejectClickListener);
	}
	
	private void acceptClicked()
	{
		// Approval and cleanup both happen before the next screen is started, so that screen
		// starts after both calls have returned.
		NAndroidAppManager.getInstance().approveTOS();
		NAndroidAppManager.getInstance().cleanupFilesystem();
		
		if (NAndroidAppManager.getInstance().isLargeScreen())
		{			
			//Open the Log in screen with animation
			Intent signinIntent = new Intent(this, LoginActivity.class);
			// Disabling the system transition leaves LoginActivity's own BACKGROUND_FADE_IN layout
			// animation as the only visible effect.
			signinIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			// The "animation" key must match the extra LoginActivity reads in onCreate; any other
			// key would skip the fade.
			signinIntent.putExtra("animation", LoginActivity.BACKGROUND_FADE_IN);
			
			NAndroidAppManager.getInstance().startActivity(signinIntent, true);			
		}
		else
		{
			Intent welcomeIntent = new Intent(this, WelcomeActivity.class);
			NAndroidAppManager.getInstance().startActivity(welcomeIntent, true);			
		}
	}
	
	/**
	 * Finishes only this screen; nothing is passed to the app manager, so no approval is stored.
	 */
	private void rejectClicked()
	{
		//Just close this screen
		super.finish();
	}
}
