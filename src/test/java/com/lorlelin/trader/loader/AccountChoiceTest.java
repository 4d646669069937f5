/*
 * Robolectric tests driving the app through Host against host.server for the user "multi", which
 * has two accounts. The first login lands on the settings, where an account is chosen or kept; a
 * switch is checked both in the server's model (initDataAccount, isSelected) and on screen. Each
 * test gets a fresh Host in start, closed in stop.
 */
package com.lorlelin.trader.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.zenviro.trader.R;
import com.zenviro.trader.activity.TabSettingActivity;
import com.zenviro.trader.activity.TabTraderPhoneActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * First-login setup, switch trading account, for the stand-in's user "multi" (accounts MULTI001
 * and MULTI002).
 */
@RunWith(RobolectricTestRunner.class)
public class AccountChoiceTest {
	private Host host;

	@Before
	public void start() throws Exception {
		host = new Host();
	}

	@After
	public void stop() {
		host.close();
	}

	/** Taps the settings' account row, picks the account in the dialog and confirms. */
	private void chooseAccount(String code) {
		host.click(R.id.setting_item_account);
		// The dialog appears asynchronously, so its title is awaited before the account code and
		// OK are tapped.
		host.waitFor("the account dialog", 10000, () -> host.dialog() != null
				&& Host.texts(host.front()).contains(host.current().getString(R.string._accountSelectDiv__accountTitle)));
		host.clickText(code);
		host.clickText(host.current().getString(R.string.Ok));
	}

	private String shownAccount() {
		View row = host.current().findViewById(R.id.setting_item_account);
		// Reads the account row's value text in whichever activity is current.
		return Host.texts(row.findViewById(R.id.setting_showtext));
	}

	/** Logs "multi" in; its first login asks for the settings, where OK keeps MULTI001. */
	private TabTraderPhoneActivity firstLoginKeepingTheFirstAccount() {
		host.signIn("multi", "multi");
		host.waitForActivity(TabSettingActivity.class, 30000);
		// button_right leaves the first-login settings without a change, so MULTI001 stays
		// selected.
		host.click(R.id.button_right);
		return host.waitForActivity(TabTraderPhoneActivity.class, 10000);
	}

	@Test
	public void theFirstLoginAsksForTheAccountToTradeWith() {
		host.signIn("multi", "multi");
		TabSettingActivity settings = host.waitForActivity(TabSettingActivity.class, 30000);
		// The right button shows only because this is the first login.
		assertTrue(settings.findViewById(R.id.button_right).isShown());
		assertTrue(shownAccount().contains("MULTI001"));
		chooseAccount("MULTI002");
		// The app's switch reaches the server asynchronously; only after initDataAccount reports
		// MULTI002 are the selection flags checked.
		host.waitFor("MULTI002's data", 10000, () -> "MULTI002".equals(host.server.model().initDataAccount("multi")));
		assertTrue(host.server.model().isSelected("MULTI002"));
		assertFalse(host.server.model().isSelected("MULTI001"));
		host.waitFor("the chosen account shown", 10000, () -> shownAccount().contains("MULTI002"));
		// The switch counts as done once no dialog is left open; tapping earlier would hit that
		// dialog.
		host.waitFor("the switch to end", 10000, () -> host.dialog() == null);
		host.click(R.id.button_right);
		TabTraderPhoneActivity main = host.waitForActivity(TabTraderPhoneActivity.class, 10000);
		host.openTab(main.getString(R.string.AccountWindowTitle));
		host.waitFor("MULTI002's summary", 10000, () -> Host.texts(main).contains("MULTI002"));
	}

	@Test
	public void anotherAccountChosenInTheSettingsIsTheOneTraded() {
		TabTraderPhoneActivity main = firstLoginKeepingTheFirstAccount();
		host.openTab(main.getString(R.string.Setup));
		host.waitFor("the settings", 10000, () -> main.findViewById(R.id.setting_item_account) != null);
		assertTrue(shownAccount().contains("MULTI001"));
		chooseAccount("MULTI002");
		host.waitFor("MULTI002's data", 10000, () -> "MULTI002".equals(host.server.model().initDataAccount("multi")));
		assertTrue(host.server.model().isSelected("MULTI002"));
		assertFalse(host.server.model().isSelected("MULTI001"));
		host.waitFor("the switch to end", 10000, () -> host.dialog() == null);
		host.openTab(main.getString(R.string.AccountWindowTitle));
		host.waitFor("MULTI002's summary", 10000, () -> Host.texts(main).contains("MULTI002"));
		assertFalse(Host.texts(main).contains("MULTI001"));
		host.openTab(main.getString(R.string._instrumentDiv__titleText));
		host.waitFor("the quotes", 10000, () -> Host.texts(main).contains("EURUSD"));
		// Counts the occurrences of EURUSD: the limit -1 keeps trailing empty strings, so "a
		// EURUSD" splits into 2 parts, giving 1. The quote must appear once after the switch.
		assertEquals(1, Host.texts(main).split("EURUSD", -1).length - 1);
	}

	@Test
	public void theAccountDialogOpensOnTheAccountTradedNow() {
		TabTraderPhoneActivity main = firstLoginKeepingTheFirstAccount();
		host.openTab(main.getString(R.string.Setup));
		host.waitFor("the settings", 10000, () -> main.findViewById(R.id.setting_item_account) != null);
		chooseAccount("MULTI002");
		host.waitFor("MULTI002's data", 10000, () -> "MULTI002".equals(host.server.model().initDataAccount("multi")));
		host.waitFor("the switch to end", 10000, () -> host.dialog() == null);
		host.click(R.id.setting_item_account);
		host.waitFor("the account dialog", 10000, () -> host.dialog() != null);
		ListView choices = ((android.app.AlertDialog) host.dialog()).getListView();
		// Index 1 is the second choice, MULTI002, the account switched to above.
		assertEquals(1, choices.getCheckedItemPosition());
	}
}
