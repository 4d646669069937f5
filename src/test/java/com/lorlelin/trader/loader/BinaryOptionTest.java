package com.lorlelin.trader.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import com.zenviro.trader.R;
import com.zenviro.trader.activity.BOOrderActivity;
import com.zenviro.trader.activity.NumberPickDlgActivity;
import com.zenviro.trader.activity.TabTraderPhoneActivity;
import com.zenviro.trader.message.BOSettingDetail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;

/** Place a binary-option order, view binary-option orders. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPageWebView.class)
public class BinaryOptionTest {
	/**
	 * Built anew for each test in start and closed in stop, so no state crosses between tests.
	 */
	private Host host;
	/**
	 * Wraps the same host to supply the number-picker steps that bet uses.
	 */
	private TradingSteps user;

	@Before
	public void start() throws Exception {
		host = new Host();
		user = new TradingSteps(host);
		// Frames come as the host's clock passes them: the count-down animates without end, and
		// Robolectric would otherwise move its clock on a frame each time one is asked for.
		ShadowChoreographer.setPaused(true);
	}

	@After
	public void stop() {
		host.close();
	}

	@Test
	public void betOnUpIsPlacedAndSettledByTheStandIn() {
		TabTraderPhoneActivity main = host.login();
		BOOrderActivity bo = openBinaryOptions(main);
		// The shadow records each call the app makes into the chart page, so the bet can be
		// checked on the chart without running the page's script.
		ShadowPageWebView page = ShadowPageWebView.of((WebView) bo.findViewById(R.id.webview_chart));
		assertTrue(Host.texts(bo).contains("180%"));	// odds 1.8, the bet included
		place(R.id.layout_up, "Bullish");
		// A record splits into fields such as "BO0001 GBPUSD 10 Up <price> ...", so fields 1 to 3
		// give the instrument, the amount and the direction, and field 4 gives the price.
		String[] order = host.server.model().boOrders().get(0).split(" ");
		assertEquals("GBPUSD 10 Up", order[1] + " " + order[2] + " " + order[3]);
		String price = order[4];
		host.waitFor("the order on the screen", 10000,
				() -> Host.texts(bo).contains("In progress") && Host.texts(bo).contains(price));
		host.waitFor("the bet on the chart", 10000, () -> page.calls("html5Chart.setBoData").stream()
				.anyMatch(c -> c.startsWith("html5Chart.setBoData( " + price + ", true, ")));

		// Waits until the first record no longer contains "Executed"; field 5 then holds Win, Lose
		// or Draw.
		host.waitFor("the stand-in's settlement", 30000, () -> !host.server.model().boOrders().get(0).contains("Executed"));
		String shown = shown(bo, host.server.model().boOrders().get(0).split(" ")[5]);
		String balance = "Balance:" + String.format(Locale.US, "%,.2f", new BigDecimal(host.server.model().balance("DEMO001")));
		host.waitFor("the result on the screen", 10000,
				() -> Host.texts(bo).contains(shown + "\n") && Host.texts(bo).contains(balance));
		assertFalse(Host.texts(bo).contains("In progress"));
	}

	@Test
	public void betAmountOutsideItsLimitsIsNotTaken() {
		TabTraderPhoneActivity main = host.login();
		BOOrderActivity bo = openBinaryOptions(main);
		host.click(R.id.button2);
		NumberPickDlgActivity picker = user.pick("600");	// the most is 500
		// Lets half a second pass so that a wrongly accepted amount would have time to close the
		// picker.
		host.run(500);
		assertTrue(host.current() == picker);
		assertEquals(android.graphics.Color.RED, ((android.widget.TextView) picker.findViewById(R.id.text_label)).getCurrentTextColor());
		user.pick("50");
		host.waitForActivity(BOOrderActivity.class, 10000);
		host.waitFor("the new amount", 10000, () -> Host.texts(bo).contains("Bet Amount\n50\n"));
		place(R.id.layout_down, "Bearish");
		assertTrue(host.server.model().boOrders().get(0).startsWith("BO0001 GBPUSD 50 Down "));
	}

	@Test
	public void aBetOverTheTotalLimitOrOverTheOpenOrderCountIsRefused() {
		TabTraderPhoneActivity main = host.login();
		BOOrderActivity bo = openBinaryOptions(main);
		host.click(R.id.button1);
		tapText(BOSettingDetail.getExpirationTime(60));	// long enough for all the bets
		host.clickText(bo.getString(R.string.Ok));
		bet(500);
		place(R.id.layout_up, "Bullish");

		// Only the total limit is crossed here, because one order is still open and the count
		// limit is two.
		host.click(R.id.layout_down);	// 500 more is 1000, over 600
		host.waitFor("the refusal", 10000, () -> host.dialog() != null
				&& Host.texts(host.front()).contains("Total bet amount exceeds the limit (600)"));
		host.clickText("Confirm");
		bet(100);	// 600 in all
		place(R.id.layout_down, "Bearish");

		bet(10);
		// Two orders are already open (500 Up and 100 Down), so a third order of 10 is checked
		// against the count limit.
		host.click(R.id.layout_up);	// a third open order
		host.waitFor("the refusal", 10000, () -> host.dialog() != null
				&& Host.texts(host.front()).contains("Open binary orders exceed the limit (2)"));
		host.clickText("Confirm");
		host.run(1000);
		List<String> orders = host.server.model().boOrders();
		assertEquals(2, orders.size());
		assertTrue(orders.get(0).startsWith("BO0001 GBPUSD 500 Up "));
		assertTrue(orders.get(1).startsWith("BO0002 GBPUSD 100 Down "));
	}

	@Test
	public void binaryOptionsTabListsTheBetsAndOpensOneToView() {
		TabTraderPhoneActivity main = host.login();
		BOOrderActivity bo = openBinaryOptions(main);
		place(R.id.layout_up, "Bullish");
		host.click(R.id.button_headback);
		host.waitForActivity(TabTraderPhoneActivity.class, 10000);
		// The list tab groups bets by instrument, and clicking the GBPUSD group shows its orders.
		host.openTab(main.getString(R.string.BOOrderListWindowTitle));
		host.waitFor("the instrument's orders", 10000, () -> rows(main).contains("GBPUSD"));
		host.clickText("GBPUSD");
		String price = host.server.model().boOrders().get(0).split(" ")[4];
		host.waitFor("the order in the list", 10000, () -> rows(main).contains("GBPUSD")
				&& rows(main).contains("In progress\nUp\n") && rows(main).contains(price + "\n180%"));

		host.waitFor("the stand-in's settlement", 30000, () -> !host.server.model().boOrders().get(0).contains("Executed"));
		String result = shown(main, host.server.model().boOrders().get(0).split(" ")[5]);
		host.waitFor("the result in the list", 10000, () -> rows(main).contains(result + "\nUp\n"));
		host.clickText(result);
		BOOrderActivity viewed = host.waitForActivity(BOOrderActivity.class, 10000);
		// Opening a bet from the list creates a new binary-option screen instead of bringing back
		// the one used to place it.
		assertTrue(viewed != bo);
		host.waitFor("the order on the screen", 10000, () -> Host.texts(viewed).contains(result + "\nUp\n"));
		// On a viewed bet, the up, down and amount controls are disabled.
		assertFalse(viewed.findViewById(R.id.layout_up).isEnabled());
		assertFalse(viewed.findViewById(R.id.layout_down).isEnabled());
		assertFalse(viewed.findViewById(R.id.button2).isEnabled());
	}

	/** From the quotes to the binary-option screen of GBPUSD, whose chart page then reports it has loaded. */
	private BOOrderActivity openBinaryOptions(TabTraderPhoneActivity main) {
		host.waitFor("the quotes", 10000, () -> Host.texts(main).contains("EURUSD"));
		host.clickText("GBPUSD");
		BOOrderActivity bo = host.waitForActivity(BOOrderActivity.class, 10000);
		WebView web = (WebView) bo.findViewById(R.id.webview_chart);
		// Simulates the page load finishing; the screen only starts calling html5Chart.refresh
		// after that.
		ShadowPageWebView.of(web).finishPage(web);
		host.waitFor("the chart", 20000, () -> !ShadowPageWebView.of(web).calls("html5Chart.refresh").isEmpty());
		return bo;
	}

	/** Up or down, confirmed; returns once the stand-in holds one more order and the screen shows it running. */
	private void place(int button, String option) {
		// Captured before the click, because the confirmation dialog comes to the front
		// afterwards.
		Activity bo = host.current();
		int before = host.server.model().boOrders().size();
		int running = running(bo);
		host.click(button);
		host.waitFor("the confirmation", 10000, () -> host.dialog() != null
				&& Host.texts(host.front()).contains("Option : " + option));
		host.clickText("Confirm");
		host.waitFor("the order at the stand-in", 10000, () -> host.server.model().boOrders().size() == before + 1);
		host.waitFor("the order on the screen", 10000, () -> running(bo) == running + 1);
	}

	/** How many orders the binary-option screen shows in progress. */
	private static int running(Activity bo) {
		// The limit -1 keeps a trailing empty piece, so a match at the very end still counts; for
		// "a\nIn progress\nb\nIn progress\n" the split gives ["a","b",""], which is 3 pieces and
		// so 2 running orders.
		return Host.texts(bo).split("\nIn progress\n", -1).length - 1;
	}

	/**
	 * Opens the amount picker with button2, picks the amount and waits until the same screen class
	 * is back in front showing "Bet Amount\n<amount>\n".
	 */
	private void bet(int amount) {
		Activity bo = host.current();
		host.click(R.id.button2);
		user.pick(String.valueOf(amount));
		host.waitForActivity(bo.getClass(), 10000);
		host.waitFor("the amount", 10000, () -> Host.texts(bo).contains("Bet Amount\n" + amount + "\n"));
	}

	/** How the app shows the stand-in's result (Win, Lose or Draw). */
	private static String shown(Activity a, String result) {
		// Any result other than Win or Lose, including an unexpected one, maps to the Draw string.
		return a.getString(result.equals("Win") ? R.string.BOResultSuccess
				: result.equals("Lose") ? R.string.BOResultFailed : R.string.BOResultDraw);
	}

	/** The shown texts of the binary-option list, once the tab shows it. */
	private static String rows(TabTraderPhoneActivity main) {
		View list = main.findViewById(R.id.content_frame).findViewById(R.id.expandableListView1);
		// Returns an empty string until the list has been inflated, so the waits can poll before
		// the tab has built it.
		return list == null ? "" : Host.texts(list);
	}
	/** Taps a text once it shows in front (a list's rows show only once it has been laid out). */
	private void tapText(String text) {
		host.waitFor("\"" + text + "\"", 10000, () -> Host.texts(host.front()).contains(text));
		host.clickText(text);
	}
}
