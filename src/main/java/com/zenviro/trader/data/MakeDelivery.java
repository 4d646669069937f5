/*
 * Builds one physical delivery application for a single instrument and turns it into an
 * ApplyDelivery XML request. The constructor collects the account's delivery-enabled physical
 * orders as RelationOrder rows and builds the specification rows, then computes a default charge
 * and delivery date. Two MakeDeliveryAdapter instances show those rows in expandable lists and
 * send checkbox and number-picker edits back through setRelationOrderLot, setDefaultQuantity and
 * the specification quantities. mRequireLot is kept as the sum of the rows' setLot values and
 * feeds calcCharge and the value limits. isDeliveryLotOk and isDeliverySpecificationOk check that
 * the edits agree before getSubmitXmlString serializes them, and setErrorCode records the reply.
 */
package com.zenviro.trader.data;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.activity.DeliveryActivity;
import com.zenviro.trader.com.result.ErrorCode;
import com.zenviro.trader.com.util.MyStringHelper;
import com.zenviro.trader.com.util.XmlElementHelper;
import com.zenviro.trader.message.Account;
import com.zenviro.trader.message.BMessage;
import com.zenviro.trader.message.DeliveryCharge;
import com.zenviro.trader.message.DeliverySpecification;
import com.zenviro.trader.message.Instrument;
import com.zenviro.trader.message.Order;
import com.zenviro.trader.message.PendingInventory;
import com.zenviro.trader.message.PhysicalOrder;
import com.zenviro.trader.message.TraderEnums;
import com.zenviro.trader.util.DecimalHelper;
import com.zenviro.trader.util.TimeHelper;
import com.zenviro.trader.util.TraderFunc;
import com.zenviro.trader.util.UUIDHelper;
import com.zenviro.trader.widget.ValueLimit;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import nu.xom.Element;

/**
 * Holds the editable state of one delivery application: which orders give how many lots, how those
 * lots are cut into specification sizes, the charge, the date and the address.
 */
public class MakeDelivery extends BMessage {
	public static final String TAG = "MakeDelivery";
	private PendingInventory mDeliveryRequest;

	private Instrument mInstrument;	

	private Account mAccount;
	/**
	 * Index into mDeliveryAddressesInfos; the default 0 picks the first parsed address, and
	 * getDeliveryAddressID yields null while no address has been parsed.
	 */
	private int mDeliveryAddressPosition = 0;
	private ArrayList<DeliveryAddressesInfo> mDeliveryAddressesInfos = new ArrayList<DeliveryAddressesInfo>();  
	/**
	 * Raw (unscaled) sum of the rows' setLot values, kept in step by setRelationOrderLot and
	 * resetRelationOrderLot; getRequireLot returns it rounded to the physical lot decimals.
	 */
	private BigDecimal mRequireLot = BigDecimal.ZERO;
	/**
	 * Last result of calcCharge, already rounded or exchanged into the charge currency that
	 * getSubmitXmlString reports.
	 */
	private BigDecimal mCharge = BigDecimal.ZERO;	
	private DeliveryCharge mDeliveryCharge = null;	
	/**
	 * The initial server time is replaced in initData by setTime on this same Date object.
	 */
	private Date mDeliveryDate = TimeHelper.getServerTimeInstance();
	private ArrayList<RelationOrder> mRelationOrders = new ArrayList<RelationOrder>();
	private ArrayList<DeliveryRequestSpecification> mDeliveryRequestSpecifications = new ArrayList<DeliveryRequestSpecification>();
	/**
	 * Null while no failure has been recorded or after setApplySuccess(true).
	 */
	private Integer mErrorCode = null;
	private boolean isApplySuccess = false;
	private DeliverySpecification mDeliverySpecification;
	private MakeDeliveryAdapter mMakeDeliveryLotAdapter;
	private MakeDeliveryAdapter mMakeDeliverySpecAdapter;
	/**
	 * Display strings only; nothing in this class reads them for calculation.
	 */
	private String balance;		// 結餘
	private String usableMargin;// 可用保證金
	
	public MakeDelivery(Instrument instrument) {
		this.mInstrument = instrument;		
		
		initData();
	}
	
	
	/**
	 * Step order matters: rows and mRequireLot must exist, and the specification rows must be
	 * built, before calcCharge runs, because the charge is derived from the lot sum or from the
	 * per-specification charges, and mDeliveryCharge must be set first too.
	 */
	private void initData()
	{		 
		mAccount = TraderApplication.getTrader().getAccount();
		mDeliveryRequest = new PendingInventory();
		//是否可以申請交割 mDeliverySpecification	
		mDeliverySpecification = this.mInstrument.getDeliverySpecifications();
		//取得名下可實貨訂單	
		PhysicalOrderManager instance = TraderApplication.getTrader().getTraderData().getPhysicalOrderManager();		
		// Precondition: the inventory map holds a group for this instrument's Id, since its orders
		// are iterated straight away.
		PhysicalOrderGroup orderGroup =  instance.getInventoryOrderGroups().get(getInstrument().Id);	
		for (PhysicalOrder order : orderGroup.getPhysicalOrders()) 
		{
			// Only delivery-enabled orders become rows, so getMaxLot and the lot adapter see only
			// these.
			if(order.isDeliveryEnable()) 
			{
				RelationOrder relationOrder = new RelationOrder(order);
				mRelationOrders.add(relationOrder);
				// Checked orders start with their whole lot and unchecked ones with setLot 0,
				// which leaves them unselected; for example checked orders of 2 and 3 lots give an
				// initial mRequireLot of 5.
				if(order.isChecked()){
					relationOrder.setSetLot(order.getLot()); 
					//logic: 交貨要被計算的只有有被"勾"選的訂單
					mRequireLot = mRequireLot.add(relationOrder.getSetLot());	
				}
			}
		}
		
		if(mDeliverySpecification != null)
		{
			// Two sources of specifications: detail entries carry their own size and charge,
			// otherwise plain sizes come from Details and each charge is looked up by size. Both
			// loops run from the last index down, so rows are stored in reverse source order while
			// each keeps its source index i.
			if(mDeliverySpecification.DeliverySpecificationDetails.size() > 0) {
				for(int i = mDeliverySpecification.DeliverySpecificationDetails.size() - 1; i >= 0; --i) {
					DeliveryRequestSpecification requestSpec = new DeliveryRequestSpecification(i
							, mDeliverySpecification.DeliverySpecificationDetails.get(i).getSize()
							,	mInstrument.getPhysicalLotDecimal(), mInstrument.getUnit());
					
					requestSpec.setDeliveryCharge(mDeliverySpecification.DeliverySpecificationDetails.get(i).getDeliveryCharge());
					mDeliveryRequestSpecifications.add(requestSpec);
				}
			}
			else {
				for(int i = mDeliverySpecification.Details.size() - 1; i >= 0; --i) {
					DeliveryRequestSpecification requestSpec = new DeliveryRequestSpecification(i
							, mDeliverySpecification.Details.get(i)
							,	mInstrument.getPhysicalLotDecimal(), mInstrument.getUnit());
					
					requestSpec.setDeliveryCharge(mDeliverySpecification.getDeliveryCharge(requestSpec.getSize()));
					mDeliveryRequestSpecifications.add(requestSpec);
				}
			}
		}
		//預設交割手續費設定值
		mDeliveryCharge = getInstrument().getDeliveryChargeSettings(); 	
		//預設交割手續費
		mCharge = calcCharge();		
		//預設交割的日期
		mDeliveryDate.setTime(getInstrument().getDeliveryDay()[0].getTime() + 1);	
	}

	
	/**
	 * Computes the charge in two steps and also stores it in mCharge. Step 1 picks the basis: no
	 * setting gives zero; UnitFixAmount multiplies lots by the rate; OnSpecification sums the
	 * rows' charges; any other basis applies the rate to the market value. Each non-zero basis is
	 * raised to the minimum charge. Step 2 converts a non-zero result into the charge currency.
	 */
	private BigDecimal calcCharge()
	{		 
		BigDecimal charge = BigDecimal.ZERO;
        DeliveryCharge deliveryCharge = mDeliveryCharge;
        
        // step 1: 依交割手續費基準計算charge
     		if(deliveryCharge == null) {
     			charge = BigDecimal.ZERO;
     		}
     		else if(deliveryCharge.getChargeBasis() == TraderEnums.ChargeBasis.UnitFixAmount) {
     			// Example: 5 lots at rate 10 give 50; with a minimum charge of 80 the next line
     			// raises it to 80.
     			charge = mRequireLot.multiply(deliveryCharge.getChargeRate()); 
     			
     			if(charge.compareTo(deliveryCharge.getMinCharge()) < 0) charge = deliveryCharge.getMinCharge();
     		}
     		else if( deliveryCharge.getChargeBasis() == TraderEnums.ChargeBasis.OnSpecification ) {
     			
     			charge = BigDecimal.ZERO;
     			// Adds every specification row's charge here, whatever its selection state; the
     			// per-row method decides the amount.
     			for(DeliveryRequestSpecification specification : mDeliveryRequestSpecifications) {		
     				charge = charge.add(specification.getOnSpecificationDeliveryCharge());
    			}
     			
     			if(charge.compareTo(deliveryCharge.getMinCharge()) < 0) charge = deliveryCharge.getMinCharge();   			
     		}
     		else 	{
     			// cal marketValue by Instrument
     			BigDecimal price;
     			// DayOpenPrice uses the quotation's open price; every other market basis uses the
     			// live price.
     			if(deliveryCharge.getChargeBasis() == TraderEnums.ChargeBasis.DayOpenPrice) {
     				price = mInstrument.getQuotation().getOpenPrice();
     			} 
     			else {
     				price = mInstrument.getLivePrice(false);
     			} 
     			
     			// Falls back to the other live price variant when the chosen price is missing, so
     			// the market value is always computed from a non-null price.
     			if(price == null)  price = mInstrument.getLivePrice(true);
     			
     			double oddLotDiscount = getInstrument().getDiscountOfOdd().doubleValue();
     			int orderFormular = mInstrument.TradePLFormula;
     			// The market value depends on the trade P/L formula, the required lots, the
     			// contract size and the odd-lot discount; the double result is turned into a
     			// BigDecimal before applying the rate.
     			double marketValue = Order.caculateMarketValue(price.doubleValue(), orderFormular, mRequireLot, mInstrument.getContractSize().doubleValue(),oddLotDiscount);

     			// calc charge
     			charge = deliveryCharge.getChargeRate().multiply(new BigDecimal(marketValue));
     			
     			if(charge.compareTo(deliveryCharge.getMinCharge()) < 0) charge = deliveryCharge.getMinCharge();
     		}
     		
     		mCharge = charge;
     		
     		Log.i(TAG, "calcCharge() step1 = " + mCharge);
     		
		// step2. 如果charge不等於0,要做換匯
		if(mCharge.compareTo(BigDecimal.ZERO) != 0) {
			
			if(mAccount.IsMultiCurrency)
				mCharge = DecimalHelper.round(charge, mInstrument.getCurrencyDecimal());
			else
				mCharge = mAccount.getCurrency(mInstrument.getCurrencyId()).ExchangeTo(charge, mAccount.getCurrency());
		}
		
		Log.i(TAG, "calcCharge() step2 = " + mCharge);
		return mCharge;
	}
	
	public boolean isDeliveryChargeOnSpecification() {
		return mDeliveryCharge != null && mDeliveryCharge.getChargeBasis() == TraderEnums.ChargeBasis.OnSpecification;
	}
	public MakeDeliveryAdapter getMakeDeliveryLotAdapter() {
		return mMakeDeliveryLotAdapter;
	}
	public MakeDeliveryAdapter getMakeDeliverySpecAdapter() {
		return mMakeDeliverySpecAdapter;
	}
	/**
	 * Must run before the adapter getters return non-null; both adapters share this instance and
	 * its row lists.
	 */
	public void createMakeDeliveryAdapterInsatance(Context context, DeliveryActivity.DeliveryDialogFragment deliveryDialogFragment)
	{
		//用來構造為了選擇的貨品而準備的，或是設定交割數量/規格的
		this.mMakeDeliveryLotAdapter = new MakeDeliveryAdapter(context, deliveryDialogFragment, this, MakeDeliveryAdapter.TYPE_Delivery_Lot);
		this.mMakeDeliverySpecAdapter = new MakeDeliveryAdapter(context ,deliveryDialogFragment , this , MakeDeliveryAdapter.TYPE_Delivery_spec);
	}
	public Instrument getInstrument() {
		//交割時的品項
		return mInstrument;
	}
	
	public PendingInventory getDeliveryRequest() {
		return mDeliveryRequest;
	}
	public void setDeliveryRequest(PendingInventory deliveryRequest) {
		this.mDeliveryRequest = deliveryRequest;
	}
	/**
	 * Each selected row's weight is setLot × contract size × unit weight; the total is rounded
	 * HALF_UP to the physical lot decimals.
	 */
	public BigDecimal getSumDeliveryWeight()
	{
		//已選取訂單的交割總重量
		BigDecimal sumLiqWeight = BigDecimal.ZERO;
		for (RelationOrder order : mRelationOrders)
		{
			if (order.isSelected())
			{
				sumLiqWeight = sumLiqWeight.add(order.getDeliveryWeight());
			}
		}
		
		return sumLiqWeight.setScale(mInstrument.getPhysicalLotDecimal(), RoundingMode.HALF_UP);
	}
	
	/**
	 * Every date is currently accepted.
	 */
	public boolean isDeliveryDateOk() 
	{
		return true;
	}
	
	/**
	 * Valid only when three checks pass: the selected rows' lots add up to the required lot, that
	 * lot is positive and at least the minimum delivery quantity, and it is a whole multiple of
	 * that minimum. Example with minimum 0.5: 1.5 / 0.5 = 3 and 3 × 0.5 = 1.5, so it passes; 1.2 /
	 * 0.5 = 2.4 rounds to 2 and 2 × 0.5 = 1.0 ≠ 1.2, so it fails.
	 */
	public boolean isDeliveryLotOk()
	{
		boolean isOk = false;
        BigDecimal sumLot = getRequireLot();
		
		// step 0. 關聯訂單貨量, 總和等化需求貨量
		BigDecimal allSubmitRelationOrderLots = BigDecimal.ZERO;
		
		for (RelationOrder rOrder : mRelationOrders) 
		{
			// Reads the raw setLot field rather than the truncated getter, while sumLot is the
			// HALF_UP-scaled required lot; compareTo ignores scale differences.
			if(rOrder.isSelected() && rOrder.setLot.compareTo(BigDecimal.ZERO) > 0) {
				allSubmitRelationOrderLots = allSubmitRelationOrderLots.add(rOrder.setLot);
			}
		}
		if(allSubmitRelationOrderLots.compareTo(sumLot) != 0) {
			return isOk;
		}
		
		// step1. MinDeliveryQuotation, 最小交割貨量
		// value > 0 
		// value >= mPhysicalMinDeliveryQuantity
		// value * n = liquidationLot
		Log.i(TAG, String.format("PhysicalMinDeliveryQuantity = %1$s, sumLiqWeight= %2$s",mInstrument.getPhysicalMinDeliveryQuantity().toString(), sumLot.toString()));
		// A zero or negative lot, or one below the minimum, fails before any division.
		if(sumLot.compareTo(BigDecimal.ZERO) <= 0 || sumLot.compareTo(mInstrument.getPhysicalMinDeliveryQuantity()) < 0) {
            return isOk;
        }
		
		// With a minimum of zero or less the multiple check is skipped, which also avoids dividing
		// by zero.
		if(mInstrument.getPhysicalMinDeliveryQuantity().compareTo(BigDecimal.ZERO) > 0)
        {
            BigDecimal r = BigDecimal.ZERO;
            try
            {
                BigDecimal step1 = sumLot.divide(mInstrument.getPhysicalMinDeliveryQuantity() , 0 , RoundingMode.HALF_DOWN);             
                r = mInstrument.getPhysicalMinDeliveryQuantity().multiply(step1);
                if(r.compareTo(sumLot) != 0)
                {
                	return isOk;
                }
            }
            catch (Exception ex)
            {
            	return isOk;
            } 
        }
		
		
		return (isOk = true);
	}
	/**
	 * The hint with the valid step lot is appended only when a positive lot is required, for
	 * example "… (step text with 0.5)".
	 */
	public String getLotIsValidString()
	{
		String errMsg = TraderFunc.getResString(R.string.Physical_LotIsNotValid);
		
		if(getRequireLot() != null && getRequireLot().compareTo(BigDecimal.ZERO) > 0) {
			errMsg += " (" + String.format(TraderFunc.getResString(R.string.ValidStepLot) , mInstrument.getPhysicalMinDeliveryQuantity().toString()) + ")";
		}
		
		return errMsg;
	}
	/**
	 * Passes when there are no specification rows. Otherwise the selected specifications' weight
	 * must be positive and equal the selected orders' weight after both are rounded to the default
	 * lot decimals; for example orders weighing 10 match specs of 2 × 5 but not 1 × 5.
	 */
	public boolean isDeliverySpecificationOk()
	{
		boolean isOk = true;
		//交割數量/規格資格和其他計算方式的統合
		if(mDeliveryRequestSpecifications.size()>0)
		{
			BigDecimal sumSpecWeight = BigDecimal.ZERO;
			for(DeliveryRequestSpecification specRequest : mDeliveryRequestSpecifications) {
				if(specRequest.isSelected() && specRequest.getQuantity() > 0) { 
					sumSpecWeight = sumSpecWeight.add(specRequest.getDeliveryWeight());
				}
			}
			
			BigDecimal sumLiqWeight = getSumDeliveryWeight();
			sumSpecWeight = sumSpecWeight.setScale(mInstrument.getDefLotDecimal(), RoundingMode.HALF_UP);
			sumLiqWeight = sumLiqWeight.setScale(mInstrument.getDefLotDecimal(), RoundingMode.HALF_UP);	
			
			// Both values have the same scale here, so equals compares them like compareTo would.
			if(sumSpecWeight.compareTo(BigDecimal.ZERO) <= 0 || sumSpecWeight.equals(sumLiqWeight) == false) {
				return false;
			}
		}
		return isOk;
	}
	/**
	 * Each call creates a fresh random Id, so two calls give two different requests. Only selected
	 * rows with a positive lot become order relation children, and RequireQuantity is the total of
	 * those rows' weights, added after the loop.
	 */
	public String getSubmitXmlString()
	{		
		Element applyDelivery = new Element("ApplyDelivery");
		
		XmlElementHelper.addAttr(applyDelivery, "Id", UUID.randomUUID());
		XmlElementHelper.addAttr(applyDelivery, "AccountId", mAccount.Id);
		XmlElementHelper.addAttr(applyDelivery, "InstrumentId", mInstrument.Id);		
		XmlElementHelper.addAttr(applyDelivery, "RequireLot", mRequireLot);
		XmlElementHelper.addAttr(applyDelivery, "Charge", mCharge);
		XmlElementHelper.addAttr(applyDelivery, "DeliveryTime", getDeliveryDateString());			// 格式: yyyy-MM-dd
		XmlElementHelper.addAttr(applyDelivery, "ChargeCurrencyId", mAccount.IsMultiCurrency ? mInstrument.getCurrencyId() : mAccount.getCurrency().getId());
		
		// The address attribute is left out when the position does not point at a parsed address.
		if(getDeliveryAddressID() != null) {
			XmlElementHelper.addAttr(applyDelivery, "DeliveryAddressId", getDeliveryAddressID());
		}
		
		/*
		 *  <DeliveryRequestOrderRelation DeliveryQuantity="" DeliveryLot="" OpenOrderId=""/>
		 */
		BigDecimal totalQuantity = BigDecimal.ZERO;
		for( int i = 0; i < mRelationOrders.size(); ++i )
		{
			RelationOrder relationOrder = mRelationOrders.get(i);
			
			if( relationOrder.isSelected() && relationOrder.getSetLot().compareTo(BigDecimal.ZERO) > 0 )
			{
				// <DeliveryRequestOrderRelation></DeliveryRequestOrderRelation>
				Element shipOrderRelationRelationElement = new Element("DeliveryRequestOrderRelation");
				
				totalQuantity = totalQuantity.add(relationOrder.getDeliveryWeight());
				
				XmlElementHelper.addAttr(shipOrderRelationRelationElement, "OpenOrderId", relationOrder.getOpenOrderId());
				XmlElementHelper.addAttr(shipOrderRelationRelationElement, "DeliveryQuantity", relationOrder.getDeliveryWeight());
				XmlElementHelper.addAttr(shipOrderRelationRelationElement, "DeliveryLot", relationOrder.getSetLot());				
				
				applyDelivery.appendChild(shipOrderRelationRelationElement);
			}
		}
		XmlElementHelper.addAttr(applyDelivery, "RequireQuantity", totalQuantity);
		
		// The specifications container is appended whenever specification rows exist, even if none
		// is selected, in which case it stays empty.
		if(mDeliveryRequestSpecifications.size() > 0)
		{
			Element deliveryRequestSpecifications = new Element("DeliveryRequestSpecifications");
			
			for (DeliveryRequestSpecification deliveryRequestSpecification : mDeliveryRequestSpecifications)
			{
				if (deliveryRequestSpecification.isSelected())
				{
					deliveryRequestSpecifications.appendChild(deliveryRequestSpecification.createElement());
				}
			}
			
			applyDelivery.appendChild(deliveryRequestSpecifications);
		}
		
		Log.d(TAG, applyDelivery.toXML());
		return applyDelivery.toXML();
	}
	/**
	 * Returns a HALF_UP-scaled value; comparisons against it use this scale, not the raw field.
	 */
	public BigDecimal getRequireLot() {
		//交割品項貨量
		return mRequireLot.setScale(mInstrument.getPhysicalLotDecimal(), RoundingMode.HALF_UP);
	}
	public void setRequireLot(BigDecimal lot) {
		this.mRequireLot = lot;
	}
	
	public int getDeliveryAddressPosition() {
		//交割地址的位置
		return mDeliveryAddressPosition;
	}
	
	public void setDeliveryAddressPosition(int deliveryAddressSelectPosition) {
		this.mDeliveryAddressPosition = deliveryAddressSelectPosition;
	}
	
	/**
	 * Positions past the end of the list give null instead of an index error.
	 */
	public UUID getDeliveryAddressID()
	{
		//交割地址的ID, 沒有對應地址時為null
		return mDeliveryAddressesInfos.size() > this.mDeliveryAddressPosition?mDeliveryAddressesInfos.get(this.mDeliveryAddressPosition).getId():null;
	}
	
	public String[] getDeliveryAddressStrings()
	{
		String[] ret = new String[mDeliveryAddressesInfos.size()];
		for (int i = 0; i < mDeliveryAddressesInfos.size(); i++)
		{
			ret[i] = mDeliveryAddressesInfos.get(i).getAddress();
		}
		
		return ret;
	}
	
	public Date getDeliveryDate() {
		return mDeliveryDate;
	}
	
	public String getDeliveryDateString()
	{
		return TimeHelper.getTimeString(mDeliveryDate, "yyyy-MM-dd");
	}
	
	/**
	 * Lists positive quantities in stored row order, for example 2 of size 5 and 1 of size 10 give
	 * "2x5+1x10" followed by the unit in brackets. With none it gives "--"; the substring drops
	 * the trailing "+".
	 */
	public String getDeliverySpecDescription()
	{
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < mDeliveryRequestSpecifications.size(); ++i) {
			DeliveryRequestSpecification deliveryRequestSpecification = mDeliveryRequestSpecifications.get(i);
			if(deliveryRequestSpecification.getQuantity() > 0) {
				sb.append(deliveryRequestSpecification.getQuantity()).append("x").append(deliveryRequestSpecification.getSize()).append("+");
			}
		}
		return (sb.length() > 0 ? sb.substring(0, sb.length() - 1) : "--") + " (" + this.getInstrument().getUnit() + ")";
	}
	
	public void setDeliveryDate(Date deliveryDate) {
		this.mDeliveryDate = deliveryDate;
	}
	
	/**
	 * Sums the full lots of all rows, selected or not, truncated DOWN to the physical lot decimals
	 * so rounding never allows more than is held.
	 */
	public  BigDecimal getMaxLot()
	{
		//自己的最大可交割量為名下的所有實貨訂單之和
		BigDecimal ret = BigDecimal.ZERO;
		
		for(RelationOrder rOrder : mRelationOrders) 
		{
			ret = ret.add(rOrder.order.Lot);
		}
		ret = ret.setScale(mInstrument.getPhysicalLotDecimal(), RoundingMode.DOWN);
		
		return ret;
	}
	
	public ValueLimit getDeliveryLotValueLimit()
	{
		// Built from the current required lot and the maximum returned by getMaxLot.
		ValueLimit valueLimit = new ValueLimit(this.getRequireLot(), getMaxLot());
		
		return valueLimit;
	}
	
	/**
	 * The maximum quantity is (required lot × contract size × unit weight − weight of the other
	 * selected specifications) divided by this size, rounded HALF_DOWN to an integer. Example: 2
	 * lots × 1 × 5 = 10, others 4, size 3 gives 6 / 3 = 2; a quotient of 2.5 also gives 2.
	 */
	public ValueLimit getSpecificationValueLimit(DeliveryRequestSpecification specification)
	{
		ValueLimit valueLimit;
		
		// 其它已選取規格的交割重量
		BigDecimal otherSpecRequestDeliveryWeight = BigDecimal.ZERO;
		if(mDeliveryRequestSpecifications.size() > 0)
		{
			for(DeliveryRequestSpecification otherSpecification : mDeliveryRequestSpecifications)			
				if(otherSpecification.isSelected() && specification.getID() != otherSpecification.getID() 
				&& otherSpecification.getQuantity() > 0) {		
					otherSpecRequestDeliveryWeight = otherSpecRequestDeliveryWeight.add(otherSpecification.getDeliveryWeight());	
				}
			otherSpecRequestDeliveryWeight = otherSpecRequestDeliveryWeight.setScale(mInstrument.getDefLotDecimal(), RoundingMode.HALF_UP);
		}
		
		// 可供裁剪配量
        BigDecimal maxDeliveryWeight = getRequireLot().multiply(getInstrument().getContractSize()).multiply(getInstrument().getUnitWeight());

        int maxQuantity = maxDeliveryWeight.subtract(otherSpecRequestDeliveryWeight).divide(specification.getSize(),0 , RoundingMode.HALF_DOWN).intValue();
		valueLimit = new ValueLimit(new BigDecimal(specification.getQuantity()), new BigDecimal(maxQuantity));
		
		return valueLimit;
	}

	/**
	 * Spreads a new total over the rows in list order, filling each order completely before the
	 * next. Example with order lots 2, 3, 4 and a total of 4: the rows get 2, 2 and 0. Nothing
	 * changes when the total equals the current scaled required lot.
	 */
	public void resetRelationOrderLot(BigDecimal sumSetLot)
	{
		if(this.getRequireLot().compareTo(sumSetLot) != 0) 
		{
			this.setRequireLot(sumSetLot);
			
			for(int i = 0; i < mRelationOrders.size(); ++i) 
			{
				RelationOrder relationOrder = mRelationOrders.get(i);
				BigDecimal orderLot = relationOrder.order.getLot();
				
				if (sumSetLot.compareTo(BigDecimal.ZERO) > 0 && sumSetLot.compareTo(orderLot) >= 0)
				{
					relationOrder.setSetLot(orderLot);
					sumSetLot = sumSetLot.subtract(orderLot);
				} else
				{
					// Gives the partial remainder to this row and zero to every later row, since
					// the remainder is then cleared.
					relationOrder.setSetLot(sumSetLot);
					sumSetLot = BigDecimal.ZERO;
				} 
			}
		}
		else {
			Log.i(TAG, "(this.getRequireLot().compareTo(sumSetLot) != 0)");
		}
	}
	
	/**
	 * Sets one row and then recomputes the required lot as the sum of every row's raw setLot;
	 * unselected rows hold 0 and add nothing.
	 */
	public void setRelationOrderLot(RelationOrder relationOrder, BigDecimal setLot)
	{
		relationOrder.setSetLot(setLot);
		
		BigDecimal sumSetLot = BigDecimal.ZERO;
		for(int i = 0; i < mRelationOrders.size(); ++i)
		{
			sumSetLot = sumSetLot.add(mRelationOrders.get(i).setLot);
		}
		
		this.setRequireLot(sumSetLot);
	}
	
    /**
     * Sets the quantity that fills the remaining weight: (selected order weight − weight of all
     * other rows) / size, truncated toward zero by the int cast. Example: weight 10, others 4,
     * size 3 gives 2. Other rows count whatever their selection state.
     */
    public void setDefaultQuantity(DeliveryRequestSpecification Specification)
    {
    	BigDecimal sumOfOther = BigDecimal.ZERO;
    	
        for (DeliveryRequestSpecification otherSpecification : mDeliveryRequestSpecifications)
        {
            if (otherSpecification.getID() != Specification.getID())
            {
                sumOfOther = sumOfOther.add(otherSpecification.getDeliveryWeight());
            }
        }
        int defaultQuantity = (int)((getSumDeliveryWeight().doubleValue() - sumOfOther.doubleValue())/Specification.getSize().doubleValue());
        Specification.setQuantity(defaultQuantity);
    }
    
    /**
     * Entries are separated by commas and each entry uses "|" between id and address, which is
     * turned into a comma for the holder's split; entries with a bad id or no address are dropped,
     * and any previous list is cleared first.
     */
    public void setDeliveryAddressesInfo(String str){
    	String[] array = str.split(",");
    	mDeliveryAddressesInfos.clear();
    	
    	for (int i = 0; i < array.length; i++) {
    		DeliveryAddressesInfo day = new DeliveryAddressesInfo(array[i].replace("|", ","));
    		if (!day.isEmpty()){
    			mDeliveryAddressesInfos.add(day);
    		}
		}
    }
    
	private class DeliveryAddressesInfo 
	{
		UUID id;
		String address = "";		
		/**
		 * Parse failures leave the empty UUID and "" in place, so isEmpty filters the entry out;
		 * only the text between the first and second separator becomes the address.
		 */
		public DeliveryAddressesInfo(String info) {					
			id = UUIDHelper.Empty;
			address = "";
			try {
				String[] array = info.split(",");
	        	id = UUID.fromString(array[0]);
	        	address = array[1];  			
			} catch (Exception error) {
				error.printStackTrace();
			}
		}
		public boolean isEmpty() {
			// Compares string forms of the UUIDs; an entry also counts as empty when its address
			// is null or empty.
			return id.toString().equals(UUIDHelper.Empty.toString()) || MyStringHelper.isNullOrEmpty(address);
		}
		public UUID getId() {
			return id;
		}
		public String getAddress() {
			return address;
		}		
	}
	
	public boolean isApplySuccess() {
		return isApplySuccess;
	}

	/**
	 * Success clears any stored error code, so getErrorCode then returns null.
	 */
	public void setApplySuccess(boolean isSuccess) {
		if (isSuccess)
			mErrorCode = null;
		this.isApplySuccess = isSuccess;
	}
	
	/**
	 * "ok" in any letter case means success; any other string is looked up in the error code
	 * table. The "ok" path does not reset mErrorCode, unlike setApplySuccess.
	 */
	public boolean setErrorCode(String errorCode) 
	{
		if (errorCode.equalsIgnoreCase("ok"))
			this.isApplySuccess = true;
		else{
			mErrorCode =  (Integer) ErrorCode.getCodeKeyString().get(errorCode);
			this.isApplySuccess = false;
		}
		return isApplySuccess;
	}
	
	public Integer getErrorCode() {
		return mErrorCode;
	}
	
	public String getBalance() {
		return balance;
	}

	public void setBalance(String balance) {
		this.balance = balance;
	}

	public String getUsableMargin() {
		return usableMargin;
	}

	public void setUsableMargin(String usableMargin) {
		this.usableMargin = usableMargin;
	}

	/**
	 * No setting means no charge. OnSpecification needs detail entries with their own charges, so
	 * specifications given only by plain sizes count as chargeless. Every other basis needs a
	 * positive rate.
	 */
	public boolean hasDeliveryCharge()
	{
		boolean result = true;       
        if (mDeliveryCharge == null) {
        	result = false;
        } else if (mDeliveryCharge.getChargeBasis() == TraderEnums.ChargeBasis.OnSpecification) {
			if (mDeliverySpecification == null || mDeliverySpecification.DeliverySpecificationDetails == null
					|| mDeliverySpecification.DeliverySpecificationDetails.size() <= 0) {
				result = false;
			}
		} 
        else if (mDeliveryCharge.getChargeRate().compareTo(BigDecimal.ZERO) <= 0)
        {
        	result = false;
        }
        
        return result;
	}
	
	public BigDecimal getCharge() 
	{
		return mCharge;
	}
	
	/**
	 * Recomputes the charge before formatting, so the text reflects the current lots and rows; the
	 * currency name follows the same multi-currency rule as calcCharge step 2.
	 */
	public String getChargeString()
	{
		mCharge = calcCharge();
		return ( mAccount.IsMultiCurrency ? mAccount.getCurrency(mInstrument.getCurrencyId()) : mAccount.getCurrency() ).getName() + ' ' + mCharge.toString(); 
	}
		
	/**
	 * One header group whose children are either the relation order rows or the specification
	 * rows, chosen by adapter_type; it reads the outer instance's lists directly, so children
	 * always show their current state.
	 */
	public static class MakeDeliveryAdapter extends BaseExpandableListAdapter
	{
		private final Context mContext;
		private DeliveryActivity.DeliveryDialogFragment mFragment;
		private MakeDelivery mMakeDelivery;
		static final int TYPE_Delivery_Lot = 1;
		static final int TYPE_Delivery_spec = 2;
		private int adapter_type = 0;
		
		public MakeDeliveryAdapter(Context context, DeliveryActivity.DeliveryDialogFragment fragment, MakeDelivery makeDelivery, int type)
		{
			mContext = context;
			mFragment = fragment;
			mMakeDelivery = makeDelivery;
			adapter_type = type;
		}

		@Override
		public int getGroupCount()
		{
			return 1;
		}

		@Override
		public int getChildrenCount(int groupPosition) 
		{
			return adapter_type == TYPE_Delivery_Lot? mMakeDelivery.mRelationOrders.size() : mMakeDelivery.mDeliveryRequestSpecifications.size();
		}

		@Override
		public Object getGroup(int groupPosition) 
		{
			return null;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) 
		{						
			return null;
		}

		@Override
		public long getGroupId(int groupPosition) 
		{
			// The group index sits above bit 16 and the child position is added, so ids stay
			// unique while a group has fewer than 65536 children.
			return (long) groupPosition << 16;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) 
		{
			return ((long) groupPosition << 16) + childPosition;
		}		
		@Override
		public boolean hasStableIds() 
		{
			return false;
		}
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) 
		{
			return true;
		}
		
		/**
		 * View holder stored on the row and as the tag of its checkbox and button, so listeners
		 * find the row object currently bound; setChildObject keeps at most one of the two
		 * references non-null.
		 */
		private class ChildHolder 
		{
			CheckBox checkbox_checked;
			TextView text3;
			Button button2;
			TextView text4;
			
			RelationOrder relationOrder = null;
			DeliveryRequestSpecification specification = null;
			
			public void setChildObject(Object object)
			{
				if(object == null) {
					this.relationOrder = null;
					this.specification = null;
				} else {
					if(object instanceof RelationOrder) {
						this.relationOrder = (RelationOrder)object;
						this.specification = null;
					}
					else if(object instanceof DeliveryRequestSpecification) {
						this.relationOrder = null;
						this.specification = (DeliveryRequestSpecification)object;
					}
				}
			}
		}
		private class GroupHolder 
		{
			TextView text1;
			TextView text2;
			TextView text3;
			TextView text4;
		}
		
		/**
		 * The lot list labels order, lot and stock and hides the fourth column; the specification
		 * list shows the charge column only for the OnSpecification basis.
		 */
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
		{
			GroupHolder groupHolder = null;
			
			if (convertView == null) 
			{
				convertView = LayoutInflater.from(mContext).inflate(R.layout.item_list_makedeliverygroup, null);
				groupHolder = new GroupHolder();
				groupHolder.text1 = (TextView)convertView.findViewById(R.id.text1);
				groupHolder.text2 = (TextView)convertView.findViewById(R.id.text2);
				groupHolder.text3 = (TextView)convertView.findViewById(R.id.text3);
				groupHolder.text4 = (TextView)convertView.findViewById(R.id.text4);
				convertView.setTag(groupHolder);
			}
			else
			{
				groupHolder = (GroupHolder)convertView.getTag();
			}
			
			if(this.adapter_type == TYPE_Delivery_Lot)
			{
				groupHolder.text1.setText(R.string.ClosingContract_OpenOrder);
				groupHolder.text2.setText(R.string.Lot);
				groupHolder.text3.setText(R.string.Physical_Stock);
				groupHolder.text4.setVisibility(View.GONE);				
			}
			else
			{
				groupHolder.text1.setText(R.string.Physical_DeliverySpecification);
				groupHolder.text1.setVisibility(View.INVISIBLE);
				groupHolder.text2.setText(R.string.Physical_DeliverySpecificationQuantity);				
				
				groupHolder.text3.setText(mContext.getText(R.string.Physical_Size) + " " + mContext.getText(R.string.Margin_To));
				if (mMakeDelivery.isDeliveryChargeOnSpecification()) {
					groupHolder.text4.setText(R.string.Physical_DeliveryCharge);
					groupHolder.text4.setVisibility(View.VISIBLE);
				}
				else {
					groupHolder.text4.setVisibility(View.GONE);
				}
			}				
			return convertView;
		}

		/**
		 * Recycled rows reuse the holder and its listeners, which were attached once at inflation.
		 */
		@Override
		public View getChildView(final int groupPosition, final int childPosition,
									boolean isLastChild, View convertView, ViewGroup parent)
		{
			ChildHolder childHolder = null;
			
			if (convertView == null) 
			{
				convertView = LayoutInflater.from(mContext).inflate(R.layout.item_list_makedelivery, null);
				childHolder = new ChildHolder();
				childHolder.checkbox_checked = (CheckBox)convertView.findViewById(R.id.checkbox_select);
				childHolder.checkbox_checked.setTag(childHolder);
				childHolder.checkbox_checked.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
					{
						onCheckBoxCheckChanged((CheckBox)buttonView, isChecked, (ChildHolder)buttonView.getTag());
					}
				});
				
				childHolder.button2 = (Button) convertView.findViewById(R.id.button2);
				childHolder.button2.setTag(childHolder);		
				childHolder.button2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) 
					{
						ChildHolder _childHolder = (ChildHolder)view.getTag();
						
						if(_childHolder.relationOrder != null) {
							onLotSetting((Button)view, (ChildHolder)view.getTag());	
						}
						else if(_childHolder.specification != null) {
							onQuantitySetting((Button)view, (ChildHolder)view.getTag());	
						}
					}
				});
				
				
				childHolder.text3 = (TextView) convertView.findViewById(R.id.text3);
				childHolder.text4 = (TextView) convertView.findViewById(R.id.text4);
				
				convertView.setTag(childHolder);
			}
			else
			{
				childHolder = (ChildHolder)convertView.getTag();
			}
			// Clearing the bound object before setChecked matters: setChecked on a recycled
			// checkbox can fire the listener, and with no object bound onCheckBoxCheckChanged does
			// nothing instead of editing the previous row's data.
			childHolder.setChildObject(null);
			if(this.adapter_type == TYPE_Delivery_Lot)
			{
				RelationOrder relationOrder = mMakeDelivery.mRelationOrders.get(childPosition);
				childHolder.checkbox_checked.setChecked(relationOrder.isSelected());
				childHolder.checkbox_checked.setText(relationOrder.getShortDate());
				childHolder.button2.setText(relationOrder.getSetLot().toString());
				childHolder.text3.setText(relationOrder.getDetailString());
				childHolder.text4.setVisibility(View.GONE);
				childHolder.setChildObject(relationOrder);
			}
			else
			{
				DeliveryRequestSpecification deliveryRequestSpecification = mMakeDelivery.mDeliveryRequestSpecifications.get(childPosition);
				
				childHolder.checkbox_checked.setChecked(deliveryRequestSpecification.isSelected());
				childHolder.checkbox_checked.setText("   ");
				childHolder.button2.setText(deliveryRequestSpecification.getQuantity() + "");
				childHolder.text3.setText(deliveryRequestSpecification.getDetailString());
				
				if (mMakeDelivery.isDeliveryChargeOnSpecification()) {
					childHolder.text4.setText(deliveryRequestSpecification.getDeliveryChargeString());
					childHolder.text4.setVisibility(View.VISIBLE);
				}
				else {
					childHolder.text4.setVisibility(View.GONE);
				}

				childHolder.setChildObject(deliveryRequestSpecification);
			}
			
			return convertView;
		}
		
		/**
		 * Checking an order keeps its positive setLot or else takes the whole order lot,
		 * unchecking sets 0, and then the fragment refreshes the totals. Checking a specification
		 * fills it with setDefaultQuantity and unchecking sets 0; this path does not refresh the
		 * fragment.
		 */
		private void onCheckBoxCheckChanged(CheckBox checkBox, boolean isChecked, ChildHolder childHolder)
		{
			if(childHolder.relationOrder != null) {
				if (isChecked) {
					mMakeDelivery.setRelationOrderLot(childHolder.relationOrder, childHolder.relationOrder.getSetLot().compareTo(BigDecimal.ZERO) > 0 ? childHolder.relationOrder.getSetLot() : childHolder.relationOrder.order.getLot());
				} else {
					mMakeDelivery.setRelationOrderLot(childHolder.relationOrder, BigDecimal.ZERO); 
				}
				
				childHolder.button2.setText(childHolder.relationOrder.getSetLot().toString());
				
				mFragment.updateView();
			}
			else if(childHolder.specification != null) {
				if(isChecked)
				{
					mMakeDelivery.setDefaultQuantity(childHolder.specification);
				}
				else
				{
					childHolder.specification.setQuantity(0);        					
				}
				childHolder.button2.setText("" + childHolder.specification.getQuantity());
			}
		}
		
		// 設定交割單數量
		private void onLotSetting(final Button btn, final ChildHolder childHolder)
		{
			final RelationOrder relationOrder = childHolder.relationOrder;
			NumberInputData numberInputData = new NumberInputData();
			numberInputData.setTitle(R.string.place_pleaseInputLot);
			ValueLimit valuelimit = relationOrder.getDeliveryLotValueLimit();
			numberInputData.setValueLimit(valuelimit);
			numberInputData.setClearEnable(false);
			numberInputData.setOnListener(new NumberInputData.OnBtnClickListener() {				
				@Override
				public void onBtnOkClick(BigDecimal value) 
				{
					if (value != null){
						mMakeDelivery.setRelationOrderLot(relationOrder, value);
						btn.setText(value.toString());								

						mFragment.updateView();
						
						childHolder.checkbox_checked.setChecked(relationOrder.isSelected());
					}
				}
			});
			TraderApplication.getTrader().mTraderData.startNumberPicker(mContext
					, numberInputData); 
		}
		
		/**
		 * The picker limit comes from getSpecificationValueLimit; the chosen value is truncated to
		 * an int quantity.
		 */
		private void onQuantitySetting(final Button btn, final ChildHolder childHolder)
		{						
			final NumberInputData numberInputData = new NumberInputData();
			numberInputData.setTitle(R.string.place_pleaseInputLot);
			ValueLimit valuelimit = mMakeDelivery.getSpecificationValueLimit(childHolder.specification);
			numberInputData.setValueLimit(valuelimit);
			numberInputData.setClearEnable(false);
			numberInputData.setOnListener(new NumberInputData.OnBtnClickListener() 
			{
				@Override
				public void onBtnOkClick(BigDecimal value) 
				{
					if (value != null) {
						
						childHolder.specification.setQuantity(value.intValue());
						
						btn.setText(value.toString());	
						childHolder.checkbox_checked.setChecked(childHolder.specification.isSelected());
					}
				}
			});
			TraderApplication.getTrader().mTraderData.startNumberPicker(mContext, numberInputData); 
		}
	}
	
	/**
	 * A row is selected exactly when its setLot is positive; there is no separate flag.
	 */
	class RelationOrder 
	{
		PhysicalOrder order;
		BigDecimal setLot = BigDecimal.ZERO;	// 設定要平倉多少
		
		public RelationOrder(PhysicalOrder order) {
			this.order = order;
		}
		
				
		public UUID getOpenOrderId(){
			return order.Id;
		}
		
		public boolean isSelected(){
			return setLot.compareTo(BigDecimal.ZERO) > 0;
		}
		
		public String getShortDate(){
			return TimeHelper.getTimeString(order.Time, "MM-dd");
		}
		
		/**
		 * Example: setLot 2 × contract size 1 × unit weight 5 gives a weight of 10.
		 */
		public BigDecimal getDeliveryWeight(){
			return setLot.multiply(order.getInstrument().getContractSize()).multiply(order.getInstrument().getUnitWeight());
		}
		
		public String getDetailString(){
	        return order.getLotString(false) + ' ' + TraderFunc.getResString(R.string.PlacingConfirmation_Lot) + ' ' + order.getWeightString(); 
		}
		
		/**
		 * Truncates DOWN to the physical lot decimals, whereas getRequireLot rounds HALF_UP.
		 */
		public BigDecimal getSetLot() {
			return setLot.setScale(order.getInstrument().getPhysicalLotDecimal(), RoundingMode.DOWN);
		}

		public void setSetLot(BigDecimal setLot) {
			this.setLot = setLot;
		}
		public ValueLimit getDeliveryLotValueLimit()
		{
			ValueLimit valueLimit = new ValueLimit(this.getSetLot(), this.order.getLot());
			return valueLimit;
		}
	}
}
