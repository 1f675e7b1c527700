/*
 * Animates a fling by having a Timer task step a parameter from 0 to 1. At each tick, the
 * interpolator's integral is scaled by velocity and duration and split by the angle into the total
 * x and y offset since the start. Each offset reaches the listener on the UI thread, as onScroll
 * and then, at parameter 1, as onScrollFinished; stop reports the offset reached as
 * onScrollStopped. start, stop and each tick lock the scroller, and _stepper marks the one live
 * run.
 */
package com.evrinex.autocadws.platform.app.drawing.gestures.scroller;

import android.app.Activity;
import android.graphics.PointF;
import android.util.FloatMath;

import com.evrinex.autocadws.platform.app.drawing.gestures.scroller.interpolators.InertialScrollerInterpolator;
import com.evrinex.autocadws.platform.app.drawing.gestures.scroller.interpolators.InertialScrollerParabolicInterpolator;

import java.util.Timer;
import java.util.TimerTask;

public class InertialScroller
{
	public static final int DEFAULT_SCROLL_DURATION  = 400;
	/**
	 * Used as the Timer period in milliseconds; Timer.schedule rejects a period of zero or less.
	 */
	public static final int DEFAULT_SCROLL_FREQUENCY = 20;

	private Activity                    _context           = null;
	private InertialScrollerListener    _listener          = null;
	private InertialScrollerInterpolator _interpolator     = null;
	private InertialScrollerStepper     _stepper           = null;
	private Timer                       _timer             = null;
	private float                       _velocity          = 0.0f;
	private float                       _angle             = 0.0f;
	private long                        _duration          = 0;
	private int                         _frequency         = 0;
	
	public InertialScroller(Activity context, float velocity, float angle) {
		this(context, velocity, angle, null);
	}
	
	public InertialScroller(Activity context, float velocity, float angle, InertialScrollerListener listener) {
		this(context, velocity, angle, DEFAULT_SCROLL_DURATION, DEFAULT_SCROLL_FREQUENCY, new InertialScrollerParabolicInterpolator(), listener);
	}
	
	public InertialScroller(Activity context, float velocity, float angle, long duration, int frequency, InertialScrollerInterpolator interpolator, InertialScrollerListener listener) {
		_context      = context;
		_velocity     = velocity;
		_angle        = angle;
		_duration     = duration;
		_frequency    = frequency;
		_interpolator = interpolator;
		_listener     = listener;
	}
	
	public void setListener(InertialScrollerListener listener) {
		_listener = listener;
	}
	
	public void start() {
		// A second start while a run is live does nothing; after a stop or finish, a new stepper
		// restarts from parameter 0.
		startTimer();
	}

	public void stop() {
		synchronized(this) {
			// Only a live run reports; after a natural finish _stepper is already null, so stop
			// stays silent.
			if (_stepper!=null) {
               float param = _stepper.getParam();
               PointF dist = calculateDistance(param);
               onScrollStopped(dist.x, dist.y);
			}
			// Under the same lock, so no tick reports after the stop.
			stopTimer();
		}
	}

	private void startTimer() {
		synchronized(this) {
			if (_timer==null) {
				_timer   = new Timer();
				_stepper = new InertialScrollerStepper();
				_timer.schedule(_stepper, 0, _frequency);
			}
		}
	}

	private void stopTimer() {
		synchronized(this) {
			if (_timer!=null) {
				_timer.cancel();
				_timer   = null;
				_stepper = null;
			}
		}
	}
	
	private void onScroll(final float dx, final float dy) {
		if (_listener!=null) {
			_context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					_listener.onScroll(dx, dy);
				}
			});
		}
	}

	private void onScrollFinished(final float dx, final float dy) {
		if (_listener!=null) {
			_context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					_listener.onScrollFinished(dx, dy);
				}
			});
		}
	}
	
	private void onScrollStopped(final float dx, final float dy) {
		if (_listener!=null) {
			_context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					_listener.onScrollStopped(dx, dy);
				}
			});
		}
	}
	
	private PointF calculateDistance(float param) {
		// The offset is cumulative from the start, not per tick. With the defaults and the
		// parabolic curve at parameter 1, integrate gives 2/3, so velocity 1.5 moves 1.5 × 400 ×
		// 2/3 = 400 along the angle, in radians.
		final float dist = _interpolator.integrate(param)*_velocity*_duration;
		final float dx   = dist*FloatMath.cos(_angle);
		final float dy   = dist*FloatMath.sin(_angle);
		return new PointF(dx, dy);
	}

	private class InertialScrollerStepper extends TimerTask {
		private float _param = 0.0f;
		/**
		 * Fixed when the stepper is created: 1 × 20/400 = 0.05 per tick with the defaults, so a
		 * run ends after about 20 ticks.
		 */
		private float _step  = InertialScrollerInterpolator.DELTA_PARAM*((float)_frequency/_duration);

		@Override
		public void run() {
			synchronized(InertialScroller.this) {
				// A tick that a stop or a newer start overtook reports nothing.
				if (_stepper!=this) {
					return;
				}
				// The clamp lets the last step land on MAX_PARAM even when float steps overshoot,
				// so the finished branch is reached.
				_param = Math.max(InertialScrollerInterpolator.MIN_PARAM, Math.min(InertialScrollerInterpolator.MAX_PARAM, _param+_step));
				final PointF dist = calculateDistance(_param);
				if (_param>=InertialScrollerInterpolator.MAX_PARAM) {
					stopTimer();
					onScrollFinished(dist.x, dist.y);
				} else {
					onScroll(dist.x, dist.y);
				}
			}
		}
		
		public float getParam() {
			return _param;
		}
	}
}
