/*
 * Exercises the drawing viewer's tools by sending synthetic touch events to its drawing view, then
 * reading back the vertex buffers the core fills through setVertexBuffers. The finger helpers
 * share _time so each event is later than the last, and lines hands fresh buffers to the viewer
 * before every read, so _lines and _colors reflect the state at the latest call. X values in
 * _lines are in GL units, where a shift of d pixels is 2·d/width. Other results come from visible
 * views found by walking the view tree: knobs, tool-data labels, hints and toolbar buttons. The
 * last test covers saving markup into the account's copy and the conflict prompt on another
 * device.
 */
package com.evrinex.autocadws;

import static com.evrinex.autocadws.AccountsTest.account;
import static com.evrinex.autocadws.AccountsTest.await;
import static com.evrinex.autocadws.AccountsTest.signIn;
import static com.evrinex.autocadws.StartupTest.text;
import static com.evrinex.autocadws.ViewerTest.event;
import static com.evrinex.autocadws.ViewerTest.framePoint;
import static com.evrinex.autocadws.ViewerTest.SITE;
import static com.evrinex.autocadws.ViewerTest.openCell;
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
import com.evrinex.autocadws.platform.app.drawing.tools.ToolDataTextView;
import com.evrinex.autocadws.platform.app.drawing.tools.ToolKnobView;
import com.evrinex.autocadws.platform.app.drawings.DrawingsActivity;
import com.evrinex.autocadws.platform.app.text.TextEditorActivity;
import com.evrinex.autocadws.platform.services.AndroidPlatformServices;
import com.evrinex.autocadws.platform.services.graphics.GLSurfaceDrawingView;
import com.evrinex.autocadws.stubs.AppHost;
import com.evrinex.autocadws.stubs.Device;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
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
	/**
	 * Line floats the empty drawing's frame takes; a line adds 4 (two x,y points), a rectangle 16.
	 */
	private static final int FRAME = 16;

	/**
	 * Line vertices from the latest lines call; read positions only after calling it.
	 */
	private FloatBuffer _lines;
	/**
	 * Colours from the latest lines call, 4 bytes for each point.
	 */
	private ByteBuffer _colors;
	/**
	 * Time of the last event finger sent.
	 */
	private long _time;

	/** The number of line floats the core hands to GL: the frame's 16, then the shapes'. */
	private int lines(DrawingActivity viewer)
	{
		// New direct buffers in native order on every call, as GL buffers need; 40000 bytes hold
		// 10000 floats.
		_lines = ByteBuffer.allocateDirect(40000).order(ByteOrder.nativeOrder()).asFloatBuffer();
		_colors = ByteBuffer.allocateDirect(20000).order(ByteOrder.nativeOrder());
		// Duplicates share content with the originals; element 0 of the result is the line-float
		// count.
		return viewer.setVertexBuffers(_lines, _colors, _lines.duplicate(), _colors.duplicate())[0];
	}

	/** A finger's event on the drawing view, each a little later than the last, recycled once delivered as the system does. */
	private void finger(DrawingActivity viewer, int action, float x, float y)
	{
		// Each event is at least 30 ms after the last and never behind the clock, so no two events
		// share a time even when the test clock stands still.
		_time = Math.max(_time + 30, SystemClock.uptimeMillis());
		MotionEvent event = event(_time, _time, action, new float[][] {{x, y}});
		viewer.getDrawingView().dispatchTouchEvent(event);
		// The viewer must not keep the event after dispatch, since it is recycled here.
		event.recycle();
	}

	private void tap(Device device, DrawingActivity viewer, float x, float y) throws Exception
	{
		finger(viewer, MotionEvent.ACTION_DOWN, x, y);
		finger(viewer, MotionEvent.ACTION_UP, x, y);
		device.settle();
	}

	/** Down, five moves to (x1, y1), and up unless the finger is held there. */
	private void drag(Device device, DrawingActivity viewer, boolean held, float x0, float y0, float x1, float y1) throws Exception
	{
		finger(viewer, MotionEvent.ACTION_DOWN, x0, y0);
		// Five equal steps: from x 60 to 160 the moves land at 80, 100, 120, 140 and 160.
		for (int i = 1; i <= 5; i++)
			finger(viewer, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5);
		// held leaves the finger down so the test can check the tool mid-drag and send its own UP.
		if (!held)
			finger(viewer, MotionEvent.ACTION_UP, x1, y1);
		device.settle();
	}

	private void drag(Device device, DrawingActivity viewer, float x0, float y0, float x1, float y1) throws Exception
	{
		drag(device, viewer, false, x0, y0, x1, y1);
	}

	/**
	 * Settles after each click so the menu one click opens is laid out before the next, as with
	 * the Draw button before its Line button.
	 */
	private static void click(Device device, Activity viewer, int... ids) throws Exception
	{
		for (int id : ids)
		{
			viewer.findViewById(id).performClick();
			device.settle();
		}
	}

	private static byte[] read(File file)
	{
		try
		{
			return Files.readAllBytes(file.toPath());
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	private static <T extends View> List<T> views(View root, Class<T> type)
	{
		List<T> found = new ArrayList<>();
		// Only visible views count, so hidden knobs and toolbars are skipped; the root is checked
		// before its children.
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
		// Context-menu views that also match ToolKnobView are removed, so only point knobs are
		// counted.
		knobs.removeAll(views(viewer.getDrawingView(), ToolContextMenuView.class));
		return knobs.size();
	}

	private static boolean shown(Activity activity, int id)
	{
		View view = activity.findViewById(id);
		// isShown also needs every ancestor visible, so a button in a hidden toolbar reads false.
		return view != null && view.isShown();
	}

	private static String hint(DrawingActivity viewer)
	{
		// "" stands for no hint, so a hidden hint compares equal to the empty string.
		return viewer.findViewById(R.id.hintText).isShown() ? text(viewer, R.id.hintText) : "";
	}

	@Test
	public void eachDrawAndMarkupToolAddsItsShapeByDragOrTapsWithKnobsToolDataAndHints() throws Exception
	{
		Device device = new Device();
		DrawingActivity viewer = opened(device, account());
		View view = viewer.getDrawingView();
		// A newly opened drawing holds only the frame, so undo starts disabled.
		assertEquals(FRAME, lines(viewer));
		assertFalse(viewer.findViewById(R.id.mainUndoButton).isEnabled());

		// a quick drag draws a line as long as the drag, its length shown along it while drawing
		click(device, viewer, R.id.mainDrawButton, R.id.drawLineButton);
		assertEquals(viewer.getString(R.string.tapToFirstPoint), hint(viewer));
		// Held drag 100 right and 50 down: the label's angle is atan2(50, 100) and its text the
		// length hypot(100, 50) to two decimals, 111.80.
		drag(device, viewer, true, 60, 150, 160, 200);
		List<ToolDataTextView> data = views(view, ToolDataTextView.class);
		assertEquals(1, data.size());
		assertEquals(Math.atan2(50, 100), data.get(0).getToolData().getAngle(), 0.001);
		assertEquals(String.format("%.2f", Math.hypot(100, 50)), data.get(0).getToolData().getFormatted());
		// Lifting commits the line: 4 more floats with an x span of 2·100/width, label and hint
		// gone, undo enabled.
		finger(viewer, MotionEvent.ACTION_UP, 160, 200);
		device.settle();
		assertEquals(FRAME + 4, lines(viewer));
		assertEquals(2 * 100f / view.getWidth(), _lines.get(FRAME + 2) - _lines.get(FRAME), 0.001);
		assertEquals(0, views(view, ToolDataTextView.class).size());
		assertEquals("", hint(viewer));
		assertTrue(viewer.findViewById(R.id.mainUndoButton).isEnabled());

		// with the tool done, a drag pans again
		float[] before = framePoint(viewer);
		ViewerTest.drag(device, view, 100, 300, 60, 40);
		await(device, () -> framePoint(viewer)[0] > before[0]);
		assertEquals(FRAME + 4, lines(viewer));

		// tap, tap
		click(device, viewer, R.id.mainDrawButton, R.id.drawLineButton);
		// The first tap fixes the start, marked by one knob; the second ends the line and removes
		// the knob.
		tap(device, viewer, 60, 150);
		assertEquals(viewer.getString(R.string.dragOrTapToEndPoint), hint(viewer));
		assertEquals(1, knobs(viewer));
		tap(device, viewer, 200, 150);
		assertEquals(FRAME + 8, lines(viewer));
		assertEquals(0, knobs(viewer));

		click(device, viewer, R.id.mainDrawButton, R.id.drawRectButton);
		drag(device, viewer, 60, 150, 160, 220);
		// A rectangle adds 16 floats: four sides of 4.
		assertEquals(FRAME + 8 + 16, lines(viewer));
		click(device, viewer, R.id.mainDrawButton, R.id.drawCircleButton);
		drag(device, viewer, 150, 250, 180, 250);
		// A circle adds 96 floats, 24 segments of 4.
		assertEquals(FRAME + 8 + 16 + 96, lines(viewer));
		click(device, viewer, R.id.mainMarkupButton, R.id.markupCloudButton);
		int count = lines(viewer);
		drag(device, viewer, 20, 300, 120, 360);
		// A cloud's float count depends on its arcs, so only more than a rectangle's 16 is
		// checked.
		assertTrue(lines(viewer) > count + 16);

		// a polyline takes points until Done in its context menu
		click(device, viewer, R.id.mainDrawButton, R.id.drawPolylineButton);
		count = lines(viewer);
		// Three taps leave three knobs and a single Done view; Done adds 8 floats, the two
		// segments between three points.
		tap(device, viewer, 30, 130);
		tap(device, viewer, 90, 140);
		tap(device, viewer, 150, 130);
		assertEquals(viewer.getString(R.string.specifyNextPoint), hint(viewer));
		assertEquals(3, knobs(viewer));
		List<ToolContextMenuView> done = views(view, ToolContextMenuView.class);
		assertEquals(1, done.size());
		done.get(0).performClick();
		device.settle();
		assertEquals(count + 8, lines(viewer));

		// the markup brush takes a held finger's stroke, a stroke at a time until the pencil's Done
		click(device, viewer, R.id.mainMarkupButton, R.id.markupPencilButton);
		count = lines(viewer);
		// Down, then five moves give five segments of 4 floats each; the UP at the last point adds
		// none and the tool stays until pencilDoneButton.
		finger(viewer, MotionEvent.ACTION_DOWN, 200, 200);
		device.settle();
		for (int i = 1; i <= 5; i++)
			finger(viewer, MotionEvent.ACTION_MOVE, 200 + 12 * i, 200 + 8 * i);
		finger(viewer, MotionEvent.ACTION_UP, 260, 240);
		device.settle();
		assertEquals(count + 5 * 4, lines(viewer));
		assertEquals(viewer.getString(R.string.dragToDrawFreeline), hint(viewer));
		click(device, viewer, R.id.pencilDoneButton);
		assertFalse(viewer.inTool());

		// a finger that runs on onto the toolbar ends the line where it left the drawing
		click(device, viewer, R.id.mainDrawButton, R.id.drawLineButton);
		count = lines(viewer);
		finger(viewer, MotionEvent.ACTION_DOWN, 60, 160);
		finger(viewer, MotionEvent.ACTION_MOVE, 120, 160);
		// Near the bottom edge the finger is over the toolbar; the line still adds 4 floats with a
		// 60-pixel span, from 60 to 120, the last point inside the drawing.
		finger(viewer, MotionEvent.ACTION_MOVE, 200, view.getHeight() - 2);
		finger(viewer, MotionEvent.ACTION_UP, 200, view.getHeight() - 2);
		device.settle();
		assertEquals(count + 4, lines(viewer));
		assertEquals(2 * 60f / view.getWidth(), _lines.get(count + 2) - _lines.get(count), 0.001);
		assertFalse(viewer.inTool());

		// a tool picked while the last one's hint fades out shows its own
		click(device, viewer, R.id.mainDrawButton, R.id.drawLineButton);
		tap(device, viewer, 60, 150);
		// No settle between the finishing tap and the next pick, so the old hint is still fading
		// when the tool is chosen again, and the new hint must win.
		finger(viewer, MotionEvent.ACTION_DOWN, 200, 150);
		finger(viewer, MotionEvent.ACTION_UP, 200, 150);
		viewer.findViewById(R.id.mainDrawButton).performClick();
		viewer.findViewById(R.id.drawLineButton).performClick();
		device.settle();
		assertEquals(viewer.getString(R.string.tapToFirstPoint), hint(viewer));
	}

	@Test
	public void measureShowsTheDistanceWhileDraggingAndATapClosesIt() throws Exception
	{
		Device device = new Device();
		DrawingActivity viewer = opened(device, account());
		click(device, viewer, R.id.mainDrawButton, R.id.drawMeasureButton);
		assertEquals(viewer.getString(R.string.tapToFirstPoint), hint(viewer));
		// Down at (50,150) and a move to (80,190) span 30 by 40, so the result reads 50.00 before
		// the finger lifts.
		finger(viewer, MotionEvent.ACTION_DOWN, 50, 150);
		finger(viewer, MotionEvent.ACTION_MOVE, 80, 190);
		device.settle();
		assertEquals("50.00", text(viewer, R.id.measure_lblMeasureResult));
		finger(viewer, MotionEvent.ACTION_UP, 80, 190);
		device.settle();
		assertTrue(viewer.findViewById(R.id.measure_lblMeasureResult).isShown());
		assertEquals(viewer.getString(R.string.tapToCloseMeasureTool), hint(viewer));

		// measuring adds nothing to the drawing
		tap(device, viewer, 150, 300);
		assertFalse(viewer.findViewById(R.id.measure_lblMeasureResult).isShown());
		assertFalse(viewer.inTool());
		assertEquals(FRAME, lines(viewer));
	}

	private static void typeAndDone(Device device, String text) throws Exception
	{
		// Placing text opens the editor on top; the Done editor action commits what was typed.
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
		assertEquals(viewer.getString(R.string.tapToInsertionPoint), hint(viewer));
		tap(device, viewer, 60, 200);
		typeAndDone(device, "Gate");
		// The placed text adds 4 floats; await polls because they appear only after the editor
		// closes.
		await(device, () -> lines(viewer) == FRAME + 4);
		assertEquals(viewer, device.top());

		// the text editor's Back cancels
		click(device, viewer, R.id.mainDrawButton, R.id.drawTextButton);
		tap(device, viewer, 60, 300);
		// Back in the editor places nothing: the count stays FRAME + 4.
		device.top().onBackPressed();
		device.settle();
		assertEquals(FRAME + 4, lines(viewer));

		// a double tap on the text edits it
		View view = viewer.getDrawingView();
		long now = SystemClock.uptimeMillis();
		// Two taps 100 ms apart, each held 30 ms, at (70,200) on the text placed at (60,200), form
		// a double tap.
		for (int i = 0; i < 2; i++)
		{
			view.dispatchTouchEvent(event(now + i * 100, now + i * 100, MotionEvent.ACTION_DOWN, new float[][] {{70, 200}}));
			view.dispatchTouchEvent(event(now + i * 100, now + i * 100 + 30, MotionEvent.ACTION_UP, new float[][] {{70, 200}}));
			// a frame: the edit toolbar the first tap shows is laid out
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		}
		Activity editor = device.settle();
		assertEquals("Gate", ((EditText) editor.findViewById(R.id.textEditor_txtEditor)).getText().toString());
		// The editor opens with the current text; "Main gate" is 9 characters, so the check wants
		// a baseline over 0.7 of 2·8·9/width, 8 pixels a character with some slack.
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
		drag(device, viewer, 60, 200, 160, 200);
		// The line's start x in GL units, the reference for the move check.
		float x0 = lines(viewer) > 0 ? _lines.get(FRAME) : 0;

		// A tap on the line's middle selects it and shows the edit toolbar, without the text
		// button for a line.
		tap(device, viewer, 110, 200);
		assertTrue(shown(viewer, R.id.editMoveButton));
		assertFalse(shown(viewer, R.id.editTextButton));
		click(device, viewer, R.id.editMoveButton);
		assertEquals(viewer.getString(R.string.tapToBasePoint), hint(viewer));
		// The move drags 30 pixels right, so the start shifts by 2·30/width.
		drag(device, viewer, 110, 200, 140, 200);
		lines(viewer);
		assertEquals(x0 + 2 * 30f / viewer.getDrawingView().getWidth(), _lines.get(FRAME), 0.01);

		click(device, viewer, R.id.editScaleButton);
		lines(viewer);
		float length = _lines.get(FRAME + 2) - _lines.get(FRAME);
		// This drag doubles the line's length.
		drag(device, viewer, 190, 200, 240, 200);
		lines(viewer);
		assertEquals(2 * length, _lines.get(FRAME + 2) - _lines.get(FRAME), 0.01);
		// from the middle, where the line was tapped, the factor grows with the drag
		click(device, viewer, R.id.editScaleButton);
		drag(device, viewer, 141, 200, 191, 200);
		lines(viewer);
		float scaled = _lines.get(FRAME + 2) - _lines.get(FRAME);
		assertTrue(scaled > 2 * length && scaled < 6 * 2 * length);

		click(device, viewer, R.id.editRotateButton);
		// After the rotation both ends share an x: the line stands vertical.
		drag(device, viewer, 240, 200, 140, 300);
		lines(viewer);
		assertEquals(_lines.get(FRAME), _lines.get(FRAME + 2), 0.01);

		// the original stays, its copy moves with the drag
		click(device, viewer, R.id.editCopyButton);
		// After a copy the buffer holds 8 floats past the frame: the original unchanged at FRAME,
		// the copy at FRAME + 4 shifted by 2·60/width.
		float x = _lines.get(FRAME);
		drag(device, viewer, 140, 200, 200, 200);
		assertEquals(FRAME + 8, lines(viewer));
		assertEquals(x, _lines.get(FRAME), 0.001);
		assertEquals(x + 2 * 60f / viewer.getDrawingView().getWidth(), _lines.get(FRAME + 4), 0.01);
		// Erase removes the selected copy and hides the toolbar, leaving the original's 4 floats.
		click(device, viewer, R.id.editEraseButton);
		assertEquals(FRAME + 4, lines(viewer));
		assertFalse(shown(viewer, R.id.editMoveButton));

		tap(device, viewer, 140, 200);
		assertTrue(shown(viewer, R.id.editMoveButton));
		click(device, viewer, R.id.editDeselectButton);
		assertFalse(shown(viewer, R.id.editMoveButton));
	}

	@Test
	public void multiselectAddsUpToThirtyShapes() throws Exception
	{
		Device device = new Device();
		DrawingActivity viewer = opened(device, account());
		// two columns of lines, clear of the zoom buttons and the toolbars
		for (int i = 0; i < 31; i++)
		{
			// 31 lines, one past the selection limit: i/16 picks a column 80 pixels apart, i%16 a
			// row 18 apart, so i = 17 runs from (250,38) to (320,38).
			viewer.findViewById(R.id.mainDrawButton).performClick();
			viewer.findViewById(R.id.drawLineButton).performClick();
			finger(viewer, MotionEvent.ACTION_DOWN, 170 + i / 16 * 80, 20 + i % 16 * 18);
			finger(viewer, MotionEvent.ACTION_MOVE, 240 + i / 16 * 80, 20 + i % 16 * 18);
			finger(viewer, MotionEvent.ACTION_UP, 240 + i / 16 * 80, 20 + i % 16 * 18);
		}
		click(device, viewer, R.id.mainSelectButton);
		assertTrue(viewer.getCanMultiselect());
		for (int i = 0; i < 31; i++)
		{
			// Each tap hits a line's middle (205 lies between 170 and 240) and adds it; the 31st
			// exceeds the limit and raises the toast.
			finger(viewer, MotionEvent.ACTION_DOWN, 205 + i / 16 * 80, 20 + i % 16 * 18);
			finger(viewer, MotionEvent.ACTION_UP, 205 + i / 16 * 80, 20 + i % 16 * 18);
			// a frame: the edit toolbar the first tap shows is laid out
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		}
		device.settle();
		assertEquals(AndroidPlatformServices.localize("selectionLimit30Objects"), ShadowToast.getTextOfLatestToast());
		// Erasing the 30 selected lines leaves one: FRAME + 4.
		click(device, viewer, R.id.editEraseButton);
		assertEquals(FRAME + 4, lines(viewer));
	}

	@Test
	public void undoAndRedoStepBackAndForthWithTheButtonsEnabledAccordingly() throws Exception
	{
		Device device = new Device();
		DrawingActivity viewer = opened(device, account());
		click(device, viewer, R.id.mainDrawButton, R.id.drawLineButton);
		drag(device, viewer, 60, 150, 160, 150);
		// Undo empties the drawing and enables redo; redo restores the line and disables itself
		// again.
		click(device, viewer, R.id.mainUndoButton);
		assertEquals(FRAME, lines(viewer));
		assertFalse(viewer.findViewById(R.id.mainUndoButton).isEnabled());
		assertTrue(viewer.findViewById(R.id.mainRedoButton).isEnabled());
		click(device, viewer, R.id.mainRedoButton);
		assertEquals(FRAME + 4, lines(viewer));
		assertTrue(viewer.findViewById(R.id.mainUndoButton).isEnabled());
		assertFalse(viewer.findViewById(R.id.mainRedoButton).isEnabled());

		// A new shape after an undo clears redo.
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
		drag(device, viewer, 60, 200, 160, 200);
		lines(viewer);
		// At 4 colour bytes a point, FRAME * 2 is the line's first colour: RGBA blue, fully
		// opaque.
		assertArrayEquals(new byte[] {0, 0, (byte) 255, (byte) 255}, new byte[] {_colors.get(FRAME * 2), _colors.get(FRAME * 2 + 1), _colors.get(FRAME * 2 + 2), _colors.get(FRAME * 2 + 3)});

		// the tool snapshot and the magnifier get the line's pixels
		viewer.performRenderOnTool();
		Bitmap snapshot = null;
		// The snapshot is the ImageView bitmap wider than 200 pixels; its pixel at the line's
		// (110,200) must be opaque blue in ARGB.
		for (ImageView image : views(viewer.getDrawingView(), ImageView.class))
			if (image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() > 200)
				snapshot = ((BitmapDrawable) image.getDrawable()).getBitmap();
		assertEquals(0xFF0000FF, snapshot.getPixel(110, 200));
		GLSurfaceDrawingView gl = viewer.getDrawingView().getDrawingGlView();
		// GL's y runs upward, so view y 200 becomes height − 200 plus the screen offset; the
		// buffer is 118 by 118, and the index picks row 58, column 59.
		viewer.renderMagnifier(110, gl.getHeight() - 200 + gl.getScreenYOffset(), 118);
		// the centre, where the line runs: GL's rows go upwards
		assertEquals(0xFF0000FF, gl.getMagnifierBuffer()[58 * 118 + 59]);

		click(device, viewer, R.id.mainViewModeButton, R.id.viewModeGrayscaleButton);
		// Grayscale selects colour table 1, and the line's red and blue bytes then match.
		assertEquals(1, viewer.ctbIndex());
		lines(viewer);
		assertEquals(_colors.get(FRAME * 2), _colors.get(FRAME * 2 + 2));

		click(device, viewer, R.id.mainLayoutButton);
		// Model comes first and starts checked; picking Layout1 closes the list, and reopening
		// shows it checked.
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
	public void theMarkupIsSavedWithTheDrawingAsItChangesShownOnReopenOrAsksWhenTheAccountsCopyMovedOn() throws Exception
	{
		String email = account();
		Device device = new Device();
		DrawingActivity viewer = opened(device, email);
		// The account's copy of the drawing on the stub host; SITE holds the bytes it started
		// with.
		File site = new File(AppHost.drawings().files(email), "Site.dwg");
		click(device, viewer, R.id.mainDrawButton, R.id.drawLineButton);
		drag(device, viewer, 60, 200, 160, 200);
		click(device, viewer, R.id.mainDrawButton, R.id.drawRectButton);
		drag(device, viewer, 60, 250, 160, 300);
		// ISO-8859-1 maps each byte to one char, so substring(SITE.length) starts right after the
		// drawing's original bytes.
		shadowOf(viewer).clickMenuItem(R.id.save);
		// before Back, the account's copy holds the drawing's bytes, then a line a shape and the trailer
		await(device, () -> site.length() > SITE.length && new String(read(site), StandardCharsets.ISO_8859_1).substring(SITE.length).split("\n").length == 3);
		assertArrayEquals(SITE, Arrays.copyOf(read(site), SITE.length));
		viewer.onBackPressed();
		await(device, () -> device.top() instanceof DrawingsActivity);
		DrawingActivity again = openCell(device, device.top(), "Site.dwg");
		// Reopening shows the line and rectangle again: FRAME + 4 + 16.
		assertEquals(FRAME + 4 + 16, lines(again));
		again.onBackPressed();
		await(device, () -> device.top() instanceof DrawingsActivity);

		// on another device, signed in as the same user; a change made online meanwhile asks
		Device other = new Device();
		again = openCell(other, signIn(other, email), "Site.dwg");
		assertEquals(FRAME + 4 + 16, lines(again));
		// Overwriting the host's copy while this device has the drawing open makes the later save
		// a conflict.
		Files.write(site.toPath(), "AC1027 changed by someone else".getBytes());
		click(other, again, R.id.mainDrawButton, R.id.drawLineButton);
		drag(other, again, 60, 200, 160, 200);
		again.onBackPressed();
		await(other, () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(AndroidPlatformServices.localize("offlineConflictMsg"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The negative button keeps the host's version, so the file still holds the other bytes.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		await(other, () -> other.top() instanceof DrawingsActivity);
		assertArrayEquals("AC1027 changed by someone else".getBytes(), Files.readAllBytes(site.toPath()));
	}
}
