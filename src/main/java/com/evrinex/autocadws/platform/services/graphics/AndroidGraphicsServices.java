/*
 * Converts between ARGB pixel arrays and encoded image bytes, and caches the screen's size and
 * density. Decoding copies the bitmap into the result one band of rows at a time, so the temporary
 * pixel buffer stays near a fixed size. The screen getters fill the cache lazily through
 * initializeScreen. Until the window manager can be reached, they return the built-in defaults.
 */
package com.evrinex.autocadws.platform.services.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.evrinex.autocadws.platform.app.manager.NAndroidAppManager;

import java.io.ByteArrayOutputStream;

public class AndroidGraphicsServices
{

	public static final double BASE_SCREEN_DPI = 160.0;
	private static boolean screenInitialized = false;
	/**
	 * This is the target count of pixels per band in decodeImage, not a count of bytes.
	 */
	private static int CHUNK_MAX_SIZE = 10 * 1024;
	
	private static int widthPixels = 320;
	private static int heightPixels = 480;
	private static double xdpi = BASE_SCREEN_DPI;
	private static double ydpi = BASE_SCREEN_DPI;
	
	/**
	 * pixels must hold at least width*height colors in row order. The bitmap is recycled once its
	 * PNG bytes are in the stream.
	 */
	public static byte[] encodeImage(int width, int height, int[] pixels)
	{
		Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
		
	    ByteArrayOutputStream imageDataStream = new ByteArrayOutputStream(); 
	    bitmap.compress(Bitmap.CompressFormat.PNG, 100, imageDataStream);

	    bitmap.recycle();
		
		return imageDataStream.toByteArray();
	}
	
	public static NAndroidImageDecodeResult decodeImage(byte[] imageData)
	{
		Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
		// Bytes that are no image, or of a format that can't be read, give no result.
		if (bitmap == null) {
			return null;
		}

		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		
		// For example, width 1000 gives 10240/1000 = 10 rows per band, so height 25 is read as
		// bands of 10, 10 and 5. A width over 10240 gives 0, which is raised to 1 row.
		int numRowsOnEachIteration = CHUNK_MAX_SIZE / width;
		if(numRowsOnEachIteration == 0){
			numRowsOnEachIteration = 1;
		}
		
		if(numRowsOnEachIteration > height)
		{
			numRowsOnEachIteration = height;
		}
		
		int tempBufferSize = numRowsOnEachIteration * width;
		
		NAndroidImageDecodeResult result = new NAndroidImageDecodeResult();		
		result.init(width, height);
		
		int pixels[] = new int[tempBufferSize];		
		int currentRowIndex = 0;
		
		while(currentRowIndex < height)
		{
			// The buffer is reused, so on a shorter last band only its first rows*width entries
			// are fresh.
			if(numRowsOnEachIteration > (height - currentRowIndex))
			{
				numRowsOnEachIteration = height - currentRowIndex;
			}
	
			bitmap.getPixels(pixels, 0, width, 0, currentRowIndex, width, numRowsOnEachIteration);
			result.appendResult(currentRowIndex, numRowsOnEachIteration, pixels);
			currentRowIndex += numRowsOnEachIteration;
		}
		bitmap.recycle();
		
		return result;
	}
	
	public static boolean initializeScreen()
	{
		// Once the metrics have been read they are kept for the life of the process and never
		// reread.
		if(screenInitialized)
		{
			return true;
		}
		
		if (NAndroidAppManager.getInstance() != null && NAndroidAppManager.getInstance().getApplicationContext() != null)
		{
			WindowManager wm = (WindowManager) NAndroidAppManager.getInstance().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
			if (wm != null)
			{
				DisplayMetrics dm = new DisplayMetrics();
				wm.getDefaultDisplay().getMetrics(dm);
				
				widthPixels = dm.widthPixels;
				heightPixels = dm.heightPixels;
				xdpi = dm.xdpi;
				ydpi = dm.ydpi;
				
				screenInitialized = true;
			}
		}
		
		return screenInitialized;
	}
	
	public static int getScreenWidthPixels()
	{
		initializeScreen();
		return widthPixels;
	}
	
	public static int getScreenHeightPixels()
	{
		initializeScreen();
		return heightPixels;
	}
	
	public static double getScreenXDpi()
	{
		initializeScreen();
		return xdpi;
	}
	
	public static double getScreenYDpi()
	{
		initializeScreen();
		return ydpi;
	}
	
	public static double getScreenRelativeWidthDensity()
	{
		initializeScreen();
		// The result is relative to 160 dpi; for example, an xdpi of 240 returns 1.5.
		return (xdpi / BASE_SCREEN_DPI);
	}
	
	public static double getScreenRelativeHeightDensity()
	{
		initializeScreen();
		return (ydpi / BASE_SCREEN_DPI);
	}
}
