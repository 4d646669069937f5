package com.lorlelin.trader.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.ZoomControls;

import com.zenviro.trader.R;
import com.zenviro.trader.activity.BOOrderActivity;
import com.zenviro.trader.activity.PlaceChartShow;
import com.zenviro.trader.activity.TabChartActivity;
import com.zenviro.trader.activity.TabTraderPhoneActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.format.DateTimeFormatter;
import java.util.List;

import standin.Model;

/**
 * Analyse a chart, full-screen chart. The charts are the page MobileExtension/chart.htm in a
 * WebView, whose script Robolectric doesn't run: the tests check what the app hands the page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPageWebView.class)
public class ChartTest {
	private Host host;

	@Before
	public void start() throws Exception {
		host = new Host();
		// Frames come as the host's clock passes them, not each time one is asked for.
		ShadowChoreographer.setPaused(true);
	}

	@After
	public void stop() {
		host.close();
	}

	@Test
	public void chartTabDrawsTheStandInsBarsOfThePickedInstrumentAndPeriod() throws Exception {
		TabTraderPhoneActivity main = host.login();
		ShadowPageWebView page = openChartTab(main);
		// The first URL the page loads is the app's own chart-page constant.
		assertEquals(TabChartActivity.CHART_URL_ASSERT, page.urls().get(0));
		Model.ChartAnswer first = lastAnswer();
		assertEquals("EURUSD", first.instrument);
		assertEquals("100 sec", first.cycle);	// the first period when the account has binary options
		// EURUSD is drawn with 5 decimals, while XAUUSD is drawn with 2 below.
		assertTrue(lastRefresh(page).contains("{decimals:5, dataCycle:'100 sec',chartType:'HLC'"));

		int before = answers();
		host.click(R.id.button_time);
		tapText("5 Min");
		Model.ChartAnswer fiveMin = waitForNewBars(page, before, "the 5 Min bars");
		assertEquals("EURUSD 5 Min", fiveMin.instrument + " " + fiveMin.cycle);
		assertTrue(lastRefresh(page).contains("{decimals:5, dataCycle:'5 Min',chartType:'HLC'"));
		assertTrue(Host.texts(main).contains("5 Min"));

		before = answers();
		host.click(R.id.button_instrument);
		tapText("XAUUSD");
		Model.ChartAnswer gold = waitForNewBars(page, before, "the XAUUSD bars");
		assertEquals("XAUUSD 5 Min", gold.instrument + " " + gold.cycle);
		assertTrue(lastRefresh(page).contains("{decimals:2, dataCycle:'5 Min',chartType:'HLC'"));

		before = answers();
		host.click(R.id.button_parm);
		tapText("Candlestick");
		host.waitFor("the same bars drawn as candles", 10000, () -> page.calls("html5Chart.refresh").stream()
				.anyMatch(c -> c.startsWith("html5Chart.refresh('',{decimals:2, dataCycle:'5 Min',chartType:'Candle'")));
		assertEquals(before, answers());

		shadowOf(main).clickMenuItem(R.id.menu_updateChart);	// the page loads again and asks anew
		host.waitFor("the page loaded again", 10000, () -> page.urls().stream().filter(TabChartActivity.CHART_URL_ASSERT::equals).count() == 2);
		// The page has loaded again, so the shadow must report the load as finished again before
		// the app asks for bars.
		page.finishPage((WebView) main.findViewById(R.id.webview_chart));
		// Reuses the count from before the chart-type change, which is still the current count, so
		// the wait ends on the reload's answer.
		Model.ChartAnswer again = waitForNewBars(page, before, "new bars");
		assertEquals("XAUUSD 5 Min", again.instrument + " " + again.cycle);
		assertTrue(lastRefresh(page).contains("{decimals:2, dataCycle:'5 Min',chartType:'Candle'"));
	}

	@Test
	public void indicatorParametersAndColourReachTheChart() {
		TabTraderPhoneActivity main = host.login();
		ShadowPageWebView page = openChartTab(main);
		int before = answers();
		host.click(R.id.button_cross);
		host.waitFor("the indicator dialog", 10000, () -> Host.texts(host.front()).contains("Indicator Parameters"));
		View settings = host.front();
		tapText("Moving Average");
		tapText("Bollinger Bands");
		ViewGroup rows = (ViewGroup) settings.findViewById(R.id.layout_mainsetting);
		assertEquals(3, rows.getChildCount());	// Period, Width, the colours
		((EditText) rows.getChildAt(0).findViewById(R.id.edit_number)).setText("30");

		// The colour button of the third row, which holds the colours.
		View colour = rows.getChildAt(2).findViewById(R.id.button1);
		colour.performClick();
		host.step();
		AlertDialog picker = (AlertDialog) host.dialog();
		((SeekBar) find(picker.getWindow().getDecorView(), SeekBar.class)).setProgress(120);	// hue: green
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits until the button's colour is no longer #9c27b0 and then reads the new value, which
		// the refresh call is expected to carry first.
		host.waitFor("the picked colour", 10000, () -> !colourOf(colour).equals("#9c27b0"));
		String picked = colourOf(colour);

		settings.findViewById(R.id.button_headback).performClick();
		host.waitFor("the new indicator on the page", 10000, () -> page.calls("html5Chart.refresh").stream()
				.anyMatch(c -> c.startsWith("html5Chart.refresh('',") && c.contains(
						"indicator1:[['BOLL','Bollinger Bands'],['" + picked + "','#ff9800','#9c27b0'],[30,2]]")));
		assertEquals(before, answers());	// the same bars, drawn again
	}

	@Test
	public void zoomStopsAtItsLimitsAndAPeriodIsAWholeNumber() {
		TabTraderPhoneActivity main = host.login();
		ShadowPageWebView page = openChartTab(main);
		ZoomControls zoom = (ZoomControls) main.findViewById(R.id.zoomControls1);
		View in = zoom.getChildAt(1), out = zoom.getChildAt(0);
		// Each zoom-in doubles the factor (2.0, then 4.0, then 8.0); after the third, zoom-in is
		// disabled.
		for (int i = 0; i < 3; i++)
			in.performClick();
		host.waitFor("three zooms on the page", 10000, () -> page.calls("html5Chart.zoom").size() == 3);
		assertEquals(List.of("html5Chart.zoom('2.0')", "html5Chart.zoom('4.0')", "html5Chart.zoom('8.0')"),
				page.calls("html5Chart.zoom"));
		assertFalse(in.isEnabled());
		// Zooming out halves the factor from 8.0 to 4.0 and enables both buttons again.
		out.performClick();
		host.waitFor("a zoom back", 10000, () -> page.calls("html5Chart.zoom").size() == 4);
		assertEquals("html5Chart.zoom('4.0')", page.calls("html5Chart.zoom").get(3));
		assertTrue(in.isEnabled() && out.isEnabled());

		host.click(R.id.button_cross);
		host.waitFor("the indicator dialog", 10000, () -> Host.texts(host.front()).contains("Indicator Parameters"));
		View settings = host.front();
		ViewGroup rows = (ViewGroup) settings.findViewById(R.id.layout_mainsetting);
		((EditText) rows.getChildAt(0).findViewById(R.id.edit_number)).setText("12.5");
		settings.findViewById(R.id.button_headback).performClick();
		host.waitFor("the rounded period on the page", 10000, () -> page.calls("html5Chart.refresh").stream()
				.anyMatch(c -> c.contains("indicator1:[['MA','Moving Average'],['#ff9800'],[13]]")));
	}

	@Test
	public void fullScreenChartFromTheBinaryOptionScreen() {
		TabTraderPhoneActivity main = host.login();
		host.waitFor("the quotes", 10000, () -> Host.texts(main).contains("EURUSD"));
		host.clickText("GBPUSD");
		BOOrderActivity bo = host.waitForActivity(BOOrderActivity.class, 10000);
		// A tap on the small chart opens the full-screen chart.
		tap(bo.findViewById(R.id.webview_chart));
		PlaceChartShow full = host.waitForActivity(PlaceChartShow.class, 10000);
		WebView web = (WebView) full.findViewById(R.id.webview_chart);
		ShadowPageWebView page = ShadowPageWebView.of(web);
		int before = answers();
		page.finishPage(web);
		Model.ChartAnswer oneMin = waitForNewBars(page, before, "the bars on the full-screen chart");
		assertEquals("GBPUSD 1 Min", oneMin.instrument + " " + oneMin.cycle);
		// The full-screen chart opens at 1 Min with candles.
		assertTrue(lastRefresh(page).contains("{decimals:5, dataCycle:'1 Min',chartType:'Candle'}"));
		assertTrue(Host.texts(full).contains("1 Min"));

		before = answers();
		// A single click on the period button moves from 1 Min to 5 Min, with no list to pick
		// from.
		host.click(R.id.button_time);
		Model.ChartAnswer fiveMin = waitForNewBars(page, before, "the 5 Min bars");
		assertEquals("GBPUSD 5 Min", fiveMin.instrument + " " + fiveMin.cycle);
		before = answers();
		// A single click on the type button moves from Candle to Bar, drawn from the bars already
		// on the page.
		host.click(R.id.button_parm);
		host.waitFor("the same bars drawn as bars", 10000, () -> page.calls("html5Chart.refresh").stream()
				.anyMatch(c -> c.startsWith("html5Chart.refresh('',{decimals:5, dataCycle:'5 Min',chartType:'Bar'}")));
		assertEquals(before, answers());

		// The shrink button returns to the binary-option screen.
		host.click(R.id.image_shrink);
		host.waitForActivity(BOOrderActivity.class, 10000);
	}

	/** From the menu to the chart tab, whose page then reports it has loaded and gets its first bars. */
	private ShadowPageWebView openChartTab(TabTraderPhoneActivity main) {
		host.openTab(main.getString(R.string.analyzeChart));
		// The tab's content is built after the tab is opened, so the WebView is looked up only
		// once it exists.
		host.waitFor("the chart", 10000, () -> main.findViewById(R.id.webview_chart) != null);
		WebView web = (WebView) main.findViewById(R.id.webview_chart);
		ShadowPageWebView page = ShadowPageWebView.of(web);
		int before = answers();
		page.finishPage(web);
		waitForNewBars(page, before, "the first bars");
		return page;
	}

	/**
	 * Waits for a chart answer after the first {@code before} and for the page to be handed its bars;
	 * returns the answer.
	 */
	private Model.ChartAnswer waitForNewBars(ShadowPageWebView page, int before, String what) {
		// Allows 20 s; the answer count must grow and the last refresh must hold every bar of the
		// newest answer.
		host.waitFor(what + " on the page", 20000, () -> host.server.model().chartAnswers().size() > before
				&& lastRefresh(page) != null && hasBars(lastAnswer(), lastRefresh(page)));
		return lastAnswer();
	}

	private int answers() {
		return host.server.model().chartAnswers().size();
	}

	/**
	 * Requires at least one answer; with none, get(-1) throws.
	 */
	private Model.ChartAnswer lastAnswer() {
		List<Model.ChartAnswer> answers = host.server.model().chartAnswers();
		return answers.get(answers.size() - 1);
	}

	/**
	 * Returns null when the page has not yet received a refresh.
	 */
	private static String lastRefresh(ShadowPageWebView page) {
		List<String> calls = page.calls("html5Chart.refresh");
		return calls.isEmpty() ? null : calls.get(calls.size() - 1);
	}

	/** Whether the page was handed the answer's bars and period, in the app's lower-case names. */
	private static boolean hasBars(Model.ChartAnswer answer, String refresh) {
		// The bars arrive as JSON inside a quoted script argument, so escaped quotes are turned
		// back into plain quotes before matching.
		String data = refresh.replace("\\\"", "\"");
		if (!data.contains("\"dataCycle\":\"" + answer.cycle + "\""))
			return false;
		for (Model.Bar b : answer.bars) {
			// toPlainString keeps the BigDecimal free of exponents (1E+3 is written as 1000), and
			// quoteTime uses fourteen digits, from year down to second.
			String bar = "{\"open\":" + b.open.toPlainString() + ",\"high\":" + b.high.toPlainString() + ",\"low\":"
					+ b.low.toPlainString() + ",\"close\":" + b.close.toPlainString() + ",\"quoteTime\":\""
					+ b.time.format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + "\"}";
			if (!data.contains(bar))
				return false;
		}
		// An answer without bars never counts as drawn.
		return !answer.bars.isEmpty();
	}

	private static String colourOf(View button) {
		// The mask drops the alpha byte: 0xff9c27b0 & 0xffffff gives 0x9c27b0, which is formatted
		// as "#9c27b0".
		return String.format("#%06x", ((ColorDrawable) button.getBackground()).getColor() & 0xffffff);
	}

	/** A finger's tap: down and up at one spot. */
	private void tap(View v) {
		long t = SystemClock.uptimeMillis();
		// The up event comes 50 ms after the down event at the same point, (10, 10), which the
		// view takes as a tap.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		// Lets the app handle the tap before the caller waits for its result.
		host.step();
	}

	/**
	 * Depth-first search in child order; it returns the first view of the class, or null when
	 * there is none.
	 */
	private static View find(View v, Class<?> cls) {
		if (cls.isInstance(v))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), cls);
				if (found != null)
					return found;
			}
		return null;
	}
	/** Taps a text once it shows in front (a list's rows show only once it has been laid out). */
	private void tapText(String text) {
		host.waitFor("\"" + text + "\"", 10000, () -> Host.texts(host.front()).contains(text));
		host.clickText(text);
	}
}
