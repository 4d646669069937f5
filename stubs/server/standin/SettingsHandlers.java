// Stand-in for the trade server's settings requests: the selectable instruments, the instrument
// choice and order, the password and the telephone PIN.
package standin;

import static standin.Xml.el;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * App side: SampleRequest.GetSelectableItemsForSettingRequest, com/request/UpdateInstrumentSetting,
 * UpdatePasswordRequest (UpdatePassword, ModifyTelephoneIdentificationCode).
 */
final class SettingsHandlers {
	private static final String GROUP = "Forex";

	private SettingsHandlers() {
	}

	static void register(Map<String, StandInServer.Handler> h) {
		h.put("GetSelectableItemsForSetting", SettingsHandlers::selectableItems);
		h.put("UpdateInstrumentSetting", SettingsHandlers::updateInstrumentSetting);
		h.put("UpdatePassword", SettingsHandlers::updatePassword);
		h.put("ModifyTelephoneIdentificationCode", SettingsHandlers::modifyPin);
	}

	/** Every instrument the session's account may show, the shown ones first in their order. */
	private static String selectableItems(StandInServer.Connection c, StandInServer.Request r, Model.Session s) {
		Model m = c.server().model();
		synchronized (m) {
			if (s.account == null)
				return StandInServer.error("TargetAccountNotExists");
			List<Model.Instrument> shown = m.chosen(s.account);
			List<Model.Instrument> all = new ArrayList<>(shown);
			for (Model.Instrument i : m.instruments)
				if (!all.contains(i))
					all.add(i);
			StringBuilder sb = new StringBuilder("<Account><Settings>");
			el(sb, "IsSelectableSynchronized", true);
			sb.append("<SelectableInstruments><Add>");
			for (int n = 0; n < all.size(); n++) {
				Model.Instrument i = all.get(n);
				sb.append("<SelectableItem>");
				el(sb, "Id", i.id);
				el(sb, "Name", i.code);
				el(sb, "Code", i.code);
				el(sb, "Group", GROUP);
				el(sb, "IsSelected", shown.contains(i));
				el(sb, "Sequence", n + 1);
				sb.append("</SelectableItem>");
			}
			return sb.append("</Add></SelectableInstruments></Settings></Account>").toString();
		}
	}

	/** InstrumentIDs lists the instruments to show, in order; the next GetInitData sends those. */
	private static String updateInstrumentSetting(StandInServer.Connection c, StandInServer.Request r, Model.Session s) {
		Model m = c.server().model();
		String ids = r.arg("InstrumentIDs");
		synchronized (m) {
			if (s.account == null)
				return StandInServer.error("TargetAccountNotExists");
			List<Model.Instrument> chosen = new ArrayList<>();
			for (String id : (ids == null ? "" : ids).split(",")) {
				if (id.isBlank())
					continue;
				Model.Instrument found = null;
				for (Model.Instrument i : m.instruments)
					if (i.id.toString().equalsIgnoreCase(id.trim()))
						found = i;
				if (found == null)
					return StandInServer.error("InstrumentNotExists");
				if (!chosen.contains(found))
					chosen.add(found);
			}
			if (chosen.isEmpty())
				return StandInServer.error("NoInstrumentSelected");
			s.account.chosen = chosen;
		}
		return "<content_result>true</content_result>";
	}

	/**
	 * loginID, oldPW, newPW. A wrong old password is refused; a new one equal to the current one is
	 * refused with errorCode 1 (already used). A new password also ends activation and expiry.
	 */
	private static String updatePassword(StandInServer.Connection c, StandInServer.Request r, Model.Session s) {
		Model m = c.server().model();
		String newPw = r.arg("newPW");
		synchronized (m) {
			Model.User u = s.user;
			if (!u.login.equals(r.arg("loginID")) || !u.password.equals(r.arg("oldPW")) || newPw == null || newPw.isEmpty())
				return pwResult(false, 0, "Wrong password");
			if (u.password.equals(newPw))
				return pwResult(false, 1, "Password already used");
			u.password = newPw;
			u.mustActivate = false;
			u.passwordExpired = false;
		}
		StandInServer.log("UpdatePassword " + s.user.login);
		return pwResult(true, 0, null);
	}

	/** loginID is the account id; a reset takes the new code without the old one. */
	private static String modifyPin(StandInServer.Connection c, StandInServer.Request r, Model.Session s) {
		Model m = c.server().model();
		boolean reset = "true".equalsIgnoreCase(r.arg("isReset"));
		String oldPin = r.arg("oldPW") == null ? "" : r.arg("oldPW");
		String newPin = r.arg("newPW");
		synchronized (m) {
			Model.Account a = m.account(s, r.arg("loginID"));
			if (a == null || newPin == null || newPin.isEmpty())
				return pwResult(false, 0, "Not changed");
			if (!reset && !oldPin.equals(a.phonePin == null ? "" : a.phonePin))
				return pwResult(false, 0, "Wrong code");
			a.phonePin = newPin;
		}
		StandInServer.log((reset ? "Reset" : "Modify") + "TelephoneIdentificationCode " + s.user.login);
		return pwResult(true, 0, null);
	}

	/** Read by PWInfo: isSucceed, errorCode (always sent, as the app reuses the object), message. */
	private static String pwResult(boolean ok, int errorCode, String message) {
		StringBuilder sb = new StringBuilder();
		el(sb, "isSucceed", ok);
		el(sb, "errorCode", errorCode);
		el(sb, "message", message);
		return sb.toString();
	}
}
