package com.evrinex.autocadws;

import static com.evrinex.autocadws.AccountsTest.account;
import static com.evrinex.autocadws.AccountsTest.await;
import static com.evrinex.autocadws.AccountsTest.awaitToast;
import static com.evrinex.autocadws.DrawingsTest.cell;
import static com.evrinex.autocadws.AccountsTest.signIn;
import static com.evrinex.autocadws.DrawingsTest.tapCell;
import static com.evrinex.autocadws.StartupTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ZoomControls;

import com.evrinex.autocadws.platform.app.drawing.DrawingActivity;
import com.evrinex.autocadws.platform.app.drawings.DrawingsActivity;
import com.evrinex.autocadws.platform.app.manager.AlertDialogActivity;
import com.evrinex.autocadws.platform.app.share.ShareActivity;
import com.evrinex.autocadws.platform.services.AndroidPlatformServices;
import com.evrinex.autocadws.stubs.AppHost;
import com.evrinex.autocadws.stubs.Device;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J14 viewer, J16 viewer menu, J17 share. */
@RunWith(RobolectricTestRunner.class)
public class ViewerTest
{
	/**
	 * 200 × 1024 = 204800 bytes of 'x'. Every test's Site.dwg holds these bytes, and the local
	 * copy is later compared with them byte for byte.
	 */
	static final byte[] SITE = new byte[200 * 1024];

	static
	{
		Arrays.fill(SITE, (byte) 'x');
	}

	/** Signs in to a new account holding Site.dwg and opens it; returns the loaded viewer. */
	static DrawingActivity opened(Device device, String email) throws Exception
	{
		// The account's files folder sits under the host's data folder, named by the lowercased
		// email. AppHost.drawings() is null until AppHost.start() has run, so the host must
		// already be started.
		File files = AppHost.drawings().files(email);
		// The host only creates this folder when it handles a drawings request, so it may not
		// exist yet before sign-in.
		files.mkdirs();
		Files.write(new File(files, "Site.dwg").toPath(), SITE);
		// The file is written before signing in, so the first listing the app fetches already
		// includes it.
		return openCell(device, signIn(device, email), "Site.dwg");
	}

	/** Taps the drawing's cell in the list and returns the viewer once it has loaded. */
	static DrawingActivity openCell(Device device, Activity list, String name) throws Exception
	{
		tapCell(list, name);
		// Waiting only for a DrawingActivity on top could return a viewer that is still
		// downloading; isFullyLoaded makes callers see the finished drawing.
		await(device, () -> device.top() instanceof DrawingActivity && ((DrawingActivity) device.top()).isFullyLoaded());
		return (DrawingActivity) device.top();
	}

	/** The first point of the sheet's frame as the core hands it to GL. */
	static float[] framePoint(DrawingActivity viewer)
	{
		// Direct buffers in native byte order, as GL reads them. 4000 bytes hold 1000 floats.
		FloatBuffer lines = ByteBuffer.allocateDirect(4000).order(ByteOrder.nativeOrder()).asFloatBuffer();
		ByteBuffer colors = ByteBuffer.allocateDirect(2000).order(ByteOrder.nativeOrder());
		// The second pair passed here are duplicates, so they share storage with the first pair
		// but keep their own positions.
		int[] lengths = viewer.setVertexBuffers(lines, colors, lines.duplicate(), colors.duplicate());
		assertTrue(lengths[0] >= 16);
		// These are the x and y of the first vertex in GL's coordinates, where the view spans 2
		// units across and up.
		return new float[] {lines.get(0), lines.get(1)};
	}

	/**
	 * Builds one pointer per row of points, with id equal to its index, a finger tool, and
	 * pressure and size 1. The trailing arguments set meta state, buttons, device, edge flags,
	 * source and flags to 0, and both precisions to 1.
	 */
	static MotionEvent event(long down, long time, int action, float[][] points)
	{
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[points.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
		for (int i = 0; i < points.length; i++)
		{
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = points[i][0];
			coords[i].y = points[i][1];
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		return MotionEvent.obtain(down, time, action, points.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/** One finger from (x, y) by (dx, dy), in steps. */
	static void drag(Device device, View view, float x, float y, float dx, float dy) throws Exception
	{
		// Ten moves, 50 ms apart, each covering a tenth of the way. For dx = 60 they reach x+6,
		// x+12 and so on to x+60, and the up comes at 600 ms on the final point.
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(event(down, down, MotionEvent.ACTION_DOWN, new float[][] {{x, y}}));
		for (int i = 1; i <= 10; i++)
			view.dispatchTouchEvent(event(down, down + i * 50, MotionEvent.ACTION_MOVE, new float[][] {{x + dx * i / 10, y + dy * i / 10}}));
		view.dispatchTouchEvent(event(down, down + 600, MotionEvent.ACTION_UP, new float[][] {{x + dx, y + dy}}));
		device.settle();
	}

	/** Two fingers moving apart from a gap of 100 to 300 around (x, y). */
	static void pinch(Device device, View view, float x, float y) throws Exception
	{
		// The second finger goes down 20 ms in, tagged as pointer index 1. Each of the ten moves
		// widens the gap by 20, so the gap goes 120, 140 and on to 300. Pointer 1 then lifts at
		// 500 ms and pointer 0 at 520 ms.
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(event(down, down, MotionEvent.ACTION_DOWN, new float[][] {{x - 50, y}}));
		view.dispatchTouchEvent(event(down, down + 20, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				new float[][] {{x - 50, y}, {x + 50, y}}));
		for (int i = 1; i <= 10; i++)
			view.dispatchTouchEvent(event(down, down + 20 + i * 40, MotionEvent.ACTION_MOVE, new float[][] {{x - 50 - 10 * i, y}, {x + 50 + 10 * i, y}}));
		view.dispatchTouchEvent(event(down, down + 500, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				new float[][] {{x - 150, y}, {x + 150, y}}));
		view.dispatchTouchEvent(event(down, down + 520, MotionEvent.ACTION_UP, new float[][] {{x - 150, y}}));
		device.settle();
	}

	@Test
	public void aDragAndAPinchChangeTheViewInTheCore() throws Exception
	{
		Device device = new Device();
		DrawingActivity viewer = opened(device, account());
		View view = viewer.getDrawingView();
		float[] before = framePoint(viewer);
		drag(device, view, 100, 200, 60, 40);
		// The core updates the vertices asynchronously, so the test waits for x to change rather
		// than reading at once.
		await(device, () -> framePoint(viewer)[0] != before[0]);
		float[] dragged = framePoint(viewer);
		// right and down on the screen: right and down in GL's coordinates too, where y grows upwards
		assertTrue(dragged[0] > before[0] && dragged[0] <= before[0] + 2 * 60f / view.getWidth() + 0.001);
		// Screen y grows downward while GL y grows upward, so the 40 px downward drag lowers y.
		assertTrue(dragged[1] < before[1] && dragged[1] >= before[1] - 2 * 40f / view.getHeight() - 0.001);

		pinch(device, view, 160, 240);
		await(device, () -> framePoint(viewer)[0] != dragged[0]);
		float[] pinched = framePoint(viewer);
		// spread apart: the frame grows away from the fingers' centre
		assertTrue(pinched[0] < dragged[0]);

		// a second finger lifted on the toolbar leaves the first one panning
		long down = SystemClock.uptimeMillis();
		// This is the shift itself, so 1 << second tags the event with pointer index 1.
		int second = MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		view.dispatchTouchEvent(event(down, down, MotionEvent.ACTION_DOWN, new float[][] {{110, 200}}));
		view.dispatchTouchEvent(event(down, down + 20, MotionEvent.ACTION_POINTER_DOWN | (1 << second), new float[][] {{110, 200}, {210, 200}}));
		view.dispatchTouchEvent(event(down, down + 60, MotionEvent.ACTION_MOVE, new float[][] {{110, 200}, {210, 200}}));
		// The second finger lifts two pixels above the view's bottom edge.
		view.dispatchTouchEvent(event(down, down + 100, MotionEvent.ACTION_POINTER_UP | (1 << second), new float[][] {{110, 200}, {210, view.getHeight() - 2}}));
		// Three moves of 20 px take the remaining finger from 110 to 170, a total of 60 px.
		for (int i = 1; i <= 3; i++)
			view.dispatchTouchEvent(event(down, down + 100 + i * 40, MotionEvent.ACTION_MOVE, new float[][] {{110 + 20 * i, 200}}));
		view.dispatchTouchEvent(event(down, down + 300, MotionEvent.ACTION_UP, new float[][] {{170, 200}}));
		await(device, () -> framePoint(viewer)[0] != pinched[0]);
		// The whole 60 px must count as a pan, so x moves by exactly 2·60/width, within 0.001.
		assertEquals(pinched[0] + 2 * 60f / view.getWidth(), framePoint(viewer)[0], 0.001);
	}

	@Test
	public void zoomButtonsShowWithoutMultitouchAndZoomAboutTheCentre() throws Exception
	{
		Device device = new Device();
		DrawingActivity viewer = opened(device, account());
		ZoomControls zoom = viewer.findViewById(R.id.zoomControls);
		float[] before = framePoint(viewer);
		// zoom in: the frame's corner moves away from the centre
		((ViewGroup) zoom).getChildAt(1).performClick();
		// The wait also requires painting to have stopped, so finish() does not land mid-frame.
		await(device, () -> framePoint(viewer)[0] < before[0] && !viewer.getDrawingView().isPainting());
		viewer.finish();
		device.settle();

		// The multitouch feature is set only after the first viewer is closed, so only the second
		// device's viewer sees it.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH, true);
		Device multitouch = new Device();
		assertNull(opened(multitouch, account()).findViewById(R.id.zoomControls));
	}

	@Test
	public void fullScreenHidesTheBarsAndADoubleTapRestoresThem() throws Exception
	{
		Device device = new Device();
		DrawingActivity viewer = opened(device, account());
		shadowOf(viewer).clickMenuItem(R.id.fullscreen);
		assertTrue(viewer.inFullScreen());
		// The title's parent is the bar that full screen hides.
		assertEquals(View.GONE, ((View) viewer.findViewById(R.id.drawing_title_txtTitle).getParent()).getVisibility());

		View view = viewer.getDrawingView();
		long now = SystemClock.uptimeMillis();
		// Two taps at the same point, 100 ms apart, each held 30 ms. This is well inside Android's
		// default 300 ms double-tap timeout.
		for (int i = 0; i < 2; i++)
		{
			view.dispatchTouchEvent(event(now + i * 100, now + i * 100, MotionEvent.ACTION_DOWN, new float[][] {{150, 200}}));
			view.dispatchTouchEvent(event(now + i * 100, now + i * 100 + 30, MotionEvent.ACTION_UP, new float[][] {{150, 200}}));
		}
		device.settle();
		assertFalse(viewer.inFullScreen());
		assertEquals(View.VISIBLE, ((View) viewer.findViewById(R.id.drawing_title_txtTitle).getParent()).getVisibility());

		shadowOf(viewer).clickMenuItem(R.id.save);
		// Save shows the localized "saving" text followed by "...".
		assertEquals(AndroidPlatformServices.localize("saving") + "...", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareChecksTheRecipientsThenTheRecipientSeesTheDrawingButCantShareIt() throws Exception
	{
		String owner = account(), recipient = account();
		Device device = new Device();
		DrawingActivity viewer = opened(device, owner);
		shadowOf(viewer).clickMenuItem(R.id.share);
		// settle returns the activity now on top.
		Activity share = device.settle();
		assertTrue(share instanceof ShareActivity);
		// Each pair is an input and the localization key of the toast it must raise: an empty
		// field, a malformed address, and a list that includes the owner.
		String[][] checks = {{"", "noReciepientsErr"}, {"someone@", "emailNotValidErr"}, {recipient + ", " + owner, "shareWithYourselfErr"}};
		for (String[] check : checks)
		{
			((EditText) share.findViewById(R.id.share_txtTo)).setText(check[0]);
			share.findViewById(R.id.share_shareBtn).performClick();
			assertEquals(AndroidPlatformServices.localize(check[1]), ShadowToast.getTextOfLatestToast());
		}
		((EditText) share.findViewById(R.id.share_txtTo)).setText(recipient);
		share.findViewById(R.id.share_shareBtn).performClick();
		awaitToast(device, "shareSuccessMsg");
		await(device, () -> device.top() == viewer);
		viewer.onBackPressed();
		await(device, () -> device.top() instanceof DrawingsActivity);
		// The host lists the owner's drawing with "to:" and its recipients from shares.txt, and
		// the app shows them after the localized "sharedWith".
		assertEquals(AndroidPlatformServices.localize("sharedWith") + ": " + recipient,
				text(cell(device.top(), "Site.dwg"), R.id.drawingslist_drawingitem_lblShare));

		// A separate Device keeps the recipient's session apart from the owner's.
		Device other = new Device();
		Activity list = signIn(other, recipient);
		// For the recipient, the host lists the drawing with "by:" and its owner.
		assertEquals(AndroidPlatformServices.localize("sharedBy") + " " + owner, text(cell(list, "Site.dwg"), R.id.drawingslist_drawingitem_lblShare));
		assertFalse(openCell(other, list, "Site.dwg").editPermissions());
		shadowOf(other.top()).clickMenuItem(R.id.share);
		// A recipient without share rights gets an alert activity instead of the share screen.
		assertTrue(other.settle() instanceof AlertDialogActivity);
		assertEquals(AndroidPlatformServices.localize("youDontHaveSharePermission"),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void aDrawingLoadsWithItsProgressShowsTheToolbarAndBackSavesAndReturns() throws Exception
	{
		Device device = new Device();
		// The count is taken before opening, so the later check compares against threads that
		// already existed.
		long timers = timerThreads();
		DrawingActivity viewer = opened(device, account());
		assertEquals("100%", text(viewer, R.id.progressBarText));
		// a local copy is kept
		assertArrayEquals(SITE, Files.readAllBytes(LocalCopiesTest.local("Site.dwg").toPath()));
		assertEquals(View.VISIBLE, viewer.getDrawingView().getToolbarView().getVisibility());

		viewer.onBackPressed();
		// This is read right after back, while the save is still in progress.
		assertEquals(AndroidPlatformServices.localize("saving") + "...", text(viewer, R.id.progressBarText));
		await(device, () -> device.top() instanceof DrawingsActivity);
		// the closed viewer's timers end with it
		await(device, () -> timerThreads() <= timers);
	}

	static long timerThreads()
	{
		// java.util.Timer names its threads "Timer-" plus a number by default. Threads left from
		// elsewhere may add to the count, hence the test compares with <=.
		return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().startsWith("Timer-")).count();
	}
}
