/*
 * Static helpers that build Android dialogs: a message box, a notice through MyDialog, a confirm
 * dialog with an optional cancel button, an item list and a date picker. The alert helpers create
 * and show the dialog in one call. getDropListDialog and getDatePickerDialog only build it, and
 * leave showing to the caller or to showDatePickerDialog. The date picker path picks its dialog
 * class and theme by API level, and forwards button clicks to an optional extra listener.
 */
package com.zenviro.trader.widget;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Build;
import android.view.ContextThemeWrapper;
import android.widget.ArrayAdapter;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderLog;
import com.zenviro.trader.util.TraderFunc;

import java.util.ArrayList;
import java.util.Calendar;

public class MyDialogHelper{
	
	public static boolean isShow = true;
	
	public static void showDialog(Context context, String msg) {
		AlertDialog alert = getAndShowAlertDialog(context,  null, msg, true);
		alert.show();
	}

	/**
	 * The anonymous MyDialog has no title and an empty OK handler.
	 */
	public static void showNotifyDialog(Context context, final String msg) {
		MyDialog msgDialog = new MyDialog() {
			@Override
			public String getTitle(Context context) {
				return null;
			}

			@Override
			public String getMsg() {
				return msg;
			}

			@Override
			public void onOkClick() {

			}
		};
		Dialog d = msgDialog.createDialog(context);
		d.show();
	}
	
	/**
	 * Passes an empty click listener and no cancel button, so the confirm button, when present,
	 * runs no code of its own.
	 */
	public static AlertDialog getAndShowAlertDialog(Context context, String title, String message, boolean confirmButton) {
		return getAndShowAlertDialog(context, title, message, confirmButton, new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
			
		} , false);
	}
	/**
	 * A null title or message is left out, and with both flags false the dialog has no buttons.
	 * The cancel button gets a null listener, so it runs no code of its own. The dialog is already
	 * showing when it is returned.
	 */
	public static AlertDialog getAndShowAlertDialog(Context context, String title, String message, boolean confirmButton, final DialogInterface.OnClickListener listener, boolean cancelButton) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (title != null) {
			builder.setTitle(title);
		}
		
		if (message != null) {
			builder.setMessage(message);
		}
		if (confirmButton) {
			builder.setPositiveButton(R.string.PlacingConfrimation_Confirm, listener);
		}
		
		if (cancelButton) {
			builder.setNegativeButton(R.string.Cancel, null);
		}
		AlertDialog dialog = builder.create();
		dialog.show();
		return dialog;
	}
	
	/**
	 * The listener receives the tapped item's position as which. The dialog is created but not
	 * shown here, so the caller must call show().
	 */
	public static Dialog getDropListDialog(Context context, ArrayList<String> item, final DialogInterface.OnClickListener itemClickListener) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		ArrayAdapter<String> adapter = MySpinnerAdapter.newInstance(context, R.layout.layout_myspinner, item);
		adapter.setDropDownViewResource(R.layout.layout_spinner_item);
		builder.setAdapter(adapter, itemClickListener);

		AlertDialog dialog = builder.create();

		return dialog;
	}
	/**
	 * maxDate and minDate are epoch milliseconds, applied only when above zero, so 0 means no
	 * limit. The start date uses the calendar's year, zero-based month and day. Returns null if a
	 * failure comes before a dialog is assigned, so callers must check the result.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static AlertDialog getDatePickerDialog(Context baseContext, OnDateSetListener listener, Calendar calendar, final OnClickListener dialogClickListener, boolean calendarViewShown, long maxDate, long minDate) {
		AlertDialog alertDialog = null;
		Context datePickerDialogContext = baseContext;
		try {
			int apiLevel = TraderFunc.getAndroidBuildApiLevel();
			// From API 24 the picker is a MyDatePickerDialog in a Holo Light dialog theme, and
			// calendarViewShown is not applied on this path.
			if(apiLevel >= 24) {
				datePickerDialogContext = new ContextThemeWrapper(baseContext, android.R.style.Theme_Holo_Light_Dialog);
				MyDatePickerDialog datePickerDialog = new MyDatePickerDialog(datePickerDialogContext, listener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)) {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// super.onClick runs first, so the picker's own handling of the button
						// comes before the extra listener sees the same button index.
						super.onClick(dialog, which);
						if(dialogClickListener != null) {
							dialogClickListener.onClick(dialog, which);
						}
					}
				};
				if(maxDate > 0) {
					datePickerDialog.getDatePicker().setMaxDate(maxDate);
				}
				if(minDate > 0) {
					datePickerDialog.getDatePicker().setMinDate(minDate);
				} 
				alertDialog = datePickerDialog;
			} else {

				DatePickerDialog datePickerDialog = new DatePickerDialog(datePickerDialogContext, listener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)) {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						super.onClick(dialog, which);
						if(dialogClickListener != null) {
							dialogClickListener.onClick(dialog, which);
						}
					}
				};
				// Assigned before the picker settings, so a failure in them still returns this
				// dialog, without the limits that were not yet set.
				alertDialog = datePickerDialog;
				
				// getDatePicker and these setters exist only from API 11.
				if(11 <= apiLevel) {
					datePickerDialog.getDatePicker().setCalendarViewShown(calendarViewShown);
					if(maxDate > 0) {
						datePickerDialog.getDatePicker().setMaxDate(maxDate);
					}
					if(minDate > 0) {
						datePickerDialog.getDatePicker().setMinDate(minDate);
					}
				} 
			}
		} catch (Exception e) {
			// Failures are logged, not thrown, and the method returns whatever alertDialog holds
			// at that point.
			TraderLog.e("MyDialogHelper", "getDatePickerDialog", e);
		}
		
		return alertDialog;
	}
	public static void showDatePickerDialog(Context baseContext, OnDateSetListener listener, Calendar calendar, final OnClickListener dialogClickListener,  boolean calendarViewShown, long maxDate, long minDate) {
		// Shows the dialog getDatePickerDialog returns, if it built one.
		AlertDialog datePickerDialog = getDatePickerDialog(baseContext, listener, calendar, dialogClickListener, calendarViewShown, maxDate, minDate);
		if (datePickerDialog != null) {
			datePickerDialog.show();
		}
	}
	/**
	 * Keeps the calendar view hidden and turns both date limits off, since 0 disables them.
	 */
	public static void showDatePickerDialog(Context baseContext, OnDateSetListener listener, Calendar calendar, final OnClickListener dialogClickListener) {
		showDatePickerDialog(baseContext, listener, calendar, dialogClickListener, false, 0, 0);
	}
}
