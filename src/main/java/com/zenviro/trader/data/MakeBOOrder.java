/*
 * Holds the state of one binary-option order being built for an account and instrument: the chosen
 * BO setting detail, the bet amount, the bet direction bits, the settle time and the price
 * captured at submit check. The first constructor seeds this from saved customer defaults and the
 * instrument's default detail. It also gathers the account's waiting or executed BO orders into a
 * sorted result list. The second constructor rebuilds the state from an existing BOOrder so it can
 * be placed again. getCheckSubmitEnableErrorCode must run before submit, because it captures
 * setPrice and PriceTimestamp, which the later checks and onResult read. createPlacingOrder
 * records the new order id as the active one, and the lookup methods resolve that id against the
 * account's BO order map while holding a lock on the account.
 */
package com.zenviro.trader.data;

import android.content.Context;
import android.util.Log;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.TraderLog;
import com.zenviro.trader.com.result.ErrorCode;
import com.zenviro.trader.com.util.MyStringHelper;
import com.zenviro.trader.message.Account;
import com.zenviro.trader.message.BMessage;
import com.zenviro.trader.message.BOOrder;
import com.zenviro.trader.message.BOSettingDetail;
import com.zenviro.trader.message.CustomerSetting;
import com.zenviro.trader.message.Instrument;
import com.zenviro.trader.message.PlacingInstruction;
import com.zenviro.trader.message.PlacingOrder;
import com.zenviro.trader.message.Quotation;
import com.zenviro.trader.message.TraderEnums;
import com.zenviro.trader.util.TraderFunc;
import com.zenviro.trader.widget.ValueLimit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import nu.xom.Element;

public class MakeBOOrder extends BMessage
{
	public static final String  TAG = "MakeBOOrder";

	private Account mAccount;
	private BOSettingDetail mBOSettingDetail = null;//置確倍率
	/**
	 * Settle time picked for the order; null after init and after the rebuild constructor, and
	 * compared against the detail's newest expiration for non-instance options.
	 */
	private Date mBOSettleTime = null;
	private final ChartDataManager mChartData;

	private long mBOBetOption;//0=下注看跌 1=下注看漲 (bitwise)
	private BigDecimal mBetLot;//投資金額

	/**
	 * Bid captured by getCheckSubmitEnableErrorCode, or copied from the old order; it is the
	 * reference for the DQ price check and the failure message.
	 */
	private String setPrice;
	private Date PriceTimestamp;
	private Instrument mInstrument;

	 private boolean isRefreshedChartBOOrder = false; 

	 /**
	  * Set to true only by the rebuild constructor or setOldBO.
	  */
	 private boolean isOldBO = false;
	 
	private MakeOrder normalPalceNewOrder;

	
	
	public String getSetPrice() {
		return setPrice;
	}
	
		


	/**
	 * Returns 0 when submit may be enabled and -1 when there is no quotation, no setting detail,
	 * or a bet that is null or not above zero. The bid and timestamp are snapshotted whenever a
	 * quotation exists, even if a later check then returns -1.
	 */
	public int getCheckSubmitEnableErrorCode()
	{
		int res = 0;
		Quotation q = mInstrument.getQuotation();
		if(q==null)
		{
			res = -1;
		}
		else
		{
			this.setPrice =q.Bid;//獲取設定價格
			PriceTimestamp = q.Timestamp;
			if(mBOSettingDetail==null)
			{
				res = -1;
			}
			else if(mBetLot==null || mBetLot.compareTo(BigDecimal.ZERO)<=0)
			{
				res = -1;
			}
		}
		return res;
	}

	/**
	 * Returns the first failing limit message, or null. The checks run in this order: the detail's
	 * max order count, the instrument-wide max order count, the detail's total bet limit, then the
	 * instrument-wide total bet limit. mBOSettingDetail must be non-null, since its fields are
	 * read directly.
	 */
	public String getSubmitErrorCode(Context context)
	{
		String errBOMsg = null;
		BOSettingDetail detail = mBOSettingDetail;//獲取投資設定
		
		Log.d("BO_TEST","String getSubmitErrorCode(Context context)");
		Log.d("BO_TEST","detail Frequency = "+detail.Frequency);
		Log.d("BO_TEST","detail MaxOrderCount = "+detail.MaxOrderCount);		
		Log.d("BO_TEST","detail TotalBetLimit = "+detail.TotalBetLimit);
		if(getInstrument().isExceedMaxOrderCount(detail)){
			errBOMsg = String.format(context.getString(R.string.BOOrder_ExceedMaxOrderCount),//BO之阴阳单未实现数目超过打单上限
					detail.MaxOrderCount);
		}else if(getInstrument().isExceedMaxOrderCount()){
			errBOMsg = String.format(context.getString(R.string.BOOrder_ExceedMaxOrderCount),//BO之阴阳单未实现数目超过打单上限
					getInstrument().getBOSettings().MaxOrderCount);
		}else if(getInstrument().isExceedTotalBetLimit(detail,mBetLot)){
			errBOMsg = String.format(context.getString(R.string.BOOrder_ExceedTotalBetLimit), //BO未实现投注, 超过BO之投注上限支持的金额
					detail.TotalBetLimit);
		}else if(getInstrument().isExceedTotalBetLimit(mBetLot)){
			errBOMsg = String.format(context.getString(R.string.BOOrder_ExceedTotalBetLimit), //BO未实现投注, 超过BO之投注上限支持的金额
					getInstrument().getBOSettings().TotalBetLimit);	
		}
		// non-instance options: check whether the chosen settle time has already passed
        if (mBOSettingDetail.Option != TraderEnums.BOOption.Instance) {
			Date newestBOTime = mBOSettingDetail.getNewExpirationTime();
			if (newestBOTime != null) {
				// Date.after throws on a null argument, so a non-instance option needs a settle
				// time set first; an expired time replaces any limit message chosen above.
				if (newestBOTime.after(mBOSettleTime)) {
					errBOMsg = (String) context.getString(R.string.BOTimeExpired);
				}
			}
		}
		return errBOMsg;
	}

	public MakeBOOrder(Account account, Instrument instrument)
	{
		mAccount = account;
		mInstrument = instrument;

		mChartData = TraderApplication.getTrader().getTraderData().getChartDataManager();
		// Account and instrument must be assigned first, because init reads both.
		init();
	}

    //用於代處理未下單成功的阴阳成腳,重新下單
	public MakeBOOrder(BOOrder boOrder)
	{
		mAccount = boOrder.getAccount();
		mInstrument = boOrder.getInstrument();


		mChartData = TraderApplication.getTrader().getTraderData().getChartDataManager();
		// init is not called here, so the result list holds only this order and the settle time
		// stays null.
		isOldBO = true;

		mBOSettingDetail = boOrder.getBOSettingDetail();
		mBOBetOption = boOrder.BOBetOption;
		mBetLot = boOrder.getLot();
		setPrice = boOrder.getPrice();
		// Making the old order active lets getActiveBOOrder resolve it from the account map.
		mActiveBOOrderID = boOrder.getId();
		mBOOrderResultList.add(boOrder);
	}

	private void init()
	{
		
		CustomerSetting cs = getAccount().getSettings();

		{
			cs.getSavedInvestmentDefaultValue(mInstrument);
		}

		{
			// Clearing the detail here means the instrument's default detail is always loaded
			// next, before any saved override.
			mBOSettingDetail = null;
		}

		if(mBOSettingDetail==null)
		{
			mBOSettingDetail = mInstrument.getBOSettings().getDefaultDetail();//第一項為預設
		}

		mBOBetOption = 0;
        mBetLot = BigDecimal.ZERO;

		// vs[0] is converted to a BOOption, vs[1] is the second key to getBOSettingDetail and
		// vs[2] is the bet amount; a negative vs[0] keeps the defaults.
		BigDecimal[] vs = cs.getInvestmentDefaultValue(mInstrument.getId());
		if(vs[0].intValue()>=0)
        {
            mBOSettingDetail = mInstrument.getBOSettings().getBOSettingDetail(TraderEnums.getValueOf(TraderEnums.BOOption.class,vs[0].intValue()), vs[1].intValue());
            mBetLot = vs[2];
        }

		// A missing bet, or one outside [MinBet, MaxBet], falls back to the minimum default bet;
		// for example, min 10, max 1000 and a saved 5 gives the min default.
		if(mBetLot==null || (mBOSettingDetail.getMaxBet().compareTo(mBetLot) < 0) || (mBOSettingDetail.getMinBet().compareTo(mBetLot) > 0))
		{
			mBetLot = mBOSettingDetail.getMinDefaultBet();//默認投資金
		}
		// Snaps the amount to the detail's step grid through a ValueLimit built from min, max and
		// step.
		mBetLot = getValueLimitOfAmount().getEffectiveStepValue(mBetLot);

        mBOSettleTime = null;


		// for existing bo orders hit price buttons
        mBOOrderResultList.clear();
		// Each order goes through addBOResultOrder, which skips duplicates and re-sorts the list
		// after each insert.
		for(BOOrder bo: mAccount.getBOOrders().values())
		{
			if(bo.getBOPhase() == TraderEnums.BOOrderPhase.Waiting || bo.getBOPhase() == TraderEnums.BOOrderPhase.Executed)
            {
                addBOResultOrder(bo);
            }
		}

        mActiveBOOrderID = null;
        // Scanning backward picks the last order for this instrument in comparator order as the
        // active one; the active id stays null if there is none.
        for(int i=mBOOrderResultList.size()-1; i>=0; i--)
        {
            if(mBOOrderResultList.get(i).getInstrumentId().equals(mInstrument.Id))//確定優先單
            {
                mActiveBOOrderID = mBOOrderResultList.get(i).getId();
				break;
            }
        }
		isRefreshedChartBOOrder = false;
	}



	/**
	 * Fixed at 1, so getBOTypeString reads only bit 0 of the bet option.
	 */
	private int getHitCount()
	{
		return 1;
	}
	
	public Instrument getInstrument()
	{
		return mInstrument;
	}

	public void setInstrument(Instrument instrument)
	{
		mInstrument = instrument;
	}

	public void onInstrumentChange(Instrument instrument){
		// re-initialize only when a different instrument is selected
		if(!this.mInstrument.getId().equals(instrument.getId())){


			mInstrument = instrument;

			init();
		}
	}

	public BOSettingDetail getBOSettingDetail()
	{
		return mBOSettingDetail;
	}

	public void setBOSettleTime(Date t)
	{
		mBOSettleTime = t;
	}

	public String getExpirationTimeSetting()
	{
		return BOSettingDetail.getBOTimeString(mBOSettingDetail.Option, mBOSettingDetail.Frequency, mBOSettleTime);
	}

	/**
	 * The detail is assigned before getValueLimitOfAmount runs, so the step snap uses the new
	 * limits. An amount inside the inclusive [min, max] is kept and snapped; otherwise it becomes
	 * the new detail's min default bet.
	 */
	public void setBOSettingDetail(BOSettingDetail detail)
	{
		mBOSettingDetail = detail;

		if(mBetLot!=null && (mBetLot.compareTo(detail.getMaxBet()) <= 0) && (mBetLot.compareTo(detail.getMinBet()) >= 0))
		{
			mBetLot = getValueLimitOfAmount().getEffectiveStepValue(mBetLot);
		}
		else
		{
			mBetLot = detail.getMinDefaultBet();//預設最小投資金
		}
	}

	@Override
	public Account getAccount()
	{
		// Falls back lazily to the application's current account when none was given.
		if(mAccount==null)
		{
			mAccount = TraderApplication.getTrader().getAccount();
		}
		return mAccount;
	}

	/**
	 * Always an open buy with an invalid trade option and an empty set price; the direction
	 * travels only in BOBetOption. The random id becomes the active id, so onResult and
	 * getActiveBOOrder refer to this order.
	 */
	public PlacingOrder createPlacingOrder()
	{
		PlacingOrder order = new PlacingOrder();
		order.Id = UUID.randomUUID();
		order.Lot = mBetLot;
		order.IsOpen = true;
		order.IsBuy = true;
		order.TradeOption = TraderEnums.TradeOptionType.Invalid;
		order.SetPrice = "";
		order.BOBetTypeId = mBOSettingDetail.getBOBetTypeId();
		order.BOFrequency = mBOSettingDetail.getFrequency();
		order.BOOdds = mBOSettingDetail.getOdds();

		order.BOBetOption = mBOBetOption;
		order.BOSettleTime = mBOSettleTime;

		mActiveBOOrderID = order.Id;
		return order;
	}

	public long getBOBetOption(){
		return mBOBetOption;
	}

	public void setBOBetOption(long bOBetOption){
		mBOBetOption = bOBetOption;
	}

	

	/**
	 * Returns null when no detail is set, and callers dereference the result, so a detail is a
	 * precondition. The current value is the bet, or MinBet when the bet is null.
	 */
	public ValueLimit getValueLimitOfAmount()
	{
        ValueLimit vl = null;

        getInstrument().getBOSettings();


        if(mBOSettingDetail!=null)
        {
            BigDecimal b = mBetLot==null?mBOSettingDetail.MinBet:mBetLot;
            vl = new ValueLimit(b, mBOSettingDetail.MaxBet, mBOSettingDetail.MinBet, mBOSettingDetail.StepBet);
            vl.setDecimalLen(mBOSettingDetail.getDecimal());
        }
		
		return vl;
	}

	public BigDecimal getBetLot()
	{
		return mBetLot;
	}
	 
	public void setLot(BigDecimal lot)
	{
		mBetLot = lot;	
	}

	public Date getPriceTimestamp()
	{
		return PriceTimestamp;
	}

	/**
	 * Ordering used by addBOResultOrder to keep the result list sorted.
	 */
	private Comparator<BOOrder> __BOOrderComparator = BOOrder.GetBOOrderComparator();

	/**
	 * Only exactly 0 or 1 map to a label; any other bit pattern gives an empty string.
	 */
	public String getBOBetOptionString(){
		return (mBOBetOption == 1)? TraderFunc.getResString(R.string.Bullish): 
			   (mBOBetOption == 0)? TraderFunc.getResString(R.string.Bearish):"";
	}
	private UUID mActiveBOOrderID;
	public void setActiveBOOrder(BOOrder order)
	{
		// Shares the account lock with getActiveBOOrder and getPlacedBOOrder; passing null clears
		// the active order.
		synchronized (mAccount)
		{
			if(order==null) {	mActiveBOOrderID = null; }
			else
			{
				mActiveBOOrderID = order.getId();
			}
		}
	}
	public BOOrder getActiveBOOrder(){
		synchronized (mAccount)
		{
			// Gives null when no id is active or when the account no longer holds that id.
			return mActiveBOOrderID!=null && mAccount.getBOOrders().containsKey(mActiveBOOrderID)?mAccount.getBOOrders().get(mActiveBOOrderID):null;
		}
	}

	// 已下單成功後: 找到自己下符的一腳單
	public BOOrder getPlacedBOOrder(PlacingInstruction pi)
	{
		synchronized (mAccount)
		{
			// Only the first placing order of the instruction is looked up.
			PlacingOrder po = pi.PlaceOrders.get(0);
			return po!=null && mAccount.getBOOrders().containsKey(po.getId())?mAccount.getBOOrders().get(po.getId()):null;
		}
	}
	

	private List<BOOrder> mBOOrderResultList = new ArrayList<BOOrder>();
	public void addBOResultOrder(BOOrder order)
	{
		if(!mBOOrderResultList.contains(order))
		{
			// Inserts at the front, then sorts, so the final position comes from the comparator;
			// contains uses equals to detect duplicates.
			mBOOrderResultList.add(0, order);
			Collections.sort(mBOOrderResultList, __BOOrderComparator);
		}
	}
	
	public void removeBOResultOrder(BOOrder order)
	{
		if(mBOOrderResultList.contains(order))
		{
			mBOOrderResultList.remove(order);
		}
	}
	
	
	public List<BOOrder> getBOResultOrders()
	{
		// Returns the live list, so a caller's changes alter this object's results.
		return mBOOrderResultList;
	}

	public MakeOrder getNormalPalceNewOrder() {
		return normalPalceNewOrder;
	}

	public void setNormalPalceNewOrder(MakeOrder normalPalceNewOrder) {
		this.normalPalceNewOrder = normalPalceNewOrder;
	}

	public ChartDataManager getChartDataManager()
	{
		return mChartData;
	}
	
	public ChartDataHolder getChartData()
	{
		return mChartData.getChartDataHolder();
	}

	public boolean isRefreshedChartBOOrder() {
		return isRefreshedChartBOOrder;
	}

	public void setRefreshedChartBOOrder(boolean isRefreshedChartBOOrder) {
		this.isRefreshedChartBOOrder = isRefreshedChartBOOrder;
		Log.d("setBoData","this.isRefreshedChartBOOrder " +isRefreshedChartBOOrder);
	}

	public boolean isOldBO() {
		return isOldBO;
	}

	
	public void setOldBO(boolean isOldBO) {
		this.isOldBO = isOldBO;
	}
	
	private PlacingInstruction mPlacingInstruction;
	public PlacingInstruction createPlacingInstruction() {
		// Replaces any earlier instruction; onResult reads the error code from this one.
		mPlacingInstruction = new PlacingInstruction();
		mPlacingInstruction.setPlace(this);
		return mPlacingInstruction;
	}
	public PlacingInstruction getPlacingInstruction() {
		return mPlacingInstruction;
	}
	public void setPlacingInstruction(PlacingInstruction pi) {
		mPlacingInstruction = pi;
	}

	/**
	 * Returns an empty string on success. On failure it formats BOOrder_Failed with the account
	 * code, instrument description, captured price, direction text and the server message for the
	 * active id, then clears the active id. Any exception is logged and the empty string is
	 * returned.
	 */
	public String onResult(boolean isSuccess){
		String OnResult="";

		if(!isSuccess){//失败,显示一腳单失败資訊
			try {
				String formatString = null;
				formatString = TraderFunc.getResString(R.string.BOOrder_Failed);
				String accCode = getAccount().Code;
				String insCode = getInstrument().Description;
				String pirce = this.setPrice;
				String boType = getBOTypeString();
				String apiMsg = "";
				if(mPlacingInstruction != null && mPlacingInstruction.getResultErrorCode() != null) {
					ErrorCode crrorCode = mPlacingInstruction.getResultErrorCode();
					if(!crrorCode.isResultOk()){
						apiMsg = mPlacingInstruction.getResultErrorCode().getResString(mActiveBOOrderID);		
						apiMsg = apiMsg==null?"":apiMsg;
					}
				}
				OnResult = String.format(formatString, accCode ,insCode,pirce,boType,apiMsg);
				
				mActiveBOOrderID = null;
				
			}catch(Exception ex){
				Log.e(TAG,"onResult(boolean isSuccess)",ex);
			}
		}

		Log.e(TAG,OnResult);
		return OnResult;
	}
	public boolean getBOUpDown(int index){
		// Tests bit index of the bet option; for example, an option of 1 makes index 0 true,
		// meaning up.
		return ((getBOBetOption() & (1L << index)) >0);
	}
	
	private String getBOTypeString(){
		String str = "";

		for(int i=0; i<getHitCount(); i++)
	    {
	    	str += TraderFunc.getResString((getBOBetOption() & (1L << i))>0? R.string.BOOrderList_BOOptionUp:R.string.BOOrderList_BOOptionDown);
	    }
		return str ;
	}	
	public String getBetLotString(){
		return mBetLot.toString();
	}
	
	public String getCountDownString(){
		
		String str = "";
		if(getActiveBOOrder() != null){
			// Integer division truncates; for example, 12500 ms gives "12 S".
			str = getActiveBOOrder().getCountDownMillisInFuture()/1000 + " S";
		}
		return str ;
		
	}

	/**
	 * Builds three lines: the time setting label (the Instance label or the other option label),
	 * the amount and the direction.
	 */
	public String getSubmitConfirmMsg()
	{
		StringBuilder sb = new StringBuilder();

		TraderEnums.BOOption option = getBOSettingDetail().getBOOption();
		int res = option== TraderEnums.BOOption.Instance? R.string.BOOption0:R.string.BOOption1;
		sb.append(((String)TraderFunc.getResString(res))).append(" : ").append(getExpirationTimeSetting()).append("\n");//時間設定
		sb.append(((String)TraderFunc.getResString(R.string.Amount)));
		sb.append(" : ").append(mBetLot).append("\n");//投資金
		sb.append(((String)TraderFunc.getResString(R.string.BOOrderList_BOBetOption)));//看涨 看跌
		sb.append(" : ").append(getBOBetOptionString()).append("\n");

		return sb.toString();
	}

	
	public Quotation getShowQuotation(){
	 	return TraderApplication.getTrader().mTraderData.getAccount().getQuotationById(mInstrument.Id);
	}
	
	//movePrice must greater than settingPriceMove ( PriceSettings in Settings Instrument)
	public boolean isDQCancelByPriceChange()
	{
		// Returns true only when the price moved in the bet's favour by more than the accepted
		// variation in points. With an up bet, ref 1.20, new bid 1.25 and Denominator 100, the
		// distance is 5 points, which is true if the variation is 3. A move against the bet never
		// cancels, and a null quotation is logged and gives false.
		boolean res = false;
		try{
			if(!MyStringHelper.isNullOrEmpty(this.setPrice)){
				int d = getInstrument().PriceSettings.getAcceptDQVariation();
				Quotation q = this.getShowQuotation();
				BigDecimal refPrice = new BigDecimal(this.setPrice);
				BigDecimal newMarPrice = new BigDecimal(q.Bid);
    
				if((getBOUpDown(0) && refPrice.compareTo(newMarPrice)>0) ||
						(!getBOUpDown(0) && refPrice.compareTo(newMarPrice)<0)){
				}else{
					BigDecimal distance = refPrice.subtract(newMarPrice).abs();
					// Moved price
					if(distance.compareTo(BigDecimal.ZERO)>0){
						// intValue truncates fractional points; for example, 0.055 × 100 gives 5.
						int point = distance.multiply(new BigDecimal(mInstrument.PriceSettings.Denominator)).intValue();			
						if(point > d){
							res = true;
						}
					}
				}
			}			
		}catch(ArithmeticException ex){TraderLog.w(TAG, "MakeBOOrder.isDQCancelByPriceChange", ex);}
		catch(NullPointerException ex){TraderLog.e(TAG, "MakeBOOrder.isDQCancelByPriceChange", ex);}
		
		return res;
	}  // end: isDQCancelByPriceChange

	
	@Override
	public Element createElement() {
		return null;
	}
}
