/*
 * Shows the done_btn drawable at its natural size with the localized "done" label drawn over it,
 * and exposes the drawable's intrinsic size.
 */
package com.evrinex.autocadws.platform.app.drawing.tools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.evrinex.autocadws.R;
import com.evrinex.autocadws.platform.entries.ToolKnobData;
import com.evrinex.autocadws.platform.services.AndroidPlatformServices;

/** View for the context menu of the tools. It displays the "done" button image with its localized label. */
public class ToolContextMenuView extends ToolKnobView
{
	/**
	 * Raw pixels, because Paint.setTextSize applies no density scaling.
	 */
	private static final float DONE_TEXT_SIZE = 20;
	/**
	 * Label anchor in view pixels: x is the text's horizontal center because of Align.CENTER, and
	 * y is its baseline.
	 */
	private static final int DONE_X = 44, DONE_Y = 34;
	
	private int drawableWidth, drawableHeight;
	
	private Paint donePaint;
	
	public ToolContextMenuView(Context context, ToolKnobData knobData) {
		super(context, knobData);
		
		Drawable drawable = getResources().getDrawable(R.drawable.done_btn);
		drawableWidth = drawable.getIntrinsicWidth();
		drawableHeight = drawable.getIntrinsicHeight();
		setImageDrawable(drawable);
		setScaleType(ImageView.ScaleType.MATRIX);
		
		// An identity matrix with ScaleType.MATRIX draws the drawable unscaled at the top-left,
		// which keeps DONE_X and DONE_Y aligned with its pixels.
		setImageMatrix(new Matrix());
		
		donePaint = new Paint();
		donePaint.setColor(Color.WHITE);
		donePaint.setTextSize(DONE_TEXT_SIZE);
		donePaint.setTypeface(Typeface.DEFAULT_BOLD);
		donePaint.setShadowLayer(2.0f, -1.0f, 0.0f, Color.BLACK);
		donePaint.setAntiAlias(true);
		donePaint.setTextAlign(Paint.Align.CENTER);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Draw the checkmark image
		super.onDraw(canvas);
		
		// Draw the "Done" string on top
		canvas.drawText(AndroidPlatformServices.localize("done"), DONE_X, DONE_Y, donePaint);
	}
	
	/**
	 * The intrinsic size is read once, in the constructor.
	 */
	public int getDrawableWidth() {
		return drawableWidth;
	}
	
	public int getDrawableHeight() {
		return drawableHeight;
	}
}
