package com.evrinex.autocadws.platform.app.login;

import com.evrinex.autocadws.platform.app.IActivityListener;

public interface ICreateAccountListener extends IActivityListener
{
	
	/**
	 * Callback for when a new account has been successfully created.
	 */
	public void createAccountSucceeded();
	
	
	/**
	 * Called when a new account couldn't be created
	 * @param connectionStatus the result status of the connection attempt
	 */
	public void createAccountFailed(int connectionStatus);
	
}
