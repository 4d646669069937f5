/*
 * Holds the password policy parsed by setValue and checks candidate passwords against its
 * RegexPattern through MyStringHelper.isMatches.
 */
package com.zenviro.trader.message;

import com.zenviro.trader.com.util.MyStringHelper;

import org.w3c.dom.Node;

public class PasswordValidInfo extends BMessage {
	public boolean IsExpired;
	public boolean IsNeedSMSVerification;
	public String RegexPattern;
	public String TipInfo;
	
	private boolean isExpiredChecked=false;

	@Override
	public boolean setValue(Node item) {
		// Node names match ignoring case, and the result is true even for names no branch handles.
		boolean ret = true;
		String nodeName = item.getNodeName();

		if (nodeName.equalsIgnoreCase("IsExpired")) {
			IsExpired = MyDom.parseBool(item);
			// A newly parsed expiry flag is marked as not yet checked until setExpiredChecked is
			// called.
			isExpiredChecked=false;
		} else if (nodeName.equalsIgnoreCase("IsNeedSMSVerification")) {
			IsNeedSMSVerification = MyDom.parseBool(item);
		} else if (nodeName.equalsIgnoreCase("RegexPattern")) {
			RegexPattern = MyDom.getString(item);
		} else if (nodeName.equalsIgnoreCase("TipInfo")) {
			TipInfo = MyDom.getString(item);
		}
		return ret;
	}

	public boolean isIsNeedSMSVerification() {
		return IsNeedSMSVerification;
	}

	public boolean isExpired() {
		return IsExpired;
	}
	
	public void setIsExpired(boolean isExpired) {
		this.IsExpired = isExpired;
	}

	public String getRegexPattern() {
		return RegexPattern;
	}

	public String getTipInfo() {
		return TipInfo;
	}

	public boolean isValidPassword(String password) {
		return MyStringHelper.isMatches(this.RegexPattern, password);
	}

	public boolean isExpiredChecked() {
		return isExpiredChecked;
	}

	public void setExpiredChecked(boolean isExpiredChecked) {
		this.isExpiredChecked = isExpiredChecked;
	}
}
