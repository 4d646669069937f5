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
		boolean binaryOption;	// placed only as binary options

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
		Instrument bo = new Instrument(7, "GBPUSD", 5, "100000", "1.27000", "0.00015");
		bo.binaryOption = true;
		instruments.add(bo);
		for (Instrument i : instruments)
			record(i);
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
		record(i);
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

	// Charts and binary options: the prices chart bars are made of, the binary-option settings of
	// the instruments offered for them, and the binary-option orders.

	/** A price as it was set; chart bars are made of the bids. */
	static final class PricePoint {
		final LocalDateTime time;
		final BigDecimal bid;

		PricePoint(LocalDateTime time, BigDecimal bid) {
			this.time = time;
			this.bid = bid;
		}
	}

	/** One bar of a chart answer. */
	public static final class Bar {
		public final LocalDateTime time;	// the start of the bar's period
		public BigDecimal open, high, low, close;

		Bar(LocalDateTime time, BigDecimal price) {
			this.time = time;
			open = high = low = close = price;
		}
	}

	/** A chart answer as it was sent. */
	public static final class ChartAnswer {
		public final String instrument;
		public final String cycle;
		public final List<Bar> bars;

		ChartAnswer(String instrument, String cycle, List<Bar> bars) {
			this.instrument = instrument;
			this.cycle = cycle;
			this.bars = bars;
		}
	}

	/** A kind of binary-option bet: how many seconds it runs, its bet limits and what a win pays per unit bet. */
	static final class BOSetting {
		final UUID id;
		final int seconds;
		final BigDecimal minBet = new BigDecimal("10");
		final BigDecimal maxBet = new BigDecimal("500");
		final BigDecimal stepBet = new BigDecimal("10");
		final BigDecimal odds = new BigDecimal("1.8");

		BOSetting(int n, int seconds) {
			this.id = UUID.fromString(String.format("b5000000-0000-4000-8000-%012d", n));
			this.seconds = seconds;
		}
	}

	/** A binary-option order; it stays Executed until its settle time, then it is Win, Lose or Draw. */
	static final class BOOrder {
		final UUID id;
		final String code;
		final Account account;
		final Instrument instrument;
		final BigDecimal lot;
		final BOSetting setting;
		final boolean up;
		final BigDecimal price;
		final LocalDateTime time;
		final LocalDateTime settleTime;
		String result = "Executed";
		BigDecimal settlePrice;
		BigDecimal tradePL;
		UUID closeId;

		BOOrder(UUID id, String code, Account account, Instrument instrument, BigDecimal lot, BOSetting setting, boolean up) {
			this.id = id;
			this.code = code;
			this.account = account;
			this.instrument = instrument;
			this.lot = lot;
			this.setting = setting;
			this.up = up;
			this.price = instrument.bid;
			this.time = LocalDateTime.now();
			this.settleTime = time.plusSeconds(setting.seconds);
		}
	}

	private static final int HISTORY_MAX = 20000;
	private final Map<Instrument, List<PricePoint>> history = new HashMap<>();
	private final List<ChartAnswer> chartAnswers = new ArrayList<>();
	final UUID boBetTypeId = UUID.fromString("b7000000-0000-4000-8000-000000000001");
	final UUID boPolicyId = UUID.fromString("b6000000-0000-4000-8000-000000000001");
	final int boMaxOrderCount = 2;
	final BigDecimal boTotalBetLimit = new BigDecimal("600");
	final List<BOSetting> boSettings = List.of(new BOSetting(1, 10), new BOSetting(2, 60));
	private final List<BOOrder> boOrders = new ArrayList<>();

	/** Under the lock: the instrument's price now joins its history. */
	private void record(Instrument i) {
		List<PricePoint> h = history.computeIfAbsent(i, k -> new ArrayList<>());
		h.add(new PricePoint(i.time, i.bid));
		if (h.size() > HISTORY_MAX)
			h.remove(0);
	}

	synchronized List<PricePoint> history(Instrument i) {
		return new ArrayList<>(history.getOrDefault(i, List.of()));
	}

	synchronized void chartAnswered(ChartAnswer a) {
		chartAnswers.add(a);
	}

	synchronized Instrument instrumentById(String id) {
		for (Instrument i : instruments)
			if (i.id.toString().equalsIgnoreCase(id))
				return i;
		return null;
	}

	synchronized BOSetting boSetting(int seconds) {
		for (BOSetting b : boSettings)
			if (b.seconds == seconds)
				return b;
		return null;
	}

	/** A bet at the instrument's bid now; the bet leaves the balance until the order settles. */
	synchronized BOOrder placeBO(UUID id, Account a, Instrument i, BigDecimal lot, BOSetting setting, boolean up) {
		BOOrder o = new BOOrder(id, String.format("BO%04d", boOrders.size() + 1), a, i, lot, setting, up);
		boOrders.add(o);
		a.balance = a.balance.subtract(lot);
		return o;
	}

	/**
	 * Settles at the bid now: a bet on up wins above the order's price, on down below it, and the
	 * same price is a draw. A win pays the bet times the odds, a draw the bet back.
	 */
	synchronized void settle(BOOrder o) {
		o.settlePrice = o.instrument.bid;
		int move = o.settlePrice.compareTo(o.price);
		o.result = move == 0 ? "Draw" : (move > 0) == o.up ? "Win" : "Lose";
		BigDecimal paid = o.result.equals("Win") ? o.lot.multiply(o.setting.odds)
				: o.result.equals("Draw") ? o.lot : BigDecimal.ZERO;
		o.tradePL = paid.subtract(o.lot);
		o.account.balance = o.account.balance.add(paid);
		o.closeId = UUID.randomUUID();
	}

	synchronized List<BOOrder> boOrders(Account a) {
		List<BOOrder> list = new ArrayList<>();
		for (BOOrder o : boOrders)
			if (o.account == a)
				list.add(o);
		return list;
	}

	// Read-only queries for tests: charts and binary options.

	public synchronized List<ChartAnswer> chartAnswers() {
		return new ArrayList<>(chartAnswers);
	}

	/** The binary-option orders, one a line: "code instrument lot Up|Down price result [settlePrice tradePL]". */
	public synchronized List<String> boOrders() {
		List<String> list = new ArrayList<>();
		for (BOOrder o : boOrders)
			list.add(o.code + " " + o.instrument.code + " " + o.lot.toPlainString() + " " + (o.up ? "Up" : "Down") + " "
					+ o.price.toPlainString() + " " + o.result
					+ (o.settlePrice == null ? "" : " " + o.settlePrice.toPlainString() + " " + o.tradePL.toPlainString()));
		return list;
	}

	public synchronized String balance(String accountCode) {
		for (User u : users.values())
			for (Account a : u.accounts)
				if (a.code.equals(accountCode))
					return a.balance.toPlainString();
		return null;
	}
}
