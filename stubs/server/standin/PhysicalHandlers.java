// Stand-in for the trade server's physical-metal requests: GetDeliveryAddress, ApplyDelivery,
// InstalmentPayoff and ApplyOfficialFixing.
package standin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * App side: com/request/GetDeliveryAddress, ApplyDeliveryRequest, InstalmentPayoff, LogRequest and
 * SampleRequest.GetApplyOfficialFixingRequest. Answers from the physical part of the model and the
 * positions of the order book.
 */
final class PhysicalHandlers {
	private PhysicalHandlers() {
	}

	static void register(Map<String, StandInServer.Handler> h) {
		h.put("GetDeliveryAddress", PhysicalHandlers::getDeliveryAddress);
		h.put("ApplyDelivery", PhysicalHandlers::applyDelivery);
		h.put("InstalmentPayoff", PhysicalHandlers::instalmentPayoff);
		h.put("ApplyOfficialFixing", PhysicalHandlers::applyOfficialFixing);
	}

	/** The addresses of a delivery point group, as "id|address,id|address". */
	private static String getDeliveryAddress(StandInServer.Connection c, StandInServer.Request r, Model.Session s) {
		Model m = c.server().model();
		synchronized (m) {
			for (Model.Instrument i : m.instruments)
				if (i.physical != null && i.physical.deliveryPointGroupId.toString().equalsIgnoreCase(r.arg("AddressId"))) {
					StringBuilder list = new StringBuilder();
					for (Map.Entry<UUID, String> a : i.physical.addresses.entrySet())
						list.append(list.length() == 0 ? "" : ",").append(a.getKey()).append('|').append(a.getValue());
					return "<content_result>" + Xml.esc(list.toString()) + "</content_result>";
				}
		}
		return StandInServer.error("DeliveryPointGroupNotExists");
	}

	/**
	 * ApplyInfo: the ApplyDelivery document, whose DeliveryRequestOrderRelation children take lots
	 * from paid-off inventory orders. The lots move into a new delivery request.
	 */
	private static String applyDelivery(StandInServer.Connection c, StandInServer.Request r, Model.Session s)
			throws Exception {
		Element apply = Xml.parse(r.arg("ApplyInfo").getBytes(StandardCharsets.UTF_8));
		Model m = c.server().model();
		synchronized (m) {
			Model.Account a = m.account(s, apply.getAttribute("AccountId"));
			Model.Instrument i = m.instrument(UUID.fromString(apply.getAttribute("InstrumentId")));
			if (a == null)
				return transactionError("IsNotAccountOwner");
			if (i == null || i.physical == null)
				return transactionError("InstrumentIsNotAccepting");
			String address = apply.getAttribute("DeliveryAddressId");
			UUID addressId = address.isEmpty() ? null : UUID.fromString(address);
			if (!i.physical.addresses.containsKey(addressId))
				return transactionError("DeliveryAddressNotExists");
			List<Model.Holding> orders = new ArrayList<>();
			List<BigDecimal> lots = new ArrayList<>();
			BigDecimal sum = BigDecimal.ZERO;
			for (Node n = apply.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (!(n instanceof Element) || !n.getNodeName().equals("DeliveryRequestOrderRelation"))
					continue;
				Element relation = (Element) n;
				Model.Holding o = Model.holding(m.physicalInventory, UUID.fromString(relation.getAttribute("OpenOrderId")));
				if (o == null || o.account != a || o.instrument != i || !o.buy || o.unpaid().signum() != 0)
					return transactionError("OpenOrderNotExists");
				BigDecimal lot = new BigDecimal(relation.getAttribute("DeliveryLot"));
				if (lot.signum() <= 0 || lot.compareTo(o.lot) > 0)
					return transactionError("ExceedOpenLotBalance");
				orders.add(o);
				lots.add(lot);
				sum = sum.add(lot);
			}
			if (orders.isEmpty() || sum.compareTo(new BigDecimal(apply.getAttribute("RequireLot"))) != 0)
				return transactionError("InvalidLotBalance");

			Model.DeliveryRequest d = new Model.DeliveryRequest(UUID.fromString(apply.getAttribute("Id")),
					String.format("DR%04d", m.deliveryRequests.size() + 1), a, i, sum.multiply(i.contractSize),
					LocalDateTime.now().withNano(0), apply.getAttribute("DeliveryTime"), addressId, "Accepted");
			StringBuilder changed = new StringBuilder("<PhysicalInventories>");
			for (int k = 0; k < orders.size(); k++) {
				Model.Holding o = orders.get(k);
				o.lot = o.lot.subtract(lots.get(k));
				if (o.lot.signum() == 0) {
					m.physicalInventory.remove(o);
					changed.append("<Removed><PhysicalOrder><Id>").append(o.id).append("</Id></PhysicalOrder></Removed>");
				} else {
					changed.append("<Updated><PhysicalOrder><Id>").append(o.id).append("</Id><Lot>")
							.append(o.lot.toPlainString()).append("</Lot></PhysicalOrder></Updated>");
				}
			}
			m.deliveryRequests.add(d);
			StringBuilder reply = new StringBuilder("<content_result>OK</content_result><Account>");
			reply.append(changed).append("</PhysicalInventories><PendingInventories><Add>");
			AccountXml.deliveryRequest(reply, d);
			return reply.append("</Add></PendingInventories></Account>").toString();
		}
	}

	/**
	 * terminateXml: Orders/Order@ID of instalment orders to pay off now, from the physical inventory
	 * or bought on a payment plan in the order book. The unpaid value and the plan's fee come off the
	 * balance; the order and the fund are pushed.
	 */
	private static String instalmentPayoff(StandInServer.Connection c, StandInServer.Request r, Model.Session s)
			throws Exception {
		Element terminate = Xml.parse(r.arg("terminateXml").getBytes(StandardCharsets.UTF_8));
		Model m = c.server().model();
		synchronized (m) {
			Model.Account a = m.account(s, r.arg("accountID"));
			if (a == null)
				return "<content_result>IsNotAccountOwner</content_result>";
			List<Model.Holding> orders = new ArrayList<>();
			List<OrderBook.Position> positions = new ArrayList<>();
			List<Model.Payoff> payoffs = new ArrayList<>();
			for (Node n = terminate.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (!(n instanceof Element) || !n.getNodeName().equals("Order"))
					continue;
				UUID id = UUID.fromString(((Element) n).getAttribute("ID"));
				Model.Holding o = Model.holding(m.physicalInventory, id);
				OrderBook.Position p = m.book.book(a).positions.get(id);
				if (o != null && o.account == a && o.period != 0 && o.unpaid().signum() != 0) {
					orders.add(o);
					payoffs.add(new Model.Payoff(a, o.code, o.unpaid().add(o.instrument.physical.terminateFee)));
				} else if (p != null && p.open.instalmentPolicyId != null && !p.paidOff) {
					positions.add(p);
					payoffs.add(new Model.Payoff(a, p.code, p.unpaid().add(TradingHandlers.PLAN_TERMINATE_FEE)));
				} else {
					return "<content_result>OpenOrderNotExists</content_result>";
				}
			}
			if (payoffs.isEmpty())
				return "<content_result>OpenOrderNotExists</content_result>";
			BigDecimal total = BigDecimal.ZERO;
			for (Model.Payoff p : payoffs)
				total = total.add(p.amount);
			if (a.balance.compareTo(total) < 0)
				return "<content_result>BalanceOrEquityIsShort</content_result>";
			a.balance = a.balance.subtract(total).setScale(a.currency.decimals, RoundingMode.HALF_UP);
			m.payoffs.addAll(payoffs);
			StringBuilder push = new StringBuilder("<Account>");
			AccountXml.fund(push, a);
			push.append("<PhysicalInventories><Updated>");
			for (Model.Holding o : orders) {
				o.paid = o.value.negate();
				paidOff(push, o.id, o.paid);
			}
			for (OrderBook.Position p : positions) {
				p.paidOff = true;
				paidOff(push, p.id, p.paid().negate());
			}
			c.push(push.append("</Updated></PhysicalInventories></Account>").toString());
		}
		return "<content_result>OK</content_result>";
	}

	private static void paidOff(StringBuilder push, UUID id, BigDecimal paid) {
		push.append("<PhysicalOrder>");
		Xml.el(push, "Id", id);
		Xml.el(push, "PaidPledgeBalance", paid.toPlainString());
		Xml.el(push, "PaidPledge", paid.toPlainString());
		push.append("</PhysicalOrder>");
	}

	/** Settles an open position, seeded or in the order book, at its instrument's official fixing date. */
	private static String applyOfficialFixing(StandInServer.Connection c, StandInServer.Request r, Model.Session s) {
		Model m = c.server().model();
		synchronized (m) {
			Model.Account a = m.account(s, r.arg("accountId"));
			UUID id = UUID.fromString(r.arg("orderId"));
			Model.Holding o = Model.holding(m.fixingPositions, id);
			OrderBook.Position p = a == null ? null : m.book.book(a).positions.get(id);
			Model.Instrument i = p != null ? p.instrument : o != null ? o.instrument : null;
			String code;
			if (a == null || (p == null && (o == null || o.account != a)))
				code = "OpenOrderNotExists";
			else if (i.officialFixingDate == null)
				code = "InstrumentIsNotAccepting";
			else if ((p != null ? p.officialFixingDate : o.officialFixingDate) != null)
				code = "TransactionAlreadyExists";
			else {
				if (p != null)
					p.officialFixingDate = i.officialFixingDate;
				else
					o.officialFixingDate = i.officialFixingDate;
				return "<OfficialFixing><ErrorCode>OK</ErrorCode></OfficialFixing><Account><OpenPositions><Updated>"
						+ "<OpenPosition><Id>" + id + "</Id><OfficialFixingDate>" + i.officialFixingDate.format(AccountXml.TIME)
						+ "</OfficialFixingDate></OpenPosition></Updated></OpenPositions></Account>";
			}
			return "<OfficialFixing><ErrorCode>" + code + "</ErrorCode></OfficialFixing>";
		}
	}

	/** ApplyDelivery's refusal: no content_result, and the code in transactionError. */
	private static String transactionError(String code) {
		return "<transactionError>" + code + "</transactionError>";
	}
}
