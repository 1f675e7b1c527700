/*
 * Receives a file or content URI from another app, copies its bytes into the application cache
 * directory, and hands the copy's path to the main app. onCreate first tries to take a filename
 * from the URI: the last path segment for file URIs, or a display-name column or a drawing-like
 * column value for content URIs. If none is found, a dialog asks the user for a name; an extension
 * is added from the MIME type, defaulting to .dwg. handleFile then copies the content, passes the
 * path to LaunchActivity or the manager depending on the manager's state, and finishes.
 */
package com.evrinex.autocadws.platform.app.manager;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.evrinex.autocadws.R;
import com.evrinex.autocadws.platform.app.ManagedActivity;
import com.evrinex.autocadws.platform.app.startup.LaunchActivity;
import com.evrinex.autocadws.platform.services.storage.AndroidStorageServices;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class OpenFileActivity extends ManagedActivity {

	private Dialog _dlg;
	private EditText _txtFilename;
	private Button _okBtn;
	private Uri _dataUri;

	/**
	 * Compared case-insensitively to the URI scheme to choose between file and content name
	 * lookup.
	 */
	static final String FILE_URI = "file";
	/**
	 * A column whose name contains this in all lower or all upper case is taken as the display
	 * name.
	 */
	static final String DISPLAY_NAME_COLUMN = "display_name";
	static final String DWG_EXT_DOT = ".dwg";
	static final String DWG_EXT_NO_DOT = "dwg";
	static final String DXF_EXT_DOT = ".dxf";
	static final String DXF_EXT_NO_DOT = "dxf";
	static final String DWF_EXT_DOT = ".dwf";
	static final String DWF_EXT_NO_DOT = "dwf";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Null covers a missing data URI, an exception during lookup, or a content URI with no
		// usable column.
		String filename = getFileNameFromUri();
		if (filename != null) {
			handleFile(filename);
		} else {
			displayFilenameDialog();
		}
	}

	private void displayFilenameDialog() {
		_dlg = new Dialog(this, android.R.style.Theme_Dialog);
		_dlg.setContentView(R.layout.openfile);
		_dlg.setTitle(R.string.save_as);

		_txtFilename = (EditText) _dlg.findViewById(R.id.txtFilename);
		_okBtn = (Button) _dlg.findViewById(R.id.btnOk);
		_okBtn.setText(R.string.OK);
		_okBtn.setOnClickListener(okClickListener);

		_dlg.setOnCancelListener(cancelClickListener);

		_dlg.show();
	}

	private View.OnClickListener okClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String value = _txtFilename.getText().toString().trim();

			// Example: "plan.DXF" gives ["plan", ".DXF"], so the name stays "plan.DXF"; ".dwg"
			// gives an empty base name and is rejected.
			String[] parsedFilename = parseUserInput(value);
			//Source file name
			String filename = parsedFilename[0] + parsedFilename[1];
			
			//Check the filename by creating the temp file with it
			if (parsedFilename[0].length() > 0 && createTempFile(filename) != null) {
				hideKeyboard(_okBtn);
				_dlg.dismiss();
				// createTempFile deletes any existing file first, so the empty check file is
				// simply recreated during the copy.
				handleFile(filename);
			} else {
				Toast.makeText(getApplicationContext(), R.string.invalid_file_name, Toast.LENGTH_LONG).show();
			}
		}
	};

	private DialogInterface.OnCancelListener cancelClickListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dlg) {
			finish();
		}
	};

	/**
	 * Only .dwg, .dwf and .dxf in any case are kept as typed; otherwise the whole input is the
	 * base name and the extension comes from the MIME type, e.g. "plan.pdf" with an unknown type
	 * gives ["plan.pdf", ".dwg"].
	 */
	private String[] parseUserInput(String filename) {
		String[] result = new String[2];
		String ext = "";
		String filenameWithoutExt;

		int extPos = filename.lastIndexOf(".");
		if (extPos != -1) {
			ext = filename.substring(extPos);
		}

		if (ext.equalsIgnoreCase(DWG_EXT_DOT) || ext.equalsIgnoreCase(DWF_EXT_DOT) || ext.equalsIgnoreCase(DXF_EXT_DOT)) {
			filenameWithoutExt = filename.substring(0, extPos);
		} else {
			ext = getExtension();
			if (ext.length() == 0) {
				ext = DWG_EXT_DOT;
			}
			filenameWithoutExt = filename;
		}

		result[0] = filenameWithoutExt;
		result[1] = ext;
		return result;
	}

	/**
	 * Streams the data URI's content into a fresh cache file in 8192-byte chunks and returns its
	 * absolute path.
	 */
	private String copyContentToTempDir(String filename) {
		_dataUri = getIntent().getData();
		ContentResolver cr = getContentResolver();
		InputStream source = null;
		OutputStream dest = null;
		String tempFilePath = null;
		
		try {
			// A null from createTempFile makes the FileOutputStream constructor throw, which the
			// generic catch turns into a null result.
			File tempFile = createTempFile(filename);
			source = cr.openInputStream(_dataUri);
			dest = new FileOutputStream(tempFile);

			byte[] buffer = new byte[8192];

			int bytesRead;
			// read returns -1 at end of stream, which ends the loop.
			while ((bytesRead = source.read(buffer)) > 0) {
				dest.write(buffer, 0, bytesRead);
			}

			dest.flush();

			tempFilePath = tempFile.getAbsolutePath();

		} 
		
		// On failure the path stays null
		catch (FileNotFoundException e) {
		} 
		catch (IOException e) {
		} 
		catch (Exception e) {
		}
		finally {
			// Each stream is closed in its own try, so a failing close on one does not skip the
			// other.
			if (source != null) {
				try {
					source.close();
				} catch (IOException e) {

				}
			}
			if (dest != null) {
				try {
					dest.close();
				} catch (IOException e) {

				}
			}
		}

		return tempFilePath;
	}

	/**
	 * The activity finishes in every case, whether or not the copy worked.
	 */
	private void handleFile(String filename) {
		String tempFilePath = copyContentToTempDir(filename);
		if (tempFilePath != null) {
			Intent intent = new Intent(this, LaunchActivity.class);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setAction(Intent.ACTION_MAIN);
			// The main action, launcher category and task flags make this match a launcher start,
			// so an existing app task is brought forward rather than a second one started.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			
			// Before the manager is initialized the path travels as an intent extra for
			// LaunchActivity to read; once initialized or running, LaunchActivity is only brought
			// forward and the path goes straight to handleOpenUrl.
			NAndroidAppManagerState appState = NAndroidAppManager.getInstance().getState();
			if (appState == NAndroidAppManagerState.UNINITIALIZED || appState == NAndroidAppManagerState.NONE){
				intent.putExtra(LaunchActivity.URL_EXTRA, tempFilePath);
				startActivity(intent);
			}
			else {
				startActivity(intent);
				NAndroidAppManager.getInstance().handleOpenUrl(tempFilePath);
			}
		} else {
			// Nothing could be copied: say so and close.
			Toast.makeText(getApplicationContext(), R.string.fileCannotBeOpened, Toast.LENGTH_LONG).show();
		}
		finish();
	}

	/**
	 * Returns an empty file of that name in the cache dir, replacing any existing one, or null if
	 * any step throws.
	 */
	private File createTempFile(String filename) {
		File tempFile;

		try {
			File tempDir = new File(AndroidStorageServices.getApplicationCacheDirPath());
			// The mkdirs result is not checked; a directory that still does not exist makes
			// createNewFile throw an IOException.
			if (!tempDir.exists()){
				tempDir.mkdirs();
			}
			
			// Keep only the last path segment so the file stays inside the cache dir
			tempFile = new File(tempDir, new File(filename).getName());

			if (tempFile.exists()){
				tempFile.delete();
			}
			tempFile.createNewFile();
		} 
		catch (FileNotFoundException e) {
			tempFile = null;
		} 
		catch (IOException e) {
			tempFile = null;
		} 
		catch (Exception e) {
			tempFile = null;
		}

		return tempFile;
	}

	/**
	 * Also stores the data URI in _dataUri, which the two lookup helpers read.
	 */
	private String getFileNameFromUri() {
		_dataUri = getIntent().getData();
		if (_dataUri == null){
			return null;
		}

		String filename = null;
		try {
			// getScheme can be null, so it is checked first; a null or non-file scheme goes to the
			// content lookup.
			if (_dataUri.getScheme() != null && _dataUri.getScheme().equalsIgnoreCase(FILE_URI)){
				filename = getFileNameFromFileUri();
			}
			else{
				filename = getFileNameFromContentUri();
			}
		} catch (Exception ex) {
		}

		return filename;
	}

	/**
	 * Matches by substring in the order dwg, dwf, dxf, so "image/vnd.dwg" gives ".dwg"; a null
	 * type makes toLowerCase throw, leaving the extension empty.
	 */
	private String getExtension() {
		String mimeType = null;
		String extension = "";

		_dataUri = getIntent().getData();
		ContentResolver cr = getContentResolver();

		try {
			mimeType = cr.getType(_dataUri).toLowerCase();
		}
		catch (Exception e) {
			mimeType = null;
		}

		if (mimeType != null) {
			if (mimeType.contains(DWG_EXT_NO_DOT.toLowerCase())) {
				extension = DWG_EXT_DOT;
			} 
			else if (mimeType.contains(DWF_EXT_NO_DOT.toLowerCase())) {
				extension = DWF_EXT_DOT;
			} 
			else if (mimeType.contains(DXF_EXT_NO_DOT.toLowerCase())) {
				extension = DXF_EXT_DOT;
			}
		}

		return extension;
	}

	private String getFileNameFromFileUri() {
		String filename;
		// Percent-escapes are decoded before splitting, so "my%20plan.dwg" gives "my plan.dwg".
		String[] splittedPath = Uri.decode(_dataUri.getEncodedPath()).split("/");
		filename = splittedPath[splittedPath.length - 1];
		return filename;
	}

	/**
	 * Only the first row is read; a null cursor or column value throws, and the catch turns that
	 * into null.
	 */
	private String getFileNameFromContentUri() {
		try {
			// managedQuery hands the cursor's lifecycle to the activity, so it is not closed here.
			Cursor cur = managedQuery(_dataUri, null, null, null, null);
			String[] columns = cur.getColumnNames();
			
			
			cur.moveToFirst();
			for (int i=0; i<columns.length; i++){
				if (columns[i].contains(DISPLAY_NAME_COLUMN.toLowerCase()) || columns[i].contains(DISPLAY_NAME_COLUMN.toUpperCase())) {
					String filename = cur.getString(i);
					return filename;
				}
			}
			
			String filename;
			// Fallback when no display-name column exists: the first column value containing .dwg,
			// .dwf or .dxf is returned lowercased, e.g. "Plan.DWG" becomes "plan.dwg".
			for (int i=0; i<columns.length; i++){
				int index = cur.getColumnIndex(columns[i]);
				filename = cur.getString(index).toLowerCase();
				if (filename.contains(DWG_EXT_DOT.toLowerCase()) || filename.contains(DWF_EXT_DOT.toLowerCase()) || filename.contains(DXF_EXT_DOT.toLowerCase())) {
					return filename;
				}
			}

		} 
		catch (Exception e) {
		}

		return null;
	}

}
