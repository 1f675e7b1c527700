/*
 * Supplies the drawings list with the entries of one folder, found by filtering the app manager's
 * full entry list on parent folder id. Each row is a DrawingsListCellView whose tag holds the
 * entry it shows; when a recycled row is rebound, any thumbnail request for its previous drawing
 * is cancelled. Drawing rows first show a file-type icon, then a background thread either turns an
 * existing thumbnail into a drawable and passes it to the supplied handler in a
 * SetThumbnailMessage, or asks the manager to fetch the thumbnail.
 */
package com.evrinex.autocadws.platform.app.drawings;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.evrinex.autocadws.R;
import com.evrinex.autocadws.platform.app.manager.NAndroidAppManager;
import com.evrinex.autocadws.platform.entries.DrawingEntryData;
import com.evrinex.autocadws.platform.entries.FileSystemEntryData;
import com.evrinex.autocadws.platform.entries.FileSystemEntryIdData;
import com.evrinex.autocadws.platform.entries.FolderEntryData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DrawingsListFileSystemEntryAdapter extends BaseAdapter
{
	/**
	 * Two view types let the list recycle folder rows and drawing rows separately; getItemViewType
	 * maps folder entries to 0 and every other entry to 1.
	 */
	private static final int VIEWTYPE_FOLDER = 0;
	private static final int VIEWTYPE_DRAWING = 1;
	private static final int VIEWTYPESCOUNT = 2;
	
	private Context _context;
	private FileSystemEntryIdData _folderData;
	private List<FileSystemEntryData> _entries;
	/**
	 * Keyed by the string form of an entry's id; read by thumbnailDisplayed.
	 */
	private HashMap<String, Boolean> _thumbnailsState;
	private Handler _setThumbnailHandler;
	
	public DrawingsListFileSystemEntryAdapter(Context context, Handler setThumbnailHandler, FileSystemEntryIdData folderData)
	{
		_context = context;
		_setThumbnailHandler = setThumbnailHandler;
		_folderData = folderData;
		reloadEntries();
		_thumbnailsState = new HashMap<String, Boolean>();
	}

	private void reloadEntries()
	{
		FileSystemEntryData[] entries = NAndroidAppManager.getInstance().getFileSystemEntries();
		_entries = new ArrayList<FileSystemEntryData>();
		for (FileSystemEntryData entry : entries)
		{
			// Entries keep the manager's order; any entry whose parent id does not equal this
			// adapter's folder id is left out.
			if (entry.getParentFolderEntryId().equals(_folderData))
				_entries.add(entry);
		}
	}
	
	public void reloadData()
	{
		reloadEntries();
		// The list is rebuilt before notifying, so views bound afterwards see the new entries.
		super.notifyDataSetChanged();
	}
	
	@Override
	public int getItemViewType(int position) {
		FileSystemEntryData entry = _entries.get(position);
		return (entry instanceof FolderEntryData ? VIEWTYPE_FOLDER : VIEWTYPE_DRAWING);
	}
	
	@Override
	public int getViewTypeCount() {
		return VIEWTYPESCOUNT;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DrawingsListCellView v;

		final FileSystemEntryData entry = _entries.get(position);
		if (entry == null)
		{
			v = null;
		}
		else
		{	
			int entryType = this.getItemViewType(position);
			v = (DrawingsListCellView)convertView;
			
			if (v == null) {
				v = new DrawingsListCellView(_context);
			}
			else
			{
				FileSystemEntryData convertedEntry = (FileSystemEntryData)v.getTag(); /* Extract previous entry from the view being converted */
				if (convertedEntry != null && (convertedEntry instanceof DrawingEntryData))
				{
					// The recycled row last showed this drawing, whose pending thumbnail request
					// is no longer wanted once the row shows another entry.
					NAndroidAppManager.getInstance().cancelDrawingThumbnailRequest((DrawingEntryData)convertedEntry); 
				}
			}
			
			v.setTag(entry); /* Make sure the tag is always updated to current entry */
			
			if (entryType == VIEWTYPE_FOLDER) {
				setViewData(v, (FolderEntryData)entry);
			}
			else {
				setViewData(v, (DrawingEntryData) entry);
			}
			
			// Background configuration stuff
			v.setBackgroundResource(R.drawable.drawings_cell_gradient);
		}
		
		return v;
	}
	
	private void setViewData(DrawingsListCellView v, FolderEntryData data)
	{
		v.setShareString(data.getShareString());
		v.setFileName(data.getName());
		v.setIcon(R.drawable.filemanager_folder);
	}
	
	private void setViewData(DrawingsListCellView v, final DrawingEntryData data)
	{	
		v.setFileName(data.getName());
		if (data.downloadCompleted())
			v.setDownloadCompletionDate(data.downloadedDate());
		else
			v.setDownloadProgress(data.downloadProgress());
		
		v.setShareString(data.getShareString());

		int icon = getFileTypeIcon(data.getExtension());
		v.setIcon(icon);

		// A new thread starts each time a drawing row is bound, so generating the bitmap never
		// runs inside getView itself.
		new Thread()
		{
			@Override
			public void run()
			{
				if (data.thumbnail() != null)
				{
					Bitmap thumbnailBmp = data.thumbnail().generateBitmap();
					if (thumbnailBmp != null)
					{
						BitmapDrawable thumbnailDrawable = new BitmapDrawable(thumbnailBmp);
						
						// Message code 0; the payload pairs the drawable with the entry it belongs
						// to.
						Message msg = _setThumbnailHandler.obtainMessage(0, new SetThumbnailMessage(data, thumbnailDrawable));
			            _setThumbnailHandler.dispatchMessage(msg);
					}					
				}
				else
				{
					// No thumbnail exists yet, so the manager is asked to obtain one for this
					// drawing.
					NAndroidAppManager.getInstance().requestDrawingThumbnail(data);
				}
			}
		}
		.start();
	}
	
	public boolean thumbnailDisplayed(DrawingEntryData drawingEntryData)
	{
		String key = drawingEntryData.getFileSystemEntryIdData().toString();
		// An id absent from the map counts as not displayed.
		return (_thumbnailsState.containsKey(key) ? _thumbnailsState.get(key) : false);
	}
	
	public List<FileSystemEntryData> entries()
	{
		return _entries;
	}

	public int getCount() {
		return _entries.size();
	}
	
	public Object getItem(int position) {
		return _entries.get(position);
	}

	public long getItemId(int position) {
		// Ids are positions, so they shift whenever reloadData changes the filtered list.
		return position;
	}
	
	private int getFileTypeIcon(String ext) {		
		// Matching is exact and case-sensitive, so DWG or an empty extension gets unknown_icon;
		// ttf and ttc share one icon.
		return (ext.equals("bmp") ? R.drawable.bmp_icon :
			ext.equals("ctb") ? R.drawable.ctb_icon :
			ext.equals("dwf") ? R.drawable.dwf_icon :				
			ext.equals("dwg") ? R.drawable.dwg_icon :
			ext.equals("dxf") ? R.drawable.dxf_icon :		
			ext.equals("gif") ? R.drawable.gif_icon :				
			ext.equals("jpg") ? R.drawable.jpg_icon :
			ext.equals("pdf") ? R.drawable.pdf_icon :
			ext.equals("png") ? R.drawable.png_icon :				
			ext.equals("shx") ? R.drawable.shx_icon :					
			ext.equals("ttf") || ext.equals("ttc") ? R.drawable.ttf_icon : R.drawable.unknown_icon);		
	}
}
