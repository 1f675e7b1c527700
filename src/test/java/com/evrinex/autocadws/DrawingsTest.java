/*
 * Exercises the drawings list against files written directly into an account's storage on the
 * AppHost stub. It covers row icons, thumbnails and counts, folder navigation, and opening a
 * drawing in the viewer. It also checks how a local copy that differs from the host is resolved,
 * where the menu and the upload header lead, and how messages from the core queue behind each
 * other. Small helpers find a row by the entry name in its tag, click it through the ListView, and
 * read its icon resource and thumbnail visibility. Local copies are looked up under the app
 * directory at drawings/<userId>/<entry id>.
 */
package com.evrinex.autocadws;

import static com.evrinex.autocadws.AccountsTest.account;
import static com.evrinex.autocadws.AccountsTest.await;
import static com.evrinex.autocadws.AccountsTest.signIn;
import static com.evrinex.autocadws.StartupTest.broadcast;
import static com.evrinex.autocadws.StartupTest.launcher;
import static com.evrinex.autocadws.StartupTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.evrinex.autocadws.platform.app.drawing.DrawingActivity;
import com.evrinex.autocadws.platform.app.drawings.DrawingsActivity;
import com.evrinex.autocadws.platform.app.manager.AlertDialogActivity;
import com.evrinex.autocadws.platform.app.manager.NAndroidAppManager;
import com.evrinex.autocadws.platform.app.manager.UpdateDialogActivity;
import com.evrinex.autocadws.platform.app.settings.SettingsActivity;
import com.evrinex.autocadws.platform.app.social.SocialPortraitActivity;
import com.evrinex.autocadws.platform.app.web.WebActivity;
import com.evrinex.autocadws.platform.entries.DrawingEntryData;
import com.evrinex.autocadws.platform.entries.FileSystemEntryData;
import com.evrinex.autocadws.platform.services.AndroidPlatformServices;
import com.evrinex.autocadws.platform.services.graphics.AndroidGraphicsServices;
import com.evrinex.autocadws.platform.services.storage.AndroidStorageServices;
import com.evrinex.autocadws.stubs.AppHost;
import com.evrinex.autocadws.stubs.Device;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** J7 drawings list, J8 open a drawing, J10 how-to-upload header, J11 menu, J18 messages. */
@RunWith(RobolectricTestRunner.class)
public class DrawingsTest
{
	/**
	 * Content of Plan.dwg, kept so the host copy and local files can be compared byte for byte.
	 */
	private static final byte[] PLAN = "AC1027 plan".getBytes();

	/** An account holding Empty/, Plan.dwg, Site/Detail.dxf, photo.png and New.dwg (a newer format). */
	static String accountWithDrawings() throws Exception
	{
		String email = account();
		// The root gets five entries (Empty, Site, Plan.dwg, New.dwg and photo.png), which is
		// where the "Drawings (5)" title comes from. Detail.dxf sits inside Site, giving "Site
		// (1)".
		File files = AppHost.drawings().files(email);
		new File(files, "Empty").mkdirs();
		new File(files, "Site").mkdirs();
		Files.write(new File(files, "Plan.dwg").toPath(), PLAN);
		Files.write(new File(files, "New.dwg").toPath(), "AC1040 new".getBytes());
		Files.write(new File(files, "Site/Detail.dxf").toPath(), "0\nSECTION\n".getBytes());
		// photo.png is a real PNG, a 32 by 32 blue bitmap compressed at quality 100, so it can
		// decode into a thumbnail, unlike the text content of the drawings.
		Bitmap photo = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.BLUE);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		photo.compress(Bitmap.CompressFormat.PNG, 100, png);
		Files.write(new File(files, "photo.png").toPath(), png.toByteArray());
		return email;
	}

	static View cell(Activity list, String name)
	{
		// Searches only the rows the ListView currently holds as children and matches the entry
		// name in each row's tag. A name not among them fails the test with an AssertionError.
		ListView lv = list.findViewById(R.id.lvDrawings);
		for (int i = 0; i < lv.getChildCount(); i++)
			if (((FileSystemEntryData) lv.getChildAt(i).getTag()).getName().equals(name))
				return lv.getChildAt(i);
		throw new AssertionError(name + " not listed");
	}

	static void tapCell(Activity list, String name)
	{
		ListView lv = list.findViewById(R.id.lvDrawings);
		View cell = cell(list, name);
		// Passes the row's index among the children as the item position. This matches the adapter
		// position as long as the first child is the list's first item.
		lv.performItemClick(cell, lv.indexOfChild(cell), 0);
	}

	static int icon(View cell)
	{
		ImageView icon = cell.findViewById(R.id.drawingslist_drawingitem_imgIcon);
		// Robolectric records the resource id a drawable was created from, so the icon can be
		// compared with R.drawable ids.
		return shadowOf(icon.getDrawable()).getCreatedFromResId();
	}

	static boolean thumbnailShown(View cell)
	{
		return cell.findViewById(R.id.drawingslist_drawingitem_imgThumbnail).getVisibility() == View.VISIBLE;
	}

	@Test
	public void theListShowsFoldersAndDrawingsWithIconsThumbnailsAndCountsAndFoldersOpen() throws Exception
	{
		Device device = new Device();
		Activity root = signIn(device, accountWithDrawings());
		// The title is the folder name followed by its entry count in parentheses.
		assertEquals("Drawings (5)", text(root, R.id.drawings_titlelbl));
		assertEquals(R.drawable.filemanager_folder, icon(cell(root, "Site")));
		assertEquals(R.drawable.dwg_icon, icon(cell(root, "Plan.dwg")));
		assertEquals(R.drawable.png_icon, icon(cell(root, "photo.png")));
		// Thumbnails arrive asynchronously, hence the wait; the folder row shows none.
		await(device, () -> thumbnailShown(cell(root, "Plan.dwg")) && thumbnailShown(cell(root, "photo.png")));
		assertFalse(thumbnailShown(cell(root, "Site")));
		// bytes that are no image decode to nothing
		assertNull(AndroidGraphicsServices.decodeImage(PLAN));

		// Opening Site pushes a new list for that folder. Back pops it and returns the same root
		// activity.
		tapCell(root, "Site");
		Activity site = device.settle();
		assertEquals("Site (1)", text(site, R.id.drawings_titlelbl));
		assertEquals(R.drawable.dxf_icon, icon(cell(site, "Detail.dxf")));
		site.onBackPressed();
		assertEquals(root, device.settle());

		// An empty folder shows a count of 0 and makes the folderIsEmpty label visible.
		tapCell(root, "Empty");
		Activity empty = device.settle();
		assertEquals("Empty (0)", text(empty, R.id.drawings_titlelbl));
		assertEquals(AndroidPlatformServices.localize("folderIsEmpty"), text(empty, R.id.tvEmptyFolder));
		assertEquals(View.VISIBLE, empty.findViewById(R.id.tvEmptyFolder).getVisibility());
	}

	@Test
	public void aDrawingOpensInTheViewerAndALocalCopyThatDiffersAsksDownloadOrNotNow() throws Exception
	{
		String email = accountWithDrawings();
		Device device = new Device();
		Activity root = signIn(device, email);
		tapCell(root, "Plan.dwg");
		await(device, () -> device.top() instanceof DrawingActivity);
		// The viewer receives the entry as a parcelable extra. With true as the default,
		// assertFalse passes only if EXT_FORCE_OFFLINE is present and false.
		DrawingEntryData opened = device.top().getIntent().getParcelableExtra(DrawingActivity.EXT_DRAWING_DATA);
		assertEquals("Plan.dwg", opened.getName());
		assertFalse(device.top().getIntent().getBooleanExtra(DrawingActivity.EXT_FORCE_OFFLINE, true));
		device.top().finish();
		device.settle();

		// a local copy that the user changed offline
		File local = new File(AndroidStorageServices.getApplicationDirPath() + "/drawings/"
				+ NAndroidAppManager.getInstance().me().getUserId() + "/" + opened.getFileSystemEntryIdData().getId());
		// Writing bytes that differ from PLAN into the entry's local file is what makes the next
		// open raise the conflict message.
		local.getParentFile().mkdirs();
		Files.write(local.toPath(), "AC1027 changed offline".getBytes());
		tapCell(root, "Plan.dwg");
		// The wait needs the dialog to be showing, not just created.
		await(device, () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog conflict = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(AndroidPlatformServices.localize("offlineConflictMsg"), shadowOf(conflict).getMessage().toString());
		// The positive button is Download. Once the viewer is fully loaded, the offline bytes are
		// the only file in the account's timeline folder and the local file holds the host's PLAN
		// bytes again.
		conflict.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(device, () -> device.top() instanceof DrawingActivity && ((DrawingActivity) device.top()).isFullyLoaded());
		// Download: the offline version is kept on the account's timeline, the account's copy replaces it
		File[] timeline = new File(AppHost.accounts().folder(email), "timeline").listFiles();
		assertEquals(1, timeline.length);
		assertArrayEquals("AC1027 changed offline".getBytes(), Files.readAllBytes(timeline[0].toPath()));
		assertArrayEquals(PLAN, Files.readAllBytes(local.toPath()));
		device.top().finish();
		device.settle();

		Files.write(local.toPath(), "AC1027 changed again".getBytes());
		// Clearing Robolectric's dialog record keeps the earlier conflict dialog from satisfying
		// the next wait.
		ShadowAlertDialog.reset();
		tapCell(root, "Plan.dwg");
		await(device, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// The negative button is Not now, which opens the viewer with EXT_FORCE_OFFLINE true. The
		// default of false makes a missing extra fail.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		await(device, () -> device.top() instanceof DrawingActivity);
		assertTrue(device.top().getIntent().getBooleanExtra(DrawingActivity.EXT_FORCE_OFFLINE, false));
	}

	@Test
	public void theMenuAndTheHeaderOpenTheirPagesAndAClosedHeaderStaysClosed() throws Exception
	{
		Device device = new Device();
		Activity root = signIn(device, accountWithDrawings());

		// Help opens a WebActivity whose URL carries a nocacheseed query.
		shadowOf(root).clickMenuItem(R.id.main_menu_help);
		Activity help = device.settle();
		assertTrue(help instanceof WebActivity);
		assertTrue(help.getIntent().getStringExtra(WebActivity.URL_EXTRA).startsWith("http://www.app-host.example/help/?nocacheseed="));
		help.finish();
		device.settle();

		// The upload header opens help with page_id=21 in its URL.
		root.findViewById(R.id.uploadHeader).performClick();
		Activity uploadHelp = device.settle();
		assertTrue(uploadHelp.getIntent().getStringExtra(WebActivity.URL_EXTRA).contains("&page_id=21&"));
		uploadHelp.finish();
		device.settle();

		shadowOf(root).clickMenuItem(R.id.main_menu_social);
		Activity social = device.settle();
		assertTrue(social instanceof SocialPortraitActivity);
		// The social screen's second button opens the twitter URL in a WebActivity. That page and
		// the social screen are then finished in turn so the root is on top again.
		social.findViewById(R.id.social_btnSecond).performClick();
		assertEquals("http://www.app-host.example/social/twitter", device.settle().getIntent().getStringExtra(WebActivity.URL_EXTRA));
		device.top().finish();
		device.settle();
		social.finish();
		device.settle();

		shadowOf(root).clickMenuItem(R.id.main_menu_settings);
		assertTrue(device.settle() instanceof SettingsActivity);
		device.top().finish();
		device.settle();

		// Closing the header is recorded in the manager. A new Device launch then shows the list
		// with the header gone, so the choice outlasts the activity.
		root.findViewById(R.id.btnHowToUploadClose).performClick();
		assertTrue(NAndroidAppManager.getInstance().didCloseHowToUpload());
		Device next = new Device();
		next.launch(launcher());
		await(next, () -> next.top() instanceof DrawingsActivity);
		assertEquals(View.GONE, next.top().findViewById(R.id.uploadHeader).getVisibility());
	}

	@Test
	public void theCoreRaisesMessagesOneAtATimeWithAStartedScreenWaitingBehindThem() throws Exception
	{
		Device device = new Device();
		Activity root = signIn(device, accountWithDrawings());
		// New.dwg brings up UpdateDialogActivity with updateVersionToOpenDrawing, and the negative
		// button returns to the same root.
		tapCell(root, "New.dwg");
		await(device, () -> device.top() instanceof UpdateDialogActivity);
		assertEquals(AndroidPlatformServices.localize("updateVersionToOpenDrawing"),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(root, device.settle());
		// on a device without a store app, Update closes the message
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		tapCell(root, "New.dwg");
		await(device, () -> device.top() instanceof UpdateDialogActivity);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(root, device.settle());
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

		// offline, a drawing without a local copy can't be opened
		String port = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyPort", "1");
		try
		{
			broadcast(false, ConnectivityManager.TYPE_WIFI);
		}
		finally
		{
			System.setProperty("http.proxyPort", port);
		}
		tapCell(root, "Plan.dwg");
		await(device, () -> device.top() instanceof AlertDialogActivity);
		Activity first = device.top();
		// While the first message is up, a second tap and a help request are queued. The top stays
		// the first message, still showing drawingNotAvailableOffline.
		tapCell(root, "photo.png");
		NAndroidAppManager.getInstance().showHelp();
		device.settle();
		assertEquals(first, device.top());
		assertEquals(AndroidPlatformServices.localize("drawingNotAvailableOffline"),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// Dismissing each message brings up the next one queued behind it: first another
		// AlertDialogActivity, then the help WebActivity.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Activity second = device.settle();
		assertTrue(second instanceof AlertDialogActivity);
		assertNotNull(second);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(device.settle() instanceof WebActivity);
	}
}
