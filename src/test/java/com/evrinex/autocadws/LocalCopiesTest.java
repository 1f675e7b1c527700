/*
 * Tests copying an account's drawings to local storage, the settings that control this, and
 * opening a file handed over by another app. accountWithBigAndSmallDrawings() puts a 1 MiB drawing
 * and an 11-byte one on the host, and signIn() reaches the list. The Sync button is then driven
 * while offline() switches the network state through connectivity broadcasts. Results are read
 * from each row's download line, from the local files at drawings/<userId>/<entry id> under the
 * app directory, and from NAndroidAppManager's storage settings.
 */
package com.evrinex.autocadws;

import static com.evrinex.autocadws.AccountsTest.account;
import static com.evrinex.autocadws.AccountsTest.await;
import static com.evrinex.autocadws.AccountsTest.awaitToast;
import static com.evrinex.autocadws.AccountsTest.signIn;
import static com.evrinex.autocadws.DrawingsTest.cell;
import static com.evrinex.autocadws.StartupTest.broadcast;
import static com.evrinex.autocadws.StartupTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evrinex.autocadws.platform.app.drawing.DrawingActivity;
import com.evrinex.autocadws.platform.app.manager.AlertDialogActivity;
import com.evrinex.autocadws.platform.app.manager.NAndroidAppManager;
import com.evrinex.autocadws.platform.app.manager.OpenFileActivity;
import com.evrinex.autocadws.platform.app.settings.SettingsActivity;
import com.evrinex.autocadws.platform.entries.DrawingEntryData;
import com.evrinex.autocadws.platform.services.AndroidPlatformServices;
import com.evrinex.autocadws.platform.services.storage.AndroidStorageServices;
import com.evrinex.autocadws.platform.util.NFormatUtil;
import com.evrinex.autocadws.stubs.AppHost;
import com.evrinex.autocadws.stubs.Device;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** J9 sync, J12 settings, J13 open a file from another app. */
@RunWith(RobolectricTestRunner.class)
public class LocalCopiesTest
{
	/**
	 * 1048576 bytes filled with 7 by the static block, so a complete download can be told byte for
	 * byte from a partial or empty file. Its size exceeds the 512 KiB limit in the disk-usage
	 * test, and the sync test relies on catching it mid-download.
	 */
	private static final byte[] BIG = new byte[1024 * 1024];
	private static final byte[] PLAN = "AC1027 plan".getBytes();

	static
	{
		Arrays.fill(BIG, (byte) 7);
	}

	static String accountWithBigAndSmallDrawings() throws Exception
	{
		String email = account();
		File files = AppHost.drawings().files(email);
		files.mkdirs();
		Files.write(new File(files, "Big.dwg").toPath(), BIG);
		Files.write(new File(files, "Plan.dwg").toPath(), PLAN);
		return email;
	}

	static String offlineLine(Activity list, String name)
	{
		// Reads a row's download line. The tests expect it to start with "downloading..." during a
		// copy and with "downloaded, " after one, and to be empty when there is no local copy.
		return ((TextView) cell(list, name).findViewById(R.id.drawingslist_drawingitem_lblDownload)).getText().toString();
	}

	static File local(String name)
	{
		// Looks the name up in the manager's current entries to get its id, then builds the path
		// of that entry's local copy. The file need not exist, so callers test exists(). The test
		// fails with the name when no entry matches.
		for (com.evrinex.autocadws.platform.entries.FileSystemEntryData entry : NAndroidAppManager.getInstance().getFileSystemEntries())
			if (entry.getName().equals(name))
				return new File(AndroidStorageServices.getApplicationDirPath() + "/drawings/"
						+ NAndroidAppManager.getInstance().me().getUserId() + "/" + entry.getFileSystemEntryIdData().getId());
		throw new AssertionError(name);
	}

	static void offline(boolean offline) throws Exception
	{
		// The port is 1 only while the broadcast is delivered and is restored in finally even if
		// the broadcast throws. offline(false) changes no property and just broadcasts a connected
		// Wi-Fi network.
		String port = System.getProperty("http.proxyPort");
		if (offline)
			System.setProperty("http.proxyPort", "1");
		try
		{
			broadcast(!offline, ConnectivityManager.TYPE_WIFI);
		}
		finally
		{
			System.setProperty("http.proxyPort", port);
		}
	}

	@Test
	public void syncCopiesEachDrawingWithProgressAndStopStopsIt() throws Exception
	{
		Device device = new Device();
		Activity list = signIn(device, accountWithBigAndSmallDrawings());
		offline(false);
		String downloading = AndroidPlatformServices.localize("downloading") + "...";
		String downloaded = AndroidPlatformServices.localize("downloaded") + ", ";

		// The first click starts sync and relabels the button stopSync synchronously. The second
		// click, made once Big.dwg shows progress, stops it.
		list.findViewById(R.id.btnSync).performClick();
		assertEquals(AndroidPlatformServices.localize("stopSync"), text(list, R.id.btnSync));
		await(device, () -> offlineLine(list, "Big.dwg").startsWith(downloading));
		list.findViewById(R.id.btnSync).performClick();
		await(device, () -> text(list, R.id.btnSync).equals(AndroidPlatformServices.localize("sync")));
		// Stopping leaves neither a status line nor a local file for the unfinished Big.dwg.
		assertEquals("", offlineLine(list, "Big.dwg"));
		assertFalse(local("Big.dwg").exists());

		// A second sync runs to completion: both rows read downloaded and both local files hold
		// the host bytes exactly.
		list.findViewById(R.id.btnSync).performClick();
		await(device, () -> text(list, R.id.btnSync).equals(AndroidPlatformServices.localize("sync")));
		assertTrue(offlineLine(list, "Big.dwg").startsWith(downloaded));
		assertTrue(offlineLine(list, "Plan.dwg").startsWith(downloaded));
		assertArrayEquals(BIG, Files.readAllBytes(local("Big.dwg").toPath()));
		assertArrayEquals(PLAN, Files.readAllBytes(local("Plan.dwg").toPath()));
	}

	@Test
	public void syncAsksFirstOnAMobileNetworkAndNeedsAConnectionAndLocalStorage() throws Exception
	{
		Device device = new Device();
		Activity list = signIn(device, accountWithBigAndSmallDrawings());
		// On a connected mobile network, sync asks first. The button reads "starting..." and the
		// warning's %d becomes 2, matching the two drawings on this account.
		broadcast(true, ConnectivityManager.TYPE_MOBILE);
		list.findViewById(R.id.btnSync).performClick();
		device.settle();
		assertEquals(AndroidPlatformServices.localize("starting") + "...", text(list, R.id.btnSync));
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(AndroidPlatformServices.localize("ThreeGSyncWarning").replace("%d", "2"), shadowOf(question).getMessage().toString());
		// The negative button cancels the sync, so no local copy is made.
		question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		await(device, () -> text(list, R.id.btnSync).equals(AndroidPlatformServices.localize("sync")));
		device.settle();
		assertFalse(local("Plan.dwg").exists());

		// Offline, the click shows noConnectionMsg as an AlertDialogActivity immediately, with no
		// wait.
		offline(true);
		list.findViewById(R.id.btnSync).performClick();
		assertTrue(device.settle() instanceof AlertDialogActivity);
		assertEquals(AndroidPlatformServices.localize("noConnectionMsg"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		device.settle();

		offline(false);
		// With local storage turned off, sync refuses with localStorageTurnedOff even while
		// connected.
		NAndroidAppManager.getInstance().setIsLocalStorageEnabled(false);
		list.findViewById(R.id.btnSync).performClick();
		assertTrue(device.settle() instanceof AlertDialogActivity);
		assertEquals(AndroidPlatformServices.localize("localStorageTurnedOff"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void syncKeepsWithinTheDiskUsageLimit() throws Exception
	{
		Device device = new Device();
		Activity list = signIn(device, accountWithBigAndSmallDrawings());
		offline(false);
		// The limit is 524288 bytes, below Big.dwg's 1048576 but far above Plan.dwg's 11. Sync
		// therefore stores only Plan.dwg and reports cannotDownloadNotEnoughSpace once for the
		// drawing left out.
		NAndroidAppManager.getInstance().setOfflineDiskUsageLimit(512 * 1024);
		list.findViewById(R.id.btnSync).performClick();
		// the drawing left out is told once
		await(device, () -> device.top() instanceof AlertDialogActivity);
		assertEquals(AndroidPlatformServices.localize("cannotDownloadNotEnoughSpace"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(device, () -> device.top() == list && text(list, R.id.btnSync).equals(AndroidPlatformServices.localize("sync")));
		assertFalse(local("Big.dwg").exists());
		assertArrayEquals(PLAN, Files.readAllBytes(local("Plan.dwg").toPath()));
	}

	private static Dialog open(DialogPreference preference) throws Exception
	{
		// DialogPreference.onClick() is protected, so reflection calls it to show the dialog as a
		// tap on the preference would; the dialog shown is returned.
		Method onClick = DialogPreference.class.getDeclaredMethod("onClick");
		onClick.setAccessible(true);
		onClick.invoke(preference);
		return preference.getDialog();
	}

	@Test
	public void settingsShowUsageLimitAndFreeSpaceAndRemoveLocalFiles() throws Exception
	{
		Device device = new Device();
		Activity list = signIn(device, accountWithBigAndSmallDrawings());
		offline(false);
		list.findViewById(R.id.btnSync).performClick();
		// Waits for the sync to finish with Big.dwg on disk, so both copies count toward current
		// usage.
		await(device, () -> text(list, R.id.btnSync).equals(AndroidPlatformServices.localize("sync")) && local("Big.dwg").exists());

		shadowOf(list).clickMenuItem(R.id.main_menu_settings);
		SettingsActivity settings = (SettingsActivity) device.settle();
		double free = AndroidStorageServices.freeSpace();
		assertTrue(free > 0);
		// Current usage is the sum of both local files, 1048576 + 11 = 1048587 bytes, formatted
		// with the NFormatUtil.formatBytes the screen uses. Free space is compared the same way.
		assertEquals(NFormatUtil.formatBytes(BIG.length + PLAN.length), settings.findPreference("preferenceCurrentUsage").getSummary());
		assertEquals(NFormatUtil.formatBytes(free), settings.findPreference("prefernceAvailableDiscSpace").getSummary());
		// The default limit shows as 500.0 MB, and its dialog field as "500".
		assertEquals("500.0 MB", settings.findPreference("localStorageLimitScreen").getSummary());

		DialogPreference limit = (DialogPreference) settings.findPreference("selectLocalStorageLimitDialog");
		AlertDialog dialog = (AlertDialog) open(limit);
		assertEquals("500", ((EditText) dialog.findViewById(R.id.txtLocalStorage)).getText().toString());
		((EditText) dialog.findViewById(R.id.txtLocalStorage)).setText("3");
		// Entering 3 in MB stores 3 * 1024 * 1024 = 3145728 bytes and changes the summary to 3.0
		// MB.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		device.settle();
		assertEquals(3 * 1024 * 1024, NAndroidAppManager.getInstance().getOfflineDiskUsageLimit(), 0);
		assertEquals("3.0 MB", limit.getSummary());
		dialog = (AlertDialog) open(limit);
		// Choosing GB and entering 1000000 asks for far more than the device has. The stored limit
		// ends up within 64 MiB of the free space.
		dialog.findViewById(R.id.radioButtonGB).performClick();
		((EditText) dialog.findViewById(R.id.txtLocalStorage)).setText("1000000");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		device.settle();
		assertEquals(AndroidStorageServices.freeSpace(), NAndroidAppManager.getInstance().getOfflineDiskUsageLimit(), 64 * 1024 * 1024);

		// The remove dialog lists both local copies with Big.dwg first. Clicking position 0
		// deletes that file, shrinks the list to one entry and lowers current usage to Plan.dwg's
		// 11 bytes.
		Dialog remove = open((DialogPreference) settings.findPreference("removeLocalFilesScreen"));
		ListView files = remove.findViewById(R.id.removeLocalFilesListView);
		assertEquals(2, files.getAdapter().getCount());
		assertEquals("Big.dwg", files.getAdapter().getItem(0));
		files.performItemClick(null, 0, 0);
		assertFalse(local("Big.dwg").exists());
		assertEquals(1, files.getAdapter().getCount());
		assertEquals(NFormatUtil.formatBytes(PLAN.length), settings.findPreference("preferenceCurrentUsage").getSummary());

		CheckBoxPreference storage = (CheckBoxPreference) settings.findPreference("preferenceLocalStorage");
		// The change listener is called directly, so only its return value and the manager's state
		// show the result. Offline, it refuses the change with a toast and storage stays on.
		// Online, it accepts and storage turns off.
		Preference.OnPreferenceChangeListener toggle = storage.getOnPreferenceChangeListener();
		offline(true);
		assertFalse(toggle.onPreferenceChange(storage, false));
		awaitToast(device, "connectionRequiredToToggleStorage");
		assertTrue(NAndroidAppManager.getInstance().getIsLocalStorageEnabled());
		offline(false);
		assertTrue(toggle.onPreferenceChange(storage, false));
		assertFalse(NAndroidAppManager.getInstance().getIsLocalStorageEnabled());
	}

	@Test
	public void aDrawingSharedFromAnotherAppLandsInTheAccountAndOpensOnceSignedIn() throws Exception
	{
		String email = account();
		// Signing in on one Device saves credentials, so the Device launched below starts already
		// signed in.
		signIn(new Device(), email);
		// The cached file's name, From mail.dwg, becomes the drawing's name on the account.
		File shared = new File(RuntimeEnvironment.getApplication().getCacheDir(), "From mail.dwg");
		Files.write(shared.toPath(), PLAN);

		Device device = new Device();
		// An ACTION_VIEW intent addressed to OpenFileActivity, as another app would send it. The
		// file is uploaded unchanged into the account's folder and then opens in the viewer.
		device.launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(shared))
				.setClassName(RuntimeEnvironment.getApplication(), OpenFileActivity.class.getName()));
		await(device, () -> device.top() instanceof DrawingActivity);
		DrawingEntryData opened = device.top().getIntent().getParcelableExtra(DrawingActivity.EXT_DRAWING_DATA);
		assertEquals("From mail.dwg", opened.getName());
		assertArrayEquals(PLAN, Files.readAllBytes(new File(AppHost.drawings().files(email), "From mail.dwg").toPath()));

		// a content URI without a name: the user names the file
		Uri content = Uri.parse("content://mail.example/attachments/7");
		// Robolectric's content resolver serves PLAN for this URI. Since the URI carries no file
		// name, OpenFileActivity asks for one in a dialog.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(content, new ByteArrayInputStream(PLAN));
		device.top().finish();
		device.settle();
		Activity open = device.launch(new Intent(Intent.ACTION_VIEW, content)
				.setClassName(RuntimeEnvironment.getApplication(), OpenFileActivity.class.getName()));
		assertTrue(open instanceof OpenFileActivity);
		Dialog name = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		((EditText) name.findViewById(R.id.txtFilename)).setText("site plan");
		// The typed name gets .dwg appended, so the upload lands on the host as "site plan.dwg".
		name.findViewById(R.id.btnOk).performClick();
		await(device, () -> device.top() instanceof DrawingActivity);
		assertArrayEquals(PLAN, Files.readAllBytes(new File(AppHost.drawings().files(email), "site plan.dwg").toPath()));
	}
}
