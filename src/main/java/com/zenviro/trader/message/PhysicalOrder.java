/*
 * Extends an open position with the payment and delivery rules of a physical order, reusing the
 * inherited parsing unchanged. Payment state comes from two inherited balances: isPayOff compares
 * them, and the delivery, repayment and partial-payment checks build on that result. Money is
 * formatted with the decimals from getCurrencyDecimal, weight with the instrument's lot decimals.
 * The static getInterestFreeAlertOrders scans the global account's physical and deficit
 * inventories, storing each order's interest-free day count and returning orders near the end of
 * that period.
 */
package com.zenviro.trader.message;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.util.DecimalHelper;
import com.zenviro.trader.util.TimeHelper;
import com.zenviro.trader.util.TraderFunc;
import com.zenviro.trader.util.UUIDHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;


public class PhysicalOrder extends OpenPosition{
    private int InterestFreeDay = 0;
	@Override
	public boolean setValue(org.w3c.dom.Node item) {
		boolean ret = true;
		ret= super.setValue(item);
		return ret;
	}

	@Override
	public void parserXml(org.w3c.dom.Node node) {
		super.parserXml(node);
	}

	@Override
	public IHashMapAbleMessage getNewInstance() {
		return new PhysicalOrder();
	}
	public boolean isPayOff() {
		if (this.PaidPledgeBalance == null || this.PhysicalOriginValueBalance == null)
			return false;
		// Compares the absolute paid balance with the original value using compareTo, so scale is
		// ignored: paid -500.00 against original 500 counts as paid off.
		return this.PaidPledgeBalance.abs().compareTo(this.PhysicalOriginValueBalance) == 0;
	}
	public boolean isDeliveryEnable(){
		return IsBuy &&isPayOff();
	}
	public BigDecimal getUnpaidValue(){
		// Adds the signed balances before taking the absolute value; original 1000 and paid -400
		// give 600. Both balances must be non-null here, unlike in isPayOff.
		return this.PhysicalOriginValueBalance.add(this.PaidPledgeBalance).abs();
	}
	public BigDecimal getPaidValue() {
		return this.PaidPledgeBalance;
	}
	public int getCurrencyDecimal()
	{
		// Multi-currency accounts format in the instrument's currency decimals; otherwise amounts
		// are in the account currency and use its decimals.
		return getAccount().IsMultiCurrency ? getInstrument().getCurrencyDecimal() :
			getAccount().getCurrency().getDecimals();
	}
	public String getPaidString(){
		return DecimalHelper.format(getPaidValue().abs(),getCurrencyDecimal());
	}
	public String getOriginValueBalanceString(){
		return DecimalHelper.format(PhysicalOriginValueBalance,getCurrencyDecimal());
	}
	public String getUnpaidValueString(){
		return DecimalHelper.format(getUnpaidValue(), getCurrencyDecimal());
	}

	public String getPaidPledgeBalanceString(){
		return DecimalHelper.format(PaidPledgeBalance, getCurrencyDecimal());
	}
	public BigDecimal getWeight() {
		Instrument ins = getInstrument();
		// Weight is lots times contract size, times unit weight when one is set: 2 lots of size 10
		// with unit weight 0.5 give 10.
		BigDecimal ret = Lot.multiply(ins.getContractSize());
		if(ins.getUnitWeight() != null)
		{
			ret = ret.multiply(ins.getUnitWeight());
		}
		return ret;
	}
	public String getWeightString(){
		return DecimalHelper.format(getWeight(), getInstrument().getDefLotDecimal()) + " "+ getInstrument().getUnit();
	}
	public String getMarketValueString() {
		// Takes the live price for the opposite side of the order and returns an empty string when
		// no price is available.
		BigDecimal livePirce = getInstrument().getLivePrice(!IsBuy);
		BigDecimal marketValue = null;
		String s="";
		if(livePirce != null)
		{
			marketValue = getMarketValue(livePirce.doubleValue());
			// Single-currency accounts convert the value from the instrument's currency into the
			// account currency so it matches getCurrencyDecimal.
			if(!getAccount().IsMultiCurrency)
			{
				Currency srcCur = getAccount().getCurrency(getInstrument().getCurrencyId());
				marketValue = srcCur.ExchangeTo(marketValue, getAccount().getCurrency());
			}
			s=DecimalHelper.format(marketValue,getCurrencyDecimal());
		}return s;
			}
	@Override
	public String getTradePLString(){
		return DecimalHelper.format(TradePL, getInstrument().getCurrencyDecimal());
	}
	public String getTradePLFloatString()
	{
		return DecimalHelper.format(TradePLFloat,getInstrument().getCurrencyDecimal());
	}
	public boolean isPartialPaymentPhysicalOrder()
    {

        // && binds tighter than ||: an unpaid buy order, or a sell order with a non-zero paid
        // balance, counts as partial payment.
        return (IsBuy && !isPayOff() ||
                !IsBuy && PaidPledgeBalance.compareTo(BigDecimal.ZERO)!= 0);
    }
	public boolean isRepaymentEnable() {
		if (!(IsBuy && !isPayOff()))
			return false;
		// Only an unpaid buy order qualifies; instalment orders check the Instalment mode, prepaid
		// ones the AdvancePayment mode, and any other payment type returns false.
		return isInstalment() ? getInstrument().isRepaymentEnable(TraderEnums.PaymentMode.Instalment):
		isPrepayment()?getInstrument().isRepaymentEnable(TraderEnums.PaymentMode.AdvancePayment):false;
	}


	public int getInterestFreeDay() {
        return this.InterestFreeDay;
    }
    public void setInterestFreeDay(int day) {
        this.InterestFreeDay = day;
    }

    public static ArrayList<PhysicalOrder> getInterestFreeAlertOrders() {
        ArrayList<PhysicalOrder> orderList = new ArrayList<>();
        try {
            Account account = TraderApplication.getTrader().getAccount();
            int InterestFreeAlertDay = account.Settings.InterestFreeAlertDay;
            Date tradeDayCurrentDay ;
            if(account.Settings.getTradeDay() == null)
            {
                tradeDayCurrentDay = new Date(TimeHelper.getMilliSecondsOfDay(TimeHelper.getServerTimeInstance(),0));
            }
            else
            {
                tradeDayCurrentDay = account.Settings.getTradeDay().CurrentDay;
            }

            for (PhysicalOrder order : account.PhysicalInventories.values()) {
                int interestFreeDays = order.getInstrument().getInterestValueDay(order.IsBuy);
                if (interestFreeDays > 0 && UUIDHelper.isNullOrEmpty(order.BOBetTypeId)) {
                    order.setInterestFreeDay(interestFreeDays);
                    // Whole days elapsed, truncated by integer division; with 30 free days, 27
                    // elapsed and an alert window of 5, 3 days remain and the order is added,
                    // while 31 elapsed gives -1 and it is left out.
                    long traderDay = (tradeDayCurrentDay.getTime() - order.ExecuteTradeDay.getTime()) / (24 * 3600 * 1000);
                    long days = interestFreeDays - traderDay;
                    if (days <= InterestFreeAlertDay && days >= 0)
                        orderList.add(order);
                }
            }
            for (PhysicalOrder order : account.DeficitInventories.values()) {
                int interestFreeDays = order.getInstrument().getInterestValueDay(order.IsBuy);
                if (interestFreeDays > 0 && UUIDHelper.isNullOrEmpty(order.BOBetTypeId)) {
                    order.setInterestFreeDay(interestFreeDays);
                    long traderDay = (tradeDayCurrentDay.getTime() - order.ExecuteTradeDay.getTime()) / (24 * 3600 * 1000);
                    long days = interestFreeDays - traderDay;
                    if (days <= InterestFreeAlertDay && days >= 0)
                        orderList.add(order);
                }
            }
        } catch (Exception e) {
            // Any failure is only printed, so the orders collected before it are still returned.
            e.printStackTrace();
        }
        return orderList;
    }

    public String getPaymentTypeDetail() {
        String s="";
        // Payment text is built only when the account's MobileType is 2; other types return an
        // empty string.
        if(getAccount().getSettings().MobileType == 2)
        {
            if(isInstalment())
            {
                String frequence;
                // Frequency codes 0 to 3 map to month, fortnight, quarter and year texts, any
                // other code to the generic period text; code 0 with period 12 gives the
                // instalment text followed by 12 and the month text.
                if(getFrequence()==3)
                {
                    frequence = TraderFunc.getResString(R.string.Year);
                }
                else if(getFrequence()==0)
                {
                    frequence = TraderFunc.getResString(R.string.Month);
                }else if(getFrequence()==2)
                {
                    frequence = TraderFunc.getResString(R.string.Quarterly);
                }else if(getFrequence()==1)
                {
                    frequence = TraderFunc.getResString(R.string.Fortnight);
                }
                else{
                    frequence = TraderFunc.getResString(R.string.Physical_Period);
                }
                s = TraderFunc.getResString(R.string.Physical_Instalment) +getPeriod() + frequence;
            }
            else
            {
                s = isPrepayment()? TraderFunc.getResString(R.string.Physical_AdvancePayment) :
                    TraderFunc.getResString(R.string.Physical_FullPayment);
            }

        }
        return s;
    }

}
