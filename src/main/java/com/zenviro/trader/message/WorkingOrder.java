/*
 * Extends Order with display and classification logic for working orders; all XML parsing stays in
 * Order. Phase text comes from Android string resources reached through the application context
 * held by TraderApplication. A Placing order shows a "done" wording when it is an IfDone whose
 * assigning order, looked up in the account, is still Placed or Placing. PlacingType decides the
 * OCO and IfDone tests, the Placed wording for SpotTrade and whether the price is hidden. Two
 * local flags record whether the order was added by placing and whether it was cleared; callers
 * set them.
 */
package com.zenviro.trader.message;

import android.content.res.Resources;
import android.util.Log;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.com.util.MyStringHelper;
import com.zenviro.trader.style.MyTheme;
import com.zenviro.trader.util.DecimalHelper;
import com.zenviro.trader.util.UUIDHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.w3c.dom.Node;

public class WorkingOrder extends Order {
	
	/**
	 * Only set and read through the accessors below; nothing else in this class uses these flags.
	 */
	private boolean isAddByPlacing = false;
	private boolean isCleared = false;

	@Override
	public void parserXml(Node item){
		super.parserXml(item);
	}

	@Override
	public boolean setValue(Node item) {
		boolean ret = true;
		// Every field is handled by Order; a false result from it means the node was not
		// recognised.
		if(!super.setValue(item)) return false;

		return ret;
	}
	
	@Override
	public IHashMapAbleMessage getNewInstance(){
		return new WorkingOrder();
	}
	
	public boolean isDone() {
		// The assigning order must be found among the account's working orders, otherwise the
		// result is false.
		if(isIfDone() && AssigningOrderId!=null)
		{
			WorkingOrder order= TraderApplication.getTrader().getAccount().getWorkingOrderById(AssigningOrderId);
			// True only when the linked order is in Placed or Placing phase.
			return order!=null && order.getPhase()!=TraderEnums.Phase.Canceled && 
					(order.getPhase()==TraderEnums.Phase.Placed || order.getPhase()==TraderEnums.Phase.Placing);
		}
		return false;
	}
	
	
	public int getPhaseColor() {
		return  MyTheme.getOrderBOPhaseColor(this);
	}
	public String getPhaseString() {
		String retString = "";
		if (getPhase() != null) {
			// Phases not listed below fall back to the enum's own name.
			retString = _Phase.toString();
			Resources res = TraderApplication.getTrader().mAppContext.getResources();
			if (_Phase.equals(TraderEnums.Phase.Placed)) {
				// A Placed SpotTrade order uses the OrderPhase255 text; other order types use
				// OrderPhase0.
				retString =res.getString(PlacingType==TraderEnums.OrderType.SpotTrade?R.string.place_OrderPhase255:R.string.place_OrderPhase0);
			} else if (_Phase == TraderEnums.Phase.Canceled) {
				retString = res.getString(R.string.place_OrderPhase1);
			} else if (_Phase == TraderEnums.Phase.Executed) {
				retString = res.getString(R.string.place_OrderPhase2);
			} else if (_Phase == TraderEnums.Phase.Completed) {
				retString = res.getString(R.string.place_OrderPhase3);
			} else if (_Phase == TraderEnums.Phase.Deleted) {
				retString = res.getString(R.string.place_OrderPhase4);
			} else if (_Phase == TraderEnums.Phase.Placing) {
				// Placing uses the done wording when isDone is true, for example an IfDone order
				// whose linked order is still Placing.
				retString = res.getString(
						isDone()?R.string.place_PlacedPhaseForDoneOrder:R.string.place_OrderPhase255);
			}
		}
		return retString;
	}
	
	/**
	 * Same phase mapping as getPhaseString, but with the short resource strings.
	 */
	public String getphaseShortString() {
		String retString = "";
		if (getPhase() != null) {
			retString = _Phase.toString();
			Resources res = TraderApplication.getTrader().mAppContext.getResources();
			if (_Phase.equals(TraderEnums.Phase.Placed)) {
				retString =res.getString(PlacingType==TraderEnums.OrderType.SpotTrade?R.string.place_short_OrderPhase255:R.string.place_short_OrderPhase0);
			} else if (_Phase == TraderEnums.Phase.Canceled) {
				retString = res.getString(R.string.place_short_OrderPhase1);
			} else if (_Phase == TraderEnums.Phase.Executed) {
				retString = res.getString(R.string.place_short_OrderPhase2);
			} else if (_Phase == TraderEnums.Phase.Completed) {
				retString = res.getString(R.string.place_short_OrderPhase3);
			} else if (_Phase == TraderEnums.Phase.Deleted) {
				retString = res.getString(R.string.place_short_OrderPhase4);
			} else if (_Phase == TraderEnums.Phase.Placing) {
				retString = res.getString(
						isDone()?R.string.place_short_PlacedPhaseForDoneOrder:R.string.place_short_OrderPhase255);
			}
		}
		
		return retString;
	}


	
	/**
	 * 判断场内的某些数据是否为空
	 */
	public boolean isSomeEmpty() {
		// Price is a string, so it counts as empty when null or blank; the other fields are
		// checked only for null.
		return (InstrumentDescription == null || Code == null || MyStringHelper.isNullOrEmpty(Price) ||
				Lot == null || getOrderTypeString() == null);
	}
	
	/**
	 * 返回下单结果
	 * @return 返回下单结果字符串
	 */
	public String getPlaceWorkResult(){
		String ret = "";
		// Without a description, order type or phase, the result is an empty string instead of a
		// partial line.
		if (InstrumentDescription == null || getOrderTypeString() == null || getPhase() == null ) {
			return ret;
		}
		StringBuilder b = new StringBuilder();
		b.append(InstrumentDescription);
		b.append(" ").append(getOrderTypeString());
		b.append(" ").append(getBuySellString());
		b.append(" ").append(getLotString(false));
		b.append(" ").append(getUnitAsLotString());
		b.append(" ").append(getPhaseString());
		ret = b.toString();
		
		// For a canceled order a non-empty remark is appended after a colon, for example
		// "<summary>:<remark>".
		if(getPhase()==TraderEnums.Phase.Canceled){
			String remark = getRemarkString();
			if(!MyStringHelper.isNullOrEmpty(remark))
				ret += ":" + remark;
		}
		return ret;
	}
	
	public String getOpenRelationString(){
		String valueOpen = "";		
		// Only closing orders (IsOpen false) list their open relations, one per line. Each one is
		// described from the opposite side, !IsBuy.
		if(!IsOpen && OpenCloseRelations != null){
			for(int i=0; i<OpenCloseRelations.size(); i++){
				OpenCloseRelation rlt = OpenCloseRelations.get(i);
				if(rlt!=null)
					valueOpen += (i>0?"\n":"") + rlt.getOpenString(!IsBuy);
			}
		}
		return valueOpen;
	}	
	
	public boolean isOCO(){
		boolean ret = false;
		if(PlacingType != null){
			// OCOAndIFDone counts as OCO here and also as IfDone in isIfDone.
			ret = PlacingType.equals(TraderEnums.OrderType.OneCancelOther) || PlacingType.equals(TraderEnums.OrderType.OCOAndIFDone);
		}
		return ret;
	}

	public boolean isIfDone(){
		boolean ret = false;
		if(PlacingType != null){
			ret = PlacingType==TraderEnums.OrderType.IfDone || PlacingType==TraderEnums.OrderType.OCOAndIFDone;
		}
		return ret;
	}
	
	public boolean isInvisible() {
		// Hidden only when the order is canceled with one of the two short-sell remarks.
		return (this.getPhase() == TraderEnums.Phase.Canceled && (this.getRemark().equals("AdjustedToFullPaidOrderForHasShortSell")
				||this.getRemark().equals("SplittedForHasShortSell"))
				);
	}
	
	public boolean isAssignOrdrExist() {
		// Uses exactly the same test as isInvisible.
		return (this.getPhase() == TraderEnums.Phase.Canceled && (this.getRemark().equals("AdjustedToFullPaidOrderForHasShortSell")
				||this.getRemark().equals("SplittedForHasShortSell"))
				);
	}
	
	/**
	 * 获取委托单的支付模式
	 */
	public TraderEnums.PaymentMode getPaymentMode() {
		TraderEnums.PaymentMode ret = null;
		// Null for non-physical instruments and for sell orders. A buy defaults to FullAmount, and
		// instalment takes precedence over prepayment.
		if(!this.getInstrument().isPhysical() || !IsBuy){
			return ret;					
		}
		else {
			ret = TraderEnums.PaymentMode.FullAmount;
			if(this.isInstalment()){
				ret = TraderEnums.PaymentMode.Instalment;
			}
			else if(this.isPrepayment()){
				ret = TraderEnums.PaymentMode.AdvancePayment;
			}					
		}
		return ret;
	}

	/**
	 * 获取浮动损益
	 */
	@Override
	public BigDecimal getTradePL() {
		// A missing P/L reads as zero. Without an instrument ID the value is returned unscaled;
		// otherwise it is rounded half-up to the currency's decimals, so 1.005 with 2 decimals
		// becomes 1.01.
		if(TradePL==null){
			return BigDecimal.ZERO;
		}
		if (UUIDHelper.isNullOrEmpty(InstrumentId)) {
			return TradePL;
		}
		else{
			return TradePL.setScale(this.getInstrument().getCurrencyDecimal(), RoundingMode.HALF_UP); // round
		}	
	}

	@Override
	public String getTradePLString() {
		if (UUIDHelper.isNullOrEmpty(InstrumentId)) {
			if(TradePL==null) return "";
			else try{
				//设置实际显示位数
				int decimal = DecimalHelper.getAbsDecimal(TradePL);
				// The scale is capped at 2 and rounded half-down, so 1.125 becomes 1.12. The field
				// itself is overwritten, so getTradePL later returns the rounded value.
				if(decimal>2) decimal = 2;
				TradePL=TradePL.setScale(decimal, RoundingMode.HALF_DOWN);
				return TradePL.toString();
			}catch(Exception e){
				// Any failure while rounding shows an empty string.
				e.printStackTrace();
				return "";
			}
		}
		else return super.getTradePLString();
	}

	public boolean isAddByPlacing() {
		return isAddByPlacing;
	}

	public void setAddByPlacing(boolean isAddByPlacing) {
		this.isAddByPlacing = isAddByPlacing;
	}

	public boolean hasCleared() {
		return isCleared;
	}

	public void setCleared(boolean isCleared) {
		this.isCleared = isCleared;
	}
	public String getPriceShow(){
		try{
			// A SpotTrade order hides its price until Executed when the DQ confirm setting says
			// not to show it. A Market order always hides it until Executed. Errors are logged and
			// the stored Price is returned.
			if(PlacingType == TraderEnums.OrderType.SpotTrade && 
					!TraderApplication.getTrader().getSettings().isDQConfirmShowPrice() && 
					getPhase() != TraderEnums.Phase.Executed){
				return "";

			}
			else if(PlacingType == TraderEnums.OrderType.Market && getPhase() != TraderEnums.Phase.Executed){
				return "";
			}
		}catch(Exception e){
			Log.e("BMessage", "getPriceShow()", e);
		}
		return Price;
	}	
}
