/*
 * Groups one account's physical orders for a single instrument and derives totals for display. The
 * list is filled wholesale by updatePhysicalOrder(List) or changed per order by
 * updatePhysicalOrder(order, type). Every total reads that same list: weight, trade P/L, floating
 * P/L, pledge, lots and closable lots. The lot-weighted average price is also read from it. The
 * market value prices every order at the instrument's live price and converts it to the account
 * currency unless the account is multi-currency. The expanded flag is UI state only.
 */
package com.zenviro.trader.data;

import android.util.Log;

import com.zenviro.trader.message.Account;
import com.zenviro.trader.message.Currency;
import com.zenviro.trader.message.Instrument;
import com.zenviro.trader.message.OpenPosition;
import com.zenviro.trader.message.PhysicalOrder;
import com.zenviro.trader.util.DecimalHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/** 实物持仓组 */

public class PhysicalOrderGroup {
    private final String TAG = "PhysicalOrderGroup";
    private Account account;
    private UUID instrumentID;

    /**
     * Returned as is by getPhysicalOrders, so callers see and can change the live list.
     */
    private final ArrayList<PhysicalOrder> mPhysicalOrders = new ArrayList<>();

    // user control
    private boolean isExpanded = false;

    public PhysicalOrderGroup(Account account, UUID instrumentID) {
        this.account = account;
        this.instrumentID = instrumentID;
    }

    public UUID getInstrumentID() {
        return instrumentID;
    }

    public PhysicalOrder getPhysicalOrder(int index) {
        return mPhysicalOrders.get(index);
    }

    /**
     * Runs under the same lock on this as getOpenLot and getLots, so those sums never see a
     * half-rebuilt list.
     */
    public void updatePhysicalOrder(List<PhysicalOrder> physicalOrders) {
        synchronized (this) {
            mPhysicalOrders.clear();
            for (PhysicalOrder physicalOrder : physicalOrders)
                mPhysicalOrders.add(physicalOrder);
        }
    }

    public ArrayList<PhysicalOrder> getPhysicalOrders() {
        return mPhysicalOrders;
    }

    /**
     * True as soon as any order is checked; an empty group is unchecked.
     */
    public boolean isChecked() {
        boolean bChecked = false;
        for (PhysicalOrder order : mPhysicalOrders) {
            if (order.isChecked()) {
                bChecked = true;
                break;
            }
        }
        return bChecked;
    }

    public boolean isExpanded() {
        return isExpanded;
    }

    public void setExpanded(boolean expanded) {
        isExpanded = expanded;
    }

    public Instrument getInstrument() {
        return account.getInstrumentById(instrumentID);
    }

    /**
     * 计算整组的市值（非多币种账户时换算为账户币种）
     */
    public BigDecimal calcMarketValue() {
        try {
            if (mPhysicalOrders.size() > 0) {
                // Only the first order's direction picks the quote, taking the opposite side: a
                // bought holding is valued at the sell-side price.
                boolean isBuy = !mPhysicalOrders.get(0).IsBuy;
                // With no live price, an empty list or any exception, the method falls through and
                // returns null.
                if (getInstrument().getLivePrice(isBuy) != null) {
                    BigDecimal sumMarketValue = BigDecimal.ZERO;
                    double livePrice = getInstrument().getLivePrice(isBuy).doubleValue();
                    for (PhysicalOrder order : mPhysicalOrders) {
                        sumMarketValue = sumMarketValue.add(order.getMarketValue(livePrice));
                    }

                    // 换算为账户币种
                    if (!account.IsMultiCurrency) {
                        // The source currency is the instrument's, so the sum is converted from it
                        // into the account currency.
                        Currency srcCur = account.getCurrency(getInstrument().getCurrencyId());
                        sumMarketValue = srcCur.ExchangeTo(sumMarketValue, account.getCurrency());
                    }

                    // The scale comes from the currency the value is in: the account's after
                    // conversion, otherwise the instrument's.
                    return sumMarketValue.setScale(getCurrencyDecimal(), RoundingMode.HALF_UP);
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "calcMarketValue()", ex);
        }

        return null;
    }

    public String getMarketValueString() {
        BigDecimal marketValue = calcMarketValue();
        return DecimalHelper.format(marketValue, getCurrencyDecimal());
    }

    /**
     * As PhysicalOrder.getCurrencyDecimal: the instrument currency's decimals for a multi-currency
     * account, otherwise the account currency's.
     */
    private int getCurrencyDecimal() {
        return account.IsMultiCurrency ? getInstrument().getCurrencyDecimal() : account.getCurrency().getDecimals();
    }

    /**
     * Total weight of all orders; zero for an empty group.
     */
    public BigDecimal getWeight(){

        BigDecimal ret = BigDecimal.ZERO;
        for (int i = 0; i < mPhysicalOrders.size(); ++i)
            ret = ret.add(mPhysicalOrders.get(i).getWeight());

        return ret;

    }
    public String getWeightString(){
        return getWeight().toString();

    }
    public String getUnitString(){

        return getInstrument().getUnit();

    }
    /**
     * Sums each order's getTradePL() result, while getTradePLFloat sums the TradePLFloat field
     * directly.
     */
    public BigDecimal getTradePL() {
        BigDecimal ret = BigDecimal.ZERO;
        for (int i = 0; i < mPhysicalOrders.size(); ++i)
            ret = ret.add(mPhysicalOrders.get(i).getTradePL());
        return ret;
    }

    public BigDecimal getTradePLFloat() {
        BigDecimal ret = BigDecimal.ZERO;
        for (int i = 0; i < mPhysicalOrders.size(); ++i)
            ret = ret.add(mPhysicalOrders.get(i).TradePLFloat);
        return ret;
    }

    /**
     * Sums PaidPledge over all orders; zero for an empty group.
     */
    public BigDecimal getTotlePledge(){

        BigDecimal ret = BigDecimal.ZERO;
        for (int i = 0; i < mPhysicalOrders.size(); ++i)
            ret = ret.add(mPhysicalOrders.get(i).PaidPledge);
        return ret;

    }

    public String getTotlePledgeString(){

        // Shows the magnitude only, at the instrument currency's decimals even for a
        // non-multi-currency account.
        return DecimalHelper.format(getTotlePledge().abs(), getInstrument().getCurrencyDecimal());

    }

    public String getTradePLString() {
        // Formatted at the instrument currency's decimals, not through getCurrencyDecimal.
        return DecimalHelper.format(getTradePL(), getInstrument().getCurrencyDecimal());
    }

    public String getTradePLFloatString() {
        return DecimalHelper.format(getTradePLFloat(), getInstrument().getCurrencyDecimal());
    }

    /**
     * Lot-weighted average: sum of price times lot, divided by total lots. Prices 10 and 12 with
     * lots 1 and 3 give (10 + 36) / 4 = 11.5, rounded half-up to the instrument's price decimals.
     */
    public String getAvgPriceString(){

        String avgPriceString = "--";
        try {

            BigDecimal totlePrice = BigDecimal.ZERO,totleLot = BigDecimal.ZERO;
            for (PhysicalOrder physicalOrder :mPhysicalOrders ) {
               totleLot = totleLot.add(physicalOrder.Lot);
                totlePrice = totlePrice.add(new BigDecimal(physicalOrder.Price).multiply(physicalOrder.Lot));
            }
            // With no orders the total lot is zero, so divide throws ArithmeticException; the
            // catch keeps the "--" placeholder.
            avgPriceString = totlePrice.divide(totleLot, getInstrument().getPriceDecimals(), RoundingMode.HALF_UP).toString();
        }catch (Exception e){
            Log.w(TAG,"getAvgPriceString()",e);
        }
        return avgPriceString;

    }

    /**
     * 查找具有相同Id的头寸
     */
    public PhysicalOrder getPhysicalOrder(UUID positionId) {
        PhysicalOrder physicalOrder = null;
        for (PhysicalOrder order : mPhysicalOrders) {
            // Returns the first order with a matching Id, or null if none matches.
            if (order.Id.equals(positionId)) {
                physicalOrder = order;
                break;
            }
        }

        return physicalOrder;
    }

    public void updatePhysicalOrder(PhysicalOrder physicalOrder, String ModifyType) {

        // "Removed" drops the order with the same Id. Any other type, null included, adds the
        // order only when its Id is absent. An existing entry is therefore never replaced by the
        // newer object.
        if (ModifyType != null && ModifyType.equals("Removed")) {
            if (getPhysicalOrder(physicalOrder.Id) != null) {
                mPhysicalOrders.remove(getPhysicalOrder(physicalOrder.Id));
            }
        } else if (getPhysicalOrder(physicalOrder.Id) == null) {
            mPhysicalOrders.add(physicalOrder);
        }

    }

    /**
     * Empties the group; totals then read zero and calcMarketValue returns null.
     */
    public void clearData() {
        mPhysicalOrders.clear();

    }

    /**
     * 可以平仓的lot数
     *
     * @param isBuy 头寸是否买入
     */
    public BigDecimal getOpenLot(boolean isBuy, boolean isDQ, String type) {
        synchronized (this) {
            BigDecimal openLot = BigDecimal.ZERO;
            for (OpenPosition order : mPhysicalOrders) {
                if (order.IsBuy == isBuy) {
                    openLot = openLot.add(order.getCloseAbleLot(isDQ, type));
                }
            }

            return openLot;
        }
    }

    /**
     * 手数
     */
    public BigDecimal getLots() {
        synchronized (this) {
            BigDecimal lot = BigDecimal.ZERO;
            for (OpenPosition order : mPhysicalOrders) {
                lot = lot.add(order.getLot());
            }
            return lot;
        }
    }

}
