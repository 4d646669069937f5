/*
 * Robolectric tests that place orders on the order screen, then check the orders, positions,
 * balance, quote count and payment plan that the server's model records for "demo". The screens
 * are driven through Host and TradingSteps. Each test gets a fresh Host in start and closes it in
 * stop, and logs in before it opens an order screen. Limit, stop and if-done orders wait on the
 * server until pushTick moves the price. So those tests push a tick and then wait for the order
 * screen to show the executed phase, or poll the model.
 */
package com.lorlelin.trader.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenviro.trader.R;
import com.zenviro.trader.activity.IfDoneActivity;
import com.zenviro.trader.activity.NewOrderActivity;
import com.zenviro.trader.activity.NumberPickDlgActivity;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Place a new order (spot, limit/stop, OCO, if-done, dealer quote), choose a payment plan for
 * a physical purchase, against the trade-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TradingTest {
	private Host host;
	private TradingSteps user;

	@Before
	public void start() throws Exception {
		host = new Host();
		user = new TradingSteps(host);
	}

	@After
	public void stop() {
		host.close();
	}

	@Test
	public void spotBuyWithAPickedLotOpensAPosition() {
		host.login();
		NewOrderActivity order = user.openOrder("EURUSD");
		user.set(R.id.button_order_volumeSet, "2.00");
		// The lot chosen in the picker must show on the order screen before the order is sent, or
		// the position's "2.00" below would not prove that the picked lot was used.
		assertTrue(Host.texts(order).contains("2.00"));
		user.submitAndConfirm();
		user.waitForResult(order, R.string.ExecutedPhase);
		List<String> positions = host.server.model().positions("demo");
		assertEquals(1, positions.size());
		assertTrue(positions.get(0), positions.get(0).startsWith("EURUSD buy 2.00 at "));
	}

	@Test
	public void aLimitOrderWaitsUntilThePriceReachesIt() {
		host.login();
		NewOrderActivity order = user.openOrder("EURUSD");
		host.click(R.id.button_order_ls);
		user.set(R.id.button_order_priceSet1, "1.07000");
		user.submitAndConfirm();
		// Phase 0 is the placed-and-waiting result. The model shows the limit order as Placed and
		// opens no position until a tick reaches its price.
		user.waitForResult(order, R.string.place_OrderPhase0);
		assertEquals("[EURUSD open buy 1.00 better at 1.07000 Placed]", host.server.model().orders("demo").toString());
		assertTrue(host.server.model().positions("demo").isEmpty());
		// The higher of the two pushed prices, 1.07000, equals the buy limit of 1.07000, so the
		// order fills and the position opens at exactly that price.
		host.server.pushTick("EURUSD", "1.06988", "1.07000");
		user.waitForResult(order, R.string.ExecutedPhase);
		assertEquals("[EURUSD buy 1.00 at 1.07000]", host.server.model().positions("demo").toString());
	}

	@Test
	public void aLimitOrderWithoutAPriceOrAnOutOfRangeLotIsNotSent() {
		host.login();
		NewOrderActivity order = user.openOrder("EURUSD");
		host.click(R.id.button_order_ls);
		host.click(R.id.button_order_submit);
		// With no limit price set, submit is refused with the invalid-price toast before anything
		// reaches the server.
		assertEquals(order.getString(R.string.place_InvalidPrice), user.toast());
		host.click(R.id.button_order_volumeSet);
		NumberPickDlgActivity picker = user.pick("0.00");
		// A lot of 0.00 is refused inside the picker. After 300 ms the picker must still be the
		// current activity, with its label turned red, and the server has no order.
		host.run(300);
		assertTrue("the picker stays open", host.current() == picker);
		assertEquals(Color.RED, ((TextView) picker.findViewById(R.id.text_label)).getCurrentTextColor());
		assertTrue(host.server.model().orders("demo").isEmpty());
	}

	@Test
	public void ocoLegsCancelEachOtherWhenOneFills() {
		host.login();
		NewOrderActivity order = user.openOrder("EURUSD");
		host.click(R.id.button_order_ls);
		user.set(R.id.button_order_priceSet1, "1.07000");
		user.set(R.id.button_order_priceSet2, "1.10000");
		// Ticking checkBox1 links the two prices as one-cancels-other legs: a limit at 1.07000 and
		// a stop at 1.10000.
		host.click(R.id.checkBox1);
		user.submitAndConfirm();
		host.waitFor("both legs", 20000, () -> host.server.model().orders("demo").size() == 2);
		// The higher price, 1.10002, passes the 1.10000 stop. The stop leg executes at 1.10000 and
		// the limit leg is canceled with the OneCancelOtherPrompt reason.
		host.server.pushTick("EURUSD", "1.09990", "1.10002");
		user.waitForResult(order, R.string.ExecutedPhase);
		assertEquals("[EURUSD open buy 1.00 better at 1.07000 Canceled OneCancelOtherPrompt, EURUSD open buy 1.00 stop at 1.10000 Executed]",
				host.server.model().orders("demo").toString());
		assertEquals("[EURUSD buy 1.00 at 1.10000]", host.server.model().positions("demo").toString());
	}

	@Test
	public void anIfDoneOrderClosesThePositionItsOrderOpened() {
		host.login();
		NewOrderActivity order = user.openOrder("EURUSD");
		host.click(R.id.button_order_ls);
		user.set(R.id.button_order_priceSet1, "1.07000");
		host.click(R.id.button_order_ifDone);
		// The if-done screen is a separate activity. The test waits for it, sets the closing limit
		// at 1.08000, and waits to return to the order screen, which then shows the if-done-on
		// text.
		host.waitForActivity(IfDoneActivity.class, 10000);
		user.set(R.id.button_order_priceSet3, "1.08000");
		host.click(R.id.button_right);
		host.waitForActivity(NewOrderActivity.class, 10000);
		assertTrue(Host.texts(order).contains(order.getString(R.string.PlacingOrder_IfDoneOn)));
		user.submitAndConfirm();
		host.waitFor("the order and its if-done order", 20000, () -> host.server.model().orders("demo").size() == 2);
		// The if-done close order is listed first and stays Placing until its opening order fills.
		assertEquals("EURUSD close sell 1.00 better at 1.08000 Placing", host.server.model().orders("demo").get(0));
		host.server.pushTick("EURUSD", "1.06988", "1.07000");
		host.waitFor("the position", 10000, () -> host.server.model().positions("demo").size() == 1);
		// Once the position exists, a tick of 1.08000 reaches the if-done sell limit and closes
		// it. The position list is checked right after pushTick returns, with no wait.
		host.server.pushTick("EURUSD", "1.08000", "1.08012");
		assertTrue(host.server.model().positions("demo").isEmpty());
		assertEquals("101000.00", host.server.model().balance("DEMO001"));
		user.waitForResult(order, R.string.ExecutedPhase);
	}

	@Test
	public void aLotAboveTheQuoteLotIsPlacedAtTheDealersQuote() {
		host.login();
		NewOrderActivity order = user.openOrder("USDJPY");
		user.set(R.id.button_order_volumeSet, "60.00");
		host.click(R.id.button_order_submit);
		// The confirmation is pressed directly rather than through submitAndConfirm. The 60.00 lot
		// must then go through exactly one dealer quote, which the model counts, before the
		// position opens.
		user.press(R.string.PlacingConfrimation_Confirm);
		user.waitForResult(order, R.string.ExecutedPhase);
		assertEquals(1, host.server.model().quotes("demo"));
		assertEquals(1, host.server.model().positions("demo").size());
		assertTrue(host.server.model().positions("demo").get(0).startsWith("USDJPY buy 60.00 at "));
	}

	@Test
	public void aPriceMoveBeyondTheMovePipsCancelsTheConfirmation() {
		host.login();
		NewOrderActivity order = user.openOrder("EURUSD");
		host.click(R.id.button_order_submit);
		// The tick is pushed only once the confirmation dialog is up. This way the jump from
		// around 1.07 to 1.09500 happens while the user is confirming.
		host.waitFor("the confirmation", 10000, () -> host.dialog() != null);
		host.server.pushTick("EURUSD", "1.09500", "1.09512");
		String canceled = order.getString(R.string.CancelReason_PriceChanged);
		// The price-changed toast and the closed dialog show that the confirmation was canceled.
		// The model's empty order list shows nothing was sent.
		host.waitFor("the cancel", 10000, () -> canceled.equals(user.toast()));
		assertTrue(host.dialog() == null);
		assertTrue(host.server.model().orders("demo").isEmpty());
	}

	@Test
	public void aPhysicalBuyOnInstalmentSendsTheChosenPlan() {
		host.login();
		NewOrderActivity order = user.openOrder("SILVERBAR");
		// A physical symbol opens with advance payment as its pay type. The test switches it to
		// instalment through the pay-type setting.
		assertTrue(Host.texts(order).contains(order.getString(R.string.Physical_AdvancePayment)));
		host.click(R.id.detailButton_paytype_setting);
		host.clickText(order.getString(R.string.Physical_Instalment));
		user.press(R.string.Setup);
		View plan = order.findViewById(R.id.flipper_4);
		host.waitFor("the instalment page", 10000, plan::isShown);
		Spinner periods = (Spinner) plan.findViewById(R.id.spinner2);
		// The period spinner offers 3 and 6. Selecting position 1 picks 6, and host.step lets the
		// selection take effect before the down payment is picked.
		assertEquals("[3, 6]", java.util.Arrays.toString(new Object[] { periods.getItemAtPosition(0), periods.getItemAtPosition(1) }));
		periods.setSelection(1);
		host.step();
		host.click(R.id.button_downppayment);
		user.pick("40.0");
		host.waitFor("the down payment", 10000, () -> Host.texts(plan).contains("40.0"));
		plan.findViewById(R.id.button_submit).performClick();
		host.step();
		user.press(R.string.PlacingConfrimation_Confirm);
		user.waitForResult(order, R.string.ExecutedPhase);
		// The picked down payment of 40.0 is recorded in the plan as 0.400, next to the 6 periods
		// chosen above.
		assertEquals("Instalment 6 x 0 down 0.400 EqualPrincipal NextMonth", host.server.model().paymentPlan("demo"));
		assertTrue(host.server.model().positions("demo").get(0).startsWith("SILVERBAR buy 1.00 at "));
	}

	@Test
	public void aPlanForALimitOrderWithoutAPriceIsRefused() {
		host.login();
		NewOrderActivity order = user.openOrder("SILVERBAR");
		host.click(R.id.button_order_ls);
		host.click(R.id.detailButton_paytype_setting);
		host.clickText(order.getString(R.string.Physical_Instalment));
		user.press(R.string.Setup);
		// For a limit order with no price, Setup of the instalment plan is refused with the
		// invalid-price toast. The order screen stays in place with its submit button shown, and
		// no order is sent.
		assertEquals(order.getString(R.string.PriceAlert_PriceIsInvalid), user.toast());
		assertTrue(order.findViewById(R.id.button_order_submit).isShown());
		assertTrue(host.server.model().orders("demo").isEmpty());
	}
}
