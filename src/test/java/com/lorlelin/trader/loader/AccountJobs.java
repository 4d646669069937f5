package com.lorlelin.trader.loader;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.zenviro.trader.R;

import org.robolectric.shadows.ShadowDialog;

/** Steps the account-job tests share: logging in as one of the stand-in's other users, and a few taps. */
final class AccountJobs {
	private AccountJobs() {
	}

	/** Types into a field of the window in front (a dialog's, else the activity's). */
	static void typeInFront(Host host, int id, String text) {
		((EditText) host.front().findViewById(id)).setText(text);
		host.step();
	}

	static void clickInFront(Host host, int id) {
		View v = host.front().findViewById(id);
		if (v == null)
			throw new AssertionError("no view " + id + " in front:\n" + Host.texts(host.front()));
		v.performClick();
		host.step();
	}

	/** Whether a dialog showing now, or shown before and still open, has this text. */
	static boolean dialogShows(String text) {
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && Host.texts(d.getWindow().getDecorView()).contains(text))
				return true;
		return false;
	}

	/** Long-presses the list row that shows the text, as a finger held on it. */
	static void longPressText(Host host, Activity activity, String text) {
		View v = Host.find(activity.getWindow().getDecorView(), text);
		if (v == null)
			throw new AssertionError("no \"" + text + "\" on " + activity.getClass().getSimpleName());
		for (View child = v; child.getParent() instanceof View; child = (View) child.getParent()) {
			if (child.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) child.getParent();
				int position = list.getPositionForView(child);
				list.getOnItemLongClickListener().onItemLongClick(list, child, position, list.getItemIdAtPosition(position));
				host.step();
				return;
			}
		}
		throw new AssertionError("\"" + text + "\" is not in a list");
	}
}
