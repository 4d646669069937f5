// Stand-in for the trade server's chart data: AsyncGetChartData2ForMobile answers with an id at
// once and pushes the bars, made of the prices the stand-in has set, a moment later.
package standin;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.Deflater;

/**
 * App side: com/request/GetChartDataRequest (the reply's content_result is the id of the push to
 * come), Trader.onServerDataReceived (a Result without InvokeId holding ChartData) and
 * message/ChartDataInfo (ChartData is Base64 of zlib-compressed JSON).
 */
final class ChartHandlers {
	private static final long PUSH_DELAY_MILLIS = 200;	// the app files the reply's id before the push may come
	private static final int MAX_BARS = 500;	// the most the app keeps
	private static final DateTimeFormatter QUOTE_TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

	private ChartHandlers() {
	}

	static void register(Map<String, StandInServer.Handler> h) {
		h.put("AsyncGetChartData2ForMobile", ChartHandlers::chartData);
	}

	/** InstrumentId and Param (the bars' period, e.g. "1 sec", "5 Min", "Hourly", "2 Hours", "Daily"). */
	private static String chartData(StandInServer.Connection c, StandInServer.Request r, Model.Session s) {
		Model m = c.server().model();
		Model.Instrument i = m.instrumentById(r.arg("InstrumentId"));
		String cycle = r.arg("Param");
		if (i == null || cycle == null || barTime(LocalDateTime.now(), cycle) == null)
			return StandInServer.error("InvalidParameter");
		List<Model.Bar> bars = bars(m.history(i), cycle);
		m.chartAnswered(new Model.ChartAnswer(i.code, cycle, bars));
		String id = UUID.randomUUID().toString();
		String push = "<Result><InstrumentId>" + i.id + "</InstrumentId><AsyncResultId>" + id + "</AsyncResultId><ChartData>"
				+ compress(json(bars, cycle)) + "</ChartData></Result>";
		CompletableFuture.runAsync(() -> c.push(push), CompletableFuture.delayedExecutor(PUSH_DELAY_MILLIS, TimeUnit.MILLISECONDS));
		return "<content_result>" + id + "</content_result>";
	}

	/** One bar per period that has prices, oldest first, at most MAX_BARS of the latest. */
	static List<Model.Bar> bars(List<Model.PricePoint> prices, String cycle) {
		List<Model.Bar> bars = new ArrayList<>();
		Model.Bar bar = null;
		for (Model.PricePoint p : prices) {
			LocalDateTime t = barTime(p.time, cycle);
			if (bar == null || !bar.time.equals(t)) {
				bar = new Model.Bar(t, p.bid);
				bars.add(bar);
			}
			bar.high = bar.high.max(p.bid);
			bar.low = bar.low.min(p.bid);
			bar.close = p.bid;
		}
		return bars.size() > MAX_BARS ? bars.subList(bars.size() - MAX_BARS, bars.size()) : bars;
	}

	/** The start of the period the time falls in; null for a period the stand-in doesn't know. */
	static LocalDateTime barTime(LocalDateTime t, String cycle) {
		String[] words = cycle.trim().toLowerCase().split(" +");
		String unit = words[words.length - 1];
		int n;
		try {
			n = words.length > 1 ? Integer.parseInt(words[0]) : 1;
		} catch (NumberFormatException e) {
			return null;
		}
		LocalDateTime day = t.truncatedTo(ChronoUnit.DAYS);
		long seconds;
		switch (unit) {
		case "sec":
			seconds = n;
			break;
		case "min":
			seconds = n * 60L;
			break;
		case "hourly":
		case "hours":
			seconds = n * 3600L;
			break;
		case "daily":
			return day;
		case "weekly":
			return day.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
		case "monthly":
			return day.withDayOfMonth(1);
		default:
			return null;
		}
		long of = t.toLocalTime().toSecondOfDay();
		return day.plusSeconds(of - of % seconds);
	}

	/** The chart data's JSON: the bars, their period and their high and low. */
	static String json(List<Model.Bar> bars, String cycle) {
		StringBuilder sb = new StringBuilder("{\"ChartQuotations\":[");
		BigDecimal high = null, low = null;
		for (Model.Bar b : bars) {
			if (high != null)
				sb.append(',');
			sb.append("{\"Open\":").append(b.open.toPlainString()).append(",\"High\":").append(b.high.toPlainString())
					.append(",\"Low\":").append(b.low.toPlainString()).append(",\"Close\":").append(b.close.toPlainString())
					.append(",\"QuoteTime\":\"").append(b.time.format(QUOTE_TIME)).append("\"}");
			high = high == null ? b.high : high.max(b.high);
			low = low == null ? b.low : low.min(b.low);
		}
		sb.append("],\"DataCycle\":\"").append(cycle.replace("\"", "")).append('"');
		if (high != null)
			sb.append(",\"High\":").append(high.toPlainString()).append(",\"Low\":").append(low.toPlainString());
		return sb.append('}').toString();
	}

	/** Base64 of the zlib-compressed UTF-8 text. */
	static String compress(String text) {
		Deflater d = new Deflater();
		d.setInput(text.getBytes(StandardCharsets.UTF_8));
		d.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		while (!d.finished())
			out.write(buf, 0, d.deflate(buf));
		d.end();
		return Base64.getEncoder().encodeToString(out.toByteArray());
	}
}
