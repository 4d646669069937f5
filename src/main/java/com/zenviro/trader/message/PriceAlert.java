/*
 * Price alert filled from DOM child nodes one at a time through setValue, which is matched by node
 * name without regard to case. getHashKey keys it by Id for map storage, and getNewInstance
 * supplies empty copies for that filling. A comparator orders alerts by hit time, and two helpers
 * turn the instrument id and the condition code into display text.
 */
package com.zenviro.trader.message;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.util.TraderFunc;

import java.util.Comparator;
import java.util.Date;
import java.util.UUID;

import org.w3c.dom.Node;

public class PriceAlert extends BMessage implements IHashMapAbleMessage {

    public UUID UserId;
    public UUID Id;
    public UUID InstrumentId;
    public int Condition;
    public String Price;
    public Date ExpirationTime;
    /**
     * Stays 0 unless an Action node is parsed.
     */
    public int Action = 0;
    public String Color;
    public int State;
    public String HitPrice;
    public Date HitTime;

    @Override
    public boolean setValue(Node item) {

        // Returns true for every node, including names it does not recognise, which are simply
        // ignored.
        boolean ret = true;
        String nodeName = item.getNodeName();

        if (nodeName.equalsIgnoreCase("UserId")) {
            UserId = MyDom.parseUUID(item);
        } else if (nodeName.equalsIgnoreCase("Id")) {
            Id = MyDom.parseUUID(item);
        } else if (nodeName.equalsIgnoreCase("InstrumentId")) {
            InstrumentId = MyDom.parseUUID(item);
        } else if (nodeName.equalsIgnoreCase("Price")) {
            Price = MyDom.getString(item);
        } else if (nodeName.equalsIgnoreCase("Condition")) {
            Condition = MyDom.parseInteger(item);
        } else if (nodeName.equalsIgnoreCase("ExpirationTime")) {
            ExpirationTime = MyDom.parseDate(item);
        } else if (nodeName.equalsIgnoreCase("Action")) {
            Action = MyDom.parseInteger(item);
        } else if (nodeName.equalsIgnoreCase("Color")) {
            Color = MyDom.getString(item);
        } else if (nodeName.equalsIgnoreCase("State")) {
            State = MyDom.parseInteger(item);
        } else if (nodeName.equalsIgnoreCase("HitPrice")) {
            HitPrice = MyDom.getString(item);
        } else if (nodeName.equalsIgnoreCase("HitTime")) {
            HitTime = MyDom.parseDate(item);
        }
        return ret;
    }

    public static Comparator<PriceAlert> getComparatorInstance(){
        return new PriceAlertHitTimeComp();
    }

    /**
     * Orders alerts by HitTime, earliest first; if either alert or either HitTime is null, the
     * pair counts as equal.
     */
    static class PriceAlertHitTimeComp implements Comparator<PriceAlert> {
        @Override
        public int compare(PriceAlert lhs, PriceAlert rhs) {
            if (lhs != null && rhs != null && lhs.HitTime != null && rhs.HitTime != null)
                return lhs.HitTime.compareTo(rhs.HitTime);
            return 0;
        }
    }

    /**
     * Looks up the instrument on the current account and returns its description, or an empty
     * string when it is unknown.
     */
    public String getInstrument() {
        Instrument ins = TraderApplication.getTrader().getAccount().getInstrumentById(this.InstrumentId);
        if(ins!=null) return ins.Description;
        return "";
    }

    public String getCondition() {
        // Condition is an index into this array (0 bid below, 1 bid above, 2 ask below, 3 ask
        // above); any value outside 0 to 3 throws ArrayIndexOutOfBoundsException.
        int[] resIDs = { R.string.BidLessThan, R.string.BidGreaterThan,
                R.string.AskLessThan, R.string.AskGreaterThan };
        return TraderFunc.getResString(resIDs[this.Condition]);
    }

    @Override
    public UUID getHashKey() {
        return this.Id;
    }

    @Override
    public IHashMapAbleMessage getNewInstance() {
        return new PriceAlert();
    }
}
