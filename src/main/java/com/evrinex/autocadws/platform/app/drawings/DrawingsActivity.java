/*
 * Shows one folder of the drawing file system as a list, and opens subfolders as new instances of
 * this same activity and drawings through the app manager. The folder's identity arrives as intent
 * extras and is kept in _folderData; the root is type 0, id 0, empty path. onResume attaches or
 * reloads the list adapter and builds a fresh DrawingsActivityListener, whose callbacks cover
 * changed entries, sync start and stop, download progress, offline availability, thumbnails and
 * the 3G warning; onPause removes its listeners. Most callbacks find the adapter's own entry
 * object, update it, then change the matching cell view through runOnUiThread. The sync button
 * follows a four-state cycle driven by native calls and the sync callbacks.
 */
package com.evrinex.autocadws.platform.app.drawings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable.ShaderFactory;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrinex.autocadws.R;
import com.evrinex.autocadws.platform.app.ManagedActivity;
import com.evrinex.autocadws.platform.app.manager.AndroidConfiguration;
import com.evrinex.autocadws.platform.app.manager.NAndroidAppManager;
import com.evrinex.autocadws.platform.app.settings.SettingsActivity;
import com.evrinex.autocadws.platform.app.signout.SignoutActivity;
import com.evrinex.autocadws.platform.entries.DrawingEntryData;
import com.evrinex.autocadws.platform.entries.FileSystemEntryData;
import com.evrinex.autocadws.platform.entries.FileSystemEntryIdData;
import com.evrinex.autocadws.platform.entries.FolderEntryData;
import com.evrinex.autocadws.platform.services.AndroidPlatformServices;
import com.evrinex.autocadws.platform.services.graphics.AndroidImage;

import java.util.ArrayList;
import java.util.List;

public class DrawingsActivity extends ManagedActivity implements IDrawingsListener {

  private static boolean showedReviewDialog = false;

  /**
   * Result codes returned by the app manager's openDrawing. Any value other than these two clears
   * the opening flag and shows no dialog.
   */
  private static final int VT_OPEN_DRAWING_RESULT_SUCCESS = 0;
  private static final int VT_OPEN_DRAWING_RESULT_CONFLICT = 1;

  /**
   * Keys shared by startFolderActivity, which writes them, and onCreate, which reads them back for
   * the child folder.
   */
  private static final String EXTRAS_FOLDER_TYPE = "folderType";
  private static final String EXTRAS_FOLDER_ENTRY_ID = "folderEntryId";
  private static final String EXTRAS_FOLDER_PATH = "folderPath";
  private static final String EXTRAS_FOLDER_NAME = "folderName";

  private ListView _lvDrawings = null;
  private TextView _tvEmptyFolder = null;
  private SetThumbnailHandler _setThumbnailHandler;

  private static final int SUBFOLDER_RETURN_CODE = 0;

  private DrawingsActivityListener _drawingsActivityListener;

  /**
   * Identifies the folder this instance lists. Entries are kept when their parent id equals it,
   * and onBackPressed compares it with the root id.
   */
  private FileSystemEntryIdData _folderData;
  private String _currFolderName;
  
 // Header info

  private RelativeLayout _uploadHeader = null;
  private TextView _tvHowToUpload = null;
  private ImageView _btnCloseHelp = null;
  
  private Button _btnSync = null;

  // Sync state

  private static final int VT_SYNC_STATE_STOPPED = 0;
  private static final int VT_SYNC_STATE_STARTING = 1;
  private static final int VT_SYNC_STATE_SYNCING = 2;
  private static final int VT_SYNC_STATE_STOPPING = 3;

  /**
   * Last sync state shown on the button. Only doUpdateSyncButtonState writes it, and
   * updateSyncButtonState uses it to skip repeated updates.
   */
  private int _syncState;

  /**
   * Guards against opening a drawing twice. It is volatile because the worker thread in
   * startViewerActivity writes it and the UI thread reads it.
   */
  private volatile boolean opening;

  // Listeners

  private OnItemClickListener _itemClickListener = new OnItemClickListener() {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      // When offline with local storage disabled, no entry can be opened, so a tap only reports
      // the missing connection.
      if (jniOfflineMode() && !jniLocalStorageEnabled())
        jniDisplayNoConnection();
      else {
        FileSystemEntryData entry = (FileSystemEntryData)parent.getItemAtPosition(position);
        if (entry instanceof FolderEntryData)
          startFolderActivity((FolderEntryData)entry);
        else {
          // Highlights the tapped drawing cell. onResume resets every visible cell to the normal
          // gradient when the user comes back.
          view.setBackgroundResource(R.drawable.drawings_cell_rgradient);
          startViewerActivity((DrawingEntryData)entry);
        }
      }
    }
  };

  private View.OnClickListener _syncClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // The native side is asked for the current state rather than relying on _syncState. In the
      // starting and stopping states a tap does nothing, and doUpdateSyncButtonState disables the
      // button in those states anyway.
      int currentSyncState = jniSyncState();
      if (currentSyncState == VT_SYNC_STATE_SYNCING) {
        // The button switches to "stopping" and is disabled before the native stop call.
        // syncStopped later moves it to the stopped state.
        updateSyncButtonState(VT_SYNC_STATE_STOPPING, false);
        jniStopSyncing();
      } else if (currentSyncState == VT_SYNC_STATE_STOPPED) {
        if (jniOfflineMode()) {
          jniDisplayNoConnection();
        } else if (jniLocalStorageEnabled()) {
          // A start can only begin online with local storage enabled. The button stays disabled in
          // "starting" until syncStarted or the 3G dialog moves it on.
          updateSyncButtonState(VT_SYNC_STATE_STARTING, false);
          jniSyncFileSystem();
        } else {
          NAndroidAppManager.getInstance().showMessage(AndroidPlatformServices.localize("localStorageTurnedOff"));
        }
      }
    }
  };
  private View.OnClickListener _howToUploadClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      String pageStr;
      // The help page comes from a different configuration key on large screens than on phones.
      if(NAndroidAppManager.getInstance().isLargeScreen()){
         pageStr=NAndroidAppManager.getInstance().getConfigurationValue("androidHelpUploadTablet");
      }
      else{
         pageStr=NAndroidAppManager.getInstance().getConfigurationValue("androidHelpUploadPhone");
      }
      NAndroidAppManager.getInstance().showHelpPage(pageStr);
    }
  };
  private View.OnClickListener _closeHelpClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // Animates the header away. onCreate keeps the header hidden whenever didCloseHowToUpload
      // reports true.
      _uploadHeader.startAnimation(new HideViewAnimation(1.0f, 1.0f, 1.0f, 0.0f, 500, _uploadHeader, true));
      NAndroidAppManager.getInstance().closeHowToUpload();
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    int folderType = 0, folderEntryId = 0;
    String folderPath = "";
    _currFolderName = "";
    _syncState = VT_SYNC_STATE_STOPPED;
    opening = false;

    // If there are no extras, getExtras() returns null and the NullPointerException lands in the
    // empty catch. A missing integer key fails on unboxing the same way. Values read before the
    // failure are kept, and the rest keep their defaults. With no extras at all, the folder
    // becomes 0, 0, "", which onBackPressed treats as the root.
    try {
      folderType = (Integer)getIntent().getExtras().get(EXTRAS_FOLDER_TYPE);
      folderEntryId = (Integer)getIntent().getExtras().get(EXTRAS_FOLDER_ENTRY_ID);
      folderPath = (String)getIntent().getExtras().get(EXTRAS_FOLDER_PATH);
      _currFolderName = (String)getIntent().getExtras().get(EXTRAS_FOLDER_NAME);
    }
    catch (Exception e) {
    }

    _folderData = new FileSystemEntryIdData(folderType, folderEntryId, folderPath);

    setContentView(R.layout.drawings);

    _lvDrawings = (ListView)findViewById(R.id.lvDrawings);
    _tvEmptyFolder = (TextView)findViewById(R.id.tvEmptyFolder);
    // Thumbnail messages are resolved against this list view, so the handler is created only after
    // the view is found.
    _setThumbnailHandler = new SetThumbnailHandler(_lvDrawings);

    _lvDrawings.setOnItemClickListener(_itemClickListener);

    _btnSync = (Button)findViewById(R.id.btnSync);
    _btnSync.setOnClickListener(_syncClickListener);
    
    _uploadHeader = (RelativeLayout)findViewById(R.id.uploadHeader);
    // Tapping anywhere on the header opens the upload help, but only while the header is shown.
    if(NAndroidAppManager.getInstance().didCloseHowToUpload()){
      _uploadHeader.setVisibility(View.GONE);
    }
    else{
      _uploadHeader.setVisibility(View.VISIBLE);
      _uploadHeader.setOnClickListener(_howToUploadClickListener);
    }
    _tvHowToUpload=(TextView)findViewById(R.id.tvHowToUpload);
    _tvHowToUpload.setText(AndroidPlatformServices.localize("howToUpload"));
    _tvHowToUpload.setOnClickListener(_howToUploadClickListener);
    
    _btnCloseHelp=(ImageView)findViewById(R.id.btnHowToUploadClose);
    _btnCloseHelp.setOnClickListener(_closeHelpClickListener);
    // Sets the button to match the stopped state set above. updateSyncButtonState would skip this,
    // because the state has not changed.
    doUpdateSyncButtonState(_syncState);

    if (NAndroidAppManager.getInstance().getApplicationTimesRun() == AndroidConfiguration.showFeedback && !showedReviewDialog) {
      showedReviewDialog = true;
    }
  }

  /**
   * Sets the title with the entry count, then gives the header a vertical gradient background.
   */
  private void initHeader(int numFolderEntries) {
    RelativeLayout layout = (RelativeLayout)findViewById(R.id.drawings_header);

    setDrawingTitle(numFolderEntries);

    ShaderFactory sf = new ShaderFactory() {
      @Override
      public Shader resize(int width, int height) {
        // Colour stops at 0, 0.48, 0.52 and 1 put a sharp change from lighter greys to dark grey
        // in the middle of the header's height. The shader is rebuilt with the new height on each
        // resize.
        LinearGradient lg = new LinearGradient(0, 0, 0, height, new int[] {
        0xFF999999, 0xFF5B5B5B, 0xFF333333, 0xFF333333
        }, new float[] {
        0, 0.48f, 0.52f, 1
        }, Shader.TileMode.REPEAT);
        return lg;
      }
    };

    PaintDrawable p = new PaintDrawable();
    p.setShape(new RectShape());
    p.setShaderFactory(sf);
    // The pairs are x and y radii for the top-left, top-right, bottom-right and bottom-left
    // corners, in that order. Only the two top corners are rounded, by 10 each.
    p.setCornerRadii(new float[] {
    10, 10, 10, 10, 0, 0, 0, 0
    });

    layout.setBackgroundDrawable(p);
  }

  /**
   * Example: at the root with 3 entries the title is the localized "drawings" followed by " (3)".
   * In a folder named Plans with no entries it reads "Plans (0)".
   */
  private void setDrawingTitle(int numFolderEntries) {
    TextView drawingsTitlelbl = (TextView)findViewById(R.id.drawings_titlelbl);
    if (_currFolderName.equals("")) {
      drawingsTitlelbl.setText(AndroidPlatformServices.localize("drawings"));
    }
    else {
      drawingsTitlelbl.setText(_currFolderName);
    }

    drawingsTitlelbl.setText(drawingsTitlelbl.getText() + " (" + numFolderEntries + ")");
  }

  @Override
  protected void onResume() {
    super.onResume();

    // Clears the flag set while a drawing opens, so items can be tapped again after returning from
    // the viewer.
    opening = false;

    // The first resume creates the adapter for _folderData, and later resumes only reload its
    // data, keeping the same adapter.
    if (_lvDrawings.getAdapter() == null)
      _lvDrawings.setAdapter(new DrawingsListFileSystemEntryAdapter(getApplicationContext(), _setThumbnailHandler,
                                                                    _folderData));
    else
      ((DrawingsListFileSystemEntryAdapter)_lvDrawings.getAdapter()).reloadData();

    // The count includes both folders and drawings. At zero, the message replaces the list.
    if(_lvDrawings.getCount()==0){
      _tvEmptyFolder.setText(AndroidPlatformServices.localize("folderIsEmpty"));
      _tvEmptyFolder.setVisibility(View.VISIBLE);
      _lvDrawings.setVisibility(View.GONE);  
    } else {
      _tvEmptyFolder.setVisibility(View.GONE);
      _lvDrawings.setVisibility(View.VISIBLE);
    }

    initHeader(_lvDrawings.getCount());
    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

    // The old listener is destroyed before a new one is made, so only one listener per instance
    // delivers callbacks.
    if (_drawingsActivityListener != null)
      _drawingsActivityListener.destroy();

    _drawingsActivityListener = new DrawingsActivityListener(this);

    if (_lvDrawings != null) {
      int childCount = _lvDrawings.getChildCount();
      for (int i = 0; i < childCount; i++) {
        _lvDrawings.getChildAt(i).setBackgroundResource(R.drawable.drawings_cell_gradient);
      }
    }

    // The button catches up with a sync that started or stopped while this activity was in the
    // background.
    updateSyncButtonState(jniSyncState(), false);

    // Called both here and at the end of entriesChanged, once the list has been filled.
    NAndroidAppManager.getInstance().showDrawingsFinished();

  }

  @Override
  protected void onPause() {
    super.onPause();

    opening = false;

    _lvDrawings.destroyDrawingCache();
    // The listener is created in onResume, which the lifecycle runs before any onPause.
    _drawingsActivityListener.removeListeners();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onBackPressed() {
    // The root folder is identified by type 0, id 0 and an empty path, the same defaults onCreate
    // falls back to.
    FileSystemEntryIdData rootFolder = new FileSystemEntryIdData(0, 0, "");

    // At the root, back sends the task to the background rather than finishing the last folder
    // screen. In a subfolder, finishing returns to the parent folder's instance.
    if (_folderData.equals(rootFolder))
      this.moveTaskToBack(true);
    else
      finish();
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // The menu is cleared first, so repeated calls to prepare it do not stack duplicate items.
    menu.clear();

    getMenuInflater().inflate(R.menu.main_menu, menu);

    // Localize the different menu items
    for (int i = 0; i < menu.size(); i++) {
      MenuItem item = menu.getItem(i);
      // The titles in the menu resource are localization keys, replaced here by the localized
      // text.
      item.setTitle(AndroidPlatformServices.localize(item.getTitle().toString()));
    }

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    switch (item.getItemId()) {

    case R.id.main_menu_help:
      NAndroidAppManager.getInstance().showHelp();
      break;

    case R.id.main_menu_social:
      NAndroidAppManager.getInstance().showSocial();
      break;

    case R.id.main_menu_settings:
      startActivity(new Intent(this, SettingsActivity.class));
      break;

    case R.id.main_menu_signout:
      startActivity(new Intent(this, SignoutActivity.class));
      break;

    default:
      return super.onOptionsItemSelected(item);
    }

    return true;
  }

  /**
   * Handles thumbnail messages whose obj is a SetThumbnailMessage. Cell views are tagged with
   * their entry data, so findViewWithTag finds the cell currently showing that entry.
   */
  private class SetThumbnailHandler extends Handler {

    private ListView _lv;

    public SetThumbnailHandler(ListView lv) {
      super();
      _lv = lv;
    }

    @Override
    public void handleMessage(Message msg) {
      final SetThumbnailMessage refreshEntryMsg = (SetThumbnailMessage)msg.obj;
      runOnUiThread(new Runnable() {
        public void run() {
          DrawingsListCellView thumbnailView = (DrawingsListCellView)_lv.findViewWithTag(refreshEntryMsg.entryData);
          // A null view means no visible cell shows the entry, for example after it was scrolled
          // away, so the image is dropped.
          if (thumbnailView != null)
            thumbnailView.setDrawingImage(refreshEntryMsg.thumbnail);
        }
      });
    }
  }

  /**
   * The check against _syncState runs on the calling thread before any post. Passing true defers
   * the view change with runOnUiThread, as the sync callbacks do.
   */
  private void updateSyncButtonState(final int newState, boolean uiThreadNeeded) {
    if (newState != _syncState) {
      if (uiThreadNeeded) {
        runOnUiThread(new Runnable() {
          public void run() {
            doUpdateSyncButtonState(newState);
          }
        });
      }
      else
        doUpdateSyncButtonState(newState);
    }
  }

  private void doUpdateSyncButtonState(int newState) {
    switch (newState) {
    case VT_SYNC_STATE_STARTING:
      _btnSync.setText(AndroidPlatformServices.localize("starting") + "...");
      _btnSync.setEnabled(false);
      break;
    case VT_SYNC_STATE_SYNCING:
      _btnSync.setText(AndroidPlatformServices.localize("stopSync"));
      _btnSync.setEnabled(true);
      break;
    case VT_SYNC_STATE_STOPPING:
      _btnSync.setText(AndroidPlatformServices.localize("stopping") + "...");
      _btnSync.setEnabled(false);
      break;
    case VT_SYNC_STATE_STOPPED:
    default:
      _btnSync.setText(AndroidPlatformServices.localize("sync"));
      _btnSync.setEnabled(true);
      break;
    }

    // The state is recorded after the button changes, so each later update compares against what
    // is on screen. An unknown value shows the stopped label but is still stored as given.
    _syncState = newState;
  }

  /**
   * Keeps only entries whose parent folder id equals _folderData, in their original order. An
   * empty array gives an empty list.
   */
  private List<FileSystemEntryData> getFolderEntries(FileSystemEntryData[] entries) {
    ArrayList<FileSystemEntryData> fEntries = new ArrayList<FileSystemEntryData>();

    for (FileSystemEntryData entry : entries) {
      if (entry.getParentFolderEntryId().equals(_folderData))
        fEntries.add(entry);
    }

    return fEntries;
  }

  private void startFolderActivity(FolderEntryData folderData) {
    Intent folderIntent = new Intent(DrawingsActivity.this, DrawingsActivity.class);
    FileSystemEntryIdData entryId = folderData.getFileSystemEntryIdData();
    folderIntent.putExtra(EXTRAS_FOLDER_TYPE, entryId.getEntryType());
    folderIntent.putExtra(EXTRAS_FOLDER_ENTRY_ID, entryId.getId());
    folderIntent.putExtra(EXTRAS_FOLDER_PATH, entryId.getPath());
    folderIntent.putExtra(EXTRAS_FOLDER_NAME, folderData.getName());

    startActivity(folderIntent);
  }

  /**
   * Called on the UI thread, so the check and the set of opening cannot interleave with another
   * tap. The open itself runs on a new thread.
   */
  private void startViewerActivity(final DrawingEntryData drawingData) {
    if (!opening) {
      opening = true;

      new Thread(new Runnable() {
        public void run() {
          int result = NAndroidAppManager.getInstance().openDrawing(drawingData);
          // On success the flag stays true, blocking further opens until onResume or onPause
          // clears it. On conflict or any other result it becomes false.
          opening = (result == VT_OPEN_DRAWING_RESULT_SUCCESS);
          if (result == VT_OPEN_DRAWING_RESULT_CONFLICT) {
            displayOfflineConflict(drawingData);
          }
        }
      }).start();
    }
  }
  
  /**
   * The drawing waiting on the offline conflict dialog. It is set before the dialog is posted and
   * cleared by whichever button or cancel handles it.
   */
  private DrawingEntryData conflictPendingData;
  
  private OnCancelListener cancelListener = new OnCancelListener() {

    @Override
    public void onCancel(DialogInterface dialog) {
      dialog.dismiss();
      // Cancelling leaves opening false, as the worker set it when it received the conflict
      // result.
      conflictPendingData = null;
    }
  };
  
  private OnClickListener downloadClicked = new OnClickListener() {

    @Override
    public void onClick(DialogInterface dialog, int which) {
      dialog.dismiss();

      opening = true;
      // The entry is copied to a local before the field is cleared below, so the worker thread
      // still opens the right drawing.
      final DrawingEntryData finalData = conflictPendingData;
      new Thread(new Runnable() {

        public void run() {
          // The offline version is stored first, then the drawing is opened with false. "Not now"
          // opens it with true and stores nothing.
          NAndroidAppManager.getInstance().storeOfflineVersionOnTimeline(finalData);
          NAndroidAppManager.getInstance().directOpenDrawing(finalData, false);
        }
      }).start();
      conflictPendingData = null;
    }

  };
  
  private OnClickListener notNowClicked = new OnClickListener() {

    @Override
    public void onClick(DialogInterface dialog, int which) {

      dialog.dismiss();

      opening = true;
      final DrawingEntryData finalData = conflictPendingData;
      new Thread(new Runnable() {
        public void run() {
          NAndroidAppManager.getInstance().directOpenDrawing(finalData, true);
        }
      }).start();

      conflictPendingData = null;
    }

  };
  
  private void displayOfflineConflict(final DrawingEntryData drawingData) {
    conflictPendingData = drawingData;
    
    final Activity activity = this;

    // The worker thread calls this, so the dialog is built and shown on the UI thread.
    runOnUiThread(new Runnable() {
      public void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(AndroidPlatformServices.localize("offlineConflictMsg"));

        builder.setPositiveButton(AndroidPlatformServices.localize("download"), downloadClicked);

        builder.setNegativeButton(AndroidPlatformServices.localize("notNow"), notNowClicked);

        builder.setOnCancelListener(cancelListener);

        AlertDialog dlg = builder.create();
        dlg.show();
      }
    });

  }

  private OnClickListener syncOn3G = new OnClickListener() {

    @Override
    public void onClick(DialogInterface dialog, int which) {
      dialog.dismiss();
      // Let the sync proceed
      new Thread(new Runnable() {
        public void run() {
          NAndroidAppManager.getInstance().display3GWarningResponse(true);
        }
      }).start();

    }
  };

  private OnClickListener dontSync = new OnClickListener() {

    @Override
    public void onClick(DialogInterface dialog, int which) {
      dialog.dismiss();

      // Declining puts the button straight back in the stopped state, before the refusal is
      // reported to the app manager.
      updateSyncButtonState(VT_SYNC_STATE_STOPPED, false);

      // Report that the sync was declined
      new Thread(new Runnable() {
        public void run() {
          NAndroidAppManager.getInstance().display3GWarningResponse(false);
        }
      }).start();

    }
  };
  
  
  /**
   * Example: with 5 drawings, every "%d" in the localized message becomes "5". The dialog cannot
   * be cancelled, so one of the two buttons always reports a response. Unlike the other callbacks,
   * this one builds the dialog directly without posting to the UI thread.
   */
  @Override
  public void display3GWarning(int drawingsCount) {

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(AndroidPlatformServices.localize("ThreeGSyncWarning").replace("%d", String.valueOf(drawingsCount)));
    builder.setPositiveButton(AndroidPlatformServices.localize("download"), syncOn3G);
    builder.setNegativeButton(AndroidPlatformServices.localize("notNow"), dontSync);
    builder.setCancelable(false);

    AlertDialog dlg = builder.create();
    dlg.show();
  }
  
  
  // Callbacks from the drawings activity listener

  @Override
  public void invokeEntriesChanged() {
    // Posts the rebuild to the UI thread, because entriesChanged replaces the adapter and changes
    // view visibility.
    runOnUiThread(new Runnable() {
      public void run() {
        entriesChanged();
      }
    });
  }

  /**
   * A new adapter is built for the current folder. The title and the empty-folder message use the
   * filtered entry count computed above.
   */
  private void entriesChanged() {
    // Fetches every file system entry from the app manager and keeps this folder's entries for the
    // count and the empty check. The new adapter is built from _folderData separately.
    FileSystemEntryData[] entries = NAndroidAppManager.getInstance().getFileSystemEntries();
    List<FileSystemEntryData> folderEntries = getFolderEntries(entries);

    _lvDrawings.setAdapter(new DrawingsListFileSystemEntryAdapter(getApplicationContext(), _setThumbnailHandler,
                                                                  _folderData));
    setDrawingTitle(folderEntries.size());
    // As on resume, an empty folder shows the message in place of the list.
    _tvEmptyFolder.setText(AndroidPlatformServices.localize("folderIsEmpty"));
    _tvEmptyFolder.setVisibility(folderEntries.isEmpty() ? View.VISIBLE : View.GONE);
    _lvDrawings.setVisibility(folderEntries.isEmpty() ? View.GONE : View.VISIBLE);
    NAndroidAppManager.getInstance().showDrawingsFinished();

  }

  @Override
  public void displayOfflineAvailabilityForDrawingEntry(DrawingEntryData entry) {
    // The callback's entry is a separate object, so the matching instance held by the adapter is
    // looked up by id and updated in place.
    final DrawingEntryData targetEntry = getEntryFromListView(entry);

    if (targetEntry != null) {
      targetEntry.setOfflineAvailability(entry);

      // The download date is shown only after the download completes. Before that, only the stored
      // availability changes.
      if (targetEntry.downloadCompleted()) {

        runOnUiThread(new Runnable() {
          public void run() {
            DrawingsListCellView thumbnailView = (DrawingsListCellView)_lvDrawings.findViewWithTag(targetEntry);
            if (thumbnailView != null)
              thumbnailView.setDownloadCompletionDate(targetEntry.downloadedDate());
          }
        });
      }
    }
  }

  
  public void syncStarted() {
    updateSyncButtonState(VT_SYNC_STATE_SYNCING, true);
  }
  
  public void syncStopped() {
    updateSyncButtonState(VT_SYNC_STATE_STOPPED, true);
  }
  
  /**
   * Example: progress 0.456 becomes 45 and 1.0 becomes 100. The value is stored on the adapter's
   * entry so a cell drawn later shows it too.
   */
  public void setDrawingDownloadProgress(DrawingEntryData entry, float progress) { 
    final DrawingEntryData targetEntry = getEntryFromListView(entry);

    if (targetEntry != null) {
      // Round progress down to the nearest whole percentage
      final int prog = (int)(progress*100);
      targetEntry.setDownloadProgress(prog);

      runOnUiThread(new Runnable() {
        public void run() {
          DrawingsListCellView thumbnailView = (DrawingsListCellView)_lvDrawings.findViewWithTag(targetEntry);
          if (thumbnailView != null)
            thumbnailView.setDownloadProgress(prog);
        }
      });
    }
  }
  
  public void handleThumbnailLoaded(DrawingEntryData entry, AndroidImage thumbnail) {
    
    // If the thumbnail doesn't belong to the current folder, do nothing
    if(!entry.getParentFolderEntryId().equals(_folderData)) {
      return;
    }
    
    final DrawingEntryData targetEntry = getEntryFromListView(entry);
    
    if(targetEntry != null) {
      // The thumbnail is kept on the entry even when no bitmap can be generated from it.
      targetEntry.setThumbnail(thumbnail);
      
      final Bitmap thumbnailBmp = thumbnail.generateBitmap();
      
      if(thumbnailBmp != null) {
        // The drawable is built before posting, so the UI thread only swaps the image.
        final BitmapDrawable thumbnailDrawable = new BitmapDrawable(thumbnailBmp);
        
        runOnUiThread(new Runnable() {
          public void run() {
            DrawingsListCellView thumbnailView = (DrawingsListCellView)_lvDrawings.findViewWithTag(targetEntry);
            if (thumbnailView != null)
              thumbnailView.setDrawingImage(thumbnailDrawable);
          }
        });
      }
    }
  }
  
  /**
   * Scans the current adapter's entries in order, skips folders, and returns the first drawing
   * whose id equals the given entry's id. It returns null when there is no adapter or no match.
   */
  private DrawingEntryData getEntryFromListView(DrawingEntryData entry) {
    DrawingsListFileSystemEntryAdapter adapter = (DrawingsListFileSystemEntryAdapter)_lvDrawings.getAdapter();
    
    if(adapter != null) {
    
      List<FileSystemEntryData> currEntries = adapter.entries();
      FileSystemEntryIdData entryId = entry.getFileSystemEntryIdData();     
      
      for (int i = 0; i < currEntries.size(); i++) {
        FileSystemEntryData currEntry = currEntries.get(i);
        
        if(currEntry instanceof DrawingEntryData) {
          if(currEntry.getFileSystemEntryIdData().equals(entryId)) {
            return (DrawingEntryData)currEntry;
          }
        }
      }  
    }
    
    return null;
  }
 
  
  /**
   * Implemented in native code. The value jniSyncState returns is compared with the VT_SYNC_STATE
   * constants above.
   */
  private native void jniDisplayNoConnection();

  private native boolean jniOfflineMode();

  private native boolean jniLocalStorageEnabled();

  private native int jniSyncState();

  private native void jniSyncFileSystem();

  private native void jniStopSyncing();
  
}
