/*
 * Drives the screen for changing the prices of a placed limit or stop working order, together with
 * its OCO partner, its if-done child prices and, for physical buys, the payment mode. WorkModifiy
 * is the model: it holds the old and new order legs, their ids and an old and a new priceGroup.
 * ViewContainer binds six checkbox and button rows, indexed by LIMIT through STOP_DS, to that
 * model and recomputes which rows are enabled after each change. On confirm, ViewContainer
 * validates the input, runs ModifyOrderTask in the background to submit the model, then reports
 * the result or closes through doBack. The call order matters: construct the controller, call
 * InitData on the model, then call SetView.
 */
package com.zenviro.trader.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.TraderSetting;
import com.zenviro.trader.com.result.ErrorCode;
import com.zenviro.trader.com.util.MyStringHelper;
import com.zenviro.trader.data.InstalmentInfo;
import com.zenviro.trader.data.NumberInputData;
import com.zenviro.trader.data.PriceLimits;
import com.zenviro.trader.message.Account;
import com.zenviro.trader.message.BMessage;
import com.zenviro.trader.message.InstalmentPolicyDetail;
import com.zenviro.trader.message.InstalmentSetting;
import com.zenviro.trader.message.Instrument;
import com.zenviro.trader.message.PriceSettingHelper;
import com.zenviro.trader.message.Quotation;
import com.zenviro.trader.message.TraderEnums.InstalmentType;
import com.zenviro.trader.message.TraderEnums.PaymentForm;
import com.zenviro.trader.message.TraderEnums.PaymentMode;
import com.zenviro.trader.message.TraderEnums.Phase;
import com.zenviro.trader.message.TraderEnums.RecalculateRateType;
import com.zenviro.trader.message.TraderEnums.TradeOptionType;
import com.zenviro.trader.message.WorkingOrder;
import com.zenviro.trader.style.MyTheme;
import com.zenviro.trader.style.ViewHelper;
import com.zenviro.trader.task.GenericTask;
import com.zenviro.trader.task.TaskAdapter;
import com.zenviro.trader.task.TaskFeedback;
import com.zenviro.trader.task.TaskListener;
import com.zenviro.trader.task.TaskParams;
import com.zenviro.trader.task.TaskResult;
import com.zenviro.trader.tcp.ConnectionException;
import com.zenviro.trader.util.TraderFunc;
import com.zenviro.trader.widget.ValueLimit;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;

/**
 * Owns one ViewContainer and one WorkModifiy. On the pad UI it closes dialogs; otherwise it
 * finishes the hosting activity.
 */
public class WorkmodifyController {
	private final String TAG = "WorkmodifyController";
	/**
	 * On the pad UI, doBack dismisses this dialog. It must be assigned before doBack runs there;
	 * any exception from dismissing is printed.
	 */
	public DialogFragment mDialog;
	/**
	 * Dismissed together with mDialog, but only when doBack reports success on the pad UI.
	 */
	public DialogFragment prevDialog;
	private FragmentActivity mActivity;
	private WorkModifiy mWorkModifiy;
	public ViewContainer mViewContainer;
	
	/**
	 * InitView runs before mWorkModifiy is assigned, so at this point the widgets only get their
	 * listeners. SetView binds the model later.
	 */
	public WorkmodifyController(View v,FragmentActivity activity,WorkModifiy workModifiy){
		InitView(v,activity);
		mActivity = activity;
		mWorkModifiy = workModifiy;
	}
	
	public WorkModifiy getWorkModifiy(){
		return mWorkModifiy;
	}
	private void InitView(View view,Activity mActivity){
		mViewContainer = new ViewContainer(view,mActivity);
		mViewContainer.InitWidget();
	}
	/**
	 * setWorkModifiy must come first because setWidget and UpdateWidget read the model. InitWidget
	 * runs a second time here: it looks up the views again and reattaches their listeners.
	 */
	public void SetView(){
		mViewContainer.setWorkModifiy(mWorkModifiy);
		mViewContainer.InitWidget();
		mViewContainer.setWidget();
		mViewContainer.UpdateWidget();
	}
	
	public void submit(){
		mViewContainer.submit();
	}
	
	/**
	 * Pad UI: success dismisses both dialogs, cancel dismisses only the current one. Phone UI:
	 * sets RESULT_OK or RESULT_CANCELED and finishes the activity, playing the reverse slide
	 * animation only on cancel.
	 */
	public void doBack(boolean isOK) {
		if(TraderSetting.isPadUI()){
			try{
				if(isOK){
					mDialog.dismiss();
					prevDialog.dismiss();
				}else mDialog.dismiss();
			}catch(Exception e){
					e.printStackTrace();
				}
		}else{
			mActivity.setResult(isOK? Activity.RESULT_OK : Activity.RESULT_CANCELED);
			mActivity.finish();
			if (!isOK)
				mActivity.overridePendingTransition(R.anim.left_in, R.anim.right_out);
		}
	}
	
	
	//发起
	public static WorkModifiy getWorkModifiyInstance(WorkingOrder order){
		// The returned model has no instrument and no sibling or if-done data until InitData is
		// called on it.
		return new WorkModifiy(order);
	}
	
	/**
	 * Holds the order being modified. It is passed whole to submitModifyOrder, so its fields and
	 * getters form the request.
	 */
	public static class WorkModifiy extends BMessage{
		/**
		 * betterOrderId and stopOrderId are the limit and stop leg ids. getOrderId2 may fill the
		 * missing one with a fresh UUID when OCO is checked.
		 */
		public UUID betterOrderId;
		public UUID stopOrderId;
		public WorkingOrder mOldLimit = null;
		public WorkingOrder mOldStop = null;
		public Instrument mInstrument;
		/**
		 * The account is captured once, when the object is constructed, and is later used for
		 * quotations and price limits.
		 */
		final Account mAccount = TraderApplication.getTrader().mTraderData.getAccount();
		/**
		 * Both groups start with the same strings, through setOldOrder and setPriceOfDone.
		 * newPriceGroup changes as the user edits, and unchecking a row copies the value back from
		 * oldPriceGroup.
		 */
		public priceGroup oldPriceGroup = new priceGroup();
		public priceGroup newPriceGroup = new priceGroup();
		private boolean isIfDone = false;
		private boolean isSuccess = false;
		private ErrorCode mResult = null;
		private boolean isOCO = false;
		private boolean isOrgOCO = false;
		private boolean isOpen = true;
		private boolean isBuy = true;
		private InstalmentSetting mInstalmentSetting = null;
		private InstalmentInfo mInstalmentInfo = null;
		/**
		 * True when the primary leg is the limit (Better) order, false when it is the stop order.
		 * getOrderId and getOldOrder choose by it.
		 */
		public boolean isNormal;
		/**
		 * A Stop trade option makes the stop leg primary; anything else makes the limit leg
		 * primary. setOldOrder only fills a slot for a Placed order, so the chosen slot can stay
		 * empty.
		 */
		public WorkModifiy(WorkingOrder order){
			if(order.TradeOption != null && order.TradeOption.equals(TradeOptionType.Stop))
				isNormal = false;
			else {
				setOldOrder(order);
				isNormal = true;
			}
			setOldOrder(order);
			isBuy = order.IsBuy;
			isOpen = order.IsOpen;
		}
		
		public boolean isOrgOCO(){
			return isOrgOCO;
		}
		
		public boolean isOpen(){
			return isOpen;
		}
		
		public boolean isBuy(){
			return isBuy;
		}
		
		/**
		 * Takes three passes over the account's working orders. First it finds the sibling leg
		 * that shares the TransactionId. Next it finds the if-done children of either leg. Last,
		 * for physical buys, it builds the instalment info.
		 */
		public void InitData(){
			Account account = TraderApplication.getTrader().mTraderData.getAccount();
			mInstrument = account.getInstrumentById(getOldOrder().InstrumentId);
			for(int i = 0; i < account.WorkingOrders.size(); i++){
				WorkingOrder other = account.WorkingOrders.get(i);
				try{
					//相同交易流水
					if(getOldOrder().TransactionId.equals(other.TransactionId) && !other.Id.equals(getOldOrder().Id)){
						setOldOrder(other);
						// When both legs exist, the original order is OCO. The limit leg then
						// becomes primary, even if a stop order was passed in.
						if(mOldLimit != null && mOldStop != null){ 
							isOrgOCO = true;
							if(!isNormal)
								isNormal = true;
						}
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			
			for(int i = 0; i < account.WorkingOrders.size(); i++){
				WorkingOrder order = account.WorkingOrders.get(i);
				// If-done children point to their parent through AssigningOrderId. They are
				// matched against both legs, so children of each parent end up in separate slots.
				if(order.AssigningOrderId != null){
					if(mOldLimit != null && order.AssigningOrderId.equals(mOldLimit.Id) && order.isIfDone()){
						setPriceOfDone(order,true);
					} else if(mOldStop != null && order.AssigningOrderId.equals(mOldStop.Id) && order.isIfDone()) {
						setPriceOfDone(order,false);
					}
				}
			}
			
			//实物分期付款相关
			if(mInstrument.isPhysical() && getOldOrder().IsBuy){
				mInstalmentSetting = mInstrument.getInstalmentSettings();
				InstalmentPolicyDetail instalmentPolicyDetail = null;
				if(mInstalmentSetting != null)
					instalmentPolicyDetail = mInstalmentSetting.getInstalmentPolicyDetail(getOldOrder().getPeriod(), getOldOrder().getFrequence());
				
				if(instalmentPolicyDetail != null)
				{
					PaymentMode paymentMode;
					// A frequence of -1 is read as advance payment, and any other value as
					// instalment.
					if(getOldOrder().getFrequence() == -1){
						paymentMode = PaymentMode.AdvancePayment;
					}
					else paymentMode = PaymentMode.Instalment;
					BigDecimal downPayment = getOldOrder().DownPayment;
					// A down payment the policy rejects is replaced by the policy minimum before
					// the amounts are computed.
					if(instalmentPolicyDetail.isInvalidDownPayment(downPayment))
					{
						downPayment = instalmentPolicyDetail.get_MinDownPayment();
					}
					// The returned array is read by position: index 1 is used as the fee and index
					// 3 as the down payment amount.
					BigDecimal[] values = InstalmentInfo.caculate_MarketValue_Fee_Discount_PayAmount(mInstrument, instalmentPolicyDetail, downPayment, getOldOrder().getLot(), getOldOrder().Price);
					BigDecimal fee = values[1];
					BigDecimal downPaymentAmount = values[3];
					RecalculateRateType recalculateRateType = mInstalmentSetting.getDefaultRecalculateRateType();
					InstalmentType instalmentType = mInstalmentSetting.getDefaultInstalmentType();
					// Instalment orders keep their own instalment type and recalculate type.
					// Advance payment keeps the setting defaults.
					if(paymentMode == PaymentMode.Instalment)//分期付款继承
					{
						instalmentType = getOldOrder().getInstalmentType();
						recalculateRateType = getOldOrder().getRecalculateRateType();
					}
					
					mInstalmentInfo = InstalmentInfo.getDefaultInstalmentInfo(instalmentPolicyDetail, downPayment, instalmentType, recalculateRateType, fee, paymentMode);
					mInstalmentInfo.setInterestRate(instalmentPolicyDetail.get_InterestRate());
					mInstalmentInfo.setDownPaymentAmount(downPaymentAmount);
				}
				else {
					// With no matching policy detail, the info falls back to full amount with no
					// detail attached.
					mInstalmentInfo = new InstalmentInfo(null, PaymentMode.FullAmount);
				}
			}
		}
		
		/**
		 * Returns null when the chosen slot was never filled, for example when the order passed in
		 * was not Placed.
		 */
		public WorkingOrder getOldOrder(){
			return isNormal ? mOldLimit : mOldStop;
		}
		
		/**
		 * Only Placed orders that carry a trade option are stored. Better goes to the limit slot
		 * and Stop to the stop slot, and the price is written into both groups. Any other order is
		 * only logged.
		 */
		private void setOldOrder(WorkingOrder order){
			if(order.TradeOption != null && order.getPhase().equals(Phase.Placed)){
				if(order.TradeOption.equals(TradeOptionType.Better)){
					mOldLimit = order;
					betterOrderId = mOldLimit.Id;
					// The chained assignment puts the same price string into the old and new
					// groups, so they compare equal until the user edits.
					newPriceGroup.setPriceLimit = oldPriceGroup.setPriceLimit = order.Price;
				} else if(order.TradeOption.equals(TradeOptionType.Stop)){
					mOldStop = order;
					stopOrderId = mOldStop.Id;
					newPriceGroup.setPriceStop = oldPriceGroup.setPriceStop = order.Price;
				}
			}else 
				Log.e("MY_DEBUG","Please Check the order type, this is not a Limit or Stop order ?");
		}
		/**
		 * isIfLimit picks the parent leg. Within that parent, a Better child fills the limit slot
		 * and any other trade option fills the stop slot.
		 */
		private void setPriceOfDone(WorkingOrder order,boolean isIfLimit){
			if(isIfLimit){
				if(order.TradeOption.equals(TradeOptionType.Better)){
					newPriceGroup.LimitPriceForIfLimit = oldPriceGroup.LimitPriceForIfLimit = order.Price;
				}else 
					newPriceGroup.StopPriceForIfLimit = oldPriceGroup.StopPriceForIfLimit = order.Price;
			}else{
				if(order.TradeOption.equals(TradeOptionType.Better)){
					newPriceGroup.LimitPriceForIfStop = oldPriceGroup.LimitPriceForIfStop = order.Price;
				}else 
					newPriceGroup.StopPriceForIfStop = oldPriceGroup.StopPriceForIfStop = order.Price;
			}
		}
		/**
		 * Returns null for an id outside LIMIT through STOP_DS; otherwise it returns the stored
		 * string, which may be empty.
		 */
		public String getPrice(boolean isNewPrice,int id){
			return isNewPrice ? newPriceGroup.getPrice(id) : oldPriceGroup .getPrice(id);
		}
		
		/**
		 * Gives the enable state of one row. LIMIT has no body and falls through, so it shares the
		 * STOP rules. The instrument's limit/stop flag enables the row, and the later checks can
		 * only turn it off.
		 */
		public boolean getPriceChangeEnable(int TYPE){
			boolean ret = false;
			switch (TYPE) {
			case LIMIT:
				
			case STOP:
				if(mInstrument.getLimitStopEnable())
					ret = true;
				if(!mInstrument.getNewLSSameTimeEnable()){
					// For an opening order whose instrument forbids setting limit and stop
					// together, a new limit price disables the STOP row and vice versa. For
					// example, setPriceLimit "1.25" with TYPE STOP gives false.
					if(isOpen && ((newPriceGroup.setPriceLimit.length() > 0 && TYPE == STOP) || (newPriceGroup.setPriceStop.length() > 0 && TYPE == LIMIT)))
						ret = false;
				}
				// When OCO cannot be placed, only the primary leg's own row stays editable. For
				// example, isNormal true disables STOP.
				if(!getOCOPlaceEnable()){
					if((!isNormal && TYPE == LIMIT) || (isNormal && TYPE == STOP))
					ret = false;
				}
				break;
			// Done rows need if-done checked, the instrument's if-done flag, and a non-empty new
			// price on their parent leg.
			case LIMIT_DL:
			case LIMIT_DS:
				if(isIfDone && mInstrument.getIfDoneEnable() && newPriceGroup.setPriceLimit.length() > 0)
					ret = true;
				break;
			case STOP_DL:
			case STOP_DS:
				if(isIfDone && mInstrument.getIfDoneEnable() && newPriceGroup.setPriceStop.length() > 0)
					ret = true;
				break;
			default:
				break;
			}
			return ret;
		}
		
		/**
		 * Checking a row loads the default price from the current limits. Unchecking restores the
		 * old price, so an unchecked row never keeps an edited value.
		 */
		public void setNewPriceChecked(boolean checked , int id){
			if(checked){
				PriceLimits setting = getPriceLimits(id);
				newPriceGroup.setPrice(id, setting.defPrice.toString());
			}else {
				newPriceGroup.setPrice(id, oldPriceGroup.getPrice(id));
			}
		}
		/**
		 * LIMIT and STOP limits are derived from the live quotation plus the primary order's side
		 * and lot. Done limits are derived from the parent's new price, which must parse as a
		 * number because new BigDecimal rejects an empty string. The default branch covers
		 * STOP_DL, STOP_DS and any other id.
		 */
		private PriceLimits getPriceLimits(int type){
			PriceLimits setting;
			switch (type) {
			case LIMIT:
			case STOP:
				Quotation q = mAccount.getQuotationById(mInstrument.Id);
				setting = PriceSettingHelper.getLimitStopPriceSettings(mAccount, mInstrument, q, type == LIMIT ? true : false, getOldOrder().IsBuy,getOldOrder().Lot);
				break;
			case LIMIT_DL:
			case LIMIT_DS:
				setting = PriceSettingHelper.getDonePriceSettings(mAccount, mInstrument, new BigDecimal(newPriceGroup.setPriceLimit), type == LIMIT_DL ? true : false, getOldOrder().IsBuy);
				break;
			case STOP_DL:
			case STOP_DS:
			default:
				setting = PriceSettingHelper.getDonePriceSettings(mAccount, mInstrument, new BigDecimal(newPriceGroup.setPriceStop), type == STOP_DL ? true : false, getOldOrder().IsBuy);
				break;
			}
			return setting;
		}
		
		/**
		 * Builds the number picker's range and step from the limits. The current new price is
		 * preset only when it parses and the limits accept it; otherwise the picker starts at the
		 * limits' default.
		 */
		private NumberInputData getPriceInputData(int id){
			NumberInputData data = new NumberInputData();
			data.setTitle(R.string.place_pleaseInputPrice);
			PriceLimits setting = getPriceLimits(id);
			data.setValueLimit(new ValueLimit(setting.defPrice, setting.maxPrice, setting.minPrice, setting.Step));
			BigDecimal defPrice = MyStringHelper.getBigDecimal(getPrice(true, id), null);
			if (defPrice != null && !setting.isInvoliadPrice(defPrice))
				data.getValueLimit().setValue = defPrice;
			return data;
		}
		
		/**
		 * OCO permission depends on whether the order opens or closes a position.
		 */
		public boolean getOCOPlaceEnable(){
			return isOpen ? mInstrument.getNewOCOEnable() : mInstrument.getCloseOCOEnable();
		}
		
		public void setIfDonechecked(boolean checked){
			isIfDone = checked;
		}
		
		public boolean getIfDonechecked(){
			return isIfDone;
		}
		
		public void setOCOchecked(boolean checked){
			isOCO = checked;
		}
		
		public Boolean getOCOchecked(){
			return isOCO;
		}
		
		/**
		 * If-done is offered only when the primary order is an opening order.
		 */
		public boolean getIfDOnePlaceEnable(){
			return getOldOrder().IsOpen ? mInstrument.getIfDoneEnable() : false;
		}
		/**
		 * Returns the primary leg's id, or an empty string when it is unset.
		 */
		public String getOrderId(){
			UUID id = isNormal ? betterOrderId : stopOrderId;
			return id != null ? id.toString() : "" ;
		}
		
		/**
		 * Returns the secondary leg's id. When OCO is checked and that leg does not exist yet, a
		 * random UUID is created and stored, so later calls and getResultString see the same id.
		 */
		public String getOrderId2(){
			UUID id = isNormal ? stopOrderId : betterOrderId;
			if(id == null && isOCO){
				if(isNormal){
					id = UUID.randomUUID();
					stopOrderId = id;	
				}else {
					id = UUID.randomUUID();
					betterOrderId = id;
				}
			}
			return id != null ? id.toString() :"" ;
		}
		
		public void setModifyResult(boolean success){
			this.isSuccess = success;
		}
		
		public boolean getModifyResult(){
			return isSuccess;
		}
		
		public void setResultErrorCode(ErrorCode result){
			mResult = result;
		}
		
		/**
		 * Returns false until a result code is set.
		 */
		public boolean isResultOk()
		{
			synchronized (this)
			{
				boolean ret = false;
				if (mResult != null)
					ret = mResult.isResultOk();
				return ret;
			}
		}
		
		/**
		 * On failure, each orderIDList entry is paired with the resStingList entry at the same
		 * index. Ids that match a leg get a Limit or Stop label; for example, one entry for
		 * betterOrderId with text "X" yields the Limit label, a space, then "X" and a newline. Any
		 * exception is printed and the text built so far is returned.
		 */
		public String getResultString(){
			String ret = "";
			try{
				if(!isResultOk()){
					int count = mResult.orderIDList.size();
					for(int i = 0 ; i < count ; i++){
						UUID id = mResult.orderIDList.get(i);
						if(id != null && (id.equals(betterOrderId) || id.equals(stopOrderId))){
							boolean isLimt = id.equals(betterOrderId);
							ret += TraderApplication.getTrader().getString(isLimt ? R.string.Limit : R.string.Stop) + " ";
						}
						ret += mResult.resStingList.get(i) + "\n";
					}
				}else 
					ret += TraderApplication.getTrader().getString(R.string.ChangeOrderPriceSuccessed);
			}catch(Exception e){
				e.printStackTrace();
			}
			return ret;
		}
		
		public Instrument getInstrument()
		{
			return mInstrument;
		}
		
		public InstalmentInfo getInstalmentInfo(){
			return mInstalmentInfo;
		}
		
		public boolean isPhysicalOrder(){
			return getInstrument().isPhysical();
		}
		
		/**
		 * Uses the new limit price, falling back to the new stop price when the limit price is
		 * null or empty.
		 */
		public String getLivePriceForPhysical(){
			String limitPrice = getPrice(true, LIMIT);
			String stopPrice = getPrice(true, STOP);
			if(MyStringHelper.isNullOrEmpty(limitPrice))
				limitPrice = stopPrice;
			return limitPrice;
		}
		
		/**
		 * A change of mode counts as changed. Within the same mode, advance payment compares only
		 * the down payment. Instalment compares, in turn, the down payment, recalculate type,
		 * frequence or period, and instalment type. Exceptions are printed and leave the result
		 * false.
		 */
		public boolean isInstalmentInfoChanged(){
			boolean ret = false;
			try{
				if(mInstalmentInfo != null){
					if(mInstalmentInfo.getPaymentMode() != getOldOrder().getPaymentMode())
						ret = true;
					else {
						if(mInstalmentInfo.getPaymentMode() == PaymentMode.AdvancePayment)
						{
							if(!mInstalmentInfo.getDownPayment().equals(getOldOrder().getDownPayment()))
								ret = true;
						}else if(mInstalmentInfo.getPaymentMode() == PaymentMode.Instalment){
							if(!mInstalmentInfo.getDownPayment().equals(getOldOrder().getDownPayment()))
								ret = true;
							else if(!mInstalmentInfo.get_RecalculateRateType().equals(getOldOrder().getRecalculateRateType()))
								ret = true;
							else if(mInstalmentInfo.getFrequence() != getOldOrder().getFrequence() || mInstalmentInfo.getPeriod() != getOldOrder().getPeriod())
								ret = true;
							else if(mInstalmentInfo.getInstalmentType() != getOldOrder().getInstalmentType())
								ret = true;
						}
					}							
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			return ret;
		}
	}
	
	/**
	 * Six price strings, addressed by the LIMIT through STOP_DS constants. Unset slots hold an
	 * empty string rather than null.
	 */
	public static class priceGroup{
		private String setPriceLimit = "";
		private String LimitPriceForIfLimit = "";
		private String StopPriceForIfLimit = "";
		private String setPriceStop = "";
		private String LimitPriceForIfStop = "";
		private String StopPriceForIfStop = "";
		
		public String getPrice(int id){
			String str = null;
			switch(id){
			case LIMIT:str = setPriceLimit;break;
			case LIMIT_DL:str = LimitPriceForIfLimit; break;
			case LIMIT_DS:str = StopPriceForIfLimit;break;
			case STOP:str = setPriceStop;break;
			case STOP_DL:str = LimitPriceForIfStop; break;
			case STOP_DS:str = StopPriceForIfStop;break;
			default:str = null;break;
			}
			return str;
		}
		
		/**
		 * A null price is stored as an empty string. It returns the stored value, or null without
		 * storing anything when the id is unknown.
		 */
		public String setPrice(int id,String price){
			String ret;
			if(price == null) price = "";
			switch(id){
			case LIMIT:ret = setPriceLimit = price; break;
			case LIMIT_DL:ret = LimitPriceForIfLimit = price; break;
			case LIMIT_DS:ret = StopPriceForIfLimit = price; break;
			case STOP:ret = setPriceStop = price; break;
			case STOP_DL:ret = LimitPriceForIfStop = price; break;
			case STOP_DS:ret = StopPriceForIfStop = price; break;
			default:ret =  null;break;
			}
			return ret;
		}
	}
	
	/**
	 * Row indexes shared by priceGroup, getPriceChangeEnable and the widget arrays. checkbox_1 to
	 * checkbox_6 and btn_set1 to btn_set6 map to them in this order.
	 */
	public static final int LIMIT = 0;
	public static final int LIMIT_DL = 1;
	public static final int LIMIT_DS = 2;
	public static final int STOP = 3;
	public static final int STOP_DL = 4;
	public static final int STOP_DS = 5;
	
	/**
	 * Callbacks through which the widgets report user actions; ViewContainer implements them.
	 */
	public interface IModifyListener {
		public void onPriceCheckChanged(boolean isChecked,int id);
		public void onIfDoneCheckChanged(boolean isChecked);
		public void onOCOcheckChanged(boolean isChecked);
		public void onPriceChanged(NumberInputData data,int id);
	}
	
	/**
	 * Binds the layout to WorkModifiy. The checkbox, button, enable and checked arrays are
	 * parallel and indexed by the row constants.
	 */
	class ViewContainer implements IModifyListener{
		private WorkModifiy mWorkModifiy;
		private View mContainer;
		private Activity mActivity;
		CheckBox mIfDoneCheck;
		CheckBox mOCOCheck;
		CheckBox[] mCheckBoxGroup;
		Button[] mButtonGroup;
		Button btnRight;
		/**
		 * mCheckGroupEnable holds each row's last computed enable state. mCheckGroupChecked
		 * records whether a row shows the new price (true) or the old one (false).
		 */
		final boolean[] mCheckGroupEnable = new boolean[6];
		final boolean[] mCheckGroupChecked = new boolean[6];
		boolean isIfDoneChecked;
		boolean isOCOChecked;
		boolean isIfDoneEnable;
		boolean isOCOEnable;
		View layout_order_paytype;
		RadioGroup mGroup;
		RadioButton mFullPayment;
		RadioButton mInstalment;
		RadioButton mPrepay;
		Button mSetBtn;
		public ViewContainer(View view,Activity mActivity){
			this.mContainer = view;	
			this.mActivity = mActivity;
		}
		
		public void setWorkModifiy(WorkModifiy workModifiy){
			this.mWorkModifiy = workModifiy;
		}
		
		/**
		 * Looks up the views and attaches listeners only; it reads no model data. Position i in
		 * each id array is row i.
		 */
		void InitWidget()
		{
			TextView tv = (TextView)mContainer.findViewById(R.id.text_title);
			tv.setText(R.string.LimitCloseOrderSummary);
			Button btnBack = (Button)mContainer.findViewById(R.id.button_headback);
			btnBack.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					doBack(false);
				}
			});
			
			//确认键
			btnRight = (Button) mContainer.findViewById(R.id.button_right);
			btnRight.setText(R.string.Confirm);
			btnRight.setVisibility(View.VISIBLE);
			btnRight.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					submit();
				}
			});
			final int[] checkboxIds = new int[]{R.id.checkbox_1,R.id.checkbox_2,R.id.checkbox_3,R.id.checkbox_4,R.id.checkbox_5,R.id.checkbox_6};
			CheckBox[] checkBoxGroup = new CheckBox[checkboxIds.length];
			OnCheckedChangeListener checkedListener = new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Maps the changed checkbox back to its row index by searching the id array.
					for(int i = 0 ; i< checkboxIds.length;i++){
						if(buttonView.getId() == checkboxIds[i])
						{
							onPriceCheckChanged(isChecked,i);
						}
					}
				}
			};
			
			for(int i = 0 ; i< checkboxIds.length ; i++){
				checkBoxGroup[i] = (CheckBox)mContainer.findViewById(checkboxIds[i]);
				checkBoxGroup[i].setOnCheckedChangeListener(checkedListener);
			}
			
			final int[] priceButtonIds = new int[]{R.id.btn_set1,R.id.btn_set2,R.id.btn_set3,R.id.btn_set4,R.id.btn_set5,R.id.btn_set6};
			final Button[] buttonGroup = new Button[6];
			OnClickListener clickListenner = new OnClickListener() {
				@Override
				public void onClick(View v) {
					for(int i = 0 ; i < priceButtonIds.length ; i++){
						if(v.getId() == priceButtonIds[i])
						{
							// Copies the index into a final local so the picker callback can reach
							// it.
							final int i_tag = i;
							NumberInputData data = mWorkModifiy.getPriceInputData(i);
							data.setOnListener(new NumberInputData.OnBtnClickListener() {
								
								@Override
								public void onBtnOkClick(BigDecimal value) {
									// An accepted value is stored and shown. A null value clears
									// the slot and unchecks the row; if the row was checked, that
									// fires onPriceCheckChanged, which restores the old price.
									if(value != null)
									{
									   mWorkModifiy.newPriceGroup.setPrice(i_tag,value.toString());
									   buttonGroup[i_tag].setText(value.toString());
									}
									else
									{
										 mWorkModifiy.newPriceGroup.setPrice(i_tag,"");
										 buttonGroup[i_tag].setText("");
										 ((CheckBox) mContainer.findViewById(checkboxIds[i_tag])).setChecked(false);
									}
								}
							});
							onPriceChanged(data,i);
						}
					}
				}
			};
			
			// The loop reuses checkboxIds.length, which equals the six button ids.
			for(int i = 0 ; i< checkboxIds.length ; i++){
				buttonGroup[i] = (Button)mContainer.findViewById(priceButtonIds[i]);
				buttonGroup[i].setOnClickListener(clickListenner);
			}
			
			CheckBox OCOCheck = (CheckBox) mContainer.findViewById(R.id.checkbox_7);
			CheckBox IfDoneCheck = (CheckBox) mContainer.findViewById(R.id.checkbox_8);
			
			OnCheckedChangeListener checkedChangeListener = new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(buttonView.getId() == R.id.checkbox_7)
						onOCOcheckChanged(isChecked);
					else if(buttonView.getId() == R.id.checkbox_8)
						onIfDoneCheckChanged(isChecked);
				}
			};
			
			OCOCheck.setOnCheckedChangeListener(checkedChangeListener);
			IfDoneCheck.setOnCheckedChangeListener(checkedChangeListener);
			
			mButtonGroup = buttonGroup;
			mCheckBoxGroup = checkBoxGroup;
			mIfDoneCheck = IfDoneCheck;
			mOCOCheck = OCOCheck;
			
			//分期付款初始化
			layout_order_paytype = mContainer.findViewById(R.id.layout_order_paytype);
			int textColor = MyTheme.getNormalTextColor();
			TextView text_paytype = (TextView) mContainer.findViewById(R.id.text_paytype);
			text_paytype.setTextColor(textColor);
			mGroup = (RadioGroup)mContainer.findViewById(R.id.radiogroup_paytype);
			ViewHelper.setViewBgDrawable(mGroup, MyTheme.getListLikeItemBg());
			RadioGroup.OnCheckedChangeListener mPayTypeChangeListener = new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					onPayTypeChange(group,checkedId);
				}
			};
			mGroup.setOnCheckedChangeListener(mPayTypeChangeListener);
			// The radio buttons are taken by position: 0 is full payment, 1 instalment and 2
			// prepay. The layout must keep that order.
			mFullPayment = (RadioButton) mGroup.getChildAt(0);
			mInstalment = (RadioButton) mGroup.getChildAt(1);
			mPrepay = (RadioButton) mGroup.getChildAt(2);
			mFullPayment.setTextColor(textColor);
			mInstalment.setTextColor(textColor);
			mPrepay.setTextColor(textColor);
			mSetBtn = (Button) mContainer.findViewById(R.id.button_order_paytypedetail);
			final View.OnClickListener mPayTypeClickListener = new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onPayTypeSettingClick(v);
				}
			};
			mSetBtn.setOnClickListener(mPayTypeClickListener);
		}

		/**
		 * Opens the payment detail dialog for instalment or prepay. It first requires a new limit
		 * or stop price, and it opens the dialog only when the setting has active instalment
		 * details.
		 */
		private void onPayTypeSettingClick(View v) {
			if (mGroup.getCheckedRadioButtonId() == mInstalment.getId())
			{
				if (MyStringHelper.isNullOrEmpty(mWorkModifiy.getPrice(true, LIMIT)) && MyStringHelper.isNullOrEmpty(mWorkModifiy.getPrice(true, STOP)))
				{
					Toast.makeText(mActivity, R.string.PriceAlert_PriceIsInvalid, Toast.LENGTH_LONG).show();
					return ;
				}
				if (mWorkModifiy.mInstalmentSetting.getActiveInstalmentPayDetails().size() > 0)
				{
					mWorkModifiy.mInstalmentInfo.setPaymentMode(PaymentMode.Instalment);
					mSetBtn.setVisibility(View.VISIBLE);
					WorkmodifyActivity.showWorkModifyPhyPaymentSettingDialog((FragmentActivity)mActivity, null, mWorkModifiy);
				}
			}
			else if (mGroup.getCheckedRadioButtonId() == mPrepay.getId())
			{
				if (MyStringHelper.isNullOrEmpty(mWorkModifiy.getPrice(true, LIMIT)) && MyStringHelper.isNullOrEmpty(mWorkModifiy.getPrice(true, STOP)))
				{
					Toast.makeText(mActivity, R.string.PriceAlert_PriceIsInvalid, Toast.LENGTH_LONG).show();
					return ;
				}
				if (mWorkModifiy.mInstalmentSetting.getActiveInstalmentPayDetails().size() > 0)
				{
					mWorkModifiy.mInstalmentInfo.setPaymentMode(PaymentMode.AdvancePayment);
					mSetBtn.setVisibility(View.VISIBLE);
					WorkmodifyActivity.showWorkModifyPhyPaymentSettingDialog((FragmentActivity)mActivity, null, mWorkModifiy);
				}
			}
		}

		/**
		 * Switching to instalment or prepay rebuilds the info from the setting's default detail
		 * and minimum down payment, priced at the live new price. Switching to full payment only
		 * changes the mode. Nothing is recomputed when the mode already matches. The checked
		 * option is then shown bold, and the detail button is hidden for full payment.
		 */
		private void onPayTypeChange(RadioGroup group, int checkedId) {
			if(checkedId == mFullPayment.getId())
			{
				if(!PaymentMode.FullAmount.equals(mWorkModifiy.mInstalmentInfo.getPaymentMode()))
					mWorkModifiy.mInstalmentInfo.setPaymentMode(PaymentMode.FullAmount);
			}
			else if(checkedId == mInstalment.getId())
			{
				if(!PaymentMode.Instalment.equals(mWorkModifiy.mInstalmentInfo.getPaymentMode()))
				{
					InstalmentSetting instalmentSetting = mWorkModifiy.mInstalmentSetting;
					InstalmentPolicyDetail instalmentPolicyDetail = instalmentSetting.getDefaultInstalmentPayDetails();
					BigDecimal downPayment = instalmentPolicyDetail.get_MinDownPayment();
					BigDecimal[] values = InstalmentInfo.caculate_MarketValue_Fee_Discount_PayAmount(mWorkModifiy.getInstrument(), instalmentPolicyDetail, downPayment, mWorkModifiy.getOldOrder().getLot(), mWorkModifiy.getLivePriceForPhysical());
					BigDecimal fee = values[1];
					mWorkModifiy.mInstalmentInfo.update(instalmentPolicyDetail, downPayment, instalmentSetting.getDefaultInstalmentType(), instalmentSetting.getDefaultRecalculateRateType(), fee, PaymentMode.Instalment);
				}
			}
			else{
				if(!PaymentMode.AdvancePayment.equals(mWorkModifiy.mInstalmentInfo.getPaymentMode()))
				{
					InstalmentSetting instalmentSetting = mWorkModifiy.mInstalmentSetting;
					InstalmentPolicyDetail instalmentPolicyDetail = instalmentSetting.getAdvancePaymentDetail();
					BigDecimal downPayment = instalmentPolicyDetail.get_MinDownPayment();
					BigDecimal[] values = InstalmentInfo.caculate_MarketValue_Fee_Discount_PayAmount(mWorkModifiy.getInstrument(), instalmentPolicyDetail, downPayment, mWorkModifiy.getOldOrder().getLot(), mWorkModifiy.getLivePriceForPhysical());
					BigDecimal fee = values[1];
					BigDecimal downPaymentAmount = values[3];
					mWorkModifiy.mInstalmentInfo.update(instalmentPolicyDetail, downPayment, instalmentSetting.getDefaultInstalmentType(), instalmentSetting.getDefaultRecalculateRateType(), fee, PaymentMode.AdvancePayment);
					mWorkModifiy.mInstalmentInfo.setInterestRate(instalmentPolicyDetail.get_InterestRate());
					mWorkModifiy.mInstalmentInfo.setDownPaymentAmount(downPaymentAmount);
				}
			}
			mFullPayment.setTypeface(mFullPayment.isChecked() ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
			mInstalment.setTypeface(mInstalment.isChecked() ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
			mPrepay.setTypeface(mPrepay.isChecked() ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
			mSetBtn.setVisibility(checkedId == mFullPayment.getId() ? View.INVISIBLE : View.VISIBLE);
		}

		/**
		 * Resets every row to unchecked, so each row first shows its old price. It also shows the
		 * if-done and OCO boxes only when they are allowed, and preselects the payment radio from
		 * the old order.
		 */
		private void setWidget(){
			updateWidgetEnableValue(false);
			for(int i = 0 ; i < mCheckBoxGroup.length ; i++){
				mCheckBoxGroup[i].setEnabled(mCheckGroupEnable[i]);
				mCheckBoxGroup[i].setChecked(false);
				mCheckGroupChecked[i] = false;
				mButtonGroup[i].setEnabled(mCheckGroupEnable[i] && mCheckBoxGroup[i].isChecked());
			}
			mIfDoneCheck.setVisibility(mWorkModifiy.getIfDOnePlaceEnable() ?  View.VISIBLE  :  View.GONE);
			mOCOCheck.setVisibility(mWorkModifiy.getOCOPlaceEnable()  ? View.VISIBLE  :  View.GONE);
			isIfDoneChecked = false;
			isOCOChecked = false;
			
			//分期付款
			if(mWorkModifiy.mInstalmentSetting != null)
			{
				List<PaymentForm> list = mWorkModifiy.mInstrument.getAllowedPayments();
				mPrepay.setVisibility(list.contains(PaymentForm.Prepay) ? View.VISIBLE : View.GONE);
				mInstalment.setVisibility(list.contains(PaymentForm.Instalment) ? View.VISIBLE : View.GONE);
				mFullPayment.setVisibility(list.contains(PaymentForm.FullPayment) ? View.VISIBLE : View.GONE);
				// Checking a radio button fires onPayTypeChange, which recomputes mInstalmentInfo
				// only when its mode differs from the one selected.
				PaymentMode mode = mWorkModifiy.getOldOrder().getPaymentMode();
				if(mode.equals(PaymentMode.FullAmount))
				{
					mFullPayment.setChecked(true);
				}
				else if(mode.equals(PaymentMode.Instalment))
				{
					mInstalment.setChecked(true);
				}
				else if(mode.equals(PaymentMode.AdvancePayment))
					mPrepay.setChecked(true);
				if(list.contains(PaymentForm.Prepay) || list.contains(PaymentForm.Instalment))
					layout_order_paytype.setVisibility(View.VISIBLE);
				else layout_order_paytype.setVisibility(View.INVISIBLE);
			}else layout_order_paytype.setVisibility(View.INVISIBLE);
		}
		
		/**
		 * OCO is possible only when OCO is allowed and both a limit and a stop price exist, from
		 * either the new or the old group. For example, an old limit "1.2" with only a new stop
		 * "1.1" qualifies.
		 */
		private boolean getOCOEnable(){
			boolean ret = false;
			if(mWorkModifiy.getOCOPlaceEnable()){
				try{
					if( (mWorkModifiy.getPrice(true, LIMIT).length() > 0 || mWorkModifiy.getPrice(false, LIMIT).length() > 0) &&
						(mWorkModifiy.getPrice(true, STOP).length() > 0 || mWorkModifiy.getPrice(false, STOP).length() > 0)
					  ){
							ret = true;
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			return ret;
		}
		
		/**
		 * Recomputes every row's enable state from the model, then tightens it. The OCO box is
		 * auto-checked whenever OCO is possible, except when the refresh comes from the OCO box
		 * itself, so a user's uncheck sticks.
		 */
		private void updateWidgetEnableValue(boolean isOcoChanged){
			for(int i = 0 ; i < mCheckBoxGroup.length ; i++){
				mCheckGroupEnable[i] = mWorkModifiy.getPriceChangeEnable(i);
				mCheckBoxGroup[i].setEnabled(mCheckGroupEnable[i]);
			}
			
			if(getOCOEnable()){
				isOCOEnable = true;
				if(!isOcoChanged)
					mOCOCheck.setChecked(true);
			}else {
				isOCOEnable = false;
				mOCOCheck.setChecked(false);
				mOCOCheck.setEnabled(false);
			}
			
			// A parent row's price is read from the new group when the row is checked and from the
			// old group otherwise. Without a price, or when the parent is disabled, its two done
			// rows are disabled.
			String temp = mWorkModifiy.getPrice(mCheckGroupChecked[LIMIT],LIMIT);
			if(!mCheckGroupEnable[LIMIT] || temp == null ||temp.equals("")){
				mCheckGroupEnable[LIMIT_DL] = false;
				mCheckGroupEnable[LIMIT_DS] = false;
			}
			
			temp = mWorkModifiy.getPrice(mCheckGroupChecked[STOP],STOP);
			if(!mCheckGroupEnable[STOP] || temp == null ||temp.equals("")){
				mCheckGroupEnable[STOP_DL] = false;
				mCheckGroupEnable[STOP_DS] = false;
			}
			
			// Unchecking a disabled row fires onPriceCheckChanged, which re-enters this method
			// through UpdateWidget. This ends because rows that are already unchecked fire
			// nothing.
			for(int i = 0 ; i < mCheckGroupEnable.length ; i++){
				if(!mCheckGroupEnable[i]) {
					mCheckGroupChecked[i] = false;
					mCheckBoxGroup[i].setChecked(false);
				}
			}
			
			isIfDoneEnable = mWorkModifiy.getIfDOnePlaceEnable();
			mIfDoneCheck.setEnabled(isIfDoneEnable);
			mOCOCheck.setEnabled(false);
		}
		
		/**
		 * Unchecked rows show the old price and checked rows show the new one. Both branches
		 * display the text the same way, and the confirm button is enabled again.
		 */
		public void UpdateWidget(){
			updateWidgetEnableValue(false);
			for(int i = 0 ; i < mCheckGroupChecked.length ; i++){
				if(mCheckGroupEnable[i]){
					setPriceShow(mButtonGroup[i], mWorkModifiy.getPrice(mCheckGroupChecked[i],i),true);
				} else {
					setPriceShow(mButtonGroup[i], mWorkModifiy.getPrice(mCheckGroupChecked[i],i), false);
				}
			}
			btnRight.setEnabled(true);
		}
		
		private void setPriceShow(Button btn,String text,boolean flag){
			if(text == null) 
				btn.setText("");
			else 
				btn.setText(text);
		}
		
		/**
		 * Returns the first problem found as text, or null. A newly added leg, whose slot is still
		 * empty, is first checked against lot limits. Prices are then checked in this order:
		 * limit, its done prices, stop, its done prices.
		 */
		private String getSubmitErrorInfo()
		{
			String error = null;
			if(!mCheckBoxGroup[LIMIT].isChecked() && 
					!mCheckBoxGroup[LIMIT].isChecked() && 
					!mIfDoneCheck.isChecked()	
			  );
			// The lot check uses the primary order's instrument, side, open flag and lot. It
			// applies only to a checked row whose leg does not exist yet.
			Instrument instrument = mWorkModifiy.getOldOrder().getInstrument();
			if(mCheckBoxGroup[LIMIT].isChecked() && mWorkModifiy.mOldLimit == null){
				error = checkLimitStopMaxLot(instrument,true,mWorkModifiy.isBuy(),mWorkModifiy.isOpen(),mWorkModifiy.getOldOrder().Lot);
				
			} else if(mCheckBoxGroup[STOP].isChecked() && mWorkModifiy.mOldStop == null){
				error = checkLimitStopMaxLot(instrument,false,mWorkModifiy.isBuy(),mWorkModifiy.isOpen(),mWorkModifiy.getOldOrder().Lot);
			}
			
			if(MyStringHelper.isNullOrEmpty(error))
			{
				if(!MyStringHelper.isNullOrEmpty(mWorkModifiy.getPrice(true,LIMIT)))
				{
					BigDecimal limitPrice = MyStringHelper.getBigDecimal(mWorkModifiy.getPrice(true,LIMIT));
					// An out-of-range limit price counts only when the limit row or OCO is
					// checked, because only then would it be submitted.
					if(mWorkModifiy.getPriceLimits(LIMIT).isInvoliadPrice(limitPrice) && (mCheckBoxGroup[LIMIT].isChecked() || isOCOChecked))
					{
						error = TraderFunc.getResString(R.string.place_LimitPriceTitle) + "[" + limitPrice + "] " + TraderFunc.getResString(R.string.PriceIsInvalid);
						return error;
					}
					
					if(MyStringHelper.isNullOrEmpty(error) && isIfDoneChecked){
						
						String iflimit_doneLimt = mWorkModifiy.getPrice(true, LIMIT_DL);
						if(!MyStringHelper.isNullOrEmpty(iflimit_doneLimt)){
							BigDecimal doneLimtPrice = MyStringHelper.getBigDecimal(iflimit_doneLimt);
							if(mWorkModifiy.getPriceLimits(LIMIT_DL).isInvoliadPrice(doneLimtPrice))
							{
								error = "[" + iflimit_doneLimt + "] " + TraderFunc.getResString(R.string.PriceIsInvalid);
								return error;
							}
						}
						
						String iflimit_doneStop = mWorkModifiy.getPrice(true, LIMIT_DS);
						if(!MyStringHelper.isNullOrEmpty(iflimit_doneStop)){
							BigDecimal doneStopPrice = MyStringHelper.getBigDecimal(iflimit_doneStop);
							if(mWorkModifiy.getPriceLimits(LIMIT_DS).isInvoliadPrice(doneStopPrice))
							{
								error = "[" + iflimit_doneStop + "] " + TraderFunc.getResString(R.string.PriceIsInvalid);
								return error;
							}
						}
					}
				}
				
				if(!MyStringHelper.isNullOrEmpty(mWorkModifiy.getPrice(true,STOP)))
				{
					BigDecimal stopPrice = MyStringHelper.getBigDecimal(mWorkModifiy.getPrice(true,STOP));
					// This check sets error without returning, but the non-empty error still skips
					// the done checks below, so the stop message is what gets returned.
					if(mWorkModifiy.getPriceLimits(STOP).isInvoliadPrice(stopPrice) && (mCheckBoxGroup[STOP].isChecked() || isOCOChecked))
					{
						error = TraderFunc.getResString(R.string.place_StopPriceTitle) + "[" + stopPrice + "] " + TraderFunc.getResString(R.string.PriceIsInvalid);
					}
					
					if(MyStringHelper.isNullOrEmpty(error) && isIfDoneChecked){
						String ifstop_doneLimt = mWorkModifiy.getPrice(true, STOP_DL);
						if(!MyStringHelper.isNullOrEmpty(ifstop_doneLimt)){
							BigDecimal doneLimtPrice = MyStringHelper.getBigDecimal(ifstop_doneLimt);
							if(mWorkModifiy.getPriceLimits(STOP_DL).isInvoliadPrice(doneLimtPrice))
							{
								error = "[" + ifstop_doneLimt + "] " + TraderFunc.getResString(R.string.PriceIsInvalid);
								return error;
							}
						}
						
						String ifstop_doneStop = mWorkModifiy.getPrice(true, STOP_DS);
						if(!MyStringHelper.isNullOrEmpty(ifstop_doneStop)){
							BigDecimal doneStopPrice = MyStringHelper.getBigDecimal(ifstop_doneStop);
							if(mWorkModifiy.getPriceLimits(STOP_DS).isInvoliadPrice(doneStopPrice))
							{
								error = "[" + ifstop_doneStop + "] " + TraderFunc.getResString(R.string.PriceIsInvalid);
							}
						}
					}
				}
			}
			
			return error;
		}
		
		/**
		 * Submission needs a checked limit or stop row, a checked if-done box, or changed payment
		 * info. A validation error is shown in a dialog whose buttons only close it, and false is
		 * returned.
		 */
		private boolean checkSubmitEnable(){
			boolean ret = false;
			if(mCheckBoxGroup[LIMIT].isChecked() || mCheckBoxGroup[STOP].isChecked() || mIfDoneCheck.isChecked() || (mWorkModifiy.getInstalmentInfo() != null && mWorkModifiy.isInstalmentInfoChanged()))
			{
					String error = getSubmitErrorInfo();
					if(!MyStringHelper.isNullOrEmpty(error)){
						AlertDialog dialog = new AlertDialog.Builder(mActivity).setTitle("").setMessage(error)
								.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
									}
								}).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {

									}
								}).create();
						dialog.show();
					} else ret = true;
			} 
			return ret;
		}
		
		/**
		 * Closing orders: when unlock is disallowed and the lot exceeds the unlock maximum, the
		 * message depends on whether hedging is allowed. Opening orders: when new limit/stop is
		 * disallowed, the hedge maximum applies if hedging is allowed, and otherwise the order is
		 * refused outright. Exceptions are logged and give null.
		 */
		public String checkLimitStopMaxLot(Instrument intstruemt,boolean isLimit,boolean isBuy,boolean isOpen,BigDecimal lot){
			String ret = null;
			BigDecimal marlgin = BigDecimal.ZERO;
			try {
				BigDecimal maxSetLimitLot = BigDecimal.ZERO;
				if(!isOpen){
					if(!intstruemt.getLimitStopUnlockEnable(isLimit)){
						maxSetLimitLot = PriceSettingHelper.getMaxLimitStopUnLockCloseLot(
								 TraderApplication.getTrader().getTraderData().getAccount(), 
								 intstruemt,isBuy,isLimit);
						if (lot.compareTo(maxSetLimitLot) > 0){
							if(intstruemt.getLimitStopHedgeEnable(isLimit))
								ret = TraderFunc.getResString(R.string.OrderAcceptNewAlert0);
						    else ret = TraderFunc.getResString(R.string.OrderAcceptNewAlert2);
						}
					}
				} else {
					if(!intstruemt.getNewLimitStopEnable(isLimit)){
						if(intstruemt.getLimitStopHedgeEnable(isLimit)){
							maxSetLimitLot = PriceSettingHelper.getMaxHedgeLimitStopOpenLot(
									 TraderApplication.getTrader().getTraderData().getAccount(), 
									 intstruemt,isBuy,isLimit);
							if (lot.compareTo(maxSetLimitLot) > 0){
								ret = TraderFunc.getResString(R.string.OrderAcceptNewAlert0);
							}
						}else ret = TraderFunc.getResString(R.string.OrderAcceptNewAlert3);
					}else ret = null;
				}
			} catch (Exception e) {
				Log.e(TAG,"checkLimitStopMaxLot",e);
			}
			return ret;
		}
		
		/**
		 * The task currently running, if any. submit uses it to tell a second press from a new
		 * request.
		 */
		private ModifyOrderTask mModifyTask = null;
		/**
		 * The confirm button is disabled while the request runs. After an OK run, the screen
		 * closes only when the task succeeded and the server result is OK; otherwise the result
		 * text is shown. A failed run shows a network error.
		 */
		private TaskListener mTaskListener = new TaskAdapter() {

			@Override
			public void onPreExecute(GenericTask task) {
				btnRight.setEnabled(false);
				TaskFeedback.getInstance(1, mActivity)
						.start(mActivity.getString(R.string.ActivateAccount_Submitting));
			}

			@Override
			public void onPostExecute(GenericTask task, TaskResult result) {
				if (result == TaskResult.OK) {
					TaskFeedback.getInstance(1, mActivity).success("");
					String msg = mWorkModifiy.getResultString();
					if(WorkmodifyController.this.mWorkModifiy.getModifyResult() && WorkmodifyController.this.mWorkModifiy.isResultOk())
					{
						doBack(true);
					}else{
						AlertDialog dialog = new AlertDialog.Builder(mActivity).setTitle(R.string.ModifyOrderPrice).setMessage(msg)
								.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
									}
								}).create();
						dialog.show();
					}		
				} else {
					TaskFeedback.getInstance(1, mActivity).cancel();
						Toast.makeText(mActivity, R.string.NetworkError, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onProgressUpdate(GenericTask task, Object value) {
			}

			@Override
			public String getName() {
				return "ModifyOrder";
			}
		};
		
		/**
		 * Pressing confirm while a request runs cancels that request. Otherwise the input is
		 * validated and a new, non-cancelable task is started.
		 */
		private void submit() {
			if (mModifyTask != null && mModifyTask.getStatus() == AsyncTask.Status.RUNNING) {
			    mModifyTask.cancel(true);
			} else if(checkSubmitEnable()){
			    mModifyTask = new ModifyOrderTask();
			    mModifyTask.setCancelable(false);
			    mModifyTask.setListener(mTaskListener);
			    TaskParams params = new TaskParams();
			    params.put("key", "ModifyOrder");
			    mModifyTask.execute(params);
			}
		}
		
	    /**
	     * A ConnectionException gives FAILED with the modify result false. Any other exception is
	     * printed and falls through to OK, leaving the outcome to isResultOk in the listener.
	     */
	    private class ModifyOrderTask extends GenericTask {
	    	private String msg = "";
	        @Override
	        protected TaskResult _doInBackground(TaskParams... params) {
	            publishProgress(mActivity.getString(R.string.ActivateAccount_Submitting));
	            try {
            		TraderApplication.getTrader().submitModifyOrder(WorkmodifyController.this.mWorkModifiy, null);
	            } catch (ConnectionException e) {
	                Log.e(TAG, "ModifyOrderTask", e);
	                mWorkModifiy.setModifyResult(false);
	                return TaskResult.FAILED;
	            } catch (Exception e) {
					e.printStackTrace();
				}
	            mWorkModifiy.setModifyResult(true);
	            return TaskResult.OK;
	        }
	    }

		/**
		 * Enables the row's price button, switches the row between new and old price, and
		 * refreshes every row, since the done rows depend on their parents.
		 */
		@Override
		public void onPriceCheckChanged(boolean isChecked,int id) {
			mButtonGroup[id].setEnabled(isChecked);
			mCheckGroupChecked[id] = isChecked;
			mWorkModifiy.setNewPriceChecked(isChecked, id);
			UpdateWidget();
		}

		@Override
		public void onPriceChanged(NumberInputData data,int id) {
			TraderApplication.getTrader().mTraderData.startNumberPicker(mActivity,data );
		}

		/**
		 * Passes false, so the refresh may auto-check OCO again.
		 */
		@Override
		public void onIfDoneCheckChanged(boolean isChecked) {
			isIfDoneChecked = isChecked;
			mWorkModifiy.setIfDonechecked(isChecked);
			updateWidgetEnableValue(false);
		}

		/**
		 * Passes true, so the refresh does not force the OCO box back on after the user unchecks
		 * it.
		 */
		@Override
		public void onOCOcheckChanged(boolean isChecked) {
			isOCOChecked = isChecked;
			mWorkModifiy.setOCOchecked(isChecked);
			updateWidgetEnableValue(true);
		}
	}
}
