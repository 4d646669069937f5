/*
 * Each test makes its Host through start, whose callback sets up the server for that test:
 * announcing a version, publishing a path setting or raising the minimum version. It then waits
 * for the login screen and checks what start-up did: the update dialog and its buttons, the toast
 * when the check fails, the theme and the server lists. Addresses the app opens are read from
 * host.elsewhere, and dialogs are read from host.dialog and host.front.
 */
package com.lorlelin.trader.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.zenviro.trader.R;
import com.zenviro.trader.activity.LoginActivity;
import com.zenviro.trader.activity.TabTraderPhoneActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.function.Consumer;

import standin.HttpStandIn;
import standin.StandInServer;

/**
 * Start-up checks and update the app, against the HTTP stand-in (version.xml,
 * TraderSettings.xml, serverCompany.xml, the theme package) and the trade-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupHttpTest {
	/**
	 * Both update paths expect the app to open this address. It is built from HttpStandIn.PORT so
	 * it follows the HTTP server's port.
	 */
	private static final String DOWNLOAD = "http://localhost:" + HttpStandIn.PORT + "/update/download";
	private Host host;

	/**
	 * host is set only inside start, so each test calls start before anything else.
	 */
	@After
	public void stop() {
		host.close();
	}

	/**
	 * Hands the callback to a new Host and returns the login screen once it shows, within 30
	 * seconds.
	 */
	private LoginActivity start(Consumer<StandInServer> before) throws Exception {
		host = new Host(before);
		return host.waitForActivity(LoginActivity.class, 30000);
	}

	/** The update dialog the login screen shows, once it shows. */
	private AlertDialog updateDialog(LoginActivity login) {
		String title = login.getString(R.string.str_update_soft);
		// Finds the dialog by its title text in the front window, then casts what host.dialog
		// returns.
		host.waitFor("the update dialog", 10000, () -> Host.texts(host.front()).contains(title));
		return (AlertDialog) host.dialog();
	}

	@Test
	public void startFetchesTheFilesAndANewerReleaseOpensTheUpdateDialog() throws Exception {
		// Announcing version 2 is the newer-release case, while theSameVersionOpensNoDialog
		// announces 1 for the equal case.
		LoginActivity login = start(s -> s.http().announceVersion(2, "2.0"));
		String texts = Host.texts(updateDialog(login).getWindow().getDecorView());
		assertTrue(texts, texts.contains(login.getString(R.string.str_find_ersion) + "2.0"));
		assertTrue(texts, texts.contains("Trader 2.0: faster quotes and fixes."));
		// (apps in other test JVMs may fetch from this stand-in too, so counts are lower bounds)
		HttpStandIn http = host.server.http();
		assertTrue(http.served("/serverCompany.xml") > 0);
		assertTrue(http.served("/update/version.xml") > 0);
		assertTrue(http.served("/TraderSettings.xml") > 0);
		// Only a newer published path setting brings the theme package, as
		// aNewerPathSettingBringsTheServersThemeAtStart shows, so here it is expected never to be
		// fetched.
		assertEquals(0, http.served("/theme/s.zip"));
		// the reset-password page TraderSettings.xml names makes its link show
		assertEquals(View.VISIBLE, login.findViewById(R.id.forgetpassword_text).getVisibility());
	}

	@Test
	public void theSameVersionOpensNoDialog() throws Exception {
		start(s -> s.http().announceVersion(1, "1.0"));
		host.run(2000);	// the login screen's own check has run by then
		assertNull(host.dialog());
		assertNull(ShadowToast.getTextOfLatestToast());
		assertTrue(host.current() instanceof LoginActivity);
	}

	@Test
	public void aNewerPathSettingBringsTheServersThemeAtStart() throws Exception {
		// With path setting 2 published, the theme is already fetched by the time the login screen
		// shows.
		LoginActivity login = start(s -> s.http().publishPathSetting(2));
		assertTrue(host.server.http().served("/theme/s.zip") > 0);
		// the published companies and servers replace the shipped server
		assertEquals("Gold Coast", ((TextView) login.findViewById(R.id.button_company)).getText().toString());
		// After the tap, the server button is expected to show the published server, and
		// connect_button the published connection.
		host.click(R.id.server_button);
		assertEquals("Gold Coast", ((TextView) login.findViewById(R.id.server_button)).getText().toString());
		assertEquals("Main", ((TextView) login.findViewById(R.id.connect_button)).getText().toString());
		assertNull(host.dialog());
	}

	@Test
	public void updateOpensTheDownloadAddress() throws Exception {
		LoginActivity login = start(s -> s.http().announceVersion(2, "2.0"));
		// The positive button is the update choice. The ACTION_VIEW intent it causes is collected
		// in host.elsewhere, which the next line polls.
		updateDialog(login).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.waitFor("the download address", 10000, () -> !host.elsewhere.isEmpty());
		Intent view = host.elsewhere.get(0);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(DOWNLOAD, view.getDataString());
	}

	@Test
	public void aFailedCheckShowsItsToastAndNoDialog() throws Exception {
		// Announcing version 0 with no name is the failure case, so a toast is expected instead of
		// a dialog.
		LoginActivity login = start(s -> s.http().announceVersion(0, null));
		String failed = login.getString(R.string.str_getupdateuersionfailed);
		host.waitFor("the failure toast", 10000, () -> failed.equals(ShadowToast.getTextOfLatestToast()));
		assertNull(host.dialog());
		assertTrue(host.elsewhere.isEmpty());
	}

	@Test
	public void laterOpensNothingAndTheDialogShowsOncePerRun() throws Exception {
		LoginActivity login = start(s -> s.http().announceVersion(2, "2.0"));
		// The negative button only closes the dialog. The final assertion checks that no address
		// was opened.
		updateDialog(login).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		host.waitFor("the dialog to close", 10000, () -> host.dialog() == null);
		// back on the login screen after a session the check runs again, but the dialog stays away
		TabTraderPhoneActivity main = host.login();
		// The home item opens the menu holding Log out, and step lets that take effect before the
		// text is searched for.
		shadowOf(main).clickMenuItem(android.R.id.home);
		host.step();
		host.clickText("Log out");
		host.waitForActivity(LoginActivity.class, 10000);
		// Waiting for the server to record the logout, then 1.5 seconds more, gives the login
		// screen's repeated check time to run before no dialog is asserted.
		host.waitFor("the logout", 10000, () -> host.server.model().isLoggedOut("demo"));
		host.run(1500);
		assertNull(host.dialog());
		assertTrue(host.elsewhere.isEmpty());
	}

	@Test
	public void aVersionTheServerNoLongerSupportsOffersTheUpdateAtLogin() throws Exception {
		// With the server requiring version 2, the sign-in is answered with the forced-update
		// message instead of a session.
		LoginActivity login = start(s -> s.model().requireVersion(2));
		host.signIn("demo", "demo");
		String message = login.getString(R.string.BelowMinimumVersionSupported);
		host.waitFor("the forced update", 10000, () -> Host.texts(host.front()).contains(message));
		((AlertDialog) host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.waitFor("the download address", 10000, () -> !host.elsewhere.isEmpty());
		assertEquals(DOWNLOAD, host.elsewhere.get(0).getDataString());
		// Taking the forced update must leave demo logged out at the server.
		assertFalse(host.server.model().isLoggedIn("demo"));
	}
}
