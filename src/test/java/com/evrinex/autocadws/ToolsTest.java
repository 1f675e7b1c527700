package com.evrinex.autocadws;

import static com.evrinex.autocadws.AccountsTest.account;
import static com.evrinex.autocadws.AccountsTest.await;
import static com.evrinex.autocadws.StartupTest.text;
import static com.evrinex.autocadws.ViewerTest.event;
import static com.evrinex.autocadws.ViewerTest.opened;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.evrinex.autocadws.platform.app.drawing.DrawingActivity;
import com.evrinex.autocadws.platform.app.drawing.tools.ToolContextMenuView;
import com.evrinex.autocadws.platform.app.drawing.tools.ToolKnobView;
import com.evrinex.autocadws.platform.app.drawing.tools.Tools;
import com.evrinex.autocadws.platform.app.drawings.DrawingsActivity;
import com.evrinex.autocadws.platform.app.text.TextEditorActivity;
import com.evrinex.autocadws.platform.services.AndroidPlatformServices;
import com.evrinex.autocadws.platform.services.graphics.GLSurfaceDrawingView;
import com.evrinex.autocadws.stubs.AppHost;
import com.evrinex.autocadws.stubs.Device;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J15 viewer tools, and the save on close (J14). */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest
{
	private static final int FRAME = 16;

	private FloatBuffer _lines;
	private ByteBuffer _colors;

	/** The number of line floats the core hands to GL: the frame's 16, then the shapes'. */
	private int lines(DrawingActivity viewer)
	{
		_lines = ByteBuffer.allocateDirect(40000).order(ByteOrder.nativeOrder()).asFloatBuffer();
		_colors = ByteBuffer.allocateDirect(20000).order(ByteOrder.nativeOrder());
		return viewer.setVertexBuffers(_lines, _colors, _lines.duplicate(), _colors.duplicate())[0];
	}

	private static void tap(Device device, DrawingActivity viewer, float x, float y) throws Exception
	{
		viewer.handleTapDown(x, y);
		viewer.handleTapUp(x, y);
		device.settle();
	}

	/** What the gesture handler does once a tool holds the touch: down, moves, up. */
	private static void drag(Device device, DrawingActivity viewer, float x0, float y0, float x1, float y1) throws Exception
	{
		viewer.handleTapDown(x0, y0);
		for (int i = 1; i <= 5; i++)
			viewer.handleTapMove(x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5);
		viewer.handleTapUp(x1, y1);
		device.settle();
	}

	private static void click(Device device, Activity viewer, int... ids) throws Exception
	{
		for (int id : ids)
		{
			viewer.findViewById(id).performClick();
			device.settle();
		}
	}

	private static <T extends View> List<T> views(View root, Class<T> type)
	{
		List<T> found = new ArrayList<>();
		if (type.isInstance(root) && root.getVisibility() == View.VISIBLE)
			found.add(type.cast(root));
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				found.addAll(views(((ViewGroup) root).getChildAt(i), type));
		return found;
	}

	private static int knobs(DrawingActivity viewer)
	{
		List<ToolKnobView> knobs = views(viewer.getDrawingView(), ToolKnobView.class);
		knobs.removeAll(views(viewer.getDrawingView(), ToolContextMenuView.class));
		return knobs.size();
	}

	private static boolean shown(Activity activity, int id)
	{
		View view = activity.findViewById(id);
		return view != null && view.isShown();
	}

	private static String hint(DrawingActivity viewer)
	{
		return viewer.findViewById(R.id.hintText).isShown() ? text(viewer, R.id.hintText) : "";
	}

	@Test
	public void eachDrawAndMarkupToolAddsItsShapeWithKnobsAndHintsOnTheWay() throws Exception
	{
		Device device = new Device();
		DrawingActivity viewer = opened(device, account());
		assertEquals(FRAME, lines(viewer));
		assertFalse(viewer.findViewById(R.id.mainUndoButton).isEnabled());

		click(device, viewer, R.id.mainDrawButton, R.id.drawLineButton);
		assertEquals("Drag, or tap the first point", hint(viewer));
		tap(device, viewer, 60, 100);
		assertEquals("Tap to set the second point", hint(viewer));
		assertEquals(1, knobs(viewer));
		tap(device, viewer, 200, 100);
		assertEquals(FRAME + 4, lines(viewer));
		assertEquals(0, knobs(viewer));
		assertEquals("", hint(viewer));
		assertTrue(viewer.findViewById(R.id.mainUndoButton).isEnabled());

		click(device, viewer, R.id.mainDrawButton, R.id.drawRectButton);
		drag(device, viewer, 60, 150, 160, 220);
		assertEquals(FRAME + 4 + 16, lines(viewer));
		click(device, viewer, R.id.mainDrawButton, R.id.drawCircleButton);
		drag(device, viewer, 150, 250, 180, 250);
		assertEquals(FRAME + 4 + 16 + 96, lines(viewer));
		click(device, viewer, R.id.mainMarkupButton, R.id.markupCloudButton);
		int before = lines(viewer);
		drag(device, viewer, 20, 300, 120, 360);
		assertTrue(lines(viewer) > before + 16);

		// a polyline takes points until Done in its context menu
		click(device, viewer, R.id.mainDrawButton, R.id.drawPolylineButton);
		before = lines(viewer);
		tap(device, viewer, 30, 30);
		tap(device, viewer, 90, 40);
		tap(device, viewer, 150, 30);
		assertEquals("Tap to add a point, or Done to finish", hint(viewer));
		assertEquals(3, knobs(viewer));
		List<ToolContextMenuView> done = views(viewer.getDrawingView(), ToolContextMenuView.class);
		assertEquals(1, done.size());
		done.get(0).performClick();
		device.settle();
		assertEquals(before + 8, lines(viewer));

		// the markup brush draws a line a stroke at a time until the pencil's Done
		click(device, viewer, R.id.mainMarkupButton, R.id.markupPencilButton);
		before = lines(viewer);
		drag(device, viewer, 200, 300, 260, 340);
		assertEquals(before + 5 * 4, lines(viewer));
		assertEquals("Drag to draw", hint(viewer));
		click(device, viewer, R.id.pencilDoneButton);
		assertFalse(viewer.inTool());
	}

	@Test
	public void measureShowsTheDistanceAndTheToolDataWhileDrawing() throws Exception
	{
		Device device = new Device();
		DrawingActivity viewer = opened(device, account());
		click(device, viewer, R.id.mainDrawButton, R.id.drawMeasureButton);
		assertEquals("Drag, or tap two points to measure", hint(viewer));
		viewer.handleTapDown(50, 100);
		viewer.handleTapMove(80, 140);
		device.settle();
		assertEquals("50.00", text(viewer, R.id.measure_lblMeasureResult));
		viewer.handleTapUp(80, 140);
		device.settle();
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.measure_lblMeasureResult).getVisibility());

		// measuring adds nothing to the drawing
		click(device, viewer, R.id.mainDrawButton, R.id.drawLineButton);
		assertFalse(viewer.findViewById(R.id.measure_lblMeasureResult).isShown());
		assertEquals(FRAME, lines(viewer));
	}

	private static void typeAndDone(Device device, String text) throws Exception
	{
		Activity editor = device.top();
		assertTrue(editor instanceof TextEditorActivity);
		EditText field = editor.findViewById(R.id.textEditor_txtEditor);
		field.setText(text);
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		device.settle();
	}

	@Test
	public void textToolsAskForTextAndPlaceItAndADoubleTapEditsItInPlace() throws Exception
	{
		Device device = new Device();
		DrawingActivity viewer = opened(device, account());
		click(device, viewer, R.id.mainMarkupButton, R.id.markupTextButton);
		assertEquals("Tap where the text goes", hint(viewer));
		tap(device, viewer, 60, 200);
		typeAndDone(device, "Gate");
		await(device, () -> lines(viewer) == FRAME + 4);
		assertEquals(viewer, device.top());

		// the text editor's Back cancels
		click(device, viewer, R.id.mainDrawButton, R.id.drawTextButton);
		tap(device, viewer, 60, 300);
		device.top().onBackPressed();
		device.settle();
		assertEquals(FRAME + 4, lines(viewer));

		// a double tap on the text edits it
		View view = viewer.getDrawingView();
		long now = SystemClock.uptimeMillis();
		for (int i = 0; i < 2; i++)
		{
			view.dispatchTouchEvent(event(now + i * 100, now + i * 100, MotionEvent.ACTION_DOWN, new float[][] {{70, 200}}));
			view.dispatchTouchEvent(event(now + i * 100, now + i * 100 + 30, MotionEvent.ACTION_UP, new float[][] {{70, 200}}));
			// a frame: the edit toolbar the first tap shows is laid out
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		}
		Activity editor = device.settle();
		assertEquals("Gate", ((EditText) editor.findViewById(R.id.textEditor_txtEditor)).getText().toString());
		typeAndDone(device, "Main gate");
		// the baseline follows the text's length: 8 a character
		await(device, () -> lines(viewer) == FRAME + 4 && _lines.get(FRAME + 2) - _lines.get(FRAME) > 0.7f * 2 * 8 * 9 / view.getWidth());
	}

	@Test
	public void selectShowsTheEditToolbarAndMoveScaleRotateCopyEraseAndDeselectApply() throws Exception
	{
		Device device = new Device();
		DrawingActivity viewer = opened(device, account());
		click(device, viewer, R.id.mainDrawButton, R.id.drawLineButton);
		drag(device, viewer, 60, 100, 160, 100);
		float x0 = lines(viewer) > 0 ? _lines.get(FRAME) : 0;

		tap(device, viewer, 110, 100);
		assertTrue(shown(viewer, R.id.editMoveButton));
		assertFalse(shown(viewer, R.id.editTextButton));
		click(device, viewer, R.id.editMoveButton);
		assertEquals("Drag to move the selection", hint(viewer));
		drag(device, viewer, 110, 100, 140, 100);
		lines(viewer);
		assertEquals(x0 + 2 * 30f / viewer.getDrawingView().getWidth(), _lines.get(FRAME), 0.01);

		click(device, viewer, R.id.editScaleButton);
		lines(viewer);
		float length = _lines.get(FRAME + 2) - _lines.get(FRAME);
		drag(device, viewer, 190, 100, 240, 100);
		lines(viewer);
		assertEquals(2 * length, _lines.get(FRAME + 2) - _lines.get(FRAME), 0.01);

		click(device, viewer, R.id.editRotateButton);
		drag(device, viewer, 240, 100, 140, 200);
		lines(viewer);
		assertEquals(_lines.get(FRAME), _lines.get(FRAME + 2), 0.01);

		click(device, viewer, R.id.editCopyButton);
		drag(device, viewer, 140, 100, 200, 100);
		assertEquals(FRAME + 8, lines(viewer));
		click(device, viewer, R.id.editEraseButton);
		assertEquals(FRAME + 4, lines(viewer));
		assertFalse(shown(viewer, R.id.editMoveButton));

		tap(device, viewer, 140, 100);
		assertTrue(shown(viewer, R.id.editMoveButton));
		click(device, viewer, R.id.editDeselectButton);
		assertFalse(shown(viewer, R.id.editMoveButton));
	}

	@Test
	public void multiselectAddsUpToThirtyShapes() throws Exception
	{
		Device device = new Device();
		DrawingActivity viewer = opened(device, account());
		for (int i = 0; i < 31; i++)
		{
			viewer.setTool(Tools.DRAW_LINE);
			viewer.handleTapDown(40, 30 + i * 12);
			viewer.handleTapMove(140, 30 + i * 12);
			viewer.handleTapUp(140, 30 + i * 12);
		}
		click(device, viewer, R.id.mainSelectButton);
		assertTrue(viewer.getCanMultiselect());
		for (int i = 0; i < 31; i++)
		{
			viewer.handleTapDown(90, 30 + i * 12);
			viewer.handleTapUp(90, 30 + i * 12);
		}
		device.settle();
		assertEquals(AndroidPlatformServices.localize("selectionLimit30Objects"), ShadowToast.getTextOfLatestToast());
		click(device, viewer, R.id.editEraseButton);
		assertEquals(FRAME + 4, lines(viewer));
	}

	@Test
	public void undoAndRedoStepBackAndForthWithTheButtonsEnabledAccordingly() throws Exception
	{
		Device device = new Device();
		DrawingActivity viewer = opened(device, account());
		click(device, viewer, R.id.mainDrawButton, R.id.drawLineButton);
		drag(device, viewer, 60, 100, 160, 100);
		click(device, viewer, R.id.mainUndoButton);
		assertEquals(FRAME, lines(viewer));
		assertFalse(viewer.findViewById(R.id.mainUndoButton).isEnabled());
		assertTrue(viewer.findViewById(R.id.mainRedoButton).isEnabled());
		click(device, viewer, R.id.mainRedoButton);
		assertEquals(FRAME + 4, lines(viewer));
		assertTrue(viewer.findViewById(R.id.mainUndoButton).isEnabled());
		assertFalse(viewer.findViewById(R.id.mainRedoButton).isEnabled());

		click(device, viewer, R.id.mainUndoButton, R.id.mainDrawButton, R.id.drawLineButton);
		drag(device, viewer, 60, 200, 160, 200);
		assertFalse(viewer.findViewById(R.id.mainRedoButton).isEnabled());
	}

	@Test
	public void coloursViewModeAndLayoutsSwitch() throws Exception
	{
		Device device = new Device();
		DrawingActivity viewer = opened(device, account());
		click(device, viewer, R.id.mainColorButton, R.id.colorBlueButton);
		click(device, viewer, R.id.mainDrawButton, R.id.drawLineButton);
		drag(device, viewer, 60, 100, 160, 100);
		lines(viewer);
		assertArrayEquals(new byte[] {0, 0, (byte) 255, (byte) 255}, new byte[] {_colors.get(FRAME * 2), _colors.get(FRAME * 2 + 1), _colors.get(FRAME * 2 + 2), _colors.get(FRAME * 2 + 3)});

		// the tool snapshot and the magnifier get the line's pixels
		viewer.performRenderOnTool();
		Bitmap snapshot = null;
		for (ImageView image : views(viewer.getDrawingView(), ImageView.class))
			if (image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() > 200)
				snapshot = ((BitmapDrawable) image.getDrawable()).getBitmap();
		assertEquals(0xFF0000FF, snapshot.getPixel(110, 100));
		GLSurfaceDrawingView gl = viewer.getDrawingView().getDrawingGlView();
		viewer.renderMagnifier(110, gl.getHeight() - 100 + gl.getScreenYOffset(), 118);
		// the centre, where the line runs: GL's rows go upwards
		assertEquals(0xFF0000FF, gl.getMagnifierBuffer()[58 * 118 + 59]);

		click(device, viewer, R.id.mainViewModeButton, R.id.viewModeGrayscaleButton);
		assertEquals(1, viewer.ctbIndex());
		lines(viewer);
		assertEquals(_colors.get(FRAME * 2), _colors.get(FRAME * 2 + 2));

		click(device, viewer, R.id.mainLayoutButton);
		AlertDialog layouts = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = layouts.getListView();
		assertEquals("Model", list.getAdapter().getItem(0));
		assertEquals("Layout1", list.getAdapter().getItem(1));
		assertEquals(0, list.getCheckedItemPosition());
		shadowOf(layouts).clickOnItem(1);
		await(device, () -> !layouts.isShowing());
		click(device, viewer, R.id.mainLayoutButton);
		assertEquals(1, ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());
	}

	@Test
	public void aChangedDrawingIsSavedOnCloseOrAsksWhenTheAccountsCopyMovedOn() throws Exception
	{
		String email = account();
		Device device = new Device();
		DrawingActivity viewer = opened(device, email);
		File site = new File(AppHost.drawings().files(email), "Site.dwg");
		long saved = site.lastModified();
		click(device, viewer, R.id.mainDrawButton, R.id.drawLineButton);
		drag(device, viewer, 60, 100, 160, 100);
		Thread.sleep(20);
		viewer.onBackPressed();
		await(device, () -> device.top() instanceof DrawingsActivity);
		assertTrue(site.lastModified() > saved);

		DrawingActivity again = opened(device, email);
		Files.write(site.toPath(), "AC1027 changed by someone else".getBytes());
		click(device, again, R.id.mainDrawButton, R.id.drawLineButton);
		drag(device, again, 60, 100, 160, 100);
		again.onBackPressed();
		await(device, () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(AndroidPlatformServices.localize("offlineConflictMsg"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		await(device, () -> device.top() instanceof DrawingsActivity);
		assertArrayEquals("AC1027 changed by someone else".getBytes(), Files.readAllBytes(site.toPath()));
	}
}
