// Stand-in for the trade server's XML of its state: login settings, account, price ticks.
package standin;

import static standin.Xml.el;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

/**
 * Element names follow the app's parsers (CustomerSetting, Account, Instrument, Quotation,
 * QuotationCmd). Call under the model's lock.
 */
final class AccountXml {
	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	static final DateTimeFormatter MILLIS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

	private static final String[] PLACING_TYPES = { "SpotTrade", "LimitStop", "Limit_AcceptNew", "Stop_AcceptNew",
			"Limit_AcceptUnlock", "Stop_AcceptUnlock", "Limit_AcceptHedge", "Stop_AcceptHedge", "OneCancelOther", "IfDone",
			"NewOCO", "ChangePlacedOrderAllowed", "MultipleCloseAllowed" };
	private static final String[] EXPIRE_TYPES = { "GoodTillSession", "GoodTillDay", "GoodTillDate" };

	private AccountXml() {
	}

	/** The Login reply's settings: the session, the customer, the trade day and the selectable accounts. */
	static String customerSettings(Model m, Model.Session s) {
		LocalDate today = LocalDate.now();
		StringBuilder sb = new StringBuilder("<CustomerSettings>");
		el(sb, "SessionId", s.id);
		el(sb, "UserId", s.user.id);
		el(sb, "CustomerName", s.user.name);
		el(sb, "CustomerPath", m.organization);
		el(sb, "IsTradingAllowed", true);
		el(sb, "IsCalculateFloat", true);
		el(sb, "ServerTime", LocalDateTime.now().format(MILLIS));
		sb.append("<TradeDay>");
		el(sb, "CurrentDay", today.atStartOfDay().format(TIME));
		el(sb, "BeginTime", today.atStartOfDay().format(TIME));
		el(sb, "EndTime", today.plusDays(1).atStartOfDay().format(TIME));
		el(sb, "LastDay", today.minusDays(1).atStartOfDay().format(TIME));
		sb.append("</TradeDay><SelectableAccounts><Add>");
		for (Model.Account a : s.user.accounts) {
			sb.append("<SelectableItem>");
			el(sb, "Id", a.id);
			el(sb, "Code", a.code);
			el(sb, "Name", a.code);
			el(sb, "IsSelected", a.selected);
			sb.append("</SelectableItem>");
		}
		sb.append("</Add></SelectableAccounts>");
		accountJobSettings(sb, s.user);
		return sb.append("</CustomerSettings>").toString();
	}

	/** The whole account, as GetInitData answers it. */
	static String account(Model m, Model.Account a, Model.User u) {
		return account(m, a, u, false);
	}

	/**
	 * knownInstruments: the session got an account's data before (another account chosen), so
	 * the app has the instruments and quotes already and they come as Updated, not Add again.
	 */
	static String account(Model m, Model.Account a, Model.User u, boolean knownInstruments) {
		String list = knownInstruments ? "Updated" : "Add";
		StringBuilder sb = new StringBuilder("<Account>");
		el(sb, "Id", a.id);
		el(sb, "Code", a.code);
		el(sb, "Name", a.name);
		el(sb, "UserId", u.id);
		el(sb, "CustomerId", u.id);
		el(sb, "OrganizationCode", m.organization);
		el(sb, "OrganizationName", m.organizationName);
		el(sb, "IsMultiCurrency", false);
		el(sb, "AllowAddNewPosition", true);
		el(sb, "AlertLevel", a.alertLevel);
		el(sb, "RateCommission", 1);
		el(sb, "RateLevy", 1);
		sb.append("<Currencies><Add><Currency>");
		el(sb, "Id", a.currency.id);
		el(sb, "Code", a.currency.code);
		el(sb, "Name", a.currency.name);
		el(sb, "Decimals", a.currency.decimals);
		el(sb, "RateIn", 1);
		el(sb, "RateOut", 1);
		sb.append("</Currency></Add></Currencies><MarginSetting>");
		el(sb, "RateMarginD", 1);
		el(sb, "RateMarginLockedD", 1);
		el(sb, "RateMarginO", 1);
		el(sb, "RateMarginLockedO", 1);
		sb.append("</MarginSetting>");
		fund(sb, a);
		sb.append("<Instruments><" + list + ">");
		for (Model.Instrument i : m.instruments)
			instrument(sb, m, a, i);
		sb.append("</" + list + "></Instruments><Quotations><" + list + ">");
		for (Model.Instrument i : m.instruments)
			quotation(sb, i);
		sb.append("</" + list + "></Quotations>");
		accountJobParts(sb, a, u);
		return sb.append("</Account>").toString();
	}

	/** The account's fund; the app works out equity and margin from its own positions. */
	static void fund(StringBuilder sb, Model.Account a) {
		sb.append("<Fund>");
		el(sb, "Id", a.currency.id);
		el(sb, "Balance", a.balance.toPlainString());
		el(sb, "Equity", a.balance.toPlainString());
		el(sb, "Necessary", 0);
		el(sb, "UsableMargin", a.balance.toPlainString());
		sb.append("</Fund>");
	}

	static void instrument(StringBuilder sb, Model m, Model.Account a, Model.Instrument i) {
		LocalDateTime now = LocalDateTime.now();
		sb.append("<Instrument>");
		el(sb, "Id", i.id);
		el(sb, "Description", i.code);
		el(sb, "Category", "Forex");
		el(sb, "CurrencyId", a.currency.id);
		el(sb, "QuotePolicyId", m.quotePolicyId);
		el(sb, "Sequence", i.sequence);
		el(sb, "SequenceForQuotation", i.sequence);
		el(sb, "IsActive", true);
		el(sb, "IsNormal", true);
		el(sb, "IsSinglePrice", false);
		el(sb, "PriceDecimals", i.decimals);
		el(sb, "ContractSize", i.contractSize.toPlainString());
		el(sb, "TradePLFormula", 0);
		el(sb, "AllowedNewTradeSides", "Buy,Sell");
		el(sb, "CanPlacePendingOrderAtAnyTime", true);
		el(sb, "DQMaxMove", 10);
		el(sb, "QuoteLot", 1000000);	// above any lot, so no dealer quote is asked for
		el(sb, "QuoteTimeout", 30);
		el(sb, "SpotTradeConfirmTimeOut", 15);
		el(sb, "MaxDQLot", i.maxLot.toPlainString());
		el(sb, "MaxOtherLot", i.maxLot.toPlainString());
		el(sb, "InterestRateBuy", 0);
		el(sb, "InterestRateSell", 0);
		sb.append("<PlacingTypes><Add>");
		for (String t : PLACING_TYPES)
			sb.append("<PlacingType Value=\"").append(t).append("\"/>");
		sb.append("</Add></PlacingTypes><PendingOrderExpireTypes><Add>");
		for (String t : EXPIRE_TYPES)
			sb.append("<PendingOrderExpireType Value=\"").append(t).append("\"/>");
		sb.append("</Add></PendingOrderExpireTypes><TradingTimes><Add><TradingTime>");
		el(sb, "Id", i.tradingTimeId);
		el(sb, "BeginTime", now.minusDays(1).format(TIME));
		el(sb, "EndTime", now.plusDays(30).format(TIME));
		sb.append("</TradingTime></Add></TradingTimes>");
		for (String lots : new String[] { "SpotTradeOpenLotSettings", "SpotTradeCloseLotSettings",
				"LimitStopOpenLotSettings", "LimitStopCloseLotSettings" }) {
			sb.append('<').append(lots).append('>');
			el(sb, "Max", i.maxLot.toPlainString());
			el(sb, "Min", i.minLot.toPlainString());
			el(sb, "Default", 1);
			el(sb, "Step", i.lotStep.toPlainString());
			el(sb, "Decimals", i.lotStep.scale());
			sb.append("</").append(lots).append('>');
		}
		sb.append("<PriceSettings>");
		el(sb, "NumeratorUnit", 1);
		el(sb, "Denominator", BigDecimal.TEN.pow(i.decimals));
		el(sb, "AcceptDQVariation", 10);
		el(sb, "AcceptLmtVariation", 0);
		el(sb, "AcceptCloseLmtVariation", 0);
		el(sb, "AcceptIfDoneVariation", 0);
		el(sb, "QuotePolicySpread", 0);
		sb.append("</PriceSettings><MarginSetting>");
		el(sb, "MarginFormula", 0);
		el(sb, "MarginD", i.marginPerLot.toPlainString());
		el(sb, "MarginO", i.marginPerLot.toPlainString());
		el(sb, "MarginLockedD", 0);
		el(sb, "MarginLockedO", 0);
		sb.append("</MarginSetting><FeeSetting>");
		el(sb, "CommissionFormula", 0);
		el(sb, "LevyFormula", 0);
		el(sb, "CommissionCloseO", 0);
		el(sb, "CommissionCloseD", 0);
		el(sb, "LevyClose", 0);
		el(sb, "MinCommissionClose", 0);
		sb.append("</FeeSetting></Instrument>");
	}

	static void quotation(StringBuilder sb, Model.Instrument i) {
		sb.append("<Quotation>");
		el(sb, "Id", i.id);
		el(sb, "Timestamp", i.time.format(TIME));
		el(sb, "Ask", i.ask.toPlainString());
		el(sb, "Bid", i.bid.toPlainString());
		el(sb, "High", i.high.toPlainString());
		el(sb, "Low", i.low.toPlainString());
		el(sb, "Open", i.open.toPlainString());
		el(sb, "PrevClose", i.prevClose.toPlainString());
		el(sb, "Volume", i.volume);
		el(sb, "TotalVolume", i.totalVolume);
		sb.append("</Quotation>");
	}

	/**
	 * A price tick: one Quotation whose Overrided holds a line per instrument, "id, timestamp,
	 * Ask, Bid, High, Low, Volume, TotalVolume" separated by tabs, lines by LF with none trailing
	 * (QuotationCmd keeps only the last Quotation of a Commands and needs full lines).
	 */
	static String commands(List<Model.Instrument> instruments) {
		StringBuilder lines = new StringBuilder();
		for (Model.Instrument i : instruments) {
			if (lines.length() > 0)
				lines.append('\n');
			lines.append(i.id).append('\t').append(i.time.format(TIME));
			for (Object v : new Object[] { i.ask.toPlainString(), i.bid.toPlainString(), i.high.toPlainString(),
					i.low.toPlainString(), i.volume, i.totalVolume })
				lines.append('\t').append(v);
		}
		return "<Commands><Quotation Overrided=\"" + Xml.attr(lines.toString()) + "\"/></Commands>";
	}

	// Account jobs (AccountHandlers): the settings, messages, vouchers and codes their users have.

	private static void accountJobSettings(StringBuilder sb, Model.User u) {
		if (u.mustActivate)
			el(sb, "IsActivateAccount", true);
		if (u.endTime != null)
			el(sb, "EndTime", u.endTime.format(TIME));
		if (u.allowResetAlertLevel)
			el(sb, "AllowTraderResetAlertLevel", true);
		if (u.agent)
			el(sb, "IsAgentSystemEnabled", true);
	}

	private static void accountJobParts(StringBuilder sb, Model.Account a, Model.User u) {
		if (u.agent)
			el(sb, "NewAccountRegisterUrl", "http://localhost/register");
		if (!a.messages.isEmpty()) {
			sb.append("<Messages><Add>");
			for (Model.Message msg : a.messages) {
				sb.append("<Message>");
				el(sb, "Id", msg.id);
				el(sb, "PublishTime", msg.time.format(TIME));
				el(sb, "Title", msg.title);
				el(sb, "Content", msg.content);
				el(sb, "Type", msg.from == null ? "Message" : "Transfer");
				el(sb, "IsRead", msg.read);
				sb.append("</Message>");
			}
			sb.append("</Add></Messages>");
		}
		if (!a.vouchers.isEmpty()) {
			sb.append("<Vouchers><Add>");
			for (Model.Voucher v : a.vouchers) {
				sb.append("<Voucher>");
				el(sb, "ID", v.id);
				el(sb, "AccountID", a.id);
				el(sb, "CurrencyID", a.currency.id);
				el(sb, "Amount", v.amount.toPlainString());
				el(sb, "BeginTime", v.begin.format(TIME));
				el(sb, "EndTime", v.end.format(TIME));
				if (v.used != null)
					el(sb, "UsedTime", v.used.format(TIME));
				sb.append("</Voucher>");
			}
			sb.append("</Add></Vouchers>");
		}
		if (u.passwordExpired)
			sb.append("<PasswordInfo><IsExpired>true</IsExpired></PasswordInfo>");
		if (u.smsCode != null)
			verification(sb, u);
	}

	static void verification(StringBuilder sb, Model.User u) {
		sb.append("<VerificationInfo>");
		el(sb, "Code", u.smsCode);
		el(sb, "Time", u.smsTime.format(TIME));
		el(sb, "ValidTime", u.smsSeconds);
		sb.append("</VerificationInfo>");
	}
}
