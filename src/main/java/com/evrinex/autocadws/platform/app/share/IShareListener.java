package com.evrinex.autocadws.platform.app.share;

import com.evrinex.autocadws.platform.app.IActivityListener;

public interface IShareListener extends IActivityListener
{
	/**
	 * Called when a share request returns
	 * @param statusCode the result status of the share request
	 */
	public void shareDrawingReturned(int statusCode);
}
