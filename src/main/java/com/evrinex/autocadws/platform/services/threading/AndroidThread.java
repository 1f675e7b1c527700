package com.evrinex.autocadws.platform.services.threading;

/**
 * A thread that the native core creates and starts; run() hands it back to the native object.
 * The app manager constructs one before loading the library so that the class is loaded by the
 * application's class loader when native threads look it up.
 */
public class AndroidThread extends Thread
{
	private int _nativeObject;
	
	public AndroidThread(int nativeObject)
	{
		_nativeObject = nativeObject;
	}
	
	@Override
	public void run()
	{
		if (_nativeObject != 0)
		{
			jniRun(_nativeObject);
		}
	}
	
	private native void jniRun(int nativeObject);
}
