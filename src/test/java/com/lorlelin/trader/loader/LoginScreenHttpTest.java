/*
 * Drives the login screen under Robolectric through a Host that starts the app against a local
 * HTTP server and gives the tests clicks, typing, dialogs and the intents the app sends elsewhere.
 * Each test calls start with a hook that configures the server's HTTP side, then waits for
 * LoginActivity. It checks button labels and view visibility on screen, the choices saved in the
 * "fUserLocalInfo" shared preferences, and who logged in according to the server model. stop
 * closes the host after every test, and the restart test closes and starts one inside the test, so
 * start replaces both host and login.
 */
package com.lorlelin.trader.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zenviro.trader.R;
import com.zenviro.trader.activity.LoginActivity;
import com.zenviro.trader.activity.TabTraderPhoneActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.function.Consumer;

import standin.HttpStandIn;
import standin.StandInServer;

/**
 * The login screen's own jobs: choose the server or connection, or type its address;
 * enter a server-company code; change the display language; its links.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginScreenHttpTest {
	/**
	 * Base address that the opened links are compared against; it is built from HttpStandIn.PORT,
	 * so it matches whatever port the HTTP server listens on.
	 */
	private static final String WEB = "http://localhost:" + HttpStandIn.PORT;
	/**
	 * Replaced on every start; stop closes whichever host was made last.
	 */
	private Host host;
	/**
	 * The login activity of the current host, found once its start-up checks finish.
	 */
	private LoginActivity login;

	@After
	public void stop() {
		host.close();
	}

	private void start(Consumer<StandInServer> before) throws Exception {
		// The hook goes to the new Host; the tests use it to set up the server's HTTP responses,
		// such as the path setting or a missing reset page.
		host = new Host(before);
		// Waits up to 30 s; any view lookup in a test runs against this instance.
		login = host.waitForActivity(LoginActivity.class, 30000);	// once the start-up checks are done
	}

	private String text(int id) {
		// Reads the label of a button or text view as a String; the id must belong to a TextView
		// or a subclass, or the cast throws.
		return ((TextView) login.findViewById(id)).getText().toString();
	}

	private static SharedPreferences prefs() {
		// Mode 0 is Context.MODE_PRIVATE; the keys read from this file keep the app's own
		// spelling, such as "iPathSever" and "strLaguage".
		return RuntimeEnvironment.getApplication().getSharedPreferences("fUserLocalInfo", 0);
	}

	/** Taps the link and returns the address it opened. */
	private String open(int id) {
		// Counts the outside intents before the tap, so the new one is found by index; asserting
		// exactly one more catches a tap that opened nothing or opened two.
		int before = host.elsewhere.size();
		host.click(id);
		assertEquals(before + 1, host.elsewhere.size());
		assertEquals(Intent.ACTION_VIEW, host.elsewhere.get(before).getAction());
		return host.elsewhere.get(before).getDataString();
	}


	@Test
	public void chooseACompanyServerAndConnectionThenLogInThere() throws Exception {
		// With this path setting the company button cycles from "Gold Coast" to "Silver Bay", and
		// server and connection follow the chosen company.
		start(s -> s.http().publishPathSetting(2));
		assertEquals("Gold Coast", text(R.id.button_company));
		host.click(R.id.button_company);
		assertEquals("Silver Bay", text(R.id.button_company));
		// Before any server is chosen, the server button shows the user-defined entry and the
		// typed-address field is used.
		assertEquals(login.getString(R.string.connect_user_define), text(R.id.server_button));
		host.click(R.id.server_button);
		assertEquals("Silver Bay", text(R.id.server_button));
		// Once a named server is picked, the typed-address layout is gone and takes no space.
		assertEquals(View.GONE, login.findViewById(R.id.layout_userdefined).getVisibility());
		assertEquals("Main", text(R.id.connect_button));
		host.click(R.id.connect_button);
		assertEquals("Backup", text(R.id.connect_button));
		host.signIn("demo", "demo");
		host.waitForActivity(TabTraderPhoneActivity.class, 30000);
		assertTrue(host.server.model().isLoggedIn("demo"));
		// Worked example of what is saved: the second company "Silver Bay" is stored as index 1,
		// its only server as 0, and "Backup", the second connection, as 1.
		assertFalse(prefs().getBoolean("bPathUserDefined", true));
		assertEquals(1, prefs().getInt("iPathCompany", -1));
		assertEquals(0, prefs().getInt("iPathSever", -1));
		assertEquals(1, prefs().getInt("iPathConnect", -1));
	}

	@Test
	public void anInvalidTypedAddressTurnsRedAndIsNotUsed() throws Exception {
		start(s -> {
		});
		EditText address = (EditText) login.findViewById(R.id.server_edit);
		assertTrue(address.isShown());
		// A port with no host name is invalid, and the field turns red while the text is typed.
		host.type(R.id.server_edit, ":" + host.server.port());
		assertEquals(Color.RED, address.getCurrentTextColor());
		host.signIn("demo", "demo");
		String error = login.getString(R.string.connect_user_define_error);
		// The app refuses to sign in and shows a toast instead, so the screen stays on
		// LoginActivity and the server never sees a login.
		host.waitFor("the address error", 10000, () -> error.equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(host.current() instanceof LoginActivity);
		assertFalse(host.server.model().isLoggedIn("demo"));
		host.type(R.id.server_edit, "localhost:" + host.server.port());
		// Adding a host name makes the address valid, and the colour returns to black.
		assertEquals(Color.BLACK, address.getCurrentTextColor());
	}

	@Test
	public void aServerWithOneConnectionDoesNotCycle() throws Exception {
		start(s -> {
		});
		// With the default path setting, one tap moves from the user-defined entry to "Demo", and
		// its single connection "Local" stays put when tapped.
		host.click(R.id.server_button);
		assertEquals("Demo", text(R.id.server_button));
		assertEquals("Local", text(R.id.connect_button));
		host.click(R.id.connect_button);
		assertEquals("Local", text(R.id.connect_button));
		assertEquals(View.GONE, login.findViewById(R.id.layout_company).getVisibility());
	}


	/**
	 * Opens the company dialog, waits until its title is among the texts in front, fills the code
	 * field and taps OK by its label, so the label must match the current language.
	 */
	private void enterCompany(String name) {
		host.click(R.id.button3);
		String title = login.getString(R.string.serverCompany_input);
		host.waitFor("the company dialog", 10000, () -> Host.texts(host.front()).contains(title));
		((EditText) host.dialog().findViewById(R.id.servercompany_edit)).setText(name);
		host.clickText(login.getString(R.string.OK));
	}

	@Test
	public void aServerCompanyBringsItsSettingsThemeAndServers() throws Exception {
		start(s -> {
		});
		assertEquals(View.VISIBLE, login.findViewById(R.id.button3).getVisibility());
		enterCompany("Gold Coast");
		String changed = login.getString(R.string.serverCompany_success);
		host.waitFor("the company change", 30000, () -> changed.equals(ShadowToast.getTextOfLatestToast()));
		// The typed name "Gold Coast" leads to the code "GOLD", whose version file is fetched
		// exactly once, while the theme archive is fetched at least once.
		assertEquals(1, host.server.http().served("/company/GOLD/version.xml"));
		assertTrue(host.server.http().served("/theme/s.zip") > 0);
		assertEquals("GOLD", prefs().getString("strSlectCompanyCode", ""));
		// The dialog closes on success, so no dialog is left in front.
		assertNull(host.dialog());
		host.click(R.id.server_button);
		assertEquals("Gold Coast", text(R.id.server_button));
		assertEquals("Main", text(R.id.connect_button));
	}

	@Test
	public void theChosenCompanyIsStillChosenAfterARestart() throws Exception {
		start(s -> {
		});
		enterCompany("Silver Bay");
		String changed = login.getString(R.string.serverCompany_success);
		host.waitFor("the company change", 30000, () -> changed.equals(ShadowToast.getTextOfLatestToast()));
		// Closing in mid-test ends this host; the second start makes a new one, which stop closes
		// later.
		host.close();
		start(s -> {
		});
		// The counter belongs to the new host's server, so the value 1 shows that the restart
		// alone fetched the saved company's version file.
		assertEquals(1, host.server.http().served("/company/SILVER/version.xml"));
		host.click(R.id.server_button);
		assertEquals("Silver Bay", text(R.id.server_button));
	}

	@Test
	public void anEmptyCompanyCodeDoesNothing() throws Exception {
		start(s -> {
		});
		enterCompany("");
		// Gives any request one second to go out; no toast, no theme fetch and no saved code prove
		// that an empty code is ignored.
		host.run(1000);
		assertNull(ShadowToast.getTextOfLatestToast());
		assertEquals(0, host.server.http().served("/theme/s.zip"));
		assertEquals("", prefs().getString("strSlectCompanyCode", ""));
		assertEquals(login.getString(R.string.connect_user_define), text(R.id.server_button));
	}


	@Test
	public void changeTheLanguageAndLogInWithIt() throws Exception {
		start(s -> {
		});
		// The language starts on automatic; each tap moves on to English, 简体中文 and 繁體中文, and then
		// back to automatic, as the next test shows.
		assertEquals(login.getString(R.string.language_auto), text(R.id.language_button));
		host.click(R.id.language_button);
		assertEquals("English", text(R.id.language_button));
		host.click(R.id.language_button);
		assertEquals("简体中文", text(R.id.language_button));
		// The choice is saved as a code ("CHS", then "CHT"), and the sign-in label changes at
		// once, without a restart.
		assertEquals("CHS", prefs().getString("strLaguage", ""));
		assertEquals("登录", text(R.id.signin_button));
		host.click(R.id.language_button);
		assertEquals("繁體中文", text(R.id.language_button));
		assertEquals("CHT", prefs().getString("strLaguage", ""));
		assertEquals("登入", text(R.id.signin_button));
		host.signIn("demo", "demo");
		TabTraderPhoneActivity main = host.waitForActivity(TabTraderPhoneActivity.class, 30000);
		// The language reaches the server with the login, and the quote screen then shows its
		// Traditional Chinese label.
		assertEquals("CHT", host.server.model().language("demo"));
		host.waitFor("the quotes in 繁體中文", 10000, () -> Host.texts(main).contains("買入價"));
	}

	@Test
	public void theResetLinkFollowsTheLanguageRoundTheList() throws Exception {
		// No reset page is configured for "CHT", so the link should be hidden only while 繁體中文 is
		// chosen.
		start(s -> s.http().resetPasswordPage("CHT", null));
		View reset = login.findViewById(R.id.forgetpassword_text);
		String[] names = { "English", "简体中文", "繁體中文", login.getString(R.string.language_auto) };
		// Indexed together with names: entry i is the label and the link visibility expected after
		// i + 1 taps; INVISIBLE keeps the link's space in the layout.
		int[] shown = { View.VISIBLE, View.VISIBLE, View.INVISIBLE, View.VISIBLE };
		for (int i = 0; i < names.length; i++) {
			host.click(R.id.language_button);
			assertEquals(names[i], text(R.id.language_button));
			// The language name is the assertion message, so a failure names the step.
			assertEquals(names[i], shown[i], reset.getVisibility());
		}
		// After the full cycle the language is automatic again, and the link opens the ENG page in
		// this environment.
		assertEquals(WEB + "/reset?lang=ENG", open(R.id.forgetpassword_text));
	}


	@Test
	public void theLinksOpenTheirPagesAndTheNoticeItsDialog() throws Exception {
		start(s -> {
		});
		assertEquals(WEB + "/reset?lang=ENG", open(R.id.forgetpassword_text));
		assertEquals(WEB + "/open/demo", open(R.id.approveDemoAccount_text));
		assertEquals(WEB + "/open/live", open(R.id.approveLiveAccount_text));
		// The notice opens a dialog in the app, not an outside page, so it is checked through the
		// texts in front and not through open.
		host.click(R.id.notice_text);
		String notice = login.getString(R.string.Statements);
		host.waitFor("the notice", 10000, () -> Host.texts(host.front()).contains(notice));
	}

	@Test
	public void withoutAResetPageTheLinkIsHidden() throws Exception {
		start(s -> s.http().resetPasswordPage("ENG", null));
		// With no ENG page the link is hidden while still keeping its space, and the
		// account-opening links stay on screen.
		assertEquals(View.INVISIBLE, login.findViewById(R.id.forgetpassword_text).getVisibility());
		assertTrue(login.findViewById(R.id.approveDemoAccount_text).isShown());
	}
}
