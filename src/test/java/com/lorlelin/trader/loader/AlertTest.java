/*
 * Robolectric tests of the notices shown at sign-in: a margin alert that the server then resets,
 * and an expired account whose level stays. Each test dismisses the notices before opening the
 * account tab and reading its alert-level prompt.
 */
package com.lorlelin.trader.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenviro.trader.R;
import com.zenviro.trader.activity.TabTraderPhoneActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Account alerts at start: margin alert (and its reset), account expiry. */
@RunWith(RobolectricTestRunner.class)
public class AlertTest {
	private Host host;

	@Before
	public void start() throws Exception {
		host = new Host();
	}

	@After
	public void stop() {
		host.close();
	}

	/** Closes the notices one by one, as Back does. */
	private void closeDialogs() {
		// Each cancel closes the dialog in front, so host.dialog() returns the next one until none
		// is left.
		while (host.dialog() != null)
			host.dialog().cancel();
	}

	@Test
	public void aMarginAlertAtLevelThreeIsShownAndResetAtTheStandIn() {
		host.signIn("alert", "alert");
		TabTraderPhoneActivity main = host.waitForActivity(TabTraderPhoneActivity.class, 30000);
		assertTrue(AccountJobs.dialogShows(main.getString(R.string.AccountMarginNotify, "ALERT001")));
		assertTrue(AccountJobs.dialogShows(main.getString(R.string.AccountWillExpire)));
		// The app is expected to reset ALERT001's alert level to 0 at the server; the account tab
		// then shows the level-0 prompt.
		host.waitFor("the stand-in's reset", 10000, () -> host.server.model().alertLevel("ALERT001") == 0);
		closeDialogs();
		host.openTab(main.getString(R.string.AccountWindowTitle));
		host.waitFor("the account's status", 10000,
				() -> Host.texts(main).contains(main.getString(R.string.AlertLevel0Prompt)));
	}

	@Test
	public void anExpiredAccountAtLevelOneIsToldSoAndKeepsItsLevel() {
		host.signIn("expired", "expired");
		TabTraderPhoneActivity main = host.waitForActivity(TabTraderPhoneActivity.class, 30000);
		assertTrue(AccountJobs.dialogShows(main.getString(R.string.AccountExpired)));
		assertTrue(AccountJobs.dialogShows(main.getString(R.string.AccountMarginNotify, "OLD001")));
		closeDialogs();
		host.openTab(main.getString(R.string.AccountWindowTitle));
		host.waitFor("the account's status", 10000,
				() -> Host.texts(main).contains(main.getString(R.string.AlertLevel1Prompt)));
		// No reset happens here: the server still holds level 1 for OLD001.
		assertEquals(1, host.server.model().alertLevel("OLD001"));
	}
}
