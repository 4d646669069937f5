// Stand-in for the trade server's data: users, accounts, instruments with quotes, sessions.
package standin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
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
		String password;	// changed by UpdatePassword
		final UUID id;	// the user id is also the customer id
		final String name;
		final List<Account> accounts = new ArrayList<>();
		int failedLogins;
		Session last;
		// Settings jobs (SettingsHandlers): the login settings and password rule this user gets.
		boolean mustActivate, passwordExpired;
		String passwordPattern, passwordTip;
		int idleTimeout;	// minutes, 0 = none
		int kickouts;	// sessions ended by a later login of this user
		// Account jobs (AccountHandlers): what the login settings ask of this user.
		int smsSeconds;	// > 0: each login asks for an SMS code valid this many seconds
		String smsCode;
		LocalDateTime smsTime;
		int smsCodes;	// codes issued so far
		boolean agent, allowResetAlertLevel;
		LocalDateTime endTime;	// end of the accounts' validity; null: none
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
		String phonePin;	// telephone identification code (SettingsHandlers)
		List<Instrument> chosen;	// the instruments shown, in order; null = all (SettingsHandlers)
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
		Physical physical;	// physical metal settings (see the physical part below); null for a Forex instrument
		LocalDateTime officialFixingDate;	// when open positions may be settled at the official fixing; null if never
		String quoteLot = "1000000";	// a DQ lot above it asks the dealer for a quote first
		boolean singlePrice;	// quoted with one price, the Bid
		String category = "Forex";
		int counterPartyId;	// traded through that counterparty (TradingHandlers), 0 for none
		boolean paymentPlans;	// a physical instrument bought in full, prepaid or on instalment (TradingHandlers.instrumentExtras)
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
		String language;	// the app's, the first part of the Login's Version
		boolean initSent, loggedOut;
		boolean kickedOut;	// ended by a later login of the same user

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
		Transfer transfer;	// one made in the app (FundsHandlers.applyTransfer), settled with this message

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
	final String registerUrl = "http://localhost/register";	// where shared invitations open an account
	final UUID quotePolicyId = UUID.fromString("9a000000-0000-4000-8000-000000000001");
	final Currency usd = new Currency(UUID.fromString("c0000000-0000-4000-8000-000000000001"), "USD", "US Dollar", 2);
	final Map<String, User> users = new LinkedHashMap<>();
	final List<Instrument> instruments = new ArrayList<>();
	int minimumVersion;	// logins from app version codes below it are refused; 0: none
	private final Map<String, Session> sessions = new HashMap<>();
	private final Random random = new Random();
	final List<Agent> agents = new ArrayList<>();	// account jobs
	final List<Fan> fans = new ArrayList<>();

	Model() {
		User demo = new User("demo", "demo", UUID.fromString("0b6f2a3e-1111-4c2d-9e8f-000000000001"), "Demo Customer");
		demo.accounts.add(new Account(UUID.fromString("a0000000-0000-4000-8000-000000000001"), "DEMO001", "Demo Account",
				usd, new BigDecimal("100000.00")));
		users.put(demo.login, demo);
		demo.passwordPattern = "^[A-Za-z0-9]{4,16}$";
		demo.passwordTip = "4 to 16 letters or digits";
		demo.accounts.get(0).phonePin = "1234";
		// Settings jobs: a user whose account must be activated, and one whose password has expired.
		User newcomer = new User("newcomer", "welcome1", UUID.fromString("0b6f2a3e-2222-4c2d-9e8f-000000000001"), "New Customer");
		newcomer.accounts.add(new Account(UUID.fromString("a0000000-2222-4000-8000-000000000001"), "NEWC001", "New Account",
				usd, new BigDecimal("10000.00")));
		newcomer.mustActivate = true;
		users.put(newcomer.login, newcomer);
		User pwexpired = new User("pwexpired", "expired1", UUID.fromString("0b6f2a3e-2222-4c2d-9e8f-000000000002"), "Renewing Customer");
		pwexpired.accounts.add(new Account(UUID.fromString("a0000000-2222-4000-8000-000000000002"), "PWEXP001", "Renewing Account",
				usd, new BigDecimal("10000.00")));
		pwexpired.passwordExpired = true;
		users.put(pwexpired.login, pwexpired);
		instruments.add(new Instrument(1, "EURUSD", 5, "100000", "1.08500", "0.00012"));
		instruments.add(new Instrument(2, "USDJPY", 3, "100000", "155.200", "0.015"));
		instruments.add(new Instrument(3, "XAUUSD", 2, "100", "2350.00", "0.30"));
		seedPhysical(demo.accounts.get(0));
		addAccountJobUsers();
		seedTrading();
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
		if (u.last != null && !u.last.loggedOut && sessions.remove(u.last.id) != null) {	// one session per user
			u.last.kickedOut = true;
			u.kickouts++;
		}
		u.last = s;
		return s;
	}

	/** Whether the app's version code (from the Login's Version) is below the lowest one allowed. */
	synchronized boolean refusesVersion(String versionCode) {
		try {
			return Integer.parseInt(versionCode.trim()) < minimumVersion;
		} catch (NumberFormatException e) {
			return minimumVersion > 0;
		}
	}

	/** From now on logins from app version codes below this one are refused (0: none). For tests. */
	public synchronized void requireVersion(int code) {
		minimumVersion = code;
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

	// ---- Physical metal -------------------------------------------------------------------
	// A physical gold instrument that allows delivery and instalments, with the demo account's
	// physical inventory, a deficit (short) position and delivery requests; and a Forex gold
	// instrument with an official fixing date, with one open position on it.

	static final class Physical {
		final UUID deliveryPointGroupId = UUID.fromString("d9000000-0000-4000-8000-000000000001");
		final UUID instalmentPolicyId = UUID.fromString("1b000000-0000-4000-8000-000000000001");
		final Map<UUID, String> addresses = new LinkedHashMap<>();	// the delivery point group's addresses
		final String unit = "g";
		final int instalmentPeriod = 3;	// the instalment plan offered: 3 monthly payments
		final BigDecimal terminateFee = new BigDecimal("50");	// for paying an instalment plan off early
	}

	/** A physical inventory or deficit order, or an open position. */
	static final class Holding {
		final UUID id;
		final String code;
		final Account account;
		final Instrument instrument;
		final boolean buy;
		final String price;
		final LocalDateTime time;
		final int period;	// 0: paid in full; otherwise the number of instalments
		final BigDecimal value;	// the value to pay for a physical order
		BigDecimal lot;
		BigDecimal paid;	// paid so far, as a negative amount
		LocalDateTime officialFixingDate;

		Holding(int n, String code, Account account, Instrument instrument, boolean buy, String lot, String price,
				int daysAgo, int period, String value, String paid) {
			this.id = UUID.fromString(String.format("0f000000-0000-4000-8000-%012d", n));
			this.code = code;
			this.account = account;
			this.instrument = instrument;
			this.buy = buy;
			this.lot = new BigDecimal(lot);
			this.price = price;
			this.time = LocalDateTime.now().minusDays(daysAgo).withNano(0);
			this.period = period;
			this.value = new BigDecimal(value);
			this.paid = new BigDecimal(paid);
		}

		BigDecimal unpaid() {
			return value.add(paid).abs();
		}
	}

	static final class DeliveryRequest {
		final UUID id;
		final String code;
		final Account account;
		final Instrument instrument;
		final BigDecimal quantity;
		final LocalDateTime submitTime;
		final String deliveryDate;
		final UUID addressId;
		final String status;	// the app's DeliveryRequestStatus

		DeliveryRequest(UUID id, String code, Account account, Instrument instrument, BigDecimal quantity,
				LocalDateTime submitTime, String deliveryDate, UUID addressId, String status) {
			this.id = id;
			this.code = code;
			this.account = account;
			this.instrument = instrument;
			this.quantity = quantity;
			this.submitTime = submitTime;
			this.deliveryDate = deliveryDate;
			this.addressId = addressId;
			this.status = status;
		}
	}

	/** An instalment order paid off: its unpaid value and the fee, taken from the balance. */
	static final class Payoff {
		final Account account;
		final String orderCode;
		final BigDecimal amount;
		final LocalDateTime time = LocalDateTime.now();

		Payoff(Account account, String orderCode, BigDecimal amount) {
			this.account = account;
			this.orderCode = orderCode;
			this.amount = amount;
		}
	}

	final List<Holding> physicalInventory = new ArrayList<>();
	final List<Holding> deficitInventory = new ArrayList<>();
	final List<Holding> fixingPositions = new ArrayList<>();
	final List<DeliveryRequest> deliveryRequests = new ArrayList<>();
	final List<Payoff> payoffs = new ArrayList<>();
	final List<String[]> savedLogs = new ArrayList<>();	// logCode, dateTime, description, transactionId

	private void seedPhysical(Account demo) {
		Instrument gold = new Instrument(21, "AU9999", 2, "100", "75.00", "0.20");	// 1 lot is 100 g
		gold.physical = new Physical();
		gold.category = "Physical";
		gold.physical.addresses.put(UUID.fromString("ad000000-0000-4000-8000-000000000001"), "Vault A Hong Kong");
		gold.physical.addresses.put(UUID.fromString("ad000000-0000-4000-8000-000000000002"), "Vault B Macau");
		instruments.add(gold);
		physicalInventory.add(new Holding(1, "PH0001", demo, gold, true, "2", "72.00", 5, 0, "0", "0"));
		physicalInventory.add(new Holding(2, "PH0002", demo, gold, true, "1", "74.00", 3, 3, "7400", "-2400"));
		physicalInventory.add(new Holding(3, "PH0003", demo, gold, true, "30", "74.00", 1, 3, "222000", "-22000"));
		deficitInventory.add(new Holding(4, "PH0004", demo, gold, false, "1", "76.00", 2, 0, "7600", "-1520"));
		deliveryRequests.add(new DeliveryRequest(UUID.fromString("de000000-0000-4000-8000-000000000001"), "DR0001", demo,
				gold, new BigDecimal("100"), LocalDateTime.now().minusDays(2).withNano(0), null, null, "Approved"));
		deliveryRequests.add(new DeliveryRequest(UUID.fromString("de000000-0000-4000-8000-000000000002"), "DR0002", demo,
				gold, new BigDecimal("50"), LocalDateTime.now().minusDays(4).withNano(0), null, null, "Cancelled"));

		Instrument fixed = new Instrument(22, "AUTD", 2, "1000", "75.10", "0.10");
		fixed.officialFixingDate = LocalDate.now().plusDays(7).atStartOfDay();
		instruments.add(fixed);
		fixingPositions.add(new Holding(5, "OP0001", demo, fixed, true, "1", "74.80", 1, 0, "0", "0"));
	}

	Instrument instrument(UUID id) {
		for (Instrument i : instruments)
			if (i.id.equals(id))
				return i;
		return null;
	}

	static Holding holding(List<Holding> list, UUID id) {
		for (Holding o : list)
			if (o.id.equals(id))
				return o;
		return null;
	}

	// Read-only queries for tests, physical part.

	/** An inventory order's lot, or null once it is all delivered or was never there. */
	public synchronized String inventoryLot(String orderCode) {
		for (Holding o : physicalInventory)
			if (o.code.equals(orderCode))
				return o.lot.toPlainString();
		return null;
	}

	/** What is still to pay of an inventory order, or of a physical position bought on a payment plan. */
	public synchronized String unpaid(String orderCode) {
		for (Holding o : physicalInventory)
			if (o.code.equals(orderCode))
				return o.unpaid().toPlainString();
		OrderBook.Position p = bookPosition(orderCode);
		return p == null ? null : p.unpaid().toPlainString();
	}

	/** The delivery requests as "code status quantity address", oldest first. */
	public synchronized List<String> deliveryRequests() {
		List<String> list = new ArrayList<>();
		for (DeliveryRequest d : deliveryRequests)
			list.add(d.code + " " + d.status + " " + d.quantity.stripTrailingZeros().toPlainString() + " "
					+ (d.addressId == null ? "-" : d.instrument.physical.addresses.get(d.addressId)));
		return list;
	}

	/** The delivery date asked for in a delivery request, or null. */
	public synchronized String deliveryDate(String requestCode) {
		for (DeliveryRequest d : deliveryRequests)
			if (d.code.equals(requestCode))
				return d.deliveryDate;
		return null;
	}

	/** The official fixing date of an open position in the order book, or null. */
	public synchronized LocalDateTime officialFixingDate(String positionCode) {
		OrderBook.Position p = bookPosition(positionCode);
		return p == null ? null : p.officialFixingDate;
	}

	private OrderBook.Position bookPosition(String code) {
		for (User u : users.values())
			for (Account a : u.accounts)
				for (OrderBook.Position p : book.book(a).positions.values())
					if (p.code.equals(code))
						return p;
		return null;
	}

	/** The descriptions of the logs the app saved with that code. */
	public synchronized List<String> savedLogs(String logCode) {
		List<String> list = new ArrayList<>();
		for (String[] log : savedLogs)
			if (log[0].equals(logCode))
				list.add(log[2]);
		return list;
	}

	// Funds (FundsHandlers): the deposit-tab switches, bank reference data, bank accounts, margin
	// PINs, transfers, online deposit orders and payment instructions. A second customer, peer,
	// has the account that transfers go to.

	static final class Bank {
		final UUID id;
		final String name;
		final String countryId;

		Bank(UUID id, String name, String countryId) {
			this.id = id;
			this.name = name;
			this.countryId = countryId;
		}
	}

	/** An approved bank account; the fields are Apply's arguments. */
	static final class BankAccount {
		UUID id;
		UUID accountId;
		String countryId, bankId, bankName, number, type, opener, prop, currencyId, currencyName, idType, idNo,
				provinceId, cityId, address, swiftCode;
	}

	/** Money moved out of the source at once; back on Decline, into the target on Accept. */
	static final class Transfer {
		final UUID id = UUID.randomUUID();
		final Account source;
		final Account target;
		final BigDecimal amount;
		String state = "Pending";
		final LocalDateTime time = LocalDateTime.now();
		LocalDateTime settled;	// when it was accepted, declined or canceled

		Transfer(Account source, Account target, BigDecimal amount) {
			this.source = source;
			this.target = target;
			this.amount = amount;
		}
	}

	/** An online deposit order, paid in the account's currency; no payment provider is stood in, so it stays unpaid. */
	static final class PaymentOrder {
		final String orderNo;
		final Account account;
		final UUID payCurrencyId;
		final BigDecimal originAmount;
		final BigDecimal payAmount;

		PaymentOrder(String orderNo, Account account, UUID payCurrencyId, BigDecimal originAmount, BigDecimal payAmount) {
			this.orderNo = orderNo;
			this.account = account;
			this.payCurrencyId = payCurrencyId;
			this.originAmount = originAmount;
			this.payAmount = payAmount;
		}
	}

	/** A withdrawal instruction, waiting for the back office. */
	static final class PaymentInstruction {
		final String code;
		final Account account;
		final BigDecimal amount;
		final String bankAccountNo;
		final LocalDateTime time = LocalDateTime.now();

		PaymentInstruction(String code, Account account, BigDecimal amount, String bankAccountNo) {
			this.code = code;
			this.account = account;
			this.amount = amount;
			this.bankAccountNo = bankAccountNo;
		}
	}

	boolean enableAccountDeposit = true, enablePI = true, enableAccountTransfer = true;
	boolean enableMarginPin = true, enableTransferMarginPin = true, allowEditBankAccount = true;
	int maxCustomerBankNo = 3;
	final List<String> paymentInstructionRequired = new ArrayList<>(List.of("Amount", "BeneficiaryName", "BankAccountNo", "BankName"));
	final BigDecimal minDeposit = new BigDecimal("50.00");
	final String paymentMessage = "Instruction {0} received; funds are paid out within two working days.";
	final String fundTransferNote = "Transfers wait for the receiving account to accept them.";
	final String countryId = "1", countryName = "Hong Kong";
	final String provinceId = "11", provinceName = "Hong Kong Island";
	final String cityId = "1101", cityName = "Central";
	final List<Bank> banks = new ArrayList<>(List.of(
			new Bank(UUID.fromString("ba000000-0000-4000-8000-000000000001"), "Harbour Bank", countryId),
			new Bank(UUID.fromString("ba000000-0000-4000-8000-000000000002"), "Peak Savings Bank", countryId)));
	final List<BankAccount> bankAccounts = new ArrayList<>();
	int bankAccountListings;	// GetAccountBanksApproved answered
	final Map<UUID, String> marginPins = new HashMap<>();	// by account id
	final Map<UUID, String> genders = new HashMap<>();	// by user id
	final List<Transfer> transfers = new ArrayList<>();
	final List<PaymentOrder> paymentOrders = new ArrayList<>();
	final List<PaymentInstruction> paymentInstructions = new ArrayList<>();

	{
		User peer = new User("peer", "peer", UUID.fromString("0b6f2a3e-1111-4c2d-9e8f-000000000002"), "Chan");
		peer.accounts.add(new Account(UUID.fromString("a0000000-0000-4000-8000-000000000002"), "PEER001", "Peer Account",
				usd, new BigDecimal("5000.00")));
		users.put(peer.login, peer);
		genders.put(peer.id, "Male");
		UUID demoAccount = UUID.fromString("a0000000-0000-4000-8000-000000000001");	// demo's, made in the constructor
		marginPins.put(demoAccount, "1234");
		BankAccount b = new BankAccount();
		b.id = UUID.fromString("bb000000-0000-4000-8000-000000000001");
		b.accountId = demoAccount;
		b.countryId = countryId;
		b.bankId = banks.get(0).id.toString();
		b.number = "012-345678-901";
		b.type = "00";
		b.opener = "Demo Customer";
		b.prop = "0";
		b.currencyId = usd.id.toString();
		b.idType = "0";
		b.idNo = "A1234567";
		b.provinceId = provinceId;
		b.cityId = cityId;
		b.address = "1 Queen's Road";
		b.swiftCode = "HRBKHKHH";
		bankAccounts.add(b);
	}

	/** Offers or withholds the deposit tab's entries from the next login on (for tests). */
	public synchronized void offerDepositTab(boolean accountDeposit, boolean paymentInstruction, boolean accountTransfer) {
		enableAccountDeposit = accountDeposit;
		enablePI = paymentInstruction;
		enableAccountTransfer = accountTransfer;
	}

	/** Any user's account with that code, or null. */
	synchronized Account accountByCode(String code) {
		for (User u : users.values())
			for (Account a : u.accounts)
				if (a.code.equalsIgnoreCase(code))
					return a;
		return null;
	}

	/** Any user's account with that id, or null. */
	synchronized Account accountById(String id) {
		for (User u : users.values())
			for (Account a : u.accounts)
				if (a.id.toString().equalsIgnoreCase(id))
					return a;
		return null;
	}

	synchronized User owner(Account a) {
		for (User u : users.values())
			if (u.accounts.contains(a))
				return u;
		return null;
	}

	synchronized Bank bank(String id) {
		for (Bank b : banks)
			if (b.id.toString().equalsIgnoreCase(id))
				return b;
		return null;
	}

	synchronized List<BankAccount> bankAccounts(Account a) {
		List<BankAccount> list = new ArrayList<>();
		for (BankAccount b : bankAccounts)
			if (b.accountId.equals(a.id))
				list.add(b);
		return list;
	}

	// Logs (LogHandlers): what the app reported the user did, as "logCode: description".

	// Settings jobs (SettingsHandlers): the instruments an account shows, in its order.

	synchronized List<Instrument> chosen(Account a) {
		return a.chosen != null ? a.chosen : instruments;
	}

	/** The login settings of this user's next login carry this idle timeout (for tests). */
	public synchronized void setIdleTimeout(String login, int minutes) {
		users.get(login).idleTimeout = minutes;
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

	/** The language the app sent with the user's latest Login. */
	public synchronized String language(String login) {
		User u = users.get(login);
		return u == null || u.last == null ? null : u.last.language;
	}

	public synchronized int failedLogins(String login) {
		User u = users.get(login);
		return u == null ? 0 : u.failedLogins;
	}

	public synchronized boolean initDataSent(String login) {
		User u = users.get(login);
		return u != null && u.last != null && u.last.initSent;
	}

	public synchronized boolean isSelected(String accountCode) {
		Account a = accountByCode(accountCode);
		return a != null && a.selected;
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

		Account news = accountJobUser("news", "News Customer", "NEWS001").accounts.get(0);
		Message read = new Message(now.minusDays(3), "Welcome", "Welcome to Stand-in Trading.", null, null);
		read.read = true;
		news.messages.add(read);
		news.messages.add(new Message(now.minusDays(1), "Holiday hours", "Markets close early on Friday.", null, null));
		news.messages.add(new Message(now.minusHours(2), "Transfer from MULTI001", "MULTI001 sends you 500.00 USD.",
				multi.accounts.get(0), new BigDecimal("500.00")));
		multi.accounts.get(0).balance = multi.accounts.get(0).balance.subtract(new BigDecimal("500.00"));	// sent: taken from the sender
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
		if (msg.transfer != null) {
			msg.transfer.state = accept ? "Accepted" : "Declined";
			msg.transfer.settled = LocalDateTime.now();
		}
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

	public synchronized String balance(String accountCode) {
		Account a = accountByCode(accountCode);
		return a == null ? null : a.balance.toPlainString();
	}

	public synchronized int bankAccountListings() {
		return bankAccountListings;
	}

	/** The account's approved bank account numbers, in the order they were added. */
	public synchronized List<String> bankAccountNumbers(String accountCode) {
		List<String> list = new ArrayList<>();
		Account a = accountByCode(accountCode);
		if (a != null)
			for (BankAccount b : bankAccounts(a))
				list.add(b.number);
		return list;
	}

	public synchronized List<String> logs() {
		List<String> list = new ArrayList<>();
		for (String[] log : savedLogs)
			list.add(log[0] + ": " + log[2]);
		return list;
	}

	/** Each transfer as "source>target amount state". */
	public synchronized List<String> transfers() {
		List<String> list = new ArrayList<>();
		for (Transfer t : transfers)
			list.add(t.source.code + ">" + t.target.code + " " + t.amount.toPlainString() + " " + t.state);
		return list;
	}

	/** Each online deposit order as "orderNo amount currency". */
	public synchronized List<String> paymentOrders() {
		List<String> list = new ArrayList<>();
		for (PaymentOrder o : paymentOrders)
			list.add(o.orderNo + " " + o.payAmount.toPlainString() + " " + o.account.currency.code);
		return list;
	}

	/** Each payment instruction as "code account amount bankAccountNo". */
	public synchronized List<String> paymentInstructions() {
		List<String> list = new ArrayList<>();
		for (PaymentInstruction p : paymentInstructions)
			list.add(p.code + " " + p.account.code + " " + p.amount.toPlainString() + " " + p.bankAccountNo);
		return list;
	}

	// Read-only queries for the settings jobs.

	public synchronized String password(String login) {
		User u = users.get(login);
		return u == null ? null : u.password;
	}

	public synchronized boolean mustActivate(String login) {
		User u = users.get(login);
		return u != null && u.mustActivate;
	}

	public synchronized boolean isPasswordExpired(String login) {
		User u = users.get(login);
		return u != null && u.passwordExpired;
	}

	public synchronized int kickouts(String login) {
		User u = users.get(login);
		return u == null ? 0 : u.kickouts;
	}

	public synchronized String phonePin(String accountCode) {
		Account a = accountByCode(accountCode);
		return a == null ? null : a.phonePin;
	}

	/** The codes of the instruments the account shows, in their order. */
	public synchronized List<String> shownInstruments(String accountCode) {
		List<String> codes = new ArrayList<>();
		for (Instrument i : chosen(accountByCode(accountCode)))
			codes.add(i.code);
		return codes;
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

	// ---- Trading (TradingHandlers, OrderBook): orders, positions, price alerts, dealer quotes, counterparty ----

	final OrderBook book = new OrderBook();
	static final int PARTNER = 1;	// the one counterparty: its id is also its bit in an account's counterparty mask
	static final String PARTNER_NAME = "Partner Bank";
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
		User classic = new User("classic", "classic", UUID.fromString("0b6f2a3e-1111-4c2d-9e8f-000000000003"), "Classic Customer");
		classic.mobileStyle = "Default";
		classic.accounts.add(new Account(UUID.fromString("a0000000-0000-4000-8000-000000000003"), "DEMO002", "Classic Account",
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
}
