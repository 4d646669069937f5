/*
 * Holds customer-scope settings that the server returns on request, together with device-side
 * choices kept in SharedPreferences. parserXml finds the Settings node, whether bare or inside a
 * Result wrapper, and hands it to the base-class parser; setValue maps each element name to a
 * field. parserXml then calls getSaveSetting, so locally saved choices override server-derived
 * values. Selectable account and instrument lists are merged by Id from Add/Updated/Removed
 * deltas. Per-instrument default lot, move pips and binary-option investment values are cached in
 * three maps and mirrored into a preferences file named from UserId and AccountId, so both must be
 * set before those values load.
 */
package com.zenviro.trader.message;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.TraderLog;
import com.zenviro.trader.TraderSetting;
import com.zenviro.trader.com.util.MyStringHelper;
import com.zenviro.trader.data.MobileType;
import com.zenviro.trader.util.TimeHelper;
import com.zenviro.trader.util.TraderFunc;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 设定值，是由客户端请求获取，服务器端返回的.
 */

public class CustomerSetting extends BMessage {

	public String SessionId;
	public String UserId;
	/**
	 * Filled from IsActivateAccount; isNeedActivateAccount returns this flag unchanged.
	 */
	public boolean IsActivateAccount = false;
	public String CustomerPath;
	public String CustomerName;
	/**
	 * Kept as the raw element text; nothing here parses it into a number.
	 */
	public String SpotTradePlacingTimeout;
	public boolean CaculateChangeWithDenominator = false;
	public boolean ShowLog = false;
	public boolean IsNoShowAccountStatus = false;
	/**
	 * Set from the element's enum name; when the name resolves, its ordinal also seeds
	 * MarketinfoType.
	 */
	public TraderEnums.QuotationMarketType QuotationMarketOption;
	/**
	 * 是否计算Float
	 */
	public boolean IsCalculateFloat = true;
	/**
	 * Defaults to true, so a response without an IsTradingAllowed element leaves trading enabled.
	 */
	public boolean IsTradingAllowed = true;

	/**
	 * Account choices, merged in place from server deltas and matched by Id; their order gives the
	 * indexes used by getWhichAccount, setWhichAccount and getDefaultAccount.
	 */
	public ArrayList<SelectableItem> SelectableAccounts = new ArrayList<SelectableItem>();
	/**
	 * Instrument choices, merged the same way as accounts; getInstrumentGroup buckets them by
	 * Group.
	 */
	public ArrayList<SelectableItem> SelectableInstruments = new ArrayList<SelectableItem>();
	public boolean IsSelectableSynchronized = true;

	public String PaymentInstructionRemark = null;
	/** 現金入出金を許可 */
	public boolean EnableAccountDeposit = false;
	/** 入出金は銀行情報のみ選択可能 */
	public boolean BankAccountOnly = false;
	/** 銀行名・枝番号・口座番号を許可 */
	public boolean AllowEditBankAccountInTrader = true;
	/** Trader/MobileTrader で入出金時に MarginPin の入力を必須とするか */
	public boolean EnableMarginPin = false;
	public boolean EnableTransferMarginPin = false;
	/** 证金缺额是否允许入出金 */
	public boolean BalanceDeficitAllowPay = false;

	/**
	 * Stays 5 when the server sends no MaxCustomerBankNo element.
	 */
	public int MaxCustomerBankNo = 5;
	/**
	 * Starts empty rather than null, so getMobilePhone has a length to measure even before the
	 * server sends a number.
	 */
	public String MobilePhone = "";

	/**
	 * Filled by MyDom.parseEnumList from PaymentInstructionOption children;
	 * isPaymentInstructionNotAllowNull tests membership with contains.
	 */
	public ArrayList<TraderEnums.PaymentInstructionOption> PaymentInstructionNotAllowNullOptions = new ArrayList<TraderEnums.PaymentInstructionOption>();
	/**
	 * Filled like the list above; isPaymentInstructionOptionInVisible tests membership with
	 * contains.
	 */
	public ArrayList<TraderEnums.PaymentInstructionOption> PaymentInstructionInvisibleOptions = new ArrayList<TraderEnums.PaymentInstructionOption>();

	/**
	 * 是否允许通过价差设置Limit和Stop的价格
	 */
	public boolean IsAllowLimitInSpread = false;

	/**
	 * 0 keeps seconds in displayed times and 1 drops them; the two format getters each treat other
	 * values differently.
	 */
	public int TimeOptionInTraderLogAndConfirmWindow = 0; // TradeLog, Confirm
	/** 預かり金利提示機能「閾値」 */
	public int InterestFreeAlertDay = 0;
	/** Customer of TraderSetting */
	public boolean EnableResetTelephonePin = true;
	/** Customer of TraderSetting */
	public boolean EnableModifyTelephoneIdentificationCode = true;

	/** Customerスコープの TraderSetting */
	public TraderEnums.TraderMobileStyle MobileStyle = TraderSetting.getTraderMobileStyle();

	public boolean IsSptReconfirm = false;
	public boolean IsSptReconfirmShow = false;
	public int SptReconfirmDuration = 0;

	public int PriceRow = 0;
	public boolean RatioIncludeCredit = false;

	public boolean HideNoneBOMenu = false;
	public boolean HideMobileDQShortcutMenu = false;
	public boolean BOincludePrincipal = true;
	/** ロスカットレート表示で「評価額」のみを表示する（ロスカットとマージン比率表示は無効にする */
	public boolean ShowWeightOnly = false;

	/**
	 * Raw server integer; setValue wraps the same number in mMobileType, which getMobileType
	 * returns.
	 */
	public int MobileType = 0;
	public boolean IsCommunicationCompressEnable = false;
	/** スマホ版Trader Agentシステム */
	public boolean IsAgentSystemEnabled = false;
	public boolean AllowTraderResetAlertLevel = false;
	/** 純資産 */
	public boolean EnableNetAsset = false;
	public boolean DQConfirmShowPrice = true;
	/** Trader Idleタイムアウト */
	public int TraderIdleTimeout = 0;
	/** 現物ショートカット */
	private boolean mAllowSpotTradeShortCut = false;

	/**
	 * Only getFirstLoginSetting and setFirstLoginSetting touch this flag; parsing never changes
	 * it.
	 */
	private boolean isFirstLoginSetting = true;
	/** 取引データ切り替え(口座取引データ切り替え) */
	private String AccountId = null;
	/** 保存された口座情報 */
	private String savedAccountId = null;
	/**
	 * Starts at 30, the same as MinTimeOut, and is replaced by the saved iSettingTime whenever
	 * getSaveSetting runs.
	 */
	private int Timeout = 30;
	public final int MaxTimeout = 180;
	public final int MinTimeOut = 30;

	/**
	 * Caches keyed by instrument UUID string that hold the raw strings stored in the per-account
	 * preferences file; an entry of -1 means nothing was saved for that instrument.
	 */
	private final Map<String, String> mSavedDQLotSettings = new HashMap<String, String>();
	private final Map<String, String> mSavedDQMovePipsSettings = new HashMap<String, String>();
	private final Map<String, String> mSavedInvestmentSettings = new HashMap<String, String>();

	/**
	 * Each prefix is joined to the instrument UUID to form a key in the per-account file, so an
	 * instrument's lot, move-pips and investment values never share a key.
	 */
	private final String KEY_LOT_prefixCode = "LOT_";
	private final String kEY_MovePips_prefixCode = "MovePips_";
	private final String kEY_boInvestment_prefixCode = "BOInvest_";
	/**
	 * Fallback lot, used when no instrument id is given or the account has no instruments.
	 */
	private final BigDecimal DefaultLot = new BigDecimal("2.000");

	/**
	 * Ordinal of QuotationMarketType. The server value seeds it, and the saved iSettingMKTType
	 * then replaces it in getSaveSetting.
	 */
	private int MarketinfoType = 0;

	/**
	 * These defaults are persisted as their getValue integers and decoded again in getSaveSetting.
	 */
	private DefaultCloseLotSettingOption mCloseLotOption = DefaultCloseLotSettingOption.SettingOpenLot;
	private DefaultTraderOption mDefaultTraderOption = DefaultTraderOption.PlaceNewFirst;

	private MobileType mMobileType = new MobileType(0);

	/**
	 * Flags that callers set once a check has run; this class only stores them and never resets
	 * them itself.
	 */
	private boolean isAccountExpiredChecked = false;
	private boolean isAccountInterestFreeChecked = false;
	private boolean isAccountAlertLevelChecked = false;

	/**
	 * True after an instrument list is parsed and false after an account list, so whichever list
	 * is parsed last decides the value; callers clear it through the setter.
	 */
	private boolean needNotifySelectableItemUpdate;

	/**
	 * Selector values passed as the type argument to the list helpers; any value other than
	 * TYPE_ACCOUNTITEM is treated as instruments by most helpers.
	 */
	private final int TYPE_ACCOUNTITEM = 0;
	private final int TYPE_INS_ITEM = 1;

	private final String TAG = "CustomerSetting";

	/**
	 * Falls back to a fixed path whenever CustomerPath is null or empty.
	 */
	public String getCompanyPath() {
		if (!TraderFunc.StringIsNullOrEmpty(CustomerPath)) {
			return CustomerPath;
		} else {
			return "MHL";
		}
	}

	public boolean getFirstLoginSetting() {
		return this.isFirstLoginSetting;
	}

	public boolean showLog() {
		return ShowLog;
	}

	public void setFirstLoginSetting(boolean isFirstLoginSetting) {
		this.isFirstLoginSetting = isFirstLoginSetting;
	}

	/**
	 * Returns the index of the account whose Id string equals getAccountId(). It also returns 0
	 * when nothing matches or the list is empty, so that result is indistinguishable from choosing
	 * the first account.
	 */
	public int getWhichAccount() {
		int WhichAccount = 0;
		for (int i = 0; i < SelectableAccounts.size(); i++) {
			SelectableItem item = SelectableAccounts.get(i);
			if (item.Id.toString().equals(getAccountId())) {
				WhichAccount = i;
				break;
			}
		}
		return WhichAccount;
	}

	/**
	 * An index at or above the list size is ignored. A valid index records that account's id and
	 * persists it under strAccountId, which getDefaultAccount reads back after the next load.
	 */
	public void setWhichAccount(int whichAccount) {
		if (whichAccount < SelectableAccounts.size()) {
			AccountId = SelectableAccounts.get(whichAccount).Id.toString();
			putSaveSetting();
		}
	}

	/**
	 * ログイン後取引データ取得時
	 */
	public int getDefaultAccount() {
		synchronized (this) {
			// With exactly one account, that account is chosen no matter what id was saved.
			if (this.SelectableAccounts.size() == 1) {
				return 0;
			} else if (savedAccountId != null) {
				for (int i = 0; i < SelectableAccounts.size(); i++) {
					SelectableItem item = SelectableAccounts.get(i);
					String strId = item.Id.toString();
					if (strId.equals(savedAccountId)) {
						return i;
					}
				}
			}
		}
		// Also reached when the list is empty, or when several accounts exist and none has the
		// saved id.
		return -1;
	}

	/**
	 * Linear search by UUID in either list, returning the item itself or null. The private int
	 * overload below does the same search but returns the index.
	 */
	public SelectableItem getSelectableItem(UUID Id, boolean isInstruemnt) {
		if (isInstruemnt) {
			for (int i = 0; i < SelectableInstruments.size(); i++) {
				if (SelectableInstruments.get(i).Id.equals(Id))
					return SelectableInstruments.get(i);
			}
		} else {
			for (int i = 0; i < SelectableAccounts.size(); i++) {
				if (SelectableAccounts.get(i).Id.equals(Id))
					return SelectableAccounts.get(i);
			}
		}
		return null;
	}

	/**
	 * 获取瓶装的品种
	 */
	public ArrayList<ArrayList<SelectableItem>> getInstrumentGroup() {
		// Buckets instruments by Group while keeping the order in which each group first appears.
		// For example, items A1, B2, A3 in Group order A, B, A give [[A1, A3], [B2]]. Each group
		// is identified by the Group of its first member.
		ArrayList<ArrayList<SelectableItem>> lstData = new ArrayList<ArrayList<SelectableItem>>();
		for (int i = 0; i < SelectableInstruments.size(); i++) {
			SelectableItem item = SelectableInstruments.get(i);
			boolean boolAdd = false;
			// The loop condition stops scanning groups as soon as the item has been placed.
			for (int j = 0; boolAdd == false && j < lstData.size(); j++) {
				ArrayList<SelectableItem> list = lstData.get(j);
				if (list.size() > 0 && list.get(0).Group.equals(item.Group)) {
					list.add(item);
					boolAdd = true;
				}
			}
			if (boolAdd == false) {
				ArrayList<SelectableItem> list = new ArrayList<SelectableItem>();
				list.add(item);
				lstData.add(list);
			}
		}
		return lstData;
	}

	/**
	 * Copies the items into a new array sized to the list, so the caller can't change the list
	 * through it.
	 */
	public SelectableItem[] getSelectableAccounts() {
		SelectableItem[] ret = new SelectableItem[SelectableAccounts.size()];
		return SelectableAccounts.toArray(ret);
	}

	public boolean isTradingAllowed() {
		return IsTradingAllowed;
	}

	/** 取引端末の全体のセッションＩＤ */
	public String getSessionId() {
		return SessionId;
	}

	/** セッションIDの設定 (ファイル保存の場合の復帰等) */
	public void setSessionId(String sessionId) {
		SessionId = sessionId;
	}

	/**
	 * Maps one XML element to a field by its node name and returns false only for names it doesn't
	 * handle. Some names are compared exactly and others case-insensitively, so the accepted
	 * spelling varies from field to field.
	 */
	@Override
	public boolean setValue(Node item) {

		boolean ret = true;
		String nodeName = item.getNodeName();

		// Both element names fill the same field.
		if (nodeName.equals("SessionId") || nodeName.equals("Session")) {
			SessionId = MyDom.getString(item);
		} else if (nodeName.equals("UserId")) {
			UserId = MyDom.getString(item);
		} else if (nodeName.equals("IsActivateAccount")) {
			IsActivateAccount = MyDom.parseBool(item);
		} else if (nodeName.equalsIgnoreCase("CustomerPath")) {
			CustomerPath = MyDom.getString(item);
		} else if (nodeName.equalsIgnoreCase("CustomerName")) {
			CustomerName = MyDom.getString(item);
		} else if (nodeName.equals("SpotTradePlacingTimeout")) {
			SpotTradePlacingTimeout = MyDom.getString(item);
		} else if (nodeName.equals("ShowLog")) {
			ShowLog = MyDom.parseBool(item);
		} else if (nodeName.equals("CaculateChangeWithDenominator")) {
			CaculateChangeWithDenominator = MyDom.parseBool(item);
		} else if (nodeName.equals("QuotationMarketOption")) {
			QuotationMarketOption = MyDom.parseEnumsName(
					MyDom.getString(item), TraderEnums.QuotationMarketType.class);
			// Even when this sets MarketinfoType, getSaveSetting runs after parsing and replaces
			// it with any saved iSettingMKTType.
			if (this.QuotationMarketOption != null)
			{
				MarketinfoType = QuotationMarketOption.ordinal();
			}
		} else if (nodeName.equals("SelectableAccounts")) {
			// Both list elements carry deltas applied to the existing lists, not full
			// replacements.
			setSelectableListByXML(item, TYPE_ACCOUNTITEM);
		} else if (nodeName.equals("SelectableInstruments")) {
			setSelectableListByXML(item, TYPE_INS_ITEM);
		} else if (nodeName.equalsIgnoreCase("IsSelectableSynchronized")) {
			IsSelectableSynchronized = MyDom.parseBool(item);
		} else if (nodeName.equals("IsCalculateFloat")) {
			IsCalculateFloat = MyDom.parseBool(item);
		} else if (nodeName.equals("EnableTransferMarginPin")) {
			EnableTransferMarginPin = MyDom.parseBool(item);
		} else if (nodeName.equals("AllowTraderResetAlertLevel")) {
			AllowTraderResetAlertLevel = MyDom.parseBool(item);
		} else if (nodeName.equals("EnableNetAsset")) {
			EnableNetAsset = MyDom.parseBool(item);
		} else if (nodeName.equals("DQConfirmShowPrice")) {
			DQConfirmShowPrice = MyDom.parseBool(item);
		} else if (nodeName.equals("IsTradingAllowed")) {
			IsTradingAllowed = MyDom.parseBool(item);
		} else if (nodeName.equals("BankAccountOnly")) {
			BankAccountOnly = MyDom.parseBool(item);
		} else if (nodeName.equals("AllowEditBankAccountInTrader")) {
			AllowEditBankAccountInTrader = MyDom.parseBool(item);
		} else if (nodeName.equals("EnableMarginPin")) {
			EnableMarginPin = MyDom.parseBool(item);
		} else if (nodeName.equalsIgnoreCase("EnableAccountDeposit")) {
			EnableAccountDeposit = MyDom.parseBool(item);
		} else if (nodeName.equals("BalanceDeficitAllowPay")) {
			BalanceDeficitAllowPay = MyDom.parseBool(item);
		} else if (nodeName.equals("MaxCustomerBankNo")) {
			MaxCustomerBankNo = MyDom.parseInteger(item);
		} else if (nodeName.equals("BeginTime")) {
			BeginTime = MyDom.parseDate(item);
		} else if (nodeName.equals("EndTime")) {
			EndTime = MyDom.parseDate(item);
		} else if (nodeName.equals("ServerTime")) {
			ServerTime = MyDom.parseDate(item);
			// The local clock is read at the moment ServerTime is parsed, so getTimeOffset
			// compares two readings taken together.
			localTime = new Date();
		} else if (nodeName.equals("ReportUrl")) {
			ReportUrl = MyDom.getString(item);
		} else if (nodeName.equals("IsAllowLimitInSpread")) {
			IsAllowLimitInSpread = MyDom.parseBool(item);
		} else if (nodeName.equals("IsNoShowAccountStatus")) {
			IsNoShowAccountStatus = MyDom.parseBool(item);
		} else if (nodeName.equals("AllowPhysicalTrade")) {
			// no use
		} else if (nodeName.equals("TimeOptionInTraderLogAndConfirmWindow")) {
			TimeOptionInTraderLogAndConfirmWindow = MyDom.parseInteger(item);
		} else if (nodeName.equals("InterestFreeAlertDay")) {
			InterestFreeAlertDay = MyDom.parseInteger(item);
		} else if (nodeName.equalsIgnoreCase("TradeDay")) {
			// Each TradeDay element replaces the earlier object instead of merging into it.
			tradeDay = new TradeDay();
			tradeDay.parserXml(item);
		} else if (nodeName.equalsIgnoreCase("EnableResetTelephonePin")) {
			EnableResetTelephonePin = MyDom.parseBool(item);
		} else if (nodeName.equalsIgnoreCase("EnableModifyTelephoneIdentificationCode")) {
			EnableModifyTelephoneIdentificationCode = MyDom.parseBool(item);
		} else if (nodeName.equalsIgnoreCase("MobileStyle")) {
			MobileStyle = MyDom.parseEnumsType(item, TraderEnums.TraderMobileStyle.class);
		} else if (nodeName.equalsIgnoreCase("IsSptReconfirm")) {
			IsSptReconfirm = MyDom.parseBool(item);
		} else if (nodeName.equalsIgnoreCase("IsSptReconfirmShow")) {
			IsSptReconfirmShow = MyDom.parseBool(item);
		} else if (nodeName.equalsIgnoreCase("SptReconfirmDuration")) {
			SptReconfirmDuration = MyDom.parseInteger(item);
		} else if (nodeName.equalsIgnoreCase("PriceRow")) {
			PriceRow = MyDom.parseInteger(item);
		} else if (nodeName.equalsIgnoreCase("RatioIncludeCredit")) {
			RatioIncludeCredit = MyDom.parseBool(item);
		} else if (nodeName.equalsIgnoreCase("HideNoneBOMenu")) {
			HideNoneBOMenu = MyDom.parseBool(item);
		} else if (nodeName.equalsIgnoreCase("HideMobileDQShortcutMenu")) {
			HideMobileDQShortcutMenu = MyDom.parseBool(item);
		} else if (nodeName.equalsIgnoreCase("BOincludePrincipal")) {
			BOincludePrincipal = MyDom.parseBool(item);
		} else if (nodeName.equalsIgnoreCase("ShowWeightOnly")) {
			ShowWeightOnly = MyDom.parseBool(item);
		} else if (nodeName.equalsIgnoreCase("PaymentInstructionNotAllowNullOptions")) {
			MyDom.parseEnumList(PaymentInstructionNotAllowNullOptions, item,
					TraderEnums.PaymentInstructionOption.class, "PaymentInstructionOption");
		} else if (nodeName.equalsIgnoreCase("PaymentInstructionInvisibleOptions")) {
			MyDom.parseEnumList(PaymentInstructionInvisibleOptions, item,
					TraderEnums.PaymentInstructionOption.class, "PaymentInstructionOption");
		} else if (nodeName.equalsIgnoreCase("MobileType")) {
			// The integer and its MobileType wrapper are updated together so the field and
			// getMobileType agree.
			MobileType = MyDom.parseInteger(item);
			mMobileType = new MobileType(MobileType);
		} else if (nodeName.equalsIgnoreCase("IsCommunicationCompressEnable")) {
			this.IsCommunicationCompressEnable = MyDom.parseBool(item);
		} else if (nodeName.equalsIgnoreCase("IsAgentSystemEnabled")) {
			this.IsAgentSystemEnabled = MyDom.parseBool(item);
		} else if (nodeName.equalsIgnoreCase("PaymentInstructionRemark")) {
			this.PaymentInstructionRemark = MyDom.getString(item);
		}
		else if (nodeName.equalsIgnoreCase("MobilePhone")) {
			this.MobilePhone = MyDom.getString(item);
		} else if (nodeName.equalsIgnoreCase("TraderIdleTimeout")) {
			TraderIdleTimeout = MyDom.parseInteger(item);
		}
		else {
			// Any element name not listed above reaches this branch.
			ret = false;
		}

		return ret;
	}

	/**
	 * Accepts a Result wrapper, using only its first child whose name ends in Settings, or a
	 * Settings node directly; anything else is only logged. getSaveSetting runs in every case
	 * after parsing, so saved local choices override just-parsed values and the per-instrument
	 * defaults are reloaded for the current account.
	 */
	@Override
	public void parserXml(Node node) {
		if (node.getNodeName().equals("Result")) {
			NodeList properties = node.getChildNodes();
			for (int i = 0; i < properties.getLength(); i++) {
				Node childNode = properties.item(i);

				if (childNode.getNodeName().endsWith("Settings")) {
					super.parserXml(childNode);
					break;
				}
			}
		} else if (node.getNodeName().endsWith("Settings")) {
			super.parserXml(node);

		} else {
			Log.e(TAG, "UnKnown Package");
		}
		getSaveSetting();
	}

	/**
	 * Walks child groups whose names end in Add, Updated or Removed, and within them each element
	 * whose name ends in SelectableItem. Every such element is first parsed into a new
	 * SelectableItem just to learn its Id. Add then upserts by Id, Updated reparses the same XML
	 * into the existing item, and Removed drops the item with that Id. Other children are skipped.
	 */
	private void setSelectableListByXML(Node node, int type) {
		NodeList properties = node.getChildNodes();
		// Set before the loop, so even an instrument list with no items raises the flag.
		needNotifySelectableItemUpdate = type == TYPE_INS_ITEM;
		for (int i = 0; i < properties.getLength(); i++) {
			Node child = properties.item(i);
			String childName = child.getNodeName();

			// Groups are matched by name suffix, so any prefix in front of Add, Updated or Removed
			// is accepted.
			if (childName.endsWith("Add") || childName.endsWith("Updated")
					|| childName.endsWith("Removed")) {
				NodeList grandChildren = child.getChildNodes();
				for (int j = 0; j < grandChildren.getLength(); j++) {
					
					Node grandChild = grandChildren.item(j);
					if (grandChild.getNodeName().endsWith("SelectableItem")) {
						SelectableItem op = new SelectableItem();
						op.parserXml(grandChild);

						if (childName.endsWith("Add")) {
							if (type == TYPE_ACCOUNTITEM)
								setToList(SelectableAccounts, op);
							else
								setToList(SelectableInstruments, op);
						} else if (childName.endsWith("Updated")) {
							updateItem(op.Id, grandChild, type);
						} else if (childName.endsWith("Removed")) {
							deleteItem(op.Id, type);
						}
					}
				}
			}
		}
	}

	private int getSelectableItem(UUID id, int type) {
		if (type == TYPE_ACCOUNTITEM) {
			for (int i = 0; i < this.SelectableAccounts.size(); i++) {
				if (id.equals(this.SelectableAccounts.get(i).Id)) {
					return i;
				}
			}
		} else {
			for (int i = 0; i < this.SelectableInstruments.size(); i++) {
				if (id.equals(this.SelectableInstruments.get(i).Id)) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * An Id that isn't in the list is ignored, so an Updated entry never adds an item. The
	 * existing object is reparsed in place, so references to it held elsewhere see the new values.
	 */
	private void updateItem(UUID id, Node item3, int type) {
		int pos = getSelectableItem(id, type);
		if (pos >= 0) {
			if (type == TYPE_ACCOUNTITEM && this.SelectableAccounts.size() > pos) {
				((SelectableItem) this.SelectableAccounts.get(pos))
						.parserXml(item3);
			} else if (type == TYPE_INS_ITEM && this.SelectableInstruments.size() > pos) {
				((SelectableItem) this.SelectableInstruments.get(pos))
						.parserXml(item3);
			}
		}
	}

	/**
	 * Removes entries whose Id matches; an unknown Id changes nothing.
	 */
	private void deleteItem(UUID id, int type) {
		if (type == TYPE_ACCOUNTITEM) {
			for (int i = 0; i < this.SelectableAccounts.size(); i++) {
				if (id.equals(this.SelectableAccounts.get(i).Id)) {
					this.SelectableAccounts.remove(i);
				}
			}
		} else if(type == TYPE_INS_ITEM) {
			for (int i = 0; i < this.SelectableInstruments.size(); i++) {
				if (id.equals(this.SelectableInstruments.get(i).Id)) {
					this.SelectableInstruments.remove(i);
				}
			}
		}
	}

	public void setNeedNotifySelectableItemUpdate(boolean needNotifySelectableItemUpdate) {
		this.needNotifySelectableItemUpdate = needNotifySelectableItemUpdate;
	}

	public boolean isNeedNotifySelectableItemUpdate() {
		return this.needNotifySelectableItemUpdate;
	}

	/**
	 * Replaces the entry with the same Id at its current position, or appends when there is none,
	 * so a repeated Add keeps a single entry in its original place.
	 */
	private void setToList(ArrayList<SelectableItem> list, SelectableItem op) {
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).Id.equals(op.Id)) {
				list.set(i, op);
				return;
			}
		}
		list.add(op);
	}

	/**
	 * The reset writes false into the field rather than only changing the returned value, so the
	 * shortcut stays off until setIsAllowSpotTradeShortCut turns it on again.
	 */
	public boolean getIsSpotTradeShortCut() {
		// the shortcut is turned off while the DQ shortcut menu is hidden
		if (this.HideMobileDQShortcutMenu && mAllowSpotTradeShortCut) {
			Log.w(TAG,
					"this.HideMobileDQShortcutMenu == true && mAllowSpotTradeShortCut == true, set mAllowSpotTradeShortCut = false");
			mAllowSpotTradeShortCut = false;
		}
		return mAllowSpotTradeShortCut;
	}

	/**
	 * Writes to preferences only when the value actually changes; setTimeout, setMarketinfoType,
	 * setCloseLotOption and setDefaultTraderOption follow the same rule.
	 */
	public void setIsAllowSpotTradeShortCut(boolean isSpotTradeShortCut) {
		if (mAllowSpotTradeShortCut != isSpotTradeShortCut) {
			mAllowSpotTradeShortCut = isSpotTradeShortCut;
			putSaveSetting();
		}
	}

	/**
	 * Reads the app-wide preferences. Each key falls back to the current field value, except
	 * bShortCut, which falls back to false. savedAccountId is only ever read here, from the
	 * strAccountId that putSaveSetting writes from AccountId. The per-instrument defaults are then
	 * reloaded outside this lock, because that method takes its own.
	 */
	public void getSaveSetting() {
		synchronized (this) {
			Context context = TraderApplication.getTrader().mAppContext;
			SharedPreferences sharedPreferences = TraderFunc
					.getSharedPreferences(context);

			Timeout = sharedPreferences.getInt("iSettingTime", Timeout);
			mAllowSpotTradeShortCut = sharedPreferences.getBoolean(
					"bShortCut", false);
			MarketinfoType = sharedPreferences.getInt("iSettingMKTType",
					MarketinfoType);
			// 取引データ切り替え
			savedAccountId = sharedPreferences.getString(
					"strAccountId", savedAccountId);
			// The stored integer decodes as 1 to SettingOpenLot and any other value to AllClose;
			// the trader option below decodes 1 to PlaceNewFirst and any other value to
			// CloseFirst.
			int defaultCloseLotSettingOption = sharedPreferences
					.getInt("iDefaultCloseLotSettingOption",
							this.mCloseLotOption.getValue()); 
			this.mCloseLotOption = defaultCloseLotSettingOption == 1 ? DefaultCloseLotSettingOption.SettingOpenLot
					: DefaultCloseLotSettingOption.AllClose;
			int defaultTraderOption = sharedPreferences.getInt(
					"iDefaultTraderOption", this.mDefaultTraderOption.getValue());
			this.mDefaultTraderOption = defaultTraderOption == 1 ? DefaultTraderOption.PlaceNewFirst
					: DefaultTraderOption.CloseFirst;
		}
		getSavedDefaultValueSetting();
	}

	/**
	 * Writes every app-wide choice through one editor and one commit, which returns once the write
	 * has finished.
	 */
	public void putSaveSetting() {
		synchronized (this) {
			Context context = TraderApplication.getTrader().getAppContext();
			SharedPreferences sharedPreferences = TraderFunc
					.getSharedPreferences(context);

			SharedPreferences.Editor e = sharedPreferences.edit();
			e.putBoolean("bShortCut", mAllowSpotTradeShortCut);
			e.putInt("iSettingTime", getTimeout());
			e.putInt("iSettingMKTType", getMarketinfoType());
			e.putInt("iDefaultCloseLotSettingOption",
					this.getCloseLotOption().getValue());
			e.putInt("iDefaultTraderOption", this.getDefaultTraderOption()
					.getValue());
			// While no account has been chosen, the previously saved strAccountId is left as it
			// was.
			if (AccountId != null)
				e.putString("strAccountId", AccountId);
			if (getIsSpotTradeShortCut()) {
			}
			e.commit();
		}
	}

	public boolean isNoShowAccountStatus() {
		return IsNoShowAccountStatus;
	}

	public int getTimeout() {
		return Timeout;
	}

	public void setTimeout(int timeout) {
		if (Timeout != timeout) {
			Timeout = timeout;
			putSaveSetting();
		}
	}

	public int getMarketinfoType() {
		return MarketinfoType;
	}

	public void setMarketinfoType(int type) {
		if (MarketinfoType != type) {
			MarketinfoType = type;
			putSaveSetting();
		}
	}

	// 取引データ切り替え 登録口座
	private String getAccountId() {
		// Adopts the trader's current account Id the first time it is needed. After that it
		// changes only through setWhichAccount.
		if (AccountId == null && TraderApplication.getTrader().getAccount().Id != null) {
			AccountId = TraderApplication.getTrader().getAccount().Id.toString();
		}
		return AccountId;
	}

	public String ReportUrl;

	public String getReportUrl() {
		return ReportUrl;
	}

	public boolean isCalculateFloat() {
		return IsCalculateFloat;
	}

	public Date BeginTime;
	public Date EndTime;
	public Date ServerTime;
	private Date localTime;

	/**
	 * Server time minus local time in milliseconds, measured when ServerTime arrived. For example,
	 * server 10:00:05 against local 10:00:00 gives 5000. Returns 0 if either reading is missing.
	 */
	public long getTimeOffset() {
		if (ServerTime == null || localTime == null)
			return 0;
		else
			return ServerTime.getTime() - localTime.getTime();
	}

	// 初始化口座下品种的默认下限
	public LotSetting getNewDefaultLotSetting() {
		// With no instruments the result is a LotSetting built from DefaultLot. Otherwise an empty
		// LotSetting is passed to each instrument's setNewDefLotSetting while the account lock is
		// held. An exception is printed, and the setting as filled so far is returned.
		Account account = TraderApplication.getTrader().mTraderData.getAccount();
		LotSetting ret = null;
		if (account.Instruments.size() <= 0) {
			ret = new LotSetting(DefaultLot);
		} else {
			ret = new LotSetting();
			try {
				synchronized (account) {
					for (int i = 0; i < account.Instruments.size(); i++) {
						account.Instruments.get(i).setNewDefLotSetting(ret);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return ret;
	}

	/**
	 * A null id gives DefaultLot. Otherwise the instrument's open-lot setting, spot trade for DQ
	 * and limit/stop otherwise, supplies the default, and a positive saved lot takes precedence
	 * over it.
	 */
	public BigDecimal getDefaultNewLot(UUID instruemntID, boolean isDQ) {
		BigDecimal ret = null;
		if (instruemntID == null) {
			ret = DefaultLot;
		} else {
			ret = DefaultLot;
			try {
				Instrument instrument = getAccount().getInstrumentById(instruemntID);
				LotSetting setting = null;
				if (isDQ) {
					setting = instrument.SpotTradeOpenLotSettings;
				} else {
					setting = instrument.LimitStopOpenLotSettings;
				}
				// A saved value wins only if it is above zero, so a -1 placeholder keeps the
				// setting's default. The saved value is rounded half-up to the setting's Decimals;
				// for example, saved 1.25 with Decimals 1 gives 1.3. If anything in the try
				// throws, ret keeps its last assignment.
				ret = setting.Default;
				int decimals = setting.Decimals;
				BigDecimal lotDefaultValue = getNewOrderLotDefaultValue(instruemntID);
				if (lotDefaultValue.compareTo(BigDecimal.ZERO) > 0) {
					ret = lotDefaultValue.setScale(decimals, RoundingMode.HALF_UP);
				}
				Log.d("SetDefaultLot", "lotDefaultValue = " + lotDefaultValue.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
			Log.d("SetDefaultLot", "setting.getDefaultNewLot() = " + ret.toString());
		}
		return ret;
	}

	// 取得口座的账号是否到期
	public int getAccountAllowed() {
		// Returns 1 when EndTime is missing or more than one day away, 0 when it is within the
		// coming day, and -1 once it has passed. For example, an EndTime 12 hours ahead gives an
		// offset of 43200000, which yields 0.
		int ret = 1;
		if (this.EndTime != null) {
			long offset = this.EndTime.getTime() - TimeHelper.getServerTimeInstance().getTime();
			// more than one day left
			if (offset > 86400000L) {
				ret = 1;
			} else if (offset > 0) {
				ret = 0;
			} else {
				ret = -1;
			}
		}
		return ret;
	}

	public boolean isAccountExpiredChecked() {
		return isAccountExpiredChecked;
	}

	public void setAccountExpiredChecked(boolean isAccountExpiredChecked) {
		this.isAccountExpiredChecked = isAccountExpiredChecked;
	}

	public boolean isAccountInterestFreeChecked() {
		return isAccountInterestFreeChecked;
	}

	public void setAccountInterestFreeChecked(boolean isAccountExpiredChecked) {
		this.isAccountInterestFreeChecked = isAccountExpiredChecked;
	}

	public boolean isAccountAlertLevelChecked() {
		return isAccountAlertLevelChecked;
	}

	public void setAccountAlertLevelChecked(boolean isAccountAlertLevelChecked) {
		this.isAccountAlertLevelChecked = isAccountAlertLevelChecked;
	}

	/**
	 * Compares EndTime with the server-time instance, not the device clock; a missing EndTime
	 * counts as not expired.
	 */
	public boolean isAccountExpired() {
		return (EndTime != null && EndTime.compareTo(TimeHelper.getServerTimeInstance()) < 0);
	}

	public boolean isNeedActivateAccount() {
		return IsActivateAccount;
	}

	public void setIsActivateAccount(boolean isActivateAccount) {
		IsActivateAccount = isActivateAccount;
	}

	public boolean isAllowPhysicalTrade() {
		return true;
	}

	public int getTimeOptionInTraderLogAndConfirmWindow() {
		return TimeOptionInTraderLogAndConfirmWindow;
	}

	/**
	 * Option 0 gives HH:mm:ss and option 1 gives HH:mm. Any other value gives HH:mm for logs and
	 * an empty pattern otherwise.
	 */
	public String getTimeOptionFormat(boolean isLog) {
		String ret = "";
		if (TimeOptionInTraderLogAndConfirmWindow == 0) {
			ret = "HH:mm:ss";
		} else if (TimeOptionInTraderLogAndConfirmWindow == 1) {
			ret = "HH:mm";
		} else if (isLog) {
			ret = "HH:mm";
		}
		return ret;
	}

	/**
	 * Only option 1 drops seconds; option 0 and every other value keep them.
	 */
	public String getTimeOptionFormat4TradeLog() {
		String ret;
		if (TimeOptionInTraderLogAndConfirmWindow == 0) {
			ret = "yyyy-MM-dd HH:mm:ss";
		} else if (TimeOptionInTraderLogAndConfirmWindow == 1) {
			ret = "yyyy-MM-dd HH:mm";
		} else {
			ret = "yyyy-MM-dd HH:mm:ss";
		}
		return ret;
	}

	public int getPriceRow() {
		return PriceRow;
	}

	public TradeDay tradeDay;

	public TradeDay getTradeDay() {
		return tradeDay;
	}

	public String getCustomerName() {
		return CustomerName;
	}

	public boolean isEnableResetTelephonePin() {
		return EnableResetTelephonePin;
	}

	public boolean isEnableModifyTelephoneIdentificationCode() {
		return EnableModifyTelephoneIdentificationCode;
	}

	public TraderEnums.TraderMobileStyle getMobileStyle() {

		if (MobileStyle != null) {
			Log.d("MobileStyle", "MobileStyle = " + MobileStyle.toString());
		}
		return MobileStyle;
	}

	public boolean isSptReconfirm() {
		return IsSptReconfirm;
	}

	/**
	 * Returns false whatever the parsed IsSptReconfirmShow holds.
	 */
	public boolean isSptReconfirmShow() {
		return false;
	}
	
	public void setIsSptReconfirm(boolean isSptReconfirm) {
		IsSptReconfirm = isSptReconfirm;
	}
	
	/**
	 * 获取用户口座default文件的名称
	 */
	private String getUserAccountPreferencesfileName() {
		// Reads the AccountId field directly rather than calling getAccountId, so the file used
		// depends on whether an account id has already been set or adopted.
		return UserId + "_" + AccountId;
	}

	/**
	 * Returns -1 when nothing is cached for the instrument; a cached -1 placeholder parses to the
	 * same value, so callers test for a value above zero.
	 */
	public BigDecimal getNewOrderLotDefaultValue(UUID instrumentID) {
		synchronized (this) {
			if (this.mSavedDQLotSettings.containsKey(instrumentID.toString())) {
				return new BigDecimal(this.mSavedDQLotSettings.get(instrumentID.toString()));
			} else {
				return new BigDecimal(-1);
			}
		}
	}

	/**
	 * Uses the same -1 convention as the lot lookup, but parses the cached string as an int.
	 */
	public int getMoveDefaultValue(UUID instrumentID) {
		synchronized (this) {
			if (this.mSavedDQMovePipsSettings.containsKey(instrumentID.toString())) {
				return Integer.parseInt(this.mSavedDQMovePipsSettings.get(instrumentID.toString()));
			} else {
				return -1;
			}
		}
	}

	/**
	 * Splits the cached ordinal, frequency and amount string into three BigDecimals. A missing
	 * entry, or a string with fewer than three parsable parts, ends at the fallback below.
	 */
	public BigDecimal[] getInvestmentDefaultValue(UUID instrumentID) {
		synchronized (this) {
			try {
				if (this.mSavedInvestmentSettings.containsKey(instrumentID.toString())) {
					String[] value = this.mSavedInvestmentSettings.get(instrumentID.toString()).split(",");
					return new BigDecimal[] { new BigDecimal(value[0]), new BigDecimal(value[1]),
							new BigDecimal(value[2]) };
				}
			} catch (Exception e) {
				Log.w(TAG, "", e);
			}
		}
		// Three -1 values signal that no usable saved investment exists.
		return new BigDecimal[] { new BigDecimal(-1), new BigDecimal(-1), new BigDecimal(-1) };
	}

	/**
	 * A positive lot updates the cache and the per-account file together. A null, zero or negative
	 * lot removes both the cache entry and the file key, but only if the cache has the instrument.
	 */
	public void saveLotDefaultValue(UUID instrumentID, BigDecimal lotDefaultValue) {
		synchronized (this) {
			if (lotDefaultValue != null && lotDefaultValue.compareTo(BigDecimal.ZERO) > 0) {
				this.mSavedDQLotSettings.put(instrumentID.toString(), lotDefaultValue.toString());
				Context context = TraderApplication.getTrader().mAppContext;
				SharedPreferences sharedPreferences = context.getSharedPreferences(getUserAccountPreferencesfileName(),
						Context.MODE_PRIVATE);
				SharedPreferences.Editor e = sharedPreferences.edit();
				e.putString(KEY_LOT_prefixCode + instrumentID.toString(), lotDefaultValue.toString());
				e.commit();
				Log.d("SetDefaultLot", "Save instrumentID = " + instrumentID + " lot = " + lotDefaultValue);
			} else {
				if (this.mSavedDQLotSettings.containsKey(instrumentID.toString())) {
					this.mSavedDQLotSettings.remove(instrumentID.toString());
					Context context = TraderApplication.getTrader().mAppContext;
					SharedPreferences sharedPreferences = context.getSharedPreferences(
							getUserAccountPreferencesfileName(), Context.MODE_PRIVATE);
					SharedPreferences.Editor e = sharedPreferences.edit();
					e.remove(KEY_LOT_prefixCode + instrumentID.toString());
					e.commit();
					Log.d("SetDefaultLot", "Remove instrumentID = " + instrumentID + " lot = ");
				}
			}
		}
	}

	/**
	 * Zero is a valid stored value here; only a negative number clears the cached entry and the
	 * file key.
	 */
	public void saveMoveDefaultValue(UUID instrumentID, int moveDefaultValue) {
		synchronized (this) {
			if (moveDefaultValue >= 0) {
				String value = "" + moveDefaultValue;
				this.mSavedDQMovePipsSettings.put(instrumentID.toString(), value);
				Context context = TraderApplication.getTrader().mAppContext;
				SharedPreferences sharedPreferences = context.getSharedPreferences(getUserAccountPreferencesfileName(),
						Context.MODE_PRIVATE);
				SharedPreferences.Editor e = sharedPreferences.edit();
				e.putString(kEY_MovePips_prefixCode + instrumentID.toString(), value);
				e.commit();
				Log.d("saveMoveDefaultValue", "saveMove instrumentID = " + instrumentID + " moveDefaultValue = "
						+ value);
			} else {
				if (this.mSavedDQMovePipsSettings.containsKey(instrumentID.toString())) {
					this.mSavedDQMovePipsSettings.remove(instrumentID.toString());
					Context context = TraderApplication.getTrader().mAppContext;
					SharedPreferences sharedPreferences = context.getSharedPreferences(
							getUserAccountPreferencesfileName(), Context.MODE_PRIVATE);
					SharedPreferences.Editor e = sharedPreferences.edit();
					e.remove(kEY_MovePips_prefixCode + instrumentID.toString());
					e.commit();
					Log.d("saveMoveDefaultValue", "Remove instrumentID = " + instrumentID.toString());
				}
			}
		}
	}

	public void saveInvestmentDefaultValue(UUID instrumentID, BOSettingDetail boSettingDetail,
			BigDecimal defaultInvestmentValue) {
		synchronized (this) {
			if (boSettingDetail != null && defaultInvestmentValue != null) {
				// Stored as ordinal, frequency and amount joined by commas; for example, ordinal
				// 1, frequency 60 and amount 1000 give 1,60,1000, the form
				// getInvestmentDefaultValue splits.
				String boInvestmentValue = boSettingDetail.Option.ordinal() + "," + boSettingDetail.Frequency + ","
						+ defaultInvestmentValue.toString();
				this.mSavedInvestmentSettings.put(instrumentID.toString(), boInvestmentValue);
				Context context = TraderApplication.getTrader().mAppContext;
				SharedPreferences sharedPreferences = context.getSharedPreferences(getUserAccountPreferencesfileName(),
						Context.MODE_PRIVATE);
				SharedPreferences.Editor e = sharedPreferences.edit();
				e.putString(kEY_boInvestment_prefixCode + instrumentID.toString(), boInvestmentValue);
				e.commit();
				Log.d("saveInvestmentDefaultValue", "Save instrumentID = " + instrumentID + " " + boInvestmentValue);
			} else {
				if (this.mSavedInvestmentSettings.containsKey(instrumentID.toString())) {
					this.mSavedInvestmentSettings.remove(instrumentID.toString());
					Context context = TraderApplication.getTrader().mAppContext;
					SharedPreferences sharedPreferences = context.getSharedPreferences(
							getUserAccountPreferencesfileName(), Context.MODE_PRIVATE);
					SharedPreferences.Editor e = sharedPreferences.edit();
					e.remove(kEY_boInvestment_prefixCode + instrumentID.toString());
					e.commit();
					Log.d("saveInvestmentDefaultValue", "Remove instrumentID = " + instrumentID);
				}
			}
		}
	}

	/**
	 * Loads an instrument's three saved values only when the lot cache lacks that instrument. The
	 * check runs before the lock is taken.
	 */
	public void getSavedDefaultValueSetting(Instrument instrument) {
		if (!this.mSavedDQLotSettings.containsKey(instrument.Id.toString())) {
			synchronized (this) {
				Context context = TraderApplication.getTrader().mAppContext;
				SharedPreferences sharedPreferences = context.getSharedPreferences(getUserAccountPreferencesfileName(),
						Context.MODE_PRIVATE);
				// Missing keys come back as -1 placeholders, so after this call all three maps
				// contain the instrument even when nothing was saved.
				String lotDef = sharedPreferences.getString(KEY_LOT_prefixCode + instrument.getId().toString(), "-1");
				String lotMp = sharedPreferences.getString(kEY_MovePips_prefixCode + instrument.getId().toString(),
						"-1");
				String investmentDef = sharedPreferences.getString(
						kEY_boInvestment_prefixCode + instrument.getId().toString(), "-1,-1");
				this.mSavedDQLotSettings.put(instrument.getId().toString(), lotDef);
				this.mSavedDQMovePipsSettings.put(instrument.getId().toString(), lotMp);
				this.mSavedInvestmentSettings.put(instrument.getId().toString(), investmentDef);
			}
		}
	}

	/**
	 * Tests the move-pips cache for presence but reads and fills only the investment cache, with a
	 * three-part -1 default.
	 */
	public void getSavedInvestmentDefaultValue(Instrument instrument) {
		if (!this.mSavedDQMovePipsSettings.containsKey(instrument.Id.toString())) {
			synchronized (this) {
				Context context = TraderApplication.getTrader().mAppContext;
				SharedPreferences sharedPreferences = context.getSharedPreferences(getUserAccountPreferencesfileName(),
						Context.MODE_PRIVATE);
				String investmentDef = sharedPreferences.getString(
						kEY_boInvestment_prefixCode + instrument.getId().toString(), "-1,-1,-1");
				Log.d("saveInvestmentDefaultValue",
						"get instrumentID = " + instrument.getId() + " value = " + investmentDef);
				this.mSavedInvestmentSettings.put(instrument.getId().toString(), investmentDef);
			}
		}
	}

	/**
	 * Clears the lot and move-pips caches but not the investment cache, whose entries are
	 * overwritten instead. Because the lot cache is now empty, every instrument of the current
	 * account passes the presence test and is reread from the file named by the current UserId and
	 * AccountId.
	 */
	public void getSavedDefaultValueSetting() {
		synchronized (this) {
			this.mSavedDQLotSettings.clear();
			this.mSavedDQMovePipsSettings.clear();
			for (Instrument instrument : getAccount().getInstruments()) {
				getSavedDefaultValueSetting(instrument);
			}
		}
	}

	/**
	 * Returns the live cache, not a copy, so changes made by a caller alter what the lookups
	 * return.
	 */
	public Map<String, String> getSavedDQLotSettings() {
		return mSavedDQLotSettings;
	}

	public Map<String, String> getSavedDQMovePipsSettings() {
		return mSavedDQMovePipsSettings;
	}

	public DefaultCloseLotSettingOption getCloseLotOption() {
		return mCloseLotOption;
	}

	public void setCloseLotOption(DefaultCloseLotSettingOption closeLotOption) {
		if (this.mCloseLotOption != closeLotOption) {
			this.mCloseLotOption = closeLotOption;
			putSaveSetting();
		}
	}

	public DefaultTraderOption getDefaultTraderOption() {
		return this.mDefaultTraderOption;
	}

	public void setDefaultTraderOption(DefaultTraderOption defaultTraderOption) {
		if (this.mDefaultTraderOption != defaultTraderOption) {
			this.mDefaultTraderOption = defaultTraderOption;
			putSaveSetting();
		}
	}

	public boolean isRatioIncludeCredit() {
		return RatioIncludeCredit;
	}

	public void setRatioIncludeCredit(boolean ratioIncludeCredit) {
		RatioIncludeCredit = ratioIncludeCredit;
	}

	/**
	 * The test flag forces deposits on regardless of the server value.
	 */
	public boolean isEnableAccountDeposit() {
		return Payment_Basic._IS_TEST ? true : EnableAccountDeposit;
	}

	public boolean isHideNoneBOMenu() {
		return this.HideNoneBOMenu;
	}

	public boolean isPaymentInstructionOptionInVisible(TraderEnums.PaymentInstructionOption paymentInstructionOption) {
		return this.PaymentInstructionInvisibleOptions.contains(paymentInstructionOption);
	}

	public boolean isPaymentInstructionNotAllowNull(TraderEnums.PaymentInstructionOption paymentInstructionOption) {
		return this.PaymentInstructionNotAllowNullOptions.contains(paymentInstructionOption);
	}

	public boolean isBOincludePrincipal() {
		return this.BOincludePrincipal;
	}

	public boolean isEnableTransferMarginPin() {
		return this.EnableTransferMarginPin;
	}

	public MobileType getMobileType() {
		return this.mMobileType;
	}

	public boolean isCommunicationCompressEnable() {
		return this.IsCommunicationCompressEnable;
	}

	public boolean isSelectableSynchronized() {
		return this.IsSelectableSynchronized;
	}

	/**
	 * True when any account's selection flag differs from whether it is the given account. For
	 * example, if the given account is unselected, or another account is selected, this returns
	 * true; it is false only when the given account alone is selected.
	 */
	public boolean isNeedUpdateAccountSetting(UUID accountID) {
		for (SelectableItem item : this.SelectableAccounts) {
			if (item.Id.equals(accountID) != item.IsSelected) {
				return true;
			}
		}
		return false;
	}

	public String getPaymentInstructionRemark() {
		if ((TraderSetting.IS_DEBUG()) && (MyStringHelper.isNullOrEmpty(PaymentInstructionRemark))) {
		}
		return PaymentInstructionRemark;
	}

	public boolean isAllowTraderResetAlertLevel() {
		return AllowTraderResetAlertLevel;
	}

	/**
	 * Masking applies only when asked and only to numbers of 11 or more characters. It keeps
	 * everything except the last eight characters, then four asterisks, then the last four; for
	 * example, 12345678901 becomes 123****8901. Shorter or empty numbers come back unchanged.
	 */
	public String getMobilePhone(boolean isMask) {
		int length = MyStringHelper.isNullOrEmpty(MobilePhone) ? 0 : MobilePhone.length();
		String ret = (isMask && length >= 11) ? MobilePhone.substring(0, length - 8) + "****"
				+ MobilePhone.substring(length - 4, length) : MobilePhone;
		return ret;
	}

	public boolean isEnableNetAsset() {
		return this.EnableNetAsset;
	}

	public boolean isDQConfirmShowPrice() {
		return DQConfirmShowPrice;
	}

	public int getTraderIdleTimeout() {
		return this.TraderIdleTimeout;
	}

	public boolean isHideMobileDQShortcutMenu() {
		return this.HideMobileDQShortcutMenu;
	}

	/**
	 * getValue is the integer stored under iDefaultCloseLotSettingOption; getText picks the
	 * localized label from resources.
	 */
	public enum DefaultCloseLotSettingOption {
		AllClose(0), SettingOpenLot(1);

		private final int mValue;

		DefaultCloseLotSettingOption(int value) {
			this.mValue = value;
		}

		public int getValue() {
			return mValue;
		}

		public String getText() {
			String ret;
			if (this == DefaultCloseLotSettingOption.AllClose) {
				ret = TraderFunc.getResString(R.string.DefaultCloseLotSetting_AllClose);
			} else {
				ret = TraderFunc.getResString(R.string.DefaultCloseLotSetting_SettingOpenLot);
			}
			return ret;
		}
	};

	/**
	 * getValue is the integer stored under iDefaultTraderOption; getText picks the localized label
	 * from resources.
	 */
	public enum DefaultTraderOption {
		CloseFirst(0), PlaceNewFirst(1);

		private int mValue;

		DefaultTraderOption(int value) {
			this.mValue = value;
		};

		public int getValue() {
			return this.mValue;
		}

		public String getText() {
			String ret;
			if (this == DefaultTraderOption.CloseFirst) {
				ret = TraderFunc.getResString(R.string.DefaultTradeOption_CloseFirst);
			} else {
				ret = TraderFunc.getResString(R.string.DefaultTradeOption_PlaceNewFirst);
			}
			return ret;
		}
	};

	/****
	 * NewLoginSetting:取引ID等ログイン関連情報(IDごとに個別に保存)
	 */

	/**
	 * 
	 * getLoginAccountId ログインに使われた口座ID
	 */
	public static String getLoginAccountId(String loginId) {
		// Returns null when the new login mode is off. Otherwise it reads LoginAccountId from the
		// preferences kept for that login id, giving an empty string if none was saved.
		String ret = null;
		if (TraderSetting.IS_NewLoginMode()) {
			Context context = TraderApplication.getTrader().mAppContext;
			SharedPreferences sharedPreferences = TraderFunc.getUserSharedPreferences(context, loginId);
			ret = sharedPreferences.getString("LoginAccountId", "");
			TraderLog.d("NewLogin", String.format("getLoginAccountId(%1$s) = %2$s", loginId, ret));
		}
		return ret;
	}

	/**
	 * 
	 * saveLoginAccountId ログインに使った口座IDを保存する。
	 */
	public static void saveLoginAccountId(String loginId, String accountId) {
		// Does nothing unless the new login mode is on. Otherwise it commits the account id into
		// the preferences kept for that login id, where getLoginAccountId reads it back.
		if (TraderSetting.IS_NewLoginMode()) {
			Context context = TraderApplication.getTrader().mAppContext;
			SharedPreferences sharedPreferences = TraderFunc.getUserSharedPreferences(context, loginId);
			SharedPreferences.Editor e = sharedPreferences.edit();
			e.putString("LoginAccountId", accountId);
			e.commit();
			TraderLog.d("NewLogin", String.format("saveLoginAccountId(%1$s,%2$s)", loginId, accountId));
		}
	}

}
