package com.zenviro.trader.widget;

import android.app.DatePickerDialog;
import android.content.Context;

/**
 * DatePickerDialog for API 24 and later, built on the Holo light context MyDialogHelper passes in,
 * which gives the spinner-style picker.
 */
public class MyDatePickerDialog extends DatePickerDialog {

	public MyDatePickerDialog(Context context, OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth) {
		super(context, listener, year, monthOfYear, dayOfMonth);
	}
}
