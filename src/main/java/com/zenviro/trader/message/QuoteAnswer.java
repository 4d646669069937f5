/*
 * Holds a quote reply parsed from XML and lets another thread block until that reply arrives.
 * parserXml fills the fields through setValue, then signals waiters and moves the state to
 * QUOTE_BACK. waitAnswer consumes the signal by clearing the answered flag. Two monitors are used:
 * the object itself guards the quote state, and mID guards the answered flag. Where both are
 * taken, this is locked before mID.
 */
package com.zenviro.trader.message;

import java.math.BigDecimal;
import java.util.Date;
import java.util.UUID;

import org.w3c.dom.Node;

public class QuoteAnswer extends BMessage {

	public static final int QUOTE_NULL = 0;
	public static final int QUOTE_OK = 1;
	public static final int QUOTE_TIMEOUT = 2;
	public static final int QUOTE_BACK = 3;
	public static final int QUOTE_CANCEL = 4;
	public static final int QUOTE_CHANGE = 5;
	public static final int QUOTE_CONF_OUT = 6;

	public Date Timestamp = null;
	public UUID InstrumentId;
	public String Ask;
	public String Bid;
	public String Origin;
	public BigDecimal QuoteLot;
	public BigDecimal AnswerLot;

	/**
	 * Serves as the private lock and the wait/notify monitor for the answered flag, kept apart
	 * from the lock on this.
	 */
	private final UUID mID = UUID.randomUUID();

	private boolean answered = false;

	private int quoteOKState = QUOTE_NULL;

	public int getQuoteState() {
		synchronized (this) {
			return quoteOKState;
		}
	}

	public void setQuoteState(int state) {
		synchronized (this) {
			quoteOKState = state;
			// Resetting to QUOTE_NULL starts a new request, so an old notify is not counted.
			if (state == QUOTE_NULL) {
				synchronized (mID) {
					answered = false;
				}
			}
		}
	}

	@Override
	public boolean setValue(Node item) {
		boolean ret = true;
		String nodeName = item.getNodeName();
		if (nodeName.equals("InstrumentId")) {
			this.InstrumentId = MyDom.parseUUID(item);
		} else if (nodeName.equals("Ask")) {
			this.Ask = MyDom.getString(item);
		} else if (nodeName.equals("Bid")) {
			this.Bid = MyDom.getString(item);
		} else if (nodeName.equals("Origin")) {
			this.Origin = MyDom.getString(item);
		} else if (nodeName.equals("QuoteLot")) {
			this.QuoteLot = MyDom.parseBigDecimal(item);
		} else if (nodeName.equals("AnswerLot")) {
			this.AnswerLot = MyDom.parseBigDecimal(item);
		} else if (nodeName.equals("Timestamp")) {
			this.Timestamp = MyDom.parseDate(item);
		} else {
			ret = false;
		}
		return ret;
	}

	@Override
	public void parserXml(Node node) {
		synchronized (this) {
			super.parserXml(node);

			// Both steps run under the lock on this. A waiter woken through mID that then calls
			// getQuoteState blocks until setQuoteState has finished, so it reads QUOTE_BACK.
			this.notifyAnswer();
			this.setQuoteState(QUOTE_BACK);
		}

	}

	public void waitAnswer() throws InterruptedException {
		synchronized (mID) {
			// The loop absorbs spurious wakeups and returns only after notifyAnswer has set the
			// flag. Clearing the flag afterwards makes the next call block again.
			while (!answered) {
				mID.wait();
			}
			answered = false;
		}

	}

	public void waitAnswer(long time) throws InterruptedException {
		synchronized (mID) {
			// Waits at most once. Because it returns void, it does not report whether an answer
			// came or the time ran out. It clears the flag either way.
			if (!answered) {
				mID.wait(time);
			}
			answered = false;
		}

	}

	public void notifyAnswer() {
		synchronized (mID) {
			answered = true;
			// notify wakes a single waiter only.
			mID.notify();
		}
	}

}
