/*
 * Robolectric tests drive the trading app through Host and TradingSteps against a test server,
 * then check the server's model of the "demo" account for its positions and orders. Each test
 * first opens positions with user.buy and then works the open-list tab. openDetail reaches one
 * position's detail screen by its price, tickAll expands an instrument's group and ticks its rows,
 * and pairClose runs the whole pair-close flow. On screen, a position is found by the last
 * space-separated word of the model's position string. Each test starts logged in through start
 * and ends with host.close in stop.
 */
package com.lorlelin.trader.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.zenviro.trader.R;
import com.zenviro.trader.activity.CloseOrderActivity;
import com.zenviro.trader.activity.DetailOpenActivity;
import com.zenviro.trader.activity.NewOrderActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Open positions and their details, close one position, close several or pair-close. */
@RunWith(RobolectricTestRunner.class)
public class PositionsTest {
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
	public void openPositionsListEachPositionWithItsDetails() {
		user.leave(user.buy("EURUSD", true, "2.00"));
		String position = host.server.model().positions("demo").get(0);
		// The price is the text after the last space of the position string, so a string ending in
		// " 1.08500" gives "1.08500"; the row is then found by that text.
		String price = position.substring(position.lastIndexOf(' ') + 1);
		user.tab(R.string.OpenListWindowTitle);
		host.clickText("EURUSD");
		// Tapping the instrument only expands its group and the priced row shows later, so the
		// wait must come before the row is clicked.
		host.waitFor("the position row", 10000, () -> Host.texts(host.current()).contains(price));
		host.clickText(price);
		DetailOpenActivity detail = host.waitForActivity(DetailOpenActivity.class, 10000);
		String texts = Host.texts(detail);
		assertTrue(texts, texts.contains("EURUSD") && texts.contains(price) && texts.contains("2.00") && texts.contains("DEMO"));
	}

	@Test
	public void closingOnePositionFromItsDetailsClosesItAtTheMarket() {
		user.leave(user.buy("EURUSD", true, "1.00"));
		DetailOpenActivity detail = openDetail("EURUSD");
		host.click(R.id.button_close);
		NewOrderActivity order = host.waitForActivity(NewOrderActivity.class, 10000);
		// Closing from the detail screen first opens the order screen with the close-lot label;
		// nothing goes to the server yet.
		assertTrue(Host.texts(order).contains(order.getString(R.string.CloseLot)));
		user.submitAndConfirm();
		user.waitForResult(order, R.string.ExecutedPhase);
		assertTrue(host.server.model().positions("demo").isEmpty());
		List<String> orders = host.server.model().orders("demo");
		// Index 0 holds the opening buy, so the closing sell of the same 1.00 lot is the second
		// order, and it must end as Executed.
		assertTrue(orders.toString(), orders.get(1).startsWith("EURUSD close sell 1.00 at ") && orders.get(1).endsWith("Executed"));
		// Closing the only position also finishes the detail screen it was closed from.
		assertTrue(detail.isFinishing());
	}

	@Test
	public void confirmingTheCloseListWithNothingTickedIsRefused() {
		user.leave(user.buy("EURUSD", true, "1.00"));
		openDetail("EURUSD");
		host.click(R.id.button_close);
		host.waitForActivity(NewOrderActivity.class, 10000);
		host.click(R.id.button_order_volumeSet);
		CloseOrderActivity closeList = host.waitForActivity(CloseOrderActivity.class, 10000);
		host.waitFor("the position to close", 10000, () -> Host.texts(closeList).contains("EURUSD"));
		// Tapping the row leaves no position ticked, so the total lot is 0, the value the refusal
		// message is formatted with; the screen stays and the position survives.
		host.clickText("EURUSD");
		user.press(R.string.Confirm);
		assertEquals(closeList.getString(R.string.Closing_LotNotValid, "0"), user.toast());
		assertTrue(host.current() == closeList);
		assertEquals(1, host.server.model().positions("demo").size());
	}

	@Test
	public void tickedPositionsOfOneSideCloseInOneOrder() {
		user.leave(user.buy("EURUSD", true, "1.00"));
		user.leave(user.buy("EURUSD", true, "2.00"));
		user.tab(R.string.OpenListWindowTitle);
		// Both EURUSD buys sit in one group, and ticking its 2 rows gives one close order whose
		// lot is their sum: 1.00 + 2.00 = 3.00.
		tickAll("EURUSD", 2);
		host.click(R.id.button_close);
		NewOrderActivity order = host.waitForActivity(NewOrderActivity.class, 10000);
		assertTrue(Host.texts(order).contains("3.00"));
		user.submitAndConfirm();
		user.waitForResult(order, R.string.ExecutedPhase);
		assertTrue(host.server.model().positions("demo").isEmpty());
	}

	@Test
	public void aPairCloseWhoseLotsDifferByMoreThanTheQuoteLotGoesThroughTheDealersQuote() {
		// USDJPY's quote lot is 50: a buy of 10 and a sell of 2 are 8 apart, of 52 and 1 51 apart.
		user.leave(user.buy("USDJPY", true, "10.00"));
		user.leave(user.buy("USDJPY", false, "2.00"));
		// The model's quote-request count is read before each pair close so that the change the
		// close causes can be measured.
		int quotes = host.server.model().quotes("demo");
		user.leave(pairClose("USDJPY"));
		// 10.00 and 2.00 are 8.00 apart, within the quote lot of 50, so the count is unchanged and
		// no quote was requested.
		assertEquals(quotes, host.server.model().quotes("demo"));
		// Goes back to the instrument tab to open the second pair.
		user.tab(R.string._instrumentDiv__titleText);
		user.leave(user.buy("USDJPY", true, "52.00"));
		user.leave(user.buy("USDJPY", false, "1.00"));
		quotes = host.server.model().quotes("demo");
		NewOrderActivity order = pairClose("USDJPY");
		// 52.00 and 1.00 are 51.00 apart, over 50, so exactly one quote request is added and the
		// order screen shows the in-quoting confirmation.
		assertEquals(quotes + 1, host.server.model().quotes("demo"));
		assertTrue(Host.texts(order).contains(order.getString(R.string.PlacingConfirmation_InQuoting)));
	}

	@Test
	public void closingWithNothingTickedIsRefused() {
		user.leave(user.buy("EURUSD", true, "1.00"));
		user.tab(R.string.OpenListWindowTitle);
		host.click(R.id.button_close);
		// With nothing ticked, the close button only shows the empty-list toast, and the position
		// stays.
		assertEquals(host.current().getString(R.string.ListIsEmpty), user.toast());
		assertEquals(1, host.server.model().positions("demo").size());
	}

	/** Ticks the instrument's buy and sell positions, pair-closes them and confirms, until both are closed. */
	private NewOrderActivity pairClose(String instrument) {
		user.tab(R.string.OpenListWindowTitle);
		tickAll(instrument, 2);
		host.click(R.id.button_close);
		// For a buy and a sell of one instrument, the close button opens a dialog for the pair
		// instead of going straight to the order screen; that dialog is confirmed, then the
		// placing confirmation.
		host.waitFor("the pair-close list", 10000, () -> host.dialog() != null);
		user.press(R.string.Confirm);
		user.press(R.string.PlacingConfrimation_Confirm);
		NewOrderActivity order = host.waitForActivity(NewOrderActivity.class, 10000);
		user.waitForResult(order, R.string.ExecutedPhase);
		// Returns only once the model holds no position, so callers can count quotes and open new
		// positions from an empty account.
		host.waitFor("both closed", 10000, () -> host.server.model().positions("demo").isEmpty());
		return order;
	}

	/**
	 * Opens the detail screen of the account's first position in the model, so at least one
	 * position must exist.
	 */
	private DetailOpenActivity openDetail(String instrument) {
		String position = host.server.model().positions("demo").get(0);
		String price = position.substring(position.lastIndexOf(' ') + 1);
		user.tab(R.string.OpenListWindowTitle);
		host.clickText(instrument);
		host.waitFor("the position row", 10000, () -> Host.texts(host.current()).contains(price));
		host.clickText(price);
		return host.waitForActivity(DetailOpenActivity.class, 10000);
	}

	/** Expands the instrument's group and ticks its positions. */
	private void tickAll(String instrument, int count) {
		host.clickText(instrument);
		// The count is part of the wait, so ticking starts only once exactly that many shown boxes
		// exist; any other number keeps waiting until the timeout.
		host.waitFor(count + " positions", 10000, () -> checkBoxes(host.front()).size() == count);
		for (CheckBox box : checkBoxes(host.front()))
			box.performClick();
		// Lets the app handle the clicks before the caller presses close.
		host.step();
	}

	/**
	 * Collects every shown CheckBox under v, depth first in child order; boxes that are not shown
	 * are skipped.
	 */
	private static List<CheckBox> checkBoxes(View v) {
		List<CheckBox> list = new ArrayList<>();
		if (v instanceof CheckBox && v.isShown())
			list.add((CheckBox) v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				list.addAll(checkBoxes(((ViewGroup) v).getChildAt(i)));
		return list;
	}
}
