package com.evrinex.autocadws.platform.app.drawings;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

/**
 * Scales a view from (fromX, fromY) to (toX, toY) over the duration in milliseconds, then hides
 * it: GONE when gone is true, INVISIBLE otherwise.
 */
public class HideViewAnimation extends ScaleAnimation
{
	public HideViewAnimation(float fromX, float toX, float fromY, float toY, int duration, final View view, final boolean gone)
	{
		super(fromX, toX, fromY, toY);
		setDuration(duration);
		setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
			}
			
			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}
			
			@Override
			public void onAnimationEnd(Animation animation)
			{
				view.setVisibility(gone ? View.GONE : View.INVISIBLE);
			}
		});
	}
}
