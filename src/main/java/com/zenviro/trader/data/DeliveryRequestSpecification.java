/*
 * One delivery option of a fixed unit size, for which a quantity is chosen. It derives the
 * option's total weight and delivery charge. It serializes as a DeliveryRequestSpecification
 * element carrying the rounded size and the quantity.
 */
package com.zenviro.trader.data;

import com.zenviro.trader.com.util.XmlElementHelper;
import com.zenviro.trader.message.BMessage;

import java.math.BigDecimal;
import java.math.RoundingMode;

import nu.xom.Element;

public class DeliveryRequestSpecification  extends BMessage {
    private boolean isSelected ;
    private int ID ;
    private BigDecimal size ;
    private String unitString ;
    /**
     * The default of 2 is always replaced by the constructor argument.
     */
    private int decimal = 2 ;
    private int quantity ;
    private BigDecimal deliveryCharge = BigDecimal.ZERO;

    public DeliveryRequestSpecification(int id, BigDecimal size, int decimal, String unitString){
        this.isSelected = false ;
        this.ID = id ;
        this.size = size ;
        this.decimal = decimal ;
        this.unitString =  unitString;
        this.quantity = 0 ;
        this.isSelected = false;
    }
    public int getID() {
        return ID;
    }
    public boolean isSelected() {
        return isSelected;
    }
    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }
    /**
     * Rounds half up to the configured decimals; for example 1.005 with 2 decimals gives 1.01.
     */
    public BigDecimal getSize() {
        return size.setScale(this.decimal, RoundingMode.HALF_UP) ;
    }
    /**
     * Selection follows quantity: any positive value selects and zero or less deselects, though
     * setSelected can still change it on its own.
     */
    public void setQuantity(int quantity){
        this.quantity = quantity ;
        this.isSelected = this.quantity > 0 ;
    }
    public int getQuantity(){
        return this.quantity ;
    }
    public BigDecimal getDeliveryCharge(){
        return this.deliveryCharge ;
    }
    public void setDeliveryCharge(BigDecimal deliveryCharge){
        this.deliveryCharge = deliveryCharge ;
    }
    /**
     * Quantity times the unit charge; for example 3 times 2.50 gives 7.50.
     */
    public BigDecimal getOnSpecificationDeliveryCharge() {
        return (new BigDecimal(this.quantity)).multiply(deliveryCharge);
    }
    public String getDeliveryChargeString(){
        return getDeliveryCharge().toString() ;
    }
    /**
     * Multiplies the unrounded size before rounding, so size 0.333, quantity 3 and 2 decimals give
     * 1.00 rather than 3 × 0.33 = 0.99.
     */
    public BigDecimal getDeliveryWeight(){
        return this.size.multiply(new BigDecimal(this.quantity)).setScale(this.decimal, RoundingMode.HALF_UP);
    }
    public String getDetailString(){
        return this.getSize().toString() + this.unitString;
    }
    public void setSize(BigDecimal size){
        this.size = size;
    }

    /**
     * Writes the same two attributes as createElement, built as text with single-quoted values.
     */
    public String toXmlString() {
        StringBuilder sb = new StringBuilder() ;
        sb.append("<" + "DeliveryRequestSpecification") ;
        sb.append(" " + "Size=" + "'" + this.getSize().toString() + "'");
        sb.append(" " + "Quantity=" + "'" + this.getQuantity() + "'");
        sb.append("/>") ;

        return  sb.toString() ;
    }

    @Override
    public Element createElement() {
        Element ret = new Element("DeliveryRequestSpecification");
        XmlElementHelper.addAttr(ret, "Size", this.getSize());
        XmlElementHelper.addAttr(ret, "Quantity", "" + this.quantity);
        return ret;
    }
}
