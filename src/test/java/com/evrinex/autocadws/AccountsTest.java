/*
 * Drives the sign-in, forgot-password, create-account, terms-of-use and sign-out screens under
 * Robolectric against the AppHost stub, and supplies helpers that the other test classes import.
 * account() registers a fresh user on the host. started() resets the app's preferences and accepts
 * the terms, and the phone helpers build on it to reach the login form or the drawings list.
 * Asynchronous work is followed with await(), which keeps settling the Device until a condition
 * holds. Results are read from toasts, the top activity, NAndroidAppManager's state and the host's
 * account store.
 */
package com.evrinex.autocadws;

import static com.evrinex.autocadws.StartupTest.launcher;
import static com.evrinex.autocadws.StartupTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.EditText;

import com.evrinex.autocadws.platform.app.drawings.DrawingsActivity;
import com.evrinex.autocadws.platform.app.login.CreateAccountActivity;
import com.evrinex.autocadws.platform.app.login.CreateAccountPortraitActivity;
import com.evrinex.autocadws.platform.app.login.LoginActivity;
import com.evrinex.autocadws.platform.app.login.LoginPortraitActivity;
import com.evrinex.autocadws.platform.app.manager.NAndroidAppManager;
import com.evrinex.autocadws.platform.app.web.TermsOfUseActivity;
import com.evrinex.autocadws.platform.services.AndroidPlatformServices;
import com.evrinex.autocadws.stubs.AppHost;
import com.evrinex.autocadws.stubs.Device;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J3 log in and create account, J4 sign in, J5 forgot password, J6 create account, J11 sign out, J19 terms of use. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest
{
	/**
	 * Counter shared by every call in the JVM run; because it only increments, no two calls to
	 * account() build the same address.
	 */
	private static final AtomicInteger s_accounts = new AtomicInteger();

	/** A new account on the web host; returns its email. The password is "secret1". */
	static String account() throws Exception
	{
		// The host stub is started before its account store is used. The third call in a run, for
		// example, produces an address of the form user3.<nanoTime>@example.com.
		AppHost.start();
		String email = "user" + s_accounts.incrementAndGet() + "." + System.nanoTime() + "@example.com";
		AppHost.accounts().create(email, "Ann", "Lee", "secret1");
		return email;
	}

	/** The first start (a new install) with the terms accepted: the welcome page (phone) or the login page (tablet). */
	static Activity started(Device device) throws Exception
	{
		// Clearing the app's shared preferences and committing synchronously makes each call look
		// like a new install, so the terms page comes up again and whatever an earlier test stored
		// in those preferences is gone.
		RuntimeEnvironment.getApplication().getSharedPreferences("com.evrinex.autocadws", 0).edit().clear().commit();
		// The launcher activity has to be the terms page here, since the accept button is looked
		// up on it. settle() then returns the screen the app opened next: the welcome page on a
		// phone, the login page on a tablet.
		device.launch(launcher()).findViewById(R.id.eula_acceptBtn).performClick();
		return device.settle();
	}

	/** Runs the main looper and follows the app until the condition holds. */
	static void await(Device device, BooleanSupplier condition) throws Exception
	{
		// Polls for at most 20 seconds and checks the condition before each settle, so a condition
		// that already holds returns at once without running the looper. Otherwise each round
		// sleeps 20 ms, giving background threads time, and then settles the device.
		long deadline = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean())
		{
			// A condition that never holds ends the test with "timed out" instead of looping
			// forever.
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(20);
			device.settle();
		}
	}

	static void awaitToast(Device device, String key) throws Exception
	{
		// Compares against the localized text for the key, not the key itself. Only the latest
		// toast counts, so an older toast with the same text also satisfies the wait if no newer
		// toast replaced it.
		String expected = AndroidPlatformServices.localize(key);
		await(device, () -> expected.equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Replaces the whole text of the view with the given id, which must be an EditText on that
	 * activity or the cast fails.
	 */
	static void fill(Activity activity, int id, String text)
	{
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** The page the welcome page's button opens on a first start of a phone. */
	static Activity fromWelcome(Device device, int button) throws Exception
	{
		// Works only on a phone, where started() lands on the welcome page that holds the button.
		tap(started(device).findViewById(button));
		return device.settle();
	}

	/** Signs in from the welcome page of a phone and returns the drawings list. */
	static Activity signIn(Device device, String email) throws Exception
	{
		// Uses the fixed password that account() gives every user, then waits for the drawings
		// list because the login reply arrives asynchronously.
		Activity login = fromWelcome(device, R.id.welcome_btnLogin);
		fill(login, R.id.txtEmail, email);
		fill(login, R.id.txtPassword, "secret1");
		tap(login.findViewById(R.id.btnLogin));
		await(device, () -> device.top() instanceof DrawingsActivity);
		return device.top();
	}

	@Test
	public void signInReachesTheDrawingsAndTheNextStartSignsInWithTheSavedCredentials() throws Exception
	{
		// A matching address for the current user and a non-empty ticket in the NAndroidAppManager
		// singleton show that the login completed.
		String email = account();
		Device device = new Device();
		signIn(device, email);
		assertEquals(email, NAndroidAppManager.getInstance().me().getAddress());
		assertTrue(NAndroidAppManager.getInstance().getTicket().length() > 0);

		// A second Device reaches the drawings list with no login step only if the first sign-in
		// saved credentials that a new launch finds.
		Device next = new Device();
		next.launch(launcher());
		await(next, () -> next.top() instanceof DrawingsActivity);
	}

	@Test
	public void aWrongPasswordOrNoConnectionFailsTheSignIn() throws Exception
	{
		String email = account();
		Device device = new Device();
		Activity login = fromWelcome(device, R.id.welcome_btnLogin);
		assertTrue(login instanceof LoginPortraitActivity);
		fill(login, R.id.txtEmail, email);
		fill(login, R.id.txtPassword, "wrong1");
		tap(login.findViewById(R.id.btnLogin));
		// A wrong password is answered with invalidUsernameOrPassword. The login button is enabled
		// again and no username is saved.
		awaitToast(device, "invalidUsernameOrPassword");
		assertTrue(login.findViewById(R.id.btnLogin).isEnabled());
		assertNull(NAndroidAppManager.getInstance().getSavedUsername());

		// no connection: the host can't be reached
		System.setProperty("http.proxyPort", "1");
		try
		{
			// With the proxy port set to 1 the host can't be reached, so the correct password now
			// fails with loginFailed instead of a credentials message.
			fill(login, R.id.txtPassword, "secret1");
			tap(login.findViewById(R.id.btnLogin));
			awaitToast(device, "loginFailed");
		}
		finally
		{
			// Runs even if the toast wait times out, so later tests find the host started again.
			AppHost.start();
		}
		// After a failed attempt the app stays on the phone login page.
		assertTrue(device.top() instanceof LoginPortraitActivity);
	}

	@Test
	public void forgotPasswordAnswersForKnownAndUnknownEmailsAndAsksForOne() throws Exception
	{
		String email = account();
		Device device = new Device();
		Activity login = fromWelcome(device, R.id.welcome_btnLogin);

		// Three clicks check the three answers in order. An empty email field gives
		// enterEmailAndTryAgain, the address of the account just made gives loginInfoSetToEmail,
		// and an address never registered gives couldntVerifyAccountExisted.
		login.findViewById(R.id.lblForgotPassword).performClick();
		awaitToast(device, "enterEmailAndTryAgain");
		fill(login, R.id.txtEmail, email);
		login.findViewById(R.id.lblForgotPassword).performClick();
		awaitToast(device, "loginInfoSetToEmail");
		fill(login, R.id.txtEmail, "nobody@example.com");
		login.findViewById(R.id.lblForgotPassword).performClick();
		awaitToast(device, "couldntVerifyAccountExisted");
	}

	@Test
	public void aNewAccountIsCreatedOnlyFromAGoodFormAndSignsIn() throws Exception
	{
		// Started directly because this test registers through the form, not through account().
		AppHost.start();
		String email = "new." + System.nanoTime() + "@example.com";
		Device device = new Device();
		Activity form = fromWelcome(device, R.id.welcome_btnCreateAccount);
		assertTrue(form instanceof CreateAccountPortraitActivity);

		// Each row holds the expected toast key, then the email, first name, last name, password
		// and repeated password. Each row corrects the previous row's fault and adds a new one, so
		// the rows also fix the order of the checks: email, names, password length, then match.
		// Row two's single space as first name expects fillFirstName, so a blank name counts as
		// empty. Row four's "short" has 5 characters, one fewer than the required 6.
		String[][] steps = {
			{"fillValidEmail", "not-an-email", "", "", "", ""},
			{"fillFirstName", email, " ", "", "", ""},
			{"fillLastName", email, "Ann", "", "", ""},
			{"passwordMustContain6Chars", email, "Ann", "Lee", "short", "short"},
			{"passwordsDontMatch", email, "Ann", "Lee", "secret1", "secret2"},
		};
		for (String[] step : steps)
		{
			fill(form, R.id.create_account_txtEmail, step[1]);
			fill(form, R.id.create_account_txtFirstName, step[2]);
			fill(form, R.id.create_account_txtLastName, step[3]);
			fill(form, R.id.create_account_txtPassword, step[4]);
			fill(form, R.id.create_account_txtRepeatPassword, step[5]);
			form.findViewById(R.id.create_account_btnCreateAccount).performClick();
			// The toast is read right after the click with no await, so each rejection has to
			// happen synchronously on the form.
			assertEquals(AndroidPlatformServices.localize(step[0]), ShadowToast.getTextOfLatestToast());
		}
		// No rejected row created an account on the host.
		assertNull(AppHost.accounts().login(email, "secret1"));

		// Only the repeated password still differs from the last row, so setting it to secret1
		// leaves a valid form. Success opens the drawings list, the host accepts the new
		// credentials, and the email is saved as the username.
		fill(form, R.id.create_account_txtRepeatPassword, "secret1");
		form.findViewById(R.id.create_account_btnCreateAccount).performClick();
		await(device, () -> device.top() instanceof DrawingsActivity);
		assertNotNull(AppHost.accounts().login(email, "secret1"));
		assertEquals(email, NAndroidAppManager.getInstance().getSavedUsername());
	}

	@Test
	public void anEmailAlreadyRegisteredIsRefused() throws Exception
	{
		String email = account();
		Device device = new Device();
		Activity form = fromWelcome(device, R.id.welcome_btnCreateAccount);
		fill(form, R.id.create_account_txtEmail, email);
		fill(form, R.id.create_account_txtFirstName, "Ann");
		fill(form, R.id.create_account_txtLastName, "Lee");
		fill(form, R.id.create_account_txtPassword, "other12");
		fill(form, R.id.create_account_txtRepeatPassword, "other12");
		form.findViewById(R.id.create_account_btnCreateAccount).performClick();
		awaitToast(device, "emailAlreadyRegistered");
		// Login with the new password fails, so the existing account keeps its password.
		assertNull(AppHost.accounts().login(email, "other12"));
	}

	@Test
	public void onATabletTheTermsOfUseOpenFromTheFormAndOkClosesThem() throws Exception
	{
		// On a tablet, started() skips the welcome page and returns the plain login page.
		Device device = new Device().tablet();
		Activity login = started(device);
		assertTrue(login instanceof LoginActivity);
		tap(login.findViewById(R.id.lblCreateAccount));
		Activity form = device.settle();
		// Compares the exact class, so only the tablet form passes and a subclass would not.
		assertEquals(CreateAccountActivity.class, form.getClass());

		form.findViewById(R.id.create_account_lblTos).performClick();
		Activity terms = device.settle();
		assertTrue(terms instanceof TermsOfUseActivity);
		WebView page = terms.findViewById(R.id.web_webview);
		// The terms page loads the host's mobile terms URL in its WebView, read back through
		// Robolectric's shadow.
		assertEquals("http://www.app-host.example/mobiletos.html", shadowOf(page).getLastLoadedUrl());
		terms.findViewById(R.id.termsOfUse_OkBtn).performClick();
		// OK closes the terms and returns to the same form instance.
		assertEquals(form, device.settle());

		// Log in, and Back, return to the login page it was opened over
		form.findViewById(R.id.create_account_btnLogin).performClick();
		assertEquals(login, device.settle());
		tap(login.findViewById(R.id.lblCreateAccount));
		device.settle().onBackPressed();
		assertEquals(login, device.settle());
	}

	@Test
	public void signOutAsksFirstThenReturnsToTheLoginPageWithoutTheSavedCredentials() throws Exception
	{
		String email = account();
		Device device = new Device();
		Activity drawings = signIn(device, email);

		// The menu item only asks for confirmation. Settling lets the dialog appear before it is
		// read as the latest one.
		shadowOf(drawings).clickMenuItem(R.id.main_menu_signout);
		device.settle();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(AndroidPlatformServices.localize("confirmSignout"), shadowOf(confirm).getMessage().toString());
		// The negative button cancels: the same drawings activity stays on top and the user is
		// still signed in.
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(drawings, device.settle());
		assertNotNull(NAndroidAppManager.getInstance().me());

		shadowOf(drawings).clickMenuItem(R.id.main_menu_signout);
		device.settle();
		// Confirming returns to the phone login page and clears both the current user and the
		// saved username.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(device.settle() instanceof LoginPortraitActivity);
		assertNull(NAndroidAppManager.getInstance().me());
		assertNull(NAndroidAppManager.getInstance().getSavedUsername());
	}
}
