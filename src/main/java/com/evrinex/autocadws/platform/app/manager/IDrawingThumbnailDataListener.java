package com.evrinex.autocadws.platform.app.manager;

import com.evrinex.autocadws.platform.entries.DrawingEntryData;
import com.evrinex.autocadws.platform.services.graphics.AndroidImage;

/**
 * Callback that receives a drawing's thumbnail together with the entry it belongs to.
 */
public interface IDrawingThumbnailDataListener
{
	/**
	 * Called when the thumbnail image of a drawing has been loaded
	 */
	public void thumbnailDataLoaded(DrawingEntryData drawingEntryData, AndroidImage thumbnailImage);
}
