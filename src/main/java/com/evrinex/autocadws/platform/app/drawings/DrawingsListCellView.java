/*
 * A list row for one file-system entry, inflated from a layout, that shows an icon or a framed
 * thumbnail, a name, a download status line and a share line. Text setters write a label and then
 * call handleCellInfoChanged, which hides whichever of the two info labels is empty;
 * setShareString instead forces the share label visible. The icon and drawing-image setters switch
 * between the icon view and the thumbnail with its frame.
 */
package com.evrinex.autocadws.platform.app.drawings;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrinex.autocadws.R;
import com.evrinex.autocadws.platform.services.AndroidPlatformServices;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class DrawingsListCellView extends LinearLayout {

	/**
	 * Shared by every cell; the pattern gives an abbreviated month, the day of the month and a
	 * 12-hour time with an AM/PM marker.
	 */
	private static SimpleDateFormat s_DateFormat = new SimpleDateFormat("MMM d, h:mm a");
	private ImageView _thumbnailView;
	private ImageView _thumbnailFrame;
	private ImageView _iconView;
	private TextView _txtFileName;
	private TextView _txtOfflineInfo;
	private TextView _txtShareInfo;
	
	public DrawingsListCellView(Context context)
	{
		super(context);
		
		LayoutInflater lvInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this cell as root attaches the layout's views to it, so initControls can
        // then look them up by id.
        lvInflater.inflate(R.layout.drawingslist_drawingitem, this);
        
        initControls();
	}
	
	private void initControls()
	{
		_thumbnailView = (ImageView)findViewById(R.id.drawingslist_drawingitem_imgThumbnail);
		_iconView = (ImageView)findViewById(R.id.drawingslist_drawingitem_imgIcon);
		_thumbnailFrame = (ImageView)findViewById(R.id.drawingslist_drawingitem_thumbnailFrame);
		_txtFileName = (TextView)findViewById(R.id.drawingslist_drawingitem_lblName);
		_txtOfflineInfo = (TextView)findViewById(R.id.drawingslist_drawingitem_lblDownload);
		_txtShareInfo = (TextView)findViewById(R.id.drawingslist_drawingitem_lblShare);
	}
	
	public void setFileName(String fileName)
	{
		_txtFileName.setText(fileName);
		handleCellInfoChanged();
	}
	
	public void setDownloadCompletionDate(Date completionDate)
	{
		_txtOfflineInfo.setText(String.format(AndroidPlatformServices.localize("downloaded") + ", %s", s_DateFormat.format(completionDate)));
		handleCellInfoChanged();
	}
	
	public void setDownloadProgress(int progressPercent)
	{
		if (progressPercent > 0) {
			// With 42 the label reads the localized downloading text followed by ...42%, since %%
			// yields a literal percent sign; zero or less clears the label, which then gets
			// hidden.
			_txtOfflineInfo.setText(String.format(AndroidPlatformServices.localize("downloading") + "...%d%%", progressPercent));
		}
		else
			_txtOfflineInfo.setText("");
		
		handleCellInfoChanged();
	}
	
	public void setSharedBy(String sharer)
	{
		_txtShareInfo.setText(String.format(AndroidPlatformServices.localize("sharedBy") + " %s", sharer));
		handleCellInfoChanged();
	}
	
	public void setSharedTo(List<String> sharers)
	{
		// The first name is read before the loop, so the list needs at least one element; names a,
		// b, c give the localized sharedWith text followed by : a, b, c.
		StringBuffer sharedTo = new StringBuffer(String.format(AndroidPlatformServices.localize("sharedWith") + ": %s", sharers.get(0)));
		for (int i = 1; i < sharers.size(); i++)
			sharedTo = sharedTo.append(String.format(", %s", sharers.get(i)));

		_txtShareInfo.setText(sharedTo.toString());
		handleCellInfoChanged();
	}
	
	public void setShareString(String shareInfo)
	{
		_txtShareInfo.setText(shareInfo);
		// Unlike the other text setters this skips handleCellInfoChanged, so the label stays
		// visible even when shareInfo is empty.
		_txtShareInfo.setVisibility(View.VISIBLE);
	}
	
	public void setIcon(int resourceId)
	{
		_iconView.setImageResource(resourceId);
		_iconView.setVisibility(View.VISIBLE);
		// INVISIBLE rather than GONE keeps the thumbnail and frame occupying their layout space
		// while the icon is shown.
		_thumbnailView.setVisibility(View.INVISIBLE);
		_thumbnailFrame.setVisibility(View.INVISIBLE);
	}
	
	public void setDrawingImage(int resourceId)
	{
		_thumbnailView.setImageResource(resourceId);
		_iconView.setVisibility(View.INVISIBLE);
		_thumbnailView.setVisibility(View.VISIBLE);
		_thumbnailFrame.setVisibility(View.VISIBLE);
	}
	
	public void setIcon(Drawable drawable)
	{
		_iconView.setImageDrawable(drawable);
		_iconView.setVisibility(View.VISIBLE);
		_thumbnailView.setVisibility(View.INVISIBLE);
		_thumbnailFrame.setVisibility(View.INVISIBLE);
	}
	
	public void setDrawingImage(Drawable drawable)
	{
		_thumbnailView.setImageDrawable(drawable);
		_iconView.setVisibility(View.INVISIBLE);
		_thumbnailView.setVisibility(View.VISIBLE);
		_thumbnailFrame.setVisibility(View.VISIBLE);
	}
	
	private void handleCellInfoChanged()
	{
		// GONE removes an empty label from layout entirely rather than leaving blank space.
		if (_txtOfflineInfo.getText().length() > 0)
			_txtOfflineInfo.setVisibility(View.VISIBLE);
		else
			_txtOfflineInfo.setVisibility(View.GONE);
		
		if (_txtShareInfo.getText().length() > 0)
			_txtShareInfo.setVisibility(View.VISIBLE);
		else
			_txtShareInfo.setVisibility(View.GONE);
	}
}
