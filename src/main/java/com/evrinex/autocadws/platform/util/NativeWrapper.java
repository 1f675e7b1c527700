package com.evrinex.autocadws.platform.util;

/**
 * Base class for Java objects that own a native object and release it in destroy().
 */
public abstract class NativeWrapper extends NativeReferencer
{
	public NativeWrapper()
	{
		// The native object is set by the subclass once it is created.
		super(0);
	}
	
	/**
	 * Releases the native object.
	 */
	public abstract void destroy();
}
