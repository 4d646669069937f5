package com.zenviro.trader.com.util;

import com.zenviro.trader.com.SignalContainer;
import com.zenviro.trader.com.SignalObject;

public class SignalHelper {
	/**
	 * Registers a new signal under invokeId for the requester to wait on; the receive loop sets its
	 * result node, notifies it and removes it.
	 */
	public static SignalObject Add(String invokeId) {
		SignalObject so = new SignalObject();
		so.setInvokeID(invokeId);
		SignalContainer.Default.add(invokeId, so);
		return so;
	}
}
