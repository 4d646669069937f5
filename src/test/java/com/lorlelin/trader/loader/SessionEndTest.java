/*
 * Covers the ways a session ends: exit from the main or login screen, kick-out by a second login,
 * lost network or server connection, and idle or background timeout. A real System.exit would end
 * the test JVM, so start installs NoExit, which records the exit status and throws.
 * assertEndsTheProcess runs a step, expects that throw and then checks the status and
 * MainActivity's exit intent. loginElsewhere opens a second SSL connection to the server's port
 * and logs the same user in with a framed XML request. stop closes the app, the second socket if
 * there is one, and removes NoExit.
 */
package com.lorlelin.trader.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Permission;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import com.zenviro.trader.MainActivity;
import com.zenviro.trader.R;
import com.zenviro.trader.activity.AlertReLoginActivity;
import com.zenviro.trader.activity.LoginActivity;
import com.zenviro.trader.activity.TabTraderPhoneActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Exit the app, log in again after a kick-out or a lost connection, automatic logout. */
@RunWith(RobolectricTestRunner.class)
public class SessionEndTest {
	private Host host;
	/**
	 * Fresh for each test; status stays null until the app asks to exit.
	 */
	private NoExit noExit;
	/**
	 * Set only by loginElsewhere; stop closes it.
	 */
	private SSLSocket otherDevice;

	@Before
	public void start() throws Exception {
		noExit = new NoExit();
		// Installed before the Host is built, so an exit requested while the app starts is also
		// caught.
		System.setSecurityManager(noExit);
		host = new Host();
	}

	@After
	public void stop() throws Exception {
		host.close();
		if (otherDevice != null)
			otherDevice.close();
		// Removing the manager succeeds because NoExit allows every permission check.
		System.setSecurityManager(null);
	}

	@Test
	public void exitConfirmedOnTheMainScreenLogsOutAndEndsTheProcess() {
		TabTraderPhoneActivity main = host.login();
		host.pressBack();
		assertTrue(Host.texts(host.front()).contains(main.getString(R.string.AreYouSoureToExit)));
		assertFalse(main.isFinishing());
		// On this exit dialog the negative button carries the confirm label.
		AlertDialog dialog = (AlertDialog) host.dialog();
		assertEquals(main.getString(R.string.PlacingConfrimation_Confirm),
				dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The exit comes on a later step, so the wait is given a condition that never holds; the
		// step should end with NoExit's SecurityException, not with a timeout.
		assertEndsTheProcess(() -> host.waitFor("the exit", 10000, () -> false));
		// The app logs out at the server before ending, and finishes the main screen.
		assertTrue(host.server.model().isLoggedOut("demo"));
		assertTrue(main.isFinishing());
	}

	@Test
	public void backWithTheMenuOpenOrAnExitCancelledKeepsTheSession() {
		TabTraderPhoneActivity main = host.login();
		shadowOf(main).clickMenuItem(android.R.id.home);
		host.step();
		// With the menu open, the first back only closes it and shows no exit dialog.
		host.pressBack();
		assertFalse(main.getSlidingMenu().isMenuShowing());
		assertEquals(null, host.dialog());
		host.pressBack();
		((AlertDialog) host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();	// Cancel
		// Gives any delayed exit a second to happen.
		host.run(1000);
		assertEquals(main, host.current());
		assertFalse(main.isFinishing());
		assertTrue(host.server.model().isLoggedIn("demo"));
		// null means the app never called System.exit.
		assertEquals(null, noExit.status);
	}

	@Test
	public void backTwiceWithinTwoSecondsOnTheLoginScreenEndsTheProcess() {
		LoginActivity login = host.waitForActivity(LoginActivity.class, 30000);
		String again = login.getString(R.string.str_for_exit);
		host.pressBack();
		assertTrue(ShadowToast.showedToast(again));
		// 2.5 s passes, more than the two-second window, so the next back counts as a first press
		// again.
		host.run(2500);
		// Clears the recorded toasts so the next check sees only the new warning.
		ShadowToast.reset();
		host.pressBack();	// too late for the first: only the warning again
		assertTrue(ShadowToast.showedToast(again));
		assertEquals(null, noExit.status);
		// This third press comes within two seconds of the second, so it ends the process.
		assertEndsTheProcess(host::pressBack);
	}

	@Test
	public void kickedOutByALoginElsewhereTheUserLogsInAgain() throws Exception {
		host.login();
		loginElsewhere("demo", "demo");
		AlertReLoginActivity relogin = host.waitForActivity(AlertReLoginActivity.class, 10000);
		// The second login kicked the app's session out once.
		assertEquals(1, host.server.model().kickouts("demo"));
		host.click(R.id.button_confirm);
		host.waitForActivity(LoginActivity.class, 10000);
		assertTrue(relogin.isFinishing());
		// The new login in turn kicks out the other device's session, hence the count of two
		// below.
		TabTraderPhoneActivity main = host.login();
		host.server.pushTick("EURUSD", "1.23456", "1.23470");
		host.waitFor("prices on the new session", 10000, () -> Host.texts(main).contains("1.234"));	// the timer moves it on
		assertEquals(2, host.server.model().kickouts("demo"));	// the other device's session
	}

	@Test
	public void lostNetworkOrConnectionLeadsToTheReloginScreen() {
		host.login();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));	// Android: the network is gone
		AlertReLoginActivity relogin = host.waitForActivity(AlertReLoginActivity.class, 10000);
		assertTrue(Host.texts(relogin).contains(relogin.getString(R.string.login_status_network_or_connection_error)));
		host.click(R.id.button_confirm);
		host.login();
		// The second case cuts the connection from the server side while the network stays up.
		host.server.dropConnections();
		host.waitForActivity(AlertReLoginActivity.class, 10000);
		host.click(R.id.button_confirm);
		host.login();
	}

	@Test
	public void idleForTheLoginSettingsTimeoutLogsOutCountingFromTheLastTouch() {
		host.server.model().setIdleTimeout("demo", 1);	// minutes, the shortest the login settings carry
		TabTraderPhoneActivity main = host.login();
		// 40 s of the one-minute timeout pass before the screen is touched.
		host.run(40000);
		long touched = System.currentTimeMillis();
		long at = SystemClock.uptimeMillis();
		// A down followed by a cancel counts as a touch without tapping anything.
		main.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 10, 10, 0));
		main.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_CANCEL, 10, 10, 0));
		AlertReLoginActivity relogin = host.waitForActivity(AlertReLoginActivity.class, 90000);
		// At least 60 s passed since the touch; had the timer counted from login, the prompt would
		// have come about 20 s after the touch (60 − 40), so the touch restarted it.
		assertTrue(System.currentTimeMillis() - touched >= 60000);
		assertTrue(Host.texts(relogin).contains(relogin.getString(R.string.Prompt_TraderIdleTimeout)));
		host.waitFor("Logout at the stand-in", 10000, () -> host.server.model().isLoggedOut("demo"));
		host.click(R.id.button_confirm);
		host.waitForActivity(LoginActivity.class, 10000);
	}

	@Test
	public void leftInTheBackgroundPastTheTimeoutTheUserSignsInAgain() {
		host.server.model().setIdleTimeout("demo", 1);
		TabTraderPhoneActivity main = host.login();
		host.pressHome();
		// 61 s away is past the one-minute timeout, so the prompt is already shown on return.
		host.advanceClock(61000);
		host.returnToApp();
		assertTrue(Host.texts(host.front()).contains(main.getString(R.string.Prompt_TraderIdleTimeout)));
		host.waitFor("Logout at the stand-in", 10000, () -> host.server.model().isLoggedOut("demo"));
		((AlertDialog) host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();	// Sign in
		host.waitForActivity(LoginActivity.class, 10000);
		host.login();
	}

	@Test
	public void returningInTimeKeepsTheSessionWhileExitAfterTheTimeoutEndsTheProcess() {
		host.server.model().setIdleTimeout("demo", 1);
		TabTraderPhoneActivity main = host.login();
		host.pressHome();
		host.advanceClock(30000);
		host.returnToApp();
		// 30 s away is within the minute; back in front, another 40 s passes (70 s since leaving),
		// and still no prompt comes, so the session and screen stay.
		host.advanceClock(40000);
		assertEquals(null, host.dialog());
		assertEquals(main, host.current());
		assertTrue(host.server.model().isLoggedIn("demo"));

		host.pressHome();
		// This time 61 s away exceeds the minute.
		host.advanceClock(61000);
		host.returnToApp();
		AlertDialog timeout = (AlertDialog) host.dialog();
		// On the timeout dialog the negative button is Exit.
		assertEquals(main.getString(R.string.Exit), timeout.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		assertEndsTheProcess(() -> {
			timeout.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			host.step();
		});
	}

	/** Runs the step in which the app asks to end the process; the exit is refused and recorded. */
	private void assertEndsTheProcess(Runnable step) {
		try {
			step.run();
			// fail throws an AssertionError, which the catch below does not take, so a step that
			// never exits fails the test.
			fail("no exit");
		} catch (SecurityException expected) {
		}
		// The app exits with status 0.
		assertEquals(Integer.valueOf(0), noExit.status);
		// Before exiting, the app starts MainActivity; the shadow application recorded that
		// intent, and peeking reads it without consuming it.
		Intent last = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		assertNotNull(last);
		assertEquals(MainActivity.class.getName(), last.getComponent().getClassName());
		assertEquals(0, last.getIntExtra("KeyFlag", -1));	// MainActivity's way out
	}

	/** Another copy of the app logs in as the same user over the wire. */
	private void loginElsewhere(String user, String password) throws Exception {
		otherDevice = (SSLSocket) SSLSocketFactory.getDefault().createSocket("localhost", host.server.port());
		byte[] body = ("<Request><InvokeId>other-1</InvokeId><Method>Login</Method><Arguments><LoginID>" + user
				+ "</LoginID><Password>" + password + "</Password></Arguments></Request>").getBytes(StandardCharsets.UTF_8);
		// The frame is a 6-byte header followed by the body; bytes 0 and 1 stay zero.
		byte[] frame = new byte[6 + body.length];
		// Bytes 2 to 5 hold the body length, least significant byte first, so a 300-byte body
		// gives 44, 1, 0, 0.
		for (int i = 0; i < 4; i++)
			frame[2 + i] = (byte) (body.length >>> (8 * i));
		System.arraycopy(body, 0, frame, 6, body.length);
		OutputStream out = otherDevice.getOutputStream();
		out.write(frame);
		out.flush();
		DataInputStream in = new DataInputStream(otherDevice.getInputStream());
		byte[] head = new byte[6];
		in.readFully(head);
		// The reply length is rebuilt from header bytes 2, 3 and 4 in the same low-first order, so
		// 44, 1, 0 gives 300.
		byte[] reply = new byte[(head[2] & 0xff) | (head[3] & 0xff) << 8 | (head[4] & 0xff) << 16];
		in.readFully(reply);
		// A session id in the reply shows that the second login was accepted.
		assertTrue(new String(reply, StandardCharsets.UTF_8).contains("<SessionId>"));
	}

	/** Stands between the app and System.exit, which would end the test JVM: records the status and refuses. */
	private static final class NoExit extends SecurityManager {
		/**
		 * volatile, so a status written on another thread is seen by the test thread.
		 */
		volatile Integer status;

		/**
		 * Both checkPermission overrides allow everything, so this manager refuses only exit, and
		 * stop can remove it again.
		 */
		@Override
		public void checkPermission(Permission perm) {
		}

		@Override
		public void checkPermission(Permission perm, Object context) {
		}

		@Override
		public void checkExit(int status) {
			// The status is recorded before the throw, so it survives the refused call.
			this.status = status;
			throw new SecurityException("System.exit(" + status + ")");
		}
	}
}
