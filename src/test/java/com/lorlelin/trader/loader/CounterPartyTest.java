package com.lorlelin.trader.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.zenviro.trader.R;
import com.zenviro.trader.activity.NewOrderActivity;
import com.zenviro.trader.activity.TabTraderPhoneActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sign a counterparty agreement, and trade through the counterparty's connection. */
@RunWith(RobolectricTestRunner.class)
public class CounterPartyTest {
	private Host host;
	private TradingSteps user;

	@Before
	public void start() throws Exception {
		host = new Host();
		user = new TradingSteps(host);
		// Every test starts logged in on the main screen.
		host.login();
	}

	@After
	public void stop() {
		host.close();
	}

	@Test
	public void signingTheAgreementOpensTradingThroughTheCounterparty() {
		TabTraderPhoneActivity main = host.waitForActivity(TabTraderPhoneActivity.class, 10000);
		// Before the agreement is signed, this opens the agreement dialog instead of an order
		// screen.
		user.openOrderOrDialog("EURGBP");
		host.waitFor("the agreement", 10000, () -> host.dialog() != null);
		user.press(R.string.Ok);
		String allowed = main.getString(R.string.AllowTrade);
		host.waitFor("trading allowed", 10000, () -> allowed.equals(user.toast()));
		assertTrue(host.server.model().counterPartySigned("demo"));
		NewOrderActivity order = user.openOrder("EURGBP");
		user.submitAndConfirm();
		user.waitForResult(order, R.string.ExecutedPhase);
		assertEquals(1, host.server.model().counterPartyPlacements("demo"));
		assertTrue(host.server.model().positions("demo").get(0).startsWith("EURGBP buy 1.00 at "));
	}

	@Test
	public void declinedAgreementKeepsTheInstrumentClosed() throws Exception {
		user.openOrderOrDialog("EURGBP");
		host.waitFor("the agreement", 10000, () -> host.dialog() != null);
		String url = shadowOf((WebView) host.front().findViewById(R.id.webview_agree)).getLastLoadedUrl();
		assertEquals("http://localhost:4580/counterparty/lienceeng.htm", url);
		assertTrue(Host.texts(host.front()).contains(url));	// its link
		String page = Host.pageText(url);	// what the dialog's WebView, which Robolectric doesn't run, gets there
		assertTrue(page, page.contains("Partner Bank trading agreement") && page.contains("Orders in EURGBP"));
		user.press(R.string.Cancel);
		host.run(500);
		assertFalse(host.server.model().counterPartySigned("demo"));
		user.openOrderOrDialog("EURGBP");
		host.waitFor("the agreement again", 10000, () -> host.dialog() != null && host.dialog().isShowing());
		// A declined agreement keeps asking each time: the dialog shows again and no order screen
		// opens.
		assertTrue(host.current() instanceof TabTraderPhoneActivity);
	}
}
