/*
 * Robolectric tests of the SMS code step that follows login for the users "sms" and "smsshort".
 * Each test signs in and waits for the code dialog. It then types a code read from the server's
 * model, or one chosen to differ from it, and presses the dialog's buttons through AccountJobs.
 * The model's login state and count of codes issued confirm the outcome.
 */
package com.lorlelin.trader.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.zenviro.trader.R;
import com.zenviro.trader.activity.LoginActivity;
import com.zenviro.trader.activity.TabTraderPhoneActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** SMS verification after login, for the stand-in's users whose login asks for a code. */
@RunWith(RobolectricTestRunner.class)
public class VerificationTest {
	private Host host;

	@Before
	public void start() throws Exception {
		host = new Host();
	}

	@After
	public void stop() {
		host.close();
	}

	/**
	 * This polls for up to 30 s until a dialog is open and the front window holds the code field
	 * edit1.
	 */
	private void waitForCodeDialog() {
		host.waitFor("the verification dialog", 30000,
				() -> host.dialog() != null && host.front().findViewById(R.id.edit1) != null);
	}

	@Test
	public void theCodeTheStandInIssuedOpensTheMainScreen() {
		host.signIn("sms", "sms");
		waitForCodeDialog();
		assertTrue(Host.texts(host.front()).contains(host.current().getString(R.string.Verification_title)));
		AccountJobs.typeInFront(host, R.id.edit1, host.server.model().smsCode("sms"));
		AccountJobs.clickInFront(host, R.id.button2);
		host.waitForActivity(TabTraderPhoneActivity.class, 30000);
		assertTrue(host.server.model().isLoggedIn("sms"));
		// Exactly one code was issued, so logging in did not trigger a resend.
		assertEquals(1, host.server.model().smsCodesIssued("sms"));
	}

	@Test
	public void aWrongCodeIsRefusedAndBackGivesTheLoginScreenAgain() {
		host.signIn("sms", "sms");
		waitForCodeDialog();
		String code = host.server.model().smsCode("sms");
		// The wrong code is always six digits that differ from the issued one: 000000, or 111111
		// when the issued code happens to be 000000.
		String wrong = code.equals("000000") ? "111111" : "000000";
		AccountJobs.typeInFront(host, R.id.edit1, wrong);
		// The field is fetched before the click so that the check below reads the same EditText,
		// which must be emptied after a refused code.
		EditText field = (EditText) host.front().findViewById(R.id.edit1);
		AccountJobs.clickInFront(host, R.id.button2);
		String invalid = host.current().getString(R.string.Verification_invalidate);
		host.waitFor("the invalid-code notice", 10000, () -> AccountJobs.dialogShows(invalid));
		assertEquals("", field.getText().toString());
		assertTrue(host.current() instanceof LoginActivity);
		// The invalid-code notice is closed with Confirm first. Back in the verification dialog
		// then closes it, and the sign-in button becomes usable again on the login screen.
		host.clickText(host.current().getString(R.string.PlacingConfrimation_Confirm));
		AccountJobs.clickInFront(host, R.id.button_headback);
		host.waitFor("the verification dialog closed", 10000, () -> host.dialog() == null);
		host.waitFor("the login button enabled again", 10000,
				() -> host.current().findViewById(R.id.signin_button).isEnabled());
		assertTrue(host.current() instanceof LoginActivity);
	}

	@Test
	public void anExpiredCodeIsRefusedUntilANewOneIsSent() {
		host.signIn("smsshort", "smsshort");
		waitForCodeDialog();
		String first = host.server.model().smsCode("smsshort");
		host.run(6000);	// the stand-in's code for this user lives 5 s
		AccountJobs.typeInFront(host, R.id.edit1, first);
		AccountJobs.clickInFront(host, R.id.button2);
		String expired = host.current().getString(R.string.Verification_expired);
		host.waitFor("the expired-code notice", 10000, () -> AccountJobs.dialogShows(expired));
		host.clickText(host.current().getString(R.string.PlacingConfrimation_Confirm));
		// button1 asks for a new code. The title text shown as a toast signals the resend, and the
		// model then counts two codes issued.
		AccountJobs.clickInFront(host, R.id.button1);
		String sent = host.current().getString(R.string.Verification_title);
		host.waitFor("the new code's notice", 10000, () -> sent.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(2, host.server.model().smsCodesIssued("smsshort"));
		String second = host.server.model().smsCode("smsshort");
		AccountJobs.typeInFront(host, R.id.edit1, second);
		AccountJobs.clickInFront(host, R.id.button2);
		host.waitForActivity(TabTraderPhoneActivity.class, 30000);
		assertFalse(host.server.model().isLoggedOut("smsshort"));
	}
}
