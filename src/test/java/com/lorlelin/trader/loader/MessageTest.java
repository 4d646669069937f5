/*
 * Runs the message features for the user "news" under Robolectric, on a fresh Host per test.
 * signIn waits for the new-message prompt, openMessages dismisses it and opens the message tab,
 * and open taps a title and waits until ListMessageShow shows that message on its pager. page
 * picks the pager child holding the current message, because the pager also keeps neighbouring
 * pages as children. Tests then check the server model: messages("NEWS001") lists titles with a
 * leading "*" on unread ones, along with balances and transfers.
 */
package com.lorlelin.trader.loader;

import static com.lorlelin.trader.loader.FundsScreens.transfer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.zenviro.trader.R;
import com.zenviro.trader.activity.ListMessageShow;
import com.zenviro.trader.activity.TabTraderPhoneActivity;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Unread message prompt, read and delete messages, accept or decline a transfer, for
 * the stand-in's user "news" (account NEWS001), whose messages are, newest first: a transfer of
 * 200.00 its sender took back, a transfer of 500.00 from MULTI001, "Holiday hours" and the read
 * "Welcome"; and a transfer the demo user makes to it in the app.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageTest {
	private Host host;
	/**
	 * The main screen of the last sign-in; helpers and tests use it for strings and for the texts
	 * of the message list.
	 */
	private TabTraderPhoneActivity main;

	@Before
	public void start() throws Exception {
		host = new Host();
	}

	@After
	public void stop() {
		host.close();
	}

	private void signIn() {
		host.signIn("news", "news");
		main = host.waitForActivity(TabTraderPhoneActivity.class, 30000);
		// The prompt shows up on its own after login, and later steps depend on its buttons being
		// present.
		host.waitFor("the new-message prompt", 10000, () -> AccountJobs.dialogShows(main.getString(R.string.NewMessage)));
	}

	/** Signs in, closes the prompt and opens the message tab. */
	private void openMessages() {
		signIn();
		host.clickText(main.getString(R.string.Cancel));
		host.openTab(main.getString(R.string.MessageWindowTitile));
		// "Welcome" is the oldest message, so seeing it means the list has loaded.
		host.waitFor("the messages", 10000, () -> Host.texts(main).contains("Welcome"));
	}

	private ListMessageShow open(String title) {
		host.clickText(title);
		// Waits first for the activity and then for the current page to show the title, since the
		// pager's content may lag behind the activity.
		ListMessageShow show = host.waitForActivity(ListMessageShow.class, 10000);
		host.waitFor("the message " + title, 10000, () -> Host.texts(page(show)).contains(title));
		return show;
	}

	/** The page the message screen shows now: the pager's current message. */
	private static View page(ListMessageShow show) {
		// Finds the adapter's title for the current item, then the child whose title view shows
		// it; children without a title view are skipped, and no match throws AssertionError.
		ViewPager pager = (ViewPager) show.findViewById(R.id.msgpager);
		String title = ((ListMessageShow.MyPageAdapter) pager.getAdapter()).getChatMessage(pager.getCurrentItem()).getTitle();
		for (int i = 0; i < pager.getChildCount(); i++) {
			View child = pager.getChildAt(i);
			TextView shown = (TextView) child.findViewById(R.id.text_msg_title);
			if (shown != null && title.equals(shown.getText().toString()))
				return child;
		}
		throw new AssertionError("no page for " + title);
	}

	@Test
	public void theUnreadPromptLeadsToTheMessages() {
		signIn();
		// Counts unread titles by their "*" prefix; the prompt text must carry that count as a
		// string.
		long unread = host.server.model().messages("NEWS001").stream().filter(t -> t.startsWith("*")).count();
		assertTrue(AccountJobs.dialogShows(main.getString(R.string.YouHaveMessageUnRead, "" + unread)));
		host.clickText(main.getString(R.string.ClickToReadNew));
		host.waitFor("the message list", 10000,
				() -> Host.texts(main).contains("Holiday hours") && Host.texts(main).contains("Welcome"));
	}

	@Test
	public void aMessageReadIsMarkedAtTheStandInAndOneDeletedIsGone() {
		openMessages();
		ListMessageShow show = open("Holiday hours");
		assertTrue(Host.texts(page(show)).contains("Markets close early on Friday."));
		// A read title is stored without the "*", so this waits for the plain title.
		host.waitFor("the read mark at the stand-in", 10000,
				() -> host.server.model().messages("NEWS001").contains("Holiday hours"));
		AccountJobs.clickInFront(host, R.id.button_headback);
		host.waitForActivity(TabTraderPhoneActivity.class, 10000);
		// A long press brings up the delete confirmation, and Confirm deletes on screen and at the
		// server.
		AccountJobs.longPressText(host, main, "Welcome");
		host.clickText(main.getString(R.string.PlacingConfrimation_Confirm));
		host.waitFor("the message gone", 10000, () -> !Host.texts(main).contains("Welcome"));
		host.waitFor("the message gone at the stand-in", 10000,
				() -> !host.server.model().messages("NEWS001").contains("Welcome"));
		// Four messages minus the deleted "Welcome" leaves 3.
		assertEquals(3, host.server.model().messages("NEWS001").size());
	}

	@Test
	public void cancellingTheDeleteKeepsTheMessage() {
		openMessages();
		AccountJobs.longPressText(host, main, "Welcome");
		host.clickText(main.getString(R.string.Cancel));
		// Gives a delete request one second to go out before checking that none did.
		host.run(1000);
		assertTrue(Host.texts(main).contains("Welcome"));
		assertTrue(host.server.model().messages("NEWS001").contains("Welcome"));
	}

	@Test
	public void pagingToAnUnreadMessageMarksItRead() {
		openMessages();
		ListMessageShow show = open("Welcome");
		// goto_first jumps to the newest message, the MULTI002 transfer.
		AccountJobs.clickInFront(host, R.id.goto_first);
		host.waitFor("the first message", 10000, () -> Host.texts(page(show)).contains("Transfer from MULTI002"));
		host.waitFor("the read mark at the stand-in", 10000,
				() -> host.server.model().messages("NEWS001").contains("Transfer from MULTI002"));
		// Only the page that was shown is marked read; the MULTI001 transfer it skipped keeps its
		// "*".
		assertTrue(host.server.model().messages("NEWS001").contains("*Transfer from MULTI001"));
	}

	@Test
	public void acceptingATransferMadeInTheAppAddsItsMoneyToTheAccount() {
		// The demo user signs in first, sends 321.45 to NEWS001 and logs out through the menu, so
		// that "news" can sign in on the same host.
		TabTraderPhoneActivity demo = host.login();
		transfer(host, demo, "NEWS001", "News Customer", "321.45");
		shadowOf(demo).clickMenuItem(android.R.id.home);
		// Lets the menu opened by the home item show before its "Log out" entry is clicked.
		host.step();
		host.clickText("Log out");
		host.waitFor("Logout at the stand-in", 10000, () -> host.server.model().isLoggedOut("demo"));

		openMessages();
		ListMessageShow show = open("Transfer from DEMO001");
		assertTrue(Host.texts(page(show)).contains("DEMO001 sends you 321.45 USD."));
		page(show).findViewById(R.id.button_accept).performClick();
		String accepted = main.getString(R.string.AccountTransfer_AcceptSuccess);
		host.waitFor("the accepted notice", 10000, () -> accepted.equals(ShadowToast.getTextOfLatestToast()));
		// Worked numbers: NEWS001 goes from 10000.00 to 10000.00 + 321.45 = 10321.45, and DEMO001
		// from 100000.00 to 100000.00 − 321.45 = 99678.55.
		assertEquals("10321.45", host.server.model().balance("NEWS001"));
		assertEquals("99678.55", host.server.model().balance("DEMO001"));
		assertEquals(List.of("DEMO001>NEWS001 321.45 Accepted"), host.server.model().transfers());
		assertFalse(host.server.model().messages("NEWS001").contains("*Transfer from DEMO001"));
		AccountJobs.clickInFront(host, R.id.button_headback);
		host.waitForActivity(TabTraderPhoneActivity.class, 10000);
		// An accepted transfer drops out of the message list once the list screen is back.
		host.waitFor("the list without the transfer", 10000, () -> !Host.texts(main).contains("Transfer from DEMO001"));
		host.openTab(main.getString(R.string.AccountWindowTitle));
		// The account tab shows the new balance with grouping, "10,321.45".
		host.waitFor("the new balance", 10000, () -> Host.texts(main).contains("10,321.45"));
	}

	@Test
	public void aTransferItsSenderTookBackCannotBeAccepted() {
		openMessages();
		ListMessageShow show = open("Transfer from MULTI002");
		page(show).findViewById(R.id.button_accept).performClick();
		String failed = main.getString(R.string.AccountTransfer_OperationFailed);
		host.waitFor("the failure notice", 10000, () -> failed.equals(ShadowToast.getTextOfLatestToast()));
		// The balance stays at 10000.00, yet opening the message has still marked it read.
		assertEquals("10000.00", host.server.model().balance("NEWS001"));
		assertTrue(host.server.model().messages("NEWS001").contains("Transfer from MULTI002"));
	}

	@Test
	public void decliningATransferSendsItsMoneyBack() {
		openMessages();
		ListMessageShow show = open("Transfer from MULTI001");
		page(show).findViewById(R.id.button_decline).performClick();
		String declined = main.getString(R.string.AccountTransfer_DeclineSuccess);
		host.waitFor("the declined notice", 10000, () -> declined.equals(ShadowToast.getTextOfLatestToast()));
		// Declining sends the 500.00 back to MULTI001, and NEWS001 keeps its 10000.00.
		assertEquals("10000.00", host.server.model().balance("MULTI001"));
		assertEquals("10000.00", host.server.model().balance("NEWS001"));
		// The declined transfer's message is gone, and the other three keep their read marks in
		// order, newest first.
		assertEquals(Arrays.asList("*Transfer from MULTI002", "*Holiday hours", "Welcome"),
				host.server.model().messages("NEWS001"));
	}
}
