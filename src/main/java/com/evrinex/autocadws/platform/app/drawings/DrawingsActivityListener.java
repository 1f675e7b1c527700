/*
 * Forwards sync, download and thumbnail events to the DrawingsActivity passed to its constructor,
 * and wraps three native calls: jniInit at construction, jniDestroy in destroy and
 * jniRemoveListeners in removeListeners.
 */
package com.evrinex.autocadws.platform.app.drawings;

import com.evrinex.autocadws.platform.entries.DrawingEntryData;
import com.evrinex.autocadws.platform.services.graphics.AndroidImage;

public class DrawingsActivityListener
{
	private DrawingsActivity _drawingsActivity;
	
	public DrawingsActivityListener(DrawingsActivity drawingsActivity)
	{
		// The native init runs before the activity reference is stored, so the field is still null
		// while jniInit executes.
		jniInit();
		this._drawingsActivity = drawingsActivity;
	}
	
	public void destroy()
	{
		jniDestroy();
	}
	
	public void removeListeners()
	{
		jniRemoveListeners();
	}
	
	public void syncStarted()
	{
		_drawingsActivity.syncStarted();
	}
	
	public void syncStopped()
	{
		_drawingsActivity.syncStopped();		
	}
	
	public void drawingDownloadProgress(DrawingEntryData entry, float progress)
	{
		_drawingsActivity.setDrawingDownloadProgress(entry, progress);
	}
	
	public void drawingDownloadComplete(DrawingEntryData entry)
	{
		entry.setOfflineAvailability(entry);
		_drawingsActivity.displayOfflineAvailabilityForDrawingEntry(entry);
	}
	
	public void drawingDownloadAborted(DrawingEntryData entry)
	{
		// An aborted download is reported to the activity as zero progress for that entry.
		_drawingsActivity.setDrawingDownloadProgress(entry, 0.0f);
	}
	
	public void thumbnailLoaded(DrawingEntryData entry, AndroidImage thumbnailAndroidImage)
	{
		_drawingsActivity.handleThumbnailLoaded(entry, thumbnailAndroidImage);
	}
	
	// ** native methods **
	private native void jniInit();
	
	private native void jniDestroy();
	
	private native void jniRemoveListeners();
}
