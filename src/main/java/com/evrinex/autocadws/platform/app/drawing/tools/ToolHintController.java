/*
 * Shows one text hint in a view, fading it in when a non-empty hint arrives while the view is GONE
 * and fading it out when the hint is cleared. currentHint holds the shown text, with null treated
 * as empty, and displayHint skips repeats and sends every change through internalDisplayNewHint.
 * The show listener's flags tell whether the last fade-in ran to its end. The hide listener hides
 * the view only if no hint came meanwhile.
 */
package com.evrinex.autocadws.platform.app.drawing.tools;

import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import com.evrinex.autocadws.R;

/** Controller class for the tool hints view*/
public class ToolHintController {
	
	private View hintView;
	private TextView hintTextView;
	/**
	 * Unless both are true, the fade-in has not finished, so a fade-out gets duration 0 and a hint
	 * cleared mid-fade vanishes at once.
	 */
	private boolean animationShowStarted, animationShowEnded;
	private String currentHint;
	
	private final static int FADE_IN_ANIM_DURATION = 400;
	private final static int FADE_OUT_ANIM_DURATION = 200;
	
	private class AlphaAnimationShowListener implements Animation.AnimationListener
	{
		@Override
		public void onAnimationEnd(Animation animation) {
			animationShowEnded = true;
		}

		@Override
		public void onAnimationRepeat(Animation animation) {}

		@Override
		public void onAnimationStart(Animation animation) {
			animationShowStarted = true;
		}
	}
	
	private class AlphaAnimationHideListener implements Animation.AnimationListener
	{
		@Override
		public void onAnimationEnd(Animation animation) {
			// A hint shown while this fade-out ran keeps the view.
			if (safeString(currentHint).equals(""))
				hintView.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {}

		@Override
		public void onAnimationStart(Animation animation) {}
	}
	
	public ToolHintController(View hintView) {
		this.hintView = hintView;
		hintTextView = (TextView)hintView.findViewById(R.id.hintText);
		
		animationShowStarted = false;
		animationShowEnded = false;
	}

	/** Display a new hint */
	public void displayHint(String hint) {
		String newHint = safeString(hint);
		String shownHint = safeString(currentHint);
		
		// null and "" compare equal here, so clearing an already empty hint does nothing.
		if (shownHint.equals(newHint)) {
            Log.d("AutoCAD WS", "HINT VIEW: Duplicate hint, skipping.");
            return;
        }
		
		boolean currentIsEmpty = shownHint.equals("");
		if(currentIsEmpty)
			internalDisplayNewHint(newHint);
		else
			internalReplaceCurrentHint(newHint);
		
		// Set after the view changes; the hide listener reads it when a fade-out ends.
		currentHint = newHint;
	}
	
	private void internalDisplayNewHint(String hint) {		
		hintTextView.setText(hint);
		
		// The fade-out runs only if the view is visible; AlphaAnimationHideListener sets it to
		// GONE when the fade-out ends, unless a new hint came meanwhile.
		if(hint.equals("")) {
			if(hintView.getVisibility() == View.VISIBLE) {
				// Hide
				AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
				anim.setAnimationListener(new AlphaAnimationHideListener());
				anim.setDuration((animationShowStarted && animationShowEnded) ? FADE_OUT_ANIM_DURATION : 0);
				hintView.startAnimation(anim);
			}
		}
		else {
			// A hint arriving while the view is still VISIBLE, such as during a fade-out, only
			// swaps the text.
			if(hintView.getVisibility() == View.GONE) {
				AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
				animationShowStarted = false;
				animationShowEnded = false;
				anim.setAnimationListener(new AlphaAnimationShowListener());
				anim.setDuration(FADE_IN_ANIM_DURATION);
				hintView.startAnimation(anim);
				hintView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	private void internalReplaceCurrentHint(String hint) {
		internalDisplayNewHint(hint);
	}
	
	private String safeString(String potentialNullString) {
		return (potentialNullString == null) ? "" : potentialNullString;
	}
}
