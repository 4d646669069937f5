package com.lorlelin.trader.loader;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zenviro.trader.R;
import com.zenviro.trader.activity.AccountTransfer.TransferController;
import com.zenviro.trader.activity.TabTraderPhoneActivity;

/** The steps a user takes on the report and deposit tabs, shared by the funds tests. */
final class FundsScreens {
	private FundsScreens() {
	}

	/** Opens the deposit tab and taps one of its entries. */
	static void openDepositEntry(Host host, TabTraderPhoneActivity main, String entry) {
		host.openTab("Deposit / Withdrawal");
		host.waitFor(entry, 10000, () -> Host.texts(main).contains(entry));
		host.clickText(entry);
	}

	/**
	 * Opens Account Transfer from the deposit tab and returns its form. 200 ms after it shows, the
	 * screen asks for the waiting transfers and cancels the request then running, a Check tapped
	 * sooner than a user can; the user starts once it has asked.
	 */
	static View openTransfer(Host host, TabTraderPhoneActivity main) {
		openDepositEntry(host, main, "Account Transfer");
		View form = dialogView(host, main, "AccountTransferFragment");
		host.waitFor("the transfer list asked for", 5000,
				() -> !TransferController.getHandler().hasMessages(TransferController.MSG_GetTransferDetails));
		return form;
	}

	/** Sends the amount to the target account, checked to be the named one, with the margin PIN, and confirms. */
	static void transfer(Host host, TabTraderPhoneActivity main, String target, String name, String amount) {
		View form = openTransfer(host, main);
		type(host, form, R.id.layout1, target);
		type(host, form, R.id.layout3, amount);
		click(host, form, R.id.button_check);
		host.waitFor("the target account", 20000, () -> edit(form, R.id.layout6).getText().toString().equals(name));
		click(host, form, R.id.button_submit);
		enterPin(host, "1234");
		answer(host, "Transfer request submitted", "Confirm");
		host.waitFor("the transfer screen to close", 10000, () -> !form.isShown());
	}

	/** The view of the tab's content fragment. */
	static View tabView(Host host, TabTraderPhoneActivity main) {
		host.step();
		return main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
	}

	/** The view of the dialog fragment shown under that tag, once it is up. */
	static View dialogView(Host host, TabTraderPhoneActivity main, String tag) {
		host.waitFor(tag, 20000, () -> {
			Fragment f = main.getSupportFragmentManager().findFragmentByTag(tag);
			return f != null && f.getView() != null && f.getView().isShown();
		});
		return main.getSupportFragmentManager().findFragmentByTag(tag).getView();
	}

	/** The text field of a form row (the rows share their child ids). */
	static EditText edit(View form, int row) {
		return (EditText) form.findViewById(row).findViewById(R.id.value_edit);
	}

	static void type(Host host, View form, int row, String text) {
		edit(form, row).setText(text);
		host.step();
	}

	static void click(Host host, View form, int id) {
		form.findViewById(id).performClick();
		host.step();
	}

	/** Types the margin PIN into the dialog that asks for it, and confirms. */
	static void enterPin(Host host, String pin) {
		host.waitFor("the margin PIN dialog", 10000, () -> host.dialog() != null && host.dialog().findViewById(R.id.password_edit) != null);
		Dialog d = host.dialog();
		((EditText) d.findViewById(R.id.password_edit)).setText(pin);
		d.findViewById(R.id.button1).performClick();
		host.step();
	}

	/** Waits for an alert showing that text, then taps its button with that label (a title may share it). */
	static void answer(Host host, String text, String button) {
		host.waitFor("\"" + text + "\"", 20000, () -> host.dialog() != null && Host.texts(host.front()).contains(text));
		AlertDialog d = (AlertDialog) host.dialog();
		for (int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL }) {
			Button b = d.getButton(which);
			if (b != null && b.isShown() && b.getText().toString().equals(button)) {
				b.performClick();
				host.step();
				return;
			}
		}
		throw new AssertionError("no button " + button + " on\n" + Host.texts(host.front()));
	}
}
