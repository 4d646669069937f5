/*
 * Connection failure for an unavailable connection, built from a message, a cause, or both, passed
 * unchanged to ConnectionException.
 */
package com.zenviro.trader.tcp;

public class ConnectionUnavailableException extends ConnectionException {
	private static final long serialVersionUID = -4610607594776171179L;

	public ConnectionUnavailableException(String detailMessage) {
		super(detailMessage);
	}

	public ConnectionUnavailableException(Throwable throwable) {
		super(throwable);
	}

	public ConnectionUnavailableException(String detailMessage,
			Throwable throwable) {
		super(detailMessage, throwable);
	}

	/**
	 * The int is forwarded unchanged, together with the message, to the matching
	 * ConnectionException constructor.
	 */
	public ConnectionUnavailableException(String detailMessage, int StringId) {
		super(detailMessage, StringId);
		
	}

}
