// Stand-in for the trade server's order book: the working orders, open positions, price alerts
// and trade log of each account, and the rules that fill, trigger, cancel and close orders.
package standin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Prices are strings as the app sends them; everything is read and changed under the model's lock.
 * A SpotTrade, Market or Pair order fills at once; a LimitStop or OneCancelOther order waits as
 * Placed until a price reaches it (a buy limit when Ask falls to it, a buy stop when Ask rises to
 * it, a sell limit when Bid rises to it, a sell stop when Bid falls to it); the legs of one
 * transaction cancel each other once one fills; an if-done order waits in Placing until the order
 * it hangs on fills, then closes the position that order opened.
 */
final class OrderBook {
	static final String PLACING = "Placing", PLACED = "Placed", EXECUTED = "Executed", CANCELED = "Canceled";
	static final String BETTER = "Better", STOP = "Stop", INVALID = "Invalid";
	private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");

	static final class Order {
		final UUID id;
		final Model.Account account;
		final Model.Instrument instrument;
		UUID transactionId;
		String code;
		String type;	// OrderType: SpotTrade, Market, LimitStop, OneCancelOther, IfDone, Pair
		String tradeOption = INVALID;
		boolean open, buy;
		BigDecimal lot;
		String setPrice;
		String price;
		String phase = PLACED;
		String remark;
		String expireType;
		LocalDateTime submitTime = LocalDateTime.now(), time, endTime;
		UUID assigningOrderId;	// an if-done order: the order it hangs on
		String ifDoneLimit, ifDoneStop;
		int dqMaxMove;
		String instalmentPolicyId, instalmentType, recalculateRateType;	// the payment plan of a physical buy
		int period, frequence;	// frequence -1: paid in advance
		String downPayment;
		final List<Relation> relations = new ArrayList<>();
		boolean cleared;	// cleared from the working orders; the query still finds it

		Order(UUID id, Model.Account account, Model.Instrument instrument) {
			this.id = id;
			this.account = account;
			this.instrument = instrument;
		}

		boolean pending() {
			return PLACED.equals(phase) || PLACING.equals(phase);
		}
	}

	/** The lot of an open position that a close order closes (or, while pending, holds). */
	static final class Relation {
		final Position position;
		final Order close;
		final BigDecimal lot;

		Relation(Position position, Order close, BigDecimal lot) {
			this.position = position;
			this.close = close;
			this.lot = lot;
		}
	}

	static final class Position {
		final UUID id;	// the id of the order that opened it
		final String code;
		final Model.Instrument instrument;
		final boolean buy;
		final BigDecimal price;
		final LocalDateTime time;
		BigDecimal lot;
		final List<Relation> pending = new ArrayList<>();	// pending close orders on it
		final Order open;	// a physical position keeps the payment plan of the order that bought it
		boolean paidOff;	// its payment plan paid off early (PhysicalHandlers)
		LocalDateTime officialFixingDate;	// settled at the official fixing (PhysicalHandlers); null if not

		Position(Order open, BigDecimal price) {
			this.open = open;
			this.id = open.id;
			this.code = open.code;
			this.instrument = open.instrument;
			this.buy = open.buy;
			this.lot = open.lot;
			this.price = price;
			this.time = LocalDateTime.now();
		}

		/** What closing that lot of it at that price earns (a loss below zero). */
		BigDecimal profit(BigDecimal lot, BigDecimal closePrice) {
			return lot.multiply(buy ? closePrice.subtract(price) : price.subtract(closePrice)).multiply(instrument.contractSize);
		}

		/** The value of a physical position: lot x price x contract size. */
		BigDecimal value() {
			return lot.multiply(price).multiply(instrument.contractSize);
		}

		/** What is paid of the value: all of it, or on a payment plan not yet paid off its down payment. */
		BigDecimal paid() {
			if (open.instalmentPolicyId == null || paidOff)
				return value();
			return value().multiply(new BigDecimal(open.downPayment)).setScale(2, RoundingMode.HALF_UP);
		}

		/** What is still to pay of the value. */
		BigDecimal unpaid() {
			return value().subtract(paid());
		}
	}

	static final class PriceAlert {
		final UUID id;
		final Model.Instrument instrument;
		final String price;
		final int condition;	// 0 Bid below, 1 Bid above, 2 Ask below, 3 Ask above
		int state;	// 0 waiting, 1 hit, 2 seen by the user
		String hitPrice;
		LocalDateTime hitTime;

		PriceAlert(UUID id, Model.Instrument instrument, String price, int condition) {
			this.id = id;
			this.instrument = instrument;
			this.price = price;
			this.condition = condition;
		}
	}

	static final class LogEntry {
		final int id;
		final LocalDateTime time = LocalDateTime.now();
		final String text;

		LogEntry(int id, String text) {
			this.id = id;
			this.text = text;
		}
	}

	static final class Book {
		final List<Order> orders = new ArrayList<>();
		final Map<UUID, Position> positions = new LinkedHashMap<>();
		final List<PriceAlert> alerts = new ArrayList<>();
		final List<LogEntry> log = new ArrayList<>();
		int quotes;	// dealer quotes answered
		int queries;	// order queries answered
		int counterPartiesMask;	// the counterparties whose agreement the account signed, as bits
		final List<String> watchwords = new ArrayList<>();	// issued for counterparty logins, each good once
		int counterPartyPlacements;	// orders placed through a counterparty connection
	}

	/** What one request or price change did to an account: the content of its reply or push. */
	static final class Changes {
		final Model.Account account;
		final LinkedHashSet<Order> added = new LinkedHashSet<>(), updated = new LinkedHashSet<>(), removed = new LinkedHashSet<>();
		final LinkedHashSet<Position> opened = new LinkedHashSet<>(), changed = new LinkedHashSet<>(), closed = new LinkedHashSet<>();
		final List<Relation> relationsAdded = new ArrayList<>(), relationsRemoved = new ArrayList<>();
		final List<PriceAlert> alerts = new ArrayList<>();
		final List<LogEntry> log = new ArrayList<>();
		boolean fund;

		Changes(Model.Account account) {
			this.account = account;
		}

		void update(Order o) {
			if (!added.contains(o))
				updated.add(o);
		}

		boolean isEmpty() {
			return added.isEmpty() && updated.isEmpty() && removed.isEmpty() && opened.isEmpty() && changed.isEmpty()
					&& closed.isEmpty() && relationsAdded.isEmpty() && relationsRemoved.isEmpty() && alerts.isEmpty()
					&& log.isEmpty() && !fund;
		}
	}

	private final Map<Model.Account, Book> books = new HashMap<>();
	private int codes;

	Book book(Model.Account a) {
		return books.computeIfAbsent(a, k -> new Book());
	}

	Order order(Model.Account a, UUID id) {
		for (Order o : book(a).orders)
			if (o.id.equals(id))
				return o;
		return null;
	}

	String nextCode() {
		return "DEMO" + LocalDate.now().format(DAY) + String.format("%06d", ++codes);
	}

	static BigDecimal points(Model.Instrument i, int n) {
		return BigDecimal.ONE.movePointLeft(i.decimals).multiply(BigDecimal.valueOf(n));
	}

	/** The price an order fills at on the market now: Ask for a buy, Bid for a sell. */
	static BigDecimal market(Order o) {
		return o.buy ? o.instrument.ask : o.instrument.bid;
	}

	/** Why an order can't be accepted, or null. */
	String check(Order o, List<Relation> relations) {
		Book b = book(o.account);
		if (o.lot == null || o.lot.signum() <= 0)
			return "InvalidLotBalance";
		if (o.lot.compareTo(o.instrument.maxLot) > 0)
			return "OrderLotExceedMaxLot";
		if (o.open) {
			BigDecimal used = BigDecimal.ZERO;
			for (Position p : b.positions.values())
				used = used.add(p.lot.multiply(p.instrument.marginPerLot));
			for (Order w : b.orders)
				if (w.open && w.pending())
					used = used.add(w.lot.multiply(w.instrument.marginPerLot));
			if (used.add(o.lot.multiply(o.instrument.marginPerLot)).compareTo(o.account.balance) > 0)
				return "MarginIsNotEnough";
		} else {
			BigDecimal sum = BigDecimal.ZERO;
			for (Relation r : relations) {
				if (r.position == null || r.position.instrument != o.instrument || r.position.buy == o.buy)
					return "OpenOrderNotExists";
				if (r.lot.compareTo(r.position.lot) > 0)
					return "ExceedOpenLotBalance";
				sum = sum.add(r.lot);
			}
			if (relations.isEmpty() || sum.compareTo(o.lot) != 0)
				return "InvalidRelation";
		}
		if (o.setPrice != null && !o.setPrice.isEmpty() && "SpotTrade".equals(o.type)) {
			// a quoted DQ price is accepted within the instrument's AcceptDQVariation and the
			// client's own move pips, and always when the market moved in the client's favour
			BigDecimal set = new BigDecimal(o.setPrice);
			BigDecimal worse = o.buy ? market(o).subtract(set) : set.subtract(market(o));
			if (worse.compareTo(points(o.instrument, 10 + Math.max(0, o.dqMaxMove))) > 0)
				return "OutOfAcceptDQVariation";
		}
		return null;
	}

	/** Takes in an accepted order: fills it at once or lets it wait. */
	void accept(Order o, List<Relation> relations, Changes ch) {
		Book b = book(o.account);
		b.orders.add(o);
		ch.added.add(o);
		o.relations.addAll(relations);
		if ("SpotTrade".equals(o.type) || "Market".equals(o.type) || "Pair".equals(o.type)) {
			String price = o.setPrice == null || o.setPrice.isEmpty() ? market(o).toPlainString() : o.setPrice;
			execute(o, new BigDecimal(price), ch);
			return;
		}
		o.phase = o.assigningOrderId != null ? PLACING : PLACED;
		o.price = o.setPrice;
		for (Relation r : relations) {
			r.position.pending.add(r);
			ch.relationsAdded.add(r);
		}
		log(o.account, "Placed " + describe(o) + " at " + o.setPrice, ch);
		if (PLACED.equals(o.phase) && reached(o))
			execute(o, new BigDecimal(o.setPrice), ch);
	}

	/** Whether the market reached a waiting limit or stop order. */
	static boolean reached(Order o) {
		BigDecimal set = new BigDecimal(o.setPrice);
		int c = market(o).compareTo(set);
		boolean better = BETTER.equals(o.tradeOption);
		return o.buy ? (better ? c <= 0 : c >= 0) : (better ? c >= 0 : c <= 0);
	}

	void execute(Order o, BigDecimal price, Changes ch) {
		Book b = book(o.account);
		o.phase = EXECUTED;
		o.price = price.setScale(o.instrument.decimals, RoundingMode.HALF_UP).toPlainString();
		o.time = LocalDateTime.now();
		ch.update(o);
		if (o.open) {
			Position p = new Position(o, new BigDecimal(o.price));
			b.positions.put(p.id, p);
			ch.opened.add(p);
		} else {
			for (Relation r : o.relations) {
				Position p = r.position;
				if (p.pending.remove(r))
					ch.relationsRemoved.add(r);
				o.account.balance = o.account.balance.add(p.profit(r.lot, price)).setScale(o.account.currency.decimals, RoundingMode.HALF_UP);
				ch.fund = true;
				p.lot = p.lot.subtract(r.lot);
				if (p.lot.signum() <= 0) {
					b.positions.remove(p.id);
					ch.opened.remove(p);
					ch.closed.add(p);
					for (Relation other : new ArrayList<>(p.pending))	// orders still waiting to close it
						cancel(other.close, "OpenOrderIsClosed", ch);
				} else if (!ch.opened.contains(p)) {
					ch.changed.add(p);
				}
			}
		}
		log(o.account, "Executed " + describe(o) + " at " + o.price, ch);
		for (Order other : b.orders) {
			if (other == o || !other.pending())
				continue;
			if (o.transactionId.equals(other.transactionId) && "OneCancelOther".equals(o.type))
				cancel(other, "OneCancelOtherPrompt", ch);	// the other leg of the OCO
			else if (o.id.equals(other.assigningOrderId) && PLACING.equals(other.phase))
				placeDone(other, o, ch);
			else if (o.assigningOrderId != null && o.assigningOrderId.equals(other.assigningOrderId))
				cancel(other, "OneCancelOtherPrompt", ch);	// the other if-done order of the same order
		}
	}

	/** An if-done order comes into force once its order filled: it closes the position opened. */
	private void placeDone(Order done, Order filled, Changes ch) {
		done.phase = PLACED;
		Position p = book(filled.account).positions.get(filled.id);
		if (p != null) {
			Relation r = new Relation(p, done, done.lot);
			done.relations.add(r);
			p.pending.add(r);
			ch.relationsAdded.add(r);
		}
		ch.update(done);
	}

	void cancel(Order o, String remark, Changes ch) {
		if (!o.pending())
			return;
		o.phase = CANCELED;
		o.remark = remark;
		ch.update(o);
		for (Relation r : o.relations)
			if (r.position.pending.remove(r))
				ch.relationsRemoved.add(r);
		log(o.account, "Canceled " + describe(o), ch);
		for (Order done : book(o.account).orders)
			if (o.id.equals(done.assigningOrderId))
				cancel(done, remark, ch);
	}

	/** A new price of one instrument: the waiting orders it reaches fill, the alerts it reaches are hit. */
	List<Changes> onPrice(Model.Instrument i) {
		List<Changes> all = new ArrayList<>();
		for (Map.Entry<Model.Account, Book> e : books.entrySet()) {
			Changes ch = new Changes(e.getKey());
			for (Order o : new ArrayList<>(e.getValue().orders))
				if (o.instrument == i && PLACED.equals(o.phase) && !INVALID.equals(o.tradeOption) && reached(o))
					execute(o, new BigDecimal(o.setPrice), ch);
			for (PriceAlert a : e.getValue().alerts) {
				if (a.instrument != i || a.state != 0)
					continue;
				BigDecimal now = a.condition < 2 ? i.bid : i.ask;
				int c = now.compareTo(new BigDecimal(a.price));
				if (a.condition % 2 == 0 ? c < 0 : c > 0) {
					a.state = 1;
					a.hitPrice = now.toPlainString();
					a.hitTime = LocalDateTime.now();
					ch.alerts.add(a);
				}
			}
			if (!ch.isEmpty())
				all.add(ch);
		}
		return all;
	}

	void log(Model.Account a, String text, Changes ch) {
		Book b = book(a);
		LogEntry e = new LogEntry(b.log.size() + 1, text);
		b.log.add(e);
		ch.log.add(e);
	}

	/** A physical buy's payment plan: "Instalment 3 x 0 down 0.300 EqualPrincipal NextMonth", "Prepay down 0.2", or "none". */
	static String plan(Order o) {
		if (o.instalmentPolicyId == null)
			return "none";
		if (o.frequence == -1)
			return "Prepay down " + o.downPayment;
		return "Instalment " + o.period + " x " + o.frequence + " down " + o.downPayment + " " + o.instalmentType + " "
				+ o.recalculateRateType;
	}

	static String describe(Order o) {
		return o.instrument.code + " " + (o.open ? "open " : "close ") + (o.buy ? "buy " : "sell ") + (o.lot == null ? "?" : o.lot.toPlainString())
				+ (INVALID.equals(o.tradeOption) ? "" : " " + o.tradeOption.toLowerCase());
	}
}
