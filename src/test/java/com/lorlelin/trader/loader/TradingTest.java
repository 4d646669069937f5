package com.lorlelin.trader.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zenviro.trader.R;
import com.zenviro.trader.activity.NewOrderActivity;
import com.zenviro.trader.activity.NumberPickDlgActivity;
import com.zenviro.trader.third.simonvt.NumberPicker;

import java.math.BigDecimal;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J17 place a new order, against the trade-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TradingTest {
	private Host host;

	@Before
	public void start() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out; // TEMP
		host = new Host();
	}

	@After
	public void stop() {
		host.close();
	}

	@Test
	public void spotBuyWithAPickedLotOpensAPosition() {
		host.login();
		NewOrderActivity order = openOrder("EURUSD");
		host.click(R.id.button_order_volumeSet);
		pick("2.00");
		assertTrue(Host.texts(order).contains("2.00"));
		host.click(R.id.button_order_submit);
		press(R.string.PlacingConfrimation_Confirm);
		String executed = order.getString(R.string.ExecutedPhase);
		host.waitFor("the fill", 20000, () -> Host.texts(order).contains(executed));
		List<String> positions = host.server.model().positions("demo");
		assertEquals(1, positions.size());
		assertTrue(positions.get(0), positions.get(0).startsWith("EURUSD buy 2.00 at "));
	}

	// ---- helpers: a user's taps on the quotes and the order screen ----

	/** Taps the instrument's quote row and waits for the order screen. */
	private NewOrderActivity openOrder(String instrument) {
		host.waitFor(instrument + " quote", 10000, () -> Host.texts(host.current()).contains(instrument));
		host.clickText(instrument);
		NewOrderActivity order = host.waitForActivity(NewOrderActivity.class, 10000);
		host.waitFor("the order form", 10000, () -> order.findViewById(R.id.button_order_submit) != null);
		return order;
	}

	/** Turns the wheels of the number picker to the value and confirms it. */
	private void pick(String value) {
		NumberPickDlgActivity picker = host.waitForActivity(NumberPickDlgActivity.class, 10000);
		int[] intIds = { R.id.numberPicker0, R.id.numberPicker1, R.id.numberPicker2, R.id.numberPicker3,
				R.id.numberPicker4, R.id.numberPicker5 };
		int[] decIds = { R.id.numberPicker10, R.id.numberPicker11, R.id.numberPicker12, R.id.numberPicker13,
				R.id.numberPicker14, R.id.numberPicker15 };
		String[] parts = new BigDecimal(value).toPlainString().split("\\.");
		int ints = shown(picker, intIds), decs = shown(picker, decIds);
		String intDigits = String.format("%" + ints + "s", parts[0]).replace(' ', '0');
		for (int i = 0; i < ints; i++)
			((NumberPicker) picker.findViewById(intIds[i])).setValue(intDigits.charAt(i) - '0');
		String decDigits = parts.length > 1 ? parts[1] : "";
		for (int i = 0; i < decs; i++)
			((NumberPicker) picker.findViewById(decIds[i])).setValue(i < decDigits.length() ? decDigits.charAt(i) - '0' : 0);
		host.click(R.id.button_confirm);
	}

	/** Taps the button with that text in the window in front (a dialog's title may read the same). */
	private void press(int text) {
		String label = host.current().getString(text);
		Button b = button(host.front(), label);
		if (b == null)
			throw new AssertionError("no button " + label + " in front:\n" + Host.texts(host.front()));
		b.performClick();
		host.step();
	}

	private static Button button(View v, String label) {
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
