/*
 * Holds one order inside a placing instruction as public fields with matching getters and setters,
 * and serialises it as a PlacingOrder XML element. Binary-option fields are written only when a
 * bet type id is set. The phase field is kept on the object but is never serialised.
 */
package com.zenviro.trader.message;

import com.zenviro.trader.com.util.XmlElementHelper;
import com.zenviro.trader.util.TimeHelper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import nu.xom.Element;

public class PlacingOrder extends BMessage {

    public UUID Id;
    public BigDecimal Lot;
    public boolean IsOpen;
    public boolean IsBuy;
    public String SetPrice;
    public String LimitPriceForIfDone;
    public String StopPriceForIfDone;
    public int DQMaxMove;
    public TraderEnums.TradeOptionType TradeOption;
    public List<OpenCloseRelation> openCloseRelations;

    /**
     * Phase is kept only on the object and is not written by createElement.
     */
    private TraderEnums.Phase _phase = null;
    public UUID BOBetTypeId;
    public int BOFrequency;
    public BigDecimal BOOdds;
    public long BOBetOption;
    public Date BOSettleTime;


    public PlacingOrder(){

    }

    /**
     * Sets only the Id; every other field keeps its default until it is assigned.
     */
    public PlacingOrder(UUID id){
        Id=id;
    }

    /**
     * Parses through BigDecimal(String), which keeps the written scale, so "1.50" stays 1.50. Text
     * that is not a number throws NumberFormatException, and null throws NullPointerException.
     */
    public void setLot(String Lotstring)
    {
        Lot=new BigDecimal(Lotstring);
    }

    public void setBuySell(boolean IsBuy)
    {
        this.IsBuy=IsBuy;
    }

    @Override
    public Element createElement() {
        Element ret = new Element("PlacingOrder");

        XmlElementHelper.addAttr(ret, "Id",Id);
        XmlElementHelper.addAttr(ret, "Lot",Lot);
        XmlElementHelper.addAttr(ret, "IsOpen",IsOpen);
        XmlElementHelper.addAttr(ret, "IsBuy",IsBuy);
        XmlElementHelper.addAttr(ret, "LimitPriceForIfDone", LimitPriceForIfDone);
        XmlElementHelper.addAttr(ret, "StopPriceForIfDone", StopPriceForIfDone);

        // SetPrice is written through addAttrAllowEmpty, unlike the other attributes.
        XmlElementHelper.addAttrAllowEmpty(ret, "SetPrice", SetPrice);

        // With a null TradeOption, neither attribute is written. DQMaxMove is written only when
        // the option equals Invalid, while TradeOption itself is written for any non-null value.
        if(this.TradeOption != null){
            if(TradeOption.equals(TraderEnums.TradeOptionType.Invalid))
                XmlElementHelper.addAttr(ret, "DQMaxMove", Integer.valueOf(this.DQMaxMove).toString());
            XmlElementHelper.addAttr(ret, "TradeOption", TradeOption);
        }

        XmlElementHelper.addAttr(ret, "LimitPriceForIfDone", LimitPriceForIfDone);
        XmlElementHelper.addAttr(ret, "StopPriceForIfDone", StopPriceForIfDone);


        // The binary-option attributes are written as a group only when BOBetTypeId is set. The
        // settle time is formatted by TimeHelper and is left out when it is null.
        if(this.BOBetTypeId!=null) {
            XmlElementHelper.addAttr(ret, "BOBetTypeId", this.BOBetTypeId);
            XmlElementHelper.addAttr(ret, "BOFrequency", this.BOFrequency);
            XmlElementHelper.addAttr(ret, "BOOdds", this.BOOdds);
            XmlElementHelper.addAttr(ret, "BOBetOption", this.BOBetOption);
            if(this.BOSettleTime!=null)
                XmlElementHelper.addAttr(ret, "BOSettleTime", TimeHelper.getTimeString(this.BOSettleTime));
        }

        return ret;
    }

    public UUID getId() {
        return Id;
    }

    public void setId(UUID id) {
        Id = id;
    }

    public BigDecimal getLot() {
        return Lot;
    }

    public void setLot(BigDecimal lot) {
        Lot = lot;
    }

    public boolean isIsOpen() {
        return IsOpen;
    }

    public void setIsOpen(boolean isOpen) {
        IsOpen = isOpen;
    }

    public boolean isIsBuy() {
        return IsBuy;
    }

    public void setIsBuy(boolean isBuy) {
        IsBuy = isBuy;
    }

    public String getSetPrice() {
        return SetPrice;
    }

    public void setSetPrice(String setPrice) {
        SetPrice = setPrice;
    }

    public String getLimitPriceForIfDone() {
        return LimitPriceForIfDone;
    }

    public void setLimitPriceForIfDone(String limitPriceForIfDone) {
        LimitPriceForIfDone = limitPriceForIfDone;
    }

    public String getStopPriceForIfDone() {
        return StopPriceForIfDone;
    }

    public void setStopPriceForIfDone(String stopPriceForIfDone) {
        StopPriceForIfDone = stopPriceForIfDone;
    }

    public int getDQMaxMove() {
        return DQMaxMove;
    }

    public void setDQMaxMove(int dQMaxMove) {
        DQMaxMove = dQMaxMove;
    }

    public TraderEnums.TradeOptionType getTradeOption() {
        return TradeOption;
    }

    public void setTradeOption(TraderEnums.TradeOptionType tradeOption) {
        TradeOption = tradeOption;
    }

    public TraderEnums.Phase getPhase() {
        return _phase;
    }

    public void setPhase(TraderEnums.Phase phase) {
        this._phase = phase;
    }

    public List<OpenCloseRelation> getOpenCloseRelations() {
        return openCloseRelations;
    }

    public void setOpenCloseRelations(List<OpenCloseRelation> openCloseRelations) {
        this.openCloseRelations = openCloseRelations;
    }

}
