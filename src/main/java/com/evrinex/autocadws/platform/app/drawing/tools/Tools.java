package com.evrinex.autocadws.platform.app.drawing.tools;

/** Helper class to hold constants for the toolsets. */
public class Tools {
	// Draw
	public static int DRAW_CIRCLE = 0,
			   DRAW_LINE = 1,
			   DRAW_POLYLINE = 2,
			   DRAW_RECT = 3,
			   DRAW_MEASURE = 4,
			   DRAW_TEXT = 5,
			   DRAW_CLOUD = 6;
	
	// For markups
	public static int DRAW_MARKUP_RECT = 10,
					  DRAW_MARKUP_CLOUD = 11,
					  DRAW_MARKUP_TEXT = 12,
					  DRAW_MARKUP_NOTE = 13,
					  DRAW_MARKUP_FREELINE = 14,
					  DRAW_MARKUP_BRUSH = 15;
	
	// Modify
	public static int TRANSFORM_MOVE = 20,
			   TRANSFORM_SCALE = 21,
			   TRANSFORM_ROTATE = 22,
			   TRANSFORM_COPY_PASTE = 23;
	
	// Text
	public static int EDIT_TEXT = 30;
	
	// Selection
	public static int SELECT = 100,
					  NO_TOOL = 101;
	
	// Measure
	public static int MEASURE_DISTANCE = 200;
}
