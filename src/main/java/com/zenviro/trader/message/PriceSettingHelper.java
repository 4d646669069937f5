/*
 * Works out the default price and allowed range for limit, stop and if-done orders from an
 * instrument's price settings and the current quote. getLimitStopPriceSettings first calls
 * isAcceptCloseLmtVariation to choose between two variation settings, then offsets ask or bid and
 * pushes the default out of the spread with isBetweenAskAndBid. getDonePriceSettings builds the
 * range from the parent order's price instead of a quote. The two lot-limit methods share
 * getSumBuySellLot, which totals open lots and pending limit or stop orders per side.
 */
package com.zenviro.trader.message;

import com.zenviro.trader.data.Positions;
import com.zenviro.trader.data.PriceLimits;
import com.zenviro.trader.util.MaxCombination;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class PriceSettingHelper {
    /**
     * Multipliers for the far edge of a price range: buy-limit and sell-stop ranges run down to
     * 80% of the quote, and sell-limit and buy-stop ranges run up to 120%.
     */
    public final static double _SMALL = 0.8;
    public final static double _BIG = 1.2;

    /**
     * Inclusive in either order of ask and bid. All three values are rounded HALF_UP to decimal
     * places first, so ask 1.2345, bid 1.2340 and price 1.23427 with decimal 4 gives 1.2343, which
     * counts as inside.
     */
    public static boolean isBetweenAskAndBid(double ask, double bid, double price,
                                             int decimal) {
        BigDecimal ASK, BID, PRICE;

        ASK = new BigDecimal(ask).setScale(decimal, RoundingMode.HALF_UP);
        BID = new BigDecimal(bid).setScale(decimal, RoundingMode.HALF_UP);
        PRICE = new BigDecimal(price).setScale(decimal, RoundingMode.HALF_UP);

        return PRICE.compareTo(ASK) >= 0 && PRICE.compareTo(BID) <= 0
                || (PRICE.compareTo(ASK) <= 0 && PRICE.compareTo(BID) >= 0);

    }

    /**
     * For a buy this is the amount by which sell lots exceed buy lots, and zero otherwise; a sell
     * is the mirror case. With buySum 3 and sellSum 5, a buy gives 2 and a sell gives 0.
     */
    public static BigDecimal getMaxHedgeLimitStopOpenLot(Account account, Instrument instrument, boolean isBuy, boolean isLimit) {

        BigDecimal[] b = getSumBuySellLot(account, instrument, isLimit);
        BigDecimal buySum = b[0];
        BigDecimal sellSum = b[1];

        if (isBuy) {
            return buySum.compareTo(sellSum) >= 0 ? BigDecimal.ZERO : sellSum.subtract(buySum);
        } else {
            return buySum.compareTo(sellSum) <= 0 ? BigDecimal.ZERO : buySum.subtract(sellSum);
        }

    }

    /**
     * Same computation as getMaxHedgeLimitStopOpenLot, over the same totals.
     */
    public static BigDecimal getMaxLimitStopUnLockCloseLot(Account account, Instrument instrument, boolean isBuy, boolean isLimit) {

        BigDecimal[] b = getSumBuySellLot(account, instrument, isLimit);
        BigDecimal buySum = b[0];
        BigDecimal sellSum = b[1];

        if (isBuy) {
            return buySum.compareTo(sellSum) >= 0 ? BigDecimal.ZERO : sellSum.subtract(buySum);
        } else {
            return buySum.compareTo(sellSum) <= 0 ? BigDecimal.ZERO : buySum.subtract(sellSum);
        }

    }

    /**
     * Returns {buy, sell}: open lots per side plus the lots of this instrument's Placed or Placing
     * working orders, counting only Better orders when isLimt is true and only Stop orders
     * otherwise.
     */
    private static BigDecimal[] getSumBuySellLot(Account account, Instrument instrument, boolean isLimt) {
        Positions p = account.getPositions(instrument.Id);
        BigDecimal buySum = p.getOpenLot(true);
        BigDecimal sellSum = p.getOpenLot(false);

        for (WorkingOrder order : account.WorkingOrders) {

            if (instrument.Id.equals(order.getInstrumentId()) &&
                    (order.getPhase().equals(TraderEnums.Phase.Placed) || order.getPhase().equals(TraderEnums.Phase.Placing))) {


                if ((isLimt && order.TradeOption.equals(TraderEnums.TradeOptionType.Better))
                        || (!isLimt && order.TradeOption.equals(TraderEnums.TradeOptionType.Stop))) {

                    if (order.IsBuy) {
                        buySum = buySum.add(order.Lot);
                    } else {
                        sellSum = sellSum.add(order.Lot);
                    }

                }
            }
        }


        BigDecimal[] b = new BigDecimal[2];
        b[0] = buySum;
        b[1] = sellSum;

        return b;
    }

    /**
     * Totals lots on each side, then checks the isBuy side against the other side. Every open
     * position's lot counts on its own side. For each position opposite to isBuy, the ClosedLot
     * values of its Placed close orders (zero for a missing, unplaced or if-done Stop close) go to
     * MaxCombination with the position lot, and a non-null getMaxClose result is added to the
     * isBuy side. Placed working orders on the isBuy side for this instrument are added last.
     */
    public static boolean isAcceptCloseLmtVariation(Account account, Instrument instrument, boolean isBuy, BigDecimal lot) {
        BigDecimal buyLot = BigDecimal.ZERO;
        BigDecimal sellLot = BigDecimal.ZERO;


        Positions positions = account.getPositions(instrument.Id);


        for (int i = 0; i < positions.listOpenPositions.size(); i++) {
            OpenPosition order = positions.listOpenPositions.get(i);
            if (order.IsBuy) {
                buyLot = buyLot.add(order.Lot);
            } else {
                sellLot = sellLot.add(order.Lot);
            }

            BigDecimal decimal = BigDecimal.ZERO;
            BigDecimal []array = null;
            if (order.IsBuy != isBuy) {
                if (order.OpenCloseRelations.size() > 0) {
                    array = new BigDecimal[order.OpenCloseRelations.size()];
                    for (int j = 0; j < order.OpenCloseRelations.size(); j++) {
                        OpenCloseRelation relation = order.OpenCloseRelations.get(j);
                        WorkingOrder work = account.getWorkingOrderById(relation.CloseOrderId);
                        if (work != null && work.getPhase().equals(TraderEnums.Phase.Placed)) {
                            array[j] = relation.ClosedLot;
                            if (work.isIfDone() && work.TradeOption.equals(TraderEnums.TradeOptionType.Stop)) {
                                array[j] = BigDecimal.ZERO;
                            }
                        } else {
                            array[j]=BigDecimal.ZERO;
                        }
                    }
                }

                // array stays null when the position has no close relations.
                MaxCombination combination = new MaxCombination(array,order.Lot);
                BigDecimal workMaxCloseLot = combination.getMaxClose();
                if (workMaxCloseLot != null) {
                    if (!order.IsBuy) {
                        buyLot = buyLot.add(workMaxCloseLot);
                    } else {
                        sellLot = sellLot.add(workMaxCloseLot);
                    }
                }
            }
        }

        for (int i = 0; i < account.WorkingOrders.size(); i++) {

            // Exceptions are caught per order, so a failure only drops that order from the totals.
            try {
                WorkingOrder work = account.WorkingOrders.get(i);
                if (work != null) {
                    synchronized (work) {
                        if (instrument.Id.equals(work.InstrumentId) && (work.IsBuy == isBuy)
                                && work._Phase.equals(TraderEnums.Phase.Placed)) {
                            if (work.IsBuy) {
                                buyLot = buyLot.add(work.Lot);
                            } else {
                                sellLot = sellLot.add(work.Lot);
                            }

                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // For a buy: true when sell lots do not exceed buy lots, or stay below buy lots plus the
        // new lot. With sell 5, buy 3 and lot 3, 5 < 6 gives true.
        if (isBuy) {
            return sellLot.compareTo(buyLot) <= 0 || sellLot.compareTo(buyLot.add(lot)) < 0;
        } else {
            return buyLot.compareTo(sellLot) <= 0 || buyLot.compareTo(sellLot.add(lot)) < 0;
        }

    }

    /**
     * Settings values are in numerator units, so each one is divided by Denominator to get a price
     * distance. The first three setValue arguments appear to be default, upper and lower bound,
     * matching the order in getDonePriceSettings.
     */
    public static PriceLimits getLimitStopPriceSettings(Account account, Instrument instrument, Quotation quotation,
                                                        boolean isLimit, boolean isBuy, BigDecimal Lot) {
        PriceLimits result = new PriceLimits();
        PriceSetting setting = instrument.PriceSettings;
        result.setDecimal(setting.getDecimal());

        double askPrice = Double.parseDouble(quotation.Ask);
        double bidPrice = Double.parseDouble(quotation.Bid);
        double numeratorUnit = setting.NumeratorUnit;
        double denominator = setting.Denominator;
        double spinStep = numeratorUnit / denominator;
        double LmtVariation = setting.AcceptLmtVariation / denominator;
        double acceptCloseLmtVariation = setting.AcceptCloseLmtVariation / denominator;
        int decimal = setting.getDecimal();
        boolean IsAllowLimitInSpread = account.getSettings().IsAllowLimitInSpread;
        double spreadPoints = setting.quotePolicySpread / denominator;
        double lmtVariation = 0;
        // A true result selects AcceptLmtVariation; otherwise AcceptCloseLmtVariation is used.
        if (isAcceptCloseLmtVariation(account, instrument, isBuy, Lot)) {
            lmtVariation = LmtVariation;
        } else {
            lmtVariation = acceptCloseLmtVariation;
        }
        double stopDefaultBuyPrice, limitDefaultBuyPrice, stopDefaultSellPrice, limitDefaultSellPrice;


        if (isLimit) {
            // When IsNormal is false, a buy takes the sell branch and the reverse.
            if (instrument.IsNormal == isBuy) {//买入限价单
                if (IsAllowLimitInSpread) {
                    limitDefaultBuyPrice = askPrice - lmtVariation;

                } else {
                    // With denominator 10000, variation 5 and spread 3, the offset is max(0.0005,
                    // 0.0003), so ask 1.2345 gives 1.2340.
                    limitDefaultBuyPrice = askPrice - Math.max(lmtVariation, spreadPoints);
                }

                // If bid is 1.2340, that price counts as inside the spread and moves to bid minus
                // one step, 1.2339.
                if (!IsAllowLimitInSpread && isBetweenAskAndBid(askPrice, bidPrice, limitDefaultBuyPrice, decimal)) {
                    limitDefaultBuyPrice = bidPrice - spinStep;
                }

                result.setValue(limitDefaultBuyPrice, limitDefaultBuyPrice, askPrice * _SMALL, spinStep);
            } else {//卖出限价单
                if (!IsAllowLimitInSpread) {
                    limitDefaultSellPrice = bidPrice + Math.max(lmtVariation, spreadPoints);
                } else {
                    limitDefaultSellPrice = bidPrice + lmtVariation;
                }

                // If the price still falls between bid and ask, it is moved one step above ask.
                if (!IsAllowLimitInSpread && isBetweenAskAndBid(askPrice, bidPrice, limitDefaultSellPrice, decimal)) {
                    limitDefaultSellPrice = askPrice + spinStep;
                }

                result.setValue(limitDefaultSellPrice, bidPrice * _BIG, limitDefaultSellPrice, spinStep);
            }
        } else {
            if (instrument.IsNormal == isBuy) {//买入停止单

                stopDefaultBuyPrice = askPrice + lmtVariation;
                // A stop near the quote is moved one step beyond ask when it would otherwise fall
                // inside the spread.
                if (!IsAllowLimitInSpread && isBetweenAskAndBid(askPrice, bidPrice, stopDefaultBuyPrice, decimal)) {
                    stopDefaultBuyPrice = askPrice + spinStep;
                }

                result.setValue(stopDefaultBuyPrice, askPrice * _BIG, stopDefaultBuyPrice, spinStep);
            } else {//卖出停止单

                stopDefaultSellPrice = bidPrice - lmtVariation;
                if (!IsAllowLimitInSpread && isBetweenAskAndBid(askPrice, bidPrice, stopDefaultSellPrice, decimal)) {
                    stopDefaultSellPrice = bidPrice - spinStep;
                }

                result.setValue(stopDefaultSellPrice, stopDefaultSellPrice, bidPrice * _SMALL, spinStep);
            }
        }

        return result;
    }

    /**
     * The range is built around the parent limit or stop price. Precision comes from that price's
     * scale rather than the instrument's decimal setting.
     */
    public static PriceLimits getDonePriceSettings(Account account, Instrument instrument, BigDecimal limitOrStopPrice,
                                                   boolean isLimit, boolean isBuy) {
        PriceLimits result = new PriceLimits();
        result.setDecimal(limitOrStopPrice.scale());
        PriceSetting setting = instrument.PriceSettings;

        double compareValue=setting.NumeratorUnit;
        double denominator=setting.Denominator;
        double priceTemp = limitOrStopPrice.doubleValue();
        double spinStep = setting.NumeratorUnit / (double) setting.Denominator;
        double acceptVariation = setting.AcceptIfDoneVariation / denominator;
        double quotePolicySpread = setting.quotePolicySpread / denominator;

        double comparePrice = 0;
        double _min, _max, _default;
        if (isLimit) {
            if (instrument.IsNormal == isBuy) {//买入限价单
                // A buy limit must sit at least acceptVariation above the parent price, and the
                // upper bound is 120% of that.
                comparePrice = priceTemp + acceptVariation;
                
                _max = comparePrice * 1.2;
                _min = comparePrice;
                _default=_min;
            } else {//卖出限价单
                comparePrice = priceTemp - acceptVariation;
                
                _max = comparePrice;
                _min = comparePrice * 0.8;
                _default=_max;
            }
        } else {
            // The stop distance is the quote spread plus one price step, but never less than
            // acceptVariation. Spread 3, step 1 and variation 2 over 10000 give 0.0004, so a
            // buy-stop parent at 1.2000 gives 1.1996, with a lower bound of 0.95968.
            double spread = quotePolicySpread+compareValue/denominator;

            spread=Math.max(spread,acceptVariation);
            if (instrument.IsNormal == isBuy) {//买入停止单
                spread=0-spread;
            }
            comparePrice = priceTemp + spread;
            if (instrument.IsNormal == isBuy) {//买入停止单
               
                _max = comparePrice;
                _min = comparePrice * 0.8;
                _default=comparePrice;
            } else {//卖出停止单
                _min = comparePrice;
                _max = comparePrice*1.2;
                _default=comparePrice;
            }
        }

        
        result.setValue(_default, _max, _min, spinStep);
        return result;
    }
}
