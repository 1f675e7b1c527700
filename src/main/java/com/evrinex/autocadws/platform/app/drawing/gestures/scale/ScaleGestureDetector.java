package com.evrinex.autocadws.platform.app.drawing.gestures.scale;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Detects a two-finger pinch from the touch events it is given. Unlike the platform detector,
 * the end of a scale tells the listener how many pointers are still down, so that a remaining
 * finger can go on panning.
 */
public class ScaleGestureDetector
{
	public interface OnScaleGestureListener
	{
		/** Called on each move of a pinch; returning true takes the current span as the new base. */
		public boolean onScale(ScaleGestureDetector detector);
		
		/** Called when two pointers are down; returning false ignores this pinch. */
		public boolean onScaleBegin(ScaleGestureDetector detector);
		
		/** Called when a pointer of the pinch goes up, with the number of pointers left down. */
		public void onScaleEnd(ScaleGestureDetector detector, int currentPointerCount);
	}
	
	private final OnScaleGestureListener _listener;
	private boolean _inProgress;
	private float _focusX;
	private float _focusY;
	private float _prevSpan;
	private float _currSpan;
	
	public ScaleGestureDetector(Context context, OnScaleGestureListener listener)
	{
		_listener = listener;
	}
	
	public boolean onTouchEvent(MotionEvent event)
	{
		int action = event.getActionMasked();
		int count = event.getPointerCount();
		
		switch (action)
		{
			case MotionEvent.ACTION_POINTER_DOWN:
				if (!_inProgress && count >= 2)
				{
					measure(event, -1);
					_prevSpan = _currSpan;
					_inProgress = _listener.onScaleBegin(this);
				}
				break;
				
			case MotionEvent.ACTION_MOVE:
				if (_inProgress && count >= 2)
				{
					measure(event, -1);
					if (_prevSpan > 0 && _listener.onScale(this))
						_prevSpan = _currSpan;
				}
				break;
				
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (_inProgress)
				{
					int left = action == MotionEvent.ACTION_POINTER_UP ? count - 1 : 0;
					// The focus moves to the pointers that stay down.
					measure(event, action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1);
					_prevSpan = _currSpan;
					_inProgress = false;
					_listener.onScaleEnd(this, left);
				}
				break;
		}
		return true;
	}
	
	/**
	 * Sets the focus to the centre of the pointers and the span to their average distance from
	 * it, leaving out the pointer at skipIndex.
	 */
	private void measure(MotionEvent event, int skipIndex)
	{
		int count = event.getPointerCount();
		int used = 0;
		float sumX = 0, sumY = 0;
		for (int i = 0; i < count; i++)
		{
			if (i == skipIndex)
				continue;
			sumX += event.getX(i);
			sumY += event.getY(i);
			used++;
		}
		if (used == 0)
			return;
		_focusX = sumX / used;
		_focusY = sumY / used;
		
		float span = 0;
		for (int i = 0; i < count; i++)
		{
			if (i == skipIndex)
				continue;
			span += (float) Math.hypot(event.getX(i) - _focusX, event.getY(i) - _focusY);
		}
		_currSpan = span / used * 2;
	}
	
	
	public float getFocusX()
	{
		return _focusX;
	}
	
	public float getFocusY()
	{
		return _focusY;
	}
	
	/** The ratio of the current span to the previous one; 1 while they are equal or unknown. */
	public float getScaleFactor()
	{
		return _prevSpan > 0 ? _currSpan / _prevSpan : 1.0f;
	}
}
