package com.lorlelin.trader.loader;

import static com.lorlelin.trader.loader.FundsScreens.answer;
import static com.lorlelin.trader.loader.FundsScreens.click;
import static com.lorlelin.trader.loader.FundsScreens.dialogView;
import static com.lorlelin.trader.loader.FundsScreens.edit;
import static com.lorlelin.trader.loader.FundsScreens.enterPin;
import static com.lorlelin.trader.loader.FundsScreens.openDepositEntry;
import static com.lorlelin.trader.loader.FundsScreens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.zenviro.trader.R;
import com.zenviro.trader.activity.PaymentResultActivity;
import com.zenviro.trader.activity.TabTraderPhoneActivity;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Online deposit and payment instruction, from the deposit tab, against the trade-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FundsPaymentTest {
	private Host host;
	private TabTraderPhoneActivity main;

	@Before
	public void start() throws Exception {
		host = new Host();
	}

	@After
	public void stop() {
		host.close();
	}

	@Test
	public void onlineDepositShowsTheOrdersQrCode() {
		main = host.login();
		openDepositEntry(host, main, "Online Payment");
		View form = dialogView(host, main, "PaymentFragment");
		Button payCurrency = form.findViewById(R.id.btn_paycurrency);
		// The pay currencies are fetched after the form opens; the button shows US Dollar once
		// they have arrived.
		host.waitFor("the pay currencies", 20000, () -> payCurrency.getText().toString().equals("US Dollar"));
		EditText amount = form.findViewById(R.id.edt_originalAmount);
		// The hint carries the least deposit, 50.00.
		assertEquals(">=50.00", amount.getHint().toString());
		click(host, form, R.id.btn_paycurrency);
		host.clickText("US Dollar");
		answer(host, "US Dollar", "Confirm");
		amount.setText("200");
		host.step();
		// An amount of 200 in US Dollar shows as an order amount of 200.00 once the app has run a
		// step.
		assertEquals("200.00", ((EditText) form.findViewById(R.id.edt_orderAmount)).getText().toString());
		click(host, form, R.id.button_submit);
		PaymentResultActivity result = host.waitForActivity(PaymentResultActivity.class, 20000);
		host.waitFor("the pay information", 10000, () -> Host.texts(result).contains("Order PAY000001: pay 200.00 USD to DEMO001"));
		ImageView qr = result.findViewById(R.id.img_payQRCode);
		// The QR code is shown as a drawable holding a bitmap.
		assertTrue(qr.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) qr.getDrawable()).getBitmap() != null);
		assertEquals(List.of("PAY000001 200.00 USD"), host.server.model().paymentOrders());
	}

	@Test
	public void onlineDepositBelowTheLeastDepositIsNotOrdered() {
		main = host.login();
		openDepositEntry(host, main, "Online Payment");
		View form = dialogView(host, main, "PaymentFragment");
		Button payCurrency = form.findViewById(R.id.btn_paycurrency);
		host.waitFor("the pay currencies", 20000, () -> payCurrency.getText().toString().equals("US Dollar"));
		// Both 30, which is below the least deposit of 50.00, and an empty amount end in the same
		// error, and each must be confirmed before the next try.
		for (String typed : new String[] { "30", "" }) {
			((EditText) form.findViewById(R.id.edt_originalAmount)).setText(typed);
			click(host, form, R.id.button_submit);
			answer(host, "Payment information error", "Confirm");
		}
		assertTrue(host.server.model().paymentOrders().isEmpty());
	}

	@Test
	public void depositTabOffersOnlyTheEntriesTheAccountAllows() {
		// Set before login, and then only Payment Instruction and Bank Account are shown in the
		// tab.
		host.server.model().offerDepositTab(false, true, false);
		main = host.login();
		host.openTab("Payment Instruction");
		host.waitFor("the entries", 10000, () -> Host.texts(FundsScreens.tabView(host, main)).contains("Bank Account"));
		assertEquals("Payment Instruction\nBank Account\n", Host.texts(FundsScreens.tabView(host, main)));
	}

	@Test
	public void paymentInstructionIsSentForTheSavedBankAccount() {
		main = host.login();
		openDepositEntry(host, main, "Payment Instruction");
		// The payment-instruction form is found under this fragment tag.
		View form = dialogView(host, main, "ChartSettingDialogFragment");
		// The saved bank account fills the form as name, then bank, then number.
		assertEquals("Demo Customer-Harbour Bank-012-345678-901",
				((Button) form.findViewById(R.id.layout2).findViewById(R.id.button1)).getText().toString());
		assertEquals("Hong Kong Island Central 1 Queen's Road", edit(form, R.id.layout6).getText().toString());
		type(host, form, R.id.layout1, "1000");
		click(host, form, R.id.button_submit);
		enterPin(host, "1234");
		answer(host, "Instruction PI000001 received; funds are paid out within two working days.", "Confirm");
		host.waitFor("the form to close", 10000, () -> !form.isShown());
		assertEquals(List.of("PI000001 DEMO001 1000 012-345678-901"), host.server.model().paymentInstructions());
	}

	@Test
	public void paymentInstructionIsHeldBackUntilItCanBePaid() {
		main = host.login();
		openDepositEntry(host, main, "Payment Instruction");
		View form = dialogView(host, main, "ChartSettingDialogFragment");
		View submit = form.findViewById(R.id.button_submit);
		type(host, form, R.id.layout1, "500");
		type(host, form, R.id.layout3, "");
		assertFalse("no beneficiary", submit.isEnabled());
		type(host, form, R.id.layout3, "Demo Customer");
		assertTrue(submit.isEnabled());

		// An amount beyond the usable margin is refused before any PIN is asked for.
		type(host, form, R.id.layout1, "1000000");
		click(host, form, R.id.button_submit);
		answer(host, "Usable margin is not sufficient", "Confirm");

		type(host, form, R.id.layout1, "500");
		click(host, form, R.id.button_submit);
		enterPin(host, "4321");
		answer(host, "Payment instruction failed", "Confirm");
		assertTrue("the form stays", form.isShown());
		assertTrue(host.server.model().paymentInstructions().isEmpty());
	}
}
