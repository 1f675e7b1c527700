/*
 * Collects the sign-up fields, checks them in a fixed order and, when all pass, shows a progress
 * view, disables the button and calls the manager's createAccount on a new thread. The answer
 * comes back through ICreateAccountListener: createAccountSucceeded passes the same trimmed email
 * and untrimmed password to registerSuccess, while createAccountFailed re-enables the button and
 * shows a message picked from the status. The login link and Back share one path, which either
 * finishes back to an open login page or starts a login page chosen by screen size.
 */
package com.evrinex.autocadws.platform.app.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evrinex.autocadws.R;
import com.evrinex.autocadws.platform.app.ManagedActivity;
import com.evrinex.autocadws.platform.app.manager.NAndroidAppManager;
import com.evrinex.autocadws.platform.services.AndroidPlatformServices;

/**
 * The sign-up form. A form that passes its checks is sent to the core; once the account exists
 * the user is signed in with it.
 */
public class CreateAccountActivity extends ManagedActivity implements ICreateAccountListener
{
	/**
	 * Used in checkForm: a 5-character password fails and a 6-character one passes, and spaces
	 * count because the password is never trimmed.
	 */
	private static final int MIN_PASSWORD_LENGTH = 6;
	/**
	 * The status that createAccountFailed maps to the "email already registered" message; any
	 * other status gets the offline or the generic message.
	 */
	private static final int VT_CONNECT_FAILED_EMAIL_REGISTERED = 0x3;
	
	private EditText _txtEmail;
	private EditText _txtFirstName;
	private EditText _txtLastName;
	private EditText _txtPassword;
	private EditText _txtRepeatPassword;
	private Button _btnCreateAccount;
	private View _progressLayout;
	/** Opened over a login page, which it returns to; else it replaced the welcome page. */
	private boolean _overLogin;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The manager's current activity is still the one that opened this form.
		Activity opener = NAndroidAppManager.getInstance().getCurrentActivity();
		// Read before super.onCreate, because ManagedActivity.onCreate makes this activity the
		// manager's current one; a login page that is already finishing is not one to return to.
		_overLogin = opener instanceof LoginActivity && !opener.isFinishing();
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.create_account);
		
		_txtEmail = (EditText) findViewById(R.id.create_account_txtEmail);
		_txtFirstName = (EditText) findViewById(R.id.create_account_txtFirstName);
		_txtLastName = (EditText) findViewById(R.id.create_account_txtLastName);
		_txtPassword = (EditText) findViewById(R.id.create_account_txtPassword);
		_txtRepeatPassword = (EditText) findViewById(R.id.create_account_txtRepeatPassword);
		_btnCreateAccount = (Button) findViewById(R.id.create_account_btnCreateAccount);
		_progressLayout = findViewById(R.id.create_account_progressLayout);
		TextView lblTos = (TextView) findViewById(R.id.create_account_lblTos);
		TextView lblAlreadyHaveAccount = (TextView) findViewById(R.id.create_account_lblAlreadyHaveAccount);
		TextView btnLogin = (TextView) findViewById(R.id.create_account_btnLogin);
		
		_txtEmail.setHint(AndroidPlatformServices.localize("email"));
		_txtFirstName.setHint(AndroidPlatformServices.localize("first"));
		_txtLastName.setHint(AndroidPlatformServices.localize("last"));
		_txtPassword.setHint(AndroidPlatformServices.localize("password"));
		_txtRepeatPassword.setHint(AndroidPlatformServices.localize("repeatPassword"));
		_btnCreateAccount.setText(AndroidPlatformServices.localize("signUp"));
		lblTos.setText(AndroidPlatformServices.localize("lblTos"));
		lblAlreadyHaveAccount.setText(AndroidPlatformServices.localize("alreadyHaveAnAccount"));
		btnLogin.setText(AndroidPlatformServices.localize("login"));
		
		_progressLayout.setVisibility(View.INVISIBLE);
		
		_btnCreateAccount.setOnClickListener(createAccountClickListener);
		lblTos.setOnClickListener(tosClickListener);
		btnLogin.setOnClickListener(loginClickListener);
		
		// The fade-in runs only when the opener passed TEXTBOXES_FADE_IN; a missing extra or any
		// other value leaves the fields unanimated.
		if (this.getIntent().hasExtra("animation")
				&& this.getIntent().getIntExtra("animation", 0) == LoginActivity.TEXTBOXES_FADE_IN)
		{
			this.addLayoutAnimation(R.id.create_account_textBoxesLayout, R.anim.fade_in_animation_500ms);
		}
	}
	
	private View.OnClickListener createAccountClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			String error = checkForm();
			if (error != null)
			{
				Toast.makeText(CreateAccountActivity.this, AndroidPlatformServices.localize(error), Toast.LENGTH_SHORT).show();
				return;
			}
			hideKeyboard(_btnCreateAccount);
			// Shows the progress view and disables the button, so a second tap cannot send another
			// request; only a failure enables it again, while success leaves it disabled.
			updateActivityView(true);
			
			// The values are read here on the UI thread and handed over as finals; the email and
			// names are trimmed just as checkForm trimmed them, and the password is kept as typed.
			final String email = _txtEmail.getText().toString().trim();
			final String firstName = _txtFirstName.getText().toString().trim();
			final String lastName = _txtLastName.getText().toString().trim();
			final String password = _txtPassword.getText().toString();
			// The request runs off the UI thread; its outcome arrives through
			// createAccountSucceeded or createAccountFailed.
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					NAndroidAppManager.getInstance().createAccount(email, firstName, lastName, password);
				}
			}).start();
		}
	};
	
	/**
	 * Returns the localization key of the first field that is wrong, or null for a good form.
	 */
	private String checkForm()
	{
		// The first failing check wins: an invalid email with a short password returns only
		// fillValidEmail. A name of only spaces counts as empty.
		if (!Patterns.EMAIL_ADDRESS.matcher(_txtEmail.getText().toString().trim()).matches())
			return "fillValidEmail";
		if (_txtFirstName.getText().toString().trim().length() == 0)
			return "fillFirstName";
		if (_txtLastName.getText().toString().trim().length() == 0)
			return "fillLastName";
		String password = _txtPassword.getText().toString();
		if (password.length() < MIN_PASSWORD_LENGTH)
			return "passwordMustContain6Chars";
		// Compared exactly, so a repeat with an extra trailing space does not match.
		if (!password.equals(_txtRepeatPassword.getText().toString()))
			return "passwordsDontMatch";
		return null;
	}
	
	private View.OnClickListener tosClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			NAndroidAppManager.getInstance().showTermsOfService();
		}
	};
	
	private View.OnClickListener loginClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			showLogin();
		}
	};
	
	private void showLogin()
	{
		// Finishing returns to the login page under this form; otherwise a new login page is
		// started, the landscape one on a large screen and the portrait one elsewhere.
		if (_overLogin)
		{
			finish();
			return;
		}
		Class<?> login = NAndroidAppManager.getInstance().isLargeScreen() ? LoginActivity.class : LoginPortraitActivity.class;
		NAndroidAppManager.getInstance().startActivity(new Intent(this, login), true);
	}
	
	@Override
	public void onBackPressed()
	{
		// Back goes through showLogin, like the login link, rather than simply closing the form.
		showLogin();
	}
	
	private void updateActivityView(boolean creating)
	{
		_progressLayout.setVisibility(creating ? View.VISIBLE : View.INVISIBLE);
		setElementClickable(_btnCreateAccount, !creating);
	}
	
	@Override
	public void createAccountSucceeded()
	{
		// The new account signs in; the core then shows the drawings.
		NAndroidAppManager.getInstance().registerSuccess(_txtEmail.getText().toString().trim(), _txtPassword.getText().toString());
	}
	
	@Override
	public void createAccountFailed(final int connectionStatus)
	{
		// Posted with runOnUiThread so the views and the toast are touched on the UI thread,
		// whichever thread reports the failure.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				updateActivityView(false);
				String key;
				// The registered-email status comes first; otherwise offline mode explains the
				// failure, and anything else gets the generic message.
				if (connectionStatus == VT_CONNECT_FAILED_EMAIL_REGISTERED)
					key = "emailAlreadyRegistered";
				else if (NAndroidAppManager.getInstance().offlineMode())
					key = "cannotCreateAccountInOffline";
				else
					key = "createAccountFailed";
				Toast.makeText(CreateAccountActivity.this, AndroidPlatformServices.localize(key), Toast.LENGTH_SHORT).show();
			}
		});
	}
}
