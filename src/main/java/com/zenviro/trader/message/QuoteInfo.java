/*
 * Builds a quote request from a pending order: setQuote copies the instrument id, the committed
 * lot, the instrument's quote timeout and the order's DQ move into public fields.
 */
package com.zenviro.trader.message;

import com.zenviro.trader.data.MakeOrder;

import java.math.BigDecimal;
import java.util.UUID;

public class QuoteInfo extends BMessage {

	public UUID instrumentID;
	public BigDecimal quoteLot;
	public int QuoteTimeout;
	public int BSStatus;
	public int SetPriceMaxMovePips;

	public void setQuote(MakeOrder newOrder) {
		CommitOrder cOrder = newOrder.getCommitOrder();
		instrumentID = newOrder.getInstrument().Id;

		quoteLot = cOrder.Lot;
		QuoteTimeout = newOrder.getInstrument().QuoteTimeout;
		SetPriceMaxMovePips = newOrder.getDQMove();

		// BSStatus is set only when the committed order's mType is null. Otherwise it keeps its
		// previous value, which is 0 on a new object.
		if (cOrder.mType == null) {

			BSStatus = cOrder.getBSStatus();

		}

	}

}
