/*
 * Drives the app's start under Robolectric: a launcher intent into LaunchActivity, then the terms
 * screen, the welcome screen and login or sign-up, with the Device stub launching activities and
 * settling the main looper. The network tests send connectivity broadcasts and point the
 * http.proxyPort system property at chosen ports to steer the host probe and downloads, restoring
 * it in finally blocks. The text helper here is also used by ToolsTest. The last test calls the
 * core's size and path formatting directly.
 */
package com.evrinex.autocadws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.evrinex.autocadws.platform.app.login.CreateAccountPortraitActivity;
import com.evrinex.autocadws.platform.app.login.EULAActivity;
import com.evrinex.autocadws.platform.app.login.LoginActivity;
import com.evrinex.autocadws.platform.app.login.LoginPortraitActivity;
import com.evrinex.autocadws.platform.app.login.WelcomeActivity;
import com.evrinex.autocadws.platform.app.manager.NAndroidAppManager;
import com.evrinex.autocadws.platform.app.startup.LaunchActivity;
import com.evrinex.autocadws.platform.services.AndroidPlatformServices;
import com.evrinex.autocadws.platform.util.NFormatUtil;
import com.evrinex.autocadws.platform.util.NStringUtils;
import com.evrinex.autocadws.stubs.Device;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** J1 start, J2 EULA, J3 welcome, J20 network changes. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest
{
	/**
	 * The intent a home-screen launcher sends, aimed at LaunchActivity by class name so no
	 * resolution is needed.
	 */
	static Intent launcher()
	{
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), LaunchActivity.class.getName());
	}

	static String text(Activity activity, int id)
	{
		// Looks the id up from the decor view, so any view in the window can be read.
		return text(activity.getWindow().getDecorView(), id);
	}

	static String text(View view, int id)
	{
		// The cast requires the id to name a TextView.
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** What a finger does on a view with a touch listener: down, then up. */
	static void tap(View view)
	{
		// Both events carry the same time; DOWN before UP at (1,1), inside the view, gives a touch
		// listener a complete tap.
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	@Test
	public void firstStartShowsTheEulaFromTheHostAndAcceptLeadsToWelcomeThenNextStartSkipsIt() throws Exception
	{
		Device device = new Device();
		// First run with nothing saved: the launch lands on the terms screen.
		Activity eula = device.launch(launcher());

		assertTrue(eula instanceof EULAActivity);
		assertEquals("http://m.app-host.example/android/EULA/tos.html", text(eula, R.id.eula_eulaLink));
		// served by the web host's localization file
		assertEquals("By using this application you agree to the End User License Agreement at the link below.",
				text(eula, R.id.eula_eulaText));
		// not in that file: the app's string resource of that name
		assertEquals("Email", AndroidPlatformServices.localize("username"));
		device.screenshot("eula");

		// Accepting stores the approval, so the next launch on a fresh Device skips the terms.
		eula.findViewById(R.id.eula_acceptBtn).performClick();
		assertTrue(device.settle() instanceof WelcomeActivity);
		assertTrue(NAndroidAppManager.getInstance().didApproveTOS());

		// A new Device simulates a second start; after two launches the run counter reads 2.
		assertTrue(new Device().launch(launcher()) instanceof WelcomeActivity);
		assertEquals(2, NAndroidAppManager.getInstance().getApplicationTimesRun());
	}

	@Test
	public void tabletAcceptLeadsToLoginAndRejectCloses() throws Exception
	{
		// On a tablet, accepting leads to LoginActivity itself rather than the welcome screen.
		Device device = new Device().tablet();
		Activity eula = device.launch(launcher());
		eula.findViewById(R.id.eula_acceptBtn).performClick();
		Activity login = device.settle();
		assertEquals(LoginActivity.class, login.getClass());

		Device again = new Device();
		// Clearing the app's shared preferences makes the next launch a first run again, so the
		// terms screen returns.
		RuntimeEnvironment.getApplication().getSharedPreferences("com.evrinex.autocadws", 0).edit().clear().commit();
		Activity second = again.launch(launcher());
		second.findViewById(R.id.eula_rejectBtn).performClick();
		// Reject closes the app, leaving no top activity, and the approval stays false.
		assertNull(again.settle());
		assertFalse(NAndroidAppManager.getInstance().didApproveTOS());
	}

	@Test
	public void welcomeOpensLoginAndCreateAccount() throws Exception
	{
		Device device = new Device();
		device.launch(launcher()).findViewById(R.id.eula_acceptBtn).performClick();
		Activity welcome = device.settle();

		// These buttons listen for touches, so tap sends the down/up pair instead of calling
		// performClick.
		tap(welcome.findViewById(R.id.welcome_btnLogin));
		Activity login = device.settle();
		assertEquals(LoginPortraitActivity.class, login.getClass());
		assertEquals("Log in", text(login, R.id.btnLogin));

		// Back returns to the welcome screen, whose sign-up button is tapped next.
		login.onBackPressed();
		tap(device.settle().findViewById(R.id.welcome_btnCreateAccount));
		Activity create = device.settle();
		assertEquals(CreateAccountPortraitActivity.class, create.getClass());
		assertEquals("Sign up", text(create, R.id.create_account_btnCreateAccount));
	}

	@Test
	public void networkChangesReachTheCore() throws Exception
	{
		new Device().launch(launcher());
		NAndroidAppManager manager = NAndroidAppManager.getInstance();

		// Saves the proxy port for the finally block; port 1 makes the host probe fail, so a lost
		// Wi-Fi reads as offline.
		String port = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyPort", "1");
		try
		{
			broadcast(false, ConnectivityManager.TYPE_WIFI);
			assertTrue(manager.offlineMode());
		}
		finally
		{
			System.setProperty("http.proxyPort", port);
		}
		// With the proxy restored, a connected broadcast turns offline mode off.
		broadcast(true, ConnectivityManager.TYPE_WIFI);
		assertFalse(manager.offlineMode());
		// no network, yet the host answers the probe: online
		broadcast(false, ConnectivityManager.TYPE_MOBILE);
		assertFalse(manager.offlineMode());
	}

	@Test
	public void aLocalizationDownloadThatBreaksOffLeavesTheSavedCopyForTheStart() throws Exception
	{
		new Device().launch(launcher());
		// a host whose answers break off partway
		try (ServerSocket host = new ServerSocket(0, 50, InetAddress.getLoopbackAddress()))
		{
			// A server that answers every connection with a chunked header announcing a chunk of
			// 400 hex (1024) bytes, sends only five bytes, then closes, so each download breaks
			// off mid-body. accept throws once the server socket closes at the end of the try,
			// which ends the thread.
			new Thread(() -> {
				while (true)
					try (Socket socket = host.accept())
					{
						// Reads header lines until the blank line that ends the request's header.
						BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
						while (!request.readLine().isEmpty());
						socket.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n400\r\n<?xml".getBytes());
					}
					catch (IOException e)
					{
						return;
					}
			}).start();
			String port = System.getProperty("http.proxyPort");
			// Points the proxy port at the breaking server, so the localization download reaches
			// it.
			System.setProperty("http.proxyPort", String.valueOf(host.getLocalPort()));
			try
			{
				// the start then takes the copy the last download saved, which is left as it was
				assertFalse(NAndroidAppManager.getInstance().loadLocalization(false));
				// The failed download must leave the saved copy alone, since the call with true
				// still returns true while every answer breaks off.
				assertTrue(NAndroidAppManager.getInstance().loadLocalization(true));
			}
			finally
			{
				System.setProperty("http.proxyPort", port);
			}
		}
	}

	static void broadcast(boolean connected, int type) throws Exception
	{
		// State, detailed state and the available flag all follow connected; the subtype is 0.
		NetworkInfo info = ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				type, 0, connected, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		// The system's connectivity-change broadcast with the info as extra; settle afterwards
		// lets receivers run before the caller checks offline mode.
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
		new Device().settle();
	}

	@Test
	public void coreFormatsSizesAndPaths()
	{
		// The core library is loaded before its formatting calls.
		NAndroidAppManager.initLibrary();
		assertEquals("512 B", NFormatUtil.formatBytes(512));
		// Units are powers of 1024 with one decimal above bytes: 1536 is 1.5 × 1024.
		assertEquals("1.5 KB", NFormatUtil.formatBytes(1536));
		assertEquals("2.0 GB", NFormatUtil.formatBytes(2.0 * 1024 * 1024 * 1024));
		// The parent is everything before the last slash: a file at the root has parent "/", a
		// name with no slash an empty parent.
		assertEquals("/a/b", NStringUtils.parentFolderFromPath("/a/b/c.dwg"));
		assertEquals("/", NStringUtils.parentFolderFromPath("/c.dwg"));
		assertEquals("", NStringUtils.parentFolderFromPath("c.dwg"));
	}
}
