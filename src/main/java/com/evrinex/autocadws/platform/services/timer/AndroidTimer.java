/*
 * Calls the native timerTick repeatedly on a java.util.Timer background thread, first at once and
 * then every delay milliseconds.
 */
package com.evrinex.autocadws.platform.services.timer;

import com.evrinex.autocadws.platform.util.NativeReferencer;

import java.util.Timer;
import java.util.TimerTask;

public class AndroidTimer extends NativeReferencer 
{
	private int delay;
	private Timer timer;
	
	public AndroidTimer(int nativeTimer, int delay) {
		super(nativeTimer);
		this.delay = delay;
	}

	/**
	 * Each call creates a new Timer, and stop cancels only the most recent one.
	 */
	public void start() {
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				timerTick();
			}
		}, 0L, delay);
	}
	
	public void stop() {
		if (timer != null) {
			timer.cancel();
		}
	}
	
	private native void timerTick();
	
}
