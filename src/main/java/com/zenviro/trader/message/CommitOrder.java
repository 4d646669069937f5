/*
 * Holds the state of one order being entered on the trading screens: instrument, side, lot,
 * prices, DQ or limit/stop type, if-done prices and the open positions chosen for closing.
 * getPlacingOrder turns that state into a list of PlacingOrder objects, and getPlaceingPair does
 * the same when a close mixes buy and sell positions. Both paths also set placingType as a side
 * effect. After submission, setResult and checkPlaceOrderStateFinished read the account's working
 * orders and open positions and append time-stamped lines to mResultMsgList. mResultPhase holds
 * the latest phase shown per order id, so an order's phase messages are shown in rising order
 * only.
 */
package com.zenviro.trader.message;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.TraderLog;
import com.zenviro.trader.com.request.PlaceRequest;
import com.zenviro.trader.com.result.ErrorCode;
import com.zenviro.trader.com.util.MyStringHelper;
import com.zenviro.trader.data.CloseOrders;
import com.zenviro.trader.data.InstalmentInfo;
import com.zenviro.trader.data.PhysicalOrderGroup;
import com.zenviro.trader.data.Positions;
import com.zenviro.trader.tcp.ConnectionException;
import com.zenviro.trader.util.TimeHelper;
import com.zenviro.trader.util.TraderFunc;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class CommitOrder {

    private String TAG = "CommitOrder";
    //if done设置

    public boolean bIfLimitChecked;//Limit是否check OnLine order
    /**
     * bIfLimitChecked and bIfStopChecked mark if-done on the limit and stop legs, and bIfDoneOpen
     * is kept as their OR by the price setters below or set directly by setIfDone. The four price
     * strings are copied into a placing order only when bIfDoneOpen and the matching leg flag are
     * both true.
     */
    public boolean bIfStopChecked;//Stop是否check OnLine order
    public boolean bIfDoneOpen;//true:可以打开if done 设定，false：不允许
    public String LimitPriceForIfLimit; //if done price//OnLine order
    public String StopPriceForIfLimit;//if done stop//OnLine order
    public String LimitPriceForIfStop; //if done price//OnLine order
    public String StopPriceForIfStop;//if done stop//OnLine order
    public TraderEnums.InstalmentType instalmentType;


    public TraderEnums.ExpireType expireType = null;                 //placingInstruction//place order ExpireType
    /**
     * One relation per open position being closed, with the lot to close from it. Each
     * setOpenCloseRelations overload replaces the whole list, and getCommonPlacingOrder sets it to
     * null when IsOpen is true.
     */
    public List<OpenCloseRelation> openCloseRelations = null;//open/close conllection    //place order

    public boolean IsBuy;                               //place order//limit / stop order buy/sell选择
    public boolean IsOpen;                              //place order
    public boolean PriceIsQuote;        //PlacingConfirmation Logs show:ok         //place order
    public String buyPrice;                                 //place order
    public String sellPrice;                                //place order
    public String setPrice;                                 //place order
    public Date PriceTimestamp ;   //QuoteAnswer Timestamp          //place order； PlacingConfirmation show时间
    /**
     * Both time fields start at the server time when the object is created; PriceTimestamp is
     * later replaced by the quote's time.
     */
    public Date EndTime = TimeHelper.getServerTimeInstance();
    public BigDecimal Lot = new BigDecimal(0); //place order
    /**
     * Chooses the branch in getPlacingOrder and getBSStatus; a value other than DQ or LS makes
     * getPlacingOrder return null.
     */
    public TraderEnums.NewOrderType mType = TraderEnums.NewOrderType.DQ;   //DQ,LS
    public boolean isOCOchecked = false;                             //place order   pre order
    public TraderEnums.LimitStopOptions limitStopOptions;

    public TraderEnums.PaymentMode paymentMode;//付款方式
    private InstalmentInfo instalmentInfo = null;
    /**
     * Starts with no expire type, a zero lot, an unquoted price and the current server time as
     * price time.
     */
    public CommitOrder() {
        expireType = null;
        PriceIsQuote = false;
        PriceTimestamp = TimeHelper.getServerTimeInstance();
        Lot = new BigDecimal(0);
        Log.i(TAG, "create a CommitOrder");
    }

    public UUID InstrumentId;

    public UUID getInstrumentId() {
        return InstrumentId;
    }

    public void setInstrumentId(UUID instrumentId) {
        this.InstrumentId = instrumentId;
    }

    /**
     * Read and written under a lock on this instance, as are setPrice and the two result-state
     * flags.
     */
    private PlaceRequest placeRequest;
    public PlaceRequest getPlaceRequest() {
        synchronized (this) {
            return placeRequest;
        }
    }

    public void setPlaceRequest(PlaceRequest placeRequest) {
        synchronized (this) {
            this.placeRequest = placeRequest;
        }
    }

    public Date getPriceTimestamp() {
        return PriceTimestamp;
    }

    public void setPriceTimestamp(Date timestamp) {
        this.PriceTimestamp = timestamp;
    }

    /**
     * Uses the quote's own time when there is one, otherwise the current server time, so
     * PriceTimestamp is never left null by this overload.
     */
    public void setPriceTimestamp(Quotation quotation) {
        if (quotation != null && quotation.Timestamp != null) {
            setPriceTimestamp(quotation.Timestamp);
        } else {
            setPriceTimestamp(TimeHelper.getServerTimeInstance());
        }
    }


    /**
     * Returns setPriceLimit (the limit leg's price), not the DQ price in setPrice; getStopPrice
     * likewise returns setPriceStop.
     */
    public  String getLimitPrice(){
        return  setPriceLimit;
    }

    public String getStopPrice(){
        return setPriceStop;
    }

    public  String setPriceLimit;
    /**
     * Any new limit price drops if-done settings on the limit leg, even when the value is
     * unchanged, then recomputes bIfDoneOpen. Example: both legs checked; after this call
     * bIfLimitChecked is false, bIfStopChecked true, so bIfDoneOpen stays true.
     */
    public  void setSetPriceLimit(String str){
        if(bIfLimitChecked) {
            bIfLimitChecked = false;
            LimitPriceForIfLimit=null;
            StopPriceForIfLimit=null;
            bIfDoneOpen = bIfLimitChecked | bIfStopChecked;
        }
        setPriceLimit = str;

    }
    public  String setPriceStop;
    /**
     * Mirror of setSetPriceLimit for the stop leg: a new stop price clears the stop leg's if-done
     * prices and flag before storing.
     */
    public  void setSetPriceStop(String str){
        if(bIfStopChecked) {
            bIfStopChecked = false;
            LimitPriceForIfStop=null;
            StopPriceForIfStop=null;
            bIfDoneOpen = bIfLimitChecked | bIfStopChecked;
        }
        setPriceStop=str;
    }

    public String getLotString(){
        // Falls back to "0" when Lot has been set to null.
        return Lot != null ? Lot.toString() : "0";
    }

    public String getSetPrice() {
        synchronized (this) {
            return setPrice;
        }
    }

    public void setSetPrice(String setPrice) {
        synchronized (this) {
            this.setPrice = setPrice;
        }
    }

    /**
     * Values returned by getBSStatus to tell the screen which sides may be chosen.
     */
    static final class BSStatus {
        public static final int None = -1;
        public static final int SellOnly = 0;
        public static final int BuyOnly = 1;
        public static final int Both = 2;
    }

    /**
     * DQ and LS orders allow only the side in IsBuy (BuyOnly or SellOnly); any other non-null type
     * allows Both, and a null type gives None.
     */
    public int getBSStatus() {
        int ret;
        if (mType == null) {
            ret = BSStatus.None;
        } else if(mType.equals(TraderEnums.NewOrderType.DQ) || mType.equals(TraderEnums.NewOrderType.LS)) {

            if (IsBuy) {
                ret = BSStatus.BuyOnly;
            } else {
                ret = BSStatus.SellOnly;
            }

        } else {
            ret = BSStatus.Both;
        }

        return ret;
    }

    /**
     * Copied into DQMaxMove of every placing order built by getCommonPlacingOrder.
     */
    public int DQMoveSet;

    public int getDQMoveSet() {
        return DQMoveSet;
    }

    public void setDQMoveSet(int DQMoveSet) {
        this.DQMoveSet = DQMoveSet;
    }

    public UUID getAccoutId() {
        // Reads the current account from the application's trader data on each call.
        Account acc = TraderApplication.getTrader().mTraderData.getAccount();
        return acc.getId();
    }

    public List<PlacingOrder> getPlacingOrder() {
        List<PlacingOrder> ret = null;
        Instrument instrument = TraderApplication.getTrader().mTraderData.getAccount().getInstrumentById(InstrumentId);
        // For DQ, placingType becomes Market only when the instrument is found and lists Market
        // among its placing types; otherwise SpotTrade. For LS the type is chosen inside
        // getPlaceingLimitStop.
        if (mType.equals(TraderEnums.NewOrderType.DQ)) {
            //Instrument.check placingType.market,placingInstruction placingType = Market
            //     否则，placingInstruction placingType = SpotTrade
            placingType = (instrument == null || !instrument.PlacingTypes.contains(TraderEnums.PlacingType.Market)) ? TraderEnums.PlacingType.SpotTrade : TraderEnums.PlacingType.Market;
            ret = getPlaceingDQOrder();
        } else if (mType.equals(TraderEnums.NewOrderType.LS)) {

            ret = getPlaceingLimitStop();
        }
        return ret;
    }

    /**
     * Sums ClosedLot per side by looking up each relation's open position in the account, and
     * records the side of the first relation. Example: relations buy 2, sell 1, buy 1 give
     * openBuyLot 3, openSellLot 1, firstIsBuyOpen true. Requires a non-null list and every open id
     * to be present in the account.
     */
    private PairLotSet getPairLotSet() {
        PairLotSet ret = new PairLotSet();
        for (int i = 0; i < openCloseRelations.size(); i++) {
            OpenCloseRelation relation = openCloseRelations.get(i);
            OpenPosition open = TraderApplication.getTrader().mTraderData.getAccount().getOpenPositionById(relation.OpenOrderId);
            if (i == 0) {
                ret.firstIsBuyOpen = open.IsBuy;
            }

            if (open.IsBuy) {
                ret.openBuyLot = relation.ClosedLot.add(ret.openBuyLot);
            } else {
                ret.openSellLot = relation.ClosedLot.add(ret.openSellLot);
            }
        }
        return ret;
    }

    /**
     * Each call makes a fresh random id, so the limit and stop legs built from it get distinct
     * ids. For close orders every leg refers to the same openCloseRelations list object; for open
     * orders the relations on this object are set to null.
     */
    private PlacingOrder getCommonPlacingOrder() {
        PlacingOrder placeOrder = new PlacingOrder();
        placeOrder.Id = UUID.randomUUID();
        placeOrder.Lot = Lot;
        placeOrder. IsOpen = IsOpen;
        placeOrder.IsBuy = IsBuy;
        placeOrder.TradeOption = TraderEnums.TradeOptionType.Invalid;
        placeOrder.DQMaxMove = DQMoveSet;
        placeOrder.SetPrice = setPrice;

        if (IsOpen) {
            openCloseRelations=null;
        } else {
            placeOrder.openCloseRelations = openCloseRelations;
        }

        return placeOrder;
    }

    /**
     * A DQ order is always a single placing order priced at setPrice with TradeOption Invalid.
     */
    private List<PlacingOrder> getPlaceingDQOrder() {
        List<PlacingOrder> ret = new ArrayList<PlacingOrder>();
        PlacingOrder placeOrder1 = new PlacingOrder();
        PlacingOrder placeOrder = getCommonPlacingOrder();
        placeOrder.TradeOption = TraderEnums.TradeOptionType.Invalid;
        ret.add(placeOrder);
        return ret;
    }


    /**
     * Adds one order per price that is set: the limit leg first with TradeOption Better, then the
     * stop leg with Stop. With neither price set the list is empty. The OCO flag only changes
     * placingType, not the orders.
     */
    private List<PlacingOrder> getPlaceingLimitStop() {
        List<PlacingOrder> ret = new ArrayList<PlacingOrder>();
        PlacingOrder placeOrder = null;

        if(isOCOchecked ){
            placingType = TraderEnums.PlacingType.OneCancelOther;
        }else {
            placingType = TraderEnums.PlacingType.LimitStop;
        }


        if (setPriceLimit != null) {
            placeOrder = getCommonPlacingOrder();
            placeOrder.SetPrice = setPriceLimit;
            placeOrder.TradeOption = TraderEnums.TradeOptionType.Better;

            if (bIfDoneOpen && bIfLimitChecked) {
                placeOrder.LimitPriceForIfDone = LimitPriceForIfLimit;
                placeOrder.StopPriceForIfDone = StopPriceForIfLimit;
            }

            ret.add(placeOrder);

        }

        if (setPriceStop != null) {
            placeOrder = getCommonPlacingOrder();
            placeOrder.SetPrice = setPriceStop;
            placeOrder.TradeOption = TraderEnums.TradeOptionType.Stop;
            if (bIfDoneOpen && bIfStopChecked) {
                placeOrder.LimitPriceForIfDone = LimitPriceForIfStop;
                placeOrder.StopPriceForIfDone = StopPriceForIfStop;
            }
            ret.add(placeOrder);
        }

        return ret;
    }

    /**
     * Closes positions on both sides at once. pairLot is the smaller side's total; placing1 takes
     * the side opposite to the first position and placing2 the other, both for pairLot, so they
     * offset each other. placing3 closes what is left on the larger side. Example: buy 3 and sell
     * 1 give pairLot 1 and placing3 a sell for 3 - 1 = 2.
     */
    public List<PlacingOrder> getPlaceingPair(boolean isMarket) {
        List<PlacingOrder> ret = new ArrayList<PlacingOrder>();
        PairLotSet pairLotSet = getPairLotSet();

        BigDecimal pairLot = pairLotSet.getPairLot();

        PlacingOrder placing1 = new PlacingOrder();
        placing1.Id = UUID.randomUUID();
        placing1.IsBuy = !pairLotSet.firstIsBuyOpen;
        placing1.IsOpen = false;
        // A buy leg takes buyPrice and a sell leg sellPrice; the same rule is used for placing2
        // and placing3.
        placing1.SetPrice = (placing1.IsBuy) ? buyPrice : sellPrice;
        placing1.Lot = pairLot;
        placing1.openCloseRelations = new ArrayList<>();

        PlacingOrder placing2 = new PlacingOrder();
        placing2.Id = UUID.randomUUID();
        placing2.IsBuy = pairLotSet.firstIsBuyOpen;
        placing2.SetPrice = (placing2.IsBuy) ? buyPrice : sellPrice;
        placing2.IsOpen = false;
        placing2.Lot = pairLot;
        placing2.openCloseRelations = new ArrayList<>();

        PlacingOrder placing3 = null;
        int cmp = pairLotSet.openBuyLot.compareTo(pairLotSet.openSellLot);
        if (cmp != 0) {
            placing3 = new PlacingOrder();
            placing3.Id = UUID.randomUUID();
            // cmp < 0 means the sell side is larger, and sell positions are closed with a buy, so
            // the remainder order buys; its lot is the larger side minus pairLot.
            placing3.IsBuy = (cmp < 0);
            placing3.SetPrice = (placing3.IsBuy) ? buyPrice : sellPrice;
            placing3.IsOpen = false;
            placing3.Lot = (placing3.IsBuy) ? pairLotSet.openSellLot.subtract(pairLot) : pairLotSet.openBuyLot.subtract(pairLot);
            placing3.openCloseRelations = new ArrayList<>();
        }
        // Market closes carry an empty set price on every leg.
        if (isMarket) {//市价单
            if (placing3 != null) {
                placing3.SetPrice = "";
            }
            placing2.SetPrice = "";
            placing1.SetPrice = "";
        }

        // Running per-side totals of lots already assigned, used to decide where each relation's
        // lot goes as the list is walked in order.
        PairLotSet tempSet = new PairLotSet();
        //对于每个单笔未平仓订单（本文称之为原单）
        for (int i = 0; i < openCloseRelations.size(); i++) {
            OpenCloseRelation relation = openCloseRelations.get(i);
            OpenPosition open = TraderApplication.getTrader().mTraderData.getAccount().getOpenPositionById(relation.OpenOrderId);

            // A buy position is closed by a sell order. Its lot goes wholly to the sell pair leg
            // while the running buy total stays within pairLot, is split at the pairLot boundary,
            // or goes wholly to placing3 once the boundary is passed. Example: pairLot 1, buy
            // relations 0.5 then 2: first 0.5 to the pair leg; second splits 0.5 to the pair leg
            // and 1.5 to placing3.
            if (open.IsBuy) { //多仓原单
                if (relation.ClosedLot.add(tempSet.openBuyLot).compareTo(pairLot) <= 0) {//平仓后，买多单没有净仓
                    // Picks whichever of placing1 and placing2 is the sell leg.
                    PlacingOrder placing = (placing1.IsBuy) ? placing2 : placing1;// 该原单使用卖单平仓。

                    OpenCloseRelation newRelation = new OpenCloseRelation();
                    newRelation.ClosedLot = relation.ClosedLot;
                    newRelation.CloseOrderId = placing.Id;
                    newRelation.OpenOrderId = relation.OpenOrderId;
                    placing.openCloseRelations.add(newRelation);
                } else if (tempSet.openBuyLot.compareTo(pairLot) < 0) {//平仓后，买多单有净仓
                    PlacingOrder placing = (placing1.IsBuy) ? placing2 : placing1;//平掉剩余买单

                    OpenCloseRelation newRelation = new OpenCloseRelation();
                    // The part that still fits under pairLot; the rest of this relation's lot goes
                    // to the remainder order just below.
                    newRelation.ClosedLot = pairLot.subtract(tempSet.openBuyLot);
                    newRelation.CloseOrderId = placing.Id;
                    newRelation.OpenOrderId = relation.OpenOrderId;
                    placing.openCloseRelations.add(newRelation);

                    if (placing3 != null) {//有买多净仓，建立买平仓单凭证
                        OpenCloseRelation newRelation2 = new OpenCloseRelation();
                        newRelation2.ClosedLot = relation.ClosedLot.subtract(newRelation.ClosedLot);
                        newRelation2.CloseOrderId = placing3.Id;
                        newRelation2.OpenOrderId = relation.OpenOrderId;
                        placing3.openCloseRelations.add(newRelation2);
                    }
                } else {//平仓前，买多单本就有净仓
                    if (placing3 != null) {//买多单本身有剩余仓位，原样建立平仓凭证
                        OpenCloseRelation newRelation = new OpenCloseRelation();
                        newRelation.ClosedLot = relation.ClosedLot;
                        newRelation.CloseOrderId = placing3.Id;
                        newRelation.OpenOrderId = relation.OpenOrderId;
                        placing3.openCloseRelations.add(newRelation);
                    }
                }
                tempSet.openBuyLot = relation.ClosedLot.add(tempSet.openBuyLot);
            } else {//空仓原单
                // Sell positions follow the same three cases as buy positions, but they are closed
                // by the buy leg.
                if (relation.ClosedLot.add(tempSet.openSellLot).compareTo(pairLot) <= 0) {//生成买平仓单
                    // Picks whichever of placing1 and placing2 is the buy leg.
                    PlacingOrder placing = (placing1.IsBuy) ? placing1 : placing2;

                    OpenCloseRelation newRelation = new OpenCloseRelation();
                    newRelation.ClosedLot = relation.ClosedLot;
                    newRelation.CloseOrderId = placing.Id;
                    newRelation.OpenOrderId = relation.OpenOrderId;
                    placing.openCloseRelations.add(newRelation);
                } else if (tempSet.openSellLot.compareTo(pairLot) < 0) {//生成买平仓单与净卖仓平仓单
                    PlacingOrder placing = (placing1.IsBuy) ? placing1 : placing2;//平掉剩余买单

                    OpenCloseRelation newRelation = new OpenCloseRelation();
                    newRelation.ClosedLot = pairLot.subtract(tempSet.openSellLot);
                    newRelation.CloseOrderId = placing.Id;
                    newRelation.OpenOrderId = relation.OpenOrderId;
                    placing.openCloseRelations.add(newRelation);

                    if (placing3 != null) {//建立买净平仓单凭证
                        OpenCloseRelation newRelation2 = new OpenCloseRelation();
                        newRelation2.ClosedLot = relation.ClosedLot.subtract(newRelation.ClosedLot);
                        newRelation2.CloseOrderId = placing3.Id;
                        newRelation2.OpenOrderId = relation.OpenOrderId;
                        placing3.openCloseRelations.add(newRelation2);
                    }
                } else {//原单平仓为买仓
                    if (placing3 != null) {//建立剩余量平仓单
                        OpenCloseRelation newRelation = new OpenCloseRelation();
                        newRelation.ClosedLot = relation.ClosedLot;
                        newRelation.CloseOrderId = placing3.Id;
                        newRelation.OpenOrderId = relation.OpenOrderId;
                        placing3.openCloseRelations.add(newRelation);
                    }
                }
                tempSet.openSellLot = relation.ClosedLot.add(tempSet.openSellLot);
            }
        }

        // The pair legs are sent only when both sides have a positive total, giving placingType
        // Pair. Otherwise only placing3 can be sent, as a SpotTrade. Example: all relations are
        // buys, so pairLot is 0 and placing3 sells the whole buy total. Equal totals give no
        // placing3.
        if (pairLot.compareTo(BigDecimal.ZERO) > 0) {
            ret.add(placing1);
            ret.add(placing2);
            placingType = TraderEnums.PlacingType.Pair;
        } else {
            placingType = TraderEnums.PlacingType.SpotTrade;
        }

        if (placing3 != null) {
            // placing3 is kept only with a positive lot.
            if (placing3.Lot.compareTo(BigDecimal.ZERO) > 0) {
                ret.add(placing3);
            }
        }
        return ret;
    }


    /**
     * Per-side totals of lots to close; firstIsBuyOpen stays true when there are no relations.
     */
    public class PairLotSet {
        public BigDecimal openBuyLot;
        public BigDecimal openSellLot;
        public boolean firstIsBuyOpen;

        public PairLotSet() {
            openBuyLot = new BigDecimal(0);
            openSellLot = new BigDecimal(0);
            firstIsBuyOpen = true;
        }

        /**
         * Returns the smaller of the two totals, or openBuyLot when they are equal, which is the
         * same value.
         */
        public BigDecimal getPairLot() {
            BigDecimal ret = null;
            int cmp = openBuyLot.compareTo(openSellLot);

            if (cmp > 0) {
                ret = openSellLot;
            } else {
                ret = openBuyLot;
            }
            return ret;
        }
    }

    public boolean isWaitResultMsg() {
        synchronized (this) {
            return mIsWaitResultMsg;
        }
    }

    public boolean isBackEnable() {
        synchronized (this) {
            return mIsBackEnable;
        }
    }

    /**
     * Both flags are set together under one lock so a reader never sees one updated without the
     * other.
     */
    public void setResultState(boolean isWaitResultMsg, boolean isBackEnable) {
        synchronized (this) {
            this.mIsWaitResultMsg = isWaitResultMsg;
            this.mIsBackEnable = isBackEnable;
        }
    }

    /**
     * Shown result lines in the order added; ResultMsg.id is the list size at the time of adding.
     * mResultPhase maps each order id to the highest phase already shown for it.
     */
    public final List<ResultMsg> mResultMsgList = new ArrayList<ResultMsg>();
    private final Map<UUID, TraderEnums.Phase> mResultPhase = new HashMap<UUID, TraderEnums.Phase>();

    /**
     * Starts waiting for results with going back disabled, until setResultState changes them.
     */
    private boolean mIsWaitResultMsg = true;
    private boolean mIsBackEnable = false;


    /**
     * Default before any build; getPlacingOrder and getPlaceingPair overwrite it.
     */
    public TraderEnums.PlacingType placingType = TraderEnums.PlacingType.SpotTrade;             //placingInstruction PlacingType

    /**
     * Keeps only checked items with a positive lot to close. CloseOrderId and OpenOrderId are both
     * set to the open order's id, and the open order's price and time are copied for logging.
     */
    public void setOpenCloseRelations(CloseOrders listCloseOrderCollection) {
        openCloseRelations = new ArrayList<OpenCloseRelation>();
        for (int i = 0; i < listCloseOrderCollection.getListItems().size(); i++) {
            CloseOrders.CloseItem item = (CloseOrders.CloseItem) listCloseOrderCollection.getListItems().get(i);
            if (item.checked && item.setLot.compareTo(BigDecimal.ZERO) > 0) {
                OpenCloseRelation openCloseRelation = new OpenCloseRelation();
                openCloseRelation.ClosedLot = item.setLot;
                openCloseRelation.CloseOrderId = item.openOrder.Id;
                openCloseRelation.OpenOrderId = item.openOrder.Id;
                if(item.openOrder != null) {
                    openCloseRelation.Price = new BigDecimal(item.openOrder.Price);
                    openCloseRelation.Time = item.openOrder.Time;
                }
                openCloseRelations.add(openCloseRelation);
            }
        }
    }

    /**
     * Closes the full lot of each checked position whose lot is positive and returns how many
     * relations were made.
     */
    public int setOpenCloseRelations(Positions listCloseOrderCollection) {
        int ret = 0;
        openCloseRelations = new ArrayList<OpenCloseRelation>();
        for (int i = 0; i < listCloseOrderCollection.listOpenPositions.size(); i++) {
            OpenPosition item = listCloseOrderCollection.listOpenPositions.get(i);
            if (item.isChecked() && item.Lot.compareTo(BigDecimal.ZERO) > 0) {
                OpenCloseRelation o = new OpenCloseRelation();
                o.ClosedLot = item.Lot;
                o.CloseOrderId = item.Id;
                o.OpenOrderId = item.Id;
                o.Price = new BigDecimal(item.Price);
                o.Time = item.Time;
                openCloseRelations.add(o);
                ret++;
            }
        }

        return ret;
    }

    /**
     * Like the Positions overload, but selection uses isCloseAble instead of a positive-lot test;
     * returns the count added.
     */
    public int setOpenCloseRelations(PhysicalOrderGroup positions) {
        int ret = 0;
        openCloseRelations = new ArrayList<OpenCloseRelation>();
        for (int i = 0; i < positions.getPhysicalOrders().size(); i++) {
            OpenPosition item = positions.getPhysicalOrder(i);
            if (item.isChecked() && item.isCloseAble()) {
                OpenCloseRelation o = new OpenCloseRelation();
                o.ClosedLot = item.Lot;
                o.CloseOrderId = item.Id;
                o.OpenOrderId = item.Id;
                o.Price = new BigDecimal(item.Price);
                o.Time = item.Time;
                openCloseRelations.add(o);
                ret++;
            }
        }

        return ret;
    }

    /**
     * Builds a single relation that closes the whole lot of one order.
     */
    public void setOpenCloseRelations(Order openOrder) {
        openCloseRelations = new ArrayList<OpenCloseRelation>();
        OpenCloseRelation o = new OpenCloseRelation();
        o.ClosedLot = openOrder.Lot;
        o.CloseOrderId = openOrder.Id;
        o.OpenOrderId = openOrder.Id;
        o.Price = new BigDecimal(openOrder.Price);
        o.Time = openOrder.Time;
        openCloseRelations.add(o);
    }

    /**
     * Trims relations from the end so the total closed lot drops to lot, at the scale of the
     * current total, rounding down. Example: lots 1 and 2 (total 3) with lot 1.5 give subLot 1.5,
     * and the last relation becomes 0.5. Nothing changes when lot is at or above the total.
     */
    @Deprecated
    private void reSetOpenCloseRelations(BigDecimal lot){

        if(lot!=null&&lot.compareTo(BigDecimal.ZERO) > 0&&openCloseRelations!=null&&openCloseRelations.size()>0){
            int decimal = getCloseLot().scale();
            BigDecimal subLot = getCloseLot().subtract(lot).setScale(decimal, RoundingMode.DOWN);
            for (int i = openCloseRelations.size() - 1; i >= 0; i--) {
                if ( subLot.compareTo(BigDecimal.ZERO) > 0) {
                    OpenCloseRelation o = openCloseRelations.get(i);
                    if (subLot.compareTo(o.ClosedLot) < 0) {
                        o.ClosedLot = o.ClosedLot.subtract(subLot).setScale(decimal, RoundingMode.DOWN);
                        break;
                    }
                    else{
                        subLot= subLot.subtract(o.ClosedLot).setScale(decimal, RoundingMode.DOWN);
                        openCloseRelations.remove(i);
                    }
                }
            }
        }
    }

    /**
     * Sum of ClosedLot over all relations; zero when the list is null or empty.
     */
    public BigDecimal getCloseLot(){
        BigDecimal ret = new BigDecimal(0);

        if (openCloseRelations != null) {
            for (int i = 0; i < openCloseRelations.size(); i++) {
                OpenCloseRelation o = openCloseRelations.get(i);
                ret = ret.add(o.ClosedLot);
            }
        }

        return ret;
    }

    /**
     * False as soon as any relation closes a non-zero lot that differs from its position's full
     * lot. True only if at least one relation closes the whole of a position with a positive lot.
     * Example: positions 2 and 3 with closes 2 and 0 give true; closes 2 and 1 give false.
     * Exceptions are logged and the value reached so far is returned.
     */
    public boolean isFullCloseOfSelectedOpenOrders() {
        boolean ret = false;
        try {
            if (openCloseRelations != null) {

                for (int i = 0; i < openCloseRelations.size(); i++) {
                    OpenCloseRelation o = openCloseRelations.get(i);
                    OpenPosition openPosition = TraderApplication.getTrader().getAccount().getOpenPositionById(o.OpenOrderId);
                    BigDecimal openOrderlot = openPosition.Lot;

                    if (o.ClosedLot.compareTo(BigDecimal.ZERO) != 0
                            && o.ClosedLot.compareTo(openOrderlot) != 0) {
                        return false;
                    }
                    if (!ret && o.ClosedLot.compareTo(openOrderlot) == 0 && openOrderlot.compareTo(BigDecimal.ZERO) > 0) {
                        //至少有1单全部平仓
                        ret = true;
                    }
                }
            }
        } catch (Exception e) {
            TraderLog.e(TAG, e);
        }
        return ret;
    }

    /**
     * Turning if-done off clears all four prices but leaves bIfLimitChecked and bIfStopChecked as
     * they were.
     */
    public void setIfDone(boolean bOpen) {
        bIfDoneOpen = bOpen;
        if (!bIfDoneOpen) {
            LimitPriceForIfLimit = null;
            StopPriceForIfLimit = null;
            LimitPriceForIfStop = null;
            StopPriceForIfStop = null;
        }
    }

    /**
     * Rejects a missing answer, an answer for another instrument, or one without a timestamp, with
     * the quote-timeout message. Otherwise it takes the answer's time and lot and picks Ask when
     * IsBuy equals the instrument's IsNormal, else Bid. Example: a buy on a normal instrument uses
     * Ask. Requires InstrumentId to be set and the instrument to be in the account.
     */
    public void setFromQuoteAnswer(QuoteAnswer answer) throws ConnectionException {
        synchronized (this) {
            if (answer == null
                    || !this.InstrumentId.equals(answer.InstrumentId)
                    || answer.Timestamp == null) {
                throw new ConnectionException(this.LimitPriceForIfLimit, R.string.PlacingConfirmation_QuoteRequestTimeout);
            }
            this.PriceTimestamp = answer.Timestamp;
            this.Lot = answer.AnswerLot;

            Instrument instrument = TraderApplication.getTrader().getTraderData().getAccount().getInstrumentById(InstrumentId);

            this.setPrice = ((IsBuy == instrument.IsNormal) ? answer.Ask : answer.Bid);


        }
    }

    /**
     * Clears the messages and the per-order phases together, so an earlier order's phase cannot
     * block messages in the next round.
     */
    public void clearResult() {
        if (mResultMsgList.size() > 0) {
            mResultMsgList.clear();
            mResultPhase.clear();
        }
    }

    /**
     * Skips null or blank messages; the new line's id is its index in the list.
     */
    public void addShowMessage(String dateString, String msg) {
        if (msg != null && !MyStringHelper.isNullOrEmpty(msg.trim())) {
            mResultMsgList.add(new ResultMsg(mResultMsgList.size(), dateString, msg));
            Log.d("CommitOrder", "addShowMessage msg=" + msg);
        }
    }

    /**
     * Without an order id, a phase or a message, this falls back to the plain add. Otherwise a
     * line is added only when the phase's ordinal is higher than the one already shown for that
     * order, so a repeated phase adds nothing.
     */
    public void addShowMessage(UUID orderId, TraderEnums.Phase phase, String dateString, String msg) {
        if (orderId == null || phase == null || MyStringHelper.isNullOrEmpty(msg)) {
            addShowMessage(dateString, msg);
            return;
        }

        TraderEnums.Phase OldPhase = mResultPhase.get(orderId);
        if (OldPhase == null || OldPhase.ordinal() < phase.ordinal()) {
            mResultPhase.put(orderId, phase);
            addShowMessage(dateString, msg);
        } else {
            Log.d("CommitOrder", "not addShowMessage msg=" + msg);
        }
    }

    /**
     * True when every placing order already has a working order in the account past the Placing
     * phase. For DQ, an order in Placed also needs a Code at least two characters long. A null
     * instruction counts as true.
     */
    private boolean isPlaceWorkGeted(final PlacingInstruction mPlacingInstruction) {
        boolean ret = true;
        Account account = TraderApplication.getTrader().mTraderData.getAccount();
        if (mPlacingInstruction != null) {
            for (int i = 0; i < mPlacingInstruction.PlaceOrders.size(); i++) {
                final PlacingOrder place = mPlacingInstruction.PlaceOrders.get(i);
                WorkingOrder order = account.getWorkingOrderById(place.Id);
                if (mType.equals(TraderEnums.NewOrderType.DQ)) {
                    if (order == null || order.getPhase().equals(TraderEnums.Phase.Placing)) {
                        ret = false;
                        break;
                    }
                    if (order.getPhase().equals(TraderEnums.Phase.Placed)) {
                        if (order.Code == null || order.Code.length() < 2) {
                            ret = false;
                            break;
                        }
                    }
                } else {
                    if (order == null || order.getPhase().equals(TraderEnums.Phase.Placing)) {
                        ret = false;
                        break;
                    }
                }
            }
        }
        if(ret) {
            Log.d("mPlacingInstruction", mPlacingInstruction.toString());
        }
        return ret;
    }

    /**
     * Blocks the calling thread, checking once a second until the placing state is finished and
     * posting a message to the handler on each pass. An interrupt is logged and the loop keeps
     * going, with no upper bound on the wait.
     */
    public void checkPlaceOrderStateFinished(PlacingInstruction mPlacingInstruction, Handler handle){
        while(!isPlaceOrderStateFinished(mPlacingInstruction)) {
            try {
                Thread.sleep(1000);
                handle.sendMessage(handle.obtainMessage(4));
                Log.d("CommitOrder", "checkPlaceOrderState not Finished");
            } catch (InterruptedException e) {
                Log.w("CommitOrder", "checkPlaceOrderState InterruptedException ####", e);
            }
        }
        Log.d("CommitOrder", "checkPlaceOrderState Finished ####");
    }

    /**
     * Finished at once if the instruction says so. Otherwise every placing order needs a working
     * order in Canceled or Executed; a missing one returns false. When a working order's phase
     * changes, the phase is copied to the placing order and its result line is added. A canceled
     * order with assigned orders is skipped here, since those assigned orders report its outcome.
     */
    private boolean isPlaceOrderStateFinished(PlacingInstruction mPlacingInstruction) {
        boolean ret = true;
        if(mPlacingInstruction.isFinished()){
            Log.d("CommitOrder", "mPlacingInstruction.isFinished() isPlaceOrderStateFinished = true");
            return true;
        }
        Account account = TraderApplication.getTrader().mTraderData.getAccount();
        final String dateString = getResultTimeString();
        if (mPlacingInstruction != null) {
            for (int i = 0; i < mPlacingInstruction.PlaceOrders.size(); i++) {
                final PlacingOrder place = mPlacingInstruction.PlaceOrders.get(i);

                WorkingOrder workOrder = account.getWorkingOrderById(place.Id);
                if(workOrder == null) {
                    Log.d("CommitOrder", "checkPlaceOrderState workOrder == null id=" +place.Id);
                    ret = false;
                    break;
                }
                if (workOrder != null && workOrder.getInstrumentId() == null) {
                    workOrder.setInstrumentId(InstrumentId);
                }
                if(workOrder != null && !place.getPhase().equals(workOrder.getPhase())){
                    place.setPhase(workOrder.getPhase());
                    if(!(workOrder.isAssignOrdrExist() && (workOrder.getPhase() == TraderEnums.Phase.Canceled))){
                        addShowMessage(dateString, workOrder.getPlaceWorkResult());
                    }
                }

                // Both branches apply the same rule: only Canceled or Executed counts as done.
                if (mType.equals(TraderEnums.NewOrderType.DQ)) {
                    if (workOrder == null
                            || !( workOrder.getPhase().equals(TraderEnums.Phase.Canceled) || workOrder.getPhase().equals(TraderEnums.Phase.Executed))) {
                        ret = false;
                        break;
                    }
                } else {
                    if (workOrder == null
                            || !( workOrder.getPhase().equals(TraderEnums.Phase.Canceled) || workOrder.getPhase().equals(TraderEnums.Phase.Executed))) {
                        ret = false;
                        break;
                    }
                }

                // canceled order with assigned orders: show their results once they are known
                if (workOrder != null && workOrder.getPhase().equals(TraderEnums.Phase.Canceled) && workOrder.Remark != null) {

                    // Not done until the assigned orders appear. Once shown, this returns true at
                    // once, without checking any placing orders later in the list.
                    if (workOrder.isAssignOrdrExist()) {
                        List<WorkingOrder> list = TraderApplication.getTrader().getAccount().getAssigningOrder(workOrder.Id);

                        if (TraderApplication.getTrader().getAccount().getAssigningOrder(workOrder.Id).size() == 0) {
                            ret = false;
                            break;
                        }
                        for (WorkingOrder assignOrdr : list) {
                            addShowMessage(assignOrdr.Id, assignOrdr.getPhase(), dateString, assignOrdr.getPlaceWorkResult());
                        }
                        ret = true;
                        break;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Current server time in the user's chosen time format, used as the time of each result line.
     */
    private String getResultTimeString(){
        return TraderFunc.getTime(TimeHelper.getServerTimeInstance(), TraderApplication.getTrader().getSettings().getTimeOptionFormat(false));
    }

    /**
     * Does nothing when there is no error code. An OK result adds a Placed line, then waits one
     * second at a time, for at most 60 rounds, until the working orders appear, plus one more wait
     * once they do. Each placing order then takes its outcome from the open position or working
     * order with the same id. For a failed result every order is marked Canceled with its own
     * error text.
     */
    public void setResult(final PlacingInstruction placeInfo) {

        int timeCount = 60;
        if (placeInfo.getResultErrorCode() != null) {
            ErrorCode eCode = placeInfo.getResultErrorCode();
            boolean isResultOk = eCode.IdCodeMap.containsValue("OK");
            if (isResultOk) {
                addShowMessage(getResultTimeString(), TraderFunc.getResString(R.string.PlacingConfirmation_Placed));
                // An interrupted wait is printed and counts as one of the 60 rounds.
                while (timeCount-- > 0) {
                    try {
                        if (isPlaceWorkGeted(placeInfo)) {
                            Log.d("MY_DEBUG", "isPlaceWorkGeted");
                            placeInfo.waitPlaceResult(1000);
                            break;
                        } else {
                            placeInfo.waitPlaceResult(1000);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            Account account = TraderApplication.getTrader().mTraderData.getAccount();
            for (int i = 0; i < placeInfo.PlaceOrders.size(); i++) {
                PlacingOrder pOrder = placeInfo.PlaceOrders.get(i);
                UUID placeid = pOrder.Id;
                OpenPosition openOrder = account.getOpenPositionById(placeid);
                String dateString = getResultTimeString();
                // An open position with the placing order's id means the order was filled, so it
                // is marked Executed and the position's result is shown.
                if (openOrder != null) {
                    pOrder.setPhase(TraderEnums.Phase.Executed);
                    addShowMessage(dateString, openOrder.getPlaceOrderResult());
                    Log.d("MY_DEBUG", "openOrder != null");
                } else {
                    WorkingOrder wOrder = account.getWorkingOrderById(placeid);
                    if (wOrder != null) {
                        Log.d("MY_DEBUG", "wOrder != null");

                        if (wOrder.getInstrumentId() == null) {
                            wOrder.setInstrumentId(InstrumentId);
                        }
                        // A canceled order shows only its remark when invisible; otherwise it
                        // shows its result, and also the remark when a remark resource id is
                        // positive.
                        if(wOrder.getPhase() == TraderEnums.Phase.Canceled) {
                            int resId = wOrder.getRemarkResId();
                            if(wOrder.isInvisible()) {
                                addShowMessage(wOrder.Id, wOrder.getPhase(), dateString, wOrder.getRemarkString());
                            }else{
                                if(resId > 0) {
                                    addShowMessage(wOrder.Id, wOrder.getPhase(), dateString, wOrder.getPlaceWorkResult());
                                    addShowMessage(wOrder.Id, wOrder.getPhase(), dateString, wOrder.getRemarkString());
                                }else{
                                    addShowMessage(wOrder.Id, wOrder.getPhase(), dateString, wOrder.getPlaceWorkResult());
                                }
                            }
                        }else {
                            addShowMessage(wOrder.Id, wOrder.getPhase(), dateString, wOrder.getPlaceWorkResult());
                        }

                        pOrder.setPhase(wOrder.getPhase());
                    }
                }
                // If a Canceled line was already shown for this order above, the phase check in
                // addShowMessage drops this one.
                if (!isResultOk) {
                    pOrder.setPhase(TraderEnums.Phase.Canceled);
                    Log.d("MY_DEBUG", "wOrder == null");
                    addShowMessage(pOrder.Id, TraderEnums.Phase.Canceled, dateString, eCode.getResString(placeid));
                }
            }
        }
    }

    /**
     * Both getters index straight into mResultMsgList, so the index must be below its size.
     */
    public String getResultTime(int i) {
        return mResultMsgList.get(i).time;
    }

    public String getResultMsg(int i) {
        return mResultMsgList.get(i).message;
    }

    /**
     * One shown result line: its index, formatted time and text.
     */
    class ResultMsg {
        public int id;
        public String time;
        public String message;

        public ResultMsg(int id, String time, String msg) {
            this.id = id;
            this.time = time;
            this.message = msg;
        }
    }

    class ResultPhase {
        public UUID orderID;
        public TraderEnums.Phase phase;
    }

    /**
     * Builds the if-done label for the limit leg (isLmt true) or the stop leg. It is empty when
     * that leg is unchecked, and each set price adds "title=value ", with a trailing space.
     * Example: limit leg checked with limit price 1.2345 and no stop gives the if-done title, a
     * space, then the limit title with "=1.2345 ".
     */
    public String getIfDoneString(Context c,boolean isLmt) {

        String ret = "";
        if(isLmt){
            if(bIfLimitChecked){
                ret += c.getString(R.string.place_IfDone) + " ";

                if(LimitPriceForIfLimit!=null) {
                    ret += c.getString(R.string.place_LimitPriceTitle) + "=" + LimitPriceForIfLimit + " ";
                }

                if(StopPriceForIfLimit!=null) {
                    ret += c.getString(R.string.place_StopPriceTitle) + "=" + StopPriceForIfLimit + " ";
                }
            }
        }
        else {
            if (bIfStopChecked) {
                ret += c.getString(R.string.place_IfDone) + " ";

                if(LimitPriceForIfStop!=null) {
                    ret += c.getString(R.string.place_LimitPriceTitle) + "=" + LimitPriceForIfStop + " ";
                }

                if(StopPriceForIfStop!=null) {
                    ret += c.getString(R.string.place_StopPriceTitle) + "=" + StopPriceForIfStop + " ";
                }
            }
        }
        return  ret;
    }


    /**
     * Joins each relation's log text with single spaces while holding a lock on the list object;
     * needs a non-null list.
     */
    public String getCloseRelationString() {
        String ret = "";

        synchronized (openCloseRelations) {
            for (int i = 0; i < openCloseRelations.size(); i++) {
                OpenCloseRelation relation = openCloseRelations.get(i);
                ret += (i > 0 ? " " : "") + relation.getOpenInfoForLog();
            }
        }

        return ret;
    }

    /**
     * Sums ClosedLot per side of the looked-up open positions and returns the buy total, or buy
     * minus sell when isSubLot is true. The result can be negative: buy 1 and sell 3 give -2.
     */
    public BigDecimal getPairCloseLot(boolean isSubLot, boolean IsBuyLotOfOpenOrder) {
        BigDecimal buyLotOfOpenOrder = BigDecimal.ZERO;
        BigDecimal sellLotOfOpenOrder = BigDecimal.ZERO;
        for (int i = 0; i < openCloseRelations.size(); i++) {
            OpenCloseRelation relation = openCloseRelations.get(i);

            OpenPosition open = TraderApplication.getTrader().mTraderData.getAccount().getOpenPositionById(relation.OpenOrderId);
            if (open.IsBuy) {
                buyLotOfOpenOrder = buyLotOfOpenOrder.add(relation.ClosedLot);
            } else {
                sellLotOfOpenOrder = sellLotOfOpenOrder.add(relation.ClosedLot);
            }
        }

        if(isSubLot) {
            buyLotOfOpenOrder = buyLotOfOpenOrder.subtract(sellLotOfOpenOrder);
        }
        return buyLotOfOpenOrder;
    }

    public InstalmentInfo getInstalmentInfo() {
        return instalmentInfo;
    }

    public void setInstalmentInfo(InstalmentInfo instalmentInfo) {
        this.instalmentInfo = instalmentInfo;
    }
}
