/*
 * Payload pairing a drawing entry with its thumbnail drawable, sent by the list adapter's worker
 * thread through a Handler message.
 */
package com.evrinex.autocadws.platform.app.drawings;

import android.graphics.drawable.Drawable;

import com.evrinex.autocadws.platform.entries.DrawingEntryData;

public class SetThumbnailMessage
{	
	public DrawingEntryData entryData;
	public Drawable thumbnail;

	public SetThumbnailMessage(DrawingEntryData entryData, Drawable thumbnail)
	{
		this.entryData = entryData;
		this.thumbnail = thumbnail;
	}
}
