/*
 * Each test signs in through a fresh Host, then moves prices with pushTick and checks the notices
 * the app raises. A limit order placed at 1.07000 that fills later must be noticed by a dialog on
 * the main screen, but not when its fill was already seen on the order screen. A gold price alert
 * must be shown, acknowledged at the server and not shown again.
 */
package com.lorlelin.trader.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.zenviro.trader.R;
import com.zenviro.trader.activity.NewOrderActivity;
import com.zenviro.trader.activity.TabTraderPhoneActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Order execution notice, price alert hit notice and its acknowledgement. */
@RunWith(RobolectricTestRunner.class)
public class TradingNoticesTest {
	private Host host;
	private TradingSteps user;

	@Before
	public void start() throws Exception {
		host = new Host();
		user = new TradingSteps(host);
		// Signing in during setup means every test begins on the trading screens.
		host.login();
	}

	@After
	public void stop() {
		host.close();
	}

	@Test
	public void aWaitingOrderThatFillsLaterIsNoticed() {
		NewOrderActivity order = placeLimit("1.07000");
		// Leaving the order screen before the fill puts the main screen in front, where the notice
		// has to appear.
		host.click(R.id.button_headback);
		TabTraderPhoneActivity main = host.waitForActivity(TabTraderPhoneActivity.class, 10000);
		// The ask equals the 1.07000 limit price, which the test expects to fill the waiting
		// order.
		host.server.pushTick("EURUSD", "1.06988", "1.07000");
		String title = main.getString(R.string._orderExcutedTip__tipsHead);
		host.waitFor("the notice", 10000, () -> host.dialog() != null && Host.texts(host.front()).contains(title));
		String notice = Host.texts(host.front());
		assertTrue(notice, notice.contains("EURUSD") && notice.contains(main.getString(R.string.place_OrderPhase2)));
		user.press(R.string.OK);
		assertTrue(host.dialog() == null);
	}

	@Test
	public void aFillSeenOnTheOrderScreenIsNotNoticedAgain() {
		NewOrderActivity order = placeLimit("1.07000");
		host.server.pushTick("EURUSD", "1.06988", "1.07000");
		user.waitForResult(order, R.string.ExecutedPhase);
		user.leave(order);
		host.run(1500);
		// Only a dialog carrying the execution notice title counts as a repeat.
		assertFalse(host.dialog() != null && Host.texts(host.front()).contains(order.getString(R.string._orderExcutedTip__tipsHead)));
		// A single position at the server confirms the order did fill.
		assertEquals(1, host.server.model().positions("demo").size());
	}

	@Test
	public void aHitPriceAlertIsShownAndAcknowledged() {
		TabTraderPhoneActivity main = host.waitForActivity(TabTraderPhoneActivity.class, 10000);
		// An ask of 1998.80 is expected to trigger the alert set at 2000.00 under the AskLessThan
		// condition.
		host.server.pushTick("XAUUSD", "1998.50", "1998.80");
		host.waitFor("the alert", 10000, () -> host.dialog() != null && Host.texts(host.front()).contains("2000.00"));
		String alert = Host.texts(host.front());
		assertTrue(alert, alert.contains("XAUUSD") && alert.contains(main.getString(R.string.AskLessThan)) && alert.contains("1998.80"));
		// The test waits for state 2, its acknowledgement mark at the server, which comes before
		// OK is pressed.
		host.waitFor("the acknowledgement at the stand-in", 10000, () -> host.server.model().priceAlertState("demo") == 2);
		Dialog shown = host.dialog();
		user.press(R.string.OK);
		assertFalse(shown.isShowing());
		// Going to the order screen and back brings the main screen up again, where the
		// acknowledged alert must stay away.
		user.openOrder("EURUSD");
		host.click(R.id.button_headback);
		host.waitForActivity(TabTraderPhoneActivity.class, 10000);
		host.run(1000);
		assertTrue("an acknowledged alert is not shown again", host.dialog() == null);
	}

	/**
	 * Switches to a limit order with button_order_ls, picks the price and waits for the placed
	 * result rather than an execution.
	 */
	private NewOrderActivity placeLimit(String price) {
		NewOrderActivity order = user.openOrder("EURUSD");
		host.click(R.id.button_order_ls);
		user.set(R.id.button_order_priceSet1, price);
		user.submitAndConfirm();
		user.waitForResult(order, R.string.place_OrderPhase0);
		return order;
	}
}
