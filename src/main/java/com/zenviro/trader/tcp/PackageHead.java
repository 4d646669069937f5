/*
 * Decodes six raw header values into flag bits, a session length and a content length. Init must
 * run before the getters hold meaningful values, and the session string is set separately
 * afterwards. Init throws EOFException on a negative input value or a negative decoded length.
 */
package com.zenviro.trader.tcp;

import com.zenviro.trader.TraderLog;

import java.io.EOFException;

public class PackageHead {
	private static final String TAG = "PackageHead";

	// is Price not quest
	public boolean isPrice;
	// is heartBeat
	public boolean isHeartBeat = false;
	public boolean isHeartBeatOk = false;
	// is string not bytes
	public boolean isPlainString = false;
	// session length
	public int sessionLen;
	// content length
	public int contentLen;
	// session String
	public String session;

	public void Init(int tmp[]) throws EOFException {
		// OR-ing the six values gives a negative result exactly when at least one is negative, so
		// one check covers all six.
		int tempInt = (tmp[0] | tmp[1] | tmp[2] | tmp[3] | tmp[4] | tmp[5]);
		if (tempInt < 0) {
			TraderLog.e(TAG, "head.contentLen parse failed : ["
					+ tmp[0] + "," + tmp[1] + "," + tmp[2] + "," + tmp[3]
					+ "," + tmp[4] + "," + tmp[5] + "]");
			throw new EOFException();
		}

		// different flag
		isPrice = (tmp[0] & 1) > 0;
		isHeartBeat = (tmp[0] & 2) > 0;
		isHeartBeatOk = (tmp[0] & 4) > 0;
		isPlainString = (tmp[0] & 8) > 0;

		// message length

		sessionLen = tmp[1];

		// little-endian 32-bit length in bytes 2..5
		contentLen = tmp[2] + (tmp[3] << 8) + (tmp[4] << 16) + (tmp[5] << 24);
		// A top value of 128 or more sets the sign bit; for example, 0,0,0,128 in positions 2 to 5
		// gives -2147483648, which is rejected.
		if (contentLen < 0) {
			TraderLog.e(TAG, "head.contentLen out of range : " + contentLen);
			throw new EOFException();
		}
	}

	public boolean isPrice() {
		return isPrice;
	}

	public int getSessionLen() {
		return sessionLen;
	}

	public int getContentLen() {
		return contentLen;
	}

	public String getSession() {
		return session;
	}

	public void setSession(String session) {
		this.session = session;
	}

	public boolean isHeartBeat() {
		return isHeartBeat;
	}

	public boolean isHeartBeatOk() {
		return isHeartBeatOk;
	}

	public void setHeartBeatOk(boolean isHeartBeatOk) {
		this.isHeartBeatOk = isHeartBeatOk;
	}

	public boolean isPlainString() {
		return isPlainString;
	}

}
