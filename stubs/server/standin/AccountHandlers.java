// Stand-in for the trade server's account requests: SMS verification codes, messages and the
// transfers they carry, the margin alert reset, and the agent system's commission, fans and ranking.
package standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * App side: com/request/SampleRequest (GetSendSMSVerificationRequest, getUpdateMessageStateRequest,
 * getDeleteMessageRequest, SetTransferState, ResetAlertLevelRequest, getEnableCommissionByLoginName,
 * getFansByLoginNameRequest, getTopListByLoginName).
 */
final class AccountHandlers {

	private AccountHandlers() {
	}

	static void register(Map<String, StandInServer.Handler> h) {
		h.put("SendSMSVerification", AccountHandlers::sendSmsVerification);
		h.put("UpdateMessageState", AccountHandlers::updateMessageState);
		h.put("DeleteMessage", AccountHandlers::deleteMessage);
		h.put("ResetAlertLevel", AccountHandlers::resetAlertLevel);
		h.put("GetEnableCommissionByLoginName", AccountHandlers::enableCommission);
		h.put("GetFansByLoginName", AccountHandlers::fans);
		h.put("GetTopListByLoginName", AccountHandlers::topList);
	}

	/** A new code replaces the old one, for a user whose login asks for SMS verification. */
	private static String sendSmsVerification(StandInServer.Connection c, StandInServer.Request r, Model.Session s) {
		Model m = c.server().model();
		synchronized (m) {
			if (s.user.smsSeconds <= 0)
				return StandInServer.error("VerificationNotRequired");
			m.issueSmsCode(s.user);
			StringBuilder sb = new StringBuilder();
			AccountXml.verification(sb, s.user);
			return sb.toString();
		}
	}

	private static String updateMessageState(StandInServer.Connection c, StandInServer.Request r, Model.Session s) {
		Model m = c.server().model();
		synchronized (m) {
			Model.Message msg = m.message(s, r.arg("MsgID"));
			if (msg == null)
				return StandInServer.error("MessageNotExists");
			msg.read = "true".equalsIgnoreCase(r.arg("IsRead"));
			return "";
		}
	}

	private static String deleteMessage(StandInServer.Connection c, StandInServer.Request r, Model.Session s) {
		Model m = c.server().model();
		synchronized (m) {
			Model.Message msg = m.message(s, r.arg("MsgID"));
			if (msg == null)
				return StandInServer.error("MessageNotExists");
			s.account.messages.remove(msg);
			return "";
		}
	}

	/** State Accept or Decline; the answer's TransactionError is OK or why the transfer can't be settled. */
	static String setTransferState(StandInServer.Connection c, StandInServer.Request r, Model.Session s) {
		Model m = c.server().model();
		synchronized (m) {
			Model.Message msg = m.message(s, r.arg("TransferID"));
			boolean accept = "Accept".equals(r.arg("State"));
			String failure = msg == null ? "TransferNotExists" : m.settleTransfer(s, msg, accept);
			if (failure == null && accept) {
				StringBuilder fund = new StringBuilder("<Account>");
				AccountXml.fund(fund, s.account);
				c.push(fund.append("</Account>").toString());
			}
			return "<TransactionError>" + (failure == null ? "OK" : failure) + "</TransactionError>";
		}
	}

	/** Only a user whose settings allow it may reset the alert level of an account at level 3. */
	private static String resetAlertLevel(StandInServer.Connection c, StandInServer.Request r, Model.Session s) {
		Model m = c.server().model();
		synchronized (m) {
			Model.Account a = m.account(s, r.arg("accountID"));
			boolean reset = a != null && s.user.allowResetAlertLevel && a.alertLevel == 3;
			if (reset)
				a.alertLevel = 0;
			return "<content_result>" + reset + "</content_result>";
		}
	}

	private static String enableCommission(StandInServer.Connection c, StandInServer.Request r, Model.Session s) {
		Model m = c.server().model();
		synchronized (m) {
			Model.Agent a = s.user.agent ? m.agent(s.user.login) : null;
			if (a == null)
				return StandInServer.error("NotAnAgent");
			return "<content_result>" + a.commission.toPlainString() + "</content_result>";
		}
	}

	/** JSON of the direct fans' count and details, and the count of all fans below the user. */
	private static String fans(StandInServer.Connection c, StandInServer.Request r, Model.Session s) {
		Model m = c.server().model();
		synchronized (m) {
			if (!s.user.agent)
				return StandInServer.error("NotAnAgent");
			List<Model.Fan> direct = m.fansOf(s.user.login, true);
			StringBuilder json = new StringBuilder("{\"DirectAccountCount\":").append(direct.size())
					.append(",\"TotalAccountCount\":").append(m.fansOf(s.user.login, false).size()).append(",\"Details\":[");
			for (int i = 0; i < direct.size(); i++)
				json.append(i == 0 ? "" : ",").append("{\"Name\":").append(json(direct.get(i).name))
						.append(",\"RegisterTime\":").append(json(direct.get(i).registered.format(AccountXml.TIME))).append('}');
			return "<content_result>" + Xml.esc(json.append("]}").toString()) + "</content_result>";
		}
	}

	/** One page of the agents ranked by type 0 total, 1 trade P/L or 2 commission; NO is the rank from 1. */
	private static String topList(StandInServer.Connection c, StandInServer.Request r, Model.Session s) {
		Model m = c.server().model();
		synchronized (m) {
			if (!s.user.agent)
				return StandInServer.error("NotAnAgent");
			int type = Integer.parseInt(r.arg("type"));
			int size = Integer.parseInt(r.arg("pageSize"));
			int page = Integer.parseInt(r.arg("pageNumber"));
			Function<Model.Agent, BigDecimal> amount = type == 1 ? a -> a.tradePL : type == 2 ? a -> a.commission : a -> a.total;
			List<Model.Agent> ranked = new ArrayList<>(m.agents);
			ranked.sort(Comparator.comparing(amount).reversed());
			StringBuilder json = new StringBuilder("[");
			for (int no = Math.max(1, (page - 1) * size + 1); no <= Math.min(page * size, ranked.size()); no++) {
				Model.Agent a = ranked.get(no - 1);
				json.append(json.length() > 1 ? "," : "").append("{\"NO\":").append(no).append(",\"Amount\":")
						.append(json(amount.apply(a).toPlainString())).append(",\"Mobile\":").append(json(a.mobile)).append('}');
			}
			return "<content_result>" + Xml.esc(json.append(']').toString()) + "</content_result>";
		}
	}

	private static String json(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
