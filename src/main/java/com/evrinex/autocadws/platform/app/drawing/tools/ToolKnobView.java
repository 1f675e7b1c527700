package com.evrinex.autocadws.platform.app.drawing.tools;

import android.content.Context;
import android.widget.ImageView;

import com.evrinex.autocadws.platform.entries.ToolKnobData;

/**
 * Image view tied to one ToolKnobData; its position and type come from that data.
 */
public class ToolKnobView extends ImageView
{
	/**
	 * Stays 0 until setKnobSize is called, independent of the view's measured size.
	 */
	private int _knobWidth, _knobHeight;
	private ToolKnobData _knobData;

	public ToolKnobView(Context context, ToolKnobData knobData) {
		super(context);
		_knobData    = knobData;
		_knobWidth   = 0;
		_knobHeight  = 0;
	}
	
	/** Get object tool knob wrapper */
	public ToolKnobData knobData() {
		return _knobData;
	}
	
	/** Set object tool knob wrapper */
	public void setKnobData(ToolKnobData knobData) {
		_knobData = knobData;
	}
	
	/** Get knob x position */
	public double getKnobX() {
		// Without knob data, position falls back to 0 and type to -1.
		return _knobData!=null? _knobData.getX() : 0.0d;
	}
	
	/** Get knob y position */
	public double getKnobY() {
		return _knobData!=null? _knobData.getY() : 0.0d;
	}
	
	/** Get knob type */
	public int getKnobType() {
		return _knobData!=null? _knobData.getType() : -1;
	}
	
	public void setKnobSize(int knobWidth, int knobHeight) {
		_knobWidth  = knobWidth;
		_knobHeight = knobHeight;
	}
	
	/** Get width of knob view element */
	public int getKnobWidth() {
		return _knobWidth;
	}
	
	/** Get height of knob view element */
	public int getKnobHeight() {
		return _knobHeight;
	}
}
