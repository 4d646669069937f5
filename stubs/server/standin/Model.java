// Stand-in for the trade server's data: users, accounts, instruments with quotes, sessions.
package standin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

/**
 * Kept in memory; everything is read and changed under this object's lock.
 */
public final class Model {

	static final class User {
		final String login;
		final String password;
		final UUID id;	// the user id is also the customer id
		final String name;
		final List<Account> accounts = new ArrayList<>();
		int failedLogins;
		Session last;
		String mobileStyle;	// the screen style the login settings give, or none: the app's own

		User(String login, String password, UUID id, String name) {
			this.login = login;
			this.password = password;
			this.id = id;
			this.name = name;
		}
	}

	static final class Currency {
		final UUID id;
		final String code;
		final String name;
		final int decimals;

		Currency(UUID id, String code, String name, int decimals) {
			this.id = id;
			this.code = code;
			this.name = name;
			this.decimals = decimals;
		}
	}

	static final class Account {
		final UUID id;
		final String code;
		final String name;
		final Currency currency;
		BigDecimal balance;
		boolean selected = true;

		Account(UUID id, String code, String name, Currency currency, BigDecimal balance) {
			this.id = id;
			this.code = code;
			this.name = name;
			this.currency = currency;
			this.balance = balance;
		}
	}

	static final class Instrument {
		final UUID id;
		final String code;
		final int sequence;
		final int decimals;
		final BigDecimal contractSize;
		final BigDecimal spread;
		final UUID tradingTimeId;
		final BigDecimal minLot = new BigDecimal("0.01");
		final BigDecimal maxLot = new BigDecimal("100");
		final BigDecimal lotStep = new BigDecimal("0.01");
		final BigDecimal marginPerLot = new BigDecimal("1000");
		BigDecimal bid, ask, high, low, open, prevClose;
		long volume, totalVolume;
		LocalDateTime time;
		String quoteLot = "1000000";	// a DQ lot above it asks the dealer for a quote first
		boolean singlePrice;	// quoted with one price, the Bid
		String category = "Forex";
		int counterPartyId;	// traded through that counterparty (TradingHandlers), 0 for none
		boolean paymentPlans;	// a physical instrument bought in full, prepaid or on instalment (TradingHandlers.instrumentExtras)

		Instrument(int sequence, String code, int decimals, String contractSize, String bid, String spread) {
			this.id = UUID.fromString(String.format("1e000000-0000-4000-8000-%012d", sequence));
			this.tradingTimeId = UUID.fromString(String.format("7d000000-0000-4000-8000-%012d", sequence));
			this.sequence = sequence;
			this.code = code;
			this.decimals = decimals;
			this.contractSize = new BigDecimal(contractSize);
			this.spread = new BigDecimal(spread);
			this.bid = new BigDecimal(bid);
			this.ask = this.bid.add(this.spread);
			this.high = this.ask;
			this.low = this.bid;
			this.open = this.bid;
			this.prevClose = this.bid;
			this.time = LocalDateTime.now();
		}
	}

	static final class Session {
		final String id;
		final User user;
		Account account;
		boolean initSent, notified, loggedOut;
		int heartbeats;

		Session(String id, User user) {
			this.id = id;
			this.user = user;
		}
	}

	final String organization = "DEMO";
	final String organizationName = "Stand-in Trading";
	final UUID quotePolicyId = UUID.fromString("9a000000-0000-4000-8000-000000000001");
	final Currency usd = new Currency(UUID.fromString("c0000000-0000-4000-8000-000000000001"), "USD", "US Dollar", 2);
	final Map<String, User> users = new LinkedHashMap<>();
	final List<Instrument> instruments = new ArrayList<>();
	private final Map<String, Session> sessions = new HashMap<>();
	private final Random random = new Random();

	Model() {
		User demo = new User("demo", "demo", UUID.fromString("0b6f2a3e-1111-4c2d-9e8f-000000000001"), "Demo Customer");
		demo.accounts.add(new Account(UUID.fromString("a0000000-0000-4000-8000-000000000001"), "DEMO001", "Demo Account",
				usd, new BigDecimal("100000.00")));
		users.put(demo.login, demo);
		instruments.add(new Instrument(1, "EURUSD", 5, "100000", "1.08500", "0.00012"));
		instruments.add(new Instrument(2, "USDJPY", 3, "100000", "155.200", "0.015"));
		instruments.add(new Instrument(3, "XAUUSD", 2, "100", "2350.00", "0.30"));
		seedTrading();
	}

	/** A new session for the right password; a wrong one is counted and gives null. */
	synchronized Session login(String login, String password) {
		User u = login == null ? null : users.get(login);
		if (u == null)
			return null;
		if (!u.password.equals(password)) {
			u.failedLogins++;
			return null;
		}
		Session s = new Session(UUID.randomUUID().toString().replace("-", ""), u);
		sessions.put(s.id, s);
		u.last = s;
		return s;
	}

	/** The live session with that id, or null. */
	synchronized Session session(String id) {
		return id == null ? null : sessions.get(id);
	}

	synchronized void logout(Session s) {
		s.loggedOut = true;
		sessions.remove(s.id);
	}

	/** One of the session user's accounts, or null. */
	synchronized Account account(Session s, String id) {
		for (Account a : s.user.accounts)
			if (a.id.toString().equalsIgnoreCase(id))
				return a;
		return null;
	}

	/** The listed accounts become selected and the others not, or the other way round. */
	synchronized void selectAccounts(Session s, Set<String> ids, boolean listedAreSelected) {
		for (Account a : s.user.accounts)
			a.selected = ids.contains(a.id.toString().toLowerCase()) == listedAreSelected;
	}

	synchronized void initSent(Session s, Account a) {
		s.account = a;
		s.initSent = true;
	}

	synchronized void notified(Session s) {
		s.notified = true;
	}

	synchronized void heartbeat(Session s) {
		s.heartbeats++;
	}

	synchronized Instrument instrument(String code) {
		for (Instrument i : instruments)
			if (i.code.equals(code))
				return i;
		return null;
	}

	synchronized void setPrice(Instrument i, BigDecimal bid, BigDecimal ask) {
		i.bid = bid.setScale(i.decimals, RoundingMode.HALF_UP);
		i.ask = ask.setScale(i.decimals, RoundingMode.HALF_UP);
		i.high = i.high.max(i.ask);
		i.low = i.low.min(i.bid);
		i.volume = 1;
		i.totalVolume += i.volume;
		i.time = LocalDateTime.now();
	}

	/** A random step of 1 to 3 points up or down. */
	synchronized void move(Instrument i) {
		BigDecimal step = BigDecimal.ONE.movePointLeft(i.decimals).multiply(BigDecimal.valueOf(
				(1 + random.nextInt(3)) * (random.nextBoolean() ? 1 : -1)));
		BigDecimal bid = i.bid.add(step);
		setPrice(i, bid, bid.add(i.spread));
	}

	// Read-only queries for tests.

	public synchronized boolean isLoggedIn(String login) {
		User u = users.get(login);
		return u != null && u.last != null && !u.last.loggedOut;
	}

	/** Whether the user's latest session ended with a Logout. */
	public synchronized boolean isLoggedOut(String login) {
		User u = users.get(login);
		return u != null && u.last != null && u.last.loggedOut;
	}

	public synchronized int failedLogins(String login) {
		User u = users.get(login);
		return u == null ? 0 : u.failedLogins;
	}

	public synchronized boolean initDataSent(String login) {
		User u = users.get(login);
		return u != null && u.last != null && u.last.initSent;
	}

	public synchronized boolean loginNotified(String login) {
		User u = users.get(login);
		return u != null && u.last != null && u.last.notified;
	}

	public synchronized int heartbeats(String login) {
		User u = users.get(login);
		return u == null || u.last == null ? 0 : u.last.heartbeats;
	}

	public synchronized boolean isSelected(String accountCode) {
		for (User u : users.values())
			for (Account a : u.accounts)
				if (a.code.equals(accountCode))
					return a.selected;
		return false;
	}

	public synchronized String bid(String instrumentCode) {
		Instrument i = instrument(instrumentCode);
		return i == null ? null : i.bid.toPlainString();
	}

	public synchronized String ask(String instrumentCode) {
		Instrument i = instrument(instrumentCode);
		return i == null ? null : i.ask.toPlainString();
	}

	// ---- Trading (TradingHandlers, OrderBook): orders, positions, price alerts, dealer quotes, counterparty ----

	final OrderBook book = new OrderBook();
	static final int PARTNER = 1;	// the one counterparty: its id is also its bit in an account's counterparty mask
	volatile int counterPartyPort;	// where its connections go: this stand-in's own listener

	/**
	 * USDJPY lots above 50 need a dealer quote; HSI has a single price; the user "classic" sees the
	 * app's default style (its quotes have price panels, which open the price rows of a single-price
	 * instrument); SILVERBAR is physical with payment plans; EURGBP is traded through a counterparty
	 * whose agreement no account has signed yet; each account has a price alert far below the
	 * XAUUSD market.
	 */
	private void seedTrading() {
		instrument("USDJPY").quoteLot = "50";
		Instrument hsi = new Instrument(4, "HSI", 0, "50", "18000", "0");
		hsi.singlePrice = true;
		instruments.add(hsi);
		User classic = new User("classic", "classic", UUID.fromString("0b6f2a3e-1111-4c2d-9e8f-000000000002"), "Classic Customer");
		classic.mobileStyle = "Default";
		classic.accounts.add(new Account(UUID.fromString("a0000000-0000-4000-8000-000000000002"), "DEMO002", "Classic Account",
				usd, new BigDecimal("100000.00")));
		users.put(classic.login, classic);
		seedPaymentPlanInstrument();
		Instrument eurgbp = new Instrument(6, "EURGBP", 5, "100000", "0.85400", "0.00015");
		eurgbp.counterPartyId = PARTNER;
		instruments.add(eurgbp);
		int n = 0;
		for (User u : users.values())
			for (Account a : u.accounts)
				book.book(a).alerts.add(new OrderBook.PriceAlert(
						UUID.fromString(String.format("a1e00000-0000-4000-8000-%012d", ++n)), instrument("XAUUSD"), "2000.00", 2));
	}

	/** The physical instrument of the trading jobs: silver bars paid in full, in advance or on instalment. */
	private void seedPaymentPlanInstrument() {
		Instrument silver = new Instrument(5, "SILVERBAR", 2, "1", "780.00", "2.00");
		silver.category = "Physical";
		silver.paymentPlans = true;
		instruments.add(silver);
	}

	/** A session on a counterparty connection, for the account whose user logged in there. */
	synchronized Session counterPartySession(User u, Account a) {
		Session s = new Session(UUID.randomUUID().toString().replace("-", ""), u);
		s.account = a;
		sessions.put(s.id, s);
		return s;
	}

	synchronized User user(UUID id) {
		for (User u : users.values())
			if (u.id.equals(id))
				return u;
		return null;
	}

	synchronized Instrument instrument(UUID id) {
		for (Instrument i : instruments)
			if (i.id.equals(id))
				return i;
		return null;
	}

	private Account firstAccount(String login) {
		User u = users.get(login);
		return u == null || u.accounts.isEmpty() ? null : u.accounts.get(0);
	}

	/** The user's open positions: "EURUSD buy 1.00 at 1.08512". */
	public synchronized List<String> positions(String login) {
		List<String> list = new ArrayList<>();
		Account a = firstAccount(login);
		if (a != null)
			for (OrderBook.Position p : book.book(a).positions.values())
				list.add(p.instrument.code + (p.buy ? " buy " : " sell ") + p.lot.toPlainString() + " at " + p.price.toPlainString());
		return list;
	}

	/** The user's orders in placing order: "EURUSD open buy 1.00 better at 1.07000 Placed", "cleared" once cleared. */
	public synchronized List<String> orders(String login) {
		List<String> list = new ArrayList<>();
		Account a = firstAccount(login);
		if (a != null)
			for (OrderBook.Order o : book.book(a).orders)
				list.add(OrderBook.describe(o) + " at " + o.price + " " + o.phase + (o.remark == null ? "" : " " + o.remark)
						+ (o.cleared ? " cleared" : ""));
		return list;
	}

	public synchronized String balance(String login) {
		Account a = firstAccount(login);
		return a == null ? null : a.balance.toPlainString();
	}

	/** The state of the user's first price alert: 0 waiting, 1 hit, 2 seen. */
	public synchronized int priceAlertState(String login) {
		Account a = firstAccount(login);
		return a == null || book.book(a).alerts.isEmpty() ? -1 : book.book(a).alerts.get(0).state;
	}

	public synchronized int quotes(String login) {
		Account a = firstAccount(login);
		return a == null ? 0 : book.book(a).quotes;
	}

	/** The payment plan of the user's last order: "Instalment 3 x 0 down 0.300 EqualPrincipal NextMonth", or "none". */
	public synchronized String paymentPlan(String login) {
		Account a = firstAccount(login);
		List<OrderBook.Order> orders = a == null ? List.of() : book.book(a).orders;
		return orders.isEmpty() ? null : OrderBook.plan(orders.get(orders.size() - 1));
	}

	/** Whether the user's account signed the counterparty's agreement. */
	public synchronized boolean counterPartySigned(String login) {
		Account a = firstAccount(login);
		return a != null && (book.book(a).counterPartiesMask & PARTNER) != 0;
	}

	public synchronized int counterPartyPlacements(String login) {
		Account a = firstAccount(login);
		return a == null ? 0 : book.book(a).counterPartyPlacements;
	}

	public synchronized int orderQueries(String login) {
		Account a = firstAccount(login);
		return a == null ? 0 : book.book(a).queries;
	}

	/** The trade log the stand-in keeps and shows the user. */
	public synchronized List<String> tradeLog(String login) {
		List<String> list = new ArrayList<>();
		Account a = firstAccount(login);
		if (a != null)
			for (OrderBook.LogEntry e : book.book(a).log)
				list.add(e.text);
		return list;
	}
}
