package com.zenviro.trader.widget;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Toasts are returned unshown; the caller calls show().
 */
public class MyToast {

	public static Toast makeText(Context context, int resId, int duration) {
		return Toast.makeText(context, resId, duration);
	}

	public static Toast makeTextWithIcon(Context context, int resId, int duration) {
		return makeTextWithIcon(context, context.getText(resId), duration);
	}

	/**
	 * The text toast gets a view with an alert icon before its text. makeText comes first so the
	 * toast still carries its text.
	 */
	public static Toast makeTextWithIcon(Context context, CharSequence text, int duration) {
		Toast toast = Toast.makeText(context, text, duration);
		TextView view = new TextView(context);
		view.setText(text);
		view.setTextColor(Color.WHITE);
		view.setBackgroundResource(android.R.drawable.toast_frame);
		view.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_dialog_alert, 0, 0, 0);
		view.setCompoundDrawablePadding(8);
		toast.setView(view);
		return toast;
	}
}
