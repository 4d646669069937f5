/*
 * Carries a password change: setPWInfo fills the outgoing id, old and new passwords and telephone
 * flags, while setValue fills the reply's message, success flag and error code from XML nodes.
 */
package com.zenviro.trader.message;

import org.w3c.dom.Node;

public class PWInfo extends BMessage {
	public String id;
	public String oldPw;
	public String newPw;
	public String message;
	public int errorCode;
	public boolean isSucceed;
	private boolean isTelephonePin = false;
	private boolean isTelephoneReset = false;

	@Override
	public boolean setValue(Node item) {
		boolean ret = true;
		String nodename = item.getNodeName();
		if (nodename.equals("message")) {
			message = MyDom.getString(item);
		} else if (nodename.equals("isSucceed")) {
			isSucceed = MyDom.parseBool(item);
		} else if (nodename.equals("content_result")) {
			isSucceed = MyDom.parseBool(item);
		} else if (nodename.equalsIgnoreCase("errorCode")) {
			errorCode = MyDom.parseInteger(item);
		} else {
			ret = false;
		}
		return ret;
	}

	@Override
	public void parserXml(Node node) {
		super.parserXml(node);
	}

	/**
	 * This form resets both telephone flags to false, so reusing an instance for a plain change
	 * clears an earlier telephone request.
	 */
	public void setPWInfo(String Id, String oldPW, String newPW) {
		id = Id;
		this.oldPw = oldPW;
		this.newPw = newPW;
		this.isTelephonePin = false;
		this.isTelephoneReset = false;
	}
	
	public void setPWInfo(String Id, String oldPW, String newPW, boolean isTelephonePin, boolean isTelephoneReset) {
		id = Id;
		this.oldPw = oldPW;
		this.newPw = newPW;
		this.isTelephonePin = isTelephonePin;
		this.isTelephoneReset = isTelephoneReset;
	}
	
	public PWInfo() {
	}

	public boolean isTelephoneReset() {
		return isTelephoneReset;
	}

	public boolean isTelephonePin() {
		return isTelephonePin;
	}

	public boolean isSucceed() {
		return isSucceed;
	}

	public void setSucceed(boolean isSucceed) {
		this.isSucceed = isSucceed;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public String getMessage() {
		return message;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
