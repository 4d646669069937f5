// Stand-in for the trade server's record of what the user did: saveLog (reports, orders, deliveries).
package standin;

import java.util.Map;

/**
 * App side: com/request/LogRequest (sent by the report screens and the order screen).
 */
final class LogHandlers {
	private LogHandlers() {
	}

	static void register(Map<String, StandInServer.Handler> h) {
		h.put("saveLog", LogHandlers::saveLog);
	}

	/** Kept as logCode, dateTime, descraption (sic), transactionId; the reply has no payload. */
	private static String saveLog(StandInServer.Connection c, StandInServer.Request r, Model.Session s) {
		Model m = c.server().model();
		synchronized (m) {
			m.savedLogs.add(new String[] { r.arg("logCode"), r.arg("dateTime"), r.arg("descraption"), r.arg("transactionId") });
		}
		return "";
	}
}
