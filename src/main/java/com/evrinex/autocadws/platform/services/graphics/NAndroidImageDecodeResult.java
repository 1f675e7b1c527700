/*
 * Wraps a native image-decode result object. The constructor creates it and stores its handle
 * through NativeWrapper; init sizes it, appendResult passes it blocks of pixel rows, and destroy
 * releases it. Each method forwards its arguments straight to a native call.
 */
package com.evrinex.autocadws.platform.services.graphics;

import com.evrinex.autocadws.platform.util.NativeWrapper;

public class NAndroidImageDecodeResult extends NativeWrapper {
	public NAndroidImageDecodeResult() {
		super();
		setNativeObject(jniCreateAndroidImageDecodeResult());
	}
	
	public void init(int width, int height) {
		jniInitDecodeResult(width, height);
	}
	
	public void appendResult(int currentRowIndex, int numOfRows, int[] pixels) 
	{
		jniAppendResult(currentRowIndex, numOfRows, pixels);
	}
	
	public void destroy() {
		jniDestroy();
	}
	
	private native int jniCreateAndroidImageDecodeResult();
	private native void jniInitDecodeResult(int width, int height);
	private native void jniAppendResult(int currentRowIndex, int numOfRows, int[] pixels);
	private native void jniDestroy();
}
