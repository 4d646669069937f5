/*
 * Holds one tradable contract's settings, fills them from XML child nodes in setValue, and answers
 * order-entry questions by combining those settings with server time and the current account.
 * setValue maps each node name onto a field or nested setting object and returns false for names
 * it does not know. The enable and disable checks read PlacingTypes, the trading sessions, the
 * begin and end window and the account's own disable reason. Incoming quotations are merged into
 * one lazily created snapshot, appended to a history capped by the account's price-row setting,
 * and buffered while blocking is switched on. Icons arrive as base64 zlib text, are written to a
 * cache file during parsing, and are decoded into a bitmap only when first requested.
 */
package com.zenviro.trader.message;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.util.Log;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.TraderSetting;
import com.zenviro.trader.com.util.MyStringHelper;
import com.zenviro.trader.com.util.ZlibHelper;
import com.zenviro.trader.message.TraderEnums.AdvancePayment;
import com.zenviro.trader.message.TraderEnums.BOOrderPhase;
import com.zenviro.trader.message.TraderEnums.ExpireType;
import com.zenviro.trader.message.TraderEnums.InstrumentCategory;
import com.zenviro.trader.message.TraderEnums.InstrumentPriceStatus;
import com.zenviro.trader.message.TraderEnums.PaymentForm;
import com.zenviro.trader.message.TraderEnums.PaymentMode;
import com.zenviro.trader.message.TraderEnums.PhysicalTradeSide;
import com.zenviro.trader.message.TraderEnums.PlacingType;
import com.zenviro.trader.message.TraderEnums.TradeSide;
import com.zenviro.trader.message.TraderEnums.TradingState;
import com.zenviro.trader.style.MyDrawable;
import com.zenviro.trader.style.MyTheme;
import com.zenviro.trader.util.DecimalHelper;
import com.zenviro.trader.util.TimeHelper;
import com.zenviro.trader.util.TraderFunc;
import com.zenviro.trader.util.UUIDHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.w3c.dom.Node;

/**
 * Fields are public and are written directly by setValue, and most getters return them unchanged,
 * so a node parsed later in the same XML overwrites an earlier value.
 */
public class Instrument extends BMessage implements MessagePackable {
	public UUID Id;
	/// <summary>
	/// 获取可交易方向。
	/// </summary>
	public String AllowedNewTradeSides;
	/**
	 * Starts as an empty string, not null, and is searched by substring (contains) rather than
	 * split into tokens, in getAllowedNewTradeSides, isDeliveryEnable and isShortSellEnable.
	 */
	public String AllowedPhysicalTradeSides="";
	/**
	 * Also matched by substring in getAllowedPayments; when it is null that method returns an
	 * empty list.
	 */
	public String AllowedPaymentForms;
	public boolean CanPlacePendingOrderAtAnyTime;//可以随时挂单
	/// <summary>
	/// 获取或设置合约分类
	/// </summary>
	public InstrumentCategory Category=InstrumentCategory.Forex;
	/**
	 * Read through getDQMaxMove, which reports 0 whenever PlacingTypes contains Market, whatever
	 * value was parsed.
	 */
	public int DQMaxMove;
	/// <summary>
	/// 获取或设置lotsize。
	/// </summary>
	public BigDecimal ContractSize=BigDecimal.ZERO;
	public String Description;
	/**
	 * Chooses which interest rate and which quote side are read: getInterestRate compares it with
	 * isSell, and getLivePrice compares it with isBuy.
	 */
	public boolean IsNormal;
	public UUID CurrencyId;
	public boolean IsActive;
	public boolean IsSinglePrice=false;
	public int TradePLFormula;
	public int PriceDecimals;
	public int Sequence;
	public int SequenceForQuotation;
	public String InterestRateBuy;
	public String InterestRateSell;
	public String InstrumentUnitId;//合约单位
	/**
	 * Used as the lot decimal count for physical instruments only; getDefLotDecimal takes the
	 * non-physical decimals from the four lot settings instead.
	 */
	public int PhysicalLotDecimal=2;//物理交易量小数位
	public boolean isPhysical(){return this.Category.equals(InstrumentCategory.Physical);}
	public int QuoteTimeout;
	/**
	 * Held in seconds and parsed from the node named SpotTradeConfirmTimeOut;
	 * getSpotTradeConfirmTimeOut converts it to milliseconds.
	 */
	public int TradeConfirmTimeOut;//现货确认超时单位：秒
	public BigDecimal QuoteLot;
	public int CancelLmtVariation=0;

	/// <summary>
	/// 获取下单选择。
	/// </summary>
	public List<PlacingType> PlacingTypes=new ArrayList<PlacingType>();
	/// <summary>
	/// 交易时间段。
	/// </summary>
	public List<TradingTime> TradingTimes=new ArrayList<TradingTime>();
	/// <summary>
	/// 挂单选择。
	/// </summary>
	public List<ExpireType> PendingOrderExpireTypes=new ArrayList<ExpireType>();
	/// <summary>
	/// 获取最大DQ下单量。
	/// </summary>
	public BigDecimal MaxDQLot;
	/// <summary>
	/// 获取最大挂出单下单量。
	/// </summary>
	public BigDecimal MaxOtherLot;
	/// <summary>
	/// 市价建仓量范围。
	/// </summary>
	public LotSetting SpotTradeOpenLotSettings;
	/// <summary>
	/// 市价平仓量范围。
	/// </summary>
	public LotSetting SpotTradeCloseLotSettings;
	/// <summary>
	/// 挂单建仓量范围。
	/// </summary>
	public LotSetting LimitStopOpenLotSettings;
	/// <summary>
	/// 挂单平仓量范围。
	/// </summary>
	public LotSetting LimitStopCloseLotSettings;
	/// <summary>
	/// 获取价格设置参数。
	/// </summary>
	public PriceSetting PriceSettings;
	/**
	 * Optional; getMarginFormula falls back to 0 when this was never parsed.
	 */
	public InstrumentMarginSetting MarginSetting;
	public InstrumentFeeSetting FeeSetting;
	/// <summary>
	/// 获取或设置报价策略id。
	/// </summary>
	public UUID QuotePolicyId;

	/**
	 * A non-static inner class, so each fee setting is created from and tied to an Instrument
	 * instance, as setValue does.
	 */
	public class InstrumentFeeSetting extends BMessage
	{
		/// <summary>
		/// 获取或设置平仓手续费收取模式。
		/// </summary>
		public int CommissionFormula;
		/// <summary>
		/// 获取或设置徵费收取模式。
		/// </summary>
		public int LevyFormula;

		/// <summary>
		/// 获取或设置平仓手续费。
		/// </summary>
		public BigDecimal CommissionCloseO;

		/// <summary>
		/// 获取或设置平仓手续费。
		/// </summary>
		public BigDecimal CommissionCloseD;
		/// <summary>
		/// 获取或设置平仓徵费。
		/// </summary>
		public BigDecimal LevyClose;

		/// <summary>
		/// 获取或设置最低平仓手续费。
		/// </summary>
		public BigDecimal MinCommissionClose;

		@Override
		public boolean setValue(Node item) {
			// Stays true when a branch matches a node name; only an unknown name turns it false.
			boolean ret=true;
			String nodeName=item.getNodeName();
			if(nodeName.equals("CommissionFormula")){
				CommissionFormula=MyDom.parseInteger(item);
			}else if(nodeName.equals("LevyFormula")){
				LevyFormula=MyDom.parseInteger(item);
			}else if(nodeName.equals("CommissionCloseO")){
				CommissionCloseO=MyDom.parseBigDecimal(item);
			}else if(nodeName.equals("CommissionCloseD")){
				CommissionCloseD=MyDom.parseBigDecimal(item);
			}else if(nodeName.equals("LevyClose")){
				LevyClose=MyDom.parseBigDecimal(item);
			}else if(nodeName.equals("MinCommissionClose")){
				MinCommissionClose=MyDom.parseBigDecimal(item);
			}else{
				ret=false;
			}
			return ret;
		}
		

	}

	/**
	 * 货币ID
	 * 
	 * @return
	 */
	public UUID getCurrencyId() {
		return CurrencyId;
	}

	public void setCurrencyId(UUID CurrencyId) {
		this.CurrencyId = CurrencyId;
	}

	public PaymentDiscountSetting PaymentDiscountSettings = null;

	/**
	 * May be null, either because the node never arrived or because setValue cleared it when the
	 * node was empty.
	 */
	public PaymentDiscountSetting getPhysicalPaymentDiscount() {
		return this.PaymentDiscountSettings;
	}

	/// <summary>
	/// 现货交易量整除折扣
	/// </summary>
	public BigDecimal DiscountOfOdd=BigDecimal.ZERO;
	public BigDecimal ValueDiscountAsMargin=BigDecimal.ZERO;
	/// <summary>
	/// 定金
	/// </summary>
	public BigDecimal PartPaidPhysicalNecessary=BigDecimal.ZERO;
	/// <summary>
	/// 沽空保证金
	/// </summary>
	public BigDecimal ShortSellDownPayment=BigDecimal.ZERO;

	public BigDecimal getValueDiscountAsMargin() {
		return ValueDiscountAsMargin;
	}

	public InstalmentSetting InstalmentSettings = null;

	public InstalmentSetting getInstalmentSettings() {
		return this.InstalmentSettings;
	}

	public DeliveryCharge getDeliveryChargeSettings() {
		return this.DeliveryChargeSettings;
	}

	public DeliveryCharge DeliveryChargeSettings = null;// 供货收费
	public int BuyInterestValueDay=0;// 购买利息起算天数
	public int SellInterestValueDay=0;// 出售利息起算天数
	public int DeliveryTimeBeginDay=0;
	public int DeliveryTimeEndDay=0;
	public BigDecimal PrepaymentInterestRateBuy=BigDecimal.ZERO;// 提前付款利息率（买）
	public BigDecimal PrepaymentInterestRateSell=BigDecimal.ZERO;// 提前付款利息率（卖）
	public BOSettings BOSettings = null;
	public BigDecimal PhysicalMinDeliveryQuantity=BigDecimal.ZERO;//物理交易转实物交割的最小数量
	public DeliverySpecification DeliverySpecifications;
	public String Unit="";
	/**
	 * Defaults to 1; setValue replaces it only with a non-negative integer, so a negative value in
	 * the XML leaves the previous weight.
	 */
	public BigDecimal UnitWeight=new BigDecimal(1);
	public UUID DeliveryPointGroupId=null;

	public int getDQMaxMove() {
		// Market placing overrides any parsed DQ move, e.g. DQMaxMove 5 with Market present
		// returns 0.
		if(PlacingTypes.contains(PlacingType.Market)){
			return 0;
		}
		return DQMaxMove;
	}

	/// <summary>
	/// 电子盘针对外汇利息率。
	/// </summary>
	public String getInterestRate(boolean isSell) {
		// Stays empty when the chosen rate string is null or not numeric, since the BigDecimal
		// constructor then throws and the catch keeps this value.
		String rate="";
		try {
			// isSell equal to IsNormal picks the sell rate; e.g. IsNormal false and isSell true
			// picks InterestRateBuy. The result is rounded half-up to two places, so "0.125"
			// becomes "0.13".
			rate=new BigDecimal(
					isSell == this.IsNormal ? InterestRateSell
							: InterestRateBuy).setScale(2, RoundingMode.HALF_UP).toString();
		} catch (Exception e) {
			Log.e("Instrument", "BigDecimal error");
			e.printStackTrace();
		}
		return rate;
	}
	/// <summary>
	/// 获取合约是交易时间。
	/// </summary>
	public boolean isTradingTime() {
		// With no sessions configured the instrument is never in trading time.
		if (TradingTimes == null || TradingTimes.size() == 0) {
			return false;
		}
		Date date = TimeHelper.getServerTimeInstance();
		for (int i = 0; i < TradingTimes.size(); i++) {
			TradingTime time = TradingTimes.get(i); 
			if (time == null) {
				continue;
			}
			// Both comparisons are strict, so the exact begin or end instant counts as outside the
			// session.
			if (date.after(time.BeginTime) && date.before(time.EndTime)) {
				
				// Orders are held back for the first FirstOrderTime seconds of a session. E.g.
				// session begins 09:00 with FirstOrderTime 300: at 09:03 the shifted time 08:58 is
				// before the begin, giving false; at 09:06 it is 09:01, giving true.
				if(this.getFirstOrderTime() > 0){
					// Shifts the date in place; both outcomes below return at once, so the shifted
					// value is never compared with a later session.
					date.setTime(date.getTime() - this.getFirstOrderTime() * 1000);
					
					if (date.before(time.BeginTime)) {
						Log.d("", "disable Trader Before the FirstOrderTime");
						return false;
					}
				}
				return true;
			}
		}
		return false;
	}
	/**
	 * 当前时间是否超出合约的开始/结束时间
	 * @return
	 */
	public boolean isOutBeginEndTime(){
		// A null begin or end time leaves that side of the window open, so with both null the
		// instrument is never outside it.
		Date now = TimeHelper.getServerTimeInstance();
		Log.d("isOutBeginEndTime", " this.EndTIme = "+this.EndTIme+" this.BiginTime "+this.BiginTime);
		if ((this.EndTIme != null && now.after(this.EndTIme)) || (this.BiginTime != null && now.before(this.BiginTime))) {
			return true;
		}
		return false;
		
	}
	/// <summary>
	/// 不在交易时间内，且不可在交易休市时间下单。
	/// </summary>
	public boolean outTradingTime() {
		// CanPlacePendingOrderAtAnyTime cancels the closed-session state, so this is true only
		// when both conditions hold.
		return !isTradingTime()
				&& !CanPlacePendingOrderAtAnyTime;
	}
	/// <summary>
	/// 现货确认超时（毫秒）
	/// </summary>
	public long getSpotTradeConfirmTimeOut() {
		if(TraderSetting.IS_DEBUG())
			Log.d("getSpotTradeConfirmTimeOut", "SpotTradeConfirmTimeOut = "+this.TradeConfirmTimeOut);
		// Integer seconds times 1000 gives milliseconds, e.g. 30 becomes 30000.
		return this.TradeConfirmTimeOut * 1000;
	}

	/// <summary>
	/// 获取合约状态
	/// </summary>
	public TradingState getTradingState() {
		// Returns InSession when the time is inside any session, OutTradingDay after the latest
		// session end, and otherwise OutSession. E.g. sessions 09-12 and 13-17: 12:30 gives
		// OutSession and 18:00 gives OutTradingDay.
		Date curTime = TimeHelper.getServerTimeInstance();
		Date lastTime = null;
		// With no sessions the day is treated as a non-trading day, not as a break.
		if (this.TradingTimes == null || this.TradingTimes.size() <= 0) {
			return TradingState.OutTradingDay;
		}
		for (int i = 0; i < this.TradingTimes.size(); i++) {
			TradingTime tradingTime = this.TradingTimes.get(i);
			// 获取本日从前到后的最大结束时间
			lastTime = (lastTime == null || lastTime.before(tradingTime.EndTime)) ? tradingTime.EndTime
					: lastTime;
			if (tradingTime == null) {
				continue;
			}
			if (curTime.after(tradingTime.BeginTime)
					&& curTime.before(tradingTime.EndTime)) {
				return TradingState.InSession;
			}
		}
		if (lastTime != null && curTime.after(lastTime)) {
			return TradingState.OutTradingDay;
		}
		return TradingState.OutSession;
	}

	/**
	 * 是否允许该方向新建仓
	 * 
	 * @param isBuySides 是否是买方向
	 * @return
	 */
	public boolean getAllowedNewTradeSides(boolean isBuySides) {
		// 0 表是下单方向置灰，1 表示下单方向按钮高亮
		int ret=0;
	   // Takes the same monitor that guards the quotation-block flag and mBlockingList.
	   synchronized (this) {
		// An account that cannot add positions blocks both sides before any side string is
		// checked.
		if (!this.getAccount().AllowAddNewPosition) {
			return false;
		}
		boolean relret=false;
		// Physical instruments read AllowedPhysicalTradeSides, and ShortSell also opens the sell
		// side; other instruments read AllowedNewTradeSides.
		if(	this.isPhysical())
		{
			String tradeSides_BUY = PhysicalTradeSide.Buy.toString();
			String tradeSides_SELL = PhysicalTradeSide.Sell.toString();
			// A null or None side string leaves relret false, so both directions stay disabled.
			if (this.AllowedPhysicalTradeSides == null|| this.AllowedPhysicalTradeSides
					.equalsIgnoreCase(PhysicalTradeSide.None.toString())) {
			}
			else
			{
				if (isBuySides
						&& this.AllowedPhysicalTradeSides != null
						&& this.AllowedPhysicalTradeSides.contains(tradeSides_BUY)) {
					relret= true;
					
				} else if (!isBuySides
						&& this.AllowedPhysicalTradeSides != null
						&& (this.AllowedPhysicalTradeSides.contains(tradeSides_SELL)||this.AllowedPhysicalTradeSides.contains(PhysicalTradeSide.ShortSell.toString()))) {
					relret=true;
				} 
			}
			ret = relret ? 1 : 0;
		}
		
		else
		{
			String tradeSides_BUY = TradeSide.Buy.toString();
			String tradeSides_SELL = TradeSide.Sell.toString();
			if (this.AllowedNewTradeSides == null|| this.AllowedNewTradeSides
					.equalsIgnoreCase(TradeSide.None.toString())) {
				ret = relret ? 1 : 0;
			}
			else
			{
				if (isBuySides
						&& this.AllowedNewTradeSides != null
						&& this.AllowedNewTradeSides.contains(tradeSides_BUY)) {
					relret= true;
					ret = relret ? 1 : 0;
					
				} 
				else if (!isBuySides
						&& this.AllowedNewTradeSides != null
						&& this.AllowedNewTradeSides.contains(tradeSides_SELL)) {
					relret=true;
					ret = relret ? 1 : 0;
				}
			}
		}
	   }
		// ret is 1 only when the requested direction matched, so a side string missing that
		// direction yields false.
		return ret != 0;
	}

	/// <summary>
	/// 获取合约DQ下单是否可用。
	/// </summary>
	public boolean getDQEnableNow() {
		// Needs SpotTrade or Market placing and an open session; unlike pending orders it ignores
		// CanPlacePendingOrderAtAnyTime.
		return ((this.PlacingTypes.contains(PlacingType.SpotTrade) || this.PlacingTypes
				.contains(PlacingType.Market)) && this.isTradingTime());
	}

	/**
	 * 挂单是否可用
	 * @return
     */
	public boolean getLimitStopEnable() {
		//(可随时挂单 || 合约处于交易时间) && PlacingTypes 包含挂单
        return (this.CanPlacePendingOrderAtAnyTime||this.isTradingTime())&&this.PlacingTypes.contains(PlacingType.LimitStop);
	}
	/**
	 * 接受新的 Limit 或 Stop
	 * @param isNewLimit true 为Limit false 为 Stop
	 * @return
	 */
	public boolean getNewLimitStopEnable(boolean isNewLimit){
		/**
		 *  如果限价挂单或停损挂单对本合约不允许,按钮需置灰
		*判断此合约的PlacingTypes 中是否包含新的Limit 或Stop
		*如果包含新的Limit 或 Stop 返回true ,否则返回false
		 * */
		return this.PlacingTypes.contains(PlacingType.LimitStop)?this.PlacingTypes.contains(isNewLimit?PlacingType.Limit_AcceptNew:PlacingType.Stop_AcceptNew):false;
	}
	/**
	 * 接受Hedge 的Limit 或 Stop
	 * @param isLimitHedge true 为Limit false 为 Stop
	 * @return
	 */
	public boolean getLimitStopHedgeEnable(boolean isLimitHedge){
		/**
		 *  如果限价挂单或停损挂单对本合约不允许,按钮需置灰
		*判断此合约的PlacingTypes 中是否包含Hedge Limit或Stop
		*如果包含新的Limit 或 Stop 返回true ,否则返回false
		 * */
		return this.PlacingTypes.contains(PlacingType.LimitStop)?this.PlacingTypes.contains(isLimitHedge?PlacingType.Limit_AcceptHedge:PlacingType.Stop_AcceptHedge):false;
	}
	/**
	 * 接受平仓 Limit 或 Stop
	 * @param isLimitClose true 为Limit false 为 Stop
	 * @return
	 */
	public boolean getLimitStopUnlockEnable(boolean isLimitClose){
		/**
		 *  如果限价挂单或停损挂单对本合约不允许,按钮需置灰
		*判断此合约的PlacingTypes 中是否包含Limit平仓或Stop平仓
		*如果包含Limit 或 Stop 返回true ,否则返回false
		 * */
		return this.PlacingTypes.contains(PlacingType.LimitStop)?this.PlacingTypes.contains(isLimitClose?PlacingType.Limit_AcceptUnlock:PlacingType.Stop_AcceptUnlock):false;
	}
	/**
	 * 是否可同时下新的 Limit 及 Stop
	 * @return
     */
	public boolean getNewLSSameTimeEnable(){
		//此合约的PlacingTypes中是否同时包含 LimitStop 和 NewLimitStopSameTime
		return this.PlacingTypes.contains(PlacingType.LimitStop)&&this.PlacingTypes.contains(PlacingType.NewLimitStopSameTime);
	}


	public boolean getIsActive() {
		return IsActive;
	}
	/**
	 * 两档变成一档显示，为 true
	 * @return
     */
	public boolean getIsSinglePrice() {
		return IsSinglePrice;
	}
	/**
	 * 根据下单或挂单方法判断是否可以下单
	 * @return
	 */
	public boolean getTraderEnable(){
		// An empty disable reason means order entry is enabled.
		return MyStringHelper.isNullOrEmpty(getTraderDisableReason());
	}
	/**
	 * 获取置灰显示原因
	 * @return 空串为可置亮
	 */ 
	public String getTraderDisableReason(){
		// Reasons are checked in a fixed order: account reason, missing quote or empty Bid, no
		// placing types, outside the begin and end window, then outside trading time. The first
		// non-empty one wins.
		String ret="";
		try{
			Account account=TraderApplication.getTrader().getTraderData().getAccount();
			ret=account.getTraderDisableReason();
			if (MyStringHelper.isNullOrEmpty(ret)) {
				// The quotation comes from the application's account by this instrument's Id, so
				// an instrument without a quote is disabled even if every setting allows trading.
				Quotation q = account.getQuotationById(this.Id);
				
				if (q != null && q.Bid != null && !q.Bid.equals("")) {
						// 合约是否可交易
						if (this.PlacingTypes == null || this.PlacingTypes.size()<=0) {
							ret=TraderFunc.getResString( R.string.DisallowTrade);
						}else if( this.isOutBeginEndTime()){
							ret = TraderFunc.getResString( R.string.InstrumentIsNotAccepting);
						}else if (this.outTradingTime()) {
							ret = TraderFunc.getResString( R.string.OutTradingTime);
						}
				}else {
					//行情中无其报价或者bid无值
					ret = TraderFunc.getResString( R.string.PlacingOrder_InstrumentIsNotAvaiable);
				}
			}
		}catch(Throwable e){
			// Any failure while building the reason, including a missing account, is reported as
			// DisallowTrade rather than enabling trading.
			ret = TraderFunc.getResString( R.string.DisallowTrade);
			Log.e("Instrument","getTraderDisableReason()", e);
		}
		return ret;
	}
	
	/// <summary>
	/// 获取 If DONE 是否可用。
	/// </summary>
	public boolean getIfDoneEnable() {
		// Null-guards PlacingTypes; the OCO checks below dereference it directly.
		return ((this.PlacingTypes != null) &&
				this.PlacingTypes.contains(PlacingType.IfDone));
	}
	public boolean getCloseOCOEnable() {
		boolean flag=(this.PlacingTypes.contains(PlacingType.OneCancelOther));
		return flag;
	}
	/// <summary>
	/// 获取 新建 OCO 是否可用。
	/// </summary>
	public boolean getNewOCOEnable() {
		boolean flag=(this.PlacingTypes.contains(PlacingType.NewOCO));
		return flag;
	}
	/**
	 * 获取修改 OrderType是否可用
	 * @return
	 */
	public boolean getModifyOrderEnable(){
		return this.PlacingTypes !=null && this.PlacingTypes.contains(PlacingType.ChangePlacedOrderAllowed);
	}
	
	public int getMarginFormula(){
		if(this.MarginSetting !=null){
			// The formula comes from the nested margin setting; 0 is returned, with an error log,
			// when it is absent.
			return MarginSetting.MarginFormula;
		}else{
			Log.e("MY_DEBUG","this.MarginSetting !=null");
			return 0;
		}
	}
	/// <summary>
	/// 获取合约计算方式
	/// </summary>
	public int getTradePLFormula(){
		return TradePLFormula;
	}
	/**
	 * 获取默认数量小数位
	 * @return
	 */
	public int getDefLotDecimal(){
		// Starts at -1 so the first setting's decimals always wins, then keeps the maximum.
		int decimal=-1;
		if(isPhysical())
		{
			decimal=PhysicalLotDecimal;
		}
		else
		{
			// All four lot settings must have been parsed, because each is dereferenced. E.g.
			// decimals 2, 0, 1, 3 give 3, and a binary-option decimal of 4 then raises it to 4.
			LotSetting[] array = {this.SpotTradeOpenLotSettings,this.SpotTradeCloseLotSettings,this.LimitStopCloseLotSettings,this.LimitStopOpenLotSettings};
			for(int i=0;i<array.length;i++){
				if(array[i].Decimals>decimal){
					decimal=array[i].Decimals;
				}
			}
			if(BOSettings!=null&&BOSettings.getDeLotDecimal()>decimal){//比较二元期权的小数位
				decimal=BOSettings.getDeLotDecimal();
			}
		}
		
		// Clamps to 0, so the result is never negative.
		if(decimal<0)decimal=0;//因为可能没有精度所以从0开始
		return decimal;
	
	}
	/**
	 * Merges the four lot settings into the caller's object, widening it: largest Max, smallest
	 * Min and Step, most Decimals. Default is copied only while Max is still null, i.e. from the
	 * first setting. The same object is returned, partly merged if an exception stops the loop.
	 */
	public LotSetting  setNewDefLotSetting(LotSetting OldDefSetting){
		try{
		

			LotSetting[] array = {this.SpotTradeOpenLotSettings,this.SpotTradeCloseLotSettings,this.LimitStopCloseLotSettings,this.LimitStopOpenLotSettings};
			int i=0;
			for(i=0;i<array.length;i++){
				if(OldDefSetting.Max==null){
					OldDefSetting.Max=array[i].Max;
					OldDefSetting.Min=array[i].Min;
					OldDefSetting.Default=array[i].Default;
					OldDefSetting.Step=array[i].Step;
					OldDefSetting.Decimals=array[i].Decimals;
				}else{
					// E.g. Max 100 against 50 keeps 100, and Min 0.1 against 0.01 becomes 0.01.
					if(OldDefSetting.Max.compareTo(array[i].Max)<0){
						OldDefSetting.Max=array[i].Max;
					}
					if(OldDefSetting.Min.compareTo(array[i].Min)>0){
						OldDefSetting.Min=array[i].Min;
					}
					if(OldDefSetting.Step.compareTo(array[i].Step)>0){
						OldDefSetting.Step=array[i].Step;
					}
					if(OldDefSetting.Decimals< array[i].Decimals){
						OldDefSetting.Decimals=array[i].Decimals;
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			
		}
		return OldDefSetting;
	}
	/**
	 * 设置默认数量小数位
	 * @param odr
	 */
	public void setDefLotDecimal(Order odr){
		int scle=getDefLotDecimal();
		// getDefLotDecimal clamps to zero, so this condition holds on every call and the lot is
		// always rescaled.
		if(scle>=0){
			odr.Lot=DecimalHelper.trySetScale(odr.Lot, scle,true);
		}
	}
	

	
	/// <summary>
	/// 获取合约可用付款选择。
	/// </summary>
	public List<PaymentForm> getAllowedPayments() {
		// Result order is Prepay, FullPayment, Instalment. Prepay and Instalment also need their
		// instalment detail present, so InstalmentSettings must exist whenever those forms are
		// listed.
		ArrayList<PaymentForm>  payments =new ArrayList<PaymentForm>();
		
		if (this.AllowedPaymentForms != null) {
			if (this.AllowedPaymentForms.contains(PaymentForm.Prepay
					.toString())&&(this.getInstalmentSettings().getAdvancePaymentDetail()!=null)){
				payments.add(PaymentForm.Prepay);
			}
			if (this.AllowedPaymentForms.contains(PaymentForm.FullPayment
					.toString())){
				payments.add(PaymentForm.FullPayment);
			}
			if (this.AllowedPaymentForms.contains(PaymentForm.Instalment
					.toString())&&(this.getInstalmentSettings().getDefaultInstalmentPayDetails()!=null)){
				payments.add(PaymentForm.Instalment);
			}
		}
		return payments;
	}
	/**
	 * Maps each allowed payment form to its mode one-for-one, keeping the order of
	 * getAllowedPayments.
	 */
	public List<PaymentMode> getAllowedPaymentModes(){
		
		List<PaymentForm> list = getAllowedPayments(); 
		List<PaymentMode> ret=new ArrayList<PaymentMode>();
		for(PaymentForm payment:list){
			if(payment==TraderEnums.PaymentForm.Prepay){
				ret.add(PaymentMode.AdvancePayment);
			}else if(payment==TraderEnums.PaymentForm.FullPayment){
				ret.add(PaymentMode.FullAmount);
			}else if(payment==TraderEnums.PaymentForm.Instalment){
				ret.add(PaymentMode.Instalment);
			}
		}
		return ret;
	}
	/**
	 * 获取当前的Quotation
	 * @return
	 */
	public Quotation getQuotation(){
		Account account=TraderApplication.getTrader().getAccount();
		return account
				.getQuotationById(this.Id);
	}
	/**
	 * 获取合约买卖实时报价，如无报价返回null
	 * @param isBuy
	 * @return
	 */
	public BigDecimal getLivePrice(boolean isBuy){
		BigDecimal ret=null;
		Quotation q=getQuotation();
		if(q!=null){
			// Passes IsNormal==isBuy as the side flag; e.g. IsNormal false with isBuy true asks
			// the quotation for its false side.
			ret=q.getLivePrice(this.IsNormal==isBuy);
		}
		return ret;
	}

	/**
	 * Orders instruments ascending by Sequence through subtraction; equal sequences compare as 0.
	 */
	public static Comparator<Instrument> getComparator(){
		Comparator<Instrument> mComparator = new Comparator<Instrument>(){
			 
			@Override
			public int compare(Instrument lhs, Instrument rhs) {
				return (int) (lhs.Sequence - rhs.Sequence);
			}
		};
		
		return mComparator;
	}
	
	public int getCurrencyDecimal(){
		// Needs the account to know CurrencyId, since the currency object is dereferenced
		// directly.
		return TraderApplication.getTrader().getAccount().getCurrency(CurrencyId).Decimals;
	}

	public BigDecimal getDiscountOfOdd(){
		return DiscountOfOdd;
	}

	/// <summary>
	/// 获取lotsize
	/// </summary>
	public BigDecimal getContractSize(){
		return ContractSize;
	}

	/**
	 * Requires a physical instrument and the substring Delivery in the physical trade sides.
	 */
	public boolean isDeliveryEnable(){
		return isPhysical() 
				&& !MyStringHelper.isNullOrEmpty(this.AllowedPhysicalTradeSides) 
				&& this.AllowedPhysicalTradeSides.contains("Delivery");
	}

	/**
	 * AllowAll enables every mode, AllowInstalment only Instalment, and AllowPrepayment only
	 * AdvancePayment; non-physical instruments always give false. For physical ones
	 * InstalmentSettings must be set, since it is read directly.
	 */
	public boolean isRepaymentEnable(PaymentMode mode) {
		boolean result=false;
		if(isPhysical()){
			if(InstalmentSettings._advancePayment==AdvancePayment.AllowAll){//设置情况为：同时允许分期，预付
				result = true;
			}else if(mode==PaymentMode.Instalment){
				if (InstalmentSettings._advancePayment==AdvancePayment.AllowAll
			|| InstalmentSettings._advancePayment==AdvancePayment.AllowInstalment) {
					result = true;
				}
			}else if(mode==PaymentMode.AdvancePayment){
				if (InstalmentSettings._advancePayment==AdvancePayment.AllowAll
			|| InstalmentSettings._advancePayment==AdvancePayment.AllowPrepayment) {
					result = true;
				}
			}
		}
		 return result;
	  }
	
	
	
	
	public int getPhysicalLotDecimal() {
		return PhysicalLotDecimal;
	}
	
	public int getPriceDecimals(){
		return PriceDecimals;
	}

	public DeliverySpecification getDeliverySpecifications() {
		return DeliverySpecifications;
	}
	public UUID getId() {
		return Id;
	}
	public String getUnit() {
		return Unit;
	}

	public UUID getDeliveryPointGroupId() {
		return DeliveryPointGroupId;
	}

	public BigDecimal getPartPaidPhysicalNecessary() {
		return PartPaidPhysicalNecessary;
	}

	public BigDecimal getShortSellDownPayment() {
		return ShortSellDownPayment;
	}
	
	public int getInterestValueDay(boolean isBuy){
		return isBuy?this.BuyInterestValueDay:this.SellInterestValueDay;
	}

	public BigDecimal getPrepaymentInterestRateBuy() {
		return this.PrepaymentInterestRateBuy;
	}
	public BigDecimal getPrepaymentInterestRateSell(){
		return this.PrepaymentInterestRateSell;
	}
	
	public BigDecimal getPhysicalMinDeliveryQuantity() {
		return this.PhysicalMinDeliveryQuantity;
	}
	/**
	 * 根据建仓日，获取第一个交割日
	 * @return date[0]:交割起始日,date[1]:交割结束日
	 */
	public Date[] getDeliveryDay(){
		// The begin day is server time moved by DeliveryTimeBeginDay through getNowDate and
		// normalised by getMilliSecondsOfDay with 0. The end date stays null unless
		// DeliveryTimeEndDay is positive.
		Date dateNow = TimeHelper.getServerTimeInstance();
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(dateNow);
		Date beforeDay = TimeHelper.getNowDate(dateNow, DeliveryTimeBeginDay);
		Date retBeginDay = new Date(TimeHelper.getMilliSecondsOfDay(beforeDay, 0));
		Date retEndDay = null;
		if(DeliveryTimeEndDay>0){
			int countDay = DeliveryTimeEndDay;
			// The begin day counts as one delivery day. If it is not one, it is moved forward to
			// the first delivery day, which is counted instead.
			if(isDeliveryDay(retBeginDay)){
				countDay--;
			}else{
				// 起始日顺延到第一个交割日
				while(countDay>=0){
					retBeginDay = TimeHelper.getNowDate(retBeginDay, 1);
					if (isDeliveryDay(retBeginDay)) {
						countDay--;
						break;
					}
				}
				
			}
			retEndDay=retBeginDay;
			//从交割起始日开始循环
			
			while(countDay>0) {
				retEndDay = TimeHelper.getNowDate(retEndDay, 1);
				if (isDeliveryDay(retEndDay)) {
					countDay--;
				}
				
			}
			// The end is normalised with getMilliSecondsOfDay and argument 1, unlike the begin,
			// which uses 0.
			retEndDay = new Date(TimeHelper.getMilliSecondsOfDay(retEndDay, 1));
			
		}
		return new Date[] { retBeginDay, retEndDay };
	}
	/**
	 * 判断指定时间是否是交割日
	 * @param testDate
	 * @return
	 */
	public boolean isDeliveryDay(Date testDate){
		boolean result = false;
		Account account = TraderApplication.getTrader().getAccount();
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(testDate);
		// Calendar numbers Sunday as 1 and Saturday as 7, so only Monday to Friday can be delivery
		// days.
		if (calendar.get(Calendar.DAY_OF_WEEK) != 7
				&& calendar.get(Calendar.DAY_OF_WEEK) != 1) {
			result = true;
			// The account's list from getDeliveryTimeEndDays serves as holiday ranges; a day from
			// begin to end inclusive, compared by day, is excluded.
			for (DeliveryHoliday holiday : account.getDeliveryTimeEndDays()) {
				if (TimeHelper.compDateDay(holiday.getBeginDate(),
						testDate) <= 0
						&& TimeHelper.compDateDay(holiday.getEndDate(),
						testDate) >= 0) {
					result = false;
					break;
				}
			}
		}
		return result;
	}

	public BOSettings getBOSettings() {
		return BOSettings;
	}

	public void setBOSettings(BOSettings bOSettings) {
		this.BOSettings = bOSettings;
	}
	/**
	 * Log tag shared by the binary-option checks below.
	 */
	private String TAG ="Instrument";
	/**
	 * 二元期权是否启用
	 * @return
	 */
	public boolean isBOTraderEnable() {
		boolean result = false;
		try {
			// All of these must hold: order entry enabled, BinaryOption placing type, open
			// session, and BOSettings with at least one detail. Any exception yields false.
			if(this.getTraderEnable() &&PlacingTypes.contains(TraderEnums.PlacingType.BinaryOption) && isTradingTime() && BOSettings != null && BOSettings.getDetails().size() > 0 ){
				result = true;
			}
			
		} catch (Exception e) {
			Log.e(TAG,"isBOTraderEnable Error",e);
		}
		return result;
	}
	/**
	 * 判断binnaryOpion 是否在placing type 里
	 * @return
	 */
	public boolean isBOPlacingTypeEnable(){
		boolean result = false;
		try {
			// Same placing-type and settings test as isBOTraderEnable, but without the session and
			// order-entry checks.
			if(PlacingTypes.contains(TraderEnums.PlacingType.BinaryOption) && BOSettings != null && BOSettings.getDetails().size() > 0 ){
				result = true;
			}
		} catch (Exception e) {
			Log.e(TAG,"isBOPlacingTypeEnable Error",e);
		}
		return result;
	}

	public BigDecimal getUnitWeight() {
		return UnitWeight;
	}

	public boolean isShortSellEnable(){
		// Unlike isDeliveryEnable, this does not require a physical instrument; the substring
		// alone decides.
		return !MyStringHelper.isNullOrEmpty(this.AllowedPhysicalTradeSides) 
				&& this.AllowedPhysicalTradeSides.contains("ShortSell");
	}

	public boolean FIFO_DisableNewSpotTrade=false;
	public boolean FIFO_DisableNewLimitStop=false;
	public boolean getDisableNewSpotTradeToClose(){
		return FIFO_DisableNewSpotTrade;
	}
	public boolean getDisableNewLimitStopToClose(){
		return FIFO_DisableNewLimitStop;
	}

	public BigDecimal getMaxOtherLot() {
		return MaxOtherLot;
	}

	public BigDecimal getMaxDQLot() {
		return MaxDQLot;
	}
	
	public List<BOOrder> getBOOrders(){
		List<BOOrder> list = new ArrayList<BOOrder>();
		// Builds a new list on each call by filtering all of the account's binary-option orders on
		// this Id.
		for(BOOrder boOrder : this.getAccount().getBOOrders().values()){
			if(boOrder.getInstrumentId().equals(Id)){
				list.add(boOrder);
			}
		}
		return list;
	}
	/**
	 * 判断同时下单达到最大值
	 * @return
	 */
	public boolean isExceedMaxOrderCount(){
		boolean result = false;
		// Requires BOSettings to be set. Only Waiting and Executed orders count, and reaching the
		// limit already counts as exceeded: with a maximum of 3, three active orders give true.
		if(this.getBOSettings().getMaxOrderCount() != null){
			List<BOOrder> list = getBOOrders();
			int count = 0;
			for(BOOrder boOrder : list){
				if(boOrder.BOPhase == BOOrderPhase.Waiting || boOrder.BOPhase == BOOrderPhase.Executed){
					count = count + 1;
				}
			}
			Log.d("BO_TEST","isExceedMaxOrderCount( ) count = "+count +" MaxOrderCount = "+ this.getBOSettings().MaxOrderCount );
			if(count >= this.getBOSettings().getMaxOrderCount().intValue()){
				result = true;
			}
		}
		return result;
	}
	/**
	 * 判断某个周期同时下单达到最大值
	 * @param detail
	 * @return
	 */
	public boolean isExceedMaxOrderCount( BOSettingDetail detail){
		boolean result = false;
		if( detail.getMaxOrderCount() != null){
			List<BOOrder> list = getBOOrders();
			int count = 0;
			for(BOOrder boOrder : list){
				// Like the overall count, but restricted to orders whose frequency equals the
				// detail's frequency.
				if( detail.Frequency == boOrder.BOFrequency  && (boOrder.BOPhase == BOOrderPhase.Waiting || boOrder.BOPhase == BOOrderPhase.Executed) ){
					count = count +1;
				}
			}
			Log.d("BO_TEST","isExceedMaxOrderCount( ) count = "+count +" MaxOrderCount = "+ this.getBOSettings().MaxOrderCount );
			if(count >= detail.MaxOrderCount.intValue()){
				result = true;
			}
		}
		return result;
	}
	/**
	 * 判断总金额是否达到 上限
	 * @param settingLot
	 * @return
	 */
	public boolean isExceedTotalBetLimit(BigDecimal settingLot){
		boolean result = false;
		if(this.getBOSettings().getTotalBetLimit()!= null){
			List<BOOrder> list = getBOOrders();
			// Starts from the candidate amount, so the new order is included in the total.
			BigDecimal allBetcount = settingLot ;
			// When binary-option trading is disabled, no total is built and the result stays
			// false.
			if(this.isBOTraderEnable()){
				//累加
				for(BOOrder boOrder : list){
					if(boOrder.BOPhase == BOOrderPhase.Waiting || boOrder.BOPhase == BOOrderPhase.Executed ){
						allBetcount = allBetcount.add(boOrder.Lot);
					}
				}
				//比较
				if(allBetcount.compareTo(this.getBOSettings().TotalBetLimit) > 0){
					result = true;
				}
			}
		}
		return result;
	}
	/**
	 * 判断 某个周期的 总金额是否达到 上限
	 * @param detail
	 * @param settingLot
	 * @return
	 */
	public boolean isExceedTotalBetLimit( BOSettingDetail detail,BigDecimal settingLot){
		boolean result = false;
		if(detail.getTotalBetLimit()!= null){
			List<BOOrder> list = getBOOrders();
			BigDecimal totalBetLimit =  detail.TotalBetLimit;
			Log.d("BO_TEST","isExceedTotalBetLimit(int Frequency, BigDecimal settingLot ) totalBetLimit = "+totalBetLimit);
			BigDecimal allBetcount = settingLot ;
			if(this.isBOTraderEnable()){
				//累加
				for(BOOrder boOrder : list){
					// Only orders that report isBOType1, match the detail's frequency and are
					// Waiting or Executed are summed.
					if(boOrder.isBOType1() &&   detail.Frequency == boOrder.BOFrequency  &&   (boOrder.BOPhase == BOOrderPhase.Waiting || boOrder.BOPhase == BOOrderPhase.Executed ) ){
						allBetcount = allBetcount.add(boOrder.Lot);
					}
				}
				Log.d("BO_TEST","isExceedTotalBetLimit(int Frequency, BigDecimal settingLot ) allBetcount = "+allBetcount);
				//比较
				if(allBetcount.compareTo(totalBetLimit) > 0  ){
					result = true;
				}
			}
		}
		return result;
	}
	
	/**
	 * Created on the first update; its monitor also guards mQuotationList, so history stays empty
	 * and unlocked until then.
	 */
	private Quotation mQuotation=null;// 每次更新信息后需要拷贝给 唯一一个 全量价格对象
	private LinkedList<Quotation> mQuotationList = new LinkedList<Quotation>();// 图表显示使用
	private boolean isQuotationBlock =false;//行情是否暂停刷新
	private ArrayList<Quotation> mBlockingList = new ArrayList<Quotation>();//行情暂停时 阻塞的行情信息列表
	/**
	 * Copies the history under the snapshot's lock, giving callers a list they can iterate while
	 * updates continue.
	 */
	public ArrayList<Quotation> getQuotationList() {
		ArrayList<Quotation> list = new ArrayList<Quotation>();
		if(mQuotation!=null){
		synchronized (mQuotation) {
			for(int i=0;i<mQuotationList.size();i++){
				list.add(i, mQuotationList.get(i));
			}
		}
		}	
		return list;
	}
	
	public InstrumentPriceStatus PriceStatus = InstrumentPriceStatus.OK;

	public InstrumentPriceStatus getPriceStatus() {
		return PriceStatus;
	}
	@SuppressLint("NewApi")
	public void updateQuotation(Quotation quotation){
			// The first quotation is copied in full; later ones are merged through updateFrom into
			// the same object.
			if (mQuotation == null) {
				mQuotation = new Quotation();
				mQuotation.copyFrom(quotation);
			} else {
				mQuotation.updateFrom(quotation);
			}

			synchronized (mQuotation) {
				// History length follows the account's price-row setting; 0 or less stops new
				// entries. E.g. with 50, the 51st quotation evicts the oldest.
				int pricerow = this.getAccount().getSettings().getPriceRow();
				if (pricerow > 0) {
					mQuotationList.addLast(Quotation.GetCopy(quotation));
					if (mQuotationList.size() > pricerow) {
						mQuotationList.pollFirst(); // 移除首位数据
					}
				}
			}
			// Copies are buffered only while blocking is on; the buffer is changed under this
			// instance's monitor.
			if(isQuotationBlock){
				synchronized (this) {
					mBlockingList.add(Quotation.GetCopy(quotation));
				}
			}
	}
	/**
	 * Seconds after each session start during which isTradingTime reports false.
	 */
	public int FirstOrderTime =0;
	public int getFirstOrderTime(){
		return FirstOrderTime;
	}

	/**
	 * Filled from the BeginTime node; together with EndTIme it bounds isOutBeginEndTime.
	 */
	public Date BiginTime = null;
	public Date EndTIme = null;

	public InstrumentFeeSetting getFeeSetting() {
		return FeeSetting;
	}
	public String getDescription() {
		return Description;
	}
	/**
	 * Set to the marker fileCache once an icon node is parsed; the image itself lives in the cache
	 * file.
	 */
	public String InstrumentIcon =null;
	/**
	 * 图标头像
	 * @return
     */
	public String getInstrumentIcon() {
		return InstrumentIcon;
	}

	private UUID instrumentIconCacheFileID =null;
	private Bitmap mInstrumentIconBitmap = null;

	/**
	 * Memoises the decoded bitmap; after recycleIcon the next call decodes it again from the cache
	 * id. It returns null when no icon was saved.
	 */
	public Bitmap getOrCreateIconBitmap(){
		if (mInstrumentIconBitmap!=null)
			return mInstrumentIconBitmap;
		if (instrumentIconCacheFileID!=null){
			mInstrumentIconBitmap = this.createInstrumentIconBitmap(instrumentIconCacheFileID);
			return mInstrumentIconBitmap;
		} else {
			return null;
		}
	}

	public void recycleIcon(){
		if (mInstrumentIconBitmap!=null){
			mInstrumentIconBitmap.recycle();
			mInstrumentIconBitmap = null;
		}

	}

	/**
	 * Looks first in the shared bitmap cache keyed by the cache id, then decodes the file named id
	 * plus .icontmp in the app cache directory and stores the result back. Failures are logged and
	 * give null.
	 */
	private Bitmap createInstrumentIconBitmap(UUID iconCacheFileID) {
		Bitmap ret = null;
		try {
			if (!UUIDHelper.isNullOrEmpty(iconCacheFileID)) {

				ret = MyTheme.mDrawables.getBitmapCache(instrumentIconCacheFileID.toString());

				if (ret == null || ret.isRecycled()) {
					File file = new File(TraderApplication.getTrader()
							.getAppContext().getCacheDir(), iconCacheFileID.toString()
							+ ".icontmp");
					FileInputStream fileStream = new FileInputStream(file);
					try {
						// 按文件大小计算采样率
						int inSampleSize = fileStream.available() / 32000;
						inSampleSize = inSampleSize > 1 ? inSampleSize : 1;
						ret = MyDrawable.getBitmapFromByte(fileStream, inSampleSize);
					} finally {
						fileStream.close();
					}
					MyTheme.mDrawables.putBitmap2Cache(instrumentIconCacheFileID.toString(), ret);
				}
			}
		} catch (Exception e) {

			Log.e("getInstrumentIconByteArray", "getIconCache", e);
		}
		return ret;
	}

	/**
	 * Null text gives null and text shorter than 20 characters gives UUIDHelper.Empty. Otherwise
	 * the text is base64-decoded, zlib-decompressed and written under the instrument Id, or under
	 * a random UUID when the Id is missing. Any failure gives null.
	 */
	private UUID saveInstrumentIcon2CacheFile(UUID instrumentID , String base64IconZipString) {
		UUID ret;
		if (base64IconZipString == null)
			return null;
		// This check also keeps the substring(0, 20) in the log below within range.
		if (base64IconZipString.length() < 20)
			return UUIDHelper.Empty;
		// 保存到缓存文件
		try {
			Log.d("getInstrumentIconByteArray",
					"iconString(0-20) = "
							+ base64IconZipString.substring(0, 20));
			// If the Id node has not been parsed before the icon node, the file gets a random
			// name, so node order in the XML affects the file name.
			if(UUIDHelper.isNullOrEmpty(instrumentID))
				ret = UUID.randomUUID();
			else ret = instrumentID;
			byte[] enBytes = MyStringHelper.decodeBase64(base64IconZipString);
			byte[] deBytes = ZlibHelper.Decompress(enBytes);
			File file = new File(TraderApplication.getTrader().getAppContext()
					.getCacheDir(), ret.toString() + ".icontmp");
			FileOutputStream fileOutputStream = new FileOutputStream(file);
			try {
				fileOutputStream.write(deBytes, 0, deBytes.length);
				fileOutputStream.flush();
			} finally {
				fileOutputStream.close();
			}
			Log.d("getInstrumentIconByteArray",
					"file = " + file.getPath()
							+ " file.lastModified = " + file.lastModified());
			Log.d("getInstrumentIconByteArray",
					"id = " + ret);
		} catch (Exception e) {
			Log.e("getInstrumentIconByteArray", "setIconCache", e);
			ret = null;
		}
		return ret;
	}

	public boolean isQuotationBlock() {
		// The flag is read and written under this instance's monitor, the same lock used for
		// mBlockingList.
		synchronized (this) {
			return isQuotationBlock;
		}
	}

	public void setQuotationBlock(boolean isQuotationBlock) {
		synchronized (this) {
			this.isQuotationBlock = isQuotationBlock;
		}
	}
	/**
	 * 清除阻塞在行情列表中的行情
	 * */
	public void clearQuotationBlock(){
		synchronized(this){
			// Clears only once blocking is off, so setQuotationBlock(false) has to come first or
			// the buffer is kept.
			if(!isQuotationBlock){
				if(mBlockingList.size()>0){
					mBlockingList.clear();
				}
			}
		}
	}
	public  ArrayList<Quotation> getBlockingList(){
		// Returns the live buffer, not a copy; updateQuotation and clearQuotationBlock change it
		// under this instance's monitor.
		return mBlockingList;
	}
	public String getUnitLotString(){
		// Null unless the account shows weight only and a unit text is set.
		return (this.getAccount().getSettings().ShowWeightOnly&&!MyStringHelper.isNullOrEmpty(this.getUnit()))?this.getUnit():null;
	}

	public int getSequenceForQuotation() {
		return SequenceForQuotation;
	}

	public int RearPrice=0;

	public int getRearPrice() {
		return RearPrice;
	}

	public int CounterPartyId=0;

	public int getCounterPartyId() {
		return CounterPartyId;
	}

	public InstrumentMarket.CounterParty getCounterParty() {
		// Resolved from the account on each call by the integer CounterPartyId.
		InstrumentMarket.CounterParty counterParty = this.getAccount().getCounterParty(CounterPartyId);
		return counterParty;
	}


	public Date OfficialFixingDate = null;
	public Date getOfficialFixingDate(){
		return OfficialFixingDate;
	}
	public boolean isOfficialFixingEnable(){
		// The fixing feature counts as enabled just when a date was parsed; an empty node sets it
		// back to null.
		return OfficialFixingDate != null;
	}
	public static String GetOfficialFixingDateStr(Date date){
		// A null date gives an empty string, otherwise a yyyy-MM-dd text.
		return date==null?"":TimeHelper.getTimeString(date,"yyyy-MM-dd");
	}
	public String getOfficialFixingDateString(){
		return GetOfficialFixingDateStr(OfficialFixingDate);
	}
	/**
	 * xml 内容解析
	 */
	@Override
	public boolean setValue(Node item) {
		// Matching mixes exact, case-insensitive and substring checks; the contains branches for
		// FIFO and FirstOrderTime accept any node name containing those words, and the first
		// matching branch wins.
		boolean ret=true;
		String nodeName=item.getNodeName();
		if(nodeName.equals("Id")){
			Id=MyDom.parseUUID(item);
		}else if(nodeName.equals("AllowedNewTradeSides")){
			AllowedNewTradeSides=MyDom.getString(item);
		}else if(nodeName.equals("AllowedPhysicalTradeSides")){
			AllowedPhysicalTradeSides=MyDom.getString(item);
		}else if(nodeName.equals("AllowedPaymentForms")){
			AllowedPaymentForms=MyDom.getString(item);
		}else if(nodeName.equals("CanPlacePendingOrderAtAnyTime")){
			this.CanPlacePendingOrderAtAnyTime=MyDom.parseBool(item);
		}else if(nodeName.equals("Category")){
			this.Category=MyDom.parseEnumsType(item,InstrumentCategory.class);
		}else if(nodeName.equals("Description")){
			this.Description=MyDom.getString(item);
		}else if(nodeName.equals("DQMaxMove")){
			this.DQMaxMove=MyDom.parseInteger(item);
		}else if(nodeName.equals("ContractSize")){
			this.ContractSize=MyDom.parseBigDecimal(item);
		}else if(nodeName.equals("IsNormal")){
			this.IsNormal=MyDom.parseBool(item);
		}else if(nodeName.equals("IsActive")){
			this.IsActive=MyDom.parseBool(item);
		}else if(nodeName.equals("IsSinglePrice")){
			this.IsSinglePrice=MyDom.parseBool(item);
		}else if(nodeName.equals("TradePLFormula")){
			this.TradePLFormula=MyDom.parseInteger(item);
		}else if(nodeName.equals("PriceDecimals")){
			this.PriceDecimals=MyDom.parseInteger(item);
		}else if(nodeName.equals("Sequence")){
			this.Sequence=MyDom.parseInteger(item);
		}else if(nodeName.equalsIgnoreCase("SequenceForQuotation")){
			this.SequenceForQuotation=MyDom.parseInteger(item);
		}else if(nodeName.equals("SpotTradeConfirmTimeOut")){
			this.TradeConfirmTimeOut=MyDom.parseInteger(item);
		}else if(nodeName.equals("QuoteLot")){
			this.QuoteLot=MyDom.parseBigDecimal(item);
		}else if(nodeName.equals("QuoteTimeout")){
			this.QuoteTimeout=MyDom.parseInteger(item);
		}else if(nodeName.equals("InterestRateBuy")){
			this.InterestRateBuy=MyDom.getString(item);
		}else if(nodeName.equals("InterestRateSell")){
			this.InterestRateSell=MyDom.getString(item);
		}else if(nodeName.equals("PlacingTypes")){
			// A nulled list is recreated before parsing; the enum entries are read from children
			// named PlacingType.
			if(PlacingTypes==null)PlacingTypes=new ArrayList<PlacingType>();
			MyDom.parseEnumList(PlacingTypes,item,PlacingType.class,"PlacingType");
		}else if(nodeName.equals("TradingTimes")){
			if(TradingTimes==null)TradingTimes=new ArrayList<TradingTime>();
			// A blank TradingTime is handed to parseValuesToList as the template for the session
			// entries.
			TradingTime bCmpMessage = new TradingTime();
			MyDom.parseValuesToList(item, TradingTimes, bCmpMessage, "TradingTime");
		}else if(nodeName.equals("PendingOrderExpireTypes")){
			if(PendingOrderExpireTypes==null)PendingOrderExpireTypes=new ArrayList<ExpireType>();
			MyDom.parseEnumList(PendingOrderExpireTypes,item,ExpireType.class,"PendingOrderExpireType");
		}else if(nodeName.equals("MaxDQLot")){
			this.MaxDQLot=MyDom.parseBigDecimal(item);
		}else if(nodeName.equals("MaxOtherLot")){
			this.MaxOtherLot=MyDom.parseBigDecimal(item);
		}else if(nodeName.equals("SpotTradeOpenLotSettings")){
			// Each lot setting object is created once and then reused, so a later node parses into
			// the existing instance.
			if(SpotTradeOpenLotSettings==null)SpotTradeOpenLotSettings=new LotSetting();
			SpotTradeOpenLotSettings.parserXml(item);
		}else if(nodeName.equals("SpotTradeCloseLotSettings")){
			if(SpotTradeCloseLotSettings==null)SpotTradeCloseLotSettings=new LotSetting();
			SpotTradeCloseLotSettings.parserXml(item);
		}else if(nodeName.equals("LimitStopOpenLotSettings")){
			if(LimitStopOpenLotSettings==null)LimitStopOpenLotSettings=new LotSetting();
			LimitStopOpenLotSettings.parserXml(item);
		}else if(nodeName.equals("LimitStopCloseLotSettings")){
			if(LimitStopCloseLotSettings==null)LimitStopCloseLotSettings=new LotSetting();
			LimitStopCloseLotSettings.parserXml(item);
		}else if(nodeName.equals("PriceSettings")){
			if(PriceSettings==null)PriceSettings=new PriceSetting();
			PriceSettings.parserXml(item);
		}else if(nodeName.equals("CurrencyId")){
			this.CurrencyId=MyDom.parseUUID(item);
		}else if(nodeName.equals("MarginSetting")){
			if(MarginSetting==null)MarginSetting=new InstrumentMarginSetting();
			MarginSetting.parserXml(item);
		}else if(nodeName.equals("FeeSetting")){
			if(FeeSetting==null)FeeSetting=new InstrumentFeeSetting();
			FeeSetting.parserXml(item);
		}else if(nodeName.equalsIgnoreCase("QuotePolicyId")){
			this.QuotePolicyId=MyDom.parseUUID(item);
		}else if(nodeName.equalsIgnoreCase("InstalmentSettings")){
			if(InstalmentSettings==null)InstalmentSettings=new InstalmentSetting();
			InstalmentSettings.parserXml(item);
		}else if(nodeName.equalsIgnoreCase("PaymentDiscountSettings")){// 支付和折扣
			// An empty node clears the setting; otherwise the existing object is reused or created
			// and filled.
			if(MyDom.IsNull(item)){
				this.PaymentDiscountSettings=null;
			}else{
			if(PaymentDiscountSettings==null)PaymentDiscountSettings=new PaymentDiscountSetting();
			PaymentDiscountSettings.parserXml(item);
			}
		}else if(nodeName.equalsIgnoreCase("DiscountOfOdd")){
			this.DiscountOfOdd=MyDom.parseBigDecimal(item);
		}else if(nodeName.equalsIgnoreCase("ValueDiscountAsMargin")){
			this.ValueDiscountAsMargin=MyDom.parseBigDecimal(item);
		}else if(nodeName.equalsIgnoreCase("PartPaidPhysicalNecessary")){//定金
			this.PartPaidPhysicalNecessary=MyDom.parseBigDecimal(item);
		}else if(nodeName.equalsIgnoreCase("ShortSellDownPayment")){//沽空保證金
			this.ShortSellDownPayment = MyDom.parseBigDecimal(item);
		}else if(nodeName.equalsIgnoreCase("PhysicalLotDecimal")){
			this.PhysicalLotDecimal = MyDom.parseInteger(item);
		}else if(nodeName.equalsIgnoreCase("DeliverySpecifications")){
			if(MyDom.IsNull(item)){
				DeliverySpecifications=null;
			}else{
				if(DeliverySpecifications==null)DeliverySpecifications=new DeliverySpecification();
				try {
					// Parse errors here are only printed, which can leave the specification partly
					// filled.
					DeliverySpecifications.parserXml(item);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}else if(nodeName.equalsIgnoreCase("InstrumentUnitId")){
			this.InstrumentUnitId=MyDom.getString(item);
		}else if(nodeName.equalsIgnoreCase("Unit")){
			this.Unit=MyDom.getString(item);
		}else if(nodeName.equalsIgnoreCase("UnitWeight")){//Weight
			int iUnitWeight = MyDom.parseInteger(item);
			// Only a non-negative integer replaces the weight.
			if(iUnitWeight >=0){
				this.UnitWeight = new BigDecimal(iUnitWeight);
			}
		}else if(nodeName.equalsIgnoreCase("DeliveryPointGroupId")){
			this.DeliveryPointGroupId=MyDom.parseUUID(item);
		}else if(nodeName.equalsIgnoreCase("DeliveryChargeSettings")){// 供貨收費
			if (MyDom.IsNull(item)) {
				DeliveryChargeSettings = null;
			} else {
				if (DeliveryChargeSettings == null)
					DeliveryChargeSettings = new DeliveryCharge();
				DeliveryChargeSettings.parserXml(item);
			}
		}else if(nodeName.equalsIgnoreCase("BuyInterestValueDay")){// 购买利息起算天数
			this.BuyInterestValueDay=MyDom.parseInteger(item);
		}else if(nodeName.equalsIgnoreCase("SellInterestValueDay")){// 出售利息起算天数
			this.SellInterestValueDay=MyDom.parseInteger(item);
		}else if(nodeName.equalsIgnoreCase("PrepaymentInterestRateBuy")){// 提前付款利息率（买）
			this.PrepaymentInterestRateBuy = MyDom.parseBigDecimal(item);	
		}else if(nodeName.equalsIgnoreCase("PrepaymentInterestRateSell")){// 提前付款利息率（卖）
			this.PrepaymentInterestRateSell = MyDom.parseBigDecimal(item);
		}else if(nodeName.equalsIgnoreCase("CancelLmtVariation")){
			this.CancelLmtVariation = MyDom.parseInteger(item);
		}else if(nodeName.equalsIgnoreCase("PhysicalMinDeliveryQuantity")){
			this.PhysicalMinDeliveryQuantity = MyDom.parseBigDecimal(item);
		}else if(nodeName.equalsIgnoreCase("DeliveryTimeBeginDay")){
			this.DeliveryTimeBeginDay = MyDom.parseInteger(item);
		}else if(nodeName.equalsIgnoreCase("DeliveryTimeEndDay")){
			this.DeliveryTimeEndDay = MyDom.parseInteger(item);
		}else if(nodeName.equalsIgnoreCase("BOSettings")){
			if(MyDom.IsNull(item)){
				BOSettings = null;
			}else{
				if(BOSettings ==null){
					BOSettings = new BOSettings();
				}
				BOSettings.parserXml(item);
			}
		}else if(nodeName.contains("FIFO_DisableNewSpotTrade")){
			FIFO_DisableNewSpotTrade = MyDom.parseBool(item);
		}else if(nodeName.contains("FIFO_DisableNewLimitStop")){
			FIFO_DisableNewLimitStop = MyDom.parseBool(item);
		}else if(nodeName.equalsIgnoreCase("PriceStatus")){
			PriceStatus = MyDom.parseEnumsType(item,InstrumentPriceStatus.class);
		}else if (nodeName.contains("FirstOrderTime")){
			FirstOrderTime  = MyDom.parseInteger(item);
		}else if(nodeName.equalsIgnoreCase("BeginTime")){
			BiginTime = MyDom.parseDate(item);
		}else if(nodeName.equalsIgnoreCase("EndTIme")){
			EndTIme = MyDom.parseDate(item);
		}else if(nodeName.equalsIgnoreCase("InstrumentIcon")){
			// The marker is set before saving, so it reads fileCache even when saving fails and
			// the cache id is null.
			InstrumentIcon = "fileCache";
			String iconString = MyDom.getString(item);
			instrumentIconCacheFileID = saveInstrumentIcon2CacheFile(Id, iconString);
		}else if(nodeName.equalsIgnoreCase("CounterPartyId")){
			this.CounterPartyId = MyDom.parseInteger(item);
			// Tells the account that instrument state changed whenever a counterparty id arrives.
			this.getAccount().setInstrumentStateChange(true);
		}else if(nodeName.equalsIgnoreCase("OfficialFixingDate")){
			String dateOfficialFixingDate = MyDom.getString(item);
			// An empty or missing date string clears the fixing date instead of parsing.
			if(MyStringHelper.isNullOrEmpty(dateOfficialFixingDate))
				OfficialFixingDate = null;
			else
				OfficialFixingDate = MyDom.parseDate(dateOfficialFixingDate);
		} else
			ret=false;
		return ret;
	}
	@Override
	public void parserXml(Node node) {
		// Only delegates to BMessage; the node-by-node assignment happens in setValue above.
		super.parserXml(node);
		
	}
	

}
