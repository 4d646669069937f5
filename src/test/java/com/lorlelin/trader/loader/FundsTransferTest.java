/*
 * Exercises the Account Transfer screen against the test server under Robolectric: before each
 * test Host logs in and FundsScreens.openTransfer opens the form, waiting until the screen has
 * asked for its waiting transfers. Form rows are filled with type, Check and Submit are tapped
 * with click, and PIN and alert dialogs are answered through enterPin and answer. Results are
 * judged on screen, through toasts, alerts and list rows, and in the server's model, whose
 * transfers() lists entries as source>target amount status and whose balance() gives an account's
 * balance.
 */
package com.lorlelin.trader.loader;

import static com.lorlelin.trader.loader.FundsScreens.answer;
import static com.lorlelin.trader.loader.FundsScreens.click;
import static com.lorlelin.trader.loader.FundsScreens.dialogView;
import static com.lorlelin.trader.loader.FundsScreens.edit;
import static com.lorlelin.trader.loader.FundsScreens.enterPin;
import static com.lorlelin.trader.loader.FundsScreens.openTransfer;
import static com.lorlelin.trader.loader.FundsScreens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.zenviro.trader.R;
import com.zenviro.trader.activity.TabTraderPhoneActivity;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Transfer between accounts, from the deposit tab, against the trade-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FundsTransferTest {
	private Host host;
	private TabTraderPhoneActivity main;
	/**
	 * In this form layout1 holds the target account and layout3 the amount; after Check, layout6
	 * shows the target's name and layout8 the amount.
	 */
	private View form;

	@Before
	public void start() throws Exception {
		host = new Host();
		main = host.login();
		form = openTransfer(host, main);
	}

	@After
	public void stop() {
		host.close();
	}

	@Test
	public void transferGoesToTheCheckedAccountAndCanBeTakenBack() {
		type(host, form, R.id.layout1, "PEER001");
		type(host, form, R.id.layout3, "500");
		click(host, form, R.id.button_check);
		// Check answers asynchronously; the name appearing in layout6 shows the target was looked
		// up.
		host.waitFor("the target account", 20000, () -> edit(form, R.id.layout6).getText().toString().equals("Mr. Chan"));
		// The amount comes back with two decimals: 500 becomes 500.00.
		assertEquals("500.00", edit(form, R.id.layout8).getText().toString());
		click(host, form, R.id.button_submit);
		enterPin(host, "1234");
		answer(host, "Transfer request submitted", "Confirm");
		assertEquals(List.of("DEMO001>PEER001 500 Pending"), host.server.model().transfers());
		// Submitting already takes the money off while the transfer is Pending: 100000.00 - 500 =
		// 99500.00.
		assertEquals("99500.00", host.server.model().balance("DEMO001"));

		host.waitFor("the transfer screen to close", 10000, () -> !form.isShown());
		host.clickText("Account Transfer");
		// Reopening the screen gives a new view, so the closed form is not reused.
		View again = dialogView(host, main, "AccountTransferFragment");
		// The row's texts one per line: target, currency, amount and a Cancel label.
		host.waitFor("the waiting transfer", 20000, () -> Host.texts(again).contains("PEER001\nUSD\n500\nCancel"));
		ListView list = again.findViewById(R.id.listview_accounttransferdetail);
		list.performItemClick(list.getChildAt(0), 0, 0);	// the header row
		// Tapping the header asks nothing; only a transfer row brings up the cancel question.
		assertFalse(Host.texts(host.front()).contains("Cancel this transfer?"));
		host.clickText("PEER001");
		answer(host, "Cancel this transfer?", "Confirm");
		host.waitFor("the transfer to leave the list", 20000, () -> !Host.texts(again).contains("PEER001"));
		// Cancelling marks the entry Canceled and gives the 500 back, returning the balance to
		// 100000.00.
		assertEquals(List.of("DEMO001>PEER001 500 Canceled"), host.server.model().transfers());
		assertEquals("100000.00", host.server.model().balance("DEMO001"));
	}

	@Test
	public void transferTargetIsCheckedOnlyForAnotherAccountAndAnAmount() {
		click(host, form, R.id.button_check);
		assertEquals("Please fill in", ShadowToast.getTextOfLatestToast());
		// Lowercase demo001 is still refused as the user's own account DEMO001.
		type(host, form, R.id.layout1, "demo001");
		type(host, form, R.id.layout3, "500");
		click(host, form, R.id.button_check);
		assertEquals("Cannot transfer to the same account", ShadowToast.getTextOfLatestToast());
		type(host, form, R.id.layout1, "PEER001");
		type(host, form, R.id.layout3, "0");
		click(host, form, R.id.button_check);
		assertEquals("Payment information error", ShadowToast.getTextOfLatestToast());
		// An account the server does not know fails with an alert, where the earlier refusals were
		// toasts.
		type(host, form, R.id.layout1, "NOBODY1");
		type(host, form, R.id.layout3, "500");
		click(host, form, R.id.button_check);
		answer(host, "Operation failed", "Confirm");
		assertTrue(host.server.model().transfers().isEmpty());
	}

	@Test
	public void transferIsRefusedUnlessCheckedCoveredAndConfirmedWithThePin() {
		type(host, form, R.id.layout1, "PEER001");
		type(host, form, R.id.layout3, "500");
		click(host, form, R.id.button_check);
		host.waitFor("the target account", 20000, () -> edit(form, R.id.layout6).getText().toString().equals("Mr. Chan"));
		// Changing the target after a successful Check makes Submit refuse it without asking for
		// the PIN.
		type(host, form, R.id.layout1, "PEER002");
		click(host, form, R.id.button_submit);
		answer(host, "Invalid target account", "Confirm");

		type(host, form, R.id.layout1, "PEER001");
		click(host, form, R.id.button_check);
		host.waitFor("the target account", 20000, () -> edit(form, R.id.layout6).getText().toString().equals("Mr. Chan"));
		// One cent over the 100000.00 balance gets past the PIN dialog, then fails.
		type(host, form, R.id.layout3, "100000.01");
		click(host, form, R.id.button_submit);
		enterPin(host, "1234");
		answer(host, "Operation failed", "Confirm");

		type(host, form, R.id.layout3, "500");
		click(host, form, R.id.button_submit);
		// A wrong PIN only brings a toast; after all three refusals no transfer exists and the
		// balance is untouched.
		enterPin(host, "9999");
		host.waitFor("the PIN refused", 20000, () -> "Wrong password, please try again".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(host.server.model().transfers().isEmpty());
		assertEquals("100000.00", host.server.model().balance("DEMO001"));
	}
}
