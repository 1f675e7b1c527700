package com.evrinex.autocadws.platform.services.resource;

import android.content.res.AssetManager;
import android.util.Log;

import com.evrinex.autocadws.platform.app.manager.NAndroidAppManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class is the resource services for the Android platform. <p/> It allows to
 * check whether a resource exists in the application assets and to read its
 * content.
 */
public class AndroidResourceServices {

	/**
	 * Is the resource present in the application assets?
	 */
	public static boolean resourceExists(String resourcePath, String resourceName) {
		if (NAndroidAppManager.getInstance() != null && NAndroidAppManager.getInstance().getApplicationContext() != null) {
			AssetManager assetManager = NAndroidAppManager.getInstance().getApplicationContext().getAssets();
			try {
				// Only the direct entries of resourcePath are listed, so resourceName must be a
				// plain name. The match is exact and case-sensitive.
				String[] fileList = assetManager.list(resourcePath);
				for (int i=0;i<fileList.length;i++) {
					if (resourceName.equals(fileList[i])) { return true; }
				}
			} catch (IOException e) {
				// A listing failure counts as absent, the same as a missing app manager or
				// context.
				return false;
			}
		}
		return false;
	}
	
	/**
	 * Get a byte array from a resource. 
	 * Returns null if the resource can't be read from the application assets.
	 */
	public static byte[] getFileFromResource(String resourcePath, String resourceName) {
		if (NAndroidAppManager.getInstance() != null && NAndroidAppManager.getInstance().getApplicationContext() != null) {
			AssetManager assetManager = NAndroidAppManager.getInstance().getApplicationContext().getAssets();
			InputStream is;
			// The asset path is resourcePath + "/" + resourceName, so resourcePath needs no
			// trailing slash.
			try{
				is = assetManager.open(resourcePath +"/" + resourceName);
			} catch (IOException e) {
				Log.e("AutoCAD WS", "IOException while getting resource " + resourcePath + "/" + resourceName);
				return null;
			}
			ByteArrayOutputStream outstr = new ByteArrayOutputStream();
			// Reads 1 KB at a time until read returns -1, so the whole asset ends up held in
			// memory.
			byte[] buffer = new byte[1024];
			try {
				int baRead;
				while((baRead = is.read(buffer)) != -1){
					outstr.write(buffer, 0, baRead);
				}
				is.close();
			} catch (IOException e) {
				Log.e("AutoCAD WS", "IOException while reading resource " + resourcePath + "/" + resourceName);
				return null;
			}
			return outstr.toByteArray();
		}
		return null;
	}
}
