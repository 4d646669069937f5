/*
 * Drives the settings tab and the order screen, and checks that each choice reaches the server's
 * model or survives a logout and a new login. Instruments are hidden with tapToggleOf, which finds
 * a row by its exact text through rowOf, and reordered with drag, a long press followed by a move.
 * Passwords and the telephone PIN go through changePassword and changePin, which fill the same
 * three fields and differ only in the button pressed. Number pickers are set wheel by wheel with
 * pick, and settings dialogs are answered with choose. Most tests start with login and
 * openSettings, and logOutAndIn checks what persists.
 */
package com.lorlelin.trader.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import com.zenviro.trader.R;
import com.zenviro.trader.activity.LoginActivity;
import com.zenviro.trader.activity.NewOrderActivity;
import com.zenviro.trader.activity.NumberPickDlgActivity;
import com.zenviro.trader.activity.TabSettingActivity;
import com.zenviro.trader.activity.TabSettingInstrument;
import com.zenviro.trader.activity.TabSettingPassword;
import com.zenviro.trader.activity.TabTraderPhoneActivity;
import com.zenviro.trader.third.simonvt.NumberPicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Instruments, password, telephone PIN, local preferences, share, from the settings tab. */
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
		// Hides XAUUSD by its switch while the Forex group is open.
		tapToggleOf("XAUUSD");
		host.click(R.id.button2);	// Sort
		ListView sort = (ListView) host.current().findViewById(R.id.list_inssort);
		// The expected sort list is the model's shown instruments without XAUUSD, one per line
		// with a trailing newline, matching Host.texts.
		List<String> kept = new ArrayList<>(host.server.model().shownInstruments("DEMO001"));
		kept.remove("XAUUSD");
		assertEquals(String.join("\n", kept) + "\n", Host.texts(sort));
		// Dragging row 1 onto row 0 swaps the first two rows, and the same move on kept mirrors
		// it.
		drag(sort, 1, 0);
		kept.add(0, kept.remove(1));
		assertEquals(String.join("\n", kept) + "\n", Host.texts(sort));
		host.click(R.id.button_right);	// Confirm
		host.waitFor("the saved choice", 10000, () -> !(host.current() instanceof TabSettingInstrument));
		// Confirm saves the selection and order at the server as exactly this list.
		assertEquals(kept, host.server.model().shownInstruments("DEMO001"));

		TabTraderPhoneActivity main = logOutAndIn();
		host.waitFor("the quotes", 10000, () -> Host.texts(main).contains("EURUSD"));
		String quotes = Host.texts(main);
		// After the new login the quotes keep the saved order: USDJPY, moved up, comes before
		// EURUSD, and XAUUSD is gone.
		assertTrue(quotes, quotes.indexOf("USDJPY") < quotes.indexOf("EURUSD"));
		assertFalse(quotes, quotes.contains("XAUUSD"));
	}

	@Test
	public void untickingEveryInstrumentIsRefusedAndChangesNothing() {
		openSettings(host.login());
		host.clickText("Instrument");
		host.waitFor("the instrument groups", 10000, () -> Host.texts(host.front()).contains("Forex"));
		List<String> shown = host.server.model().shownInstruments("DEMO001");
		// A group is clicked only when its name shows as a whole line of text.
		for (String group : List.of("Forex", "Physical"))
			if (Host.texts(host.front()).contains(group + "\n"))
				host.clickText(group);
		// Switches off every instrument the server lists as shown.
		for (String code : shown)
			tapToggleOf(code);
		host.click(R.id.button_right);	// Confirm
		String refused = host.current().getString(R.string.instrumentmessage);
		// An all-off choice is refused by a toast, and the screen stays.
		host.waitFor("the refusal", 10000, () -> refused.equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(host.current() instanceof TabSettingInstrument);
		// The server's list is unchanged.
		assertEquals(shown, host.server.model().shownInstruments("DEMO001"));
	}

	@Test
	public void changedPasswordIsTheOneTheNextLoginNeeds() {
		openSettings(host.login());
		host.clickText(host.current().getString(R.string.ChangePassword));
		TabSettingPassword screen = host.waitForActivity(TabSettingPassword.class, 10000);
		// The screen shows the server's password rule text.
		assertTrue(Host.texts(screen).contains("4 to 16 letters or digits"));	// the server's rule
		changePassword("demo", "secret12", "secret12");
		String done = screen.getString(R.string.upDate_Account_Success);
		host.waitFor("the success", 10000, () -> done.equals(ShadowToast.getTextOfLatestToast()));
		host.waitFor("the screen to close", 10000, () -> !(host.current() instanceof TabSettingPassword));
		// The server now holds the new password.
		assertEquals("secret12", host.server.model().password("demo"));

		shadowOf(host.current()).clickMenuItem(android.R.id.home);
		host.step();
		host.clickText("Log out");
		host.signIn("demo", "demo");
		String refused = host.current().getString(R.string.login_status_invalid_username_or_password);
		// The old password is now refused; its error dialog is dismissed before the new password
		// is tried.
		host.waitFor("the refusal of the old password", 10000, () -> Host.texts(host.front()).contains(refused));
		((AlertDialog) host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.signIn("demo", "secret12");
		host.waitForActivity(TabTraderPhoneActivity.class, 30000);
	}

	@Test
	public void newPasswordAgainstTheRuleOrUnconfirmedIsNotSent() {
		openSettings(host.login());
		host.clickText(host.current().getString(R.string.ChangePassword));
		TabSettingPassword screen = host.waitForActivity(TabSettingPassword.class, 10000);
		// "ab" has 2 characters, below the rule's 4, so the app refuses it with the rule text; the
		// next try fits the rule but its confirmation differs.
		changePassword("demo", "ab", "ab");
		assertEquals("4 to 16 letters or digits", ShadowToast.getTextOfLatestToast());
		changePassword("demo", "secret12", "secret13");
		assertEquals(screen.getString(R.string.ConfirmPasswordNotSame), ShadowToast.getTextOfLatestToast());
		// Half a second for any request to reach the server; none does, so the screen stays and
		// the password is still "demo".
		host.run(500);
		assertTrue(host.current() instanceof TabSettingPassword);
		assertEquals("demo", host.server.model().password("demo"));
	}

	@Test
	public void wrongOldPasswordOrReusedPasswordIsRefusedByTheServer() {
		openSettings(host.login());
		host.clickText(host.current().getString(R.string.ChangePassword));
		TabSettingPassword screen = host.waitForActivity(TabSettingPassword.class, 10000);
		// A wrong old password is refused by the server; the next try, which reuses "demo" as the
		// new password, is refused as already used.
		changePassword("wrong", "secret12", "secret12");
		String wrong = screen.getString(R.string.PasswordErrorPlsTryAgain);
		host.waitFor("the wrong password", 10000, () -> wrong.equals(ShadowToast.getTextOfLatestToast()));
		changePassword("demo", "demo", "demo");
		String used = screen.getString(R.string.Prompt_PasswordIsUsed);
		host.waitFor("the used password", 10000, () -> used.equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(host.current() instanceof TabSettingPassword);
		assertEquals("demo", host.server.model().password("demo"));
	}

	@Test
	public void expiredPasswordIsChangedFromThePromptAfterLogin() {
		// This user's password has expired, so after login a prompt shows over the main screen.
		host.signIn("pwexpired", "expired1");
		TabTraderPhoneActivity main = host.waitForActivity(TabTraderPhoneActivity.class, 30000);
		String expired = main.getString(R.string.Verification_PWIsExpired);
		host.waitFor("the expiry prompt", 10000, () -> Host.texts(host.front()).contains(expired));
		host.clickText(main.getString(R.string.PlacingConfrimation_Confirm));
		TabSettingPassword screen = host.waitForActivity(TabSettingPassword.class, 10000);
		changePassword("expired1", "renew", "renew");	// without the server's rule: 8 to 16 characters
		// The short password is refused with the activation footer message.
		assertEquals(screen.getString(R.string.ActivateAccount_Footer), ShadowToast.getTextOfLatestToast());
		changePassword("expired1", "renewed12", "renewed12");
		// The accepted change returns to the main screen and clears the expiry at the server.
		host.waitFor("the screen to close", 10000, () -> host.current() instanceof TabTraderPhoneActivity);
		assertEquals("renewed12", host.server.model().password("pwexpired"));
		assertFalse(host.server.model().isPasswordExpired("pwexpired"));
	}

	@Test
	public void activationAsksForANewPasswordBeforeTheMainScreen() {
		// This account must be activated, so login leads to the password screen first.
		host.signIn("newcomer", "welcome1");
		TabSettingPassword screen = host.waitForActivity(TabSettingPassword.class, 30000);
		assertTrue(Host.texts(screen).contains(screen.getString(R.string.ActivateAccount_Title)));
		// The back button is hidden, so activation cannot be left from this screen.
		assertFalse(screen.findViewById(R.id.button_headback).isShown());
		changePassword("welcome1", "activated1", "activated1");
		// After the change the settings screen asks for confirmation, and only its OK reaches the
		// main screen.
		host.waitFor("the settings to confirm", 10000, () -> host.current() instanceof TabSettingActivity);
		assertEquals("activated1", host.server.model().password("newcomer"));
		assertFalse(host.server.model().mustActivate("newcomer"));
		host.click(R.id.button_right);	// OK
		host.waitForActivity(TabTraderPhoneActivity.class, 10000);
	}

	@Test
	public void changesAndResetsTheTelephonePin() {
		openSettings(host.login());
		host.clickText(host.current().getString(R.string.ChangePhonePassword));
		TabSettingPassword screen = host.waitForActivity(TabSettingPassword.class, 10000);
		String saved = screen.getString(R.string.RecoverPassword_Success);
		// Old PIN 1234 is replaced by 5678 at the server.
		changePin("1234", "5678", "5678");
		host.waitFor("the change", 10000, () -> saved.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("5678", host.server.model().phonePin("DEMO001"));

		// Clears the earlier success toast: the reset reports the same message, and the wait below
		// would otherwise pass at once.
		ShadowToast.reset();
		host.click(R.id.button1);	// Reset
		assertTrue(Host.texts(host.front()).contains(screen.getString(R.string.ResetPhonePasswordSubmitWarning)));
		((AlertDialog) host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();	// Confirm
		host.waitFor("the reset", 10000, () -> saved.equals(ShadowToast.getTextOfLatestToast()));
		String reset = host.server.model().phonePin("DEMO001");
		// The reset sets an 8-character PIN that differs from 5678, and the user stays on the PIN
		// screen.
		assertEquals(8, reset.length());
		assertFalse(reset.equals("5678"));
		assertTrue(host.current() instanceof TabSettingPassword);
	}

	@Test
	public void emptyOrUnconfirmedPinIsNotSentAndAWrongOldPinIsRefused() {
		openSettings(host.login());
		host.clickText(host.current().getString(R.string.ChangePhonePassword));
		TabSettingPassword screen = host.waitForActivity(TabSettingPassword.class, 10000);
		// With all fields empty there is nothing to send, so the app reports that nothing changed.
		changePin("", "", "");
		assertEquals(screen.getString(R.string.NothingChanged), ShadowToast.getTextOfLatestToast());
		// The confirmation 5679 differs from 5678.
		changePin("1234", "5678", "5679");
		assertEquals(screen.getString(R.string.ConfirmPasswordNotSame), ShadowToast.getTextOfLatestToast());
		// Old PIN 9999 is wrong, so the server refuses the change; the failure message carries an
		// empty detail, and the PIN stays 1234.
		changePin("9999", "5678", "5678");
		String failed = String.format(screen.getString(R.string.RecoverPassword_Failed), "");
		host.waitFor("the refusal", 10000, () -> failed.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("1234", host.server.model().phonePin("DEMO001"));
	}

	@Test
	public void localTradingPreferencesAreShownAndKeptForTheNextLogin() {
		TabTraderPhoneActivity main = host.login();
		openSettings(main);
		// Turns the DQ shortcut on and opens the DQ timeout picker.
		host.click(R.id.setting_TBtn_DQShortcut);
		host.click(R.id.setting_btn_times);
		host.waitForActivity(NumberPickDlgActivity.class, 10000);
		// 60 lies within the picker's 30 to 180 range, so confirm closes it.
		pick(60);
		host.click(R.id.button_confirm);
		host.waitFor("the settings", 10000, () -> host.current() instanceof TabTraderPhoneActivity);
		// Sets market info, default close lot and default trade option through their dialogs.
		choose(R.id.setting_item_DqMTInfo, R.string.MarketInfo, R.string.PreviousClose);
		choose(R.id.setting_item_DefaultCloseLot, R.string.DefaultCloseLotSetting, R.string.DefaultCloseLotSetting_AllClose);
		choose(R.id.setting_item_DefaultTradeOption, R.string.DefaultTradeOption, R.string.DefaultTradeOption_CloseFirst);
		// Each text is checked with a trailing newline, so it must be a whole line and not part of
		// a longer text.
		String[] shown = { "ON", "60", main.getString(R.string.PreviousClose),
				main.getString(R.string.DefaultCloseLotSetting_AllClose), main.getString(R.string.DefaultTradeOption_CloseFirst) };
		for (String text : shown)
			assertTrue(text, Host.texts(main).contains(text + "\n"));

		main = logOutAndIn();
		// The previous-close market info shows on the quote list after the new login.
		host.waitFor("the previous close on the quotes", 10000,
				() -> Host.texts(host.current()).contains(host.current().getString(R.string.PreClose)));
		openSettings(main);
		for (String text : shown)
			assertTrue(text, Host.texts(main).contains(text + "\n"));
	}

	@Test
	public void dqTimeoutOutsideItsRangeKeepsThePickerOpen() {
		TabTraderPhoneActivity main = host.login();
		openSettings(main);
		host.click(R.id.setting_btn_times);
		NumberPickDlgActivity picker = host.waitForActivity(NumberPickDlgActivity.class, 10000);
		TextView range = (TextView) picker.findViewById(R.id.text_label);
		// The label names the range with the maximum first: 180, then 30.
		assertEquals(String.format(picker.getString(R.string.numberEditor_Notice), "180", "30"), range.getText().toString());
		// 29 is one below the minimum, so confirm only turns the label red.
		pick(29);
		host.click(R.id.button_confirm);
		assertEquals(Color.RED, range.getCurrentTextColor());
		// 181 is one above the maximum, so the picker stays open.
		pick(181);
		host.click(R.id.button_confirm);
		assertTrue(host.current() instanceof NumberPickDlgActivity);
		// Cancel leaves the timeout at 30.
		host.click(R.id.button_cancel);
		host.waitFor("the settings", 10000, () -> host.current() instanceof TabTraderPhoneActivity);
		assertTrue(Host.texts(main).contains("DQ timeout (30-180 s)\n30\n"));
	}

	@Test
	public void sharesTheAppWithTheServersRegisterLink() {
		TabTraderPhoneActivity main = host.login();
		openSettings(main);
		host.clickText(main.getString(R.string.ShareTraderTo));
		host.step();
		// The chooser is the first intent recorded in host.elsewhere.
		Intent chooser = host.elsewhere.get(0);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(main.getString(R.string.ShareTraderTo), chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The shared text must end with the server's register link for the account.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT),
				share.getStringExtra(Intent.EXTRA_TEXT).endsWith("\nhttp://localhost/register?accountId=a0000000-0000-4000-8000-000000000001"));
	}

	@Test
	public void orderScreenKeepsAnInstrumentsDefaultLotAndMovePipsForTheNextLogin() {
		TabTraderPhoneActivity main = host.login();
		host.waitFor("the quotes", 10000, () -> Host.texts(main).contains("EURUSD"));
		host.clickText("EURUSD");
		host.waitForActivity(NewOrderActivity.class, 10000);
		host.click(R.id.button_order_volumeSet);
		host.waitForActivity(NumberPickDlgActivity.class, 10000);
		// EURUSD's lot is set to 2.50 and kept by checkbox2, and its move pips to 3, kept by
		// checkbox3.
		pick("2.50");
		host.click(R.id.button_confirm);
		host.waitForActivity(NewOrderActivity.class, 10000);
		host.click(R.id.checkbox2);	// keep the lot
		host.click(R.id.button_order_MovePips);
		host.waitForActivity(NumberPickDlgActivity.class, 10000);
		pick("3");
		host.click(R.id.button_confirm);
		host.waitForActivity(NewOrderActivity.class, 10000);
		host.click(R.id.checkbox3);	// keep the move pips
		host.click(R.id.button_headback);

		host.waitForActivity(TabTraderPhoneActivity.class, 10000);
		host.clickText("USDJPY");
		NewOrderActivity other = host.waitForActivity(NewOrderActivity.class, 10000);
		// The kept lot belongs to EURUSD only, so USDJPY's keep box is off.
		assertFalse(((CheckBox) other.findViewById(R.id.checkbox2)).isChecked());
		host.click(R.id.button_headback);
		host.waitForActivity(TabTraderPhoneActivity.class, 10000);
		logOutAndIn();
		host.waitFor("the quotes", 10000, () -> Host.texts(host.current()).contains("EURUSD"));
		host.clickText("EURUSD");
		NewOrderActivity order = host.waitForActivity(NewOrderActivity.class, 10000);
		// After the new login, EURUSD's order screen shows the kept lot 2.50 and move pips 3, with
		// both keep boxes ticked.
		assertEquals("2.50", ((TextView) order.findViewById(R.id.button_order_volumeSet).findViewById(R.id.detailButton_text2)).getText().toString());
		assertEquals("3", ((TextView) order.findViewById(R.id.button_order_MovePips).findViewById(R.id.detailButton_text2)).getText().toString());
		assertTrue(((CheckBox) order.findViewById(R.id.checkbox2)).isChecked());
		assertTrue(((CheckBox) order.findViewById(R.id.checkbox3)).isChecked());
	}

	/** Taps a settings row, picks an option in its dialog and confirms. */
	private void choose(int row, int title, int option) {
		host.click(row);
		AlertDialog dialog = (AlertDialog) host.dialog();
		// The row must have opened the dialog with its own title before the option is tapped.
		assertTrue(Host.texts(host.front()).contains(host.current().getString(title)));
		host.clickText(host.current().getString(option));
		// The positive button confirms the tapped option.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.step();
	}

	/** Turns the picker's digit wheels to the value. */
	private void pick(int value) {
		// An integer has no decimal part, so every visible decimal wheel is set to 0.
		pick(Integer.toString(value));
	}

	/** Turns the picker's digit wheels to the value: whole digits from the right, decimals from the left. */
	private void pick(String value) {
		int[] whole = { R.id.numberPicker0, R.id.numberPicker1, R.id.numberPicker2, R.id.numberPicker3, R.id.numberPicker4,
				R.id.numberPicker5 };
		int[] decimals = { R.id.numberPicker10, R.id.numberPicker11, R.id.numberPicker12, R.id.numberPicker13,
				R.id.numberPicker14, R.id.numberPicker15 };
		// A value without a point splits into one part, so the decimal loop sets only zeros.
		String[] parts = value.split("\\.");
		Activity picker = host.current();
		int n = parts[0].length();
		// Wheels run from the highest index down, and n counts down through the whole digits, so
		// the highest visible wheel takes the units. For "60" on wheels 0 to 2, wheel 2 gets 0,
		// wheel 1 gets 6 and wheel 0 gets 0. Hidden wheels take no digit, and digits beyond the
		// visible wheels are dropped.
		for (int i = whole.length - 1; i >= 0; i--) {
			NumberPicker digit = (NumberPicker) picker.findViewById(whole[i]);
			if (digit.getVisibility() == View.VISIBLE)
				digit.setValue(--n >= 0 ? parts[0].charAt(n) - '0' : 0);
		}
		// Decimal wheels run upward, and d counts the decimal digits used, so "2.50" on two
		// visible decimal wheels gives 5 then 0; missing digits give 0.
		for (int i = 0, d = 0; i < decimals.length; i++) {
			NumberPicker digit = (NumberPicker) picker.findViewById(decimals[i]);
			if (digit.getVisibility() == View.VISIBLE)
				digit.setValue(parts.length > 1 && d < parts[1].length() ? parts[1].charAt(d++) - '0' : 0);
		}
		// Lets the picker take the values before the caller confirms.
		host.step();
	}

	/** Types the old PIN and the new one twice, then submits. */
	private void changePin(String old, String new1, String new2) {
		host.type(R.id.edit_pwold, old);
		host.type(R.id.edit_pwnew1, new1);
		host.type(R.id.edit_pwnew2, new2);
		// The PIN screen submits with button_submit, while changePassword uses button_right on the
		// same three fields.
		host.click(R.id.button_submit);
	}

	/** Types the old password and the new one twice, then confirms. */
	private void changePassword(String old, String new1, String new2) {
		host.type(R.id.edit_pwold, old);
		host.type(R.id.edit_pwnew1, new1);
		host.type(R.id.edit_pwnew2, new2);
		host.click(R.id.button_right);
	}

	/** Opens the settings tab from the sliding menu. */
	private void openSettings(TabTraderPhoneActivity main) {
		host.openTab(main.getString(R.string.Setup));
		// The tab counts as open only once its Change password row shows.
		host.waitFor("the settings tab", 10000,
				() -> Host.texts(main).contains(main.getString(R.string.ChangePassword)));
	}

	/** Logs out from the menu and logs the demo user in again. */
	private TabTraderPhoneActivity logOutAndIn() {
		// Works from whatever screen is current, and returns the main screen of the new login.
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

	/**
	 * Returns the ViewGroup that directly holds a TextView whose text equals the given text
	 * exactly, searching depth first; the first match wins, and null means there is none.
	 */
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
		// Presses the point returned by xy for the row at index from.
		activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, xy(list.getChildAt(from))[1], 0));
		// Holding past the long-press timeout, plus 500 ms, lets the list pick up the row before
		// it moves.
		host.run(ViewConfiguration.getLongPressTimeout() + 500);
		// The target row's middle is measured after the pick-up.
		float y = xy(list.getChildAt(to))[1];
		// The move and the up share the down time, so the list treats the three events as one
		// gesture.
		activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		host.step();
	}

	/** The middle of the view's left half, in window coordinates. */
	private static float[] xy(View v) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		// A view at (0, 200) in the window that is 400 by 100 gives (100, 250).
		return new float[] { at[0] + v.getWidth() / 4f, at[1] + v.getHeight() / 2f };
	}
}
