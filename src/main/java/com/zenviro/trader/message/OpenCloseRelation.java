/*
 * Holds one link between a closing order and the opening order it closes, with the closed lot, the
 * price and the time. setValue is given one child node at a time and fills the matching field,
 * returning false for names it does not handle. createElement writes the link out as an element
 * but carries only the two order ids and the lot. The remaining methods format the time, price and
 * lot for display and logging.
 */
package com.zenviro.trader.message;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.com.util.XmlElementHelper;
import com.zenviro.trader.util.TraderFunc;

import java.math.BigDecimal;
import java.util.Date;
import java.util.UUID;

import nu.xom.Element;

import org.w3c.dom.Node;

public class OpenCloseRelation extends BMessage {

	public UUID CloseOrderId;

	public UUID OpenOrderId;

	public BigDecimal ClosedLot;

	public BigDecimal Price;

	public Date Time;

	@Override
	public boolean setValue(Node item) {
		boolean ret = true;
		final String nodeName = item.getNodeName();
		// The child node "Lot" fills ClosedLot; the other names match their fields directly.
		if (nodeName.equals("CloseOrderId")) {
			CloseOrderId = MyDom.parseUUID(item);
		} else if (nodeName.equals("OpenOrderId")) {
			OpenOrderId = MyDom.parseUUID(item);
		} else if (nodeName.equals("Lot")) {
			ClosedLot = MyDom.parseBigDecimal(item);
		} else if (nodeName.equals("Price")) {
			Price = MyDom.parseBigDecimal(item);
		} else if (nodeName.equals("Time")) {
			Time = MyDom.parseDate(item);
		} else {
			ret = false;
		}
		return ret;
	}

	@Override
	public void parserXml(Node node) {

		super.parserXml(node);

	}


	@Override
	public Element createElement() {
		// Price and Time are not written out. OpenOrderId, CloseOrderId and ClosedLot must be set,
		// since each is read through toString.
		Element ret = new Element("OpenCloseRelation");
		XmlElementHelper.addAttr(ret, "OpenOrderId", OpenOrderId.toString());
		XmlElementHelper.addAttr(ret, "CloseOrderId", CloseOrderId.toString());
		XmlElementHelper.addAttr(ret, "Lot", ClosedLot.toString());
		return ret;
	}
	
	public Date getTime() {
		return Time;
	}
	
	/**
	 * Date only, with the time of day dropped.
	 */
	public String getShortTimeString() {
		return TraderFunc.getTime(Time, "yyyy-MM-dd");
	}
	/**
	 * Produces date, localized buy or sell word, then price*lot, for example "<date> <sell>
	 * 1.25*0.5". Time, Price and ClosedLot must all be set.
	 */
	public String getOpenString(final boolean isBuy) {
		return new StringBuilder()
				.append(getShortTimeString())
				.append(" ")
				.append(TraderApplication.getTrader().getString(isBuy ? R.string.buy
																: R.string.sell))
				.append(" ")
				.append(Price.toString())
				.append("*")
				.append(ClosedLot.toString())
				.toString();
	}
	
	public String getOpenInfoForLog() {
		// Order here is lot before price, the reverse of getOpenString.
		final String ret = getShortTimeString() + "x" + ClosedLot.toString() + "x" + Price.toString();
				
		return ret;
	}
}
