/*
 * Holds the dates of a trading day: the current day, the begin and end times, and the last day.
 * Each is parsed from an XML child node by exact, case-sensitive name, and any other name makes
 * setValue return false.
 */
package com.zenviro.trader.message;

import java.util.Date;

import org.w3c.dom.Node;

public class TradeDay extends BMessage {

	public Date CurrentDay;
	public Date BeginTime;
	public Date EndTime;
	public Date LastDay;

	@Override
	public boolean setValue(Node item) {
		boolean ret = true;
		String nodeName = item.getNodeName();
		if (nodeName.equals("CurrentDay")) {
			this.CurrentDay = MyDom.parseDate(item);
		} else if (nodeName.equals("BeginTime")) {
			this.BeginTime = MyDom.parseDate(item);
		} else if (nodeName.equals("EndTime")) {
			this.EndTime = MyDom.parseDate(item);
		} else if (nodeName.equals("LastDay")) {
			this.LastDay = MyDom.parseDate(item);
		} else {
			ret = false;
		}
		return ret;
	}
}
