/*
 * Entry screen that offers login or account creation. onCreate sets localized labels and attaches
 * touch listeners that, on finger release, start LoginPortraitActivity or
 * CreateAccountPortraitActivity through the app manager. When the "animation" extra equals
 * SLIDE_UP, the button layout slides up. Back moves the task to the background instead of
 * finishing this screen.
 */
package com.evrinex.autocadws.platform.app.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.evrinex.autocadws.R;
import com.evrinex.autocadws.platform.app.ManagedActivity;
import com.evrinex.autocadws.platform.app.manager.NAndroidAppManager;
import com.evrinex.autocadws.platform.services.AndroidPlatformServices;

public class WelcomeActivity extends ManagedActivity
{
	/**
	 * The only "animation" extra value that starts an animation here; any other value is ignored.
	 */
	public static final int SLIDE_UP = 1;
	
	//Widget handlers
	private TextView _lblLogin;
	private TextView _lblFreeAndEasy;
	private TextView _lblCreateAccount;
	private TextView _lblWithAUser;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.welcome);
		
		//Get references to the UI components
		_lblLogin = (TextView)findViewById(R.id.welcome_btnLogin);
		_lblFreeAndEasy = (TextView)findViewById(R.id.welcome_lblFreeAndEasy);
		_lblCreateAccount = (TextView)findViewById(R.id.welcome_btnCreateAccount);
		_lblWithAUser = (TextView)findViewById(R.id.welcome_lblWithAUser);
		
		//Set the text of the components to the respective localization
		_lblLogin.setText(AndroidPlatformServices.localize("login"));
		_lblFreeAndEasy.setText(AndroidPlatformServices.localize("freeAndEasy"));
		_lblCreateAccount.setText(AndroidPlatformServices.localize("createAccount"));
		_lblWithAUser.setText(AndroidPlatformServices.localize("loginWithAutocadWS"));
		
		//Add listeners to the components
		_lblLogin.setOnTouchListener(loginClickListener);
		_lblCreateAccount.setOnTouchListener(createAccountClickListener);
		
		//Check if we want to enable the slide up animation
		if (this.getIntent().hasExtra("animation"))
		{
			// The cast assumes the extra was stored as an int; an extra of another type would
			// throw ClassCastException.
			int animate = (Integer)this.getIntent().getExtras().get("animation");
			switch (animate)
			{
				case SLIDE_UP:
				{
					this.addLayoutAnimation(R.id.welcome_buttonsLayout, R.anim.slide_up_animation);
					break;
				}				
				
				default:
					break;
			}
		}	
	}
	
	private View.OnTouchListener createAccountClickListener = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Fires once per gesture, on ACTION_UP, and returns false so the view's own touch
			// handling continues.
			if (event.getAction() == MotionEvent.ACTION_UP)
				showCreateAccount();
			
			return false;
		}
	};
	
	private View.OnTouchListener loginClickListener = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP)
				showLogin();
			
			return false;
		}
	};
	
	
	private void showCreateAccount()
	{
		
		// This screen always opens the portrait classes, while LoginActivity chooses between
		// classes by screen size.
		NAndroidAppManager.getInstance().startActivity(new Intent(this, CreateAccountPortraitActivity.class), true);
	}
	
	private void showLogin()
	{		
		NAndroidAppManager.getInstance().startActivity(new Intent(this, LoginPortraitActivity.class), true);
	}
	
	@Override
	public void onBackPressed() {
		// Back never finishes this screen; the task goes to the background, so returning to the
		// app shows this screen again.
		this.moveTaskToBack(true);
	}
	
	
}
