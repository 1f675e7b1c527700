/*
 * Runnable that carries one attempt's email, password and auto-login flag onto a background thread
 * and passes them to the app manager's login call.
 */
package com.evrinex.autocadws.platform.app.login;

import com.evrinex.autocadws.platform.app.manager.NAndroidAppManager;

public class LoginTask implements Runnable
{

	private String _email;
	private String _pass;
	private boolean _autoLogin;
	
	public LoginTask(String email, String pass, boolean autoLogin)
	{
		_email = email;
		_pass = pass;
		_autoLogin = autoLogin;
	}
	
	@Override
	public void run()
	{
		NAndroidAppManager.getInstance().login(_email, _pass, _autoLogin);
	}
	
}
