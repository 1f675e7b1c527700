package com.evrinex.autocadws.platform.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;

import com.evrinex.autocadws.platform.app.manager.NAndroidAppManager;

/**
 * Base of the app's activities. While resumed, the activity is the manager's current activity
 * and, when it is an IActivityListener, one of its listeners; pausing tells the manager that the
 * app may be going inactive.
 */
public class ManagedActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The first activity also initializes the manager, before any screen asks it anything.
		NAndroidAppManager.getInstance().setCurrentActivity(this);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		NAndroidAppManager manager = NAndroidAppManager.getInstance();
		manager.setCurrentActivity(this);
		if (this instanceof IActivityListener)
		{
			manager.addActivityListener((IActivityListener) this);
		}
		manager.goActive();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		NAndroidAppManager manager = NAndroidAppManager.getInstance();
		if (this instanceof IActivityListener)
		{
			manager.removeActivityListener((IActivityListener) this);
		}
		manager.goInactive();
	}
	
	/**
	 * Hides the soft keyboard shown for the window that holds the view.
	 */
	public void hideKeyboard(View view)
	{
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
	
	/**
	 * Runs the layout animation animId on the children of the view group viewId when it is laid
	 * out.
	 */
	public void addLayoutAnimation(int viewId, int animId)
	{
		ViewGroup group = (ViewGroup) findViewById(viewId);
		group.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(this, animId));
	}
	
	/**
	 * A view that is not clickable is also disabled, so neither clicks nor touch listeners nor
	 * typing reach it.
	 */
	public void setElementClickable(View view, boolean clickable)
	{
		view.setClickable(clickable);
		view.setEnabled(clickable);
	}
}
