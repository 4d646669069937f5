package com.zenviro.trader.com.util;

import java.util.Date;

/**
 * Reads the packed price text of QuotationCmd.parserContent. The tree fixes neither the symbol
 * table nor the date base, so this takes the plainest reading that fits it: two symbols a byte,
 * high nibble first, 0x0-0x9 the digits, then '.', ':', ';', '-', ' ' and '/', with '/' padding an
 * odd count; a date is seconds since 1970-01-01 UTC.
 */
public class Quotation4BitHelper {
	private static final char[] SYMBOLS = "0123456789.:;- /".toCharArray();

	public static String decode(byte[] packed) {
		StringBuilder text = new StringBuilder(packed.length * 2);
		for (byte b : packed) {
			text.append(SYMBOLS[(b >> 4) & 0x0F]);
			text.append(SYMBOLS[b & 0x0F]);
		}
		return text.toString();
	}

	public static Date GetDate(int value) {
		return new Date(value * 1000L);
	}
}
