package com.lorlelin.trader.loader;

import static com.lorlelin.trader.loader.FundsScreens.answer;
import static com.lorlelin.trader.loader.FundsScreens.click;
import static com.lorlelin.trader.loader.FundsScreens.dialogView;
import static com.lorlelin.trader.loader.FundsScreens.edit;
import static com.lorlelin.trader.loader.FundsScreens.openDepositEntry;
import static com.lorlelin.trader.loader.FundsScreens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.activity.TabTraderPhoneActivity;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Manage bank accounts, from the deposit tab, against the trade-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FundsBankAccountTest {
	private Host host;
	/**
	 * Set in start, because the form dialogs are found through the main screen.
	 */
	private TabTraderPhoneActivity main;
	/**
	 * The bank-account list dialog's view, which start has already shown holding the saved
	 * account.
	 */
	private View list;

	@Before
	public void start() throws Exception {
		host = new Host();
		main = host.login();
		openDepositEntry(host, main, "Bank Account");
		list = dialogView(host, main, "BankAccountManagerFragment");
		host.waitFor("the saved bank account", 20000, () -> Host.texts(list).contains("012-345678-901"));
		// The list opens with the accounts the deposit tab fetched and fetches them again; a row
		// opens its form only once that second fetch is in.
		host.waitFor("the list fetched again", 20000, () -> host.server.model().bankAccountListings() >= 2
				&& !TraderApplication.getTrader().getTraderData().getAccountBanks().BankAccounts.isEmpty());
	}

	@After
	public void stop() {
		host.close();
	}

	@Test
	public void bankAccountIsAddedWithABankOfTheList() {
		host.clickText("Add");
		View form = dialogView(host, main, "BankAccountEditFragment");
		// The bank is chosen from the list offered after choosing the region.
		choose(form, R.id.layout0, "Hong Kong");
		choose(form, R.id.layout1, "Peak Savings Bank");
		// layout10 is the account number field, as the edit test reads back from it.
		type(host, form, R.id.layout10, "987-654321-000");
		type(host, form, R.id.layout8, "Demo Customer");
		type(host, form, R.id.layout13, "A1234567");
		click(host, form, R.id.button_submit);
		answer(host, "Bank account added", "Confirm");
		host.waitFor("the new account in the list", 20000, () -> Host.texts(list).contains("987-654321-000"));
		assertTrue(Host.texts(list).contains("Peak Savings Bank"));
		assertEquals(List.of("012-345678-901", "987-654321-000"), host.server.model().bankAccountNumbers("DEMO001"));
	}

	@Test
	public void bankAccountIsChangedThenDeleted() {
		// Opens the saved account's form by clicking the text of its row's account name.
		host.clickText(((TextView) list.findViewById(R.id.text_accountname)).getText().toString());
		View form = dialogView(host, main, "BankAccountEditFragment");
		assertEquals("012-345678-901", edit(form, R.id.layout10).getText().toString());
		type(host, form, R.id.layout10, "012-345678-999");
		click(host, form, R.id.button_submit);
		answer(host, "Bank account modified", "Confirm");
		host.waitFor("the changed account in the list", 20000, () -> Host.texts(list).contains("012-345678-999"));
		assertEquals(List.of("012-345678-999"), host.server.model().bankAccountNumbers("DEMO001"));

		click(host, list, R.id.button1);	// the row's Delete
		answer(host, "Delete this bank account?", "Confirm");
		// The delete is first confirmed and then acknowledged, so both dialogs must be answered.
		answer(host, "Bank account deleted", "Confirm");
		assertFalse(Host.texts(list).contains("012-345678-999"));
		assertTrue(host.server.model().bankAccountNumbers("DEMO001").isEmpty());
	}

	@Test
	public void bankAccountWithAnEmptyFieldCannotBeSubmitted() {
		host.clickText("Add");
		View form = dialogView(host, main, "BankAccountEditFragment");
		View submit = form.findViewById(R.id.button_submit);
		type(host, form, R.id.layout10, "987-654321-000");
		type(host, form, R.id.layout8, "Demo Customer");
		type(host, form, R.id.layout13, "A1234567");
		assertFalse("another bank needs its name", submit.isEnabled());
		// Filling in the other bank's name is enough to enable submit.
		type(host, form, R.id.layout2, "Island Bank");
		assertTrue(submit.isEnabled());
		type(host, form, R.id.layout10, "");
		assertFalse("no account number", submit.isEnabled());
		assertEquals(List.of("012-345678-901"), host.server.model().bankAccountNumbers("DEMO001"));
	}

	/** Taps a choice row of the form and picks an item in the list it offers. */
	private void choose(View form, int row, String item) {
		// button1 of the row opens the list of choices; the item and then OK must be clicked
		// before the row shows the choice.
		click(host, form.findViewById(row), R.id.button1);
		host.clickText(item);
		host.clickText("OK");
		host.waitFor(item + " chosen", 10000, () -> Host.texts(form.findViewById(row)).contains(item));
	}
}
