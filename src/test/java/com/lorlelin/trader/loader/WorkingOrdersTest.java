/*
 * Robolectric tests of the working-orders tab, covering the order detail screen and its cancel,
 * modify and clear buttons. After each step the test compares the server model's order and
 * position strings for "demo". start logs in before every test. placeLimit leaves a waiting EURUSD
 * buy limit and returns to the main screen, and openDetail finds an order row by its price text
 * and opens its detail. Ticks pushed with pushTick fill orders at chosen moments, for example
 * between opening the detail and pressing cancel.
 */
package com.lorlelin.trader.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;

import com.zenviro.trader.R;
import com.zenviro.trader.activity.DetailWorkActivity;
import com.zenviro.trader.activity.IfDoneActivity;
import com.zenviro.trader.activity.NewOrderActivity;
import com.zenviro.trader.activity.TabTraderPhoneActivity;
import com.zenviro.trader.activity.WorkmodifyActivity;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Working orders and their details, cancel, modify, clear. */
@RunWith(RobolectricTestRunner.class)
public class WorkingOrdersTest {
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
	public void workingOrdersListTheWaitingOrderWithItsDetails() {
		placeLimit("1.07000");
		user.tab(R.string.WorkingListWindowTitle);
		String placed = host.current().getString(R.string.place_short_OrderPhase0);
		// The row must show the short placed phase before its detail is opened.
		host.waitFor("the row's phase " + placed, 10000, () -> Host.texts(host.current()).contains(placed));
		DetailWorkActivity detail = openDetail("1.07000");
		String texts = Host.texts(detail);
		// The detail must name the symbol, the limit price, the DEMO account and the Limit order
		// type.
		assertTrue(texts, texts.contains("EURUSD") && texts.contains("1.07000") && texts.contains("DEMO")
				&& texts.contains(detail.getString(R.string.OrderType_Limit)));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.button_cancel).getVisibility());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.button_modify).getVisibility());
		// A waiting order offers cancel and modify but not clear.
		assertEquals(View.GONE, detail.findViewById(R.id.button_clear).getVisibility());
	}

	@Test
	public void cancelingAWaitingOrderCancelsItsTransaction() {
		placeLimit("1.07000");
		user.tab(R.string.WorkingListWindowTitle);
		DetailWorkActivity detail = openDetail("1.07000");
		host.click(R.id.button_cancel);
		host.waitFor("the detail to close", 10000, detail::isFinishing);
		assertEquals("[EURUSD open buy 1.00 better at 1.07000 Canceled CustomerCanceled]", host.server.model().orders("demo").toString());
		String canceled = host.current().getString(R.string.place_short_OrderPhase1);
		// Once the detail closes, the model records the customer cancel, and the list row changes
		// to the short canceled phase.
		host.waitFor("the canceled row", 10000, () -> Host.texts(host.current()).contains(canceled));
	}

	@Test
	public void cancelingAnOrderThatFilledMeanwhileShowsTheServersRefusal() {
		placeLimit("1.07000");
		user.tab(R.string.WorkingListWindowTitle);
		DetailWorkActivity detail = openDetail("1.07000");
		// The order fills at 1.07000 after its detail opened. The cancel that follows is refused
		// with the cannot-be-canceled toast, and the detail stays open.
		host.server.pushTick("EURUSD", "1.06988", "1.07000");
		host.click(R.id.button_cancel);
		String refused = detail.getString(R.string.TransactionError_TransactionCannotBeCanceled);
		host.waitFor("the refusal", 10000, () -> refused.equals(user.toast()));
		assertFalse(detail.isFinishing());
		assertEquals("[EURUSD buy 1.00 at 1.07000]", host.server.model().positions("demo").toString());
	}

	@Test
	public void modifyingTheLimitPriceMovesTheWaitingOrder() {
		placeLimit("1.07000");
		user.tab(R.string.WorkingListWindowTitle);
		DetailWorkActivity detail = openDetail("1.07000");
		host.click(R.id.button_modify);
		WorkmodifyActivity modify = host.waitForActivity(WorkmodifyActivity.class, 10000);
		// checkbox_1 unlocks the limit price. After the picker sets 1.06500, the modify screen
		// must be back before button_right submits.
		host.click(R.id.checkbox_1);
		user.set(R.id.btn_set1, "1.06500");
		host.waitForActivity(WorkmodifyActivity.class, 10000);
		host.click(R.id.button_right);
		host.waitFor("the modify screen and the detail to close", 10000, () -> modify.isFinishing() && detail.isFinishing());
		assertEquals("[EURUSD open buy 1.00 better at 1.06500 Placed]", host.server.model().orders("demo").toString());
		// The higher price, 1.06812, would have filled the old 1.07000 limit but not the new
		// 1.06500 one. The empty position list therefore proves that the order moved, and the next
		// tick fills it at 1.06500.
		host.server.pushTick("EURUSD", "1.06800", "1.06812");
		assertTrue(host.server.model().positions("demo").isEmpty());
		host.server.pushTick("EURUSD", "1.06488", "1.06500");
		assertEquals("[EURUSD buy 1.00 at 1.06500]", host.server.model().positions("demo").toString());
	}

	@Test
	public void modifyingTheIfDoneStopOfAnOcoOrdersStopLegMovesThatIfDoneStop() {
		NewOrderActivity order = user.openOrder("EURUSD");
		host.click(R.id.button_order_ls);
		user.set(R.id.button_order_priceSet1, "1.07000");
		user.set(R.id.button_order_priceSet2, "1.10000");
		// With OCO and if-done set, the server holds six orders: the two legs plus an if-done
		// limit and stop for each leg.
		host.click(R.id.checkBox1);	// OCO
		host.click(R.id.button_order_ifDone);
		host.waitForActivity(IfDoneActivity.class, 10000);
		// the limit leg's if-done limit and stop, then the stop leg's
		user.set(R.id.button_order_priceSet3, "1.08000");
		user.set(R.id.button_order_priceSet4, "1.06000");
		user.set(R.id.button_order_priceSet5, "1.12000");
		user.set(R.id.button_order_priceSet6, "1.09000");
		host.click(R.id.button_right);
		host.waitForActivity(NewOrderActivity.class, 10000);
		user.submitAndConfirm();
		host.waitFor("both legs and their if-done orders", 20000, () -> host.server.model().orders("demo").size() == 6);
		// The legs only wait on the server, so the order screen ends at phase 0, and back leads to
		// the main screen.
		user.waitForResult(order, R.string.place_OrderPhase0);
		host.click(R.id.button_headback);
		user.tab(R.string.WorkingListWindowTitle);
		DetailWorkActivity detail = openDetail("1.07000");
		host.click(R.id.button_modify);
		WorkmodifyActivity modify = host.waitForActivity(WorkmodifyActivity.class, 10000);
		// checkbox_8 opens the if-done prices for change, and checkbox_6 selects the one to edit.
		host.click(R.id.checkbox_8);	// If-Done
		host.click(R.id.checkbox_6);	// the stop leg's if-done stop
		user.set(R.id.btn_set6, "1.09500");
		host.waitForActivity(WorkmodifyActivity.class, 10000);
		host.click(R.id.button_right);
		host.waitFor("the modify screen and the detail to close", 10000, () -> modify.isFinishing() && detail.isFinishing());
		// Only the stop leg's if-done stop changed, from 1.09000 to 1.09500. The if-done orders
		// stay Placing and are listed before the two Placed legs.
		assertEquals("[EURUSD close sell 1.00 better at 1.08000 Placing, EURUSD close sell 1.00 stop at 1.06000 Placing, "
				+ "EURUSD close sell 1.00 better at 1.12000 Placing, EURUSD close sell 1.00 stop at 1.09500 Placing, "
				+ "EURUSD open buy 1.00 better at 1.07000 Placed, EURUSD open buy 1.00 stop at 1.10000 Placed]",
				host.server.model().orders("demo").toString());
	}

	@Test
	public void aModifyWithNothingTickedOrAPriceTheMarketPassedIsNotSent() {
		placeLimit("1.07000");
		user.tab(R.string.WorkingListWindowTitle);
		openDetail("1.07000");
		host.click(R.id.button_modify);
		WorkmodifyActivity modify = host.waitForActivity(WorkmodifyActivity.class, 10000);
		// Submitting with nothing ticked sends nothing, and after 500 ms the modify screen is
		// still open.
		host.click(R.id.button_right);
		host.run(500);
		assertFalse(modify.isFinishing());
		host.click(R.id.checkbox_1);
		user.set(R.id.btn_set1, "1.08000");
		host.waitForActivity(WorkmodifyActivity.class, 10000);
		// The tick puts the market at 1.07500/1.07512, and 1.5 s lets it reach the screen.
		// Submitting the 1.08000 limit then opens a dialog marking that price invalid, and the
		// order stays at 1.07000.
		host.server.pushTick("EURUSD", "1.07500", "1.07512");
		host.run(1500);
		host.click(R.id.button_right);
		AlertDialog invalid = (AlertDialog) host.dialog();
		assertTrue(Host.texts(invalid.getWindow().getDecorView()).contains("[1.08000] " + modify.getString(R.string.PriceIsInvalid)));
		assertFalse(modify.isFinishing());
		assertEquals("[EURUSD open buy 1.00 better at 1.07000 Placed]", host.server.model().orders("demo").toString());
	}

	@Test
	public void clearingRemovesFinishedOrdersOneOrAllAndKeepsWaitingOnes() {
		// Two spot buys execute first, so the list holds finished orders before the waiting limit.
		user.leave(user.buy("EURUSD", true, "1.00"));
		user.leave(user.buy("EURUSD", true, "2.00"));
		placeLimit("1.07000");
		user.tab(R.string.WorkingListWindowTitle);
		String executed = host.server.model().orders("demo").get(0);
		// The price is cut from the first order's text, between " at " and the last space. For
		// "EURUSD open buy 1.00 better at 1.07000 Placed" that gives "1.07000". The detail of that
		// finished order is then opened by its price.
		DetailWorkActivity detail = openDetail(executed.substring(executed.indexOf(" at ") + 4, executed.lastIndexOf(' ')));
		host.click(R.id.button_clear);
		host.waitFor("the detail to close", 10000, detail::isFinishing);
		host.waitFor("the order cleared", 10000, () -> host.server.model().orders("demo").get(0).endsWith("cleared"));
		// Clear is pressed again after the detail closes, so it acts on the list as a whole. Both
		// finished orders end cleared, and the waiting limit stays Placed.
		host.click(R.id.button_clear);
		host.waitFor("all finished orders cleared", 10000, () -> host.server.model().orders("demo").get(1).endsWith("cleared"));
		assertEquals("EURUSD open buy 1.00 better at 1.07000 Placed", host.server.model().orders("demo").get(2));
		// The list must show no row in the short phase 2 while still showing the waiting 1.07000
		// order.
		host.waitFor("only the waiting order listed", 10000, () -> !Host.texts(host.current()).contains(
				host.current().getString(R.string.place_short_OrderPhase2)) && Host.texts(host.current()).contains("1.07000"));
	}

	/** Places a buy limit order on EURUSD at the price and goes back to the main screen. */
	private void placeLimit(String price) {
		NewOrderActivity order = user.openOrder("EURUSD");
		host.click(R.id.button_order_ls);
		user.set(R.id.button_order_priceSet1, price);
		user.submitAndConfirm();
		// Phase 0 means the limit is waiting on the server before the test leaves the order
		// screen.
		user.waitForResult(order, R.string.place_OrderPhase0);
		host.click(R.id.button_headback);
		host.waitForActivity(TabTraderPhoneActivity.class, 10000);
	}

	private DetailWorkActivity openDetail(String price) {
		// The row is found by its text, so a price must appear on the current screen within 10 s
		// before it is clicked.
		host.waitFor("the order row", 10000, () -> Host.texts(host.current()).contains(price));
		host.clickText(price);
		return host.waitForActivity(DetailWorkActivity.class, 10000);
	}
}
