package com.lorlelin.trader.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.zenviro.trader.R;
import com.zenviro.trader.activity.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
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
	public void startReachesTheLoginScreen() {
		LoginActivity login = host.waitForActivity(LoginActivity.class, 30000);
		assertTrue(login.findViewById(R.id.username_edit) instanceof EditText);
		assertTrue(login.findViewById(R.id.password_edit) instanceof EditText);
		assertTrue(login.findViewById(R.id.signin_button).isShown());
		System.out.println(Host.texts(login));
	}
}
