package com.evrinex.autocadws.platform.app.drawing.gestures.complex;

import com.evrinex.autocadws.platform.app.drawing.gestures.GestureActionPhase;

/**
 * This interface is used for querying the state of the view.
 */

public interface ComplexGestureDetectorDelegate
{
	/**
	 * Determines if the gesture detector should handle touch events or not.
	 * 
	 * @return if touch events should be handled by the gesture deteciton framework.
	 */
	boolean allowEventHandling();

	/**
	 * Asks if long tap detection is allowed.
	 * @return whether a long tap may be detected.
	 */
	boolean allowLongTap();

	/**
	 * Asks if a scaling gesture should be treated as such.
	 * @param phase gesture phase.
	 * @return if a scaling gesture should do anything.
	 */
	boolean allowScale( GestureActionPhase phase );

	/**
	 * Check if a long tap disables scrolling.
	 * @return a long tap should disable scrolling
	 */
	boolean longTapDisablesScrolling();

	/**
	 * @return the duration for a long tap in milliseconds.
	 */
	int longTapDuration();
	
	/**
	 * Check if the touch point are in the view bounds.
	 * 
	 * @param x and y coordinates of the touch
	 * @return true if the touch point is in bound
	 */
	boolean isTouchInViewBounds(float x, float y);
	
	/**
	 * @return the width of the view.
	 */
	float getViewWidth();
	
	/**
	 * @return the height of the view.
	 */
	float getViewHeight();
}
