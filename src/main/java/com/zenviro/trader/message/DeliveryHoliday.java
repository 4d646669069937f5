/*
 * Holds one delivery holiday period parsed from BeginDate and EndDate elements and orders holidays
 * by begin date.
 */
package com.zenviro.trader.message;

import java.util.Date;

import org.w3c.dom.Node;

public class DeliveryHoliday extends BCmpMessage {

	/**
	 * The begin date
	 */
	public Date BeginDate;

	/**
	 * get the beginning date
	 */
	public Date getBeginDate() {
		return this.BeginDate;
	}

	/**
	 * the end date.
	 */
	public Date EndDate;

	public Date getEndDate() {
		return this.EndDate;
	}

	@Override
	public boolean setValue(Node item) {

		boolean ret = true;
		String nodeName = item.getNodeName();
		if (nodeName.equals("BeginDate")) {
			this.BeginDate = MyDom.parseDate(item);
		} else if (nodeName.equals("EndDate")) {
			this.EndDate = MyDom.parseDate(item);
		} else {
			// Unknown element names report false.
			ret = false;
		}
		return ret;
	}

	@Override
	public int compareTo(BCmpMessage another) {

		DeliveryHoliday other = (DeliveryHoliday) another;
		// A missing begin date here or a null other sorts this holiday after; if only the other
		// lacks a date, this one sorts first.
		if (this.BeginDate == null || other == null) {
			return 1;
		}
		if (other.BeginDate == null) {
			return -1;
		}

		return this.BeginDate.compareTo(other.BeginDate);

	}

	@Override
	public DeliveryHoliday getNewInstance() {
		return new DeliveryHoliday();
	}
}
