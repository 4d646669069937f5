/*
 * Groups the app's enum types as nested members and offers reflective helpers that convert them to
 * and from ints and strings. The helpers return an ordinal, recover a constant from an ordinal,
 * look up a constant by substring of its name, or list all constant names.
 */
package com.zenviro.trader.message;

import android.util.Log;

import java.util.List;

public class TraderEnums {
	/**
	 * Any non-enum value, null included, maps to 0. This is also the ordinal of the first
	 * constant, so 0 cannot tell the two cases apart.
	 */
	public static <T> int getOrdinal(T v) {		return (v instanceof Enum ? ((Enum)v).ordinal() : 0);	}
	
	public static <T> T getValueOf(Class<T> c, int iOrdinal){
		// getDeclaringClass gives the enclosing class, so only enums nested in this class are
		// looked up. Others log a failure and return null.
		Class<?> clz = (Class<?>) c.getDeclaringClass();
		if(clz.equals(TraderEnums.class)){
			T[] ts = c.getEnumConstants();
			// Example: TradeSide has three constants, so ordinal 2 returns Sell, while ordinal 3
			// logs a failure and returns null.
			if(ts.length > iOrdinal){
				return ts[iOrdinal];
			}
		}
		Log.i("","getValueOf() " + iOrdinal + " fail");
		return null;
	}
	
	public static <T> T parseEnumsName(String s, Class<T> clazz)
	{
		T t;
		T[] ts = clazz.getEnumConstants();
		// Returns the first constant in declaration order whose name contains s, matched
		// case-sensitively. For PlacingType, "Limit" returns LimitStop before NewLimit or
		// Limit_AcceptHedge.
		for (int i = 0; i < ts.length; i++) {
			if (ts[i].toString().contains(s)) {
				t = ts[i];
				return t;
			}
		}

		t = null;
		return t;
	}
	
	public static <T> int getCollectionValue(Class<T> clazz, List<T> list)
	{		
		return 0;
	}
	
	public static <T> String[] getEnumsNameArray(Class<T> clazz){
		// Names come out in declaration order, so index i equals the ordinal that getValueOf
		// expects.
		T[] ts = clazz.getEnumConstants();
		String str[]= new String[ts.length];
		for (int i = 0; i < ts.length; i++) {
			str[i] = ts[i].toString();
		}
		return str;	
	}
	
	public enum LogoutTypes {
		/**
		 * Java allows a trailing comma in an enum list, and it adds no constant.
		 */
		LogoutForActionTimeout, LogoutForBackgroundTimeout,
	}

	public enum AccountBankTypes{
		BankCard, BankBook, IPS, Other
	}
	 
	public enum PublishChannel	{
		None, GooglePlay,
	}
	
	
	public enum PhysicalTradeSide {
		None, Buy, Sell, ShortSell, Delivery, Deposit  //实物交易的方向
	}
	
	public enum TradeSide {
		None, Buy, Sell
	}

	public enum MessageAction {
		AcceptTransfer, DeclineTransfer,
	}

	public enum BOOption {
		Instance, IntegralMinute, LimitHour, // 即时二元，整分时钟，定时期权
	}

	public enum MessageType {
		Message, Transfer,
	}

	public enum Gender {
		Unknown, Male, Female, // 性別
	}

	public enum InstrumentPriceStatus {
		OK, OnHighBPoint, OnLowBPoint, OnHighLimit, OnLowLimit, // 当前报价所处的交易状态
	}

	public enum TraderMobileStyle {
		/** 默认携带参数 */
		Default,
		/** URL携带AuthToken参数 */
		Style1,
		/** HEAD携带Authorization参数 */
		Style2,
	}

	/** 二元期權的合約狀態 */
	public enum BOOrderPhase {
		/**
		 * BOOrderPhase and BetResult share names in a different order: Draw is ordinal 2 here but
		 * 0 in BetResult. Map between the two by name, not by ordinal.
		 */
		Waiting, Executed, Draw, Win, Lose, Canceled, // 等待執行，執行中不可取消，平局，贏，輸，已取消
	}

	public enum BetResult {
		Draw, Win, Lose, Waiting, Canceled, // 下注結果，平票，勝利，失敗，等待計算，撤銷
	}

	/** 收费类型 */
	public enum ChargeBasis {
		DayOpenPrice, MarketPrice, UnitFixAmount, OnSpecification,
	}

	/** 实物提领申请单的状态 */
	public enum DeliveryRequestStatus {
		Accepted, Approved, Stocked, Delivered, OrderCreated, Hedge, Cancelled,
	}

	/** 实物寄存申请单的状态 */
	public enum ScrapDepositStatus {
		WaitingForAssay, Assaied, OrderCreated, Canceled,
	}

	public enum AllowCloseInstalment {
		DisAllow, AllowAll, AllowWhenNoOutstandingInstalment, AllowPrepayment,
	}

	public enum ContractTerminateType {
		RepaymentRatio, DeductOneInstalment, PerLot, LumpSum,
	}

	public enum DownPaymentBasis {
		PercentageOfAmount, FixedAmountPerLot
	}

	public enum PaymentInstructionOption {
		Email, Amount, BeneficiaryName, BankAccountNo, BankName, BankAddress, SwiftCode,
	}

	public enum LoginErrorCode {
		LoginIsNotAllow, ExceedMaxRetryLimit, LoginFailed, TargetAccountNotExists, BelowMinimumVersionSupported
	}

	public enum InstalmentDetailStatus {
		NotPaid, Paid, Overdue
	}

	public enum PaymentMode {
		FullAmount, Instalment, AdvancePayment,
	}

	public enum PaymentForm {
		/** 未选择 */
		None,
		/** 全额付款 */
		FullPayment,
		/** 预付（可任意时间还款条件：本金，手续费，逾期利息）相當于平倉時，差價撥借金額**/
		Prepay, 
		/** 分期（分期款项清单中条件：本金，手续费，逾期利息）相當于已成立但是未平倉倉單**/
		Instalment
	}

	public enum AdministrationFeeBase {
		PerLot, PerValue, LumpSum
	}

	public enum AdvancePayment {
		DisallowAll, AllowAll, AllowInstalment, AllowPrepayment
	}

	public enum RecalculateRateType {
		Empty, NextMonth, NextYear
	}

	public enum InstalmentType {
		FullAmount, EqualPrincipal, EqualInstalment
	}

	public enum InstrumentCategory {
		Forex, Physical
	}

	public enum ChartSettingType {
		Number, EnumType, Color
	}

	public enum TradingState {
		OutTradingDay, OutSession, InSession
	}

	public enum LanguageType {
		AUTO, ENG, CHS, CHT, MAL, JPN
	}

	public enum QuotationMarketType {
		HiLo, PreviousClose, Rate,
	}

	public enum SearchOrderType {
		Instant, limitOrStop
	}

	public enum SearchOrderPhase {
		/**
		 * These names are lower-case, and parseEnumsName is case-sensitive, so "Pending" does not
		 * match pending.
		 */
		pending, cancle, confirm
	}

	public enum ErrorCodeType {
		OK, InvalidPrice
	}

	public enum NewOrderType {
		DQ, LS
	}

	public enum PriceUpdown {
		Up, Down
	}

	public enum Phase {
		Placing, Placed, Executed, Completed, Verified, Canceled, Deleted,
	}

	public enum LimitStopOptions {
		/**
		 * None is ordinal 0, the same value getOrdinal returns for a non-enum input.
		 */
		None, Limit, OneCancelOther, IfDone, Stop
	}

	/** 限价指令的有效选项 */
	public enum TradeOptionType {
		Invalid, Better, Stop,
	}

	public enum ExpireType {
		GoodTillDate, GoodTillFriday, GoodTillMonth, GoodTillSession, GoodTillDay,
	}

	public enum OrderType {
		/**
		 * OrderType and PlacingType share names at different positions: Market is ordinal 2 here
		 * and 1 in PlacingType.
		 */
		SpotTrade, LimitStop, Market, OneCancelOther, IfDone, OCOAndIFDone, BinaryOption,
	}

	public enum PlacingType {
		SpotTrade, Market, LimitStop, OneCancelOther, IfDone, NewLimit, NewStop, NewLimitStopSameTime, NewOCO, ChangePlacedOrderAllowed, MultipleCloseAllowed, Pair, Limit_AcceptHedge, Limit_AcceptNew, Limit_AcceptUnlock, Stop_AcceptHedge, Stop_AcceptNew, Stop_AcceptUnlock, BinaryOption,
	}
}
