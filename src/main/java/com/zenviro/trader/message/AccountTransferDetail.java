/*
 * One transfer record keyed by ID, with account code, currency code and amount, plus a container
 * that parses a list of such records. Records compare by ID so they can be located in lists.
 */
package com.zenviro.trader.message;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.w3c.dom.Node;

public class AccountTransferDetail extends BCmpMessage {
    /** ID */
    public UUID ID;
    /** 账户编码 */
    public String AccountCode;
    /** 币种编码 */
    public String CurrencyCode;
    /** 金额 */
    public String Amount;

    public boolean setValue(Node item) {
        boolean bSaved = true;
        String name = item.getNodeName();

        if ( name.equalsIgnoreCase("ID") ){
            this.ID = MyDom.parseUUID( item );

        }else if ( name.equalsIgnoreCase("AccountCode") ){
            this.AccountCode = MyDom.getString( item );

        }else if ( name.equalsIgnoreCase("CurrencyCode") ){
            this.CurrencyCode = MyDom.getString( item );

        }else if ( name.equalsIgnoreCase("Amount") ){
            // Kept as the raw string, not parsed into a number.
            this.Amount = MyDom.getString( item );

        }else{
            bSaved = false;
        }
        return bSaved;
    }

    public int compareTo(BCmpMessage another) {
        // Two details with equal IDs compare as 0, which BCmpMessage.getIndexOf uses to locate a
        // record. Any other argument gets the base result of 1.
        if (another != null && another instanceof AccountTransferDetail) {
            // 用当前对象的ID 跟  传递参数的ID去比
            return this.ID.compareTo(((AccountTransferDetail) another).ID);
        }
        return super.compareTo(another);
    }

    public BCmpMessage getNewInstance() {
        // Supplies an empty instance of the same type to generic code.
        return new AccountTransferDetail();
    }

    public static class AccountTransfers extends BMessage {

        // 出入金详情/账单明细
        public List<AccountTransferDetail> Details = new ArrayList<AccountTransferDetail>();


        public boolean setValue(Node item) {
            boolean bSaved = true;
            String name = item.getNodeName();

            if ( name.equalsIgnoreCase("Details") ){
                // Hands a template instance and the element name AccountTransferDetail to the
                // shared list parser.
                MyDom.parseValuesToList( item, this.Details, new AccountTransferDetail(), "AccountTransferDetail" );

            }else{
                bSaved = false;
            }
            return bSaved;
        }

        public List<AccountTransferDetail> getDetails() {
            return Details;
        }

    }
}
