package com.evrinex.autocadws.platform.app.drawing.tools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.util.TypedValue;
import android.view.View;

import com.evrinex.autocadws.platform.entries.ToolHintData;
import com.evrinex.autocadws.platform.util.MathUtil;

/** The view to display tool data hints. */
public class ToolDataTextView extends View {

	private static final float TEXT_OFFSET_DIP = 8.0f;
	private static final float TEXT_SIZE_DIP = 20.0f;
	
	private ToolHintData _data;
	private Paint _paint;
	
	private final float _textSize, _textOffset;

	/** Constructor */
	public ToolDataTextView(Context context) {
		super(context);
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// dip values are converted to pixels once per view, e.g. 20 dip at density 1.5 gives 30
		// px.
		_textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, TEXT_SIZE_DIP, dm);
		_textOffset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, TEXT_OFFSET_DIP, dm);
		_paint = new Paint();
		_paint.setColor(Color.GRAY);
		_paint.setTextSize(_textSize);
		_paint.setAntiAlias(true);
		_paint.setTextAlign(Paint.Align.CENTER);
	}
	
	/** Set the tool data hint to display */
	public void setToolData(ToolHintData data) {
		_data = data;
	}
	
	/** Get the tool data hint being displayed */
	public ToolHintData getToolData() {
		return _data;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// setToolData must be called before the first draw; a null _data throws here.
		String text = _data.getFormatted();
		if (text == null || text.length() == 0)
		{
			double len = _data.getLength();
			// Zero shows as "0"; below 1 the length gets two decimals (0.456 → "0.46"), otherwise
			// one. String.format uses the default locale.
			if (MathUtil.eq(len, 0.0))
				text = String.format("%.0f", len);
			else if (len < 1.0)
				text = String.format("%.2f", len);
			else if (len < 10.0)
				text = String.format("%.1f", len);
			else
				text = String.format("%.1f", len);
		}
		float twidth = _paint.measureText(text);
		
		// Draw the text on a path so we can rotate it
		float cx = _data.getCenterPoint().x;
		float cy = _data.getCenterPoint().y;
		// The angle is in radians.
		float direction = (float)(_data.getAngle());
		
		float dx = FloatMath.cos(direction) * twidth / 2.0f;
		float dy = FloatMath.sin(direction) * twidth / 2.0f;
		// Flipping keeps the path running left to right, so the text is never drawn upside down.
		// At an angle of π, dx is negative and gets flipped.
		if (dx < 0)
		{
			dx = -dx;
			dy = -dy;
		}
		
		Path textPath = new Path();
		textPath.moveTo(cx - dx, cy - dy);
		textPath.lineTo(cx + dx, cy + dy);
		
		// A negative vertical offset lifts the text _textOffset pixels above the line through the
		// center point.
		canvas.drawTextOnPath(text, textPath, 0.0f, -_textOffset, _paint);
	}
}
