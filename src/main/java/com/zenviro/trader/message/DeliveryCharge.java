package com.zenviro.trader.message;

import java.math.BigDecimal;
import java.util.UUID;

import org.w3c.dom.Node;

/// <summary>
/// This class is used to describe the DeliveryCharge.The DeliveryCharge derives from BMessage.
/// </summary>
public class DeliveryCharge extends BMessage {

	/**
	 * A random id until an Id node overwrites it, so an unparsed charge still has a unique id.
	 */
	public UUID ID = java.util.UUID.randomUUID();
	/*
	 *Code 
	 */
	public String Code = "";
	/*
	 *_chargeBasis 
	 */
	public TraderEnums.ChargeBasis _chargeBasis;

	/// <summary>
	/// Gets or sets the delivery charge rate.
	/// </summary>
	public BigDecimal ChargeRate;

	/// <summary>
	/// Gets or sets the MinDeliveryCharge.
	/// </summary>
	public BigDecimal MinCharge;

	/**
	 * Unknown node names return false. ChargeBasis is parsed into the TraderEnums.ChargeBasis
	 * type.
	 */
	@Override
	public boolean setValue(Node item) {
		boolean ret = true;

		String name = item.getNodeName();
		if (name.equals("Id")) {
			this.ID = MyDom.parseUUID(item);
		} else if (name.equals("Code")) {
			this.Code = MyDom.getString(item);
		} else if(name.equals("ChargeBasis")){
			this._chargeBasis = MyDom.parseEnumsType(item,TraderEnums.ChargeBasis.class);
		}else if(name.equals("ChargeRate")){
			this.ChargeRate = MyDom.parseBigDecimal(item);
		}else if(name.equals("MinCharge")){
			this.MinCharge = MyDom.parseBigDecimal(item);
		} 
		else {
			ret = false;
		}

		return ret;
	}

	/**
	 * @return the id
	 */
	public UUID getId() {
		return ID;
	}

	/**
	 * @return the code
	 */
	public String getCode() {
		return Code;
	}

	public TraderEnums.ChargeBasis getChargeBasis() {
		return this._chargeBasis;
	}

	/**
	 * get the delivery charge rate
	 */
	public BigDecimal getChargeRate() {
		return this.ChargeRate;
	}

	/**
	 * get the minimum delivery charge
	 */
	public BigDecimal getMinCharge() {
		return this.MinCharge;
	}
}
