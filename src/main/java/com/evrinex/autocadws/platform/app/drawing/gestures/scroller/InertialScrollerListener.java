/*
 * Callbacks that receive the scroller's cumulative x and y offsets on the UI thread.
 */
package com.evrinex.autocadws.platform.app.drawing.gestures.scroller;

public interface InertialScrollerListener
{
	void onScroll(float dx, float dy);
	void onScrollFinished(float dx, float dy);
	void onScrollStopped(float dx, float dy);
}
