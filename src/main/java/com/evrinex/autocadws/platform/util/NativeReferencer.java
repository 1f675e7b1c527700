package com.evrinex.autocadws.platform.util;

/**
 * Base class for storing a reference to the corresponding native object.
 */
public class NativeReferencer {

	/**
	 * Reference to Native Object.
	 */
	protected int _nativeObject;
	
	/**
	 * Create a new NativeReferencer object with the native object reference.
	 */
	public NativeReferencer(int nativeObject) {
		// The handle is kept as an int, so the native reference must fit in 32 bits. Java code
		// here only stores and returns it.
		this._nativeObject = nativeObject;
	}
	
	/**
	 * Get the stored reference to the native object.
	 */
	public int getNativeObject() {
		return this._nativeObject;
	}
	
	/**
	 * Set the reference to the native object.
	 */
	public void setNativeObject(int nativeObject) {
		this._nativeObject = nativeObject;
	}
}
