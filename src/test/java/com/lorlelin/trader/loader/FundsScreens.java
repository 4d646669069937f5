package com.lorlelin.trader.loader;


import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zenviro.trader.R;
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
