/*
 * Drawings-screen listener contract: notifies of entry-list changes, a drawing's offline
 * availability, and a warning given a drawing count.
 */
package com.evrinex.autocadws.platform.app.drawings;

import com.evrinex.autocadws.platform.app.IActivityListener;
import com.evrinex.autocadws.platform.entries.DrawingEntryData;

public interface IDrawingsListener extends IActivityListener {
	public void invokeEntriesChanged();
	
	public void displayOfflineAvailabilityForDrawingEntry(DrawingEntryData entry);

	public void display3GWarning(int drawingsCount);
}
