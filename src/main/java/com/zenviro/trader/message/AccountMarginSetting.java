/*
 * Holds an account's margin rates and one flag, filled from XML child elements through the base
 * parser calling setValue.
 */
package com.zenviro.trader.message;

import java.math.BigDecimal;

import org.w3c.dom.Node;

public class AccountMarginSetting extends BMessage {
    /**
     * Each rate stays null until its element is read.
     */
    public BigDecimal RateMarginD;
    public BigDecimal RateMarginLockedD;
    public BigDecimal RateMarginO;
    public BigDecimal RateMarginLockedO;

    public boolean useNightNecessaryWhenBreak = false;

    public AccountMarginSetting() {

    }

    public boolean setValue(Node item) {
        boolean ret = true;
         String name = item.getNodeName();
         // Rate names need an exact case match, while the flag name matches in any case. Unknown
         // names return false instead of going to the base class.
         if (name.equals("RateMarginD")) {
             RateMarginD = MyDom.parseBigDecimal(item);
         } else if (name.equals("RateMarginLockedD")) {
             RateMarginLockedD = MyDom.parseBigDecimal(item);
         } else if (name.equals("RateMarginO")) {
             RateMarginO = MyDom.parseBigDecimal(item);
         } else if (name.equals("RateMarginLockedO")) {
             RateMarginLockedO = MyDom.parseBigDecimal(item);
         }else if(name.equalsIgnoreCase("UseNightNecessaryWhenBreak")) {
             useNightNecessaryWhenBreak = MyDom.parseBool(item);
         } else {
            ret = false;
        }

        return ret;
    }

    public void parserXml(Node node) {
        super.parserXml(node);
    }

}
