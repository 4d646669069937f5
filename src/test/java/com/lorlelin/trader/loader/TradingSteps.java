package com.lorlelin.trader.loader;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zenviro.trader.R;
import com.zenviro.trader.activity.NewOrderActivity;
import com.zenviro.trader.activity.NumberPickDlgActivity;
import com.zenviro.trader.activity.TabTraderPhoneActivity;
import com.zenviro.trader.third.simonvt.NumberPicker;

import java.math.BigDecimal;

import org.robolectric.shadows.ShadowToast;

/** A user's taps on the trading screens, for the trading tests. */
class TradingSteps {
	final Host host;

	TradingSteps(Host host) {
		this.host = host;
	}

	String text(int id) {
		return host.current().getString(id);
	}

	/** Taps the instrument's quote row and waits for the order screen. */
	NewOrderActivity openOrder(String instrument) {
		host.clickText(instrument);
		return host.waitForActivity(NewOrderActivity.class, 10000);
	}

	/** Taps the instrument's quote row, whatever opens. */
	void openOrderOrDialog(String instrument) {
		host.clickText(instrument);
	}

	/** Turns the wheels of the number picker to the value and confirms it. */
	NumberPickDlgActivity pick(String value) {
		NumberPickDlgActivity picker = host.waitForActivity(NumberPickDlgActivity.class, 10000);
		int[] intIds = { R.id.numberPicker0, R.id.numberPicker1, R.id.numberPicker2, R.id.numberPicker3,
				R.id.numberPicker4, R.id.numberPicker5 };
		int[] decIds = { R.id.numberPicker10, R.id.numberPicker11, R.id.numberPicker12, R.id.numberPicker13,
				R.id.numberPicker14, R.id.numberPicker15 };
		String[] parts = new BigDecimal(value).toPlainString().split("\\.");
		int ints = shown(picker, intIds), decs = shown(picker, decIds);
		String intDigits = String.format("%" + ints + "s", parts[0]).replace(' ', '0');
		for (int i = 0; i < ints; i++)
			turn(picker.findViewById(intIds[i]), intDigits.charAt(i) - '0');
		String decDigits = parts.length > 1 ? parts[1] : "";
		for (int i = 0; i < decs; i++)
			turn(picker.findViewById(decIds[i]), i < decDigits.length() ? decDigits.charAt(i) - '0' : 0);
		host.click(R.id.button_confirm);
		return picker;
	}

	/** Taps the wheel above or below its middle, the nearer way round, until it shows the digit. */
	private void turn(View wheel, int digit) {
		NumberPicker np = (NumberPicker) wheel;
		View platform = ((ViewGroup) wheel).getChildAt(0);
		for (int taps = 0; np.getValue() != digit; taps++) {
			if (taps == 10)
				throw new AssertionError("the wheel never shows " + digit);
			int before = np.getValue();
			boolean below = Math.floorMod(before - digit, 10) <= 5;	// a tap below the middle turns it down
			long now = SystemClock.uptimeMillis();
			float x = platform.getWidth() / 2f, y = platform.getHeight() * (below ? 5 : 1) / 6f;
			platform.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
			platform.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
			host.waitFor("the wheel to turn", 2000, () -> np.getValue() != before);
		}
	}

	/** Taps the view with that id, then picks the value in the number picker it opens. */
	void set(int id, String value) {
		host.click(id);
		pick(value);
	}

	/** Submits the order on the order screen and confirms it in the dialog the app asks with. */
	void submitAndConfirm() {
		host.click(R.id.button_order_submit);
		press(R.string.PlacingConfrimation_Confirm);
	}

	/** Waits until the order screen's result list shows the text. */
	void waitForResult(NewOrderActivity order, int text) {
		String s = order.getString(text);
		host.waitFor("result " + s, 20000, () -> Host.texts(order).contains(s));
	}

	/** Taps the button with that text in the window in front (a dialog's title may read the same). */
	void press(int text) {
		String label = host.current().getString(text);
		host.waitFor("button " + label, 10000, () -> button(host.front(), label) != null);
		button(host.front(), label).performClick();
		host.step();
	}

	/** Opens the sliding menu and picks the tab with that title. */
	void tab(int title) {
		host.openTab(host.current().getString(title));
		host.run(300);
	}

	/** Places an open order at the market from the quotes and leaves the result on screen. */
	NewOrderActivity buy(String instrument, boolean buy, String lot) {
		NewOrderActivity order = openOrder(instrument);
		host.click(buy ? R.id.button_buy : R.id.button_sell);
		set(R.id.button_order_volumeSet, lot);
		submitAndConfirm();
		waitForResult(order, R.string.ExecutedPhase);
		return order;
	}

	/** Leaves the order screen's result page with its OK button. */
	void leave(NewOrderActivity order) {
		host.waitFor("OK", 20000, () -> order.findViewById(R.id.button_back).isShown());
		host.click(R.id.button_back);
		host.waitForActivity(TabTraderPhoneActivity.class, 10000);
	}

	String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	static Button button(View v, String label) {
		if (!v.isShown())
			return null;
		if (v instanceof Button && label.equals(((Button) v).getText().toString()))
			return (Button) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				Button b = button(((ViewGroup) v).getChildAt(i), label);
				if (b != null)
					return b;
			}
		return null;
	}

	private static int shown(Activity a, int[] ids) {
		int n = 0;
		for (int id : ids)
			if (a.findViewById(id).getVisibility() == View.VISIBLE)
				n++;
		return n;
	}
}
