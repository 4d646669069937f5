package com.zenviro.trader.tcp;

/**
 * A failed exchange with the server: a message, an optional cause and an optional string resource
 * id for the text to show.
 */
public class ConnectionException extends Exception {

	private static final long serialVersionUID = 5318442601874046023L;

	/**
	 * -1 means no string resource id was given.
	 */
	private int mMessageStringId = -1;

	public ConnectionException(String detailMessage) {
		super(detailMessage);
	}

	public ConnectionException(String detailMessage, int StringId) {
		super(detailMessage);
		mMessageStringId = StringId;
	}

	/**
	 * For ids looked up in a map: a null id (an unknown code) leaves -1.
	 */
	public ConnectionException(String detailMessage, Integer StringId) {
		this(detailMessage, StringId != null ? StringId.intValue() : -1);
	}

	public ConnectionException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public ConnectionException(Throwable throwable) {
		super(throwable);
	}

	public int getMessageStringId() {
		return mMessageStringId;
	}
}
