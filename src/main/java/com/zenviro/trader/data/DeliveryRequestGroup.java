/*
 * Holds the pending inventory entries of one instrument for an account, plus an expanded flag used
 * for list display. Entries are replaced in bulk, or added and removed one at a time by Id. The
 * group's total weight is their sum, formatted with the instrument's physical lot decimals.
 */
package com.zenviro.trader.data;

import com.zenviro.trader.message.Account;
import com.zenviro.trader.message.Instrument;
import com.zenviro.trader.message.PendingInventory;
import com.zenviro.trader.util.DecimalHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class DeliveryRequestGroup {
	private ArrayList<PendingInventory> mPendingInventories ;
    private boolean isExpanded ;
    private UUID instrumentID;
    private Account account;

    public DeliveryRequestGroup(Account account, UUID instrumentID){
        this.mPendingInventories = new ArrayList<PendingInventory>() ;
        this.isExpanded = true;
        this.account = account;
        this.instrumentID = instrumentID;

        this.mPendingInventories = new ArrayList<PendingInventory>() ;
    }

    public UUID getInstrumentID() {
        return instrumentID;
    }

    public PendingInventory getDeliveryRequest(int index){
        return mPendingInventories.get(index) ;
    }

    /**
     * Returns the live list, so changes by the caller change the group.
     */
    public ArrayList<PendingInventory> getDeliveryRequests() {
        return mPendingInventories;
    }

    public void setDeliveryRequests(ArrayList<PendingInventory> deliveryRequests) {
        this.mPendingInventories = deliveryRequests;
    }

    public boolean isExpanded() {
        return isExpanded;
    }

    public void setExpanded(boolean isExpanded) {
        this.isExpanded = isExpanded;
    }

    public Instrument getInstrument(){
        return account.getInstrumentById(instrumentID) ;
    }

    /**
     * Clears and refills the existing list under this instance's monitor. The passed list itself
     * is not kept, and an empty list leaves the group empty.
     */
    public void updateDeliveryRequest(List<PendingInventory> deliveryRequests){
        synchronized (this){
            mPendingInventories.clear();
            for (PendingInventory d : deliveryRequests){
                mPendingInventories.add(d);
            }
        }
    }


    /**
     * Sums the entries' weights; for example 1.5 and 2.25 give 3.75, and an empty group gives
     * zero.
     */
    public BigDecimal getWeight() {
        BigDecimal ret = BigDecimal.ZERO ;
        for(int i=0; i<mPendingInventories.size();i++){
            PendingInventory inventory = (PendingInventory)	mPendingInventories.get(i) ;
            ret = ret.add(inventory.getWeight()) ;
        }
        return ret;
    }

    public String getWeightString() {
        return DecimalHelper.format( getWeight(), getInstrument().getPhysicalLotDecimal() );
    }
    public String getUnitString() {
        return getInstrument().getUnit();
    }

    /**
     * Linear search returning the first entry whose Id equals id, or null when none matches.
     */
    public PendingInventory getDeliveryRequest(UUID id){
        for (PendingInventory inventory : mPendingInventories){
            if (inventory.Id.equals(id)){
                return inventory;
            }
        }
        return null;
    }

    /**
     * "Removed" deletes the stored entry with the same Id. Any other type, null included, adds the
     * entry only when its Id is absent, so an existing entry is kept rather than replaced by the
     * newer object.
     */
    public void updateDeliveryRequest(PendingInventory deliveryRequest, String ModifyType){
        if (ModifyType != null && ModifyType.equals("Removed")){
            if (this.getDeliveryRequest(deliveryRequest.Id) != null){
                mPendingInventories.remove(this.getDeliveryRequest(deliveryRequest.Id));
            }
        }else{
            if (this.getDeliveryRequest(deliveryRequest.Id) == null){
                mPendingInventories.add(deliveryRequest);
            }
        }
    }

    public void clearData(){
        this.mPendingInventories.clear();
    }
}
