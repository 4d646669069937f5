/*
 * Keeps the alerts whose State is 1, gives their ids as one string joined by pipes, and moves
 * those same alert objects to State 2.
 */
package com.zenviro.trader.message;

import java.util.ArrayList;

public class PriceAlertRequestInfo extends BMessage{

    /**
     * Holds references to the caller's alert objects, so updateState changes them in the source as
     * well.
     */
    private ArrayList<PriceAlert> mPriceAlerts = new ArrayList<PriceAlert>();
    public PriceAlertRequestInfo(ArrayList<PriceAlert> orgPriceAlerts) {
        for(PriceAlert priceAlert : orgPriceAlerts){
            if(priceAlert.State == 1) mPriceAlerts.add(priceAlert);
        }
    }
    public String getPriceAlertIDs(){
        StringBuilder sb = new StringBuilder();
        for(PriceAlert priceAlert : mPriceAlerts){
            sb.append(priceAlert.Id).append("|");
        }
        // Drops the trailing pipe, so two alerts give "id1|id2" and no alerts give "".
        return sb.length() > 1 ? sb.substring(0, sb.length() -1 ) : "";
    }
    public void updateState(){
        for(PriceAlert priceAlert : mPriceAlerts){
            if(priceAlert.State == 1) priceAlert.State = 2;
        }
    }
}
