/*
 * Login screen that collects email and password, runs the login on a new thread through LoginTask
 * and the app manager, and receives outcomes through the ILoginListener callbacks. onCreate wires
 * and localizes the widgets, plays an optional fade chosen by the "animation" extra, and starts an
 * automatic login when both a saved username and a saved password are non-empty. While a login
 * runs, the spinner is shown and updateActivityView(true) locks the inputs. Failure callbacks post
 * back to the UI thread to hide the spinner, toast a message and unlock. The forgot-password label
 * stays disabled until its result returns.
 */
package com.evrinex.autocadws.platform.app.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evrinex.autocadws.R;
import com.evrinex.autocadws.platform.app.ManagedActivity;
import com.evrinex.autocadws.platform.app.manager.NAndroidAppManager;
import com.evrinex.autocadws.platform.services.AndroidPlatformServices;

public class LoginActivity extends ManagedActivity implements ILoginListener
{

	/**
	 * Values of the "animation" extra switched on in onCreate; EULAActivity sends
	 * BACKGROUND_FADE_IN and showCreateAccount sends TEXTBOXES_FADE_IN.
	 */
	public static final int BACKGROUND_FADE_IN = 1;	//Fade in the entire layout
	public static final int TEXTBOXES_FADE_IN = 2; 	//Fade in just the email and password text boxes
	
	public static final String USERNAME_EXTRA = "username";
	public static final String PASSWORD_EXTRA = "password";
	
	//VT login error constants
    private static final int VT_CONNECT_FAILED_INVALID_USER = 0x0;
    /**
     * Status codes matched in displayLoginFailed; any code not listed here falls through to the
     * generic failure message.
     */
    private static final int VT_CONNECT_FAILED_ALREADY_CONNECTED = 0x1;
    private static final int VT_CONNECT_FAILED_EMAIL_REGISTERED = 0x3;
    private static final int VT_CONNECT_FAILED_NOT_AUTHENTICATED = 0x4;
	
	//Widget handlers
	private EditText _txtEmail; 
	private EditText _txtPassword;
	private Button _btnLogin;
	private TextView _lblForgotPassword;
	private TextView _lblCreateAccount;
	
	//Progress bar (spinner) animation
	private ProgressBar _progressBar;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.login);
		
		//Get references to the UI components
		_txtEmail = (EditText) findViewById(R.id.txtEmail);
		_txtPassword = (EditText) findViewById(R.id.txtPassword);		
		_btnLogin = (Button) findViewById(R.id.btnLogin);
		_lblForgotPassword = (TextView) findViewById(R.id.lblForgotPassword);
		_lblCreateAccount = (TextView) findViewById(R.id.lblCreateAccount);
		_progressBar = (ProgressBar) findViewById(R.id.progressBar);
		
		_txtEmail.setHint(AndroidPlatformServices.localize("username"));
		_txtPassword.setHint(AndroidPlatformServices.localize("password"));
		_btnLogin.setText(AndroidPlatformServices.localize("login"));
		_lblForgotPassword.setText(AndroidPlatformServices.localize("forgotPassword"));
		_lblCreateAccount.setText(AndroidPlatformServices.localize("createAccount"));
		
		// Hidden until performLogin shows it; only the failure callbacks hide it again.
		_progressBar.setVisibility(View.INVISIBLE);
		
		//Add listeners to buttons
		_btnLogin.setOnTouchListener(btnLoginTouchListener);
		_lblForgotPassword.setOnClickListener(lblForgotPasswordClickListener);
		// Login and create-account use touch listeners that act on ACTION_UP, while
		// forgot-password uses a plain click listener.
		_lblCreateAccount.setOnTouchListener(lblCreateAccountClickListener);		
		// Lets the keyboard's editor action on the password field submit the form without touching
		// the button.
		_txtPassword.setOnEditorActionListener(txtPasswordEditorActionListener);
		
		//Check if we want to enable the fade in animation
		if (this.getIntent().hasExtra("animation"))
		{
			// The cast assumes the extra was stored as an int; a value of another type would throw
			// ClassCastException here.
			int animate = (Integer)this.getIntent().getExtras().get("animation");
			// Values other than the two constants reach the default case, so the screen appears
			// with no layout animation.
			switch (animate)
			{
				case BACKGROUND_FADE_IN:
				{
					this.addLayoutAnimation(R.id.entire_layout, R.anim.fade_in_animation_1000ms);
					break;
				}			
					
				case TEXTBOXES_FADE_IN:
				{
					this.addLayoutAnimation(R.id.buttons_layout, R.anim.fade_in_animation_500ms);
					break;
				}
				
				default:
					break;
			}
		}	
		
		//If there's a saved set of credentials, use them
		// if they are not null, perform an auto login
		String username; String password;
		
		// Credentials come from the app manager, which loginSucceeded also uses to save them.
		username = NAndroidAppManager.getInstance().getSavedUsername();
		password = NAndroidAppManager.getInstance().getSavedPassword();
		
		// A saved username alone only pre-fills the email field; auto login needs both values
		// non-empty.
		if (username != null && username.length() > 0)
		{
			_txtEmail.setText(username);
			
			if (password != null && password.length() > 0)
			{
				_txtPassword.setText(password);	
				// Runs during onCreate, so the spinner shows and the inputs are locked before the
				// screen is first drawn.
				this.performLogin(true);
			}
		}
	}
	
	@Override
	public void onBackPressed()
	{
		// Large screens send the whole task to the background instead of finishing; other screens
		// go to WelcomeActivity rather than the previous activity.
		if (NAndroidAppManager.getInstance().isLargeScreen())
		{
			//Close the log in page so we go back to the main application if it is behind this.
			this.moveTaskToBack(true);
		}
		else
		{
			// Return to welcome page
        	Intent signinIntent = new Intent(this, WelcomeActivity.class);
        	NAndroidAppManager.getInstance().startActivity(signinIntent, true);
		}
	}
	
	private View.OnClickListener lblForgotPasswordClickListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v)
		{
			handleForgotPasswordClicked();
		}
	};
	
	/**
	 * Acts once per gesture, on finger release, and returns false so the view still does its own
	 * touch handling.
	 */
	private View.OnTouchListener lblCreateAccountClickListener = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			if (event.getAction() == MotionEvent.ACTION_UP)
				showCreateAccount();
			
			return false;
		}
	};
	
	private TextView.OnEditorActionListener txtPasswordEditorActionListener = new TextView.OnEditorActionListener() {
		
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Once the user presses "Done" from the keyboard, assume he wants 
			// to login. A hardware Enter reports its down and its up: only the down logs in.
			if (event != null && event.getAction() != KeyEvent.ACTION_DOWN)
				return false;
			// The keyboard is hidden before the login starts, so it does not cover the spinner or
			// a failure toast.
			hideKeyboard(_btnLogin);
			performLogin(false);
			// Returning false reports the action as not handled, so the default editor behavior
			// still runs.
			return false;
		}
	};
	
	private View.OnTouchListener btnLoginTouchListener = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Only ACTION_UP triggers, so one press-and-release makes one login attempt; returning
			// false leaves the event unconsumed.
			if (event.getAction() == MotionEvent.ACTION_UP)
			{
				performLogin(false);
				hideKeyboard(_btnLogin);
			}
			return false;
		}
	};

	private void handleForgotPasswordClicked()
	{
		// An empty email field sends no request and shows a toast instead.
		String email = _txtEmail.getText().toString();
		if (email.length() > 0){
			// Disabled so repeated taps send no duplicate requests; forgotPasswordReturned
			// re-enables it whatever the result.
			_lblForgotPassword.setEnabled(false);
			NAndroidAppManager.getInstance().forgotPassword(email);
		}
		else{
			Toast.makeText(this, AndroidPlatformServices.localize("enterEmailAndTryAgain"), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * The field text is read on the UI thread and copied into LoginTask, so edits made after this
	 * call do not affect the attempt. No result comes back here; the outcome arrives through the
	 * listener callbacks.
	 */
	private void performLogin(boolean autoLogin)
	{
		String email = _txtEmail.getText().toString();
		String pass = _txtPassword.getText().toString();
		_progressBar.setVisibility(View.VISIBLE);
		updateActivityView(true);
		
		// A new thread is started on each call; repeat attempts are blocked only by the controls
		// being locked through updateActivityView(true).
		Thread t = new Thread(new LoginTask(email, pass, autoLogin));
		t.start();
	}
	
	/**
	 * Saves the current field contents through the manager's save methods for later auto login.
	 * The spinner and the locked controls are left as they are here.
	 */
	@Override
	public void loginSucceeded()
	{
		NAndroidAppManager.getInstance().saveUsername(_txtEmail.getText().toString());
		NAndroidAppManager.getInstance().savePassword(_txtPassword.getText().toString());
	}
	
	@Override
	public void loginFailed(final int connectionStatus)
	{
		// The manager may call back from the login thread, so the widget changes are posted to the
		// UI thread.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				_progressBar.setVisibility(View.INVISIBLE);
				// The toast is shown before the inputs are unlocked, so the user sees why the
				// attempt failed before retrying.
				displayLoginFailed(connectionStatus);
				updateActivityView(false);
			}
		});
	}
	
	@Override
	public void forgotPasswordReturned(final boolean isValidMail)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (isValidMail)
					displayLoginInfoSetToEMail();
				else
					displayCouldntVerifyAccountExisted();
				
				// Re-enabled in both branches so another request can be sent.
				_lblForgotPassword.setEnabled(true);
			}
		});
		
		
	}
	
	@Override
	public void autoLoginFailed()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				_progressBar.setVisibility(View.INVISIBLE);
				// -1 matches none of the VT_ constants, so the generic "loginFailed" message is
				// shown.
				displayLoginFailed(-1);
				updateActivityView(false);
			}
		});
	}
	
	/**
	 * Passes the negation of loggingIn for every input, so true locks all five controls and false
	 * unlocks them.
	 */
	public void updateActivityView(boolean loggingIn)
	{
		setElementClickable(_txtEmail, !loggingIn);
		setElementClickable(_txtPassword, !loggingIn);
		setElementClickable(_btnLogin, !loggingIn);
		setElementClickable(_lblForgotPassword, !loggingIn);
		setElementClickable(_lblCreateAccount, !loggingIn);
	}
	
	private void displayLoginFailed(int connectionStatus)
	{		
		switch (connectionStatus)
		{
			// Codes 0 and 4 share the invalid-credentials message.
			case VT_CONNECT_FAILED_INVALID_USER:
			case VT_CONNECT_FAILED_NOT_AUTHENTICATED:
			{
				Toast.makeText(this, AndroidPlatformServices.localize("invalidUsernameOrPassword"), Toast.LENGTH_SHORT).show();
				break;
			}

			case VT_CONNECT_FAILED_ALREADY_CONNECTED:
			{
				Toast.makeText(this, AndroidPlatformServices.localize("userAlreadyLoggedIn"), Toast.LENGTH_SHORT).show();
				break;
			}
	
			case VT_CONNECT_FAILED_EMAIL_REGISTERED:
			{
				Toast.makeText(this, AndroidPlatformServices.localize("emailAlreadyRegistered"), Toast.LENGTH_SHORT).show();
				break;
			}
			
			// Any other status, including the -1 from autoLoginFailed, gets the generic message.
			default:
			{
				Toast.makeText(this, AndroidPlatformServices.localize("loginFailed"), Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}
	
	private void showCreateAccount()
	{
		Intent intent;
		
		// Large screens get CreateAccountActivity with the system transition off and a text-box
		// fade; other screens get the portrait subclass with the default transition.
		if (NAndroidAppManager.getInstance().isLargeScreen())
		{
			intent = new Intent(this, CreateAccountActivity.class);
			
			//Disable the default transition animation
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			
			//To make it appear we enable the TEXTBOXES_FADE_IN, since this is 
			// supposed to go over the previous activity.
			intent.putExtra("animation", TEXTBOXES_FADE_IN);
		}
		else
			intent = new Intent(this, CreateAccountPortraitActivity.class);
		
		// Unlike the other navigation calls in these screens, this one passes false as the second
		// argument.
		NAndroidAppManager.getInstance().startActivity(intent, false);
	}
	
	private void displayCouldntVerifyAccountExisted()
	{
		Toast.makeText(LoginActivity.this, AndroidPlatformServices.localize("couldntVerifyAccountExisted"), Toast.LENGTH_SHORT).show();
	}
	
	private void displayLoginInfoSetToEMail()
	{
		Toast.makeText(LoginActivity.this, AndroidPlatformServices.localize("loginInfoSetToEmail"), Toast.LENGTH_SHORT).show();
	}
}
