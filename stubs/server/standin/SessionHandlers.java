// Stand-in for the trade server's session requests: Login, UpdateAccountsSetting, GetInitData,
// NotifyLogin, heartbeats, Logout; a second login of a user kicks out the first.
package standin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * App side: com/request/LoginRequest, UpdateAccountsSetting, GetInitData,
 * SampleRequest.NotifyLoginRequest, HeartbeatRequest, LogOutRequest.
 */
final class SessionHandlers {
	private static final long TICK_DELAY_MILLIS = 3000;	// ticks start this long after GetInitData at the latest

	private SessionHandlers() {
	}

	static void register(Map<String, StandInServer.Handler> h) {
		h.put("Login", SessionHandlers::login);
		h.put("UpdateAccountsSetting", SessionHandlers::updateAccountsSetting);
		h.put("GetInitData", SessionHandlers::getInitData);
		h.put("NotifyLogin", SessionHandlers::notifyLogin);
		h.put(StandInServer.HEARTBEAT, SessionHandlers::heartbeat);
		h.put("Logout", SessionHandlers::logout);
	}

	/**
	 * A wrong login or password gets an error whose Status the app shows as a wrong user name or
	 * password; an app version below the lowest allowed one gets BelowMinimumVersionSupported.
	 */
	private static String login(StandInServer.Connection c, StandInServer.Request r, Model.Session old) {
		Model m = c.server().model();
		String[] version = String.valueOf(r.arg("Version")).split("~");	// language~log info~version code~options
		if (m.refusesVersion(version.length > 2 ? version[2] : "")) {
			StandInServer.log("Login " + r.arg("LoginID") + ": version refused");
			return "<error><Status>BelowMinimumVersionSupported</Status><BelowMinimumVersionSupported>"
					+ "Please install the latest version.</BelowMinimumVersionSupported></error>";
		}
		Model.Session s = m.login(r.arg("LoginID"), r.arg("Password"));
		if (s == null) {
			StandInServer.log("Login " + r.arg("LoginID") + ": refused");
			return StandInServer.error("LoginFailed");
		}
		c.session = s;
		c.streamAt = 0;
		StandInServer.log("Login " + s.user.login + ": session " + s.id);
		kickOut(c, s);
		synchronized (m) {
			s.language = version[0];
			return AccountXml.customerSettings(m, s);
		}
	}

	/** AccountIdArray lists the accounts not chosen; accountIds with isSelectAccountId=true the chosen ones. */
	private static String updateAccountsSetting(StandInServer.Connection c, StandInServer.Request r, Model.Session s) {
		boolean listedAreSelected = "true".equalsIgnoreCase(r.arg("isSelectAccountId"));
		String list = listedAreSelected ? r.arg("accountIds") : r.arg("AccountIdArray");
		Set<String> ids = new HashSet<>();
		for (String id : (list == null ? "" : list).split(","))
			ids.add(id.trim().toLowerCase());
		c.server().model().selectAccounts(s, ids, listedAreSelected);
		return "<content_result>true</content_result>";
	}

	private static String getInitData(StandInServer.Connection c, StandInServer.Request r, Model.Session s) {
		Model m = c.server().model();
		Model.Account a = m.account(s, r.arg("AccountId"));
		if (a == null)
			return StandInServer.error("TargetAccountNotExists");
		String xml;
		synchronized (m) {
			boolean switched = s.initSent;	// account jobs: another account chosen in this session
			m.initSent(s, a);
			if (s.user.smsSeconds > 0)	// account jobs: the login asks for a new SMS code
				m.issueSmsCode(s.user);
			xml = AccountXml.account(m, a, s.user, switched);
		}
		c.streamAt = System.currentTimeMillis() + TICK_DELAY_MILLIS;
		return xml;
	}

	private static String notifyLogin(StandInServer.Connection c, StandInServer.Request r, Model.Session s) {
		startTicks(c, s);
		return "<content_result>true</content_result>";
	}

	/** Answered with an empty Result (flag 0x04), which clears the app's wait for it. */
	private static String heartbeat(StandInServer.Connection c, StandInServer.Request r, Model.Session s) {
		startTicks(c, s);
		return "";
	}

	private static String logout(StandInServer.Connection c, StandInServer.Request r, Model.Session s) {
		c.server().model().logout(s);
		if (c.session == s)
			c.session = null;
		StandInServer.log("Logout " + s.user.login);
		return "";
	}

	/** The user's earlier session, ended by this login, hears so on its connection, as from a real server. */
	private static void kickOut(StandInServer.Connection c, Model.Session s) {
		List<StandInServer.Connection> kicked = new ArrayList<>();
		synchronized (c.server().model()) {
			for (StandInServer.Connection other : c.server().connections()) {
				Model.Session o = other.session;
				if (other != c && o != null && o.user == s.user && o.kickedOut) {
					other.session = null;
					kicked.add(other);
				}
			}
		}
		for (StandInServer.Connection other : kicked) {
			StandInServer.log("Kickout " + s.user.login);
			other.push("<KickoutCommand/>");
		}
	}

	/** The main screen is up once NotifyLogin or a heartbeat follows GetInitData. */
	private static void startTicks(StandInServer.Connection c, Model.Session s) {
		synchronized (c.server().model()) {
			if (s.initSent && c.session == s)
				c.streamAt = System.currentTimeMillis();
		}
	}
}
