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
		// Account jobs (AccountHandlers): what the login settings ask of this user.
		int smsSeconds;	// > 0: each login asks for an SMS code valid this many seconds
		String smsCode;
		LocalDateTime smsTime;
		int smsCodes;	// codes issued so far
		boolean mustActivate, passwordExpired, agent, allowResetAlertLevel;
		LocalDateTime endTime;	// end of the accounts' validity; null: none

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
		// Account jobs (AccountHandlers)
		int alertLevel;
		final List<Message> messages = new ArrayList<>();
		final List<Voucher> vouchers = new ArrayList<>();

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

	/** A message to an account; a transfer message also holds the money sent with it. */
	static final class Message {
		final UUID id = UUID.randomUUID();
		final LocalDateTime time;
		final String title;
		final String content;
		boolean read;
		final Account from;	// a transfer's sender; null for a plain message
		final BigDecimal amount;
		boolean withdrawn;	// the sender took the transfer back

		Message(LocalDateTime time, String title, String content, Account from, BigDecimal amount) {
			this.time = time;
			this.title = title;
			this.content = content;
			this.from = from;
			this.amount = amount;
		}
	}

	static final class Voucher {
		final UUID id = UUID.randomUUID();
		final BigDecimal amount;
		final LocalDateTime begin, end, used;

		Voucher(String amount, LocalDateTime begin, LocalDateTime end, LocalDateTime used) {
			this.amount = new BigDecimal(amount);
			this.begin = begin;
			this.end = end;
			this.used = used;
		}
	}

	/** One agent of the ranking; its login is set when it is also a user. */
	static final class Agent {
		final String login;
		final String mobile;
		final BigDecimal total, tradePL, commission;

		Agent(String login, String mobile, String total, String tradePL, String commission) {
			this.login = login;
			this.mobile = mobile;
			this.total = new BigDecimal(total);
			this.tradePL = new BigDecimal(tradePL);
			this.commission = new BigDecimal(commission);
		}
	}

	/** A customer who registered through an agent's link, or through another fan's. */
	static final class Fan {
		final String name;
		final String referrer;
		final LocalDateTime registered;

		Fan(String name, String referrer, LocalDateTime registered) {
			this.name = name;
			this.referrer = referrer;
			this.registered = registered;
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
	final List<Agent> agents = new ArrayList<>();	// account jobs
	final List<Fan> fans = new ArrayList<>();

	Model() {
		User demo = new User("demo", "demo", UUID.fromString("0b6f2a3e-1111-4c2d-9e8f-000000000001"), "Demo Customer");
		demo.accounts.add(new Account(UUID.fromString("a0000000-0000-4000-8000-000000000001"), "DEMO001", "Demo Account",
				usd, new BigDecimal("100000.00")));
		users.put(demo.login, demo);
		instruments.add(new Instrument(1, "EURUSD", 5, "100000", "1.08500", "0.00012"));
		instruments.add(new Instrument(2, "USDJPY", 3, "100000", "155.200", "0.015"));
		instruments.add(new Instrument(3, "XAUUSD", 2, "100", "2350.00", "0.30"));
		addAccountJobUsers();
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

	// Account jobs (AccountHandlers): the users they need, what their requests change, queries for tests.

	private int nextAccountJobId = 100;

	private User accountJobUser(String login, String name, String... accountCodes) {
		int n = nextAccountJobId++;
		User u = new User(login, login, UUID.fromString(String.format("0b6f2a3e-1111-4c2d-9e8f-%012d", n)), name);
		for (int i = 0; i < accountCodes.length; i++)
			u.accounts.add(new Account(UUID.fromString(String.format("a0000000-0000-4000-8000-%012d", n * 10 + i)),
					accountCodes[i], name + " " + accountCodes[i], usd, new BigDecimal("10000.00")));
		users.put(login, u);
		return u;
	}

	/** Users beside demo, each with the login settings or account data one of the account jobs needs. */
	private void addAccountJobUsers() {
		LocalDateTime now = LocalDateTime.now();
		accountJobUser("sms", "SMS Customer", "SMS001").smsSeconds = 300;
		accountJobUser("smsshort", "SMS Short Customer", "SMS002").smsSeconds = 5;
		User multi = accountJobUser("multi", "Multi Customer", "MULTI001", "MULTI002");
		multi.accounts.get(1).selected = false;
		accountJobUser("activate", "New Customer", "NEW001").mustActivate = true;

		Account news = accountJobUser("news", "News Customer", "NEWS001").accounts.get(0);
		Message read = new Message(now.minusDays(3), "Welcome", "Welcome to Stand-in Trading.", null, null);
		read.read = true;
		news.messages.add(read);
		news.messages.add(new Message(now.minusDays(1), "Holiday hours", "Markets close early on Friday.", null, null));
		news.messages.add(new Message(now.minusHours(2), "Transfer from MULTI001", "MULTI001 sends you 500.00 USD.",
				multi.accounts.get(0), new BigDecimal("500.00")));
		Message withdrawn = new Message(now.minusHours(1), "Transfer from MULTI002", "MULTI002 sends you 200.00 USD.",
				multi.accounts.get(1), new BigDecimal("200.00"));
		withdrawn.withdrawn = true;
		news.messages.add(withdrawn);

		User agent = accountJobUser("agent", "Agent Customer", "AGENT001");
		agent.agent = true;
		Account agentAccount = agent.accounts.get(0);
		agentAccount.vouchers.add(new Voucher("50", now.minusDays(10), now.plusDays(20), null));
		agentAccount.vouchers.add(new Voucher("30", now.minusDays(30), now.plusDays(5), now.minusDays(2)));
		agentAccount.vouchers.add(new Voucher("20", now.minusDays(60), now.minusDays(1), null));
		fans.add(new Fan("Alice", "agent", now.minusDays(40)));
		fans.add(new Fan("Bob", "agent", now.minusDays(20)));
		fans.add(new Fan("Carol", "Alice", now.minusDays(5)));
		fans.add(new Fan("Dave", "someone", now.minusDays(3)));
		agents.add(new Agent("agent", "138****0001", "1500.00", "300.00", "120.50"));
		accountJobUser("newagent", "New Agent", "AGENT002").agent = true;
		for (int i = 2; i <= 8; i++)
			agents.add(new Agent(null, String.format("139****%04d", i), (9000 - 1000 * i) + ".00", (i * 50) + ".00",
					(i * 10) + ".00"));

		User alert = accountJobUser("alert", "Alert Customer", "ALERT001");
		alert.accounts.get(0).alertLevel = 3;
		alert.allowResetAlertLevel = true;
		alert.endTime = now.plusHours(6);
		User expired = accountJobUser("expired", "Expired Customer", "OLD001");
		expired.accounts.get(0).alertLevel = 1;
		expired.allowResetAlertLevel = true;
		expired.endTime = now.minusDays(1);
		accountJobUser("pwold", "Old Password Customer", "PWOLD001").passwordExpired = true;
	}

	/** A new SMS code for the user, valid from now on for its smsSeconds. */
	synchronized String issueSmsCode(User u) {
		u.smsCode = String.format("%06d", random.nextInt(1000000));
		u.smsTime = LocalDateTime.now();
		u.smsCodes++;
		return u.smsCode;
	}

	synchronized Message message(Session s, String id) {
		if (s.account != null)
			for (Message msg : s.account.messages)
				if (msg.id.toString().equalsIgnoreCase(id))
					return msg;
		return null;
	}

	/**
	 * A transfer to the session's account: accepting adds the money to the account, declining sends
	 * it back; either way the message is done with. Gives null, or why it can't be done.
	 */
	synchronized String settleTransfer(Session s, Message msg, boolean accept) {
		if (msg.from == null)
			return "NotATransfer";
		if (msg.withdrawn)
			return "TransferCanceled";
		if (accept)
			s.account.balance = s.account.balance.add(msg.amount);
		else
			msg.from.balance = msg.from.balance.add(msg.amount);
		s.account.messages.remove(msg);
		return null;
	}

	synchronized Agent agent(String login) {
		for (Agent a : agents)
			if (login.equals(a.login))
				return a;
		return null;
	}

	/** The fans who registered through this one's link, then through theirs, and so on. */
	synchronized List<Fan> fansOf(String referrer, boolean directOnly) {
		List<Fan> found = new ArrayList<>();
		for (Fan f : fans)
			if (f.referrer.equals(referrer)) {
				found.add(f);
				if (!directOnly)
					found.addAll(fansOf(f.name, false));
			}
		return found;
	}

	public synchronized String smsCode(String login) {
		User u = users.get(login);
		return u == null ? null : u.smsCode;
	}

	public synchronized int smsCodesIssued(String login) {
		User u = users.get(login);
		return u == null ? 0 : u.smsCodes;
	}

	/** The code of the account the user's latest session got its data for. */
	public synchronized String initDataAccount(String login) {
		User u = users.get(login);
		return u == null || u.last == null || u.last.account == null ? null : u.last.account.code;
	}

	private Account accountByCode(String code) {
		for (User u : users.values())
			for (Account a : u.accounts)
				if (a.code.equals(code))
					return a;
		return null;
	}

	public synchronized String balance(String accountCode) {
		Account a = accountByCode(accountCode);
		return a == null ? null : a.balance.toPlainString();
	}

	public synchronized int alertLevel(String accountCode) {
		return accountByCode(accountCode).alertLevel;
	}

	/** The titles of the account's messages, newest first, with "*" before the unread ones. */
	public synchronized List<String> messages(String accountCode) {
		List<Message> list = new ArrayList<>(accountByCode(accountCode).messages);
		list.sort((x, y) -> y.time.compareTo(x.time));
		List<String> titles = new ArrayList<>();
		for (Message msg : list)
			titles.add((msg.read ? "" : "*") + msg.title);
		return titles;
	}
}
