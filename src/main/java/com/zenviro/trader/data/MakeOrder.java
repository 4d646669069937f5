/*
 * Holds the state of one order being built on the new-order screen: a CommitOrder, the Instrument
 * it targets and the Account taken from the global trader. The view controller drives it through
 * setters such as setOrderType, setIsBuy and onOpenCloseChanged, which cascade into
 * notifyLotNeedChanged and setDefaultLot to pick open or close and reset the lot. setVolumeOrPrice
 * supplies input ranges, and checkUserInput validates the order and fills its prices before
 * submission. getSubmitConfirmMsg and getLogInfo turn the same CommitOrder fields into text.
 * setContext must run before anything that shows a toast or reads a string resource, and
 * setViewContraller before resetPaymode or closeOrders.onOkClick.
 */
package com.zenviro.trader.data;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.Toast;

import com.zenviro.trader.R;
import com.zenviro.trader.Trader;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.TraderLog;
import com.zenviro.trader.TraderSetting;
import com.zenviro.trader.activity.NewOrderController;
import com.zenviro.trader.com.util.MyStringHelper;
import com.zenviro.trader.message.Account;
import com.zenviro.trader.message.CommitOrder;
import com.zenviro.trader.message.CustomerSetting;
import com.zenviro.trader.message.InstalmentPolicyDetail;
import com.zenviro.trader.message.InstalmentSetting;
import com.zenviro.trader.message.Instrument;
import com.zenviro.trader.message.LogInfo;
import com.zenviro.trader.message.LotSetting;
import com.zenviro.trader.message.OpenCloseRelation;
import com.zenviro.trader.message.OpenPosition;
import com.zenviro.trader.message.PlacingInstruction;
import com.zenviro.trader.message.PriceSettingHelper;
import com.zenviro.trader.message.Quotation;
import com.zenviro.trader.message.TraderEnums;
import com.zenviro.trader.util.DecimalHelper;
import com.zenviro.trader.util.TimeHelper;
import com.zenviro.trader.util.TraderFunc;
import com.zenviro.trader.widget.MyToast;
import com.zenviro.trader.widget.ValueLimit;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MakeOrder {
	
	/**
	 * Null until setViewContraller is called; closeOrders.onOkClick and resetPaymode dereference
	 * it.
	 */
	private NewOrderController mCtrller = null;
	
	public CommitOrder getCommitOrder() {
		return mCommitOrder;
	}
	private Instrument mInstrument;
	/**
	 * Created lazily by getTimeTypes. getExpireTimeTypeIndex and setExpireTime(int) read it
	 * directly, so getTimeTypes must have run before setExpireTime(int) is used.
	 */
	private InsExpireTime mTimeTypes;
	
	private Account mAccount;
	private CommitOrder mCommitOrder;
	private MakeBOOrder mMakeBOOrder;
	/**
	 * Unit label from the instrument, falling back to the short lot resource; appended after the
	 * lot in confirmation lines.
	 */
	private String mShortLotString;
	private Context mContext;
	
	
	/**
	 * Built lazily by getInstalmentInfo, and only for physical instruments.
	 */
	private InstalmentInfo instalmentInfo =null;
	/**
	 * Last ordinal passed to setOrderType. It starts at 0, so a first setOrderType(0) counts as no
	 * change and does nothing.
	 */
	private int mOrderStartType=0;
	private int orderState = 0;
	
	private PlacingInstruction mPlacingInstruction = null;
	public PlacingInstruction getPlacingInstruction(){
		return mPlacingInstruction;
	}
	public PlacingInstruction createPlacingInstruction(){
		return createPlacingInstruction(false);
	}
	/**
	 * Each call replaces the previous instruction, so getPlacingInstruction returns the one
	 * created last.
	 */
	public PlacingInstruction createPlacingInstruction(boolean isForBVI){
		mPlacingInstruction = new PlacingInstruction();
		mPlacingInstruction.setForCounterParty(isForBVI);
		return mPlacingInstruction;
	}
	
	
	// full adapter constants 
	public static final int ADAPTER_ACCOUNT = 0;
	public static final int ADAPTER_INSTRUMENT = 1;
	public static final int ADAPTER_TYPE = 2;
	
	// start type constants
	public final static int START_TYPE_QUOTESNEW = 1;
	public final static int START_TYPE_OPENPOSITION_LIMIT = 2;
	public final static int START_TYPE_WORKORDER_MODIFY = 3;
	
	/**
	 * These values match the codes returned by getLimitType (1 limit, 2 stop, 3 both) and the
	 * cases handled in checkLimitStopMaxLot.
	 */
	private final int TYPE_LIMIT = 1;
	private final int TYPE_STOP = 2;
	private final int TYPE_LIMITSTOP = 3;
	
	
	public final class OrderStartType{
		public final static int NORMAL_NEW = 1;
		public final static int NORMAL_CLOSE = 2;
		public final static int OPENLIST_CLOSE = 3;
		public final static int OPENORDER_CLOSE = 4;
	}
	
	public int flipperViewID = 0;
	public boolean isMainView = true;
	
	/**
	 * When the user confirms the close selection, the lot becomes the total close lot of the
	 * commit order and the view is redrawn.
	 */
	public final CloseOrders closeOrders = new CloseOrders(){
		@Override
		public void onOkClick(){
			setLot(mCommitOrder.getCloseLot());
			mCtrller.updateView();
		}
	};
	
	/**
	 * The CommitOrder must exist before initInstrument runs, because initInstrument writes the
	 * instrument id into it.
	 */
	public MakeOrder(Instrument instrument){
		mAccount = TraderApplication.getTrader().mTraderData.getAccount();
		
		
		mCommitOrder = new CommitOrder();
		
		initInstrument(instrument);
	}
	
	public void setContext(Context context){
		mContext = context;
	}
	
	public void setViewContraller(NewOrderController c){
		mCtrller = c;
	}
	public NewOrderController getContraller(){
		return mCtrller;
	}
	
	/**
	 * Looked up from the account on every call, so it returns the latest quotation rather than a
	 * cached copy.
	 */
	public Quotation getShowQuotation(){
		Quotation quotation = TraderApplication.getTrader().mTraderData.getAccount().getQuotationById(mInstrument.Id);
		return quotation;
	}
	
	public Instrument getInstrument(){
		return mInstrument;
	}
	
	private void initInstrument(Instrument instrument){
		mInstrument = instrument;
	
		mCommitOrder.InstrumentId = mInstrument.Id;
		
		closeOrders.prepare(this.getInstrument(), false);
		mAccount.getSettings().getSavedDefaultValueSetting(mInstrument);
		
		// The saved move is applied only inside 1..DQMaxMove. For example, a saved 5 with a
		// maximum of 3 leaves DQMoveSet at the CommitOrder's own default.
		int defDQMoveSet = mAccount.getSettings().getMoveDefaultValue(instrument.getId());
		if(defDQMoveSet > 0 && defDQMoveSet <= mInstrument.getDQMaxMove()){
			mCommitOrder.DQMoveSet = defDQMoveSet;
		}
		
		mShortLotString = instrument.getUnitLotString();
		if(MyStringHelper.isNullOrEmpty(mShortLotString))
			mShortLotString = TraderFunc.getResString(R.string.place_LotShortTitle);
		
		//BVI重新初始化
		BVIManager._Def.prepareForMakeBVIOrder(this);
	}
	

	/**
	 * The context argument is ignored and mContext is used instead. DQ orders get the market or
	 * spot label whatever isLimit is. Other orders get a limit or stop label, in its OCO form when
	 * isOCO is true.
	 */
	private String getOrderTypeString(Context context,boolean isLimit,boolean isOCO){
		String ret;
		if(isDQ()){
			ret = mContext.getString(isMarketDQ()? R.string.PlacingOrder_Market : R.string.OrderType_Spot);
		}else if(!isOCO){
			ret = mContext.getString(isLimit ? R.string.Limit : R.string.Stop);
		}else{
			ret = mContext.getString(isLimit ? R.string.LimitOfOCO : R.string.StopOfOCO);
		}
		return ret;
	}
	
	/**
	 * With no instrument every choice stays enabled. Otherwise the instrument's DQ-now flag or its
	 * limit/stop flag decides.
	 */
	public boolean getDQLimitEnable(boolean isDQ){
		if(getInstrument() == null)
			return true;
		
		if(isDQ)
			return mInstrument.getDQEnableNow();
		else
			return mInstrument.getLimitStopEnable();
	}
	
	/**
	 * Side restrictions apply only to opening orders; when closing, both sides stay enabled.
	 */
	public boolean getBuySellEnable(boolean isBuy){
		if(mInstrument == null)
			return true;
		
		if(getIsOpen())
			return mInstrument.getAllowedNewTradeSides(isBuy);
		else{
			return true;
		}
	}
	
	/**
	 * OCO is possible only for an LS order with both a limit and a stop price. After that the
	 * instrument's new-OCO or close-OCO flag decides, depending on whether the order opens.
	 */
	public boolean getOcoEnable(){
		CommitOrder order = getCommitOrder();
		if(order.mType == null || !order.mType.equals(TraderEnums.NewOrderType.LS) 
				|| order.setPriceLimit == null || order.setPriceStop == null){
			return false;
		}
		if(getInstrument().getNewOCOEnable() && getIsOpen())
			return true;
		else if(getInstrument().getCloseOCOEnable() && !getIsOpen())
			return true;
		else
			return false;
		
	}
	
	public InsExpireTime getTimeTypes(){
		if(mTimeTypes == null)
			mTimeTypes = new InsExpireTime(mInstrument);
		
		return mTimeTypes;
	}
	
	/**
	 * Has a side effect: for a market-DQ instrument, a null or SpotTrade placing type is rewritten
	 * to Market in the CommitOrder before it is returned. Other types are returned unchanged.
	 */
	public  TraderEnums.PlacingType getOrderType(){
		if(isMarketDQ() && (mCommitOrder.placingType == null 
						|| mCommitOrder.placingType == TraderEnums.PlacingType.SpotTrade)){
			mCommitOrder.placingType = TraderEnums.PlacingType.Market;
		}
		
		return mCommitOrder.placingType; 
	}
	
	/**
	 * Ordinal 0 selects DQ; any other value selects LS. mOrderStartType is updated before the type
	 * is switched, so a failure logged by the catch still leaves the new ordinal recorded.
	 */
	public void setOrderType(int ordinal){
		int previousState=mOrderStartType;
		try{
			if(previousState !=ordinal)
			{
			
				mOrderStartType=ordinal;
				if(ordinal == 0){
					mCommitOrder.mType = TraderEnums.NewOrderType.DQ;
					if(isMarketDQ()){
						mCommitOrder.placingType = TraderEnums.PlacingType.Market;
					}
					else{
						mCommitOrder.placingType = TraderEnums.PlacingType.SpotTrade;
						
						// Only spot (non-market) DQ gets the saved default move pips.
						setDefaultMp();
					}
				}else{
					mCommitOrder.mType = TraderEnums.NewOrderType.LS;
					mCommitOrder.placingType = TraderEnums.PlacingType.LimitStop;
					
					// Moving to LS drops any earlier limit, stop, OCO and if-done choices.
					reSetPriceSeting();
				}
				onOrderTypeChanged();
			}
		}catch(Exception ex){
			Log.e("NewOrder", "", ex);
		}
	}
	
	/**
	 * Chooses between open and close. It closes only when the customer's default option is
	 * CloseFirst and getIsCloseEnable allows closing; otherwise it opens.
	 */
	private void notifyLotNeedChanged(){
		if(mInstrument == null)
			return;
		
		boolean isCloseFirst = TraderApplication.getTrader().getSettings().getDefaultTraderOption() ==  CustomerSetting.DefaultTraderOption.CloseFirst;
		
		if(isCloseFirst && getIsCloseEnable()){
			onOpenCloseChanged(false);
		}else{
			onOpenCloseChanged(true);
		}

		// onOpenCloseChanged clears the close selection only when the state actually changes. This
		// clears it again when the order was already closing.
		if(!getIsOpen()){
			clearCloseLotSet();
		}
	}
	
	/**
	 * Compares with equals on mType, so mType must be set before any caller uses it.
	 */
	public boolean isDQ(){
		return mCommitOrder.mType.equals(TraderEnums.NewOrderType.DQ);
	}
	
	public boolean isDQShortCutEnable(){
		return isDQ() && mAccount.getSettings().getIsSpotTradeShortCut();
	}
	
	/**
	 * Linear search over the cached types. It returns 0 when there is no match or no cache, which
	 * is also the index of the first type.
	 */
	public int getExpireTimeTypeIndex(){
		if(mTimeTypes != null)
			for(int i=0 ;i<mTimeTypes.types.length; i++)
				if(mCommitOrder.expireType == mTimeTypes.types[i]){
					return i;
				}
		return 0;
	}
	
	/**
	 * The argument is an index into mTimeTypes.types and must be in range.
	 */
	public void setExpireTime(int witch){		
		mCommitOrder.expireType = mTimeTypes.types[witch];	
	}
	
	/**
	 * Giving an explicit end date always forces the GoodTillDate expire type.
	 */
	public void setExpireTime(Date date){		
		mCommitOrder.expireType = TraderEnums.ExpireType.GoodTillDate;	
		mCommitOrder.EndTime = date;
	}
	
	public Date getExpreEndTime(){		
		return mCommitOrder.EndTime;
	}

	/**
	 * IsBuy is stored before onBuySellChanged is called. Because that method compares against the
	 * stored value, its reset block is skipped on this path and only the chart refresh runs.
	 */
	public void setIsBuy(boolean isBuy){
		if(mCommitOrder == null)
			return;
		mCommitOrder.IsBuy = isBuy;
		onBuySellChanged(isBuy);
	}
	
	public InstalmentInfo getInstalmentInfo(){
		if(mInstrument.isPhysical()){
			// Rebuilt when missing, or when buying and the current info is empty. For non-physical
			// instruments the field is returned as is and may be null.
			if(instalmentInfo == null || (this.getIsBuy() && instalmentInfo.isEmpty())){
				initInstalmentInfo();
			}
		}
		return instalmentInfo;
	}
	
	public void initInstalmentInfo(){
		instalmentInfo = InstalmentInfo.getDefaultDInstalmentInfo(this);
	}
	
	public void updateInstalmentInfo(){
		if(mInstrument.isPhysical()){
			getInstalmentInfo().updateValue(this);
		}
	}
	
	/**
	 * Null clears the mode. AdvancePayment and Instalment each load their policy detail with its
	 * minimum down payment, the default instalment and recalculate types, and zero. FullAmount
	 * only sets the mode.
	 */
	public void setPaymentMode(TraderEnums.PaymentMode mode){
		if(mode == null){
			 getInstalmentInfo().setPaymentMode(null);
		}else{
			InstalmentInfo info = getInstalmentInfo();
			info.setPaymentMode(mode);
			if(mode == TraderEnums.PaymentMode.AdvancePayment){
					InstalmentSetting instalmentSettings = getInstrument().getInstalmentSettings();
					InstalmentPolicyDetail detail = instalmentSettings.getAdvancePaymentDetail();
					info.update(detail, detail.get_MinDownPayment(),instalmentSettings.getDefaultInstalmentType() , instalmentSettings.getDefaultRecalculateRateType(),BigDecimal.ZERO, mode);
					
						
			}
			else if(mode == TraderEnums.PaymentMode.Instalment){
					InstalmentSetting instalmentSettings = getInstrument().getInstalmentSettings();
					InstalmentPolicyDetail detail = instalmentSettings.getDefaultInstalmentPayDetails();
					info.update(detail, detail.get_MinDownPayment(), instalmentSettings.getDefaultInstalmentType(), instalmentSettings.getDefaultRecalculateRateType(),BigDecimal.ZERO, mode);
						
			
			}
			else if(mode == TraderEnums.PaymentMode.FullAmount){
			}
		}
	}
	
	/**
	 * For a buy, the first allowed form in the order Prepay, Instalment, then FullAmount is
	 * chosen, and the matching view holder is refreshed. For a sell, the payment mode is cleared.
	 */
	private void resetPaymode(){
		if(this.getIsBuy()){
			List<TraderEnums.PaymentForm> payments = getInstrument().getAllowedPayments();
			if(payments.contains(TraderEnums.PaymentForm.Prepay)){
				setPaymentMode(TraderEnums.PaymentMode.AdvancePayment);
				mCtrller.mViewHolder.getPrepayHolder().update();
			}else if(payments.contains(TraderEnums.PaymentForm.Instalment)){
				setPaymentMode(TraderEnums.PaymentMode.Instalment);
				mCtrller.mViewHolder.getInstallmentHolder().update();
			}else{
				setPaymentMode(TraderEnums.PaymentMode.FullAmount);
			}
		}
		else
		{
			setPaymentMode(null);	
				
		}
	}
	
	/**
	 * Resets run only when the side really changes: LS prices are cleared, open or close is chosen
	 * again, the lot is reset and, for physical instruments, the payment mode is reset. That order
	 * matters, because setDefaultLot depends on the open state chosen just before.
	 */
	public void onBuySellChanged(boolean newIsBuy){
		if(mCommitOrder.IsBuy != newIsBuy){
			mCommitOrder.IsBuy = newIsBuy;
			if(mCommitOrder.mType.equals(TraderEnums.NewOrderType.LS))
				reSetPriceSeting();
			
			notifyLotNeedChanged();
			
			setDefaultLot();
			if(getInstrument().isPhysical()){
				resetPaymode();
			}
		}
		
		// The chart's ask/bid display is refreshed on every call, even when the side did not
		// change.
		if(getContraller() !=null && getContraller().getPriceChart() != null){
			getContraller().getPriceChart().setRealTimeAskBid();
		}
	}
	
	/**
	 * Exceptions are printed and swallowed, so a failure leaves the lot as it was.
	 */
	public void onOrderTypeChanged(){
		try{
			notifyLotNeedChanged();
			setDefaultLot();
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	private void reSetPriceSeting(){
		mCommitOrder.setPriceLimit = null;
		mCommitOrder.setPriceStop = null;
		mCommitOrder.isOCOchecked = false;
		mCommitOrder.setIfDone(false);
	}
	
	/**
	 * Clears both the relations held by the CommitOrder and the list shown by closeOrders, so the
	 * two stay in step.
	 */
	private void clearCloseLotSet(){
		if(mCommitOrder.openCloseRelations != null){
			mCommitOrder.openCloseRelations.clear();
		}
		closeOrders.getListItems().clear();
	}
	
	public boolean getIsBuy(){ return mCommitOrder.IsBuy;}
	public boolean getIsOpen(){ return mCommitOrder.IsOpen;}
	public boolean getIsOCO(){ return mCommitOrder.isOCOchecked;}
	
	/**
	 * Picks one of four lot settings by DQ or LS and by open or close. When the style is not the
	 * default, it also overwrites SpotTradeOpenLotSettings.Default with the customer's saved
	 * default, whichever setting is returned.
	 */
	public LotSetting getLotSetting(){
		Instrument ins = getInstrument();
		LotSetting setting;
		if(mCommitOrder.mType.equals(TraderEnums.NewOrderType.DQ))
			setting =  getIsOpen() ? ins.SpotTradeOpenLotSettings :  ins.SpotTradeCloseLotSettings;
		else
			setting = getIsOpen() ? ins.LimitStopOpenLotSettings :  ins.LimitStopCloseLotSettings;
		if(!TraderSetting.IsDefaultStyle()){
			ins.SpotTradeOpenLotSettings.Default = mAccount.getSettings().getDefaultNewLot(mInstrument.getId(), isDQ());
		}
		return setting;
	}
	
	public void setVolumeOrPrice(NumberInputData data , int viewFlag){
		if(viewFlag == EDIT_LOT){
			Log.d("setVolumeEdit", "EDIT_LOT");
			LotSetting lotSetting = getLotSetting();
			ValueLimit setting = new ValueLimit(lotSetting.Default,lotSetting.Max,
					lotSetting.Min,lotSetting.Step);
			setting.setDefaultValue(getLot());
			setting.setDecimalLen(lotSetting.Decimals);
			data.setValueLimit(setting);
		}else if((viewFlag == EDIT_LIMIT) || (viewFlag == EDIT_STOP)){							
			// The limit or stop range comes from the current quote, the side and the current lot.
			// The price timestamp is recorded from the same quote.
			Quotation q = getShowQuotation();
			Instrument ins = getInstrument();
						
			mCommitOrder.setPriceTimestamp(q);
			PriceLimits priceLimit = PriceSettingHelper.getLimitStopPriceSettings(mAccount, ins,
					q, (viewFlag == EDIT_LIMIT), getIsBuy(), mCommitOrder.Lot);
			ValueLimit setting = new ValueLimit(priceLimit.defPrice,priceLimit.maxPrice,
					priceLimit.minPrice,priceLimit.Step);
			data.setValueLimit(setting);
			
			// The stored price is a string. When it is null, new BigDecimal throws, the catch
			// prints it, and the range's own default price stays in place.
			try{
				BigDecimal price = new BigDecimal(viewFlag == EDIT_LIMIT ? 
						mCommitOrder.setPriceLimit : mCommitOrder.setPriceStop);
					data.getValueLimit().setDefaultValue(price);
				
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}else if(viewFlag >= EDIT_LIMIT_IFDOWN){
			Account mAccount = this.mAccount;
			Instrument ins = getInstrument();
			PriceLimits setting;
			BigDecimal price = null;
			boolean isLimit = true;
			boolean isBuy = getIsBuy();
			
			// The offset from EDIT_LIMIT_IFDOWN selects the if-done leg: 0 and 1 use the limit
			// price as base, 2 and 3 the stop price, with even offsets as limit. For example,
			// viewFlag 5 gives offset 2, so a limit leg priced from the stop. That base price must
			// be set, because this branch has no catch.
			switch(viewFlag - EDIT_LIMIT_IFDOWN){
			case 0:	
				isLimit = true;
				price = new BigDecimal(getCommitOrder().setPriceLimit);
				break;
			case 1:		
				isLimit = false;
				price = new BigDecimal(getCommitOrder().setPriceLimit);
				break;
			case 2:		
				isLimit = true;
				price = new BigDecimal(getCommitOrder().setPriceStop);
				break;
			case 3:		
				isLimit = false;
				price = new BigDecimal(getCommitOrder().setPriceStop);
				break;
			}
				
				setting = PriceSettingHelper.getDonePriceSettings(mAccount, ins,price, isLimit, isBuy);
			
			data.setValueLimit(new ValueLimit(setting.defPrice, setting.maxPrice, setting.minPrice, setting.Step));
		}
	}
	
	public void setCommitOrder(CommitOrder commitOrder){
		mCommitOrder = commitOrder;
	}
	
	public void setIsOpen(boolean isOpen){
		mCommitOrder.IsOpen = isOpen;
	}
	
	/**
	 * Does nothing when the state is unchanged. Switching to close also turns off if-done-open and
	 * clears the close selection before the lot is reset.
	 */
	public void onOpenCloseChanged(boolean isOpen){
		if(isOpen == mCommitOrder.IsOpen)
			return;
		mCommitOrder.IsOpen = isOpen;
		
		if(!isOpen){
			mCommitOrder.bIfDoneOpen = false;
			clearCloseLotSet();
		}
		setDefaultLot();
	}
	
	//0 = DQ, 1 = Limit, 2= Stop, 3 = Limit&Stop
	private int getLimitType(){
		// Having neither price set also returns 3, the same as having both.
		int ret;
		if(isDQ()){
			ret = 0;
		}else if(getCommitOrder().setPriceLimit == null
				&& getCommitOrder().setPriceStop == null){
			ret = 3;
		}else if(getCommitOrder().setPriceLimit != null
				&& getCommitOrder().setPriceStop != null){
			ret = 3;
		}else if(getCommitOrder().setPriceLimit != null){
			ret = TYPE_LIMIT;
		}else{
			ret = TYPE_STOP;
		}
		return ret;
	}
	
	/**
	 * Gives the same cases as getLimitType, as names. Position and physical-group lot queries use
	 * the result to choose which closable lot to count.
	 */
	public String getLimitTypeString(){
		String ret ;
		if(isDQ()){
			ret = TraderEnums.TradeOptionType.Invalid.name();
		}else if(getCommitOrder().setPriceLimit == null
				&& getCommitOrder().setPriceStop == null){
			ret = "Better&Stop";
		}else if(getCommitOrder().setPriceLimit != null
				&& getCommitOrder().setPriceStop != null){
			ret = "Better&Stop";
		}else if(getCommitOrder().setPriceLimit != null){
			ret = TraderEnums.TradeOptionType.Better.name();
		}else{
			ret = TraderEnums.TradeOptionType.Stop.name();
		}
		
		Log.d("MY_TEST", "####getCloseTypeString()####"+ ret);
		return ret;
	}
	
	/**
	 * Acts only when closing and the current lot is above the maximum closable lot. It then
	 * rebuilds the default close list and takes its total as the lot.
	 */
	public void resetDefaultLotForChaneIfNeed(){
		if(!mCommitOrder.IsOpen && getLot().compareTo( getMaxCloseLot()) > 0 ){
			closeOrders.setDefaultCloseOrderList(this);
			setLot(mCommitOrder.getCloseLot());
			
			Log.d("SetDefaultLot", "setLot = "  + 
					mCommitOrder.getCloseLot()
					);
		}
	}
	
	/**
	 * An opening order takes the lot setting's default, seeded by the customer's saved default and
	 * rounded HALF_UP. A closing order takes the total of the default close list. The result is
	 * then cut to the step.
	 */
	private void setDefaultLot(){
		
		Trader trader = TraderApplication.getTrader();
		CustomerSetting customerSetting  = trader.getTraderData().getAccount().Settings;
		if(mCommitOrder.IsOpen)
		{
			setLot(getLotSetting().getDefaultLot(customerSetting.getDefaultNewLot(getInstrument().getId(), isDQ()),RoundingMode.HALF_UP));
			Log.d("SetDefaultLot", "MakeOrder.SetDefaultLot = " + getLot().toString());
		}
		else
		{
			closeOrders.setDefaultCloseOrderList(this);
			
			setLot(mCommitOrder.getCloseLot());
			Log.d("SetDefaultLot", "setLot = " + mCommitOrder.getCloseLot());
		}
		formatStepLot();
	}
	
	private void formatStepLot(){
		LotSetting logsetting = getLotSetting();
		
		// Cuts the lot down to a whole number of steps. For example, lot 1.37 with Step 0.1 and
		// Decimals 1 gives 13 steps, so 1.3. The lot is only ever lowered, never raised.
		BigDecimal tempLot = getLot().divide(logsetting.Step, 0, RoundingMode.DOWN)
				.multiply(logsetting.Step).setScale(logsetting.Decimals, RoundingMode.DOWN);
		
		if(getLot().compareTo(tempLot)>0){
			setLot(tempLot);
		}
	}

	public void setDefaultMp(){
		if(mInstrument == null)
			return;
		
		int pips = mAccount.getSettings().getMoveDefaultValue(mInstrument.getId());
		// Only an upper bound is applied. For example, a saved 8 with DQMaxMove 5 becomes 0.
		if(pips >  mInstrument.DQMaxMove){
			pips = 0;
		}
		setDQMove(pips);
	}
	
	public int getDQMove(){return  mCommitOrder.DQMoveSet;}
	public boolean getIsOpenOrder(){return mCommitOrder.IsOpen;}
	
	/**
	 * Returns the single instrument of this order; the argument is not consulted.
	 */
	public Instrument getInstrument(int InstrumentID){
		return mInstrument;
	}
	
	public void setDQMove(int move){mCommitOrder.DQMoveSet = move;}
	
	/**
	 * The scale comes from the currently selected lot setting, so the same stored lot can read
	 * with different decimals after the order type or open state changes.
	 */
	public BigDecimal getLot(){
		return DecimalHelper.trySetScale(mCommitOrder.Lot, getLotSetting().Decimals);
	}
	
	/**
	 * A null lot is stored as null and is rejected later by checkUserInput and checkIsLotOk.
	 */
	public void setLot(BigDecimal lot){
		if(lot != null)
			mCommitOrder.Lot = DecimalHelper.trySetScale(lot, getLotSetting().Decimals);
		else
			mCommitOrder.Lot = null;
	}

	private void showToastMessage(int resId){
	    Toast t = MyToast.makeTextWithIcon(mContext, resId, Toast.LENGTH_LONG); 
	    t.show();
	}
	
	private void showToastMessage(String msg){
	    Toast t = MyToast.makeTextWithIcon(mContext, msg, Toast.LENGTH_LONG); 
	    t.show();
	}
	
	/**
	 * Returns a message resource id, or 0 when placing is allowed. Hitting the high or low limit
	 * blocks every order; hitting a B point blocks only opening orders.
	 */
	private int checkInstrumentPriceStatus(boolean isOpen){
		int ret = 0;
		if(mInstrument.getPriceStatus() == TraderEnums.InstrumentPriceStatus.OnHighLimit || 
				mInstrument.getPriceStatus() == TraderEnums.InstrumentPriceStatus.OnLowLimit){
			ret =  R.string.PlacingOrder_DisablePlaceWhenUpDownLimit;
		}else if(isOpen && (
				mInstrument.getPriceStatus() == TraderEnums.InstrumentPriceStatus.OnHighBPoint || 
				mInstrument.getPriceStatus() == TraderEnums.InstrumentPriceStatus.OnLowBPoint)){
			ret =  R.string.PlacingOrder_DisablePlaceWhenUpDownBPoint;
		}
		return ret;
	}
	
	/**
	 * Runs the checks in order. The first failure shows a toast or dialog and returns false. On
	 * the way it writes prices into the CommitOrder and, for closing orders, replaces the lot with
	 * the close total.
	 */
	public boolean checkUserInput(){
		boolean result = false;
		if(!mInstrument.getIsActive()){
			showToastMessage(R.string.InstrumentIsNotAccepting);
			return result;
		}
		
		//Check instrument price status
		int msgId = checkInstrumentPriceStatus(this.getIsOpen());
		if(msgId>0){
			showToastMessage(msgId);
			return result;
		}
		
		//下单的价格
		if(mCommitOrder.placingType.equals(TraderEnums.PlacingType.SpotTrade) 
				|| mCommitOrder.placingType.equals(TraderEnums.PlacingType.Pair) && !isMarketDQ()){
			// Because && binds tighter than ||, SpotTrade always takes this branch, and Pair only
			// when the instrument is not market DQ. On a normal instrument a buy is priced at Ask
			// and a sell at Bid; on a non-normal instrument the two sides are swapped.
			Quotation q = getShowQuotation();
			mCommitOrder.buyPrice = mInstrument.IsNormal ? q.Ask : q.Bid;
			mCommitOrder.sellPrice = mInstrument.IsNormal ? q.Bid : q.Ask;
			
			mCommitOrder.setPrice = (mCommitOrder.IsBuy == mInstrument.IsNormal ? 
					q.Ask : q.Bid);
			
			mCommitOrder.PriceTimestamp = q.Timestamp;
		}else if(mCommitOrder.placingType.equals(TraderEnums.PlacingType.Market)
				|| (mCommitOrder.placingType.equals(TraderEnums.PlacingType.Pair) && isMarketDQ())){
			// Market orders send empty prices and no timestamp, so the confirmation shows no
			// price.
			mCommitOrder.buyPrice = "";
			mCommitOrder.sellPrice = "";
			mCommitOrder.setPrice = "";
			mCommitOrder.PriceTimestamp = null;
		}

		// A closing order's lot is always the sum of its selected close relations, whatever was
		// typed.
		if(!getCommitOrder().IsOpen){
			mCommitOrder.Lot = mCommitOrder.getCloseLot();
		}

		if(mCommitOrder.Lot == null || mCommitOrder.Lot.compareTo(new BigDecimal(0)) <= 0){
			showToastMessage(R.string.Closing_LotNotValid);
			return result;
		}

		if(getCommitOrder().mType.equals(TraderEnums.NewOrderType.LS))
		{
			if(mCommitOrder.setPriceLimit ==null && mCommitOrder.setPriceStop == null){
				showToastMessage(R.string.place_InvalidPrice);
				return result;
			}
			
			if(mCommitOrder.expireType == null){
				showToastMessage(R.string.place_InvalidEndTime);
				return result;
			}
		}
				
		if(getIsOpen()){
			if(!getInstrument().getAllowedNewTradeSides(getIsBuy())){
				showToastMessage(R.string.PlacingOrder_NewPositionIsNotAllowed);
				return result;
			}
			if(mInstrument.isPhysical() && !getIsBuy() && !mInstrument.isShortSellEnable()){
				showToastMessage(R.string.TransactionError_ShortSellNotAllowed);
				return result;
			}
			// Applies when the account auto-closes or the instrument is physical. If there is an
			// opposite open lot different from the new lot, and new orders of this kind may not
			// close, the order is refused. For example, 2 open sell lots against a new 1-lot buy
			// are refused, while a 2-lot buy passes.
			if(mAccount.isAutoClose()  || mInstrument.isPhysical())
			{
				Positions position = mAccount.getPositions(mInstrument.getId());
				BigDecimal oppositeOpenLot = position.getOpenLot(!getIsBuy());
				if(oppositeOpenLot.compareTo(BigDecimal.ZERO) >0){
					if(oppositeOpenLot.compareTo(getLot()) != 0){
						if( 
									( isDQ() && getInstrument().getDisableNewSpotTradeToClose())
									|| 
										
									(!isDQ() && getInstrument().getDisableNewLimitStopToClose()) ){
							showToastMessage(R.string.PlacingOrder_FIFO_MustCloseBeforeNewOrder);
							return result;
						}
					}
				}
			}
		}
		
		// Over the maximum, only a toast is shown and the result stays false.
		if(getLot().compareTo(getLotSetting().Max) > 0){
			String toastMsg = String.format(mContext.getString(R.string.PlacingOrder_SumLotGreaterThanMaxLot),  getLot().toString(), getLotSetting().Max.toString());
			showToastMessage(toastMsg);
		}else{
			if(!this.isDQ()){
				String ret = this.checkLimitStopMaxLot(getLimitType(), getIsBuy(), getIsOpen(), getLot());
				if(ret != null){
					// Both buttons only dismiss the dialog; the check still returns false.
					AlertDialog dialog = new AlertDialog.Builder(mContext)   
		            	.setTitle("" )   
		            	.setMessage(ret)   
		            	.setNegativeButton(R.string.Cancel,   
		                new DialogInterface.OnClickListener() {   public void onClick(DialogInterface dialog, int whichButton) {  
		                }  
		            })   
		            .setPositiveButton(R.string.OK,  
		                new DialogInterface.OnClickListener() {   public void onClick(DialogInterface dialog, int whichButton) {   
		                }  
		            })   
		            .create();  
		       dialog.show(); 
					return result;
				}
			}			
			
			// The instalment values are recomputed and attached just before success, so they match
			// the final lot and price.
			if(getInstrument().isPhysical() && this.getIsBuy()){
				InstalmentInfo info = getInstalmentInfo();
				info.updateValue(this);
				this.getCommitOrder().setInstalmentInfo(info);
			}
			result = true;
		}
		return result;
	}
	
	public void initInstalmentInfo(MakeOrder newOrder){
		instalmentInfo = InstalmentInfo.getDefaultDInstalmentInfo(newOrder);		
	}	

	public boolean checkIsSetOk(){
		return checkIsPriceOk() && checkIsLotOk();
	}
	
	public boolean checkIsLotOk(){
		return !(getCommitOrder().Lot == null 
			|| getCommitOrder().Lot.compareTo(new BigDecimal(0)) <= 0);
	}
	
	public boolean checkIsPriceOk(){
		return (isDQ() 
   			|| mCommitOrder.setPriceLimit !=null || mCommitOrder.setPriceStop != null);
	}
	
	public boolean isPairClose(){
		return closeOrders.isPairClose();
	}
	
	/**
	 * A quote is never needed for market DQ. A pair close needs one when the absolute pair-close
	 * lot exceeds QuoteLot; DQ needs one when the lot exceeds QuoteLot. For example, with QuoteLot
	 * 10, a lot of 12 gives true. LS orders give false.
	 */
	public boolean checkIsQuoteRequired(){
		boolean z = false;
		if(!isMarketDQ()){
			if(isPairClose()){
				z = true;
				if(mInstrument.QuoteLot.compareTo(mCommitOrder.getPairCloseLot(true, true).abs()) >= 0){
					z = false;
				}
			}else if(isDQ()){
					if (mInstrument.QuoteLot != null){
						z = (getCommitOrder().Lot.compareTo(mInstrument.QuoteLot) > 0);
					}
			}
		}
		return z;
	}
	
	/**
	 * Spot trades follow the account's show-price setting. Market orders, and pairs on market-DQ
	 * instruments, hide the price. Anything else, including a failure, shows it.
	 */
	private boolean isConfirmPriceShow(){
		try{
			
			TraderEnums.PlacingType placingType = getOrderType();
			if(placingType == TraderEnums.PlacingType.SpotTrade){
				return mAccount.getSettings().isDQConfirmShowPrice();
			}else if(placingType == TraderEnums.PlacingType.Market || isMarketDQ() && placingType == TraderEnums.PlacingType.Pair){
				return false;
			}
		}catch(Exception ex){
			Log.e("MakeOrder", "isConfirmPriceShow()", ex);
		}
		
		return true;
	}
	
	public String getSubmitConfirmMsg(boolean isConfirmDialogMsg){
		String message="";
		// Whether the time prefix appears depends on the account's time option; any value other
		// than 2 adds it.
		if(isConfirmDialogMsg && this.mAccount.getSettings().getTimeOptionInTraderLogAndConfirmWindow() != 2)
			message += TimeHelper.getServerTimeNowString(this.mAccount.getSettings().getTimeOptionFormat(false)) + " ";
		
		message += getInstrument().Description+" ";
		String tempString = " " + (getIsOpen()?mContext.getString(R.string.place_NewOrder):mContext.getString(R.string.Close))
				+ (getIsBuy()?mContext.getString(R.string.buy):mContext.getString(R.string.sell))+" "
				+mCommitOrder.Lot.toString()+" "+mShortLotString+" ";
		// Requires the lot to be non-null. For LS, the limit and stop parts each carry their own
		// if-done text, with a line break between them when both are set.
		if(isDQ()){
			message += getOrderTypeString(mContext, true, false) + tempString;
			if(isConfirmPriceShow())
				message +=  mContext.getString(R.string.At) 
				+ " "+mCommitOrder.setPrice + " ";
			if(mCommitOrder.DQMoveSet>0)	
				message  += mContext.getString(R.string.InstrumentList_MovePips)+ " "+mCommitOrder.DQMoveSet;
		}else{
			if(mCommitOrder.setPriceLimit != null)
				message += getOrderTypeString(mContext, true, getIsOCO()) +  mContext.getString(R.string.At)+" "+ mCommitOrder.setPriceLimit + " "+tempString
							+ mCommitOrder.getIfDoneString(mContext,true)
							+ (mCommitOrder.setPriceStop != null ? "\n" : "");
			if(mCommitOrder.setPriceStop != null)
				message += getOrderTypeString(mContext, false, getIsOCO()) +  mContext.getString(R.string.At)+" "+ mCommitOrder.setPriceStop + " "+tempString
						+ mCommitOrder.getIfDoneString(mContext,false);
		}
		
		if(getInstrument().isPhysical()){
			if(this.getIsBuy() && this.getIsOpen()){
				message += this.getInstalmentInfo().getVerificationInfo(this);
			}
			String rateInfo = this.getInstalmentInfo().getRateverificationInfo(this);
			if(!MyStringHelper.isNullOrEmpty(rateInfo.trim()))
				message += rateInfo;
			if(isConfirmDialogMsg){//做空提示
				// Warns, in the dialog only, when an opening sell is larger than the physical
				// inventory lot.
				if(!getIsBuy() && getIsOpen() && getMaxPhysicalOpenLot(true).compareTo(this.getLot()) < 0){
					message += "\n"+String.format(mContext.getString(R.string.PlacingConfirmation_ShortSellingMayOccurred),
							this.getInstrument().Description);
				}
			}
		}
		
		//显示用于平仓的持仓单
		//如果是订单查询，即非显示confirm dialog
		if(!isConfirmDialogMsg && !getIsOpen()){
			// The list of positions being liquidated is added only to the non-dialog text, and
			// only for closing orders.
			message += mContext.getString(R.string.ForLiquidation) 
			+ getCommitOrder().getCloseRelationString();
		}
		
		
		return message;
	}
	
	public ArrayList<String> getSubmitConfirmMsgArrays(){
		return getSubmitConfirmMsgArrays(false);
	}

	/**
	 * As getSubmitConfirmMsg, only lines for the confirm dialog start with the server time.
	 */
	public ArrayList<String> getSubmitConfirmMsgArrays(boolean isConfirmDialogMsg){
		String message="";
		if(isConfirmDialogMsg && this.mAccount.getSettings().getTimeOptionInTraderLogAndConfirmWindow() != 2)
			message += TimeHelper.getServerTimeNowString(this.mAccount.getSettings().getTimeOptionFormat(false)) + " ";
		
		// Every line reuses the same time prefix, so all lines show one timestamp.
		String timePrefix = message;
		ArrayList<String> msglist =new ArrayList<String>();

		// Produces one line per close relation, so openCloseRelations must not be null. Each line
		// still ends with the whole liquidation list, not just its own relation.
		for(int i = 0;i<mCommitOrder.openCloseRelations.size();i++)
		{
			OpenCloseRelation openrelation=mCommitOrder.openCloseRelations.get(i);
			OpenPosition openPosition = TraderApplication.getTrader().mTraderData.getAccount().getOpenPositionById(openrelation.OpenOrderId);

			//显示平仓方向
			message =timePrefix + getInstrument().Description+" "+mContext.getString(R.string.Close)
					+ (openPosition.IsBuy?mContext.getString(R.string.sell):mContext.getString(R.string.buy))
					+openrelation.ClosedLot.toString()+mShortLotString+" ";
			// Closing a buy position sells, so it shows sellPrice; closing a sell position shows
			// buyPrice. The price is left out when it is empty, as it is for market orders.
			String sellPrice ;
			if(openPosition.IsBuy){
				sellPrice = mCommitOrder.sellPrice;
			}else{
				sellPrice = mCommitOrder.buyPrice;
			}
			if(isConfirmPriceShow() && !MyStringHelper.isNullOrEmpty(sellPrice))
				message +=  mContext.getString(R.string.At) + " " + sellPrice + " ";
			
			if(!getIsOpen()){
				message += mContext.getString(R.string.ForLiquidation) 
				+ getCommitOrder().getCloseRelationString();
			}
			msglist.add(message);
		}
		
		return msglist;
	}
		
	public int getDQDelayTimeOut(){
		return TraderApplication.getTrader().getTraderData().getCustomer().getSetting().getTimeout();
	}
	
	/**
	 * Physical buys close against deficit groups and physical sells against inventory groups.
	 * Other instruments count open positions on the opposite side. The result is capped at the lot
	 * setting's maximum: for example, 12 open lots with Max 10 give 10.
	 */
	public BigDecimal getMaxCloseLot(){
		BigDecimal maxLot = BigDecimal.ZERO;
		if(getInstrument().isPhysical()){
			PhysicalOrderManager manager =  TraderApplication.getTrader().getTraderData().getPhysicalOrderManager();
			// Refreshed before reading so the group lots are current.
			manager.updateData();
			PhysicalOrderGroup group = null;
			if(getIsBuy()){
				group = manager.getDeficitInventoryGroups().get(getInstrument().Id);
			}else{
				group = manager.getInventoryOrderGroups().get(getInstrument().Id);
			}
			maxLot = group.getOpenLot(!getIsBuy(),isDQ(),getLimitTypeString());
			
		}else{
			Positions p = TraderApplication.getTrader().mTraderData.getAccount().getPositions(mInstrument.Id);
			maxLot = p.getOpenLot(getIsBuy() ? false : true , isDQ(),getLimitTypeString());
		}
		
		//最大平仓手数不能超过单笔最大成交手数
		if(maxLot.compareTo(getLotSetting().Max) > 0){
			maxLot = getLotSetting().Max;
		}

		return maxLot;
	}
	
	/**
	 * True reads the inventory groups and false the deficit groups; the result is that group's
	 * total lots.
	 */
	private BigDecimal getMaxPhysicalOpenLot(boolean isGetOpenLotOfBuy){
		BigDecimal maxLot = BigDecimal.ZERO;
		PhysicalOrderManager manager =  TraderApplication.getTrader().getTraderData().getPhysicalOrderManager();
		manager.updateData();
		PhysicalOrderGroup group = null;
		if(isGetOpenLotOfBuy){
			group = manager.getInventoryOrderGroups().get(getInstrument().Id);
		}else{
			group = manager.getDeficitInventoryGroups().get(getInstrument().Id);
		}
		maxLot = group.getLots();
		return maxLot;
	}
	
	/**
	 * When opening on an instrument that does not allow a limit and a stop together, each side
	 * stays enabled only while the other is unset. When closing, both are always enabled.
	 */
	public boolean getLimitEnable(){
		if(!getIsOpen())
			return true;
		if(getInstrument().getNewLSSameTimeEnable())
			return true;
		return getCommitOrder().setPriceStop == null;
	}
	
	public boolean getStopEnable(){
		if(!getIsOpen())
			return true;
		if(getInstrument().getNewLSSameTimeEnable())
			return true;
		return getCommitOrder().setPriceLimit == null;
	}
			
	
	private BigDecimal getMaxHedgeLimitStopOpenLot(boolean isNewLimit){
		return PriceSettingHelper.getMaxHedgeLimitStopOpenLot(
				TraderApplication.getTrader().getTraderData().getAccount(), 
				getInstrument(), getIsBuy(), isNewLimit);
	}
	
	private BigDecimal getMaxLimitStopUnLockCloseLot(boolean isNewLimit){
		return PriceSettingHelper.getMaxLimitStopUnLockCloseLot(
				TraderApplication.getTrader().getTraderData().getAccount(), 
				getInstrument(), getIsBuy(), isNewLimit);
	}
	
	/**
	 * Returns null when the lot is acceptable, otherwise an alert text. The lot ceilings come from
	 * getIsBuy() through the helper methods. An exception is logged, and whatever message was set
	 * so far is returned.
	 */
	public String checkLimitStopMaxLot(int type , boolean isBuy , boolean isOpen ,BigDecimal lot){
		String ret = null;
		boolean isLimit = true;
		BigDecimal maxLot = BigDecimal.ZERO;
		if(isDQ())
			return ret;
		
		try{
			switch(type){
			case 1:
			case 2:
				isLimit = (type==1 ? true : false);
				// For closing without unlock, the lot is capped by the unlock close lot. The alert
				// then differs by whether hedging is enabled.
				if(!isOpen){
					if(!getInstrument().getLimitStopUnlockEnable(isLimit)){
						maxLot = getMaxLimitStopUnLockCloseLot(isLimit);
						if(lot.compareTo(maxLot) > 0){
							if(getInstrument().getLimitStopHedgeEnable(isLimit)){
								ret = TraderFunc.getResString(R.string.OrderAcceptNewAlert0);
							}else{
								ret = TraderFunc.getResString(R.string.OrderAcceptNewAlert2);
							}
						}
						
					}					
				}else{
					// For opening when new orders of this kind are off, hedging allows up to the
					// hedge lot. Without hedging, the order is always refused.
					if(!getInstrument().getNewLimitStopEnable(isLimit)){
						if(getInstrument().getLimitStopHedgeEnable(isLimit)){
							maxLot = getMaxHedgeLimitStopOpenLot(isLimit);
							if(lot.compareTo(maxLot) > 0){
								ret = TraderFunc.getResString(R.string.OrderAcceptNewAlert0);
							}
						}else
							ret = TraderFunc.getResString(R.string.OrderAcceptNewAlert3);
					}
				}
				break;	
			// Both legs are checked; the stop leg is checked only when the limit leg passes.
			case 3:
				ret = checkLimitStopMaxLot(TYPE_LIMIT, isBuy, isOpen, lot);
				if(ret == null)
					ret = checkLimitStopMaxLot(TYPE_STOP, isBuy, isOpen, lot);
				break;
			
			}
		}catch(Exception ex){
			Log.e("NewOrder", "checkLimitStopMaxLot", ex);
		}
		return ret;
	}
	
	
	public boolean getIsOpenEnable(){
		return true;
	}
	
	/**
	 * Only newMaxLot is written in this class, by getIsCloseEnable.
	 */
	public  final class LotLimitChange{
		public boolean changed;
		public BigDecimal curMaxLot = null;
		public BigDecimal newMaxLot= null;
	}
	
	private  final LotLimitChange mLotLimitChange = new LotLimitChange();
	public boolean getIsCloseEnable(){
		boolean ret;
		
		mLotLimitChange.newMaxLot = getMaxCloseLot();
		
		// Closing is possible when the maximum close lot reaches the minimum lot, or when the
		// selected positions are each closed in full. For example, with Min 0.1 and a maximum
		// close of 0.05, only the full-close path allows it.
		if(mLotLimitChange.newMaxLot.compareTo(getLotSetting().Min) >= 0
				|| isFullCloseOfSelectedOpenOrders()){
			ret = true;
		}else{
			ret = false;
		}
		
		return ret;
	}
	
	public void setOCO(boolean isChecked){
		mCommitOrder.isOCOchecked = isChecked;
	}
	
	public void onOCOCheckedChange(boolean isChecked){
		this.setOCO(isChecked);
	}
	
	public boolean isDQCancelByPriceChange(){
		boolean z = false;
		try{
			int maxMove = getInstrument().DQMaxMove;
			Quotation q = getShowQuotation();//Update in real time.
			BigDecimal mktPrice;
			BigDecimal setPrice = new BigDecimal(getCommitOrder().getSetPrice());
			
			if(getIsBuy() == mInstrument.IsNormal)
				mktPrice = new BigDecimal(q.Ask);
			else
				mktPrice = new BigDecimal(q.Bid);
		
			// A move in the trader's favour never cancels: a buy set above the market, or a sell
			// set below it.
			if((getIsBuy() && setPrice.compareTo(mktPrice) > 0) || !getIsBuy() && setPrice.compareTo(mktPrice) < 0){
				
			}else{
				BigDecimal diff = setPrice.subtract(mktPrice).abs();
				if(diff.compareTo(BigDecimal.ZERO) > 0){
					// Converts the price gap to move units: gap times Denominator, divided by
					// NumeratorUnit, rounded HALF_UP. For example, set 1.2000 against market
					// 1.2005 with Denominator 10000 and NumeratorUnit 1 gives 5, which cancels
					// when DQMaxMove is 3. Arithmetic or null failures return false.
					int curMove = diff.multiply(
							new BigDecimal(mInstrument.PriceSettings.Denominator)).divide(
							new BigDecimal(mInstrument.PriceSettings.NumeratorUnit),RoundingMode.HALF_UP).intValue();
					if(curMove > maxMove){
						z = true;
					}
				}
			}
			
		}catch(ArithmeticException ex){
			TraderLog.w("MakeOrder", "MakeOrder.isDQCancelByPriceChange", ex);
		}catch(NullPointerException ex){
			TraderLog.e("MakeOrder", "MakeOrder.isDQCancelByPriceChange", ex);
		}
		
		return z;
	}

	public ChartDataManager getChartDataManager(){
		return TraderApplication.getTrader().getTraderData().getChartDataManager();
	}
	
	public ChartDataHolder getChartDataHolder(){
		return getChartDataManager().getChartDataHolder();
	}
	
	/**
	 * Fills the placing template with the login id, the account code and up to four text parts. A
	 * failure leaves the description partly built, and a LogInfo is still returned.
	 */
	public LogInfo getLogInfo(){
		String message = mContext.getString(R.string.RunLog_Placing);
		String descraption = "";
		String message1 = TraderApplication.getTrader().mTraderData.getCustomer().loginInfo.loginId;
		String message2 = mAccount.Code;
		String message3 = "";
		String message4 = "";
		String message5 = "";
		String message6 = "";
		try{
			String tempString = " " + (getIsOpen()?mContext.getString(R.string.place_NewOrder):mContext.getString(R.string.Close))
					+ (getIsBuy()?mContext.getString(R.string.buy):mContext.getString(R.string.sell))+" "
					+mCommitOrder.Lot.toString()+" "+mContext.getString(R.string.place_LotShortTitle)+" ";
			if(isDQ()){
				message3 += mCommitOrder.setPrice + " ";
				message3 += tempString;
				descraption = String.format(message, message1, message2, message3, message4, message5, message6);
			}else{
				if(mCommitOrder.setPriceLimit != null){
					message3 += mCommitOrder.setPriceLimit + " " + getOrderTypeString(mContext, true, getIsOCO()) + tempString;
					message4 += mCommitOrder.getIfDoneString(mContext,true);
				}
				if(mCommitOrder.setPriceStop != null){
					message5 += mCommitOrder.setPriceStop + " " + getOrderTypeString(mContext, false, getIsOCO()) + tempString;
					message6 += mCommitOrder.getIfDoneString(mContext,false);
				}
				// Without OCO, a limit and stop pair are logged as two formatted entries;
				// otherwise one entry holds both legs.
				if(!getIsOCO() && mCommitOrder.setPriceLimit != null && mCommitOrder.setPriceStop != null){
					descraption += String.format(message, message1, message2, message3, message4, "", "");
					descraption += String.format(message, message1, message2, message5, message6, "", "");
				}else{
					descraption += String.format(message, message1, message2, message3, message4, message5, message6);
				}
			}
			//collapse repeated spaces
			while(descraption.contains("  "))
				descraption = descraption.replace("  ", " ");
		}catch(Exception ex){
			ex.printStackTrace();
		}
		LogInfo info = new LogInfo(LogInfo.LogCode.Placing, descraption);
		info.addDetailDescraption(mAccount.Id, "");
		return info;
	}

	/**
	 * EDIT_LIMIT_IFDOWN is the base of four consecutive if-done fields decoded in
	 * setVolumeOrPrice.
	 */
	public final static int EDIT_LOT = 0;
	public final static int EDIT_LIMIT = 1;
	public final static int EDIT_STOP = 2;
	public final static int EDIT_LIMIT_IFDOWN = 3;
	
	public class InsExpireTime{
		public TraderEnums.ExpireType[] types ;
		public String[] name;
		/**
		 * Indexed by ExpireType ordinal, so it must list one label per ExpireType in enum order.
		 */
		public final int[] RES_ID={
				R.string.ExpireType_GoodTillDate,
				R.string.ExpireType_GTF,
				R.string.ExpireType_GTM,
				R.string.ExpireType_GoodTillMonthSession,
				R.string.expireTime_GoodTillMonthDayOrder
				};
		/**
		 * Builds parallel arrays, so types[i] and name[i] describe the same choice. When the
		 * instrument lists no expire types, both arrays are null.
		 */
		public InsExpireTime(Instrument ins){
			if(ins.PendingOrderExpireTypes !=null){
				name=new String[ins.PendingOrderExpireTypes.size()];
				types=new TraderEnums.ExpireType[name.length];
				for(int i =0 ;i<name.length;i++){
					types[i] = mInstrument.PendingOrderExpireTypes.get(i);
					// The size comes from ins, but the entries come from mInstrument; getTimeTypes
					// passes mInstrument, so both match there.
					name[i] = mContext.getString(RES_ID[types[i].ordinal()]);
				}
			}else{
				name=null;
				types=null;
			}
		}
		
		/**
		 * Empty when no expire type has been chosen yet.
		 */
		public String getTimeText(){
			return getCommitOrder().expireType == null ? "" :  mContext.getString(RES_ID[getCommitOrder().expireType.ordinal()]);
		}
	}
	
	public int getFlipperViewID() {
		return flipperViewID;
	}
	public void setFlipperViewID(int flipperViewID) {
		this.flipperViewID = flipperViewID;
	}
	
	/**
	 * For DQ, it writes the current quote into the set price: Ask for normal instruments, Bid
	 * otherwise, whatever the side. For LS, the limit price is preferred, then the stop price,
	 * then "0".
	 */
	public String getLivePriceForPhysical(){
		String currentPrick="";
		
		if(this.isDQ())
		{
			Quotation quotation=mInstrument.getQuotation();
			getCommitOrder().setSetPrice(getInstrument().IsNormal ?
					quotation.getAsk() : quotation.getBid());
			currentPrick=getCommitOrder().getSetPrice();
		
		}
		else
		{
			String limprick=getCommitOrder().getLimitPrice();
			String stoprick=getCommitOrder().getStopPrice();
			if(MyStringHelper.isNullOrEmpty(limprick))
			{
				currentPrick=stoprick;
			}
			else{
				currentPrick=limprick;
			}
			if(MyStringHelper.isNullOrEmpty(currentPrick)){
				currentPrick="0";
			}
		}
		
		return currentPrick;
	}
	
	/**
	 * Multi-currency accounts use the account currency's decimals; other accounts use the
	 * instrument's.
	 */
	public int getCurrencyDecimal(){
		Account account = TraderApplication.getTrader().getAccount();
		return account.IsMultiCurrency ?
				account.getCurrency().Decimals :
				getInstrument().getCurrencyDecimal();
	}
	
	public MakeBOOrder getMakeBOOrder(){
		return mMakeBOOrder;
	}
	public void setMakeBOOrder(MakeBOOrder makeBOOrder){
		mMakeBOOrder = makeBOOrder;
	}
	
	//All selected open order check
	private boolean isFullCloseOfSelectedOpenOrders(){
		// True only when at least one relation closes a positive lot and every relation closes
		// either nothing or its whole position. For LS, each position must also be closable in
		// full. For example, positions of 2 and 3 with closes of 2 and 0 give true; closes of 2
		// and 1 give false.
		boolean ret = false;
		try{
			List<OpenCloseRelation> openCloseRelations;
			
			openCloseRelations = this.mCommitOrder.openCloseRelations;
			
			if(openCloseRelations != null){
				for(int i=0; i<openCloseRelations.size(); i++){
					OpenCloseRelation o = openCloseRelations.get(i);
					OpenPosition openPosition = this.mAccount.getOpenPositionById(o.OpenOrderId);
					BigDecimal openOrderlot = openPosition.Lot;
					
					if(o.ClosedLot.compareTo(BigDecimal.ZERO) != 0&&o.ClosedLot.compareTo(openOrderlot) != 0)
						return false;
					//有填的手数的最大手数必须与开仓单全平相同
					if(o.ClosedLot.compareTo(BigDecimal.ZERO) > 0 
							&& openOrderlot.compareTo(o.ClosedLot) != 0
							)						
						return false;
					
					if((!isDQ() && (openPosition.getCloseAbleLot(isDQ(),getLimitTypeString()).compareTo(openOrderlot) != 0) ))						
						return false;
					
					if(!ret && o.ClosedLot.compareTo(BigDecimal.ZERO) > 0){
						ret = true;
					}
				}
			}
		}catch(Exception ex){
			// On an exception, the value held so far is returned, which may be true if an earlier
			// relation already set it.
			TraderLog.e("MakeOrder", ex);
		}
		return ret;
	}
	
	public int getOrderState() {
		return orderState;
	}
	public void setOrderState(int orderState) {
		this.orderState = orderState;
	}
	
	/**
	 * A saved move of 0 or more counts as recording enabled, while the lot check below needs a
	 * value above zero.
	 */
	public boolean isRecordDQMovePipsChecked(){
		return mAccount.getSettings().getMoveDefaultValue(mInstrument.getId()) >= 0;
	}
	
	public boolean isRecordDQDefOpenLotChecked(){
		return mAccount.getSettings().getNewOrderLotDefaultValue(mInstrument.getId()).compareTo(BigDecimal.ZERO) > 0;
	}
	
	/**
	 * Works only for DQ. The lot is saved only for opening orders with lot recording on; the move
	 * is saved when it is not negative and move recording is on.
	 */
	public void reSaveDQRecord(){
		if(isDQ()){
			if(getIsOpen()){
				if(isRecordDQDefOpenLotChecked()){
					mAccount.getSettings().saveLotDefaultValue(this.getInstrument().getId(), this.getLot());
					Log.d("SetDefaultLot", "DefOpenLotChecked");
				}
			}
			if(getCommitOrder().getDQMoveSet() >= 0 && isRecordDQMovePipsChecked()){
				mAccount.getSettings().saveMoveDefaultValue(this.getInstrument().getId(), this.getCommitOrder().DQMoveSet);
				Log.d("SetDefaultLot", "MovePipsChecked");
			}
			
		}
		Log.d("SetDefaultLot", "OK");
	}

	/**
	 * An instrument counts as market DQ when it allows the Market placing type; false when there
	 * is no instrument.
	 */
	public boolean isMarketDQ(){
		return mInstrument != null && mInstrument.PlacingTypes.contains(TraderEnums.PlacingType.Market);
	}
	
	/**
	 * Style2 always uses the generic lot title. Otherwise the instrument's unit string is used,
	 * falling back to the lot or close-lot title by open state.
	 */
	public String getLotTitleString(){
		String lotTitleString ;
		
			if(TraderSetting.getTraderMobileStyle() == TraderEnums.TraderMobileStyle.Style2){
				lotTitleString = TraderFunc.getResString(R.string.Lot);
			}else{
				lotTitleString = getInstrument().getUnitLotString();
				
				if(MyStringHelper.isNullOrEmpty(lotTitleString))
					lotTitleString = TraderFunc.getResString(
							getIsOpen() ? R.string.Lot : R.string.CloseLot);
			}
	
			return lotTitleString;
	}
	
	/**
	 * True whenever the instrument has a counterparty set.
	 */
	public boolean isCounterPartyForBVI(){
		return getInstrument().getCounterParty() != null;
	}

}
