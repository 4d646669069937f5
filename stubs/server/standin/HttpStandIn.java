// Stand-in for the app's web server: the files the app downloads over HTTP (version.xml with an
// optional PathSetting, TraderSettings.xml, serverCompany.xml, the theme package s.zip), the pages
// its links open (update download, reset password, open an account), the account report pages and
// the counterparty's agreement.
// Plain JDK 17 (com.sun.net.httpserver), on loopback.
package standin;

import static standin.Xml.el;
import static standin.Xml.esc;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * App side: TraderVersion (version.xml), TraderSetting.checkPathSettingFromVersionXml (its
 * PathSetting), TraderCommonSettings (TraderSettings.xml), ServerCompany (serverCompany.xml),
 * MyTheme.getTheme (s.zip), and the ACTION_VIEW and WebView addresses of LoginActivity,
 * TraderVersion.doWebDown, TabReport, TabPhysicalActivity and ListQuotesActivity's counterparty
 * agreement (InstrumentMarket.CounterParty.getAgreementUrl). What it announces is its own state,
 * which tests may change; every path it serves is logged for them.
 */
public final class HttpStandIn {
	/** The port assets/PathSetting.xml and assets/config.xml name. */
	public static final int PORT = 4580;
	private static final Path THEME = Path.of("target/assets/s.zip");	// the built theme package
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	private final StandInServer trade;
	private final int requestedPort;
	private HttpServer http;

	// State, under this object's lock.
	private int versionCode = 1;	// the app's own; 0: no release published
	private String versionName = "1.0";
	private int pathSettingCode;	// > 0: version.xml carries a PathSetting with this code
	private final Map<String, String> companies = new LinkedHashMap<>();	// server companies: code, name
	private final Map<String, String> resetPassword = new LinkedHashMap<>();	// language, reset-password page
	private final List<String> served = new ArrayList<>();

	HttpStandIn(StandInServer trade, int port) {
		this.trade = trade;
		this.requestedPort = port;
		companies.put("GOLD", "Gold Coast");
		companies.put("SILVER", "Silver Bay");
		for (String language : new String[] { "ENG", "CHS", "CHT" })
			resetPassword.put(language, "/reset?lang=" + language);
	}

	HttpStandIn start() throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
		http.createContext("/", this::handle);
		http.start();
		return this;
	}

	void stop() {
		if (http != null)
			http.stop(0);
	}

	public int port() {
		return http.getAddress().getPort();
	}

	// State that tests may change.

	/** Publishes a release; a code of 0 or less publishes none, and version.xml is not found. */
	public synchronized void announceVersion(int code, String name) {
		versionCode = code;
		versionName = name;
	}

	/**
	 * From now on version.xml carries a PathSetting with this version code (0: none): the server
	 * companies as its companies, each with its own trade server.
	 */
	public synchronized void publishPathSetting(int code) {
		pathSettingCode = code;
	}

	/** Sets the reset-password page of one language; null leaves that language without one. */
	public synchronized void resetPasswordPage(String language, String path) {
		if (path == null)
			resetPassword.remove(language);
		else
			resetPassword.put(language, path);
	}

	// Read-only queries for tests.

	/** How often the path (with its query, if any) was asked for. */
	public synchronized int served(String path) {
		int n = 0;
		for (String p : served)
			if (p.equals(path))
				n++;
		return n;
	}

	private String base() {
		return "http://localhost:" + port();
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String query = ex.getRequestURI().getRawQuery();
		Map<String, String> q = query(query);
		synchronized (this) {
			served.add(query == null ? path : path + "?" + query);
		}
		byte[] body;
		String type = "text/html; charset=utf-8";
		try {
			if (path.equals("/update/version.xml")) {
				body = bytes(version(null));
				type = "text/xml; charset=utf-8";
			} else if (path.startsWith("/company/") && path.endsWith("/version.xml")) {
				body = bytes(version(path.substring("/company/".length(), path.length() - "/version.xml".length())));
				type = "text/xml; charset=utf-8";
			} else if (path.equals("/TraderSettings.xml")) {
				body = bytes(traderSettings());
				type = "text/xml; charset=utf-8";
			} else if (path.equals("/serverCompany.xml")) {
				body = bytes(serverCompanies());
				type = "text/xml; charset=utf-8";
			} else if (path.equals("/theme/s.zip")) {
				body = Files.readAllBytes(THEME);
				type = "application/zip";
			} else if (path.equals("/update/download")) {
				body = bytes(downloadPage());
			} else if (path.equals("/reset")) {
				body = bytes(page("Reset password", "<p>Enter your login ID to receive a new password ("
						+ esc(String.valueOf(q.get("lang"))) + ").</p>"));
			} else if (path.equals("/open/demo") || path.equals("/open/live")) {
				body = bytes(page(path.endsWith("demo") ? "Open a demo account" : "Open a live account",
						"<p>Fill in the form to open your account at " + esc(trade.model().organizationName) + ".</p>"));
			} else if (path.equals("/report")) {
				body = bytes(report(q));
			} else if (path.matches("/counterparty/lience[a-z]+\\.htm")) {
				body = bytes(agreement(path.substring("/counterparty/lience".length(), path.length() - ".htm".length())));
			} else {
				body = null;
			}
		} catch (RuntimeException | IOException e) {
			StandInServer.log("http " + path + " failed: " + e);
			body = null;
		}
		if (body == null) {
			StandInServer.log("http " + path + ": not found");
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static byte[] bytes(String s) {
		return s == null ? null : s.getBytes(StandardCharsets.UTF_8);
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> m = new HashMap<>();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int i = pair.indexOf('=');
				if (i > 0)
					m.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
			}
		return m;
	}

	/**
	 * The release as TraderVersion reads it. A server company's copy always carries that company's
	 * PathSetting (the app takes it as the company's servers); the main one only when published.
	 */
	private synchronized String version(String companyCode) {
		if (versionCode <= 0 || (companyCode != null && !companies.containsKey(companyCode)))
			return null;
		StringBuilder sb = new StringBuilder("<version><package>");
		el(sb, "versionCode", versionCode);
		el(sb, "versionName", versionName);
		el(sb, "downPath", base() + "/update/download");
		sb.append("<string>");
		el(sb, "eng", "Trader " + versionName + ": faster quotes and fixes.");
		el(sb, "chs", "Trader " + versionName);
		el(sb, "cht", "Trader " + versionName);
		sb.append("</string></package>");
		if (companyCode != null || pathSettingCode > 0)
			pathSetting(sb, pathSettingCode, companyCode);
		return sb.append("</version>").toString();
	}

	/**
	 * A server company's own trade server, or (published) every company with its server. Each
	 * server has two connections, both to the trade stand-in; Settings come after the servers, so
	 * the user-defined server stays last as in assets/PathSetting.xml.
	 */
	private void pathSetting(StringBuilder sb, int code, String companyCode) {
		String base = base();
		sb.append("<PathSetting><version code=\"").append(code).append("\"/>");
		for (Map.Entry<String, String> c : companies.entrySet()) {
			if (companyCode != null && !companyCode.equals(c.getKey()))
				continue;
			if (companyCode == null) {
				sb.append("<Company>");
				el(sb, "code", c.getKey());
				el(sb, "name", c.getValue());
				sb.append("</Company>");
			}
			sb.append("<Server>");
			el(sb, "name", c.getValue());
			el(sb, "companyCode", companyCode == null ? c.getKey() : null);
			el(sb, "companyPath", trade.model().organization);
			for (String connection : new String[] { "Main", "Backup" }) {
				sb.append("<Url>");
				el(sb, "name", connection);
				el(sb, "host", "localhost");
				el(sb, "port", trade.port());
				sb.append("</Url>");
			}
			sb.append("</Server>");
		}
		sb.append("<Settings userDefineEnable=\"true\" defaultPort=\"").append(trade.port())
				.append("\" defaultUrl=\"").append(base).append("/theme/\" updateUrl=\"").append(base)
				.append("/update/\" updateForAndroid=\"").append(base).append("/update/download\" traderSettingsUrl=\"")
				.append(base).append("/TraderSettings.xml\" approveDemoAccount=\"").append(base)
				.append("/open/demo\" approveLiveAccount=\"").append(base).append("/open/live\" reportUrl=\"http://%1$s:")
				.append(port()).append("/report\"/></PathSetting>");
	}

	/** ResetPassword/<language>/Default/Url, as TraderCommonSettings walks it. */
	private synchronized String traderSettings() {
		StringBuilder sb = new StringBuilder("<Root><ResetPassword>");
		for (Map.Entry<String, String> e : resetPassword.entrySet()) {
			sb.append('<').append(e.getKey()).append("><Default>");
			el(sb, "Url", base() + e.getValue());
			sb.append("</Default></").append(e.getKey()).append('>');
		}
		return sb.append("</ResetPassword></Root>").toString();
	}

	/** Each company's settings live under /company/<code>/. */
	private synchronized String serverCompanies() {
		StringBuilder sb = new StringBuilder("<SubCompanies>");
		for (Map.Entry<String, String> e : companies.entrySet()) {
			sb.append("<Company>");
			el(sb, "code", e.getKey());
			el(sb, "name", e.getValue());
			el(sb, "url", base() + "/company/" + e.getKey());
			sb.append("</Company>");
		}
		return sb.append("</SubCompanies>").toString();
	}

	private synchronized String downloadPage() {
		if (versionCode <= 0)
			return null;
		return page("Download Trader " + versionName, "<p>Version " + esc(versionName) + " (" + versionCode
				+ ") for Android.</p>");
	}

	/**
	 * Statement, Ledger, PhysicalLedger or PhysicalDelivery of one account, built from what the
	 * trade stand-in records for it. A period runs from the start of tradeDayBegin to the end of
	 * tradeDayEnd.
	 */
	private String report(Map<String, String> q) {
		Model m = trade.model();
		synchronized (m) {
			Model.Account a = m.accountById(q.get("accountId"));
			String type = q.get("reportType");
			if (a == null || type == null)
				return null;
			StringBuilder sb = new StringBuilder();
			sb.append("<p>").append(esc(m.organizationName)).append("</p><table>");
			row(sb, "Account", a.code + " " + a.name);
			row(sb, "Currency", a.currency.code);
			if (type.equals("PhysicalDelivery")) {
				if (!delivery(sb, m, a, q.get("deliveryRequestId")))
					return null;
				return page(type + " " + a.code, sb.toString());
			}
			LocalDateTime begin = LocalDate.parse(q.get("tradeDayBegin")).atStartOfDay();
			LocalDateTime end = LocalDate.parse(q.get("tradeDayEnd")).plusDays(1).atStartOfDay();
			row(sb, "Period", q.get("tradeDayBegin") + " - " + q.get("tradeDayEnd"));
			sb.append("</table>");
			if (type.equals("Statement"))
				statement(sb, m, a, money(m, a), begin, end);
			else if (type.equals("Ledger"))
				ledger(sb, a, money(m, a), begin, end);
			else if (type.equals("PhysicalLedger"))
				physicalLedger(sb, m, a, begin, end);
			else
				return null;
			return page(type + " " + a.code, sb.toString());
		}
	}

	/** The counterparty's agreement in the app's language (lower case), naming the instruments traded through it. */
	private String agreement(String language) {
		Model m = trade.model();
		StringBuilder instruments = new StringBuilder();
		synchronized (m) {
			for (Model.Instrument i : m.instruments)
				if (i.counterPartyId == Model.PARTNER)
					instruments.append(instruments.length() == 0 ? "" : ", ").append(i.code);
		}
		return page(Model.PARTNER_NAME + " trading agreement", "<p>Orders in " + esc(instruments.toString())
				+ " are placed with " + esc(Model.PARTNER_NAME) + " for your account at " + esc(m.organizationName)
				+ " once you accept this agreement.</p><p>Language: " + esc(language.toUpperCase()) + "</p>");
	}

	/** One line of a report: a change of the balance, or (amount null) a record that changed none. */
	private static final class Entry {
		final LocalDateTime time;
		final String text;
		final BigDecimal amount;

		Entry(LocalDateTime time, String text, BigDecimal amount) {
			this.time = time;
			this.text = text;
			this.amount = amount;
		}
	}

	/**
	 * The account's money movements, oldest first: closed trades' profit and loss, binary-option
	 * bets and their payouts, transfers, instalment payoffs, and payment instructions, which wait
	 * for the back office and change no balance yet.
	 */
	private static List<Entry> money(Model m, Model.Account a) {
		List<Entry> list = new ArrayList<>();
		for (OrderBook.Order o : m.book.book(a).orders)
			if (OrderBook.EXECUTED.equals(o.phase) && !o.open)
				for (OrderBook.Relation r : o.relations) {
					OrderBook.Position p = r.position;
					list.add(new Entry(o.time, "Closed " + p.code + " " + p.instrument.code + " " + r.lot.toPlainString() + " lot(s) at "
							+ o.price + ", opened at " + p.price.toPlainString() + " (" + o.code + ")", p.profit(r.lot, new BigDecimal(o.price))));
				}
		for (Model.BOOrder o : m.boOrders(a)) {
			list.add(new Entry(o.time, "Binary option " + o.code + " " + o.instrument.code + " bet", o.lot.negate()));
			if (o.settlePrice != null)
				list.add(new Entry(o.settleTime, "Binary option " + o.code + " " + o.result, o.lot.add(o.tradePL)));
		}
		for (Model.Transfer t : m.transfers) {
			if (t.source == a) {
				list.add(new Entry(t.time, "Transfer to " + t.target.code, t.amount.negate()));
				if (t.state.equals("Canceled") || t.state.equals("Declined"))
					list.add(new Entry(t.settled, "Transfer to " + t.target.code + " " + t.state.toLowerCase(), t.amount));
			}
			if (t.target == a && t.state.equals("Accepted"))
				list.add(new Entry(t.settled, "Transfer from " + t.source.code, t.amount));
		}
		payoffs(list, m, a);
		for (Model.PaymentInstruction p : m.paymentInstructions)
			if (p.account == a)
				list.add(new Entry(p.time, "Payment instruction " + p.code + ": " + amount(a, p.amount) + " to "
						+ p.bankAccountNo + ", waiting", null));
		list.sort(Comparator.comparing(e -> e.time));
		return list;
	}

	/** Adds the account's instalment payoffs, money taken from it. */
	private static void payoffs(List<Entry> list, Model m, Model.Account a) {
		for (Model.Payoff p : m.payoffs)
			if (p.account == a)
				list.add(new Entry(p.time, "Instalment payoff " + p.orderCode, p.amount.negate()));
	}

	/** The balance as it was at that time: the balance now less every change since. */
	private static BigDecimal balanceAt(Model.Account a, List<Entry> money, LocalDateTime time) {
		BigDecimal balance = a.balance;
		for (Entry e : money)
			if (e.amount != null && !e.time.isBefore(time))
				balance = balance.subtract(e.amount);
		return balance;
	}

	/** The orders executed in the period, and the balance at its end. */
	private static void statement(StringBuilder sb, Model m, Model.Account a, List<Entry> money, LocalDateTime begin,
			LocalDateTime end) {
		List<OrderBook.Order> orders = new ArrayList<>();
		for (OrderBook.Order o : m.book.book(a).orders)
			if (OrderBook.EXECUTED.equals(o.phase) && within(o.time, begin, end))
				orders.add(o);
		orders.sort(Comparator.comparing(o -> o.time));
		sb.append("<table><tr><th>Time</th><th>Order</th><th>Trade</th><th>Price</th></tr>");
		for (OrderBook.Order o : orders)
			cells(sb, time(o.time), o.code, OrderBook.describe(o), o.price);
		sb.append("</table><table>");
		row(sb, "Balance at the end", amount(a, balanceAt(a, money, end)));
		sb.append("</table>");
	}

	/** The money movements in the period, with the balance after each. */
	private static void ledger(StringBuilder sb, Model.Account a, List<Entry> money, LocalDateTime begin, LocalDateTime end) {
		BigDecimal balance = balanceAt(a, money, begin);
		sb.append("<table><tr><th>Time</th><th>Item</th><th>Amount</th><th>Balance</th></tr>");
		cells(sb, begin.toLocalDate().toString(), "Opening balance", "", amount(a, balance));
		for (Entry e : money)
			if (within(e.time, begin, end)) {
				if (e.amount != null)
					balance = balance.add(e.amount);
				cells(sb, time(e.time), e.text, e.amount == null ? "" : amount(a, e.amount), amount(a, balance));
			}
		cells(sb, end.toLocalDate().minusDays(1).toString(), "Closing balance", "", amount(a, balance));
		sb.append("</table>");
	}

	/** The physical purchases, instalment payoffs and delivery requests in the period. */
	private static void physicalLedger(StringBuilder sb, Model m, Model.Account a, LocalDateTime begin, LocalDateTime end) {
		List<Entry> list = new ArrayList<>();
		for (Model.Holding o : m.physicalInventory)
			if (o.account == a)
				list.add(new Entry(o.time, "Bought " + o.code + " " + o.instrument.code + " " + o.lot.toPlainString() + " lot(s) at "
						+ o.price, null));
		for (OrderBook.Order o : m.book.book(a).orders)
			if (OrderBook.EXECUTED.equals(o.phase) && o.open && o.buy && "Physical".equals(o.instrument.category))
				list.add(new Entry(o.time, "Bought " + o.code + " " + o.instrument.code + " " + o.lot.toPlainString() + " lot(s) at "
						+ o.price, null));
		payoffs(list, m, a);
		for (Model.DeliveryRequest d : m.deliveryRequests)
			if (d.account == a)
				list.add(new Entry(d.submitTime, "Delivery " + d.code + " " + d.instrument.code + " "
						+ d.quantity.stripTrailingZeros().toPlainString() + " " + d.instrument.physical.unit + ", " + d.status, null));
		list.sort(Comparator.comparing(e -> e.time));
		sb.append("<table><tr><th>Time</th><th>Item</th><th>Amount</th></tr>");
		for (Entry e : list)
			if (within(e.time, begin, end))
				cells(sb, time(e.time), e.text, e.amount == null ? "" : amount(a, e.amount));
		sb.append("</table>");
	}

	/** The instrument, lots and quantity, address, dates and status of one of the account's delivery requests. */
	private static boolean delivery(StringBuilder sb, Model m, Model.Account a, String id) {
		for (Model.DeliveryRequest d : m.deliveryRequests) {
			if (d.account != a || !d.id.toString().equalsIgnoreCase(id))
				continue;
			row(sb, "Delivery request", d.code);
			row(sb, "Instrument", d.instrument.code);
			row(sb, "Lots", d.quantity.divide(d.instrument.contractSize).stripTrailingZeros().toPlainString());
			row(sb, "Quantity", d.quantity.stripTrailingZeros().toPlainString() + " " + d.instrument.physical.unit);
			row(sb, "Address or vault", d.addressId == null ? "-" : d.instrument.physical.addresses.get(d.addressId));
			row(sb, "Submitted", time(d.submitTime));
			row(sb, "Delivery date", d.deliveryDate == null || d.deliveryDate.isEmpty() ? "-" : d.deliveryDate);
			row(sb, "Status", d.status);
			sb.append("</table>");
			return true;
		}
		return false;
	}

	private static boolean within(LocalDateTime time, LocalDateTime begin, LocalDateTime end) {
		return !time.isBefore(begin) && time.isBefore(end);
	}

	private static String time(LocalDateTime time) {
		return time.format(TIME);
	}

	private static String amount(Model.Account a, BigDecimal amount) {
		return amount.setScale(a.currency.decimals, RoundingMode.HALF_UP).toPlainString();
	}

	private static void cells(StringBuilder sb, String... cells) {
		sb.append("<tr>");
		for (String c : cells)
			sb.append("<td>").append(esc(c)).append("</td>");
		sb.append("</tr>");
	}

	private static void row(StringBuilder sb, String name, String value) {
		sb.append("<tr><th>").append(esc(name)).append("</th><td>").append(esc(String.valueOf(value))).append("</td></tr>");
	}

	private static String page(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1>"
				+ esc(title) + "</h1>" + body + "</body></html>";
	}
}
