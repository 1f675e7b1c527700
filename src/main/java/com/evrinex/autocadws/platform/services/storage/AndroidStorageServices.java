package com.evrinex.autocadws.platform.services.storage;

import android.content.Context;
import android.os.Environment;

import com.evrinex.autocadws.platform.app.manager.NAndroidAppManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Static file helpers whose bytes pass through native callbacks, which are keyed by the int state
 * the caller supplies.
 */
public class AndroidStorageServices {

	private static final String EXTERNAL_STORAGE_APP_PATH = "/com.evrinex.autocadws";
	private static final String TEMP_FOLDER = "/temp";

	public static double freeSpace() {
		return jniFreeSpace();
	}

	/*
	 * True if external storage is available (sdcard or a partition of the root)
	 * and false if not
	 */
	public static boolean isExternalStorageEnabled() {
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	/**
	 * Get the application primary directory path (on the root)
	 *
	 * @return absolute path
	 */
	public static String getApplicationDirPath() {
		// When external storage is mounted, the folder is "<external
		// root>/com.evrinex.autocadws". Otherwise it is the app-private directory from
		// getDir(""), or null if there is no manager or context.
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			return Environment.getExternalStorageDirectory().getAbsolutePath()
					+ EXTERNAL_STORAGE_APP_PATH;
		} else {
			if (NAndroidAppManager.getInstance() != null
					&& NAndroidAppManager.getInstance().getApplicationContext() != null) {
				return NAndroidAppManager.getInstance()
						.getApplicationContext().getDir("", Context.MODE_PRIVATE)
						.getAbsolutePath();
			}
		}
		return null;
	}
	
	/**
	 * Get the application temp directory path (on the root)
	 *
	 * @return absolute path
	 */
	public static String getApplicationCacheDirPath() {
		// Appends "/temp" to the application dir path, giving "<dir>/temp".
		return getApplicationDirPath() + TEMP_FOLDER;
	}

	/**
	 * Get the external storage root path (sdcard or root partition)
	 *
	 * @return full path of the external storage
	 */
	public static String getExternalStoragePath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	public static boolean fileExists(String path) {
		File f = new File(path);
		return f.exists();
	}

	/**
	 * Pulls exactly size bytes from native code in chunks of at most 8192 and writes them to path,
	 * replacing any existing content. A size of zero or less creates an empty file. Returns false
	 * if the open, a write or the close fails.
	 */
	public static boolean writeFile(String path, int size, int state) {
		File file = new File(path);
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		}
		int bufferSize = 8192;
		BufferedOutputStream bos = new BufferedOutputStream(fos, bufferSize);
		byte buffer[] = new byte[bufferSize];
		int currentWritten = 0;
		while (currentWritten < size) {
			// Shrinks the last chunk. For example, size 20000 gives chunks of 8192, 8192 and 3616.
			if (currentWritten + bufferSize > size) {
				bufferSize = size - currentWritten;
			}
			// Native code must fill the first bufferSize bytes of buffer before they are written.
			jniWriteFileData(state, buffer, bufferSize);
			try {
				bos.write(buffer, 0, bufferSize);
				currentWritten += bufferSize;
			} catch (IOException e) {
				e.printStackTrace();
				// Closing the buffered stream closes the file too.
				try {
					bos.close();
				} catch (IOException e2) {
				}
				return false;
			}
		}
		try {
			bos.close();
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Streams the file to native code in chunks of up to 8192 bytes, each passed with its actual
	 * length. Returns false only if path is not an existing regular file or cannot be opened. A
	 * read error partway through still returns true.
	 */
	public static boolean readFile(String path, int state) {
		InputStream in = null;
		File file = new File(path);
		if (file.exists() && file.isFile()) {
			try {
				int bufLen = 8192;
				try {
					in = new BufferedInputStream(new FileInputStream(file), bufLen);
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
					return false;
				}
				byte[] buf = new byte[bufLen];
				int len;
				try {
					while ((len = in.read(buf, 0, bufLen)) != -1) {
						jniReadFileData(state, buf, len);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			finally {
				if (in != null) {
					try {
						// Errors on close are ignored.
						in.close();
					} catch (Exception e) {
					}
				}
			}
		} else {
			return false;
		}
		return true;
	}

	private static native double jniFreeSpace();

	private static native double jniReadFileData(int state, byte[] baData, int size);

	private static native double jniWriteFileData(int state, byte[] baData, int size);
}
