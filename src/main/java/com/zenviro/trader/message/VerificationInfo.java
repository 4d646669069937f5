/*
 * Holds a verification code from the server together with its issue time and lifetime, and tracks
 * it through a small state machine. parserXml moves the state to Received when a code arrives, and
 * uses the current server time when none was sent. getValidTimeNow counts the remaining seconds
 * from that time and drops the state back to Null once they run out. isValidCode compares an
 * entered code with the stored one, ignoring case.
 */
package com.zenviro.trader.message;

import android.util.Log;

import com.zenviro.trader.TraderSetting;
import com.zenviro.trader.com.util.MyStringHelper;
import com.zenviro.trader.util.TimeHelper;

import java.util.Date;

import org.w3c.dom.Node;

public class VerificationInfo extends BMessage {
	public String Code;
	public Date Time;
	/**
	 * Lifetime in seconds, because getValidTimeNow subtracts elapsed milliseconds divided by 1000
	 * from it.
	 */
	public long ValidTime;

	private VerificationState State = VerificationState.Null;

	public enum VerificationState {
		Null, Received, GetProcessing, GotFailed,
	}

	@Override
	public boolean setValue(Node item) {
		boolean ret = true;
		String nodeName = item.getNodeName();
		if (nodeName.equalsIgnoreCase("Code")) {
			Code = MyDom.getString(item);
		} else if (nodeName.equalsIgnoreCase("Time")) {
			Time = MyDom.parseDate(item);
		} else if (nodeName.equalsIgnoreCase("ValidTime")) {
			ValidTime = MyDom.parseInteger(item);
		} else {
			ret = false;
		}

		return ret;
	}

	@Override
	public void parserXml(Node node) {
		super.parserXml(node);
		if (!MyStringHelper.isNullOrEmpty(this.Code)) {
			this.State = VerificationState.Received;
		}
		if (this.Time == null) {
			Time = TimeHelper.getServerTimeInstance();
		}
	}

	public String getCode() {
		synchronized (this) {
			return Code;
		}
	}

	public Date getTime() {
		return Time;
	}

	public boolean isValidCode(String code) {
		boolean idValid = false;
		// In debug builds the entry "######" is accepted whatever code is stored.
		if (TraderSetting.IS_DEBUG() && "######".equals(code)) {
			return true;
		} else {
			synchronized (this) {
				idValid = Code.equalsIgnoreCase(code);
			}
		}
		return idValid;
	}

	public long getTotalValidTime() {
		synchronized (this) {
			return ValidTime;
		}
	}

	// 获取当前 验证码 剩余的有效时间
	public long getValidTimeNow() {
		long validTimeNow = 0;
		if (this.State == VerificationState.Received) {
			if (this.Time != null) {
				Date now = TimeHelper.getServerTimeInstance();
				// Example: a code issued 90.7 s ago with ValidTime 300 gives limit 90, since
				// integer division drops the fraction, and 210 is returned.
				long limit = (now.getTime() - Time.getTime()) / 1000;
				validTimeNow = ValidTime - limit;
			}
		}

		// Any state other than Received yields 0. A Received code that has expired is reset to
		// Null, so later calls also return 0.
		if (validTimeNow <= 0) {
			if (this.State == VerificationState.Received) {
				this.State = VerificationState.Null;
			}
		}

		Log.d("VerificationInfo", "validTimeNow = " + validTimeNow);

		return validTimeNow;
	}

	public long countDownTime() {
		// One less than the remaining time, for example 209 when 210 seconds are left.
		return getValidTimeNow() - 1;
	}

	public boolean isProcessing() {
		return this.State == VerificationState.GetProcessing;
	}

	public VerificationState getState() {
		return this.State;
	}

	public void setState(VerificationState state) {
		this.State = state;
	}

}
