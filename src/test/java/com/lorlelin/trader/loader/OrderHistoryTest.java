/*
 * Tests the order query and trade log screens for the demo user; before each test a fresh Host
 * logs in, and TradingSteps drives the order screens. Each test first makes a market buy of EURUSD
 * and then leaves a limit order at 1.07000 waiting, so there is one filled order and one pending
 * order. The list screens are then compared with the server model's orders, its count of order
 * queries and its trade log.
 */
package com.lorlelin.trader.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import com.zenviro.trader.R;
import com.zenviro.trader.activity.ListSearchResultActivity;
import com.zenviro.trader.activity.NewOrderActivity;
import com.zenviro.trader.activity.TabTraderPhoneActivity;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Query orders, the trade log. */
@RunWith(RobolectricTestRunner.class)
public class OrderHistoryTest {
	private Host host;
	private TradingSteps user;

	@Before
	public void start() throws Exception {
		host = new Host();
		user = new TradingSteps(host);
		host.login();
	}

	@After
	public void stop() {
		host.close();
	}

	@Test
	public void aQueryListsThePlacedOrdersOfTheChosenKind() {
		user.leave(user.buy("EURUSD", true, "1.00"));
		placeLimit("1.07000");
		// The first order at the server is the filled buy, and price cuts its fill price out of
		// the description.
		String filled = price(host.server.model().orders("demo").get(0));
		user.tab(R.string.Query);
		// The default query type lists both the filled and the waiting order.
		host.click(R.id.button_submit);
		ListSearchResultActivity all = host.waitForActivity(ListSearchResultActivity.class, 10000);
		host.waitFor("both orders", 10000, () -> Host.texts(all).contains(filled) && Host.texts(all).contains("1.07000"));
		host.click(R.id.button_headback);
		host.waitForActivity(TabTraderPhoneActivity.class, 10000);
		choose(R.id.spinner1, R.string.OrderQueryType_ExecutedOpenOrder);
		host.click(R.id.button_submit);
		ListSearchResultActivity executed = host.waitForActivity(ListSearchResultActivity.class, 10000);
		host.waitFor("the filled order", 10000, () -> Host.texts(executed).contains(filled));
		assertFalse(Host.texts(executed).contains("1.07000"));
		// Each submit sends one query, so two submits give 2.
		assertEquals(2, host.server.model().orderQueries("demo"));
	}

	@Test
	public void unconfirmedPendingOrdersAreListedWithoutAskingTheServer() {
		user.leave(user.buy("EURUSD", true, "1.00"));
		placeLimit("1.07000");
		user.tab(R.string.Query);
		choose(R.id.spinner1, R.string.OrderQueryType_UnconfirmPendingOrder);
		host.click(R.id.button_submit);
		ListSearchResultActivity pending = host.waitForActivity(ListSearchResultActivity.class, 10000);
		host.waitFor("the waiting order", 10000, () -> Host.texts(pending).contains("1.07000"));
		assertFalse(Host.texts(pending).contains(price(host.server.model().orders("demo").get(0))));
		// The unconfirmed pending list comes from the app's own state: the server counted no
		// query.
		assertEquals(0, host.server.model().orderQueries("demo"));
	}

	@Test
	public void theTradeLogShowsTheServersEntriesAndNewOnesAsTheyCome() {
		user.leave(user.buy("EURUSD", true, "1.00"));
		placeLimit("1.07000");
		user.tab(R.string.LogWindowTitle);
		// Entries 0 and 1 are the two orders placed above and must be shown before the tick
		// arrives.
		List<String> log = host.server.model().tradeLog("demo");
		host.waitFor("the log", 10000, () -> Host.texts(host.current()).contains(log.get(0))
				&& Host.texts(host.current()).contains(log.get(1)));
		// A tick whose second price equals the 1.07000 limit fills the waiting buy and adds entry
		// 2 to the log.
		host.server.pushTick("EURUSD", "1.06988", "1.07000");
		String filled = host.server.model().tradeLog("demo").get(2);
		assertTrue(filled, filled.startsWith("Executed EURUSD open buy 1.00 better"));
		host.waitFor("the new entry", 10000, () -> Host.texts(host.current()).contains(filled));
	}

	private void choose(int spinner, int item) {
		Spinner s = (Spinner) host.current().findViewById(spinner);
		String text = host.current().getString(item);
		// Selects the item whose text matches; if two items match, the last one wins.
		for (int i = 0; i < s.getCount(); i++)
			if (text.equals(s.getItemAtPosition(i)))
				s.setSelection(i);
		// Lets the selection take effect; the assertion fails if no item matched, because the
		// selection then stays where it was.
		host.step();
		assertEquals(text, s.getSelectedItem());
	}

	private static String price(String order) {
		// Takes the text between " at " and the last space: for a description ending "at 1.07123
		// Filled" it returns "1.07123".
		return order.substring(order.indexOf(" at ") + 4, order.lastIndexOf(' '));
	}

	private void placeLimit(String price) {
		NewOrderActivity order = user.openOrder("EURUSD");
		// Switches the order screen to a limit or stop order before the price is set.
		host.click(R.id.button_order_ls);
		user.set(R.id.button_order_priceSet1, price);
		user.submitAndConfirm();
		// Waits for the placed-but-not-filled result, then goes back to the main screen so that
		// the next steps start there.
		user.waitForResult(order, R.string.place_OrderPhase0);
		host.click(R.id.button_headback);
		host.waitForActivity(TabTraderPhoneActivity.class, 10000);
	}
}
