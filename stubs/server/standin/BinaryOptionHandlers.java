// Stand-in for the trade server's binary options: placing a bet (Place with PlacingType
// BinaryOption), settling it at its settle time with a push of the result, and GetInstrumentIcon,
// which the binary-option screen asks for.
package standin;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.w3c.dom.Element;

/**
 * App side: com/request/PlaceRequest with message/PlacingInstruction.setPlace(MakeBOOrder) and
 * PlacingOrder (BOBetTypeId, BOFrequency, BOOdds, BOBetOption; SetPrice is empty, so the bet is at
 * the stand-in's bid), com/result/ErrorCode, Trader.SubmitBOOrder (which waits for the order in the
 * account's BOOrders), message/BOOrder, and SampleRequest.GetInstrumentIconActionRequest.
 */
final class BinaryOptionHandlers {
	private BinaryOptionHandlers() {
	}

	/** Place with another PlacingType goes to the Place handler registered before this one, if any. */
	static void register(Map<String, StandInServer.Handler> h) {
		StandInServer.Handler other = h.get("Place");
		h.put("Place", (c, r, s) -> {
			Element pi = Xml.parse(r.arg("PlacingInstruction").getBytes(StandardCharsets.UTF_8));
			if ("BinaryOption".equals(pi.getAttribute("PlacingType")))
				return place(c, pi, s);
			return other != null ? other.handle(c, r, s) : StandInServer.error("UnknownMethod");
		});
		h.put("GetInstrumentIcon", BinaryOptionHandlers::instrumentIcon);
	}

	/**
	 * Records the bet at the bid now and answers with the order, which the app waits for; at its
	 * settle time the result goes to the account's connections.
	 */
	private static String place(StandInServer.Connection c, Element pi, Model.Session s) {
		Model m = c.server().model();
		Element po = Xml.child(Xml.child(pi, "PlacingOrders"), "PlacingOrder");
		if (po == null)
			return StandInServer.error("HasNoOrders");
		String id = po.getAttribute("Id");
		Model.Instrument i = m.instrumentById(pi.getAttribute("InstrumentId"));
		Model.Account a = m.account(s, pi.getAttribute("AccountId"));
		Model.BOSetting setting = m.boSetting(Integer.parseInt(po.getAttribute("BOFrequency")));
		if (i == null || !i.binaryOption || a == null || setting == null)
			return "<Order Id=\"" + Xml.attr(id) + "\" ErrorCode=\"OrderTypeIsNotAcceptable\"/>";
		String reply;
		Model.BOOrder o;
		synchronized (m) {
			o = m.placeBO(UUID.fromString(id), a, i, new BigDecimal(po.getAttribute("Lot")), setting,
					(Long.parseLong(po.getAttribute("BOBetOption")) & 1) == 1);
			StringBuilder sb = new StringBuilder("<Order Id=\"").append(o.id).append("\" ErrorCode=\"OK\"/><Account>");
			AccountXml.fund(sb, a);
			sb.append("<BOOrders><Add>");
			AccountXml.boOrder(sb, m, o);
			reply = sb.append("</Add></BOOrders></Account>").toString();
		}
		StandInServer.log("Place " + o.code + " " + i.code + " " + o.lot + (o.up ? " up" : " down") + " at " + o.price);
		long wait = Math.max(0, Duration.between(LocalDateTime.now(), o.settleTime).toMillis());
		StandInServer server = c.server();
		CompletableFuture.runAsync(() -> settle(server, o), CompletableFuture.delayedExecutor(wait, TimeUnit.MILLISECONDS));
		return reply;
	}

	private static void settle(StandInServer server, Model.BOOrder o) {
		Model m = server.model();
		String push;
		synchronized (m) {
			m.settle(o);
			push = AccountXml.boSettled(o);
		}
		StandInServer.log("Settled " + o.code + ": " + o.result + " at " + o.settlePrice);
		for (StandInServer.Connection c : server.showing(o.account))
			c.push(push);
	}

	/** The instrument asked for (all when none is named); the stand-in has no icons to send with them. */
	private static String instrumentIcon(StandInServer.Connection c, StandInServer.Request r, Model.Session s) {
		Model m = c.server().model();
		String asked = r.arg("instruemnt");
		StringBuilder sb = new StringBuilder("<Instruments>");
		synchronized (m) {
			for (Model.Instrument i : m.instruments)
				if (asked == null || asked.isEmpty() || i.id.toString().equalsIgnoreCase(asked))
					sb.append("<Instrument Id=\"").append(i.id).append("\"><Id>").append(i.id).append("</Id></Instrument>");
		}
		return sb.append("</Instruments>").toString();
	}
}
