package com.lorlelin.trader.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import com.zenviro.trader.R;
import com.zenviro.trader.activity.LoginActivity;
import com.zenviro.trader.activity.TabSettingInstrument;
import com.zenviro.trader.activity.TabTraderPhoneActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** J45 instruments, J46 password, J47 telephone PIN, J48 local preferences, J50 share, from the settings tab. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")	// a phone tall enough to show the whole menu, Settings last
public class SettingsTest {
	private Host host;

	@Before
	public void start() throws Exception {
		host = new Host();
	}

	@After
	public void stop() {
		host.close();
	}

	@Test
	public void unticksAndReordersInstrumentsWhichTheNextLoginKeeps() {
		openSettings(host.login());
		host.clickText("Instrument");
		host.waitForActivity(TabSettingInstrument.class, 10000);
		host.waitFor("the instrument groups", 10000, () -> Host.texts(host.front()).contains("Forex"));
		host.clickText("Forex");
		tapToggleOf("XAUUSD");
		host.click(R.id.button2);	// Sort
		ListView sort = (ListView) host.current().findViewById(R.id.list_inssort);
		assertEquals("EURUSD\nUSDJPY\n", Host.texts(sort));
		drag(sort, 1, 0);
		assertEquals("USDJPY\nEURUSD\n", Host.texts(sort));
		host.click(R.id.button_right);	// Confirm
		host.waitFor("the saved choice", 10000, () -> !(host.current() instanceof TabSettingInstrument));
		assertEquals(List.of("USDJPY", "EURUSD"), host.server.model().shownInstruments("DEMO001"));

		TabTraderPhoneActivity main = logOutAndIn();
		host.waitFor("the quotes", 10000, () -> Host.texts(main).contains("EURUSD"));
		String quotes = Host.texts(main);
		assertTrue(quotes, quotes.indexOf("USDJPY") < quotes.indexOf("EURUSD"));
		assertFalse(quotes, quotes.contains("XAUUSD"));
	}

	@Test
	public void untickingEveryInstrumentIsRefusedAndChangesNothing() {
		openSettings(host.login());
		host.clickText("Instrument");
		host.waitFor("the instrument groups", 10000, () -> Host.texts(host.front()).contains("Forex"));
		host.clickText("Forex");
		for (String code : List.of("EURUSD", "USDJPY", "XAUUSD"))
			tapToggleOf(code);
		host.click(R.id.button_right);	// Confirm
		String refused = host.current().getString(R.string.instrumentmessage);
		host.waitFor("the refusal", 10000, () -> refused.equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(host.current() instanceof TabSettingInstrument);
		assertEquals(List.of("EURUSD", "USDJPY", "XAUUSD"), host.server.model().shownInstruments("DEMO001"));
	}

	/** Opens the settings tab from the sliding menu. */
	private void openSettings(TabTraderPhoneActivity main) {
		shadowOf(main).clickMenuItem(android.R.id.home);
		host.step();
		host.clickText(main.getString(R.string.Setup));
		host.waitFor("the settings tab", 10000,
				() -> Host.texts(main).contains(main.getString(R.string.ChangePassword)));
	}

	/** Logs out from the menu and logs the demo user in again. */
	private TabTraderPhoneActivity logOutAndIn() {
		Activity main = host.current();
		shadowOf(main).clickMenuItem(android.R.id.home);
		host.step();
		host.clickText("Log out");
		host.waitForActivity(LoginActivity.class, 10000);
		return host.login();
	}

	/** Taps the on/off switch in the list row that names the instrument. */
	private void tapToggleOf(String name) {
		View row = rowOf(host.front(), name);
		row.findViewById(R.id.setting_inscheck).performClick();
		host.step();
	}

	private static View rowOf(View v, String text) {
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View c = g.getChildAt(i);
				if (c instanceof TextView && text.equals(((TextView) c).getText().toString()))
					return g;
				View found = rowOf(c, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** A finger holds a row until it is picked up, moves it onto another row and lets go. */
	private void drag(ListView list, int from, int to) {
		Activity activity = host.current();
		float x = xy(list.getChildAt(from))[0];
		long down = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, xy(list.getChildAt(from))[1], 0));
		host.run(ViewConfiguration.getLongPressTimeout() + 500);
		float y = xy(list.getChildAt(to))[1];
		activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		host.step();
	}

	/** The middle of the view's left half, in window coordinates. */
	private static float[] xy(View v) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		return new float[] { at[0] + v.getWidth() / 4f, at[1] + v.getHeight() / 2f };
	}
}
