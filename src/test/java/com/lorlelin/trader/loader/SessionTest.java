/*
 * Basic session tests, each with a fresh Host. A login loads the instruments and moves prices on
 * pushed ticks, a wrong password keeps the login screen, and logout from the sliding menu returns
 * to it. Each result is checked both on screen and in the server's model of the "demo" account.
 */
package com.lorlelin.trader.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.zenviro.trader.R;
import com.zenviro.trader.activity.LoginActivity;
import com.zenviro.trader.activity.TabTraderPhoneActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Log in, live quotes, log out, against the trade-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
	private Host host;

	@Before
	public void start() throws Exception {
		host = new Host();
	}

	@After
	public void stop() {
		host.close();
	}

	@Test
	public void logInShowsTheQuotesWhoseTicksMoveThePrice() {
		TabTraderPhoneActivity main = host.login();
		// The server must have sent its initial data for this login.
		assertTrue(host.server.model().initDataSent("demo"));
		host.waitFor("the stand-in's instruments", 10000,
				() -> Host.texts(main).contains("EURUSD") && Host.texts(main).contains("XAUUSD"));
		// Pushed again until shown: the stand-in's own timer may move the price before the screen refreshes.
		host.waitFor("the pushed price", 10000, () -> {
			host.server.pushTick("EURUSD", "1.23456", "1.23470");
			host.run(1200);
			return Host.texts(main).contains("1.23456");
		});
	}

	@Test
	public void wrongPasswordStaysOnTheLoginScreen() {
		host.signIn("demo", "wrong");
		String error = host.current().getString(R.string.login_status_invalid_username_or_password);
		host.waitFor("the app's error", 10000, () -> Host.texts(host.front()).contains(error));
		// Exactly one failed attempt is counted, and the app stays on the login screen, not logged
		// in.
		assertEquals(1, host.server.model().failedLogins("demo"));
		assertTrue(host.current() instanceof LoginActivity);
		assertFalse(host.server.model().isLoggedIn("demo"));
	}

	@Test
	public void logOutFromTheMenuReturnsToTheLoginScreen() {
		TabTraderPhoneActivity main = host.login();
		// The home item opens the sliding menu, which holds Log out.
		shadowOf(main).clickMenuItem(android.R.id.home);
		host.step();
		assertTrue(main.getSlidingMenu().isMenuShowing());
		host.clickText("Log out");
		host.waitForActivity(LoginActivity.class, 10000);
		// The server's record of the logout is polled on its own, apart from the change of screen.
		host.waitFor("Logout at the stand-in", 10000, () -> host.server.model().isLoggedOut("demo"));
	}
}
