/*
 * Tests the physical-goods screens on a tall screen, reaching the lists through the sliding menu.
 * openMenu waits for the menu to close before opening it, openPhysical expands "Physical" only
 * when the wanted list entry isn't already shown, row climbs from a text to its list row, and tick
 * clicks that row's checkbox. Some tests place orders first through TradingSteps; all of them read
 * Host.texts, where neighbouring views' texts are joined by newlines, and check the server model's
 * inventory, requests, balances and dates.
 */
package com.lorlelin.trader.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.zenviro.trader.R;
import com.zenviro.trader.activity.DetailOpenActivity;
import com.zenviro.trader.activity.NewOrderActivity;
import com.zenviro.trader.activity.TabTraderPhoneActivity;
import com.zenviro.trader.style.MyTheme;

import java.math.BigDecimal;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.TemporalAdjusters;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * Physical lists, delivery, instalment payoff, official fixing and the
 * delivery report, against the stand-in's physical gold (AU9999: PH0001 2 lots paid in full,
 * PH0002 1 lot and PH0003 30 lots on instalments, PH0004 a short lot; requests DR0001 approved and
 * DR0002 cancelled), and against silver bars bought on instalment and official-fixing gold (AUTD)
 * bought in the app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")	// a tall phone, where the menu and the lists show whole
public class PhysicalTest {
	private Host host;
	private TabTraderPhoneActivity main;

	@Before
	public void start() throws Exception {
		host = new Host();
		// Every test starts logged in as the demo user on the main screen.
		main = host.login();
	}

	@After
	public void stop() {
		host.close();
	}

	@Test
	public void physicalTabListsInventoryPendingAndShortOrders() {
		openPhysical("Inventory");
		// Tapping the group expands its orders.
		host.clickText("AU9999");
		String inventory = Host.texts(host.front());
		// Weight and the next field appear joined by a newline: 200 g is PH0001's 2 lots, and
		// 3,000 g is PH0003's 30 lots.
		assertTrue(inventory, inventory.contains("200.00 g\n72.00"));
		assertTrue(inventory, inventory.contains("100.00 g\n74.00"));
		assertTrue(inventory, inventory.contains("3,000.00 g\n74.00"));

		openPhysical("Pending Inventory");
		String pending = Host.texts(host.front());
		assertTrue(pending, pending.contains("DR0001"));
		// Each pending row shows its quantity followed by its status.
		assertTrue(pending, pending.contains("100.00\nApproved"));
		assertTrue(pending, pending.contains("DR0002"));
		assertTrue(pending, pending.contains("50.00\nCanceled"));

		openPhysical("Short Inventory");
		host.clickText("AU9999");
		String shortList = Host.texts(host.front());
		assertTrue(shortList, shortList.contains("1,520.00"));
		// The short order's row and the group total both show 1,520.00.
		assertTrue(shortList, shortList.contains("100.00 g\n76.00\n1,520.00"));
		host.server.pushTick("AU9999", "80.00", "80.20");	// above the short's 76.00: a loss on a positive market value
		// The float on the group row is expected to turn negative once the new price is pushed.
		host.waitFor("the short's loss", 10000, () -> groupFloat().getText().toString().startsWith("-"));
		assertEquals("a loss in the loss colour", MyTheme.getDecimalTextColor(false), groupFloat().getCurrentTextColor());
		host.clickText("100.00 g");
		assertTrue(Host.texts(host.waitForActivity(DetailOpenActivity.class, 10000)).contains("PH0004"));
		// Viewing the lists leaves PH0001's lot count at the server unchanged.
		assertEquals("2", host.server.model().inventoryLot("PH0001"));
	}

	/** The float on the AU9999 group's row in front. */
	private TextView groupFloat() {
		// Looks the row up again on each call, so it needs the AU9999 group in front.
		return row("AU9999").findViewById(R.id.text_float);
	}

	@Test
	public void deliveringATickedOrderMakesAPendingRequest() {
		openPhysical("Inventory");
		host.clickText("AU9999");
		// Ticks PH0001, the order paid in full.
		tick("200.00 g");
		host.click(R.id.button_delivery);
		host.waitFor("the delivery addresses", 10000, () -> Host.texts(host.front()).contains("Vault A Hong Kong"));
		String form = Host.texts(host.front());
		assertTrue(form, form.contains("Physical Delivery(AU9999)"));
		// The form shows the lot 2.00 and the weight 200.00 of the ticked order.
		assertTrue(form, form.contains("2.00\n200.00"));
		host.clickText("Submit");
		host.waitFor("the delivery's result", 10000,
				() -> Host.texts(host.front()).contains("Delivery submitted: AU9999 200.00 (lot 2.00)"));
		host.clickText("Confirm");
		// A third request is added as Accepted with the chosen address, and PH0001 is taken out of
		// the inventory.
		assertEquals(Arrays.asList("DR0001 Approved 100 -", "DR0002 Cancelled 50 -", "DR0003 Accepted 200 Vault A Hong Kong"),
				host.server.model().deliveryRequests());
		assertNull(host.server.model().inventoryLot("PH0001"));

		openPhysical("Pending Inventory");
		String pending = Host.texts(host.front());
		assertTrue(pending, pending.contains("DR0003"));
		// The app lists the new request as Submitted, even though the server holds it as Accepted.
		assertTrue(pending, pending.contains("200.00\nSubmitted"));
	}

	@Test
	public void deliveryNeedsATickedPaidOffOrderAndALot() {
		openPhysical("Inventory");
		host.clickText("AU9999");
		host.click(R.id.button_delivery);
		// With nothing ticked, delivery is refused at once.
		assertEquals("List is empty", ShadowToast.getTextOfLatestToast());

		tick("100.00 g");	// still on instalments
		host.click(R.id.button_delivery);
		assertEquals("Nothing selected for delivery", ShadowToast.getTextOfLatestToast());

		tick("200.00 g");
		host.click(R.id.button_delivery);
		host.waitFor("the delivery addresses", 10000, () -> Host.texts(host.front()).contains("Vault A Hong Kong"));
		// The instalment row ticked earlier is left out of the form; only the paid order is
		// listed.
		assertFalse(Host.texts(host.front()).contains("1.00 lot(s) 100.00 g"));
		host.front().findViewById(R.id.checkbox_select).performClick();	// untick it in the form: nothing to deliver
		host.clickText("Submit");
		// With nothing ticked in the form, the lot check fails before any request is sent, so the
		// server still has 2 requests and PH0001 keeps its 2 lots.
		host.waitFor("the lot check", 10000, () -> Host.texts(host.front()).contains("Invalid lot"));
		assertEquals(2, host.server.model().deliveryRequests().size());
		assertEquals("2", host.server.model().inventoryLot("PH0001"));
	}

	@Test
	public void payingOffAnInstalmentBoughtInTheAppTakesItFromTheBalance() {
		TradingSteps user = new TradingSteps(host);
		NewOrderActivity order = user.openOrder("SILVERBAR");
		View plan = instalmentPlan(user, order);
		// Submitting the plan page asks for confirmation, and the order counts as bought once the
		// executed result shows.
		plan.findViewById(R.id.button_submit).performClick();
		host.step();
		user.press(R.string.PlacingConfrimation_Confirm);
		user.waitForResult(order, R.string.ExecutedPhase);
		user.leave(order);

		openPhysical("Inventory");
		host.clickText("SILVERBAR");
		host.clickText("1.00 ");	// the order's row shows its weight: 1 lot of 1, in no unit
		DetailOpenActivity details = host.waitForActivity(DetailOpenActivity.class, 10000);
		assertTrue(Host.texts(details), Host.texts(details).contains("Balance of Cost"));
		host.click(R.id.button_repayment);
		View offer = host.front();
		// text1 holds the order code, text2 the unpaid amount and text4 the total to pay; the
		// unpaid amount is then checked against the server.
		String code = text(offer, R.id.text1), unpaid = text(offer, R.id.text2), total = text(offer, R.id.text4);
		// compareTo ignores scale, so "100.0" and "100.00" count as equal.
		assertEquals(0, new BigDecimal(unpaid).compareTo(new BigDecimal(host.server.model().unpaid(code))));
		assertEquals("10.00", text(offer, R.id.text3));
		host.clickText("OK");
		host.waitFor("the payoff's result", 10000, () -> Host.texts(host.front()).contains("Prepayment submitted"));
		host.clickText("Confirm");
		host.waitFor("the details to close", 10000, details::isFinishing);
		// After Confirm no second dialog repeats the result.
		assertNull("the result is told once", host.dialog());
		assertEquals(0, new BigDecimal(host.server.model().unpaid(code)).signum());
		// The balance must have dropped by exactly the total shown: 100000.00 − total.
		assertEquals(new BigDecimal("100000.00").subtract(new BigDecimal(total)).toPlainString(),
				host.server.model().balance("DEMO001"));

		host.clickText("1.00 ");	// paid off: no balance of cost, and no payoff offered
		DetailOpenActivity paid = host.waitForActivity(DetailOpenActivity.class, 10000);
		assertFalse(Host.texts(paid), Host.texts(paid).contains("Balance of Cost"));
		assertFalse(paid.findViewById(R.id.button_repayment).isShown());
	}

	/** Sets the order to be paid in instalments and opens its plan page. */
	private View instalmentPlan(TradingSteps user, NewOrderActivity order) {
		// Changes the payment type to instalment, then opens the plan page and waits until it is
		// shown.
		host.click(R.id.detailButton_paytype_setting);
		host.clickText(order.getString(R.string.Physical_Instalment));
		user.press(R.string.Setup);
		View plan = order.findViewById(R.id.flipper_4);
		host.waitFor("the instalment page", 10000, plan::isShown);
		return plan;
	}

	@Test
	public void theInstalmentScheduleClosesWhenTheOrderScreenIsRebuilt() {
		TradingSteps user = new TradingSteps(host);
		NewOrderActivity order = user.openOrder("SILVERBAR");
		View plan = instalmentPlan(user, order);
		// Opens the schedule dialog from the plan page.
		plan.findViewById(R.id.button_right).performClick();
		host.waitFor("the schedule", 10000, () -> host.dialog() != null);
		host.recreate();	// as after a configuration change: the schedule it can't rebuild closes
		assertNull(host.dialog());
	}

	@Test
	public void deliveryFromAnOrdersDetailsMovesAWeekendDateToAWeekday() {
		openPhysical("Inventory");
		host.clickText("AU9999");
		host.clickText("200.00 g");
		DetailOpenActivity details = host.waitForActivity(DetailOpenActivity.class, 10000);
		assertFalse(details.findViewById(R.id.button_repayment).isShown());
		host.click(R.id.button_delivery);
		host.waitFor("the delivery form", 10000, () -> host.dialog() != null);
		// recreate returns the new activity; details is reassigned so that isFinishing is checked
		// later on the live instance.
		details = (DetailOpenActivity) host.recreate();	// the form it can't rebuild closes
		assertNull(host.dialog());
		host.click(R.id.button_delivery);
		host.waitFor("the delivery addresses", 10000, () -> Host.texts(host.front()).contains("Vault A Hong Kong"));
		// Parses the shown date in ISO form and moves to the next Saturday strictly after it.
		LocalDate saturday = LocalDate.parse(((TextView) host.front().findViewById(R.id.button_date)).getText())
				.with(TemporalAdjusters.next(DayOfWeek.SATURDAY));
		host.front().findViewById(R.id.button_date).performClick();
		DatePickerDialog picker = (DatePickerDialog) host.dialog();
		// DatePicker months are zero-based, hence the minus one.
		picker.updateDate(saturday.getYear(), saturday.getMonthValue() - 1, saturday.getDayOfMonth());
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.step();
		// The app moves the Saturday two days on to the Monday and says so in a toast.
		assertEquals("Delivery date " + saturday + " is invalid, adjusted to " + saturday.plusDays(2),
				ShadowToast.getTextOfLatestToast());
		host.clickText("Submit");
		host.waitFor("the delivery's result", 10000,
				() -> Host.texts(host.front()).contains("Delivery submitted: AU9999 200.00 (lot 2.00)"));
		host.clickText("Confirm");
		host.waitFor("the details to close", 10000, details::isFinishing);
		assertEquals("DR0003 Accepted 200 Vault A Hong Kong", host.server.model().deliveryRequests().get(2));
		// The server stores the adjusted Monday and not the Saturday that was picked.
		assertEquals(saturday.plusDays(2).toString(), host.server.model().deliveryDate("DR0003"));
	}

	@Test
	public void payoffBeyondTheBalanceFailsAtTheStandIn() {
		openPhysical("Inventory");
		host.clickText("AU9999");
		host.clickText("3,000.00 g");
		host.waitForActivity(DetailOpenActivity.class, 10000);
		host.click(R.id.button_repayment);
		String offer = Host.texts(host.front());
		// The offer adds 200000.00 and 50.00 into 200050.00, more than the 100000.00 balance.
		assertTrue(offer, offer.contains("PH0003\nBalance\n200000.00\n50.00\nPay Amount\n200050.00"));
		host.clickText("OK");
		host.waitFor("the payoff's result", 10000,
				() -> Host.texts(host.front()).contains("Prepayment of 200,000.00 failed (Balance or equity is insufficient)"));
		// After the failure the unpaid amount and the balance are both unchanged.
		assertEquals("200000", host.server.model().unpaid("PH0003"));
		assertEquals("100000.00", host.server.model().balance("DEMO001"));
	}

	@Test
	public void officialFixingOfAPositionOpenedInTheAppAppliesOnlyOnOk() {
		TradingSteps user = new TradingSteps(host);
		user.leave(user.buy("AUTD", true, "1.00"));
		String position = host.server.model().positions("demo").get(0);
		// The last word of the position is its price, which is also the text of its row in the
		// list.
		String price = position.substring(position.lastIndexOf(' ') + 1);
		openMenu();
		host.clickText("Open Positions");
		host.clickText("AUTD");
		host.clickText(price);
		DetailOpenActivity details = host.waitForActivity(DetailOpenActivity.class, 10000);
		// find() both checks for a DEMO code of 14 digits and fixes code.group() for the later
		// lookups.
		Matcher code = Pattern.compile("DEMO\\d{14}").matcher(Host.texts(details));
		assertTrue(Host.texts(details), code.find());
		host.click(R.id.button_officialFixing);
		String confirm = Host.texts(host.front());
		host.clickText("Cancel");
		host.run(500);	// time for a request that should not go out
		// No fixing date at the server shows that Cancel sent nothing.
		assertNull(host.server.model().officialFixingDate(code.group()));

		host.click(R.id.button_officialFixing);
		host.clickText("OK");
		host.waitFor("the application's result", 10000,
				() -> "Official fixing application submitted".equals(ShadowToast.getTextOfLatestToast()));
		host.waitFor("the details to close", 10000, details::isFinishing);
		LocalDateTime fixing = host.server.model().officialFixingDate(code.group());
		// The confirmation captured before Cancel already named the date the server later set.
		assertTrue(confirm, confirm.contains("Apply for official fixing on " + fixing.toLocalDate() + "?"));

		host.clickText(price);
		DetailOpenActivity fixed = host.waitForActivity(DetailOpenActivity.class, 10000);
		assertTrue(Host.texts(fixed).contains("Official Fixing\n" + fixing.toLocalDate()));
		assertFalse(fixed.findViewById(R.id.button_officialFixing).isShown());
		// A fixed position shows its fixing date, and offers neither fixing again nor closing.
		assertFalse(fixed.findViewById(R.id.button_close).isShown());
	}

	@Test
	public void deliveryReportOpensTheReportPageOfAnApprovedRequest() throws Exception {
		openMenu();
		host.clickText("Delivery Report");
		String list = Host.texts(host.front());
		assertTrue(list, list.contains("AU9999\nDR0001"));
		assertFalse(list, list.contains("DR0002"));
		host.clickText("DR0001");
		WebView page = (WebView) host.front().findViewById(R.id.webview_report);
		// The whole URL is compared, so any change in its parameters or their order fails here.
		assertEquals("http://localhost:4580/report?accountId=a0000000-0000-4000-8000-000000000001&language=ENG"
				+ "&reportType=PhysicalDelivery&userId=0b6f2a3e-1111-4c2d-9e8f-000000000001&companyPath=DEMO"
				+ "&deliveryRequestId=de000000-0000-4000-8000-000000000001", shadowOf(page).getLastLoadedUrl());
		// Fetches the same URL to check the report's content.
		String report = Host.pageText(shadowOf(page).getLastLoadedUrl());
		assertTrue(report, report.contains("Delivery request DR0001 Instrument AU9999 Lots 1 Quantity 100 g"));
		assertTrue(report, report.contains("Status Approved"));
		// Opening the report makes the server save a log under the report type, and that log names
		// DR0001.
		host.waitFor("the report log", 10000, () -> !host.server.model().savedLogs("PhysicalDelivery").isEmpty());
		assertTrue(host.server.model().savedLogs("PhysicalDelivery").get(0).contains("DR0001"));
	}

	/** Opens the sliding menu, once the last tab switch has closed it. */
	private void openMenu() {
		// A tab switch closes the menu with a delay; opening it again too early would find it
		// still showing.
		host.waitFor("the menu to close", 5000, () -> !main.getSlidingMenu().isMenuShowing());
		shadowOf(main).clickMenuItem(android.R.id.home);
		host.waitFor("the menu", 5000, () -> main.getSlidingMenu().isMenuShowing());
	}

	private void openPhysical(String list) {
		openMenu();
		// Host.find returns null when the entry isn't in front; only then is "Physical" clicked to
		// show its lists.
		if (Host.find(host.front(), list) == null)
			host.clickText("Physical");
		host.clickText(list);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Ticks the box of the list row that shows that text. */
	private void tick(String rowText) {
		// Steps once so that the click takes effect before the next action.
		row(rowText).findViewById(R.id.checkbox_select).performClick();
		host.step();
	}

	/** The list row in front that shows the text. */
	private View row(String text) {
		View row = Host.find(host.front(), text);
		// Climbs from the matched text view until its parent is the list itself, so the returned
		// view is the whole row with its checkbox and float.
		while (!(row.getParent() instanceof AdapterView))
			row = (View) row.getParent();
		return row;
	}
}
