/*
 * Computes an account's floating profit and loss, margin requirement, physical-delivery margin and
 * pledge value from its open positions. It writes the results onto each Positions object and into
 * the account's fund. Calculate is the entry point: it locks the account, clears the fund floats,
 * then runs the PL-float pass, the margin pass and the pledge pass in that order, and finally
 * calls onCalculateFinish. Within the margin pass, CalculateMargin must fill a position's buy and
 * sell sums before the per-position CalculateNecessary reads them. Single-currency accounts get
 * totals written straight into mFund, while multi-currency accounts pass per-position values to
 * the fund keyed by the instrument's currency.
 */
package com.zenviro.trader.data;

import android.util.Log;

import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.com.util.MyStringHelper;
import com.zenviro.trader.message.Account;
import com.zenviro.trader.message.Currency;
import com.zenviro.trader.message.Instrument;
import com.zenviro.trader.message.InstrumentMarginSetting;
import com.zenviro.trader.message.OpenPosition;
import com.zenviro.trader.message.PhysicalOrder;
import com.zenviro.trader.message.Quotation;
import com.zenviro.trader.message.TraderEnums;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.UUID;

/**
 * Holds no state of its own; every result goes into OpenPosition, Positions or the account's fund
 * objects, which are shared with the rest of the trader data.
 */
public class AccountFundHelper {

    /**
     * BigDecimal is immutable, so add returns a new value and this shared starting value for the
     * accumulators never changes.
     */
    public final static BigDecimal ZERO = BigDecimal.ZERO;
    /**
     * Scale used for the divisions here (HALF_UP), both in the price-dividing margin formulas and
     * in the per-unit margin averages.
     */
    public final static int DECIMAL = 6;

    /**
     * Asks each open order to compute its own trade, interest and storage float, then sums those
     * per position and per account; unpaid amounts come only from buy orders on physical
     * instruments.
     */
    public static void CalculateAccountPLFloat(Account account) {
        BigDecimal tradePLFloat = new BigDecimal(0);
        BigDecimal interestPLFloat = new BigDecimal(0);
        BigDecimal storagePLFloat = new BigDecimal(0);
        BigDecimal unpaidAmount = new BigDecimal(0);

        Positions[] mPositionsArray = account.getPositionArray();

        // 非多币种
        if (!account.getIsMultiCurrency()) {
            // 计算每个订单的浮动盈亏, 轧差浮动盈亏
            for (int i = 0; i < mPositionsArray.length; i++) {
                // Each position has its own try, so a failure drops only that position's
                // contribution; totals from earlier positions are still written at the end.
                try {
                    Positions    postion   = mPositionsArray[i];
                    Instrument ins       = account.getInstrumentById(postion.getInstrumentId());

                    // A position whose instrument cannot be found contributes nothing and its own
                    // PL and unpaid values are left untouched.
                    if (ins != null) {
                        BigDecimal tFloat = new BigDecimal(0);
                        BigDecimal iFloat = new BigDecimal(0);
                        BigDecimal sFloat = new BigDecimal(0);
                        BigDecimal unpaid = new BigDecimal(0);

                        // CalculatePLFloat must run before the commission calls, because
                        // commission formulas 6 to 9 read the order's TradePLFloat that it sets.
                        for (OpenPosition openOrder : postion.listOpenPositions) {
                            openOrder.CalculatePLFloat(account, ins);
                            // The same routine serves both fees: true selects the commission rate
                            // and formula, false selects the levy ones.
                            openOrder.setOpenCommission(CalculateCommission(account, ins, openOrder, true));
                            openOrder.setOpenLevy(CalculateCommission(account, ins, openOrder, false));
                            tFloat = tFloat.add(openOrder.TradePLFloat);
                            iFloat = iFloat.add(openOrder.InterestPLFloat);
                            sFloat = sFloat.add(openOrder.StoragePLFloat);
                        }

                        tradePLFloat = tradePLFloat.add(tFloat);
                        interestPLFloat = interestPLFloat.add(iFloat);
                        storagePLFloat = storagePLFloat.add(sFloat);
                        // The position's float is the sum of the three parts, e.g. trade 120,
                        // interest -5 and storage -2 give 113.
                        postion.setPLFloat(tFloat.add(iFloat).add(sFloat));

                        // Every open order of a physical instrument is cast to PhysicalOrder, and
                        // only buy orders add their unpaid value.
                        if (ins.isPhysical()) {
                            for (OpenPosition openOrder : postion.listOpenPositions) {
                                PhysicalOrder pOrder = (PhysicalOrder) openOrder;
                                if (pOrder.IsBuy) {
                                    unpaid = unpaid.add(pOrder.getUnpaidValue());
                                }
                            }

                            postion.setUnpaidAmount(unpaid);
                            unpaidAmount = unpaidAmount.add(unpaid);
                        }
                    }

                } catch (Exception e) {
                    Log.d("AccountFundHelper", "CalculateAccountPLFloat", e);
                }
            }

            // Assigns rather than adds, so each run replaces the previous account totals.
            account.accountFund.mFund.TradePLFloat = tradePLFloat;
            account.accountFund.mFund.InterestPLFloat = interestPLFloat;
            account.accountFund.mFund.StoragePLFloat = storagePLFloat;
            account.accountFund.mFund.setTotalUnpaidAmount(unpaidAmount);
        }
        else {
            // In the multi-currency branch there is no per-position try, so an exception reaches
            // Calculate and stops the later margin and pledge passes for that run.
            for (int i = 0; i < mPositionsArray.length; i++) {
                Positions pos = mPositionsArray[i];

                // Positions with no open orders are skipped. Unlike the other branch, commission
                // and levy are not recalculated here.
                if (pos.listOpenPositions.size() > 0) {

                    Instrument ins = account.getInstrumentById(pos.getInstrumentId());
                    UUID currencyId = ins.getCurrencyId();

                    // The accumulators are reset for each position, because here they carry one
                    // position's values and the fund does the per-currency summing.
                    tradePLFloat = ZERO;
                    interestPLFloat = ZERO;
                    storagePLFloat = ZERO;
                    unpaidAmount = ZERO;

                    for (OpenPosition openOrder : pos.listOpenPositions) {
                        openOrder.CalculatePLFloat(account, ins);
                        tradePLFloat = tradePLFloat.add(openOrder.TradePLFloat);
                        interestPLFloat = interestPLFloat.add(openOrder.InterestPLFloat);
                        storagePLFloat = storagePLFloat.add(openOrder.StoragePLFloat);
                    }

                    if (ins.isPhysical()) {
                        for (OpenPosition openOrder : pos.listOpenPositions) {
                            PhysicalOrder pOrder = (PhysicalOrder) openOrder;

                            if (pOrder.IsBuy) {
                                unpaidAmount = unpaidAmount.add(pOrder.getUnpaidValue());
                            }

                        }
                    }

                    pos.setPLFloat(tradePLFloat.add(interestPLFloat).add(storagePLFloat));
                    pos.setUnpaidAmount(unpaidAmount);

                    // Passes this position's values with the instrument's currency id, so the fund
                    // can total them per currency.
                    account.accountFund.addFundFloat(account, currencyId, tradePLFloat, interestPLFloat,
                            storagePLFloat, unpaidAmount);
                }
            }

        }
    }

    /**
     * Builds each open position's margin requirement: CalculateMargin first, then the per-position
     * formula, plus physical margin for physical instruments.
     */
    public static void CalculateNecessary(Account account) {
        Positions[] mPositionsArray = account.getPositionArray();

        // 非多币种
        BigDecimal necessary = ZERO;
        BigDecimal physicalNecessary = ZERO;

        if (!account.getIsMultiCurrency()) {
            for (int i = 0; i < mPositionsArray.length; i++) {
                Positions pos = mPositionsArray[i];

                if (pos.listOpenPositions.size() > 0) {
                    Instrument ins = account.getInstrumentById(pos.getInstrumentId());

                    // Must come before the next line, which reads the BuyMarginSum, SellMarginSum,
                    // BuySum and SellSum that this call stores on the position.
                    CalculateMargin(account, ins);
                    pos.setNecessary(CalculateNecessary(account, pos, ins));
                    necessary = necessary.add(pos.getNecessary());

                    if (ins.isPhysical()) {
                        pos.setPhysicalNecessary(CalcPhysicalNecessary(account, pos, ins));
                        physicalNecessary = physicalNecessary.add(pos.getPhysicalNecessary());
                    }
                }
            }

            // The single-currency totals overwrite the fund's previous values.
            account.accountFund.mFund.Necessary = necessary;
            account.accountFund.mFund.setPhysicalNecessary(physicalNecessary);
        }
        else {
            // The account-level Necessary is zeroed first; the multi-currency amounts then arrive
            // through addFundNecessary per currency.
            account.accountFund.mFund.Necessary = ZERO;
            for (int i = 0; i < mPositionsArray.length; i++) {
                Positions pos = mPositionsArray[i];
                if (pos.listOpenPositions.size() > 0) {

                    Instrument ins = account.getInstrumentById(pos.getInstrumentId());
                    CalculateMargin(account, ins);

                    pos.setNecessary(CalculateNecessary(account, pos, ins));

                    if (ins.isPhysical()) {
                        pos.setPhysicalNecessary(CalcPhysicalNecessary(account, pos, ins));
                    }

                    UUID curId = ins.getCurrencyId();
                    // Hands both the position's margin and its physical margin to the fund, keyed
                    // by the instrument's currency.
                    account.accountFund.addFundNecessary(account, curId, pos.getNecessary(), pos.getPhysicalNecessary());
                }
            }
        }
    }

    /**
     * Synchronizing on the account keeps two runs from interleaving their clearing and summing.
     * The recompute runs when float calculation is enabled, or whenever TradePLFloat is null
     * regardless of that setting.
     */
    public static void Calculate(Account account) {
        synchronized (account) {
            if (account.Settings.isCalculateFloat() || account.getAccountFund().getFund().TradePLFloat == null) {
                try {
                    // All four steps share one try, so a failure in any of them skips the
                    // remaining steps for this run.
                    account.getAccountFund().clearFundFloat();
                    CalculateAccountPLFloat(account);
                    CalculateNecessary(account);
                    CalculatePedgeAmount(account);
                } catch (Exception e) {
                    Log.d("AccountFundHelper", "Calculate(Account account) ERROR", e);
                }
            }

            // onCalculateFinish runs in its own try even when the recompute was skipped or failed.
            try {
                account.accountFund.onCalculateFinish();
            } catch (Exception e) {
                Log.d("AccountFundHelper", "Calculate(Account account) ERROR", e);
            }
        }
    }

    /**
     * 计算保证金方法
     *
     * @param account
     *            帐户
     * @param instrument
     *            商品
     */
    public static void CalculateMargin(Account account, Instrument instrument) {
        // A null instrument leaves the position's sums as they were.
        if (instrument != null) {
            BigDecimal buyMarginSum = new BigDecimal(0);
            BigDecimal sellMarginSum = new BigDecimal(0);
            BigDecimal buySum = new BigDecimal(0);
            BigDecimal sellSum = new BigDecimal(0);

            // 设置实物保证金货款
            BigDecimal physicalUnPayoffBuySum = new BigDecimal(0);
            BigDecimal physicalPaidShortSellSum = new BigDecimal(0);

            int Formula = instrument.getMarginFormula();
            // Only the multi-currency path sets this decimal count and leaves currency null. The
            // private overload then just rounds to these decimals instead of converting into the
            // account currency.
            int BigDecimals = 0;
            // The quote comes from the global trader data, not from the account.
            Quotation q = TraderApplication.getTrader().mTraderData.getQuotes().getQuotations(instrument.Id);
            Currency currency = null;
            if (account.getIsMultiCurrency()){
                BigDecimals = account.getCurrency(instrument.getCurrencyId()).Decimals;
            } else {
                currency = account.getCurrency(instrument.getCurrencyId());
            }

            // For a normal instrument, buy orders are valued at the Bid and sell orders at the
            // Ask; otherwise the sides swap. The parsed price may be null, which the formula 6 and
            // 7 branch below handles.
            BigDecimal buy = MyStringHelper.getBigDecimal(instrument.IsNormal ? q.Bid : q.Ask, null);
            BigDecimal sell = MyStringHelper.getBigDecimal(instrument.IsNormal ? q.Ask : q.Bid, null);

            Positions pos = account.getPositions(instrument.Id);
            List<OpenPosition> orderList = pos.listOpenPositions;

            boolean isPhysical = instrument.isPhysical();

            for (OpenPosition order : orderList) {
                BigDecimal closePrice;
                if (order.IsBuy) {
                    closePrice = buy;
                } else {
                    closePrice = sell;
                }

                // Formulas 6 and 7 use the current close price; all other formulas use the order's
                // own price parsed from its string. When 6 or 7 has no price, this order's margin
                // is zero here and the fallback below adds its stored necessary instead.
                BigDecimal b = new BigDecimal(0);
                if ((Formula == 6 || Formula == 7) && closePrice == null) {
                    b = ZERO;
                } else {
                    b = CalculateMargin(Formula, order.Lot, order.ContractSize,
                            (Formula == 6 || Formula == 7) ? closePrice
                                    : new BigDecimal(order.Price), currency, BigDecimals);
                }

                // Physical buy orders never reach the normal sums: unpaid-off buys feed the
                // physical buy base and paid-off buys add nothing. Sells with a non-zero paid
                // value feed the physical sell base; other physical sells fall through to the
                // normal sums.
                if (isPhysical) {
                    if (order.IsBuy) {
                        if (!((PhysicalOrder) order).isPayOff()) {
                            physicalUnPayoffBuySum = physicalUnPayoffBuySum.add(b);
                        }
                        continue;
                    } else {
                        if (((PhysicalOrder) order).getPaidValue().abs().compareTo(BigDecimal.ZERO) > 0) {
                            physicalPaidShortSellSum = physicalPaidShortSellSum.add(b);
                            continue;
                        }
                    }
                }

                // Only orders marked IsOpen count. The lot total is lots times contract size, e.g.
                // 2 lots of 100 add 200.
                if (order.IsBuy) {
                    if (order.IsOpen) {
                        buyMarginSum = buyMarginSum.add(b);
                        buySum = buySum.add(order.Lot.multiply(order.ContractSize));
                    }
                } else {
                    if (order.IsOpen) {
                        sellMarginSum = sellMarginSum.add(b);
                        sellSum = sellSum.add(order.Lot.multiply(order.ContractSize));
                    }
                }

                // When no close price exists for formula 6 or 7, each order's previously stored
                // necessary stands in for its margin.
                if ((Formula == 6 || Formula == 7) && closePrice == null) {
                    if (order.IsBuy) {
                        buyMarginSum = buyMarginSum.add(order.getNecessary());
                    } else {
                        sellMarginSum = sellMarginSum.add(order.getNecessary());
                    }
                }
            }

            // These four values are the inputs of the per-position CalculateNecessary.
            pos.BuyMarginSum = buyMarginSum;
            pos.SellMarginSum = sellMarginSum;
            pos.BuySum = buySum;
            pos.SellSum = sellSum;

            // The physical bases are stored only for physical instruments and are read by
            // CalcPhysicalNecessary.
            if (isPhysical) {
                pos.physicalUnPayoffBuySumLot = physicalUnPayoffBuySum;
                pos.physicalPaidShortSellSumLot = physicalPaidShortSellSum;

                Log.d("AccountFundHelper", "Ins.id = " + pos.getInstrumentId() + " physicalUnPayoffBuySum = "
                    + physicalUnPayoffBuySum + " physicalPaidShortSellSum = " + physicalPaidShortSellSum);
            }

            Log.d("AccountFundHelper", "Ins.id = " + pos.getInstrumentId() + " buyMarginSum = " + buyMarginSum
                + " sellMarginSum = " + sellMarginSum + " buySum = " + buySum + " sellSum = " + sellSum);
        }
    }

    /**
     * Returns null when the account currency is missing. A formula not listed here returns zero.
     */
    private static BigDecimal CalculateMargin(int marginFormula, BigDecimal lotBalance,
                                              BigDecimal contractSize, BigDecimal price, Currency srcCurrency, int BigDecimals) {
        Currency mCurrency = TraderApplication.getTrader().mTraderData.getAccount().getCurrency();
        if (mCurrency == null) return null;

        BigDecimal margin = new BigDecimal(0);

        switch (marginFormula) {
            // Formula 0 uses the lot balance itself, rounded to the currency's decimals, with no
            // currency conversion.
            case 0:
                margin = lotBalance;
                if (srcCurrency == null) {
                    margin = margin.setScale(BigDecimals, RoundingMode.HALF_UP);
                } else {
                    margin = margin.setScale(srcCurrency.Decimals, RoundingMode.HALF_UP);
                }
                break;
            // Lots times contract size divided by price, e.g. 2 x 100 / 1.25 = 160.000000.
            case 6:
            case 2:
                margin = lotBalance.multiply(contractSize).divide(price, DECIMAL, RoundingMode.HALF_UP);
                if (srcCurrency == null) {
                    margin = margin.setScale(BigDecimals, RoundingMode.HALF_UP);
                } else {
                    // The amount is negated before ExchangeTo and the result negated back, so the
                    // conversion is applied to a negative amount while the returned margin keeps
                    // its original sign.
                    margin = srcCurrency.ExchangeTo(
                            margin.multiply(BigDecimal.valueOf(-1)),
                            mCurrency).multiply(BigDecimal.valueOf(-1));
               }
                break;
            // Lots times contract size times price, e.g. 2 x 100 x 1.25 = 250.
            case 3:
            case 7:
                margin = lotBalance.multiply(contractSize).multiply(price);
                if (srcCurrency == null) {
                    margin = margin.setScale(BigDecimals, RoundingMode.HALF_UP);
                } else {
                    margin = srcCurrency.ExchangeTo(
                            margin.multiply(BigDecimal.valueOf(-1)),
                            mCurrency).multiply(BigDecimal.valueOf(-1));
                }
                break;
            // Lots times contract size, with no price, e.g. 2 x 100 = 200 before any conversion.
            case 1:
                margin = lotBalance.multiply(contractSize);
                if (srcCurrency == null) {
                    margin = margin.setScale(BigDecimals, RoundingMode.HALF_UP);
                } else {
                    margin = srcCurrency.ExchangeTo(
                            margin.multiply(BigDecimal.valueOf(-1)),
                            mCurrency).multiply(BigDecimal.valueOf(-1));
                }
                break;
            // Formulas 4 and 5 treat margin like formula 0: lot balance rounded, no conversion.
            case 4:
            case 5:
                margin = lotBalance;
                if (srcCurrency == null) {
                    margin = margin.setScale(BigDecimals, RoundingMode.HALF_UP);
                } else {
                    margin = margin.setScale(srcCurrency.Decimals, RoundingMode.HALF_UP);
                }
                break;
        }

        return margin;
    }
    
    /**
     * Only positions whose instrument has a positive ValueDiscountAsMargin are considered, and
     * only physical ones add value. If none qualify, isInvalidValue stays true and the fund's
     * ValueAsMargin keeps its previous value.
     */
    public static void CalculatePedgeAmount(Account account) {
        Positions[] mPositionsArray = account.getPositionArray();

        BigDecimal accountPedgeAmount = ZERO;
        boolean isInvalidValue = true;

        // 非多币种
        if (!account.getIsMultiCurrency()) {
            for (int i = 0; i < mPositionsArray.length; i++) {
                Positions pos = mPositionsArray[i];
                if (pos.listOpenPositions.size() > 0) {
                    Instrument ins = account.getInstrumentById(pos.getInstrumentId());
                    //错误的状态肯定剔除出去
                    if(ins.getValueDiscountAsMargin().compareTo(BigDecimal.ZERO) > 0)
                    {
                        isInvalidValue = false;
                        if (ins.isPhysical()) {
                            Currency srcCur = account.getCurrency(ins.CurrencyId);
                            // In single-currency mode the stored position pledge amount is already
                            // converted into the account currency.
                            pos.setPedgeAmount(srcCur.ExchangeTo(CalcPhysicalPedgeAmount(account,pos,ins),account.getCurrency()));
                            accountPedgeAmount = accountPedgeAmount.add(pos.getPedgeAmount());
                        }
                    }
                }
            }
            if(!isInvalidValue){
                account.accountFund.getFund().setValueAsMargin(accountPedgeAmount);
                Log.d("AccountFundHelper", "accountPedgeAmount = " + accountPedgeAmount);
            }
        }
        //多币种
        else{
            for (int i = 0; i < mPositionsArray.length; i++) {
                Positions pos = mPositionsArray[i];
                if (pos.listOpenPositions.size() > 0) {
                    Instrument ins = account.getInstrumentById(pos.getInstrumentId());
                    //错误的状态肯定剔除出去
                    if(ins.getValueDiscountAsMargin().compareTo(BigDecimal.ZERO) > 0)
                    {
                        isInvalidValue = false;
                        if(ins.isPhysical()){
                            // In multi-currency mode the position keeps the amount in the
                            // instrument's currency. The same amount is added to that currency's
                            // fund, and only the account total is converted.
                            BigDecimal value = CalcPhysicalPedgeAmount(account,pos,ins);
                            pos.setPedgeAmount(value);
                            Currency srcCur = account.getCurrency(ins.getCurrencyId());
                            account.accountFund.getCurrencyFund(ins.getCurrencyId()).addValueAsMargin(value);
                            accountPedgeAmount = accountPedgeAmount.add(srcCur.ExchangeTo(value,account.getCurrency()));
                        }
                    }
                }
            }
            if(!isInvalidValue){
                account.accountFund.getFund().setValueAsMargin(accountPedgeAmount);
                Log.d("AccountFundHelper", "accountPedgeAmount = " + accountPedgeAmount);
            }
        }
    }

    /**
     * 计算保证金
     */
    public static BigDecimal CalculateNecessary(Account account, Positions pos,
                                                Instrument instrument) {
        if (instrument == null) {
            return ZERO;
        }

        int Formula = instrument.getMarginFormula();

        InstrumentMarginSetting insSetting = instrument.MarginSetting;

        BigDecimal buyMarginSum = pos.BuyMarginSum;
        BigDecimal buySum = pos.BuySum;
        BigDecimal sellMarginSum = pos.SellMarginSum;
        BigDecimal sellSum = pos.SellSum;

        BigDecimal necessary = ZERO;
        BigDecimal hedgeNecessary = ZERO;

        // Example for these formulas, with rate 1, margin 0.1 and locked margin 0.05. buySum 300
        // with buyMarginSum 600 gives an average of 2; sellSum 100 with 250 gives 2.5. The hedge
        // is 100, the net is 200 and the net average is 2, so necessary is 40 and hedge necessary
        // is 0.05 x 100 x 4.5 = 22.5, a total of 62.5.
        if (Formula == 2 || Formula == 3 || Formula == 6 || Formula == 7) {
            BigDecimal buyAvarage = ZERO;
            if (buySum.compareTo(ZERO) > 0) {
                buyAvarage = buyMarginSum.divide(buySum, DECIMAL, RoundingMode.HALF_UP);
            }

            BigDecimal sellAvarage = ZERO;
            if (sellSum.compareTo(ZERO) > 0) {
                sellAvarage = sellMarginSum.divide(sellSum, DECIMAL, RoundingMode.HALF_UP);
            }

            // The hedge is the smaller side. The net average comes from the larger side, and on a
            // tie the sell average is used.
            BigDecimal hedge = (buySum.compareTo(sellSum) < 0) ? buySum : sellSum;
            BigDecimal net = buySum.subtract(sellSum).abs();
            BigDecimal netAvarage = (buySum.compareTo(sellSum) > 0) ? buyAvarage : sellAvarage;

            // Day rates apply during a session, overnight rates otherwise; see
            // ShouldUseDayNecessary.
            if (ShouldUseDayNecessary(account, instrument)) {
                necessary = account.MarginSetting.RateMarginD.multiply(insSetting.MarginD)
                        .multiply(net).multiply(netAvarage);
                hedgeNecessary = account.MarginSetting.RateMarginLockedD.multiply(
                        insSetting.MarginLockedD).multiply(hedge)
                        .multiply(buyAvarage.add(sellAvarage));
            } else {
                necessary = account.MarginSetting.RateMarginO.multiply(insSetting.MarginO)
                        .multiply(net).multiply(netAvarage);
                hedgeNecessary = account.MarginSetting.RateMarginLockedO.multiply(
                        insSetting.MarginLockedO).multiply(hedge)
                        .multiply(buyAvarage.add(sellAvarage));
            }
        } else if (Formula == 0 || Formula == 1) {
            if (ShouldUseDayNecessary(account, instrument)) {
                BigDecimal RateMarginD = account.MarginSetting.RateMarginD;
                BigDecimal MarginD     = insSetting.MarginD;

                // Tiered volume margin is used only for formula 0 with the volume flag set. The
                // difference passed in is then a lot difference, because formula 0 margin is the
                // lot balance.
                if (Formula == 0 && instrument.MarginSetting.isVolumeNecessary()) {
                    necessary = CalculateVolumeNecessary(account, instrument, RateMarginD, MarginD,
                            buyMarginSum.subtract(sellMarginSum).abs(), true);
                } else {
                    necessary = RateMarginD.multiply(MarginD).
                            multiply(buyMarginSum.subtract(sellMarginSum).abs());
                }
                hedgeNecessary = account.MarginSetting.RateMarginLockedD
                        .multiply(insSetting.MarginLockedD)
                        .multiply(
                                buyMarginSum.compareTo(sellMarginSum) >= 0 ? sellMarginSum
                                        : buyMarginSum);
            } else {
                BigDecimal RateMarginO = account.MarginSetting.RateMarginO;
                BigDecimal MarginO     = insSetting.MarginO;

                if (Formula == 0 && instrument.MarginSetting.isVolumeNecessary()) {
                    necessary = CalculateVolumeNecessary(account, instrument, RateMarginO, MarginO,
                            buyMarginSum.subtract(sellMarginSum).abs(), false);
                } else {
                    necessary = RateMarginO.multiply(MarginO).
                            multiply(buyMarginSum.subtract(sellMarginSum).abs());
                }

                hedgeNecessary = account.MarginSetting.RateMarginLockedO
                        .multiply(insSetting.MarginLockedO)
                        .multiply(
                                buyMarginSum.compareTo(sellMarginSum) >= 0 ? sellMarginSum
                                        : buyMarginSum);
            }
        } else {
            Log.e("MY_DEBUG","Invalid Instrument MarginFormula found, referInstrument Id:{0}, MarginFormula{1}");
        }

        return necessary.add(hedgeNecessary);
    }
    
    /**
     * 计算实物保证金
     */
    public static BigDecimal CalcPhysicalNecessary(Account account, Positions pos, Instrument instrument) {
        boolean shouldUseDayNecessary = ShouldUseDayNecessary(account, instrument);

        BigDecimal physicalNecessary = pos.physicalUnPayoffBuySumLot.add(pos.physicalPaidShortSellSumLot);

        if (pos.IsPhysical() && physicalNecessary.compareTo(BigDecimal.ZERO) > 0) {
            if (shouldUseDayNecessary) {
                physicalNecessary = physicalNecessary.multiply(instrument.PartPaidPhysicalNecessary).multiply(account.MarginSetting.RateMarginD);
            } else {
                physicalNecessary = physicalNecessary.multiply(instrument.PartPaidPhysicalNecessary).multiply(account.MarginSetting.RateMarginO);
            }

            if (pos.getBuySellLotBalance()[1].compareTo(pos.physicalPaidShortSellSumLot) > 0) {
            }
        }

        return physicalNecessary;
    }
    
    /**
     * Pledge value in the instrument's currency: each paid-off physical order is valued at a live
     * price and multiplied by the instrument's ValueDiscountAsMargin, and the results are added
     * up.
     */
    private static BigDecimal CalcPhysicalPedgeAmount(Account account, Positions positions, Instrument instrument){
        BigDecimal ret = BigDecimal.ZERO;
    	
		try {
			if (positions.IsPhysical()) {
				BigDecimal livePirceBuy = instrument.getLivePrice(true);
				BigDecimal livePirceSell = instrument.getLivePrice(false);

				// If either live price is missing, the result is zero.
				if (livePirceBuy != null && livePirceSell != null) {
					for (OpenPosition open : positions.listOpenPositions) {
						PhysicalOrder physicalOrder = (PhysicalOrder) open;
						if (physicalOrder.isPayOff()) {
							// Buy orders are valued at getLivePrice(false) and sell orders at
							// getLivePrice(true), passed as double to getMarketValue.
							double price = physicalOrder.IsBuy ? livePirceSell.doubleValue(): livePirceBuy.doubleValue();
							BigDecimal orderPedgeAmount = physicalOrder.getMarketValue(price)
                                    .multiply(instrument.getValueDiscountAsMargin());

							ret = ret.add(orderPedgeAmount);
						}
					}
				}
			}
		} catch (Exception e) {
			// On an exception the sum gathered so far is returned.
			e.printStackTrace();
		}
		
		return ret;
	}

    /**
     * 是否应该使用日间保证金
     *
     * @param account
     * @param instrument
     */
    private static boolean ShouldUseDayNecessary(Account account, Instrument instrument) {
        // OutTradingDay gives overnight margin and InSession gives day margin. OutSession gives
        // day margin unless the account asks for night margin during breaks. Any other state, null
        // included, gives overnight margin.
        TraderEnums.TradingState state = instrument.getTradingState();

        if (state == TraderEnums.TradingState.OutTradingDay) {
            return false;
        } else if (state == TraderEnums.TradingState.InSession) {
            return true;
        } else if (state == TraderEnums.TradingState.OutSession && !account.MarginSetting.useNightNecessaryWhenBreak) {
            return true;
        }

        return false;
    }

    /**
     * 计算阶梯保证金
     *
     * @param account
     * @param instrument
     */
    public static BigDecimal CalculateVolumeNecessary(Account account, Instrument instrument, BigDecimal marginRate,
                                                      BigDecimal defaultMargin, BigDecimal netLot, boolean useDayMargin) {

        // The tiers are read in list order, and both options rely on From rising from one tier to
        // the next.
        List<InstrumentMarginSetting.VolumeNecessaryDetail> volumeNecessaryDetails = instrument.MarginSetting.VolumeNecessaryDetails;

        String option = instrument.MarginSetting.getVolumeNecessaryOption();

        BigDecimal result;

        // With no option set, the whole netLot is charged at the instrument's plain day or
        // overnight margin.
        if (option == null) {
            BigDecimal margin;

            if (useDayMargin) {
                margin = instrument.MarginSetting.MarginD;
            } else {
                margin = instrument.MarginSetting.MarginO;
            }

            result = marginRate.multiply(margin).multiply(netLot);
        } else if (option.equalsIgnoreCase("Flat")) {
            BigDecimal margin;

            if (useDayMargin) {
                margin = instrument.MarginSetting.MarginD;
            } else {
                margin = instrument.MarginSetting.MarginO;
            }

            InstrumentMarginSetting.VolumeNecessaryDetail detail = null;

            // Flat charges the whole netLot at one tier's margin: the tier with From < netLot <=
            // next From, otherwise the last tier if netLot exceeds its From. For example, with
            // tiers at 0, 50 and 100, a netLot of 70 takes the tier at 50. A netLot at or below
            // every From keeps the default margin.
            if (volumeNecessaryDetails.size() > 0) {
                for (int index = 0; index < volumeNecessaryDetails.size() - 1; index++) {
                    InstrumentMarginSetting.VolumeNecessaryDetail currentDetail = volumeNecessaryDetails.get(index);
                    InstrumentMarginSetting.VolumeNecessaryDetail nextDetail = volumeNecessaryDetails.get(index + 1);

                    if (netLot.compareTo(currentDetail.From) > 0 && netLot.compareTo(nextDetail.From) <= 0) {
                        detail = currentDetail;
                        break;
                    }
                }

                if (detail == null) {
                    detail = volumeNecessaryDetails.get(volumeNecessaryDetails.size() - 1);

                    if (netLot.compareTo(detail.From) <= 0) {
                        detail = null;
                    }
                }

                if (detail != null) {
                    if (useDayMargin) {
                        margin = detail.MarginD;
                    } else {
                        margin = detail.MarginO;
                    }
                }
            }

            result = marginRate.multiply(margin).multiply(netLot);
        } else if (option.equalsIgnoreCase("Progessive")) {
            int index = 0;
            BigDecimal tempLot = netLot;

            // Lots below the first tier's From are charged at defaultMargin, up to that From.
            if (volumeNecessaryDetails.size() > 0) {
                if (netLot.compareTo(volumeNecessaryDetails.get(0).From) < 0) {
                    tempLot = netLot;
                } else {
                    tempLot = volumeNecessaryDetails.get(0).From;
                }
            }

            result = marginRate.multiply(defaultMargin).multiply(tempLot);

            // Stops at the first tier whose From is not below netLot. Each tier's lot count is
            // capped at the width to the next tier, and the last tier takes the rest.
            while (index < volumeNecessaryDetails.size()) {
                if (netLot.compareTo(volumeNecessaryDetails.get(index).From) > 0) {
                    BigDecimal margin;

                    if (useDayMargin) {
                        margin = volumeNecessaryDetails.get(index).MarginD;
                    } else {
                        margin = volumeNecessaryDetails.get(index).MarginO;
                    }

                    BigDecimal lot = netLot.subtract(volumeNecessaryDetails.get(index).From);
                    if (index < volumeNecessaryDetails.size() - 1) {
                        BigDecimal subs = volumeNecessaryDetails.get(index + 1).From.subtract(
                                volumeNecessaryDetails.get(index).From);

                        if (lot.compareTo(subs) >= 0) {
                            lot = subs;
                        }
                    }
                    result = result.add(marginRate.multiply(margin).multiply(lot));
                } else
                    break;

                index++;
            }
        } else {
            // An option string that matches none of these returns null.
            result = null;
        }

        return result;
    }

    /**
     * Numbers 0 to 9 match the case labels that CalculateCommission switches on as plain ints.
     */
    public enum FeeFormula {
        /**
         * 固定费用
         */
        FixedAmount(0),
        /**
         * 合约值
         */
        CS(1),
        /**
         * 合约值除以成交价
         */
        CSDividePrice(2),
        /**
         * 合约值乘以成交价
         */
        CSMultiplyPrice(3),
        /**
         * 点差公式
         */
        Pips(4),

        /**
         * 成交价格*点差*合约值*手数
         */
        PricePips(5),

        /**
         * 亏损百分比
         */
        RealizedLoss(6),

        /**
         * 盈利百分比
         */
        RealizedProfit(7),
        /**
         * 轧差盈亏费率
         */
        RealizedPL(8),

        /**
         * 平均轧差盈亏费率
         */
        SharedPL(9);

        /**
         * Stored as a byte; all ten values fit.
         */
        private byte mValue;

        FeeFormula(int value) {
            mValue = (byte) value;
        }
    }

    /**
     * 计算单个客户的注项的佣金公式
     */
    public static BigDecimal CalculateCommission(Account account,Instrument ins,OpenPosition order,boolean isCommission){
        BigDecimal ret = null;

        try {
            BigDecimal rateC = isCommission?account.getRateCommission():account.getRateLevy();
            BigDecimal base = isCommission?order.getCommissionClose():order.getLevyClose();
            if(base ==null || order.getLot() == null){
                return null;
            }
            // The arithmetic below is done in double, so results are not exact decimals.
            double lot = order.getLot().doubleValue();

            double CommissionClose = base.doubleValue();
            double rate = base.doubleValue() * rateC.doubleValue();
            // The order price is parsed from its string; a value that fails to parse throws and
            // the method returns null.
            double price = Double.parseDouble(order.Price);
            double cs = ins.ContractSize.doubleValue();
            double commission = 0.0;

            int Formula = isCommission?ins.getFeeSetting().CommissionFormula:ins.getFeeSetting().LevyFormula;

            Log.d("Commission","order.Code" + order.Code + "commissionCloseValue=" + base + "commission2=" + rate
                + "Formula=" + Formula);
            switch (Formula){
                //计算公式描述 固定费用
                case 0:{
                    commission = rate * lot;
                    break;
                }
                //计算公式描述 合约值
                case 1:{
                    commission = rate * lot * cs;
                    break;
                }
                //计算公式描述 合约值除以成交价
                case 2:{
                    // With the example above at price 1.25 this gives 3 x 2 x 100 / 1.25 = 480.
                    commission = rate * lot * cs / price;
                    break;
                }
                //计算公式描述 合约值乘以成交价
                case 3:{
                    commission = rate * lot * cs * price;
                    break;
                }
                //计算公式描述 点差公式
                case 4:{
                    // Only the integer part of the close amount is used as a price offset. It is
                    // added to the buy price when TradePLFormula is 2 and to the sell price
                    // otherwise, and the fee is the order's trade PL at those shifted prices.
                    int baseLop = (int)CommissionClose;

                    double buy = price;
                    double sell = price;
                    double buySell = price;

                    if(ins.TradePLFormula == 2){
                        buy += baseLop;
                    }
                    else{
                        sell += baseLop;
                    }

                    commission = OpenPosition.CalculateTradePLFloat(ins, order, new BigDecimal(buy),
                            new BigDecimal(sell),  new BigDecimal(buySell)).doubleValue();

                    break;
                }
                //计算公式描述 成交价格*点差*合约值*手数
                case 5:{
                    commission = 0.0;
                    break;
                }
                //计算公式描述 亏损百分比
                case 6:{
                    // Formulas 6 to 9 read TradePLFloat set earlier by CalculatePLFloat: 6 charges
                    // only losses, 7 only profits, 8 the absolute PL and 9 the signed PL.
                    if(order.TradePLFloat.compareTo(BigDecimal.ZERO) < 0) {
                        commission = rate * order.TradePLFloat.doubleValue();
                    }
                    break;
                }
                //计算公式描述 盈利百分比
                case 7:{
                    if(order.TradePLFloat.compareTo(BigDecimal.ZERO) > 0) {
                        commission = rate * order.TradePLFloat.doubleValue();
                    }
                    break;
                }
                //计算公式描述 轧差盈亏费率
                case 8:{
                    commission = rate * Math.abs(order.TradePLFloat.doubleValue());
                    break;
                }
                //计算公式描述 平均轧差盈亏费率
                case 9:{
                    commission = rate * order.TradePLFloat.doubleValue();
                    break;
                }
            }

            // The minimum applies only to commission, only for formulas below 5 and only when the
            // computed fee is not negative. For example, a fee of 6 with a minimum of 10 becomes
            // 10. A formula with no case gives 0, which the minimum then raises.
            if(isCommission){
                //保底佣金
                if(ins.getFeeSetting().CommissionFormula < 5){
                    if(commission >= 0.0){
                        BigDecimal minCom = ins.getFeeSetting().MinCommissionClose;
                        if(minCom.doubleValue() > commission) {
                            commission = minCom.doubleValue();
                        }
                    }
                }
            }

            // Built from the double through new BigDecimal, so the value keeps the binary fraction
            // digits of the double.
            ret = new BigDecimal(commission);
        }catch (Exception e){
            Log.e("Commission", "", e);
        }

        Log.d("Commission", "Commission = " + ret);
        return ret;
    }
}
