/*
 * A trading session with an id and begin and end times, parsed from XML. Id is matched ignoring
 * case, while the time names must match exactly.
 */
package com.zenviro.trader.message;

import java.util.Date;
import java.util.UUID;

import org.w3c.dom.Node;

public class TradingTime extends BCmpMessage {

	public UUID Id;
	public Date BeginTime;
	public Date EndTime;

	@Override
	public boolean setValue(Node item) {
		boolean ret = true;
		String nodeName = item.getNodeName();
		if (nodeName.equalsIgnoreCase("Id")) {
			this.Id = MyDom.parseUUID(item);
		} else if (nodeName.equals("BeginTime")) {
			this.BeginTime = MyDom.parseDate(item);
		} else if (nodeName.equals("EndTime")) {
			this.EndTime = MyDom.parseDate(item);
		} else {
			ret = false;
		}
		return ret;
	}

	@Override
	public int compareTo(BCmpMessage another) {
		// Returns 1 for any argument, so no two sessions compare as equal or are ordered by time.
		return 1;
	}

	@Override
	public TradingTime getNewInstance() {
		return new TradingTime();
	}
}
