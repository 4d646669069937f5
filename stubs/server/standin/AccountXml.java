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
			"NewOCO", "ChangePlacedOrderAllowed", "MultipleCloseAllowed", "NewLimitStopSameTime" };
	private static final String[] EXPIRE_TYPES = { "GoodTillSession", "GoodTillDay", "GoodTillDate" };
	private static final String[] BO_PLACING_TYPES = { "BinaryOption" };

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
		el(sb, "ShowLog", true);	// the trade log tab (TradingHandlers keeps the log)
		el(sb, "PriceRow", 20);	// the app keeps this many recent prices per instrument (price rows)
		el(sb, "MobileStyle", s.user.mobileStyle);
		el(sb, "ServerTime", LocalDateTime.now().format(MILLIS));
		fundsSettings(sb, m);
		// Settings jobs: activation on first login, the idle timeout, selectable items fetched on demand.
		if (s.user.mustActivate)
			el(sb, "IsActivateAccount", true);
		if (s.user.idleTimeout > 0)
			el(sb, "TraderIdleTimeout", s.user.idleTimeout);
		el(sb, "IsSelectableSynchronized", false);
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
		fundsAccount(sb, m);
		el(sb, "NewAccountRegisterUrl", m.registerUrl);
		passwordInfo(sb, u);
		sb.append("<Currencies><Add><Currency>");
		el(sb, "Id", a.currency.id);
		el(sb, "Code", a.currency.code);
		el(sb, "Name", a.currency.name);
		el(sb, "Decimals", a.currency.decimals);
		el(sb, "RateIn", 1);
		el(sb, "RateOut", 1);
		el(sb, "MinDeposit", m.minDeposit.toPlainString());
		sb.append("</Currency></Add></Currencies><MarginSetting>");
		el(sb, "RateMarginD", 1);
		el(sb, "RateMarginLockedD", 1);
		el(sb, "RateMarginO", 1);
		el(sb, "RateMarginLockedO", 1);
		sb.append("</MarginSetting>");
		fund(sb, a);
		sb.append("<Instruments><" + list + ">");
		for (Model.Instrument i : m.chosen(a))
			instrument(sb, m, a, i);
		sb.append("</" + list + "></Instruments><Quotations><" + list + ">");
		for (Model.Instrument i : m.chosen(a))
			quotation(sb, i);
		sb.append("</" + list + "></Quotations>");
		physicalLists(sb, m, a);
		accountJobParts(sb, a, u);
		TradingHandlers.initLists(sb, m, a);
		boBetTypes(sb, m);
		boOrders(sb, m, m.boOrders(a));
		return sb.append("</Account>").toString();
	}

	/** The user's password rule and whether the password has expired (settings jobs). */
	static void passwordInfo(StringBuilder sb, Model.User u) {
		if (u.passwordPattern == null && !u.passwordExpired)
			return;
		sb.append("<PasswordInfo>");
		el(sb, "IsExpired", u.passwordExpired);
		el(sb, "RegexPattern", u.passwordPattern);
		el(sb, "TipInfo", u.passwordTip);
		sb.append("</PasswordInfo>");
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
		el(sb, "Category", i.category);
		el(sb, "CurrencyId", a.currency.id);
		el(sb, "QuotePolicyId", m.quotePolicyId);
		el(sb, "Sequence", i.sequence);
		el(sb, "SequenceForQuotation", i.sequence);
		el(sb, "IsActive", true);
		el(sb, "IsNormal", true);
		el(sb, "IsSinglePrice", i.singlePrice);
		el(sb, "PriceDecimals", i.decimals);
		el(sb, "ContractSize", i.contractSize.toPlainString());
		el(sb, "TradePLFormula", 0);
		el(sb, "AllowedNewTradeSides", "Buy,Sell");
		el(sb, "CanPlacePendingOrderAtAnyTime", true);
		el(sb, "DQMaxMove", 10);
		el(sb, "QuoteLot", i.quoteLot);	// a DQ lot above it asks for a dealer quote
		el(sb, "QuoteTimeout", 30);
		el(sb, "SpotTradeConfirmTimeOut", 15);
		el(sb, "MaxDQLot", i.maxLot.toPlainString());
		el(sb, "MaxOtherLot", i.maxLot.toPlainString());
		el(sb, "InterestRateBuy", 0);
		el(sb, "InterestRateSell", 0);
		sb.append("<PlacingTypes><Add>");
		for (String t : i.binaryOption ? BO_PLACING_TYPES : PLACING_TYPES)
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
		sb.append("</FeeSetting>");
		physicalSettings(sb, i);
		TradingHandlers.instrumentExtras(sb, i);
		if (i.binaryOption)
			boSettings(sb, m);
		sb.append("</Instrument>");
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

	// ---- Physical metal -------------------------------------------------------------------
	// Instrument, PhysicalOrder (an OpenPosition with payment fields), PendingInventory and
	// InstalmentSetting (whose values the app reads from attributes).

	/** A physical instrument's delivery and payment settings, and an official fixing date. */
	static void physicalSettings(StringBuilder sb, Model.Instrument i) {
		if (i.officialFixingDate != null)
			el(sb, "OfficialFixingDate", i.officialFixingDate.format(TIME));
		Model.Physical p = i.physical;
		if (p == null)
			return;
		el(sb, "AllowedPhysicalTradeSides", "Buy,Sell,Delivery");
		sb.append("<InstalmentSettings InstalmentPolicyId=\"").append(p.instalmentPolicyId)
				.append("\" AllowClose=\"AllowAll\" AdvancePayment=\"AllowAll\"><InstalmentPolicyDetails><Add>")
				.append("<InstalmentPolicyDetail Id=\"").append(p.instalmentPeriod).append(",0\" Period=\"")
				.append(p.instalmentPeriod).append("\" Frequence=\"0\" IsActive=\"true\" ContractTerminateType=\"LumpSum\"")
				.append(" ContractTerminateFee=\"").append(p.terminateFee.toPlainString())
				.append("\"/></Add></InstalmentPolicyDetails></InstalmentSettings>");
		el(sb, "Unit", p.unit);
		el(sb, "PhysicalMinDeliveryQuantity", 1);
		el(sb, "DeliveryPointGroupId", p.deliveryPointGroupId);
		el(sb, "DeliveryTimeBeginDay", 1);
	}

	/** The account's physical inventory, deficit and delivery requests, and its open positions with official fixing. */
	static void physicalLists(StringBuilder sb, Model m, Model.Account a) {
		sb.append("<PhysicalInventories><Add>");
		for (Model.Holding o : m.physicalInventory)
			if (o.account == a)
				holding(sb, "PhysicalOrder", o);
		sb.append("</Add></PhysicalInventories><DeficitInventories><Add>");
		for (Model.Holding o : m.deficitInventory)
			if (o.account == a)
				holding(sb, "PhysicalOrder", o);
		sb.append("</Add></DeficitInventories><PendingInventories><Add>");
		for (Model.DeliveryRequest d : m.deliveryRequests)
			if (d.account == a)
				deliveryRequest(sb, d);
		sb.append("</Add></PendingInventories><OpenPositions><Add>");
		for (Model.Holding o : m.fixingPositions)
			if (o.account == a)
				holding(sb, "OpenPosition", o);
		sb.append("</Add></OpenPositions>");
	}

	static void holding(StringBuilder sb, String tag, Model.Holding o) {
		sb.append('<').append(tag).append('>');
		el(sb, "Id", o.id);
		el(sb, "Code", o.code);
		el(sb, "AccountId", o.account.id);
		el(sb, "InstrumentId", o.instrument.id);
		el(sb, "InstrumentDescription", o.instrument.code);
		el(sb, "OrderType", "SpotTrade");
		el(sb, "Phase", "Executed");
		el(sb, "IsOpen", true);
		el(sb, "IsBuy", o.buy);
		el(sb, "Lot", o.lot.toPlainString());
		el(sb, "Price", o.price);
		el(sb, "Time", o.time.format(TIME));
		el(sb, "ExecuteTradeDay", o.time.toLocalDate().atStartOfDay().format(TIME));
		el(sb, "ContractSize", o.instrument.contractSize.toPlainString());
		el(sb, "InterestPerLot", 0);
		el(sb, "StoragePerLot", 0);
		el(sb, "CommissionClose", 0);
		el(sb, "LevyClose", 0);
		if (o.instrument.physical != null) {
			el(sb, "Period", o.period);
			el(sb, "InstalmentFrequence", 0);
			if (o.period > 0)
				el(sb, "InstalmentPolicyId", o.instrument.physical.instalmentPolicyId);
			el(sb, "PhysicalOriginValueBalance", o.value.toPlainString());
			el(sb, "PaidPledgeBalance", o.paid.toPlainString());
			el(sb, "PaidPledge", o.paid.toPlainString());
		}
		if (o.officialFixingDate != null)
			el(sb, "OfficialFixingDate", o.officialFixingDate.format(TIME));
		sb.append("</").append(tag).append('>');
	}

	static void deliveryRequest(StringBuilder sb, Model.DeliveryRequest d) {
		sb.append("<PendingInventory>");
		el(sb, "Id", d.id);
		el(sb, "Code", d.code);
		el(sb, "AccountId", d.account.id);
		el(sb, "InstrumentId", d.instrument.id);
		el(sb, "Unit", d.instrument.physical.unit);
		el(sb, "IsDelivery", true);
		el(sb, "DeliveryStatus", d.status);
		el(sb, "RequireQuantity", d.quantity.toPlainString());
		el(sb, "SubmitTime", d.submitTime.format(TIME));
		el(sb, "DeliveryTime", d.deliveryDate == null ? null : d.deliveryDate + " 00:00:00");
		sb.append("</PendingInventory>");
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

	// Funds (FundsHandlers): the switches of the deposit tab's entries, and the organisation's
	// texts that the payment instruction and transfer screens show.

	static void fundsSettings(StringBuilder sb, Model m) {
		el(sb, "EnableAccountDeposit", m.enableAccountDeposit);
		el(sb, "EnableMarginPin", m.enableMarginPin);
		el(sb, "EnableTransferMarginPin", m.enableTransferMarginPin);
		el(sb, "AllowEditBankAccountInTrader", m.allowEditBankAccount);
		el(sb, "MaxCustomerBankNo", m.maxCustomerBankNo);
		sb.append("<PaymentInstructionNotAllowNullOptions><Add>");
		for (String option : m.paymentInstructionRequired)
			sb.append("<PaymentInstructionOption Value=\"").append(option).append("\"/>");
		sb.append("</Add></PaymentInstructionNotAllowNullOptions>");
	}

	static void fundsAccount(StringBuilder sb, Model m) {
		el(sb, "EnablePI", m.enablePI);
		el(sb, "EnableAccountTransfer", m.enableAccountTransfer);
		sb.append("<OrganizationInfo>");
		el(sb, "Name", m.organizationName);
		el(sb, "PaymentMessage", m.paymentMessage);
		el(sb, "FundTransFerNote", m.fundTransferNote);
		sb.append("</OrganizationInfo>");
	}

	// Account jobs (AccountHandlers): the settings, messages, vouchers and codes their users have.

	private static void accountJobSettings(StringBuilder sb, Model.User u) {
		if (u.endTime != null)
			el(sb, "EndTime", u.endTime.format(TIME));
		if (u.allowResetAlertLevel)
			el(sb, "AllowTraderResetAlertLevel", true);
		if (u.agent)
			el(sb, "IsAgentSystemEnabled", true);
	}

	private static void accountJobParts(StringBuilder sb, Model.Account a, Model.User u) {
		if (!a.messages.isEmpty()) {
			sb.append("<Messages><Add>");
			for (Model.Message msg : a.messages)
				message(sb, msg);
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
		if (u.smsCode != null)
			verification(sb, u);
	}

	static void message(StringBuilder sb, Model.Message msg) {
		sb.append("<Message>");
		el(sb, "Id", msg.id);
		el(sb, "PublishTime", msg.time.format(TIME));
		el(sb, "Title", msg.title);
		el(sb, "Content", msg.content);
		el(sb, "Type", msg.from == null ? "Message" : "Transfer");
		el(sb, "IsRead", msg.read);
		sb.append("</Message>");
	}

	static void verification(StringBuilder sb, Model.User u) {
		sb.append("<VerificationInfo>");
		el(sb, "Code", u.smsCode);
		el(sb, "Time", u.smsTime.format(TIME));
		el(sb, "ValidTime", u.smsSeconds);
		sb.append("</VerificationInfo>");
	}

	// Binary options (BOSettings, BOBetType and BOOrder are the app's parsers).

	/** The bets an instrument offers for binary options; each runs its number of seconds from the order. */
	static void boSettings(StringBuilder sb, Model m) {
		sb.append("<BOSettings>");
		el(sb, "BOPolicyID", m.boPolicyId);
		el(sb, "MaxOrderCount", m.boMaxOrderCount);
		el(sb, "TotalBetLimit", m.boTotalBetLimit.toPlainString());
		sb.append("<Details><Add>");
		for (Model.BOSetting b : m.boSettings) {
			sb.append("<BOSettingDetail>");
			el(sb, "Id", b.id);
			el(sb, "BOBetTypeId", m.boBetTypeId);
			el(sb, "Option", "Instance");
			el(sb, "Frequency", b.seconds);
			el(sb, "MinBet", b.minBet.toPlainString());
			el(sb, "MaxBet", b.maxBet.toPlainString());
			el(sb, "StepBet", b.stepBet.toPlainString());
			el(sb, "Odds", b.odds.toPlainString());
			el(sb, "LastOrderTimeSpan", 0);
			sb.append("</BOSettingDetail>");
		}
		sb.append("</Add></Details></BOSettings>");
	}

	/** The one bet type: a single guess of up or down. */
	static void boBetTypes(StringBuilder sb, Model m) {
		sb.append("<BOBetTypes><Add><BOBetType>");
		el(sb, "Id", m.boBetTypeId);
		el(sb, "Code", "UpDown");
		el(sb, "HitCount", 1);
		el(sb, "Name", "Up/Down");
		el(sb, "Description", "Up or down at the settle time");
		sb.append("</BOBetType></Add></BOBetTypes>");
	}

	static void boOrders(StringBuilder sb, Model m, List<Model.BOOrder> orders) {
		if (orders.isEmpty())
			return;
		sb.append("<BOOrders><Add>");
		for (Model.BOOrder o : orders)
			boOrder(sb, m, o);
		sb.append("</Add></BOOrders>");
	}

	static void boOrder(StringBuilder sb, Model m, Model.BOOrder o) {
		sb.append("<Order>");
		el(sb, "Id", o.id);
		el(sb, "Code", o.code);
		el(sb, "AccountId", o.account.id);
		el(sb, "InstrumentId", o.instrument.id);
		el(sb, "InstrumentDescription", o.instrument.code);
		el(sb, "ContractSize", o.instrument.contractSize.toPlainString());
		el(sb, "Lot", o.lot.toPlainString());
		el(sb, "Price", o.price.toPlainString());
		el(sb, "IsOpen", true);
		el(sb, "IsBuy", true);
		el(sb, "OrderType", "BinaryOption");
		el(sb, "Phase", "Executed");
		el(sb, "SubmitTime", o.time.format(MILLIS));
		el(sb, "Time", o.time.format(MILLIS));
		el(sb, "BOOption", "Instance");
		el(sb, "BOBetTypeId", m.boBetTypeId);
		el(sb, "BOFrequency", o.setting.seconds);
		el(sb, "BOOdds", o.setting.odds.toPlainString());
		el(sb, "BOBetOption", o.up ? 1 : 0);
		el(sb, "BOSettleTime", o.settleTime.format(MILLIS));
		boResult(sb, o, "Add");
		sb.append("</Order>");
	}

	/** The order's result: its phase and its one hit; once settled, its P/L and the settle price as its close. */
	static void boResult(StringBuilder sb, Model.BOOrder o, String delta) {
		boolean settled = o.settlePrice != null;
		el(sb, "BOPhase", o.result);
		el(sb, "HitCount", settled ? 1 : 0);
		sb.append("<BOHitResults><").append(delta).append("><BOHitResult>");
		el(sb, "HitCount", 0);
		el(sb, "UpDown", o.up);
		el(sb, "BinaryOptionHitResult", settled ? o.result : "Waiting");
		sb.append("</BOHitResult></").append(delta).append("></BOHitResults>");
		if (settled) {
			el(sb, "TradePL", o.tradePL.toPlainString());
			sb.append("<Relations><Add><OpenCloseRelation>");
			el(sb, "OpenOrderId", o.id);
			el(sb, "CloseOrderId", o.closeId);
			el(sb, "Lot", o.lot.toPlainString());
			el(sb, "Price", o.settlePrice.toPlainString());
			el(sb, "Time", o.settleTime.format(MILLIS));
			sb.append("</OpenCloseRelation></Add></Relations>");
		}
	}

	/** The push when an order settles: its result and the fund the win or draw paid into. */
	static String boSettled(Model.BOOrder o) {
		StringBuilder sb = new StringBuilder("<Account><BOOrders><Updated><Order>");
		el(sb, "Id", o.id);
		boResult(sb, o, "Updated");
		sb.append("</Order></Updated></BOOrders>");
		fund(sb, o.account);
		return sb.append("</Account>").toString();
	}
}
