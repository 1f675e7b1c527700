package com.evrinex.autocadws.platform.app.drawing.toolbar;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.LinearLayout;

import java.util.Stack;

/** Simple widget to hold a stack of views */
public class ViewStack extends LinearLayout {

	/**
	 * Animation durations in milliseconds.
	 */
	private static final long PUSH_ANIM_DURATION = 250;
	private static final long POP_ANIM_DURATION = 100;
	
	/**
	 * Top of the stack is always child index 0, the first view in the vertical layout.
	 */
	private Stack<View> _views;

	public ViewStack(Context context) {
		super(context);
		_views = new Stack<View>();
		setOrientation(VERTICAL);
		setGravity(Gravity.BOTTOM);
	}

	/** Helper method to push a view at the top of the stack */
	public boolean pushView(View view) {
		return pushView(view, null, false);
	}
	
	/** Helper method to push a view at the top of the stack, with flag to animate */
	public boolean pushView(View view, boolean animate) {
		return pushView(view, null, animate);
	}
	
	/** Helper method to push a view at the top of the stack, inserted ABOVE the 'after' view */
	public boolean pushView(View view, View after) {
		return pushView(view, after, false);
	}
	
	/** Helper method to push a view at the top of the stack, inserted ABOVE the 'after' view, with flag to animate */
	public boolean pushView(View view, View after, boolean animate) {
		// `after` must be on the stack. Otherwise popping continues until peek() on the empty
		// stack throws EmptyStackException.
		if (after != null)
			collapseViews(after, animate);
		// Index 0 puts the newest view first in the column, above the older ones.
		addView(view, 0);
		if (animate)
			animatePush(view);
		_views.push(view);
		return true;
	}
	
	/** Helper method to pop the top view from the stack */
	public boolean popView() {
		return popView(false);
	}
	
	/** Helper method to pop the top view from the stack, with flag to animate */
	public boolean popView(boolean animate) {
		// Popping an empty stack throws EmptyStackException. Pops return false, pushes return
		// true.
		View top = _views.pop();
		if (animate)
			animatePop(top);
		removeView(top);
		return false;
	}
	
	/** Helper method to collapse to 'to' view*/
	public boolean collapseViews(View to) {
		return collapseViews(to, false);
	}
	
	/** Helper method to collapse to 'to' view, with flag to animate */
	public boolean collapseViews(View to, boolean animate) {
		// Compares by identity, not equals().
		while (_views.peek() != to) {
			popView(animate);
		}
		return false;
	}
	
	/** Helper method to toggle view, no specified collapse to view */
	public boolean toggleView(View view) {
		return toggleView(view, null, false);
	}
	
	/** Helper method to toggle view, no specified collapse to view, with flag to animate */
	public boolean toggleView(View view, boolean animate) {
		return toggleView(view, null, animate);
	}
	
	/** Helper method to toggle view, with collapse to specified 'after' view */
	public boolean toggleView(View view, View after) {
		return toggleView(view, after, false);
	}
	
	/** Helper method to toggle view, with collapse to specified 'after' view and flag to animate */
	public boolean toggleView(View view, View after, boolean animate) {
		// With no `after`: pops when the view is already on top, otherwise pushes. The size check
		// keeps peek() off an empty stack.
		if (after == null) {
			if (_views.size() != 0 && _views.peek() == view)
				return popView(animate);
			else
				return pushView(view, animate);
		} else {
			// This peek() has no empty check, so it throws on an empty stack.
			if (_views.peek() == view)
				return popView(animate);
			collapseViews(after, animate);
			return pushView(view, animate);
		}
	}
	
	/** Get current stack size */
	public int getStackSize() {
		return _views.size();
	}
	
	/** Get the view at the top of the stack */
	public View getTopView() {
		return _views.peek();
	}
	
	private void animatePush(View view) {
		// Scales height from 0 to 1 about the bottom edge, so the view grows upward.
		ScaleAnimation anim = new ScaleAnimation(1.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
		anim.setDuration(PUSH_ANIM_DURATION);
		view.startAnimation(anim);
	}
	
	private void animatePop(View view) {
		// Shrinks height to 0 toward the bottom edge.
		ScaleAnimation anim = new ScaleAnimation(1.0f, 1.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
		anim.setDuration(POP_ANIM_DURATION);
		view.startAnimation(anim);
	}
}
