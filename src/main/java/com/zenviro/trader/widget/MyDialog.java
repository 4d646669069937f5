/*
 * Base class for a modal notice dialog. createDialog builds it from a layout, with the title from
 * getTitle and the body from getMsg. show and check re-read getMsg and either show the dialog,
 * refresh its text, or close it when the message is blank. Closing, whether from the OK button or
 * from a blank message, always runs onOkClick before the dialog is cancelled. createDialog must
 * run before cancel, because cancel dereferences the dialog without a null check.
 */
package com.zenviro.trader.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderLog;
import com.zenviro.trader.com.util.MyStringHelper;

public abstract class MyDialog {

	private Dialog mDialg;
	private TextView mText;

	private TextView mTitle;

	public String getTitle(Context context) {
		return context.getString(R.string._orderExcutedTip__tipsHead);
	}

	/**
	 * A dialog that is still showing is closed first (which fires onOkClick), so only one instance
	 * is on screen.
	 */
	public Dialog createDialog(Context context) {

		if (mDialg != null && mDialg.isShowing()) {
			cancel();
		}
		// 为提示框创建新的View
		LayoutInflater factory = LayoutInflater.from(context);
		View setView = factory.inflate(R.layout.layout_dialog, null);
		// 确定按钮

		Button bt = (Button) setView.findViewById(R.id.ok_button);
		// 事件标题

		mTitle = (TextView) setView.findViewById(R.id.title_text);
		mTitle.setText(getTitle(context));
		// 提示文本

		mText = (TextView) setView.findViewById(R.id.ok_text);
		mText.setText(getMsg());

		bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
		mDialg = new Dialog(context, R.style.MyDialog);
		mDialg.setContentView(setView);
		// Back-press and outside touches don't dismiss it; the OK button is the only way to close
		// it.
		mDialg.setCancelable(false);
		return mDialg;
	}

	private void updateText(String text) {
		synchronized (this) {
			mText.setText(text);
		}
	}

	/**
	 * Calls made before createDialog do nothing. A blank message closes a dialog that is showing;
	 * a non-blank one updates the text, and shows the dialog if it is hidden.
	 */
	public void show() {
		String text = getMsg();
		TraderLog.i("Trader.ShowNotifyDialog", " text= ###" + text + "###");
		if (mDialg != null) {
			if (!checkIsNullOrEmpty(text)) {
				if (!mDialg.isShowing()) {
					updateText(text);
					mDialg.show();
				} else {
					updateText(text);
				}
			} else {
				if (mDialg.isShowing()) {
					cancel();
				}
			}
		}
	}

	/**
	 * Any character above code 32 (space) counts as content. Otherwise every character is
	 * whitespace or a control character, trim strips them all, and the check returns true.
	 */
	private boolean checkIsNullOrEmpty(String text) {
		if (MyStringHelper.isNullOrEmpty(text)) {
			return true;
		} else {
			boolean isExistChars = false;
			for (int i = 0; i < text.length(); i++) {
				char charact = text.charAt(i);
				if (charact > 32) {
					isExistChars = true;
					break;
				}
			}
			if (isExistChars) {
				return false;
			} else {
				if (text.trim().length() < 5) {
					return true;
				} else {
					return false;
				}
			}
		}

	}

	public void check() {
		show();
	}

	public abstract String getMsg();

	/**
	 * Fires the subclass's onOkClick before closing, so it runs whether the user pressed OK or
	 * show closed the dialog.
	 */
	public void cancel() {
		onOkClick();
		mDialg.cancel();
	}

	public abstract void onOkClick();

	public Dialog getDialog() {
		return mDialg;
	}
}
