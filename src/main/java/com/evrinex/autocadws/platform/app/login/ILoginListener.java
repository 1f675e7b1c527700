package com.evrinex.autocadws.platform.app.login;

import com.evrinex.autocadws.platform.app.IActivityListener;

public interface ILoginListener extends IActivityListener
{
	/**
	 * Called when a login has been correctly performed
	 */
	public void loginSucceeded();
	
	
	/**
	 * Called when a login couldn't be performed
	 * @param connectionStatus the result status of the connection attempt
	 */
	public void loginFailed(int connectionStatus);
	
	
	/**
	 * Called when a 'forgot your password' request returns
	 * @param isValidMail true if the mail address corresponds to a valid account, false otherwise
	 */
	public void forgotPasswordReturned(boolean isValidMail);
	
	
	/**
	 * Called when there's an attempt for automatic login, but it fails
	 */
	public void autoLoginFailed();
	
}
