package com.evrinex.autocadws.platform.app.drawing.gestures.complex;

/**
 * Listener class for complex gestures. We are only interested in the following
 * gestures: double tap, tap/swipe (scroll) and scale.
 * 
 * Long Tap is provided as a frontend to the gesture detector but is not a specific gesture,
 * as is the case with interruptions.
 * 
 * The only gestures that is specifically defined is the interruption of a gesture.
 * This does not include scaling as that is defined as a normal gesture in our control.
 * 
 * Single tap is considered a subcase of a scroll with no displacement.
 * 
 * We do allow x y individual deltas for scrolls which have custom amounts.
 */

public interface ComplexGestureDetectorListener
{
	// A user touches the view.
	void onTouchDown( float x, float y );

	// Once a touch point is easily distinguished from a tap,
	// we initiate a tap down. This allows the tap gesture to be
	// interrupted by a move.
	void onTapDown( float x, float y );

	// User has moved from an initial touch point
	// prior to any authorization to do any kind of tap.
	void onTouchMove( float x, float y, boolean moved );

	//  A user stops touching the view.
	void onTouchUp( float x, float y );

	// A tap ends: the touch went up within the tap tolerance, or anywhere while scrolling is off.
	void onTapUp( float x, float y );

	// A user double taps the view.
	boolean onDoubleTap( float x, float y );
	
	/**
	 * Called after the delegate's long-tap duration if no move past tolerance, up, scale or double
	 * tap cancelled it. It runs on the UI thread, after the phase is set to MOVING and scrolling
	 * may have been disabled.
	 */
	void onLongTapDown( float x, float y );

	// Swipe begins.
	void onSwipeBegin();

	// Scrolling movement.
	void onSwipe( float dx, float dy );
	
	// A scroll begins after a swipe.
    void onScrollBegin();
	
	// A concluded scroll.
	void onScrollFinished( float dx, float dy );
	
	// Scrolling movement with custom deltas.
    void onScroll( float dx, float dy );


	// A user initiates a scale.
	void onScaleBegin();

	// Scaling movement.
	void onScale( float dx, float dy, float scale );

	// A user finalizes a scale.
	void onScaleEnd( float dx, float dy, float scale );

	// Scrolling has been disabled or enabled.
	void onScrollingDisabled();
	/**
	 * Like onScrollingDisabled, this is called before the flag changes, so isScrollingEnabled()
	 * still returns the old value inside it. startMoving may call it even when scrolling is
	 * already enabled.
	 */
	void onScrollingEnabled();
}
