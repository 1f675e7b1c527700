/*
 * Builds an Android Bitmap from image data held by a native peer, choosing a path by the type code
 * the native side reports. File and encoded data are decoded from bytes at reduced size, while raw
 * bitmaps are built from a width, a height and ARGB pixels. Once destroy clears the validity flag,
 * generateBitmap returns null without calling native code.
 */
package com.evrinex.autocadws.platform.services.graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.evrinex.autocadws.platform.util.NativeReferencer;

public class AndroidImage extends NativeReferencer
{
	private static final int NativeAndroidImageType_None = 0;
	private static final int NativeAndroidImageType_File = 1;
	private static final int NativeAndroidImageType_Encoded = 2;
	private static final int NativeAndroidImageType_Bitmap = 3;
	/**
	 * Type 4 has no case in generateBitmap, so it yields null, the same as None and unknown codes.
	 */
	private static final int NativeAndroidImageType_Context = 4;
	
	private boolean _isValid;
	
	public AndroidImage(int nativeObject)
	{
		super(nativeObject);
		_isValid = true;
	}
	
	private native int jniGetAndroidImageType();
	
	// File
	private native byte[] jniGetAndroidFileImageData();
	// Encoded
	private native byte[] jniGetAndroidEncodedImageData();
	// Bitmap
	private native int jniGetAndroidBitmapImageWidth();
	private native int jniGetAndroidBitmapImageHeight();
	private native int[] jniGetAndroidBitmapImagePixels();
	
	public Bitmap generateBitmap()
	{
		Bitmap ret = null;
		
		if(!_isValid)
		{
			return null;
		}
		
		int nativeImageType = jniGetAndroidImageType();
		
		switch(nativeImageType)
		{
		case NativeAndroidImageType_File:
		{
			ret = generateFileBitmap();
			break;
		}
		case NativeAndroidImageType_Encoded:
		{
			ret = generateEncodedBitmap();
			break;
		}
		case NativeAndroidImageType_Bitmap:
		{
			ret = generateBitmapBitmap();
			break;
		}
		case NativeAndroidImageType_None:
		{
			break;
		}
		default:
			break;
		}
		
		return ret;
	}
	
	// Bitmap
	private Bitmap generateBitmapBitmap()
	{
		int width = jniGetAndroidBitmapImageWidth();
		int height = jniGetAndroidBitmapImageHeight();
		// The array must hold at least width*height colors.
		int[] pixels = jniGetAndroidBitmapImagePixels();
		
		return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
	}
	
	// Encoded
	private Bitmap generateEncodedBitmap()
	{
		byte[] imageData = jniGetAndroidEncodedImageData();

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inTempStorage = new byte[16*1024];
		// Each side is divided by 4, so a 1024x768 image decodes to 256x192, using a sixteenth of
		// the pixels. Bytes that can't be decoded give null.
		options.inSampleSize = 4;
		return BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
	}

	// File
	private Bitmap generateFileBitmap()
	{
		byte[] imageData = jniGetAndroidFileImageData();
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inTempStorage = new byte[16*1024];
		// Decoded with the same options as the encoded path.
		options.inSampleSize = 4;
		return BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
	}
	
	public boolean isValid()
	{
		return _isValid;
	}
	
	public void setIsValid(boolean isValid)
	{
		_isValid = isValid;
	}
	
	/**
	 * Only clears the flag and releases nothing; setIsValid(true) would enable generation again.
	 */
	public void destroy()
	{
		_isValid = false;
	}
}
