package com.lorlelin.trader.loader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;

import com.zenviro.trader.R;
import com.zenviro.trader.activity.LoginActivity;
import com.zenviro.trader.activity.TabTraderPhoneActivity;

import org.robolectric.shadows.ShadowDialog;

/** Steps the account-job tests share: logging in as one of the stand-in's other users, and a few taps. */
final class AccountJobs {
	private AccountJobs() {
	}

	/** Types the user's name and password (the same word) on the login screen and signs in. */
	static void signIn(Host host, String user) {
		host.waitForActivity(LoginActivity.class, 30000);
		host.type(R.id.username_edit, user);
		host.type(R.id.password_edit, user);
		host.click(R.id.signin_button);
	}

	/** Opens a tab of the main screen from its sliding menu, as a user taps its title there. */
	static void openTab(Host host, TabTraderPhoneActivity main, String title) {
		shadowOf(main).clickMenuItem(android.R.id.home);
		host.step();
		View menuFrame = main.findViewById(R.id.menu_frame);
		AbsListView menu = list(menuFrame);
		View row = find(menuFrame, title);
		for (int i = 0; row == null && i < menu.getCount(); i++) {
			menu.setSelection(i);	// scrolled down to the title
			host.step();
			row = find(menuFrame, title);
		}
		if (row == null)
			throw new AssertionError("no tab " + title + " in the menu:\n" + Host.texts(menuFrame));
		while (row.getParent() != menu)
			row = (View) row.getParent();
		int position = menu.getPositionForView(row);
		menu.performItemClick(row, position, menu.getItemIdAtPosition(position));
		host.step();
		host.waitFor("the menu to close", 10000, () -> !main.getSlidingMenu().isMenuShowing());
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
		View v = find(activity.getWindow().getDecorView(), text);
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

	private static AbsListView list(View v) {
		if (v instanceof AbsListView)
			return (AbsListView) v;
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				AbsListView found = list(g.getChildAt(i));
				if (found != null)
					return found;
			}
		}
		return null;
	}

	private static View find(View v, String text) {
		if (!v.isShown())
			return null;
		if (v instanceof android.widget.TextView && text.equals(((android.widget.TextView) v).getText().toString()))
			return v;
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View found = find(g.getChildAt(i), text);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
