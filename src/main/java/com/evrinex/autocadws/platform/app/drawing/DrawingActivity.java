/*
 * Runs the drawing screen: it hosts a DrawingView and forwards user actions and view events to
 * native code through the jni* methods, while the native side calls back into the public methods
 * to update the UI. onCreate copies the launch flags from the intent extras, and init() then
 * starts the native load on a worker thread, or only re-renders if the drawing was already
 * initialized. Callbacks that touch views go through runOnUiThread, so they can be called from any
 * thread; dialog answers and edit results go back to native on new threads. Closing is deferred:
 * backClicked only records the request until the first updateProgress sets allowClose, which
 * replays the close. inTool and toolFirstRender track the native tool's state across setTool, tap
 * handling and toolFinished.
 */
package com.evrinex.autocadws.platform.app.drawing;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import com.evrinex.autocadws.R;
import com.evrinex.autocadws.platform.app.ManagedActivity;
import com.evrinex.autocadws.platform.app.drawing.tools.Tools;
import com.evrinex.autocadws.platform.app.manager.NAndroidAppManager;
import com.evrinex.autocadws.platform.app.share.ShareActivity;
import com.evrinex.autocadws.platform.app.text.TextEditorActivity;
import com.evrinex.autocadws.platform.entries.DrawingEntryData;
import com.evrinex.autocadws.platform.entries.ToolHintData;
import com.evrinex.autocadws.platform.entries.ToolKnobData;
import com.evrinex.autocadws.platform.services.AndroidPlatformServices;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

/**
 * {@link ManagedActivity} used to display the main view (where the drawing is
 * located).
 */
public class DrawingActivity extends ManagedActivity {
	// keys used when creating an intent
	/** key for the data the drawing should be opened with */
	public static String EXT_DRAWING_DATA = "drawingData";

	/** key for the force offline flag */
	public static String EXT_FORCE_OFFLINE = "forceOffline";

	/** key for the sync clean flag */
	public static String EXT_SYNC_CLEAN = "syncClean";

	/** key for the animate flag */
	public static String EXT_ANIMATE = "animate";

	/** key for the flag that specifies whether the drawing can be shared */
	public static String EXT_CAN_SHARE = "canShare";

	/** key for the clean old flag */
	public static String EXT_CLEAN_OLD = "cleanOld";

	/** key for the flag that specifies whether the drawing was already initialized */
	public static String EXT_INITIALIZED = "initialized";

	// request codes for onActivityResult
	private static final int TEXT_EDITOR_RETURN_CODE = 0;

	private static int MAX_SELECTION_TOAST_DURATION = 1000;

	private static int COR_ID_VIEWMODE = 0;

	/**
	 * Saved-state key that onSaveInstanceState always writes as true; onCreate finding it true
	 * means the system recreated this activity, which sets destroying.
	 */
	private static String ISS_CREATED = "created";

	// activity status vars
	private boolean initialized;
	/**
	 * Set to true only in handleAllCommandsApplied, and never reset; until then the options menu
	 * stays empty.
	 */
	private boolean fullyLoaded;
	/**
	 * Passed to the native tool render as its backup argument; it is true until a tool render
	 * succeeds and is set back to true on every tap up.
	 */
	private boolean toolFirstRender;
	private boolean inFullScreen;
	/**
	 * False until the first updateProgress callback; while it is false, a back press is only
	 * recorded in closeRequested.
	 */
	private boolean allowClose;
	/**
	 * Pending back press recorded before closing was allowed; updateProgress clears it and calls
	 * backClicked again.
	 */
	private boolean closeRequested;
	/**
	 * Once true, further back presses return early, init does nothing and the menu gets no items.
	 */
	private boolean closing;
	/**
	 * Set only by setTool when the native tool is not SELECT or NO_TOOL, and cleared by
	 * toolFinished once the native tool is back to one of those; undoClicked re-renders the tool
	 * only while it is true.
	 */
	private boolean inTool;
	/**
	 * Guards selectLayoutClicked so that a second layouts dialog cannot be opened while one is
	 * showing.
	 */
	private boolean layoutsDialogOpen;
	/**
	 * True when the activity was recreated from saved state; onResume then forces the drawing
	 * closed, and backClicked closes even when allowClose is false.
	 */
	private boolean destroying;

	// activity data
	private DrawingEntryData entryData;
	/**
	 * Launch flags read from the intent in onCreate and passed as they are to jniInit.
	 */
	private boolean forceOffline;
	private boolean syncClean;
	private boolean cleanOld;
	private boolean animate;
	/**
	 * Read from EXT_CAN_SHARE; shareClicked shows a permission message instead of opening the
	 * share screen when it is false.
	 */
	private boolean canShare;

	/**
	 * Created in onCreate and used by nearly every method, so these methods assume onCreate has
	 * already run.
	 */
	private DrawingView _drawingView;

	/**
	 * The three sync-fail handlers dismiss the dialog and then answer native on a fresh thread,
	 * off the UI thread that runs the listener; only the Download button passes true.
	 */
	private OnCancelListener syncFailCancelListener = new OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			dialog.dismiss();

			new Thread(new Runnable() {

				@Override
				public void run() {
					jniSyncFailedResponse(false);
				}
			}).start();
		}
	};

	private OnClickListener syncFailDownloadClicked = new OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();

			new Thread(new Runnable() {

				@Override
				public void run() {
					jniSyncFailedResponse(true);
				}
			}).start();
		}
	};

	private OnClickListener syncFailNotNowClicked = new OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();

			new Thread(new Runnable() {

				@Override
				public void run() {
					jniSyncFailedResponse(false);
				}
			}).start();
		}
	};

	/**
	 * The offline-conflict handlers do not dismiss the dialog themselves, because an AlertDialog
	 * closes on a button click or a cancel. Only Download sends true to native.
	 */
	private OnCancelListener offlineConflictCancelListener = new OnCancelListener() {

		@Override
		public void onCancel(DialogInterface dialog) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					jniOfflineConflictOnOpenResponse(false);
				}
			}).start();
		}
	};

	private OnClickListener offlineConflictDownloadClicked = new OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					jniOfflineConflictOnOpenResponse(true);
				}
			}).start();
		}
	};

	private OnClickListener offlineConflictNotNowClicked = new OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					jniOfflineConflictOnOpenResponse(false);
				}
			}).start();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		destroying = false;

		// The saved-state marker is present only when the system is rebuilding an activity that
		// had already been created.
		if (savedInstanceState != null && savedInstanceState.containsKey(ISS_CREATED)
				&& savedInstanceState.getBoolean(ISS_CREATED)) {
			destroying = true;
		}

		// Each extra is read as a Boolean and unboxed, so the launching intent must carry every
		// one of these keys; a missing key gives null, and unboxing it throws.
		initialized = (Boolean) getIntent().getExtras().get(EXT_INITIALIZED);
		entryData = (DrawingEntryData) getIntent().getExtras().get(EXT_DRAWING_DATA);
		forceOffline = (Boolean) getIntent().getExtras().get(EXT_FORCE_OFFLINE);
		syncClean = (Boolean) getIntent().getExtras().get(EXT_SYNC_CLEAN);
		cleanOld = (Boolean) getIntent().getExtras().get(EXT_CLEAN_OLD);
		animate = (Boolean) getIntent().getExtras().get(EXT_ANIMATE);
		canShare = (Boolean) getIntent().getExtras().get(EXT_CAN_SHARE);

		// The view gets this activity as its context and is installed as the whole content view.
		_drawingView = new DrawingView(this);

		setContentView(_drawingView);

		// These flags start from a fixed state on every creation, even when the system recreates
		// the activity.
		toolFirstRender = true;
		inFullScreen = false;
		allowClose = false;
		closeRequested = false;
		closing = false;
		inTool = false;
		layoutsDialogOpen = false;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Lets the orientation follow the device again. onConfigurationChanged handles a rotation
		// by resizing the drawing content.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

		// the activity was recreated by the system, the drawing has to be closed
		if (destroying) {
			backClicked();
			_drawingView.closeRequested();

			Toast.makeText(this, AndroidPlatformServices.localize("drawingMustBeReopened"), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared and rebuilt on each prepare, so its items appear only while the
		// drawing is fully loaded and not closing.
		menu.clear();
		super.onPrepareOptionsMenu(menu);

		if (fullyLoaded && !closing) {
			// adding the applicable menu items
			getMenuInflater().inflate(R.menu.drawing_menu, menu);

			for (int i = 0; i < menu.size(); i++) {
				MenuItem item = menu.getItem(i);
				// The titles in the menu resource are used as localization keys, and each one is
				// replaced by its localized string.
				item.setTitle(AndroidPlatformServices.localize(item.getTitle().toString()));
			}

			return true;
		}

		return true;
	}

	/**
	 * Delete the currently selected shapes in the viewport.
	 */
	public void deleteSelectedShapes() {
		jniDeleteSelectedShapes();
	}

	/**
	 * Sets the current active tool on the C++ level.
	 * 
	 * @param toolId
	 *            the id of the tool (see {@link Tools})
	 */
	public void setTool(int toolId) {
		jniSetTool(toolId);

		// The native current tool is checked after the switch, so inTool becomes true only when
		// native really changed to a tool that is not a default tool; this method never clears it.
		if (!inDefaultTool()) {
			inTool = true;
		}
	}

	/**
	 * Set the current color for the selected tool.
	 * 
	 * @param colorId
	 *            id of color
	 * @return the result reported by the native tool
	 */
	public boolean setToolColor(int colorId) {
		return jniSetToolColor(colorId);
	}

	/**
	 * @return id of the current active tool (see {@link Tools})
	 */
	public int currentToolId() {
		return jniCurrentToolId();
	}

	/**
	 * @return the tap count of the current tool
	 */
	public int currentToolTapCount() {
		return jniCurrentToolTapCount();
	}

	/**
	 * Used to change multi/single selection mode.
	 * 
	 * @param val
	 *            true if multiple shapes can be selected at a time, false if only one is allowed
	 */
	public void setCanMultiselect(boolean val) {
		jniSetCanMultiselect(val);
	}

	/**
	 * @return true if multiselection mode is currently on, false otherwise
	 */
	public boolean getCanMultiselect() {
		return jniGetCanMultiselect();
	}

	/**
	 * Deselects the currently selected shapes.
	 */
	public void deselectClicked() {
		jniDeselect();
	}

	/**
	 * Called when the maximum shape selection has been reached.
	 */
	public void maxSelectionReached() {
		// Posts the toast to the UI thread, so native code can report the selection limit from any
		// thread.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				displaySelectionLimitObjects();
			}
		});
	}

	private void displaySelectionLimitObjects() {
		Toast.makeText(this, AndroidPlatformServices.localize("selectionLimit30Objects"), Toast.LENGTH_SHORT).show();

	}

	/**
	 * Shows the edit toolbar on a drawing activity.
	 */
	public void showEditToolbar() {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				_drawingView.getToolbarView().showEditToolbar();
			}
		});

	}

	/**
	 * Hides the edit toolbar on a drawing activity.
	 */
	public void hideEditToolbar() {

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				_drawingView.getToolbarView().hideEditToolbar();
			}
		});
	}

	/**
	 * Shows the edit text button on the edit toolbar.
	 */
	public void showEditTextButton() {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				_drawingView.getToolbarView().showEditTextButton();
			}
		});
	}

	/**
	 * Hides the edit text button on the edit toolbar.
	 */
	public void hideEditTextButton() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				_drawingView.getToolbarView().hideEditTextButton();
			}
		});
	}

	/*
	 * Handles the clicked action bar item.
	 *
	 * @param item the clicked menu item
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean opt;

		// Save, share and full screen are consumed here, and any other item goes to the
		// superclass.
		switch (item.getItemId()) {
		case R.id.save:
			saveClicked();
			opt = true;
			break;
		case R.id.share:
			shareClicked();
			opt = true;
			break;
		case R.id.fullscreen:
			toggleFullScreen();
			opt = true;
			break;
		default:
			opt = super.onOptionsItemSelected(item);
			break;
		}

		return opt;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// The drawing content size is reset before a new layout is requested, so the layout pass
		// uses the new screen size.
		_drawingView.resetDrawingContentSize();
		_drawingView.requestLayout();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Marks the saved state so that onCreate can tell a system recreation from a fresh launch.
		outState.putBoolean(ISS_CREATED, true);
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Native is told about the close only when the activity is really finishing, not when it
		// is merely stopped in the background.
		if (isFinishing()) {
			jniBeforeClose();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The view's timers are cancelled before native teardown, so no timer fires into destroyed
		// native state.
		_drawingView.cancelTimers();
		jniOnDestroy();
	}

	public void saveClicked() {
		Toast.makeText(this, AndroidPlatformServices.localize("saving") + "...", Toast.LENGTH_SHORT).show();
	}

	public void shareClicked() {
		if (!canShare) {
			NAndroidAppManager.getInstance().showMessage(
					AndroidPlatformServices.localize("youDontHaveSharePermission"));
		} else {
			// The share screen is started through the app manager rather than with startActivity
			// on this activity.
			NAndroidAppManager.getInstance().startActivity(new Intent(DrawingActivity.this, ShareActivity.class), false);
		}
	}

	public void undoClicked() {
		jniUndo();
		// After an undo, an active tool is rendered again so that its overlay matches the restored
		// drawing.
		if (inTool) {
			performRenderOnTool();
		}
	}

	public void redoClicked() {
		jniRedo();
	}

	/**
	 * Sets the default tool.
	 */
	public void setDefaultTool() {
		jniSetDefaultTool();
	}

	/**
	 * Finishes the current tool.
	 */
	public void finishCurrentTool() {
		jniFinishCurrentTool();
	}

	public void setCtbIndex(int ctbIndex) {
		// A full tool render is marked before the plot style index changes; the true argument is
		// the native finished flag.
		_drawingView.markFullRenderInTool();
		jniSetCtbIndex(ctbIndex, true);
	}

	public int ctbIndex() {
		return jniCtbIndex();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only an OK result from the text editor is handled. The perform-edit flag chooses between
		// finishing and canceling the edit, and the same callback pointer goes back to native,
		// defaulting to 0 when it is missing.
		if (requestCode == TEXT_EDITOR_RETURN_CODE && resultCode == RESULT_OK) {
			final int callbackPointer = data.getIntExtra(TextEditorActivity.EXT_CALLBACK_POINTER, 0);
			final boolean performEdit = data.getBooleanExtra(TextEditorActivity.EXT_PERFORM_EDIT, false);
			final String text = data.getStringExtra(TextEditorActivity.EXT_TEXT);

			new Thread(new Runnable() {
				@Override
				public void run() {
					if (performEdit) {
						jniEditFinished(callbackPointer, text);
					} else {
						jniEditCanceled(callbackPointer);
					}
				}
			}).start();
		}
	}

	@Override
	public void onBackPressed() {
		// The tool preview is hidden first so it does not stay on screen while the close is
		// deferred or in progress.
		_drawingView.hideToolPreview();
		backClicked();
	}

	private void backClicked() {
		// Makes repeated back presses harmless once a close has started.
		if (closing) {
			return;
		}

		if (_drawingView != null) {
			_drawingView.closeRequested();
		}

		// closing is deferred until loading progress allows it
		if (allowClose || destroying) {
			closing = true;

			new Thread(new Runnable() {
				@Override
				public void run() {
					jniBackClicked();
				}
			}).start();
		} else {
			closeRequested = true;
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// Passes the system's low-memory signal on to the native side.
		jniHandleLowMemoryAlert();
	}

	// measure tool callbacks

	public void distanceMeasureToolChanged(int x, int y, String distance) {
		// Unlike distanceMeasureToolHide, this calls the view directly, without runOnUiThread.
		_drawingView.showMeasureTool(x, y, distance);
	}

	public void distanceMeasureToolHide() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				_drawingView.hideMeasureTool();
			}
		});
	}

	// native callbacks

	/**
	 * Prompts the user to enter a text string.
	 * 
	 * @param multiLine
	 *            true if the string should also accept new lines, false otherwise
	 * @param callbackPointer
	 *            pointer to the object that should receive the inputted string
	 * @param oldText
	 *            the text to be displayed by default
	 */
	public void showTextEditorActivity(boolean multiLine, int callbackPointer, String oldText) {
		// The native callback pointer travels through the editor intent and comes back in
		// onActivityResult under the same key.
		Intent intent = new Intent(this, TextEditorActivity.class);
		intent.putExtra(TextEditorActivity.EXT_MULTILINE, multiLine);
		intent.putExtra(TextEditorActivity.EXT_CALLBACK_POINTER, callbackPointer);
		intent.putExtra(TextEditorActivity.EXT_TEXT, oldText);
		startActivityForResult(intent, TEXT_EDITOR_RETURN_CODE);
	}

	public void actionsStackChanged() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// update the undo and redo button status
				_drawingView.getToolbarView().updateButtons();
			}

		});
	}

	/**
	 * Display a dialog that has a list of all the drawing layouts and allows the user to choose which one is displayed.
	 */
	public void selectLayoutClicked() {
		// The flag is cleared again by a cancel or after a layout is applied on the worker thread.
		if (layoutsDialogOpen) {
			return;
		}

		layoutsDialogOpen = true;

		// The native layout names fill the list, and the native selected index is shown as the
		// checked item.
		String[] layouts = (String[]) jniGetLayouts();
		int selected = jniGetSelectedLayoutIndex();

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(AndroidPlatformServices.localize("selectLayout"));
		builder.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				layoutsDialogOpen = false;
			}
		});
		builder.setSingleChoiceItems(layouts, selected, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int item) {
				// Picking a layout clears the sticky toolbar, turns off tool rendering and sets
				// the new layout on a worker thread, and only then dismisses the dialog and
				// releases the guard.
				new Thread(new Runnable() {

					@Override
					public void run() {
						_drawingView.getToolbarView().clearStickyToolbar();
						_drawingView.getDrawingGlView().setToolRendering(false);
						jniSetLayout(item, false);
						dialog.dismiss();

						layoutsDialogOpen = false;
					}
				}).start();
			}
		});

		AlertDialog layoutDialog = builder.create();
		layoutDialog.show();
	}

	public void toggleFullScreen() {
		if (inFullScreen) {
			// The window flag is switched first, and then the view is told the new state so it can
			// adjust its own layout.
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		inFullScreen = !inFullScreen;
		_drawingView.setFullScreen(inFullScreen);
	}

	public void init() {
		// For example, the first call on a fresh launch sets initialized in the field and in the
		// intent extras, which onCreate reads back, and starts jniInit; later calls take the else
		// branch.
		if (!initialized) {
			// No native load is started once a close is underway or for a recreated activity.
			if (closing || destroying) {
				return;
			}

			initialized = true;
			getIntent().putExtra(EXT_INITIALIZED, true);

			new Thread(new Runnable() {

				@Override
				public void run() {
					jniInit(entryData, forceOffline, cleanOld, animate, syncClean);
				}
			}).start();
		} else {
			// already initialized earlier, only render the viewer again
			new Thread(new Runnable() {

				@Override
				public void run() {
					markFullRenderInTool();
					jniPerformRenderOnViewer();
				}
			}).start();
		}
	}

	public DrawingView getDrawingView() {
		return _drawingView;
	}

	public boolean viewerRenderingInitialized() {
		return jniViewerRenderingInitialized();
	}

	public boolean toolRequiresMagnification() {
		return jniToolRequiresMagnification();
	}

	public boolean isFullyLoaded() {
		return fullyLoaded;
	}

	public void closeActivity() {
		finish();
	}

	public void copyImageBuffers(int[] textureIds) {
		jniCopyImageBuffers(textureIds);
	}

	public void renderViewer() {
		// Holds the GL view's monitor during the native viewer render, so the render cannot
		// overlap other blocks synchronized on that same view.
		synchronized (_drawingView.getDrawingGlView()) {
			jniPerformRenderOnViewer();
		}
	}

	public boolean editPermissions() {
		return jniEditPermissions();
	}

	public boolean canUndo() {
		return jniCanUndo();
	}

	public boolean canRedo() {
		return jniCanRedo();
	}

	public boolean inTool() {
		return inTool;
	}

	public boolean canShare() {
		return canShare;
	}

	public boolean getClosing() {
		return closing;
	}

	public boolean inFullScreen() {
		return inFullScreen;
	}

	public boolean shouldEditInPlace(double wpX, double wpY) {
		return jniShouldEditInPlace(wpX, wpY);
	}

	public String getDrawingName() {
		return entryData.getName();
	}

	public void copySelectionImage(int[] selectionBitmap, int position, int length) {
		jniCopySelectionImage(selectionBitmap, position, length);
	}

	public void invokeGLRender(boolean toolRender) {
		// Nothing is rendered while the gesture handler reports a transform in progress.
		if (!_drawingView.getGestureHandler().isXforming()) {

			// The painting flag is cleared on the UI thread, while the render request below is
			// made on the calling thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					_drawingView.setPainting(false);
				}
			});

			if (toolRender) {
				_drawingView.getDrawingGlView().markFullRenderInTool();
			}

			_drawingView.getDrawingGlView().invokeRequestRender();
		}
	}

	public void refreshToolView() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Native returns an Object array, and the cast succeeds only if that array was
				// created with the ToolKnobData element type.
				ToolKnobData[] items = (ToolKnobData[]) jniGetToolKnobs();
				boolean displayToolContextMenu = jniShouldDisplayToolContextMenu();

				_drawingView.refreshToolView(items, displayToolContextMenu);
			}
		});
	}

	public void refreshToolDataView() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ToolHintData toolExtraData = (ToolHintData) jniGetToolHintData();

				_drawingView.refreshToolDataView(toolExtraData);
			}
		});
	}

	public void clearToolView() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// A null knob array with no context menu clears the tool view.
				_drawingView.refreshToolView(null, false);
			}
		});
	}

	public void toolFinished() {
		// back in the default tool, so no tool is active anymore
		if (inDefaultTool()) {
			inTool = false;
		}

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				_drawingView.resetToolbars();
			}
		});
	}

	/**
	 * Checks if the current tool is a default tool.
	 * 
	 * @return true if the current tool is either SELECT or NO_TOOL, false otherwise
	 */
	private boolean inDefaultTool() {
		// Asks native for the current tool id on each call rather than caching it.
		int toolId = currentToolId();
		return toolId == Tools.SELECT || toolId == Tools.NO_TOOL;
	}

	public void updateToolHint(final String msg) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				_drawingView.updateToolHint(msg);
			}

		});
	}

	public void backColorChanged(final int color) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				_drawingView.backColorChanged(color);
			}

		});
	}

	public void syncFailed() {
		// The activity is captured here because inside the Runnable, this refers to the Runnable
		// rather than to the activity.
		final DrawingActivity activity = this;
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// This dialog shares its message and button texts with offlineConflictOnOpen but
				// uses the sync-fail listeners, so the answer goes to jniSyncFailedResponse.
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);

				builder.setMessage(AndroidPlatformServices.localize("offlineConflictMsg"));
				builder.setPositiveButton(AndroidPlatformServices.localize("download"), syncFailDownloadClicked);
				builder.setNegativeButton(AndroidPlatformServices.localize("notNow"), syncFailNotNowClicked);
				builder.setOnCancelListener(syncFailCancelListener);

				AlertDialog dlg = builder.create();
				dlg.show();
			}

		});
	}

	public void offlineConflictOnOpen() {
		final DrawingActivity activity = this;
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);

				builder.setMessage(AndroidPlatformServices.localize("offlineConflictMsg"));
				builder.setPositiveButton(AndroidPlatformServices.localize("download"), offlineConflictDownloadClicked);
				builder.setNegativeButton(AndroidPlatformServices.localize("notNow"), offlineConflictNotNowClicked);
				builder.setOnCancelListener(offlineConflictCancelListener);

				AlertDialog dlg = builder.create();
				dlg.show();
			}
		});
	}

	public void updateProgress(final double progress) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// The first progress report allows closing from then on.
				if (!allowClose) {
					allowClose = true;
				}

				// A pending close takes priority, and the progress value of that call is not
				// shown.
				if (closeRequested) {
					closeRequested = false;
					backClicked();
				} else {
					_drawingView.updateProgress(progress);
				}
			}

		});
	}

	/**
	 * Copies the drawing vertex buffers and returns the lengths of the buffers.
	 */
	public int[] setVertexBuffers(FloatBuffer drawingLines, ByteBuffer drawingLineColors, FloatBuffer drawingPoints,
			ByteBuffer drawingPointColors) {
		// A fresh four-element array is handed to jniCopyBuffers as an output argument and
		// returned as native fills it; the typed buffers widen to Buffer for the native signature.
		int[] sizeInfos = new int[4];

		jniCopyBuffers(drawingLines, drawingLineColors, drawingPoints, drawingPointColors, sizeInfos);

		return sizeInfos;
	}

	public void handleAllCommandsApplied() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Runs on the UI thread, the same thread that reads fullyLoaded in
				// onPrepareOptionsMenu.
				fullyLoaded = true;
				_drawingView.drawingFullyLoaded();

				// switching back from fullscreen mode if it was active
				if (inFullScreen) {
					toggleFullScreen();
				}
			}
		});
	}

	public void disableScrolling() {
		_drawingView.getGestureHandler().disableScrolling();
	}

	public void enableScrolling() {
		_drawingView.getGestureHandler().enableScrolling();
	}

	public void markFullRenderInTool() {
		_drawingView.markFullRenderInTool();
	}

	/**
	 * Renders the current tool into the selection buffer and takes a snapshot for the tool when the render succeeded.
	 */
	public void performRenderOnTool() {
		// toolFirstRender goes to native as the backup flag: after the first successful render it
		// becomes false, and later renders pass false until the next tap up sets it back to true.
		boolean rendered = jniPerformRenderOnTool(toolFirstRender, _drawingView.getDrawingGlView()
				.getSelectionBuffer(), _drawingView.getImageMatrix());
		if (rendered) {
			toolFirstRender = false;

			_drawingView.snapshotForTool();
		}
	}

	/**
	 * Performs a render to the magnifier view.
	 * 
	 * @param x
	 *            x screen coordinate of the magnifier center
	 * @param y
	 *            y screen coordinate of the magnifier center
	 * @param size
	 *            size of the square magnifying zone
	 */
	public void renderMagnifier(int x, int y, int size) {
		// The center is converted to a top-left corner by integer division, for example x=200,
		// y=300, size=100 gives (150, 250); an odd size of 101 also subtracts 50.
		int cornerX = x - size / 2;
		int cornerY = y - size / 2;

		jniRenderMagnifier(_drawingView.getDrawingGlView().getMagnifierBuffer(), cornerX, cornerY, size, _drawingView
				.getDrawingGlView().getHeight(), _drawingView.getDrawingGlView().getScreenYOffset());
	}

	public void viewXformed(double viewZoom, double x, double y) {
		// The select tool is reset before native is given the new zoom and offset.
		jniResetSelectTool();
		jniViewXformed(viewZoom, x, y);
	}

	public void handleTapDown(double x, double y) {
		jniHandleTapDown(x, y);

		// A tool that restarts on tap up shows the view's snapshot during the press.
		if (jniToolRestartsUponTapUp()) {
			_drawingView.showSnapshot();
		}

		refreshToolView();
	}

	public void handleLongTapDown(final double x, final double y) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Both the tap-down handling and the tool render run on the UI thread, in that
				// order.
				handleTapDown(x, y);
				performRenderOnTool();
			}
		});
	}

	public void handleTapUp(double x, double y) {
		// The restart flag is read before the tap up is passed to native, so it reflects the tool
		// as it was during the press; it decides whether the snapshot is hidden or cleared.
		boolean toolRestarts = jniToolRestartsUponTapUp();

		jniHandleTapUp(x, y);

		if (toolRestarts) {
			_drawingView.hideSnapshot();
		} else {
			_drawingView.clearSnapshot();
		}

		// The next tool render after a tap up is treated as a first render again.
		toolFirstRender = true;

		refreshToolView();
	}

	public void handleTapMove(double x, double y) {
		jniHandleTapMove(x, y);
	}

	/**
	 * Native methods bound through JNI. Calls that return Object or Object[] are cast by their
	 * Java callers to the expected types.
	 */
	private native void jniInit(DrawingEntryData entryData, boolean forceOffline, boolean cleanOld, boolean animate,
			boolean syncClean);

	private native void jniOnDestroy();

	private native void jniPerformRenderOnViewer();

	private native void jniHandleLowMemoryAlert();

	private native boolean jniViewerRenderingInitialized();

	private native boolean jniToolRequiresMagnification();

	private native boolean jniEditPermissions();

	private native boolean jniCanUndo();

	private native boolean jniCanRedo();

	private native boolean jniShouldEditInPlace(double wpX, double wpY);

	private native int jniGetSelectionSize();

	private native Object[] jniGetToolKnobs();

	private native Object jniGetToolHintData();

	private native void jniSetCanMultiselect(boolean canMultiselect);

	private native void jniDeleteSelectedShapes();

	private native void jniSetTool(int newTool);

	private native boolean jniSetToolColor(int toolColor);

	private native int jniCurrentToolId();

	private native int jniCurrentToolTapCount();

	private native boolean jniToolRestartsUponTapUp();

	private native boolean jniShouldDisplayToolContextMenu();

	private native Object[] jniGetLayouts();

	private native int jniGetSelectedLayoutIndex();

	private native void jniCopyImageBuffers(int[] bufferInfos);

	private native void jniSetDefaultTool();

	private native void jniFinishCurrentTool();

	private native void jniSyncFailedResponse(boolean download);

	private native void jniOfflineConflictOnOpenResponse(boolean download);

	private native void jniSetCtbIndex(int index, boolean finished);

	private native int jniCtbIndex();

	private native boolean jniGetCanMultiselect();

	private native void jniCopyBuffers(Buffer drawingLines, Buffer drawingLineColors,
			Buffer drawingPoints, Buffer drawingPointColors, int[] bufferLengths);

	private native void jniDeselect();

	private native void jniEditFinished(int callBackPointer, String textResult);

	private native void jniEditCanceled(int callBackPointer);

	private native void jniCopySelectionImage(int[] selectionBuffer, int position, int length);

	private native void jniRenderMagnifier(int[] magnifierBuffer, int x, int y, int size, int screenHeight,
			int surfaceYOffset);

	/**
	 * The backup argument receives toolFirstRender, and the boolean result tells
	 * performRenderOnTool whether to take a tool snapshot.
	 */
	private native boolean jniPerformRenderOnTool(boolean backup, int[] selectionBuffer, float[] glRotationMatrix);

	private native void jniHandleTapDown(double x, double y);

	private native void jniHandleTapUp(double x, double y);

	private native void jniHandleTapMove(double x, double y);

	private native void jniViewXformed(double viewZoom, double x, double y);

	private native void jniBackClicked();

	private native void jniBeforeClose();

	private native void jniResetSelectTool();

	private native void jniSetLayout(int index, boolean setViewerLayout);

	private native void jniUndo();

	private native void jniRedo();
}
