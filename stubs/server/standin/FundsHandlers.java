// Stand-in for the trade server's money requests: bank reference data and approved bank accounts,
// bank account applications, payment instructions, margin PINs, online deposit orders and
// transfers between accounts.
package standin;

import static standin.Xml.el;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * App side: com/request/AccountBankReferenceDataRequest, GetAccountBanksApprovedRequest,
 * ApplyRequest, PaymentInstructionRequest, VerifyMarginPin, and SampleRequest's
 * GetPaymentCurrencies, GetPaymentOrderInfo, GetAccountTransferTargetInfo, ApplyTransfer,
 * GetAccountTransferDetails and SetTransferState.
 */
final class FundsHandlers {
	private FundsHandlers() {
	}

	static void register(Map<String, StandInServer.Handler> h) {
		h.put("GetAccountBankReferenceData", FundsHandlers::referenceData);
		h.put("GetAccountBanksApproved", FundsHandlers::banksApproved);
		h.put("Apply", FundsHandlers::apply);
		h.put("PaymentInstruction", FundsHandlers::paymentInstruction);
		h.put("VerifyMarginPin", FundsHandlers::verifyMarginPin);
		h.put("GetPaymentCurrencies", FundsHandlers::paymentCurrencies);
		h.put("GetPaymentOrderInfo", FundsHandlers::paymentOrderInfo);
		h.put("GetAccountTransferTargetInfo", FundsHandlers::transferTargetInfo);
		h.put("ApplyTransfer", FundsHandlers::applyTransfer);
		h.put("GetAccountTransferDetails", FundsHandlers::transferDetails);
		h.put("SetTransferState", FundsHandlers::setTransferState);
	}

	/**
	 * countryId "" lists the countries; a country's id gives its provinces, cities and banks as flat
	 * lists (the app links them by their parent ids, and fills nested ones with empty entries).
	 */
	private static String referenceData(StandInServer.Connection c, StandInServer.Request r, Model.Session s) {
		Model m = c.server().model();
		String countryId = r.arg("countryId");
		StringBuilder sb = new StringBuilder();
		synchronized (m) {
			if (countryId == null || countryId.isEmpty()) {
				sb.append("<AccountCountries><Countries><Add><Country>");
				el(sb, "Id", m.countryId);
				el(sb, "Name", m.countryName);
				return sb.append("</Country></Add></Countries></AccountCountries>").toString();
			}
			if (!countryId.equals(m.countryId))
				return StandInServer.error("CountryNotExists");
			sb.append("<AccountBanks><Provinces><Add><Province>");
			el(sb, "ProvinceID", m.provinceId);
			el(sb, "ProvinceName", m.provinceName);
			el(sb, "CountryID", m.countryId);
			sb.append("</Province></Add></Provinces><Cities><Add><City>");
			el(sb, "CityID", m.cityId);
			el(sb, "CityName", m.cityName);
			el(sb, "ProvinceID", m.provinceId);
			sb.append("</City></Add></Cities><Banks><Add>");
			for (Model.Bank b : m.banks) {
				sb.append("<Bank>");
				el(sb, "BankID", b.id);
				el(sb, "BankName", b.name);
				el(sb, "CountryID", b.countryId);
				sb.append("</Bank>");
			}
			return sb.append("</Add></Banks></AccountBanks>").toString();
		}
	}

	private static String banksApproved(StandInServer.Connection c, StandInServer.Request r, Model.Session s) {
		Model m = c.server().model();
		StringBuilder sb = new StringBuilder("<AccountBanks><BankAccounts><Add>");
		synchronized (m) {
			Model.Account a = m.account(s, r.arg("AccountId"));
			if (a == null)
				return StandInServer.error("AccountNotExists");
			m.bankAccountListings++;
			for (Model.BankAccount b : m.bankAccounts(a)) {
				Model.Bank bank = m.bank(b.bankId);
				sb.append("<BankAccount>");
				el(sb, "Id", b.id);
				el(sb, "BankId", b.bankId);
				el(sb, "CountryID", b.countryId);
				el(sb, "BankName", bank != null ? bank.name : b.bankName);
				el(sb, "AccountBankNo", b.number);
				el(sb, "AccountBankType", b.type);
				el(sb, "AccountOpener", b.opener);
				el(sb, "AccountBankProp", b.prop);
				el(sb, "AccountBankBCId", b.currencyId);
				el(sb, "AccountBankBCName", b.currencyName);
				el(sb, "IdType", b.idType);
				el(sb, "IdNo", b.idNo);
				el(sb, "BankProvinceId", b.provinceId);
				el(sb, "BankCityId", b.cityId);
				el(sb, "BankAddress", b.address);
				el(sb, "SwiftCode", b.swiftCode);
				sb.append("</BankAccount>");
			}
		}
		return sb.append("</Add></BankAccounts></AccountBanks>").toString();
	}

	/**
	 * Nineteen positional arguments (AccountBankSetting.BankAccountSubmitInfo.getSubmitStrings); the
	 * last is 0 add, 1 modify, 2 delete. Applied at once: content_result 1, or -1 when refused.
	 */
	private static String apply(StandInServer.Connection c, StandInServer.Request r, Model.Session s) {
		Model m = c.server().model();
		List<String> a = arguments(r.arguments, "argument");
		if (a.size() != 19)
			return StandInServer.error("InvalidArguments");
		int result = -1;
		synchronized (m) {
			Model.Account account = m.account(s, a.get(2));
			String type = a.get(18);
			Model.BankAccount b = null;
			if (account != null && !type.equals("0"))
				for (Model.BankAccount e : m.bankAccounts(account))
					if (e.id.toString().equalsIgnoreCase(a.get(1)))
						b = e;
			if (account == null) {
				// refused
			} else if (type.equals("2")) {
				if (b != null && m.bankAccounts.remove(b))
					result = 1;
			} else if (a.get(6).trim().isEmpty() || a.get(8).trim().isEmpty() || a.get(13).trim().isEmpty()) {
				// an account number, its holder and an ID number are needed
			} else if (type.equals("0") && m.bankAccounts(account).size() < m.maxCustomerBankNo) {
				b = new Model.BankAccount();
				b.id = UUID.fromString(a.get(0));
				b.accountId = account.id;
				m.bankAccounts.add(b);
				result = 1;
			} else if (type.equals("1") && b != null) {
				result = 1;
			}
			if (result > 0 && !type.equals("2")) {
				b.countryId = a.get(3);
				b.bankId = a.get(4);
				b.bankName = a.get(5);
				b.number = a.get(6);
				b.type = a.get(7);
				b.opener = a.get(8);
				b.prop = a.get(9);
				b.currencyId = a.get(10);
				b.currencyName = a.get(11);
				b.idType = a.get(12);
				b.idNo = a.get(13);
				b.provinceId = a.get(14);
				b.cityId = a.get(15);
				b.address = a.get(16);
				b.swiftCode = a.get(17);
			}
		}
		StandInServer.log("Apply " + a.get(18) + " " + a.get(6) + ": " + result);
		return "<content_result>" + result + "</content_result>";
	}

	/**
	 * argument0..10 (PaymentInfo.getSubmitStrings): account, currency, amount, e-mail, beneficiary,
	 * bank account number, bank name, bank address, SWIFT code, remarks, bank account id. The
	 * instruction is recorded under a new code; more than the balance is refused.
	 */
	private static String paymentInstruction(StandInServer.Connection c, StandInServer.Request r, Model.Session s) {
		Model m = c.server().model();
		BigDecimal amount = decimal(r.arg("argument2"));
		synchronized (m) {
			Model.Account a = m.account(s, r.arg("argument0"));
			String failure = a == null ? "AccountNotExists"
					: !a.currency.id.toString().equalsIgnoreCase(r.arg("argument1")) ? "CurrencyNotExists"
					: amount == null || amount.signum() <= 0 ? "InvalidAmount"
					: amount.compareTo(a.balance) > 0 ? "BalanceOrEquityIsShort" : null;
			if (failure != null)
				return "<PaymentResultCode>" + failure + "</PaymentResultCode><PaymentReturnValue>-1</PaymentReturnValue>";
			Model.PaymentInstruction p = new Model.PaymentInstruction(String.format("PI%06d", m.paymentInstructions.size() + 1),
					a, amount, r.arg("argument5"));
			m.paymentInstructions.add(p);
			return "<PaymentResultCode>" + p.code + "</PaymentResultCode><PaymentReturnValue>1</PaymentReturnValue>";
		}
	}

	private static String verifyMarginPin(StandInServer.Connection c, StandInServer.Request r, Model.Session s) {
		Model m = c.server().model();
		synchronized (m) {
			Model.Account a = m.account(s, r.arg("accountId"));
			boolean verified = a != null && m.marginPins.containsKey(a.id) && m.marginPins.get(a.id).equals(r.arg("password"));
			return "<content_result>" + verified + "</content_result>";
		}
	}

	/** The account's own currency is the one it can be paid in. */
	private static String paymentCurrencies(StandInServer.Connection c, StandInServer.Request r, Model.Session s) {
		Model m = c.server().model();
		synchronized (m) {
			Model.Account a = m.account(s, r.arg("accountId"));
			if (a == null)
				return StandInServer.error("AccountNotExists");
			return "<PaymentCurrencies><CurrencyId>" + a.currency.id + "</CurrencyId></PaymentCurrencies>";
		}
	}

	/**
	 * A new unpaid order for a WeChat QR payment (payType 1, Payment_Basic.PaymentType.JinQian) of at
	 * least the least deposit; PayUrl is what the QR code holds.
	 */
	private static String paymentOrderInfo(StandInServer.Connection c, StandInServer.Request r, Model.Session s) {
		Model m = c.server().model();
		BigDecimal origin = decimal(r.arg("originAmount"));
		BigDecimal pay = decimal(r.arg("payAmount"));
		synchronized (m) {
			Model.Account a = m.account(s, r.arg("accountId"));
			if (a == null || !a.currency.id.toString().equalsIgnoreCase(r.arg("payCurrencyId")) || !"1".equals(r.arg("payType"))
					|| origin == null || pay == null || origin.compareTo(m.minDeposit) < 0 || pay.signum() <= 0)
				return StandInServer.error("PaymentInfoError");
			Model.PaymentOrder o = new Model.PaymentOrder(String.format("PAY%06d", m.paymentOrders.size() + 1), a,
					a.currency.id, origin, pay);
			m.paymentOrders.add(o);
			StringBuilder sb = new StringBuilder("<PaymentOrderInfo>");
			el(sb, "OrderNo", o.orderNo);
			el(sb, "PayEnable", true);
			el(sb, "PayUrl", "standin-pay://order/" + o.orderNo + "?amount=" + pay.toPlainString() + "&currency=" + a.currency.code);
			el(sb, "Description", "Order " + o.orderNo + ": pay " + pay.toPlainString() + " " + a.currency.code + " to " + a.code);
			return sb.append("</PaymentOrderInfo>").toString();
		}
	}

	private static String transferTargetInfo(StandInServer.Connection c, StandInServer.Request r, Model.Session s) {
		Model m = c.server().model();
		synchronized (m) {
			Model.Account target = m.accountByCode(r.arg("accountCode"));
			if (target == null || target == s.account)
				return StandInServer.error("TargetAccountNotExists");
			Model.User holder = m.owner(target);
			StringBuilder sb = new StringBuilder("<AccountTransferInfo>");
			el(sb, "accountID", target.id);
			el(sb, "lastName", holder.name);
			el(sb, "gender", m.genders.get(holder.id));
			el(sb, "currencyID", target.currency.id);
			el(sb, "RateIn", 1);	// one currency here
			el(sb, "Decimals", target.currency.decimals);
			return sb.append("</AccountTransferInfo>").toString();
		}
	}

	/**
	 * The amounts come negative (AccountTransferData.getSourceAmountString). The money leaves the
	 * source now; the target gets a Transfer message, pushed if it is logged in, to accept or decline.
	 */
	private static String applyTransfer(StandInServer.Connection c, StandInServer.Request r, Model.Session s) {
		Model m = c.server().model();
		BigDecimal amount = decimal(r.arg("sourceAmount"));
		String error;
		synchronized (m) {
			Model.Account source = m.account(s, r.arg("sourceAccountID"));
			Model.Account target = m.accountById(r.arg("targetAccountID"));
			error = source == null || target == null || target == source ? "InvalidRelation"
					: amount == null || amount.signum() >= 0 ? "InvalidAmount"
					: amount.negate().compareTo(source.balance) > 0 ? "BalanceOrEquityIsShort" : "OK";
			if (error.equals("OK")) {
				Model.Transfer t = new Model.Transfer(source, target, amount.negate());
				m.transfers.add(t);
				source.balance = source.balance.add(amount);
				pushFund(c, source);
				Model.Message msg = new Model.Message(LocalDateTime.now(), "Transfer from " + source.code,
						source.code + " sends you " + t.amount.toPlainString() + " " + source.currency.code + ".", source, t.amount);
				msg.transfer = t;
				target.messages.add(msg);
				StringBuilder push = new StringBuilder("<Account><Messages><Add>");
				AccountXml.message(push, msg);
				push.append("</Add></Messages></Account>");
				for (StandInServer.Connection to : c.server().showing(target))
					to.push(push.toString());
			}
		}
		return "<AccountInfo><TransactionError>" + error + "</TransactionError></AccountInfo>";
	}

	/** The account's transfers still waiting for their target. */
	private static String transferDetails(StandInServer.Connection c, StandInServer.Request r, Model.Session s) {
		Model m = c.server().model();
		StringBuilder sb = new StringBuilder("<AccountTransfers><Details><Add>");
		synchronized (m) {
			Model.Account a = m.account(s, r.arg("AccountID"));
			if (a == null)
				return StandInServer.error("AccountNotExists");
			for (Model.Transfer t : m.transfers) {
				if (t.source == a && t.state.equals("Pending")) {
					sb.append("<AccountTransferDetail>");
					el(sb, "ID", t.id);
					el(sb, "AccountCode", t.target.code);
					el(sb, "CurrencyCode", t.source.currency.code);
					el(sb, "Amount", t.amount.toPlainString());
					sb.append("</AccountTransferDetail>");
				}
			}
		}
		return sb.append("</Add></Details></AccountTransfers>").toString();
	}

	/**
	 * A waiting transfer: its source may take it back (Decline, by the transfer's id), its target
	 * Accept or Decline it (by its Transfer message's id). Money taken back goes back to the source;
	 * the message the target got is withdrawn.
	 */
	private static String setTransferState(StandInServer.Connection c, StandInServer.Request r, Model.Session s) {
		Model m = c.server().model();
		String state = r.arg("State");
		synchronized (m) {
			for (Model.Transfer t : m.transfers) {
				if (!t.id.toString().equalsIgnoreCase(r.arg("TransferID")) || !t.state.equals("Pending"))
					continue;
				if (!"Decline".equals(state) || !s.user.accounts.contains(t.source))
					break;
				t.state = "Canceled";
				t.source.balance = t.source.balance.add(t.amount);
				pushFund(c, t.source);
				for (Model.Message msg : t.target.messages)	// its message can settle it no more
					if (msg.transfer == t)
						msg.withdrawn = true;
				t.settled = LocalDateTime.now();
				return "<TransactionError>OK</TransactionError>";
			}
			// The target's Transfer message: its id is the one the target's app sends (AccountHandlers).
			if (m.message(s, r.arg("TransferID")) != null)
				return AccountHandlers.setTransferState(c, r, s);
		}
		return "<TransactionError>TransactionNotExists</TransactionError>";
	}

	/** Tells the app on this connection its new balance, if it shows that account. */
	private static void pushFund(StandInServer.Connection c, Model.Account a) {
		if (c.session == null || c.session.account != a)
			return;
		StringBuilder sb = new StringBuilder("<Account>");
		AccountXml.fund(sb, a);
		c.push(sb.append("</Account>").toString());
	}

	/** The texts of the element's children with that name, in order. */
	private static List<String> arguments(Element e, String name) {
		List<String> list = new ArrayList<>();
		for (Node n = e == null ? null : e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && n.getNodeName().equals(name))
				list.add(n.getTextContent());
		return list;
	}

	private static BigDecimal decimal(String s) {
		try {
			return new BigDecimal(s.trim());
		} catch (RuntimeException e) {
			return null;
		}
	}
}
