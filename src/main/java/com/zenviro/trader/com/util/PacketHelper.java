package com.zenviro.trader.com.util;

import java.nio.CharBuffer;
import java.nio.charset.Charset;

public class PacketHelper {
	/**
	 * Blank content, including whitespace-only text, yields an empty array.
	 */
	static public byte[] encode(Charset charSet, String content) {
		return !MyStringHelper.isNullOrEmpty(content) ? charSet.encode(CharBuffer.wrap(content.toCharArray())).array() : new byte[0];
	}
}
