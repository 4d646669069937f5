/*
 * Robolectric tests of the account tab for several server users: the demo balance, an agent's fans
 * and commission, vouchers by state and a paged ranking. openAccount signs in, opens the account
 * tab and scrolls its list to the end before each test's checks; results are matched against texts
 * on screen and the server's model.
 */
package com.lorlelin.trader.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.zenviro.trader.R;
import com.zenviro.trader.activity.TabTraderPhoneActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Account summary, agent features (fans, vouchers, ranking). */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	private Host host;
	private TabTraderPhoneActivity main;

	@Before
	public void start() throws Exception {
		host = new Host();
	}

	@After
	public void stop() {
		host.close();
	}

	private void openAccount(String user) {
		if (user.equals("demo")) {
			// "demo" uses Host's own login; every other user signs in with its name as the
			// password.
			main = host.login();
		} else {
			host.signIn(user, user);
			main = host.waitForActivity(TabTraderPhoneActivity.class, 30000);
		}
		host.openTab(main.getString(R.string.AccountWindowTitle));
		host.waitFor("the account list", 10000, () -> main.findViewById(R.id.listview_accountState) != null);
		ListView list = (ListView) main.findViewById(R.id.listview_accountState);
		list.setSelection(list.getCount() - 1);	// scrolled down to the rows under the account's
		host.step();
	}

	@Test
	public void theAccountTabShowsTheStandInsBalance() {
		openAccount("demo");
		// Formats like the screen: US grouping and two decimals, so a balance of 12345.6 is looked
		// for as "12,345.60".
		String balance = String.format(java.util.Locale.US, "%,.2f", new java.math.BigDecimal(host.server.model().balance("DEMO001")));
		host.waitFor("the balance", 10000, () -> Host.texts(main).contains(balance));
		host.scrollTo("DEMO001");
		host.scrollTo(main.getString(R.string.AlertLevel0Prompt));
	}

	@Test
	public void anAgentSeesItsFansAndCommission() {
		openAccount("agent");
		host.waitFor("the agent's fans", 10000,
				() -> Host.texts(main).contains(main.getString(R.string.agent_AccountFans_Count, "2", "3")));
		assertTrue(Host.texts(main).contains("120.50"));
		host.click(R.id.layout_myfans);
		host.waitFor("the fans list", 10000, () -> host.dialog() != null && Host.texts(host.front()).contains("Alice"));
		assertTrue(Host.texts(host.front()).contains("Bob"));
		// The agent's fans list holds Alice and Bob but not Carol, who the server keeps out of it.
		assertFalse(Host.texts(host.front()).contains("Carol"));
	}

	@Test
	public void anAgentWithoutFansGetsNoFansList() {
		openAccount("newagent");
		host.waitFor("the agent's fans", 10000,
				() -> Host.texts(main).contains(main.getString(R.string.agent_AccountFans_Count, "0", "0")));
		host.click(R.id.layout_myfans);
		// Half a second is given for a dialog to appear; with no fans none may open.
		host.run(500);
		assertEquals(null, host.dialog());
	}

	/** The amounts the voucher list in front shows, as its rows' last column. */
	private List<String> voucherAmounts() {
		ListView list = (ListView) host.front().findViewById(R.id.listView1);
		List<String> amounts = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
			amounts.add(((TextView) list.getChildAt(i).findViewById(R.id.text3)).getText().toString());
		return amounts;
	}

	@Test
	public void theVouchersAreListedByState() {
		openAccount("agent");
		host.click(R.id.layout_myVoucher);
		host.waitFor("the valid vouchers", 10000, () -> host.dialog() != null && voucherAmounts().equals(Arrays.asList("50")));
		// button2 switches the list to used vouchers and button3 to expired ones.
		AccountJobs.clickInFront(host, R.id.button2);
		host.waitFor("the used vouchers", 10000, () -> voucherAmounts().equals(Arrays.asList("30")));
		// The header's second column becomes the used-time caption while the tab button keeps its
		// own caption.
		assertEquals(main.getString(R.string.agent_Vouchor_UsedTime),
				((TextView) host.front().findViewById(R.id.list_normal_bar).findViewById(R.id.text2)).getText().toString());
		assertEquals("the tab keeps its caption", main.getString(R.string.agent_Vouchor_Used),
				((TextView) host.front().findViewById(R.id.button2)).getText().toString());
		AccountJobs.clickInFront(host, R.id.button3);
		host.waitFor("the expired vouchers", 10000, () -> voucherAmounts().equals(Arrays.asList("20")));
	}

	@Test
	public void theRankingLoadsPageAfterPage() {
		openAccount("agent");
		host.click(R.id.layout_ranklist);
		host.waitFor("the ranking", 10000, () -> host.dialog() != null && host.front().findViewById(R.id.listView1) != null);
		String more = main.getString(R.string.agent_getMore);
		// The ranking starts empty; each tap on the "more" text loads one page, 5 rows, then 3
		// more for 8.
		host.clickText(more);
		ListView list = (ListView) host.front().findViewById(R.id.listView1);
		host.waitFor("the first page", 10000, () -> list.getCount() == 5);
		assertTrue(Host.texts(host.front()).contains("7000.00"));
		// 1500.00 belongs to a later page, so it must not show after the first.
		assertFalse(Host.texts(host.front()).contains("1500.00"));
		host.clickText(more);
		host.waitFor("the second page", 10000, () -> list.getCount() == 8);
		// After the second page the app shows the load-finished toast.
		assertEquals(main.getString(R.string.agent_loadFinish), ShadowToast.getTextOfLatestToast());
	}
}
