/*
 * Turns text into bytes in the given charset; blank text, even spaces alone, gives an empty array.
 */
package com.zenviro.trader.com.util;

import java.nio.charset.Charset;

public class PacketHelper {
	static public byte[] encode(Charset charSet, String content) {
		return !MyStringHelper.isNullOrEmpty(content) ? content.getBytes(charSet) : new byte[0];
	}
}
