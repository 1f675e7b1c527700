/*
 * Shows, as a settings dialog, the drawings whose offline copies are on the device, and removes a
 * drawing's local copy when its row is tapped. onCreateDialogView finds the list and attaches the
 * click handler, then onBindDialogView fills it through refreshList. Each removal asks the app
 * manager to delete the copy, rebuilds the list and calls dataChanged on the hosting
 * SettingsActivity so its usage figures reload. The dialog closes once no offline drawings remain.
 */
package com.evrinex.autocadws.platform.app.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.evrinex.autocadws.R;
import com.evrinex.autocadws.platform.app.manager.NAndroidAppManager;
import com.evrinex.autocadws.platform.entries.DrawingEntryData;
import com.evrinex.autocadws.platform.entries.FileSystemEntryData;

import java.util.ArrayList;

/**
 * Implementation of a custom preference - RemoveLocalFilesDialog.
 * 
 */
public class RemoveLocalFilesDialog extends DialogPreference {

	// Used to see the "Remove Local Files" screen when the user clicks the its entry in the "Settings" screen. 
	public RemoveLocalFilesDialog(Context context, AttributeSet attrs) {

		super(context, attrs);
		// The layout must hold a ListView with id removeLocalFilesListView, because
		// onCreateDialogView looks it up by that id.
		setDialogLayoutResource(R.layout.remove_local_files);
	}

	@Override
	protected View onCreateDialogView() {

		View view;
		
		view = super.onCreateDialogView();

		// refreshList sets its adapter on this field, so it must be assigned here before
		// onBindDialogView runs refreshList.
		_removeLocalFilesList = (ListView)view.findViewById(R.id.removeLocalFilesListView);
		_removeLocalFilesList.setOnItemClickListener(listViewOnClickListener);
		
		return view; 		
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		
		super.onPrepareDialogBuilder(builder);
		// Passing null text removes the negative button from the built dialog.
		builder.setNegativeButton(null, null); 
	}	
	
	private void removeOfflineDrawing(DrawingEntryData entry) {
		
		SettingsActivity settingsContext;
		
		NAndroidAppManager.getInstance().removeEntryFromLocalStorage(entry.getFileSystemEntryIdData());
		// Rebuilding the list shrinks _offlineEntries, and the click handler checks that size to
		// close the dialog.
		refreshList();
		// The cast requires the dialog to be hosted by SettingsActivity; any other host throws
		// ClassCastException.
		settingsContext = (SettingsActivity)getContext();
		settingsContext.dataChanged();
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		// The list is rebuilt on every bind, so it shows what is stored at the moment the dialog
		// opens.
		refreshList();
	}
	
	private void refreshList() {
		
		ArrayAdapter<String> arr;
		DrawingEntryData offlineDrawing;
		FileSystemEntryData[] entries;
	
		arr = new ArrayAdapter<String>(getContext(), R.layout.remove_local_files_item, R.id.lblRemoveLocalFilesFileName);
		
		entries = NAndroidAppManager.getInstance().getFileSystemEntries();		
		// Names and entries are appended in the same order, so a list position indexes straight
		// into _offlineEntries.
		_offlineEntries = new ArrayList<DrawingEntryData>();
		for (FileSystemEntryData entry: entries) { 
		  // Only drawing entries with an offline copy are listed; for example, if five entries
		  // come back and two are drawings with local copies, the list has two rows.
		  if (entry instanceof DrawingEntryData) {
			  offlineDrawing = (DrawingEntryData)entry;
			  if (NAndroidAppManager.getInstance().isOfflineDrawingAvailable(offlineDrawing.getFileSystemEntryIdData())) {
				  arr.add(offlineDrawing.getName());
				  _offlineEntries.add(offlineDrawing);
			  }
		  }
		} 

		_removeLocalFilesList.setAdapter(arr);
	}
	
	private AdapterView.OnItemClickListener listViewOnClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			DrawingEntryData entry;
			
			// The position is checked against the current list so a tap can never index past its
			// end.
			if (position < _offlineEntries.size()) {
				entry = _offlineEntries.get(position);
				removeOfflineDrawing(entry);
				if (_offlineEntries.size() == 0){
					getDialog().dismiss();
				}
			}
 		}
	};
	
	private ListView _removeLocalFilesList;
	private ArrayList<DrawingEntryData> _offlineEntries;
}
