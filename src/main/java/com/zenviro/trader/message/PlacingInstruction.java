/*
 * Builds the outgoing order-placing message from one of three sources (a binary-option order, a
 * commit order, or a make order), turns it into an XML element through createElement, and then
 * holds the outcome of the placement. A placing thread can block in waitPlaceResult until another
 * thread calls notifyPlaceResult. The outcome is stored by setResultErrorCode, which also copies
 * each order's remark onto the matching working order of the current account. The timeout and
 * finished flags are read and written under this object's own lock, while the wait and notify use
 * a separate private monitor.
 */
package com.zenviro.trader.message;

import android.util.Log;

import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.com.result.ErrorCode;
import com.zenviro.trader.com.util.XmlElementHelper;
import com.zenviro.trader.data.InstalmentInfo;
import com.zenviro.trader.data.MakeBOOrder;
import com.zenviro.trader.data.MakeOrder;
import com.zenviro.trader.data.MsgQueue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import nu.xom.Element;

public class PlacingInstruction extends BMessage {
    public UUID AccountId;
    public UUID InstrumentId;
    public boolean PriceIsQuote;
    public Date PriceTimestamp;
    public List<PlacingOrder> PlaceOrders;

    public TraderEnums.PlacingType placingType;
    public Date EndTime;
    public TraderEnums.ExpireType ExpireType_2;
    public List<OpenCloseRelation> openCloseRelations;

    /**
     * Random UUID used in this class only as the monitor for waitPlaceResult and
     * notifyPlaceResult; because it is private, no outside code can hold the lock or send it a
     * stray notify.
     */
    private final UUID mID = UUID.randomUUID();
    private ErrorCode mErrorCode = null;
    private boolean isDQTimeOut = false;
    private boolean isPlaceFinished = false;
    private boolean isForBVI = false;

    private String convertedPlaceToTransactionXml;

    public InstalmentInfo instalmentInfo = null;

    /**
     * Blocks for at most timeout milliseconds, or with no limit when timeout is 0, until
     * notifyPlaceResult wakes it; a return does not show whether a notify or the timeout ended the
     * wait, so the result state has to be read afterwards.
     */
    public void waitPlaceResult(long timeout) throws InterruptedException{
        synchronized (mID) {
            mID.wait(timeout);
        }
    }
    /**
     * notify wakes at most one thread waiting in waitPlaceResult, and a notify sent while no
     * thread is waiting has no effect.
     */
    public void notifyPlaceResult() {
        synchronized (mID) {
            mID.notify();
        }
    }

    @Override
    public Element createElement() {

        Element retElement = new Element("PlacingInstruction");

        // AccountId, InstrumentId and placingType must all be set before serialising, because
        // toString and name are called on them directly.
        XmlElementHelper.addAttr(retElement, "AccountId", AccountId.toString());
        XmlElementHelper.addAttr(retElement, "InstrumentId", InstrumentId.toString());
        XmlElementHelper.addAttr(retElement, "PlacingType", placingType.name());

        XmlElementHelper.addAttr(retElement, "EndTime", EndTime);
        // The expiry attribute is written only when an expire type is set; the binary-option path
        // always sets GoodTillDate.
        if(ExpireType_2!=null) {
            XmlElementHelper.addAttr(retElement, "PendingOrderExpireType", ExpireType_2.name());
        }

        XmlElementHelper.addAttr(retElement, "PriceIsQuote", Boolean.valueOf(PriceIsQuote));
        XmlElementHelper.addAttr(retElement, "PriceTimestamp", PriceTimestamp);

        // PlaceOrders must be non-null, and each order's element is appended in list order.
        Element pOrdersElement = new Element("PlacingOrders");
        for(int i=0;i<PlaceOrders.size();i++){
            pOrdersElement.appendChild(PlaceOrders.get(i).createElement());
        }
        retElement.appendChild(pOrdersElement);

        // OrderRelations is omitted entirely when no relation list was built.
        if (this.openCloseRelations != null)
        {
            Element OrderRelations = new Element("OrderRelations");
            for(int i=0;i<openCloseRelations.size();i++){
                OrderRelations.appendChild(openCloseRelations.get(i).createElement());
            }
            retElement.appendChild(OrderRelations);
        }

        // Advance-payment and instalment plans write the same six attributes; when neither
        // applies, no instalment attributes are written even though instalmentInfo is set.
        if (this.instalmentInfo != null) {
            if (instalmentInfo.isAdvancePayment()) {
                XmlElementHelper.addAttr(retElement, "InstalmentPolicyId", instalmentInfo.getInstalmentPolicyId());
                XmlElementHelper.addAttr(retElement, "Period", instalmentInfo.getPeriod());
                XmlElementHelper.addAttr(retElement, "InstalmentFrequence", instalmentInfo.getFrequence());
                XmlElementHelper.addAttr(retElement, "DownPayment", instalmentInfo.getDownPayment());
                XmlElementHelper.addAttr(retElement, "RecalculateRateType", instalmentInfo.get_RecalculateRateType().name());
                XmlElementHelper.addAttr(retElement, "InstalmentType", instalmentInfo.getInstalmentType().name());
            } else if (instalmentInfo.isInstalment()) {
                XmlElementHelper.addAttr(retElement, "InstalmentPolicyId", instalmentInfo.getInstalmentPolicyId());
                XmlElementHelper.addAttr(retElement, "Period", instalmentInfo.getPeriod());
                XmlElementHelper.addAttr(retElement, "InstalmentFrequence", instalmentInfo.getFrequence());
                XmlElementHelper.addAttr(retElement, "DownPayment", instalmentInfo.getDownPayment());
                XmlElementHelper.addAttr(retElement, "RecalculateRateType", instalmentInfo.get_RecalculateRateType().name());
                XmlElementHelper.addAttr(retElement, "InstalmentType", instalmentInfo.getInstalmentType().name());
            }
        }

        // The returned element is made by XmlElementHelper.create from retElement's serialised
        // text, so it is not the retElement instance itself.
        return XmlElementHelper.create("PlacingInstruction", retElement.toXML());
    }

    /**
     * Binary-option placement: a single placing order from the source order, expiring GoodTillDate
     * at the end of the account's trade day, with no instalment; openCloseRelations and
     * PriceIsQuote are left as they were.
     */
    public void setPlace(MakeBOOrder newBoorder)
    {
        this.AccountId = newBoorder.getAccount().getId();
        this.InstrumentId=newBoorder.getInstrument().getId();
        this.placingType = TraderEnums.PlacingType.BinaryOption;
        this.PriceTimestamp=newBoorder.getPriceTimestamp();

        this.ExpireType_2 = TraderEnums.ExpireType.GoodTillDate;
        EndTime = newBoorder.getAccount().getSettings().getTradeDay().EndTime;
        PlaceOrders = new ArrayList<>();
        PlaceOrders.add(newBoorder.createPlacingOrder());
        this.instalmentInfo = null;
    }

    public void setPlace(CommitOrder commitOrder)
    {
        this.AccountId = commitOrder.getAccoutId();
        this.InstrumentId=commitOrder.InstrumentId;
        this.PlaceOrders=commitOrder.getPlacingOrder();
        // For a closing commit, every placing order is paired with every relation of the commit
        // order, and the close id is replaced by that placing order's Id; for example, 2 placing
        // orders and 3 relations give 6 relations with the ClosedLot values copied unchanged.
        if(!commitOrder.IsOpen) {
            this.openCloseRelations = new ArrayList<>();
            for(int i_pos=0;i_pos<PlaceOrders.size();i_pos++) {
                UUID CloseId = PlaceOrders.get(i_pos).Id;
                for(int j_pos=0;j_pos<commitOrder.openCloseRelations.size();j_pos++) {
                    OpenCloseRelation oldRelation = commitOrder.openCloseRelations.get(j_pos);
                    OpenCloseRelation newRelation = new OpenCloseRelation();
                    newRelation.OpenOrderId = oldRelation.OpenOrderId;
                    newRelation.CloseOrderId = CloseId;
                    newRelation.ClosedLot = oldRelation.ClosedLot;
                    openCloseRelations.add(newRelation);
                }
            }
        }
        this.placingType = commitOrder.placingType;
        this.EndTime = commitOrder.EndTime;
        this.ExpireType_2 = commitOrder.expireType;
        this.PriceIsQuote = commitOrder.PriceIsQuote;
        this.PriceTimestamp = commitOrder.PriceTimestamp;
        // Instalment data is carried only for open buy orders; any other commit clears it.
        if (commitOrder.IsOpen && commitOrder.IsBuy) {
            this.instalmentInfo = commitOrder.getInstalmentInfo();
        } else {
            this.instalmentInfo = null;
        }
    }

    /**
     * When isNormal is true this delegates to setPlace(CommitOrder). Otherwise the orders come
     * from getPlaceingPair, and each order's own relations are gathered into one list. On that
     * path EndTime is cleared, and ExpireType_2 and instalmentInfo keep whatever values they
     * already had.
     */
    public void setPlace(MakeOrder newOrder, boolean isNormal)
    {
        if (isNormal) {
            setPlace(newOrder.getCommitOrder());
        } else {
            CommitOrder commitOrder = newOrder.getCommitOrder();
            this.AccountId = commitOrder.getAccoutId();
            this.InstrumentId = commitOrder.InstrumentId;
            this.PlaceOrders=commitOrder.getPlaceingPair(newOrder.isMarketDQ());
            this.openCloseRelations = new ArrayList<>();
            for (int i_pos = 0; i_pos < PlaceOrders.size(); i_pos++) {
                PlacingOrder place = PlaceOrders.get(i_pos);
                for (int j_pos = 0; j_pos < place.openCloseRelations.size(); j_pos++) {
                    openCloseRelations.add(place.openCloseRelations.get(j_pos));
                }
            }

            this.EndTime = null;
            this.placingType = commitOrder.placingType;
            this.PriceIsQuote = commitOrder.PriceIsQuote;
            this.PriceTimestamp = commitOrder.PriceTimestamp;
        }
    }

    public ErrorCode getResultErrorCode() {
        return mErrorCode;
    }

    /**
     * orderIDList and keyList are parallel lists read by the same index, so keyList must be at
     * least as long as orderIDList, and mErrorCode must be non-null. A null remark or "OK" leaves
     * the order untouched.
     */
    public void setResultErrorCode(ErrorCode resultErrorCode) {
        mErrorCode = resultErrorCode;
        Account account = TraderApplication.getTrader().mTraderData.getAccount();

        for(int i=0;i<mErrorCode.orderIDList.size();i++) {

            String Remark = mErrorCode.keyList.get(i);
            if(Remark == null) continue;
            if(Remark.equals("OK")) continue;

            UUID workingOrderID = mErrorCode.orderIDList.get(i);
            WorkingOrder workingOrder = account.getWorkingOrderById(workingOrderID);

            if(workingOrder!=null) {
                // Remark and phase are changed under the working order's own lock, so another
                // thread that also locks it sees both changes together.
                synchronized (workingOrder) {
                    workingOrder.Remark = Remark;
                    // These three remarks are recorded without cancelling the order; any other
                    // remark marks it Canceled.
                    if( Remark.equals("AdjustedToFullPaidOrderForHasShortSell") ||
                            Remark.equals("SplittedForHasShortSell") ||
                            Remark.equals("Action_NeedDealerConfirmCanceling"))
                    {
                        Log.d("Remark", "Not change order phase for the errorCode");
                    }
                    else{
                        workingOrder._Phase = TraderEnums.Phase.Canceled;
                        Log.d("Remark", "Remark change order phase");
                    }
                }
            } else
            //For A Counter Party
            if(isForBVI){
                account.updateOrderErrorCode(workingOrderID, Remark,this);
                Log.w("Remark", "order not exists id=" + workingOrderID.toString());
            }
        }
    }

    /**
     * Removes the queued work message of each placing order by its Id; it does nothing when there
     * is no queue or no order list.
     */
    public void updateNotifyMsg()
    {
        MsgQueue mq = TraderApplication.getTrader().mTraderData.getMsgQueue();
        if( mq != null &&
                this.PlaceOrders != null)
        {
            for(int i = 0; i < this.PlaceOrders.size(); i++)
            {
                mq.clearWorkMsg(this.PlaceOrders.get(i).Id);
            }
        }
    }

    /**
     * Both flags are read and written under this object's lock, so a value set on one thread is
     * seen by others.
     */
    public boolean isDQTimeOut() {
        synchronized (this) {
            return isDQTimeOut;
        }
    }

    public void setDQTimeOut(boolean dQTimeOut) {
        synchronized (this) {
            synchronized (this) {
                this.isDQTimeOut = dQTimeOut;
            }
        }
    }

    public void setFinished(boolean isPlaceFinished) {
        synchronized (this) {
            this.isPlaceFinished = isPlaceFinished;
        }
    }

    public boolean isFinished(){
        synchronized (this) {
            return this.isPlaceFinished;
        }
    }

    /**
     * Linear search by Id that returns null when no order matches; PlaceOrders and each order's Id
     * must be non-null.
     */
    public PlacingOrder getPlacingOrder(UUID id)
    {
        for(PlacingOrder order:PlaceOrders){
            if(order.Id.equals(id))
                return order;
        }
        return null;
    }

    /**
     * This flag decides whether setResultErrorCode forwards remarks for unknown orders to the
     * account.
     */
    public boolean isForCounterParty() {
        return this.isForBVI;
    }

    public void setForCounterParty(boolean forBVI) {
        this.isForBVI = forBVI;
    }

    public String getConvertedPlaceToTransactionXml() {
        return convertedPlaceToTransactionXml;
    }

    public void setConvertedPlaceToTransactionXml(String placeToTransXml) {
        this.convertedPlaceToTransactionXml = placeToTransXml;
    }
}
