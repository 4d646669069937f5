// Stand-in for the trade server's trading requests: Place, Quote, ModifyOrder, CancelLMTOrder,
// ClearWorkingOrder, QueryOrder, UpdatePriceAlertState; for the counterparty of an instrument:
// SignAgreement, ConvertPlaceToTransaction, GetWatchWorlds, and on the counterparty connection
// LoginCounterTrader, PlaceForCounterTrader; and the account pushes that follow a price change
// (filled orders, hit price alerts).
package standin;

import static standin.Xml.el;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * App side: com/request/PlaceRequest, QuoteRequest, ModifyOrderRequest, CancelOrderRequest,
 * ClearOrderRequest, QueryOrderRequest, UpdatePriceAlertStateRequest, CounterPartyServerRequest and
 * SampleRequest's SignAgreement, ConvertPlaceToTransaction and GetWatchWorlds. Replies carry the account's changes as an <Account> delta.
 */
final class TradingHandlers {
	private static final long QUOTE_ANSWER_DELAY_MILLIS = 300;	// the app waits for the answer only after the reply
	static final BigDecimal PLAN_TERMINATE_FEE = new BigDecimal("10");	// a lump sum for paying a payment plan off early

	private TradingHandlers() {
	}

	static void register(Map<String, StandInServer.Handler> h) {
		h.put("Place", TradingHandlers::place);
		h.put("Quote", TradingHandlers::quote);
		h.put("ModifyOrder", TradingHandlers::modifyOrder);
		h.put("CancelLMTOrder", TradingHandlers::cancel);
		h.put("ClearWorkingOrder", TradingHandlers::clear);
		h.put("QueryOrder", TradingHandlers::queryOrder);
		h.put("UpdatePriceAlertState", TradingHandlers::updatePriceAlertState);
		h.put("SignAgreement", TradingHandlers::signAgreement);
		h.put("ConvertPlaceToTransaction", TradingHandlers::convertPlaceToTransaction);
		h.put("GetWatchWorlds", TradingHandlers::getWatchWords);
		h.put("LoginCounterTrader", TradingHandlers::loginCounterTrader);
		h.put("PlaceForCounterTrader", TradingHandlers::placeForCounterTrader);
	}

	/**
	 * The instruction travels as escaped XML text. Each placing order gets an <Order Id ErrorCode>
	 * and its working order in the reply, accepted or refused (the app waits for every one).
	 */
	private static String place(StandInServer.Connection c, StandInServer.Request r, Model.Session s) throws Exception {
		Model m = c.server().model();
		Element pi = Xml.parse(r.arg("PlacingInstruction").getBytes("UTF-8"));
		synchronized (m) {
			Model.Instrument ins = m.instrument(UUID.fromString(pi.getAttribute("InstrumentId")));
			if (ins != null && ins.counterPartyId != 0)
				return StandInServer.error("OrderTypeIsNotAcceptable");	// its orders go through the counterparty
			return placeInstruction(m, s, pi);
		}
	}

	private static String placeInstruction(Model m, Model.Session s, Element pi) {
		StringBuilder sb = new StringBuilder();
		{
			Model.Account a = s.account;
			Model.Instrument ins = m.instrument(UUID.fromString(pi.getAttribute("InstrumentId")));
			if (a == null || ins == null || !a.id.toString().equalsIgnoreCase(pi.getAttribute("AccountId")))
				return StandInServer.error("TransactionNotExists");
			String placingType = pi.getAttribute("PlacingType");
			OrderBook.Book book = m.book.book(a);
			Map<UUID, List<Element>> relations = new HashMap<>();
			for (Element rel : children(Xml.child(pi, "OrderRelations"), "OpenCloseRelation"))
				relations.computeIfAbsent(UUID.fromString(rel.getAttribute("CloseOrderId")), k -> new ArrayList<>()).add(rel);
			UUID transaction = UUID.randomUUID();
			OrderBook.Changes ch = new OrderBook.Changes(a);
			List<OrderBook.Order> legs = new ArrayList<>();
			Map<OrderBook.Order, List<OrderBook.Relation>> closes = new HashMap<>();
			for (Element po : children(Xml.child(pi, "PlacingOrders"), "PlacingOrder")) {
				OrderBook.Order o = new OrderBook.Order(UUID.fromString(po.getAttribute("Id")), a, ins);
				o.transactionId = transaction;
				o.code = m.book.nextCode();
				o.type = "Pair".equals(placingType) ? "SpotTrade" : placingType;
				o.open = Boolean.parseBoolean(po.getAttribute("IsOpen"));
				o.buy = Boolean.parseBoolean(po.getAttribute("IsBuy"));
				o.lot = decimal(po.getAttribute("Lot"));
				o.setPrice = po.getAttribute("SetPrice");
				if (po.hasAttribute("TradeOption"))
					o.tradeOption = po.getAttribute("TradeOption");
				if (po.hasAttribute("DQMaxMove"))
					o.dqMaxMove = Integer.parseInt(po.getAttribute("DQMaxMove"));
				o.ifDoneLimit = attr(po, "LimitPriceForIfDone");
				o.ifDoneStop = attr(po, "StopPriceForIfDone");
				o.expireType = attr(pi, "PendingOrderExpireType");
				o.instalmentPolicyId = attr(pi, "InstalmentPolicyId");
				if (o.instalmentPolicyId != null && o.open && o.buy) {
					o.period = Integer.parseInt(pi.getAttribute("Period"));
					o.frequence = Integer.parseInt(pi.getAttribute("InstalmentFrequence"));
					o.downPayment = pi.getAttribute("DownPayment");
					o.instalmentType = attr(pi, "InstalmentType");
					o.recalculateRateType = attr(pi, "RecalculateRateType");
				} else {
					o.instalmentPolicyId = null;
				}
				List<OrderBook.Relation> rels = new ArrayList<>();
				for (Element rel : relations.getOrDefault(o.id, List.of()))
					rels.add(new OrderBook.Relation(book.positions.get(UUID.fromString(rel.getAttribute("OpenOrderId"))), o,
							decimal(rel.getAttribute("Lot"))));
				closes.put(o, rels);
				String error = m.book.check(o, rels);
				if (error != null) {
					o.phase = OrderBook.CANCELED;
					o.remark = error;
					o.price = o.setPrice;
					book.orders.add(o);
					ch.added.add(o);
					m.book.log(a, "Refused " + OrderBook.describe(o) + ": " + error, ch);
				} else {
					legs.add(o);
					for (String[] done : new String[][] { { o.ifDoneLimit, OrderBook.BETTER }, { o.ifDoneStop, OrderBook.STOP } })
						if (done[0] != null)
							legs.add(doneOrder(m, o, done[0], done[1]));
				}
				sb.append("<Order Id=\"").append(o.id).append("\" ErrorCode=\"").append(error == null ? "OK" : error).append("\"/>");
			}
			for (OrderBook.Order o : legs)	// the if-done orders first, so a fill at once finds them
				if (o.assigningOrderId != null)
					m.book.accept(o, List.of(), ch);
			for (OrderBook.Order o : legs)
				if (o.assigningOrderId == null)
					m.book.accept(o, closes.get(o), ch);
			sb.append(accountXml(m, ch));
		}
		return sb.toString();
	}

	// The counterparty of an instrument: the app signs its agreement, converts an order into the
	// counterparty's transaction, logs in on a connection of its own (with a watchword) and places
	// the transaction there.

	private static String signAgreement(StandInServer.Connection c, StandInServer.Request r, Model.Session s) {
		Model m = c.server().model();
		synchronized (m) {
			if (s.account == null || !s.account.id.toString().equalsIgnoreCase(r.arg("accountID"))
					|| !String.valueOf(Model.PARTNER).equals(r.arg("counterPartyId")))
				return "<content_result>false</content_result>";
			m.book.book(s.account).counterPartiesMask |= Model.PARTNER;
		}
		return "<content_result>true</content_result>";
	}

	/** The transaction holds the placing instruction for the counterparty; only a signed account gets one. */
	private static String convertPlaceToTransaction(StandInServer.Connection c, StandInServer.Request r, Model.Session s) {
		Model m = c.server().model();
		synchronized (m) {
			if (s.account == null || (m.book.book(s.account).counterPartiesMask & Model.PARTNER) == 0)
				return StandInServer.error("AccountIsNotTrading");
			String transaction = "<Transaction Id=\"" + UUID.randomUUID() + "\" CounterPartyId=\"" + Model.PARTNER + "\" AccountId=\""
					+ s.account.id + "\">" + r.arg("PlacingInstruction") + "</Transaction>";
			return " TransationsXML=\"" + Xml.attr(transaction) + "\">";
		}
	}

	private static String getWatchWords(StandInServer.Connection c, StandInServer.Request r, Model.Session s) {
		Model m = c.server().model();
		int count = r.arg("count") == null ? 16 : Integer.parseInt(r.arg("count"));
		synchronized (m) {
			return "<content_result>" + String.join(",", watchwords(m, s.account, count)) + "</content_result>";
		}
	}

	private static List<String> watchwords(Model m, Model.Account a, int count) {
		List<String> issued = m.book.book(a).watchwords;
		List<String> fresh = new ArrayList<>();
		for (int i = 0; i < count; i++)
			fresh.add(UUID.randomUUID().toString().replace("-", "").substring(0, 12));
		issued.addAll(fresh);
		return fresh;
	}

	/** On the counterparty connection: the user, and a watchword issued to the account and not used yet. */
	private static String loginCounterTrader(StandInServer.Connection c, StandInServer.Request r, Model.Session none) {
		Model m = c.server().model();
		synchronized (m) {
			Model.User u = m.user(uuid(r.arg("userId")));
			Model.Account a = u == null || u.accounts.isEmpty() ? null : u.accounts.get(0);
			if (a == null || !m.book.book(a).watchwords.remove(r.arg("watchword")))
				return StandInServer.error("LoginFailed");
			return " Session=\"" + m.counterPartySession(u, a).id + "\">";
		}
	}

	private static String placeForCounterTrader(StandInServer.Connection c, StandInServer.Request r, Model.Session s) throws Exception {
		if (r.arg("transXml") == null)
			return StandInServer.error("TransactionNotExists");
		Model m = c.server().model();
		Element transaction = Xml.parse(r.arg("transXml").getBytes("UTF-8"));
		Element pi = Xml.child(transaction, "PlacingInstruction");
		synchronized (m) {
			if (s.account == null || !s.account.id.toString().equalsIgnoreCase(transaction.getAttribute("AccountId")))
				return StandInServer.error("IsNotAccountOwner");
			m.book.book(s.account).counterPartyPlacements++;
			return placeInstruction(m, s, pi);
		}
	}

	/** An if-done order: it closes what its order opens, on the other side, at its own price. */
	private static OrderBook.Order doneOrder(Model m, OrderBook.Order on, String price, String option) {
		OrderBook.Order d = new OrderBook.Order(UUID.randomUUID(), on.account, on.instrument);
		d.transactionId = UUID.randomUUID();
		d.code = m.book.nextCode();
		d.type = "IfDone";
		d.tradeOption = option;
		d.open = false;
		d.buy = !on.buy;
		d.lot = on.lot;
		d.setPrice = price;
		d.assigningOrderId = on.id;
		d.expireType = on.expireType;
		return d;
	}

	/** Answers a dealer quote for a lot above the instrument's QuoteLot: the reply, then the answer as a push. */
	private static String quote(StandInServer.Connection c, StandInServer.Request r, Model.Session s) {
		Model m = c.server().model();
		String answer;
		synchronized (m) {
			Model.Instrument ins = m.instrument(UUID.fromString(r.arg("InstrumentID")));
			if (ins == null)
				return StandInServer.error("HasNoQuotationExists");
			StringBuilder sb = new StringBuilder("<Account><QuoteAnswer>");
			el(sb, "InstrumentId", ins.id);
			el(sb, "Ask", ins.ask.toPlainString());
			el(sb, "Bid", ins.bid.toPlainString());
			el(sb, "Origin", ins.bid.toPlainString());
			el(sb, "QuoteLot", r.arg("Lot"));
			el(sb, "AnswerLot", r.arg("Lot"));
			el(sb, "Timestamp", LocalDateTime.now().format(AccountXml.TIME));
			answer = sb.append("</QuoteAnswer></Account>").toString();
			m.book.book(s.account).quotes++;
		}
		Thread t = new Thread(() -> {
			try {
				Thread.sleep(QUOTE_ANSWER_DELAY_MILLIS);
			} catch (InterruptedException e) {
				return;
			}
			c.push(answer);
		}, "standin-quote");
		t.setDaemon(true);
		t.start();
		return "<content_result>1</content_result>";
	}

	/**
	 * OrderID gets price; OrderID2 gets Price2, a new leg of the same transaction when it is a new
	 * id (the app makes one up for an added OCO leg); DoneOrder1 prices replace or add the first
	 * order's if-done orders, DoneOrder2 prices the second's.
	 */
	private static String modifyOrder(StandInServer.Connection c, StandInServer.Request r, Model.Session s) {
		Model m = c.server().model();
		synchronized (m) {
			Model.Account a = s.account;
			OrderBook.Order o = a == null ? null : m.book.order(a, uuid(r.arg("OrderID")));
			if (o == null)
				return "<Order Id=\"" + Xml.esc(String.valueOf(r.arg("OrderID"))) + "\" ErrorCode=\"TransactionNotExists\"/>";
			if (!OrderBook.PLACED.equals(o.phase) || !valid(r.arg("price")))
				return "<Order Id=\"" + o.id + "\" ErrorCode=\"" + (valid(r.arg("price")) ? "InvalidTransactionPhase" : "InvalidPrice") + "\"/>";
			OrderBook.Changes ch = new OrderBook.Changes(a);
			StringBuilder sb = new StringBuilder("<Order Id=\"" + o.id + "\" ErrorCode=\"OK\"/>");
			boolean oco = Boolean.parseBoolean(r.arg("IsOCO"));
			reprice(o, r.arg("price"), ch);
			UUID id2 = uuid(r.arg("OrderID2"));
			if (id2 != null && valid(r.arg("Price2"))) {
				OrderBook.Order o2 = m.book.order(a, id2);
				if (o2 == null) {
					o2 = new OrderBook.Order(id2, a, o.instrument);
					o2.transactionId = o.transactionId;
					o2.code = m.book.nextCode();
					o2.type = o.type;
					o2.tradeOption = OrderBook.BETTER.equals(o.tradeOption) ? OrderBook.STOP : OrderBook.BETTER;
					o2.open = o.open;
					o2.buy = o.buy;
					o2.lot = o.lot;
					o2.setPrice = r.arg("Price2");
					o2.expireType = o.expireType;
					List<OrderBook.Relation> rels = new ArrayList<>();
					for (OrderBook.Relation rel : o.relations)
						rels.add(new OrderBook.Relation(rel.position, o2, rel.lot));
					m.book.accept(o2, rels, ch);
				} else {
					reprice(o2, r.arg("Price2"), ch);
				}
				if (oco) {
					o.type = o2.type = "OneCancelOther";
					ch.update(o);
					ch.update(o2);
				}
				sb.append("<Order Id=\"").append(id2).append("\" ErrorCode=\"OK\"/>");
				redone(m, o2, r.arg("DoneOrder2LMTPrice"), OrderBook.BETTER, ch);
				redone(m, o2, r.arg("DoneOrder2STTPrice"), OrderBook.STOP, ch);
			}
			redone(m, o, r.arg("DoneOrder1LMTPrice"), OrderBook.BETTER, ch);
			redone(m, o, r.arg("DoneOrder1STTPrice"), OrderBook.STOP, ch);
			m.book.log(a, "Modified " + OrderBook.describe(o) + " to " + o.setPrice, ch);
			return sb.append(accountXml(m, ch)).toString();
		}
	}

	private static void reprice(OrderBook.Order o, String price, OrderBook.Changes ch) {
		o.setPrice = o.price = price;
		ch.update(o);
		for (OrderBook.Relation rel : o.relations)
			if (rel.position.pending.contains(rel))
				ch.relationsAdded.add(rel);	// sent again with the new price of the pending close
	}

	/** Sets the price of the order's if-done order of that kind, adding one when it has none. */
	private static void redone(Model m, OrderBook.Order o, String price, String option, OrderBook.Changes ch) {
		if (!valid(price))
			return;
		for (OrderBook.Order d : m.book.book(o.account).orders) {
			if (o.id.equals(d.assigningOrderId) && option.equals(d.tradeOption) && d.pending()) {
				d.setPrice = d.price = price;
				ch.update(d);
				return;
			}
		}
		OrderBook.Order d = doneOrder(m, o, price, option);
		m.book.accept(d, List.of(), ch);
	}

	/** TranId is the transaction: every waiting order of it is canceled, with its if-done orders. */
	private static String cancel(StandInServer.Connection c, StandInServer.Request r, Model.Session s) {
		Model m = c.server().model();
		synchronized (m) {
			Model.Account a = s.account;
			UUID tran = uuid(r.arg("TranId"));
			OrderBook.Changes ch = new OrderBook.Changes(a);
			for (OrderBook.Order o : new ArrayList<>(m.book.book(a).orders))
				if (tran != null && tran.equals(o.transactionId) && o.pending())
					m.book.cancel(o, "CustomerCanceled", ch);
			if (ch.isEmpty())
				return "<ErrorCode>TransactionCannotBeCanceled</ErrorCode>";
			return "<ErrorCode>OK</ErrorCode>" + accountXml(m, ch);
		}
	}

	/** WorkId clears one finished order from the working orders; an empty WorkId clears them all. */
	private static String clear(StandInServer.Connection c, StandInServer.Request r, Model.Session s) {
		Model m = c.server().model();
		synchronized (m) {
			Model.Account a = s.account;
			UUID id = uuid(r.arg("WorkId"));
			OrderBook.Changes ch = new OrderBook.Changes(a);
			for (OrderBook.Order o : m.book.book(a).orders) {
				if (o.cleared || (id != null && !id.equals(o.id)))
					continue;
				if (o.pending()) {
					if (id != null)
						return "<ErrorCode>OrderCannotBeDeleted</ErrorCode>";
					continue;
				}
				o.cleared = true;
				ch.removed.add(o);
			}
			if (id != null && ch.removed.isEmpty())
				return "<ErrorCode>HasNoOrders</ErrorCode>";
			return "<ErrorCode>OK</ErrorCode>" + accountXml(m, ch);
		}
	}

	/**
	 * OrderType "0" every order, "1" filled close orders, "2" filled open orders, "3" filled
	 * orders; InstrumentId "" for all; lastDays counts today as the first day.
	 */
	private static String queryOrder(StandInServer.Connection c, StandInServer.Request r, Model.Session s) {
		Model m = c.server().model();
		String type = r.arg("OrderType");
		String instrument = r.arg("InstrumentId");
		int days = r.arg("lastDays") == null ? 1 : Integer.parseInt(r.arg("lastDays"));
		LocalDateTime from = LocalDate.now().minusDays(days - 1).atStartOfDay();
		StringBuilder sb = new StringBuilder("<Orders><Add>");
		synchronized (m) {
			m.book.book(s.account).queries++;
			for (OrderBook.Order o : m.book.book(s.account).orders) {
				boolean filled = OrderBook.EXECUTED.equals(o.phase);
				boolean kind = "0".equals(type) || ("1".equals(type) && filled && !o.open) || ("2".equals(type) && filled && o.open)
						|| ("3".equals(type) && filled);
				if (kind && !o.submitTime.isBefore(from)
						&& (instrument == null || instrument.isEmpty() || instrument.equalsIgnoreCase(o.instrument.id.toString())))
					order(sb, "Order", o, true);
			}
		}
		return sb.append("</Add></Orders>").toString();
	}

	/** The hit alerts the app lists (ids joined by "|") become acknowledged. */
	private static String updatePriceAlertState(StandInServer.Connection c, StandInServer.Request r, Model.Session s) {
		Model m = c.server().model();
		String ids = r.arg("PriceAlertIDs");
		synchronized (m) {
			for (String id : (ids == null ? "" : ids).split("\\|"))
				for (OrderBook.PriceAlert a : m.book.book(s.account).alerts)
					if (a.id.toString().equalsIgnoreCase(id.trim()) && a.state == 1)
						a.state = 2;
		}
		return "<content_result>1</content_result>";
	}

	/** After prices changed (under the feed's lock): fills and alert hits go to the accounts' connections. */
	static void afterPrices(StandInServer server, List<Model.Instrument> changed) {
		Model m = server.model();
		List<Object[]> pushes = new ArrayList<>();
		synchronized (m) {
			for (Model.Instrument i : changed)
				for (OrderBook.Changes ch : m.book.onPrice(i))
					for (StandInServer.Connection c : server.showing(ch.account))
						pushes.add(new Object[] { c, accountXml(m, ch) });
		}
		for (Object[] p : pushes)
			((StandInServer.Connection) p[0]).push((String) p[1]);
	}

	// XML in the form Account.setValue reads (Order fields: message/Order.setValue).

	/** The trading lists of a whole account, for GetInitData. Under the model's lock. */
	static void initLists(StringBuilder sb, Model m, Model.Account a) {
		OrderBook.Book b = m.book.book(a);
		for (boolean physical : new boolean[] { false, true }) {
			sb.append(physical ? "<PhysicalInventories><Add>" : "<OpenPositions><Add>");
			for (OrderBook.Position p : b.positions.values())
				if (isPhysical(p) == physical)
					position(sb, p, true);
			sb.append(physical ? "</Add></PhysicalInventories>" : "</Add></OpenPositions>");
		}
		sb.append("<WorkingOrders><Add>");
		for (OrderBook.Order o : b.orders)
			if (!o.cleared)
				order(sb, "WorkingOrder", o, true);
		sb.append("</Add></WorkingOrders><PriceAlerts><Add>");
		for (OrderBook.PriceAlert pa : b.alerts)
			alert(sb, pa);
		sb.append("</Add></PriceAlerts>");
		if (!b.log.isEmpty()) {
			sb.append("<LogDetails><Add>");
			for (OrderBook.LogEntry e : b.log)
				log(sb, e);
			sb.append("</Add></LogDetails>");
		}		el(sb, "CounterPartiesMask", b.counterPartiesMask);
		sb.append("<CounterParties><Add><CounterParty>");
		el(sb, "Id", Model.PARTNER);
		el(sb, "Name", Model.PARTNER_NAME);
		el(sb, "IP", "localhost");
		el(sb, "Port", m.counterPartyPort);
		el(sb, "AgreementUrl", "http://localhost:" + HttpStandIn.PORT + "/counterparty");	// the app adds lience<language>.htm
		sb.append("</CounterParty></Add></CounterParties><QuotationClient>");
		for (Model.User u : m.users.values())
			if (u.accounts.contains(a))
				el(sb, "UserId", u.id);
		el(sb, "ClientId", a.id);
		el(sb, "Watchwords", String.join(",", watchwords(m, a, 16)));
		sb.append("</QuotationClient>");
	}

	/** The changes as an <Account> delta: Add for new, Updated for changed, Removed for gone. */
	static String accountXml(Model m, OrderBook.Changes ch) {
		if (ch.isEmpty())
			return "";
		StringBuilder sb = new StringBuilder("<Account>");
		positions(sb, ch, false);
		positions(sb, ch, true);
		if (!ch.added.isEmpty() || !ch.updated.isEmpty() || !ch.removed.isEmpty()) {
			sb.append("<WorkingOrders>");
			if (!ch.added.isEmpty()) {
				sb.append("<Add>");
				for (OrderBook.Order o : ch.added)
					order(sb, "WorkingOrder", o, true);
				sb.append("</Add>");
			}
			if (!ch.updated.isEmpty()) {
				sb.append("<Updated>");
				for (OrderBook.Order o : ch.updated)
					order(sb, "WorkingOrder", o, false);
				sb.append("</Updated>");
			}
			if (!ch.removed.isEmpty()) {
				sb.append("<Removed>");
				for (OrderBook.Order o : ch.removed) {
					sb.append("<WorkingOrder>");
					el(sb, "Id", o.id);
					sb.append("</WorkingOrder>");
				}
				sb.append("</Removed>");
			}
			sb.append("</WorkingOrders>");
		}
		if (ch.fund)
			AccountXml.fund(sb, ch.account);
		if (!ch.alerts.isEmpty()) {
			sb.append("<PriceAlerts><Updated>");
			for (OrderBook.PriceAlert a : ch.alerts)
				alert(sb, a);
			sb.append("</Updated></PriceAlerts>");
		}
		if (!ch.log.isEmpty()) {
			sb.append("<LogDetails><Add>");
			for (OrderBook.LogEntry e : ch.log)
				log(sb, e);
			sb.append("</Add></LogDetails>");
		}
		return sb.append("</Account>").toString();
	}

	/**
	 * The counterparty of an instrument traded through one; the settings of a physical instrument
	 * with payment plans: prepay and 3 or 6 monthly instalments.
	 */
	static void instrumentExtras(StringBuilder sb, Model.Instrument i) {
		if (i.counterPartyId != 0)
			el(sb, "CounterPartyId", i.counterPartyId);
		if (!i.paymentPlans)
			return;
		el(sb, "AllowedPhysicalTradeSides", "Buy,Sell");
		el(sb, "AllowedPaymentForms", "FullPayment,Prepay,Instalment");
		el(sb, "PhysicalLotDecimal", i.lotStep.scale());
		el(sb, "DiscountOfOdd", 1);
		sb.append("<InstalmentSettings InstalmentPolicyId=\"").append(planPolicy(i))
				.append("\" AllowedInstalmentTypes=\"EqualPrincipal,EqualInstalment\" RecalculateRateTypes=\"NextMonth,NextYear\"")
				.append(" AllowClose=\"AllowAll\" IsDownPayAsFirstPay=\"false\" AdvancePayment=\"AllowAll\"><InstalmentPolicyDetails><Add>");
		for (String[] d : new String[][] { { "1,-1", "0.2", "0" }, { "3,0", "0.3", "0.06" }, { "6,0", "0.3", "0.08" } })
			sb.append("<InstalmentPolicyDetail Id=\"").append(d[0]).append("\" IsActive=\"true\" DownPaymentBasis=\"PercentageOfAmount\"")
					.append(" MinDownPayment=\"").append(d[1]).append("\" MaxDownPayment=\"0.9\" InterestRate=\"").append(d[2])
					.append("\" AdministrationFeeBase=\"PerLot\" AdministrationFee=\"1\" ContractTerminateType=\"LumpSum\" ContractTerminateFee=\"")
					.append(PLAN_TERMINATE_FEE.toPlainString()).append("\"/>");
		sb.append("</Add></InstalmentPolicyDetails></InstalmentSettings>");
	}

	static UUID planPolicy(Model.Instrument i) {
		return UUID.fromString(String.format("b1a00000-0000-4000-8000-%012d", i.sequence));
	}

	/** The changed positions of one kind: OpenPositions, or for physical instruments PhysicalInventories. */
	private static void positions(StringBuilder sb, OrderBook.Changes ch, boolean physical) {
		List<OrderBook.Position> opened = new ArrayList<>(), touched = new ArrayList<>(), closed = new ArrayList<>();
		for (OrderBook.Position p : ch.opened)
			if (isPhysical(p) == physical)
				opened.add(p);
		for (OrderBook.Position p : ch.closed)
			if (isPhysical(p) == physical)
				closed.add(p);
		List<OrderBook.Position> candidates = new ArrayList<>(ch.changed);
		for (OrderBook.Relation r : ch.relationsAdded)
			candidates.add(r.position);
		for (OrderBook.Relation r : ch.relationsRemoved)
			candidates.add(r.position);
		for (OrderBook.Position p : candidates)
			if (isPhysical(p) == physical && !touched.contains(p) && !opened.contains(p) && !closed.contains(p))
				touched.add(p);
		if (opened.isEmpty() && touched.isEmpty() && closed.isEmpty())
			return;
		String list = physical ? "PhysicalInventories" : "OpenPositions", item = physical ? "PhysicalOrder" : "OpenPosition";
		sb.append('<').append(list).append('>');
		if (!opened.isEmpty()) {
			sb.append("<Add>");
			for (OrderBook.Position p : opened)
				position(sb, p, true);
			sb.append("</Add>");
		}
		if (!touched.isEmpty()) {
			sb.append("<Updated>");
			for (OrderBook.Position p : touched) {
				sb.append('<').append(item).append('>');
				el(sb, "Id", p.id);
				el(sb, "Lot", p.lot.toPlainString());
				relations(sb, p, ch);
				sb.append("</").append(item).append('>');
			}
			sb.append("</Updated>");
		}
		if (!closed.isEmpty()) {
			sb.append("<Removed>");
			for (OrderBook.Position p : closed) {
				sb.append('<').append(item).append('>');
				el(sb, "Id", p.id);
				sb.append("</").append(item).append('>');
			}
			sb.append("</Removed>");
		}
		sb.append("</").append(list).append('>');
	}

	private static boolean isPhysical(OrderBook.Position p) {
		return "Physical".equals(p.instrument.category);
	}

	/** An order; a new one carries its relations (the app appends relations it is sent again). */
	static void order(StringBuilder sb, String name, OrderBook.Order o, boolean whole) {
		sb.append('<').append(name).append('>');
		el(sb, "Id", o.id);
		el(sb, "TransactionId", o.transactionId);
		el(sb, "Code", o.code);
		el(sb, "AccountId", o.account.id);
		el(sb, "InstrumentId", o.instrument.id);
		el(sb, "InstrumentDescription", o.instrument.code);
		el(sb, "OrderType", o.type);
		el(sb, "IsOpen", o.open);
		el(sb, "IsBuy", o.buy);
		el(sb, "Lot", o.lot.toPlainString());
		el(sb, "Price", o.price);
		el(sb, "SetPrice", o.setPrice);
		el(sb, "TradeOption", o.tradeOption);
		el(sb, "Phase", o.phase);
		el(sb, "Remark", o.remark);
		el(sb, "SubmitTime", o.submitTime.format(AccountXml.TIME));
		el(sb, "Time", (o.time != null ? o.time : o.submitTime).format(AccountXml.TIME));	// the placing time until it fills
		if (o.endTime != null)
			el(sb, "EndTime", o.endTime.format(AccountXml.TIME));
		el(sb, "ContractSize", o.instrument.contractSize.toPlainString());
		el(sb, "AssigningOrderId", o.assigningOrderId);
		if (whole && !o.relations.isEmpty()) {
			sb.append("<Relations><Add>");
			for (OrderBook.Relation r : o.relations) {
				sb.append("<OpenCloseRelation>");
				el(sb, "OpenOrderId", r.position.id);
				el(sb, "CloseOrderId", o.id);
				el(sb, "Lot", r.lot.toPlainString());
				el(sb, "Price", r.position.price.toPlainString());
				el(sb, "Time", r.position.time.format(AccountXml.TIME));
				sb.append("</OpenCloseRelation>");
			}
			sb.append("</Add></Relations>");
		}
		sb.append("</").append(name).append('>');
	}

	static void position(StringBuilder sb, OrderBook.Position p, boolean withPending) {
		String item = isPhysical(p) ? "PhysicalOrder" : "OpenPosition";
		sb.append('<').append(item).append('>');
		el(sb, "Id", p.id);
		el(sb, "Code", p.code);
		el(sb, "AccountId", p.open.account.id);	// InstalmentPayoff sends it
		el(sb, "InstrumentId", p.instrument.id);
		el(sb, "InstrumentDescription", p.instrument.code);
		el(sb, "OrderType", "SpotTrade");
		el(sb, "IsOpen", true);
		el(sb, "IsBuy", p.buy);
		el(sb, "Lot", p.lot.toPlainString());
		el(sb, "Price", p.price.toPlainString());
		el(sb, "Phase", OrderBook.EXECUTED);
		el(sb, "Time", p.time.format(AccountXml.TIME));
		el(sb, "ExecuteTradeDay", p.time.toLocalDate().atStartOfDay().format(AccountXml.TIME));
		el(sb, "ContractSize", p.instrument.contractSize.toPlainString());
		el(sb, "InterestPerLot", 0);
		el(sb, "StoragePerLot", 0);
		el(sb, "CommissionSum", 0);
		el(sb, "LevySum", 0);
		el(sb, "CommissionClose", 0);
		el(sb, "LevyClose", 0);
		if (isPhysical(p)) {	// the value and what is paid of it: a plan pays its down payment, a full payment all
			if (p.open.instalmentPolicyId != null) {
				el(sb, "InstalmentPolicyId", p.open.instalmentPolicyId);
				el(sb, "Period", p.open.period);
				el(sb, "InstalmentFrequence", p.open.frequence);
				el(sb, "DownPayment", p.open.downPayment);
				el(sb, "InstalmentType", p.open.instalmentType);
				el(sb, "RecalculateRateType", p.open.recalculateRateType);
			}
			el(sb, "PhysicalOriginValueBalance", p.value().toPlainString());
			String paid = p.paid().negate().toPlainString();
			el(sb, "PaidPledgeBalance", paid);
			el(sb, "PaidPledge", paid);
		}
		if (p.officialFixingDate != null)
			el(sb, "OfficialFixingDate", p.officialFixingDate.format(AccountXml.TIME));
		if (withPending && !p.pending.isEmpty()) {
			sb.append("<Relations><Add>");
			for (OrderBook.Relation r : p.pending)
				pendingRelation(sb, r);
			sb.append("</Add></Relations>");
		}
		sb.append("</").append(item).append('>');
	}

	/** The pending close orders on a position, as the changes moved them. */
	private static void relations(StringBuilder sb, OrderBook.Position p, OrderBook.Changes ch) {
		StringBuilder add = new StringBuilder(), removed = new StringBuilder();
		for (OrderBook.Relation r : ch.relationsRemoved)
			if (r.position == p)
				pendingRelation(removed, r);
		for (OrderBook.Relation r : ch.relationsAdded)
			if (r.position == p && p.pending.contains(r)) {
				pendingRelation(removed, r);	// taken out first: a repriced close order is sent again
				pendingRelation(add, r);
			}
		if (add.length() + removed.length() == 0)
			return;
		sb.append("<Relations>");
		if (removed.length() > 0)
			sb.append("<Removed>").append(removed).append("</Removed>");
		if (add.length() > 0)
			sb.append("<Add>").append(add).append("</Add>");
		sb.append("</Relations>");
	}

	private static void pendingRelation(StringBuilder sb, OrderBook.Relation r) {
		sb.append("<OpenCloseRelation>");
		el(sb, "OpenOrderId", r.position.id);
		el(sb, "CloseOrderId", r.close.id);
		el(sb, "Lot", r.lot.toPlainString());
		el(sb, "Price", r.close.setPrice);
		el(sb, "Time", r.close.submitTime.format(AccountXml.TIME));
		sb.append("</OpenCloseRelation>");
	}

	static void alert(StringBuilder sb, OrderBook.PriceAlert a) {
		sb.append("<PriceAlert>");
		el(sb, "Id", a.id);
		el(sb, "InstrumentId", a.instrument.id);
		el(sb, "Price", a.price);
		el(sb, "Condition", a.condition);
		el(sb, "State", a.state);
		el(sb, "HitPrice", a.hitPrice);
		if (a.hitTime != null)
			el(sb, "HitTime", a.hitTime.format(AccountXml.TIME));
		sb.append("</PriceAlert>");
	}

	static void log(StringBuilder sb, OrderBook.LogEntry e) {
		sb.append("<LogDetail>");
		el(sb, "ID", e.id);
		el(sb, "Time", e.time.format(AccountXml.TIME));
		el(sb, "Description", e.text);
		sb.append("</LogDetail>");
	}

	private static List<Element> children(Element e, String name) {
		List<Element> list = new ArrayList<>();
		for (Node n = e == null ? null : e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && n.getNodeName().equals(name))
				list.add((Element) n);
		return list;
	}

	private static String attr(Element e, String name) {
		return e.hasAttribute(name) && !e.getAttribute(name).isEmpty() ? e.getAttribute(name) : null;
	}

	private static BigDecimal decimal(String s) {
		try {
			return new BigDecimal(s);
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static boolean valid(String price) {
		BigDecimal p = price == null || price.isEmpty() ? null : decimal(price);
		return p != null && p.signum() > 0;
	}

	private static UUID uuid(String s) {
		try {
			return s == null || s.isEmpty() ? null : UUID.fromString(s);
		} catch (RuntimeException e) {
			return null;
		}
	}
}
