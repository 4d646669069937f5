/*
 * Drives the report tab through Host under Robolectric: each test logs in, opens the Report tab
 * and keeps the tab's content view as form, whose date buttons and submit button it works.
 * Submitting shows a dialog fragment holding a WebView. The tests read the address that WebView
 * was last asked to load and, since Robolectric's WebView fetches nothing, fetch it themselves
 * with Host.pageText to check the ledger lines. Host.close in the teardown stops the activities,
 * services, server and app threads.
 */
package com.lorlelin.trader.loader;

import static com.lorlelin.trader.loader.FundsScreens.click;
import static com.lorlelin.trader.loader.FundsScreens.dialogView;
import static com.lorlelin.trader.loader.FundsScreens.tabView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.zenviro.trader.R;
import com.zenviro.trader.activity.TabTraderPhoneActivity;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Statements and ledger reports, from the report tab. The app must open the report address
 * for the account, dates and report type; the HTTP stand-in builds the page from the trade
 * stand-in's records.
 */
@RunWith(RobolectricTestRunner.class)
public class FundsReportTest {
	/**
	 * Compared verbatim against the accountId and userId parameters of each loaded report address.
	 */
	private static final String ACCOUNT = "a0000000-0000-4000-8000-000000000001";
	private static final String USER = "0b6f2a3e-1111-4c2d-9e8f-000000000001";

	private Host host;
	private TabTraderPhoneActivity main;
	/**
	 * The report tab's content view; it goes stale once another tab opens, so transfer() looks it
	 * up again.
	 */
	private View form;

	@Before
	public void start() throws Exception {
		host = new Host();
		main = host.login();
		host.openTab("Report");
		// tabView returns whatever fragment sits in the content frame at that moment, so this
		// waits for the Ledger choice first.
		host.waitFor("the report form", 10000, () -> Host.texts(main).contains("Ledger"));
		form = tabView(host, main);
	}

	@After
	public void stop() {
		host.close();
	}

	@Test
	public void ledgerOfTheDayShowsATransferMadeThatDay() throws Exception {
		transfer("PEER001", "Mr. Chan", "1234.56");
		// Both date buttons start at today in yyyy-MM-dd, the same form used for tradeDayBegin and
		// tradeDayEnd.
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
		assertEquals(today, date(R.id.btn_set1));
		assertEquals(today, date(R.id.btn_set2));
		host.clickText("Ledger");
		click(host, form, R.id.button_submit);
		assertEquals("Ledger", ((TextView) page().findViewById(R.id.text_title)).getText().toString());
		String url = loadedUrl();
		// Whole-string comparison, so parameter order and the fixed language and companyPath
		// values all matter.
		assertEquals("http://localhost:4580/report?accountId=" + ACCOUNT + "&tradeDayBegin=" + today + "&tradeDayEnd=" + today
				+ "&language=ENG&reportType=Ledger&userId=" + USER + "&companyPath=DEMO", url);
		String ledger = Host.pageText(url);
		// The transfer comes off the opening balance: 100000.00 - 1234.56 = 98765.44, shown as the
		// running and the closing balance.
		assertTrue(ledger, ledger.contains("Opening balance 100000.00"));
		assertTrue(ledger, ledger.contains("Transfer to PEER001 -1234.56 98765.44"));
		assertTrue(ledger, ledger.contains("Closing balance 98765.44"));
		// Polls, stepping the host, until the server has logged something, then expects exactly
		// one entry.
		host.waitFor("the log at the stand-in", 10000, () -> !host.server.model().logs().isEmpty());
		assertEquals(List.of("Ledger: Ledger: Account=Demo Account, Date=" + today + " "), host.server.model().logs());

		click(host, page(), R.id.button_headback);
		LocalDate yesterday = LocalDate.now().minusDays(1);
		// Only the start is picked; DatePicker months count from 0, hence getMonthValue() - 1. The
		// check below expects the end to follow the start to the same day.
		pick(R.id.btn_set1, yesterday.getYear(), yesterday.getMonthValue() - 1, yesterday.getDayOfMonth());
		click(host, form, R.id.button_submit);
		url = loadedUrl();
		assertTrue(url, url.contains("&tradeDayBegin=" + yesterday + "&tradeDayEnd=" + yesterday + "&"));
		ledger = Host.pageText(url);
		// Yesterday's ledger predates the transfer, so it has no PEER001 line and closes at
		// 100000.00.
		assertFalse(ledger, ledger.contains("PEER001"));
		assertTrue(ledger, ledger.contains("Closing balance 100000.00"));
	}

	@Test
	public void reportDatesStayInOrderAndNotAfterToday() {
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
		host.clickText("Month");
		// Month mode: month 1 is February, and picking a start moves the end to that month's last
		// day, the 29th as 2024 is a leap year.
		pick(R.id.btn_set1, 2024, 1, 10);
		assertEquals("2024-02-10", date(R.id.btn_set1));
		assertEquals("the month's end", "2024-02-29", date(R.id.btn_set2));
		// An end before the start is not taken; the end becomes the start.
		pick(R.id.btn_set2, 2024, 1, 5);
		assertEquals("not before the start", "2024-02-10", date(R.id.btn_set2));
		pick(R.id.btn_set2, 2025, 1, 15);
		assertEquals("the same month a year on", "2024-02-29", date(R.id.btn_set2));
		// Week keeps the start and sets the end to its week's Sunday: 2024-02-10 is a Saturday, so
		// 2024-02-11.
		host.clickText("Week");
		assertEquals("the week's Sunday", "2024-02-11", date(R.id.btn_set2));
		// A start in 2999 is capped at today, and the end then cannot pass today either.
		pick(R.id.btn_set1, 2999, 0, 1);
		assertEquals("not after today", today, date(R.id.btn_set1));
		assertEquals(today, date(R.id.btn_set2));
		host.clickText("Day");
		pick(R.id.btn_set1, 2024, 1, 10);
		click(host, form, R.id.button_submit);
		// Statement rather than Ledger, as the Ledger choice was not tapped in this test.
		assertEquals("Statement", ((TextView) page().findViewById(R.id.text_title)).getText().toString());
		assertEquals("http://localhost:4580/report?accountId=" + ACCOUNT + "&tradeDayBegin=2024-02-10&tradeDayEnd=2024-02-10"
				+ "&language=ENG&reportType=Statement&userId=" + USER + "&companyPath=DEMO", loadedUrl());
	}

	/** Sends money to another account from the deposit tab, then comes back to the report form. */
	private void transfer(String target, String name, String amount) {
		// Leaves for the deposit tab, hence the report form is reopened and looked up again below.
		FundsScreens.transfer(host, main, target, name, amount);
		host.openTab("Report");
		host.waitFor("the report form", 10000, () -> Host.texts(main).contains("Ledger"));
		form = tabView(host, main);
	}

	private String date(int button) {
		return ((Button) form.findViewById(button)).getText().toString();
	}

	/** Opens the date picker of a date button and sets a date (month from 0). */
	private void pick(int button, int year, int month, int day) {
		click(host, form, button);
		// host.dialog() returns the latest dialog still showing, which right after the tap is the
		// picker.
		DatePickerDialog picker = (DatePickerDialog) host.dialog();
		picker.updateDate(year, month, day);
		// Pressing OK hands the date to the dialog's listener; updateDate alone only moves the
		// picker.
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the looper so the dialog's dismissal and the app's button update finish before the
		// label is read.
		host.step();
	}

	private View page() {
		return dialogView(host, main, "ReportShowDialogFragment");
	}

	private String loadedUrl() {
		WebView web = page().findViewById(R.id.webview_report);
		// Polls, stepping the host, until the shadow WebView records a load; null means none has
		// been asked for yet.
		host.waitFor("the report page", 10000, () -> shadowOf(web).getLastLoadedUrl() != null);
		return shadowOf(web).getLastLoadedUrl();
	}
}
