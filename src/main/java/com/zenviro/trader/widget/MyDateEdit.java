/*
 * EditText helpers for entering a date. setListenerForDate attaches three behaviours to any
 * EditText: a 10-character limit, normalising on focus change to a dashed year-month-day text, and
 * a long-press date picker that writes the chosen date back in that same format. The
 * three-argument constructor applies them to the view itself.
 */
package com.zenviro.trader.widget;

import android.app.DatePickerDialog;
import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 自定义输入框：日期选择器（弃用）
 *
 */
@Deprecated
public class MyDateEdit extends EditText {

	public MyDateEdit(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setListenerForDate(this);
	}
	
	/**
	 * Static so the same behaviour can be added to a plain EditText without subclassing.
	 */
	public static void setListenerForDate(final EditText editTextView){
		// 设置文本长度过滤器：去除不符合要求的用户输入
		InputFilter[] filters = { new InputFilter.LengthFilter(10) };
		// Ten characters fits the dashed year-month-day form exactly.
		editTextView.setFilters(filters);
	
		// Runs both when focus is gained and when it is lost. Text of length 10 is parsed with
		// dashes, and text of length 8 is parsed as the compact digits form. Any other length,
		// including empty text, or a parse failure, is replaced by today's date. The field
		// therefore never stays empty after a focus change.
		OnFocusChangeListener focusListener = new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				Date date =null;
				String src =((EditText)v).getText().toString();
				// 规范化日期格式
				if(src != null && (src.length() == 10 || src.length() == 8)) {
					SimpleDateFormat simpleDateformat;
					if(src.length() == 10) {
						simpleDateformat = new SimpleDateFormat("yyyy-MM-dd");
					} else {
						simpleDateformat = new SimpleDateFormat("yyyyMMdd");
					}
					try {
						date = simpleDateformat.parse(src);
					} catch (ParseException e) {
						date = new Date();
					}
				} else {
					date = new Date();
				}
				SimpleDateFormat simpleDateformat = new SimpleDateFormat("yyyy-MM-dd");
				((EditText)v).setText(simpleDateformat.format(date));
			}
		};
		
		OnLongClickListener longClickListener = new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Starts at the current date and time; it serves as the picker's initial value and
				// is then updated with the chosen date.
				final Calendar calendar = Calendar.getInstance();
				DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						calendar.set(year, monthOfYear, dayOfMonth);
						String m = "";
						// monthOfYear is zero-based, so values 0 to 8 (January to September) get a
						// leading zero after adding one.
						if (monthOfYear < 9) {
							m = "0" + (monthOfYear + 1);
						} else {
							m = "" + (monthOfYear + 1);
						}
						String d = "";
						if (calendar.get(Calendar.DAY_OF_MONTH) <= 9) {
							d = "0" + calendar.get(Calendar.DAY_OF_MONTH);
						} else {
							d = "" + calendar.get(Calendar.DAY_OF_MONTH);
						}
						String dateFString = calendar.get(Calendar.YEAR) + "-" + m + "-" + d;
						editTextView.setText(dateFString);
					}
				};
				// The text is written only from the callback; a dismissed picker leaves the field
				// as it was.
				MyDialogHelper.showDatePickerDialog(editTextView.getContext(), dateSetListener, calendar, null);
				return true;
			}
		};

		editTextView.setOnFocusChangeListener(focusListener);
		editTextView.setOnLongClickListener(longClickListener);
	}
}
