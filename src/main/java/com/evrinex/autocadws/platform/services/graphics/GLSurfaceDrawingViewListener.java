/*
 * Callback contract for receiving a surface's new pixel width and height.
 */
package com.evrinex.autocadws.platform.services.graphics;

public interface GLSurfaceDrawingViewListener {
	
	public void onSurfaceChanged(int width, int height);
	
}
