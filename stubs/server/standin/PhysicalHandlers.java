// Stand-in for the trade server's physical-metal requests: GetDeliveryAddress, ApplyDelivery,
// InstalmentPayoff and ApplyOfficialFixing.
package standin;

import java.math.BigDecimal;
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
 * SampleRequest.GetApplyOfficialFixingRequest. Answers from the physical part of the model.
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
	 * terminateXml: Orders/Order@ID of instalment orders to pay off now. The unpaid value and the
	 * instrument's fee come off the balance; the order and the fund are pushed.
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
			BigDecimal total = BigDecimal.ZERO;
			for (Node n = terminate.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (!(n instanceof Element) || !n.getNodeName().equals("Order"))
					continue;
				Model.Holding o = Model.holding(m.physicalInventory, UUID.fromString(((Element) n).getAttribute("ID")));
				if (o == null || o.account != a || o.period == 0 || o.unpaid().signum() == 0)
					return "<content_result>OpenOrderNotExists</content_result>";
				orders.add(o);
				total = total.add(o.unpaid()).add(o.instrument.physical.terminateFee);
			}
			if (orders.isEmpty())
				return "<content_result>OpenOrderNotExists</content_result>";
			if (a.balance.compareTo(total) < 0)
				return "<content_result>BalanceOrEquityIsShort</content_result>";
			a.balance = a.balance.subtract(total);
			StringBuilder push = new StringBuilder("<Account>");
			AccountXml.fund(push, a);
			push.append("<PhysicalInventories><Updated>");
			for (Model.Holding o : orders) {
				m.payoffs.add(new Model.Payoff(a, o.code, o.unpaid().add(o.instrument.physical.terminateFee)));
				o.paid = o.value.negate();
				push.append("<PhysicalOrder>");
				Xml.el(push, "Id", o.id);
				Xml.el(push, "PaidPledgeBalance", o.paid.toPlainString());
				Xml.el(push, "PaidPledge", o.paid.toPlainString());
				push.append("</PhysicalOrder>");
			}
			c.push(push.append("</Updated></PhysicalInventories></Account>").toString());
		}
		return "<content_result>OK</content_result>";
	}

	/** Settles an open position at its instrument's official fixing date. */
	private static String applyOfficialFixing(StandInServer.Connection c, StandInServer.Request r, Model.Session s) {
		Model m = c.server().model();
		synchronized (m) {
			Model.Account a = m.account(s, r.arg("accountId"));
			Model.Holding o = Model.holding(m.fixingPositions, UUID.fromString(r.arg("orderId")));
			String code;
			if (a == null || o == null || o.account != a)
				code = "OpenOrderNotExists";
			else if (o.instrument.officialFixingDate == null)
				code = "InstrumentIsNotAccepting";
			else if (o.officialFixingDate != null)
				code = "TransactionAlreadyExists";
			else {
				o.officialFixingDate = o.instrument.officialFixingDate;
				return "<OfficialFixing><ErrorCode>OK</ErrorCode></OfficialFixing><Account><OpenPositions><Updated>"
						+ "<OpenPosition><Id>" + o.id + "</Id><OfficialFixingDate>" + o.officialFixingDate.format(AccountXml.TIME)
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
