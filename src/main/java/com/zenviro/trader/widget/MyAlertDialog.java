/*
 * Wraps an AlertDialog with its own shown flag and an id taken from a class-wide counter that each
 * resetDialog call advances. show sets the flag, cancel clears it and setIsShow overrides it, so
 * it can differ from isShowing, which asks the dialog itself.
 */
package com.zenviro.trader.widget;

import android.app.AlertDialog;
import android.util.Log;

public class MyAlertDialog {
	private static int ID = 0;

	private int id = 0;
	private boolean mIsShow = false;
	private AlertDialog mAlertDialog = null;

	public void show() {
		mAlertDialog.show();
		mIsShow = true;
	}

	public boolean isShowing() {
		if(mAlertDialog != null) {
			return mAlertDialog.isShowing();
		}

		return false;
	}

	public void cancel() {
		if(mAlertDialog != null) {
			mAlertDialog.cancel();
			mAlertDialog = null;
		}

		mIsShow = false;
	}

	public int getId() {
		return this.id;
	}

	public boolean isShow() {
		return mIsShow;
	}

	public void setIsShow(boolean isShow) {
		this.mIsShow = isShow;
	}

	public AlertDialog getDialog() {
		return this.mAlertDialog;
	}

	public void resetDialog(AlertDialog alertDialog) {
		this.id = MyAlertDialog.getNextID();
		this.mAlertDialog = alertDialog;
		this.mIsShow = this.mAlertDialog.isShowing();
		Log.d("MyAlertDialog", " this.id " + this.id + " this.mIsShow " + this.mIsShow);
	}

	public static int getNextID() {
		// Pre-increment, so the first id is 1 and 0 means no dialog was ever assigned.
		return ++ID;
	}
}
