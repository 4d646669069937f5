/*
 * Connection failure for authentication that did not succeed; its constructors pass a message, a
 * cause, or both unchanged to ConnectionException.
 */
package com.zenviro.trader.tcp;

public class ConnectionAuthenticationException extends ConnectionException {
	private static final long serialVersionUID = -8953640607011219252L;

	public ConnectionAuthenticationException(String detailMessage) {
		super(detailMessage);
	}

	public ConnectionAuthenticationException(Throwable throwable) {
		super(throwable);
	}

	public ConnectionAuthenticationException(String detailMessage,
			Throwable throwable) {
		super(detailMessage, throwable);
	}
}
