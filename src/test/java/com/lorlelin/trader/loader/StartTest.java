/*
 * Two Robolectric tests each get a fresh Host before and have it closed after. Each waits up to 30
 * seconds for the login screen. One checks the login screen's fields and label. The other expects
 * a sign-in with a typed user name but no password to leave the app on that screen, with the
 * server's model showing no failed login and no login for demo.
 */
package com.lorlelin.trader.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.zenviro.trader.R;
import com.zenviro.trader.activity.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: LoadActivity hands over to MainActivity, whose checks open the login screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private Host host;

	@Before
	public void start() throws Exception {
		host = new Host();
	}

	/**
	 * Runs after each test, failed or not, so every Host made in start is closed.
	 */
	@After
	public void stop() {
		host.close();
	}

	@Test
	public void startReachesTheLoginScreen() {
		LoginActivity login = host.waitForActivity(LoginActivity.class, 30000);
		assertTrue(login.findViewById(R.id.username_edit) instanceof EditText);
		assertTrue(login.findViewById(R.id.password_edit) instanceof EditText);
		assertTrue(login.findViewById(R.id.signin_button).isShown());
		assertTrue(Host.texts(login).contains(login.getString(R.string.login_label_password)));
	}

	@Test
	public void signingInWithAnEmptyPasswordSendsNothing() {
		host.waitForActivity(LoginActivity.class, 30000);
		host.type(R.id.username_edit, "demo");
		host.click(R.id.signin_button);
		// Gives the app a second to act on the click before the assertions look at where it ended
		// up.
		host.run(1000);
		assertTrue(host.current() instanceof LoginActivity);
		assertEquals(0, host.server.model().failedLogins("demo"));
		assertFalse(host.server.model().isLoggedIn("demo"));
	}
}
