/*
 * Connection failure for a timeout, carrying only a message for ConnectionException.
 */
package com.zenviro.trader.tcp;

public class ConnectionTimeoutException extends ConnectionException {
	private static final long serialVersionUID = 2324153900702174311L;

	public ConnectionTimeoutException(String detailMessage) {
		super(detailMessage);
	}

}
