/*
 * Static string helpers for blank checks, XML escaping, checks on e-mail and phone text, lenient
 * BigDecimal parsing, "{n}" formatting, short random ids, splitting instrument names at a bracket,
 * and hex, Base64 and stream conversion. Nothing is stored but NewLine, and several methods use
 * isNullOrEmpty, so whitespace-only text counts as empty there.
 */
package com.zenviro.trader.com.util;

import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.UUID;
import java.util.regex.Pattern;

public class MyStringHelper {
	public final static String NewLine = System.getProperty("line.separator");

	/**
	 * True for null, empty or whitespace-only text: "  " gives true, " a " gives false.
	 */
	public static boolean isNullOrEmpty(String str) {
		return (str == null || str.equals("") || "".equals(str.trim()));
	}
	
	public static String fixForXml(String s){
		// Blank input returns null, not an escaped empty string.
		if(isNullOrEmpty(s))return null;
		
		// "&" goes first so the entities added below are not escaped again
	    return s
	    	.replaceAll("&", "&amp;")
	    	.replaceAll("<", "&lt;")
	    	.replaceAll(">", "&gt;")
	    	.replaceAll("'", "&apos;")
	    	.replaceAll("\"", "&quot;");
	}

	/**
	 * Needs a full match: "\\d+" accepts "123" but not "a123".
	 */
	public static boolean isMatches(String expression, String content) {
		Pattern pattern = Pattern.compile(expression);
		return pattern.matcher(content).matches();
	}

	public static boolean isEmail(String email) {
		Pattern pattern = Pattern.compile("^\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*$");
		return pattern.matcher(email).matches();
	}

	public static boolean isPhone(String phone_number) {
		Pattern pattern = Pattern.compile("^1([\\d]{10})|(\\([0-9]+\\))?[0-9]{7,8}$");
		return pattern.matcher(phone_number).matches();
	}

	public static boolean isPhoneNumbers(String phonenumber) {
		// Needs three or more characters, each a digit, a space or one of the listed punctuation
		// marks; "(01) 234-5" passes, "12a" and "12" fail.
		boolean ret = false;
		if (!isNullOrEmpty(phonenumber) && phonenumber.length() >= 3) {
			ret = true;
			for (int i = 0; i < phonenumber.length(); i++) {
				char s = phonenumber.charAt(i);
				if (" 1234567890()-*#,.;\\/".indexOf(s) < 0) {
					ret = false;
					break;
				}
			}
		}
		return ret;
	}

	public static boolean isEmailOrPhoneNumbers(String input) {
		return isEmail(input) || isPhoneNumbers(input);
	}

	/**
	 * Any parse failure, including null or "1,000", returns the default instead of throwing.
	 */
	public static BigDecimal getBigDecimal(String value, BigDecimal defaultValue) {
		BigDecimal ret = defaultValue;
		try {
			ret = new BigDecimal(value);
		} catch (Exception e) {
		}
		return ret;
	}

	public static BigDecimal getBigDecimal(String value) {
		return getBigDecimal(value, BigDecimal.ZERO);
	}

	public static String format(String format, Object... args) {
		if (isNullOrEmpty(format)) {
			return "";
		}
		// turns "{0}", "{1}", ... placeholders into positional "%1$s", "%2$s", ...
		for (int i = 0; i < 20; i++) {
			String key = "{" + i + "}";
			String value = "%" + (i + 1) + "$s";
			format = format.replace(key, value);
		}
		return String.format(format, args);
	}

	public static String getRandomUUIDChars(int length) {
		UUID MessageId = UUID.randomUUID();
		String MessageIdString = MessageId.toString().replaceAll("-", "");
		// Without dashes a UUID has 32 hex characters, so longer requests are capped at 32.
		length = length > MessageIdString.length() ? MessageIdString.length() : length;
		return MessageIdString.substring(0, length);
	}

	/**
	 * Returns four strings: the input, the input with a line break before every opening bracket,
	 * the text before the first bracket and the text from it onward. Example: "EURUSD(Mini)" gives
	 * "EURUSD(Mini)", "EURUSD" + NewLine + "(Mini)", "EURUSD" and "(Mini)". Without both brackets,
	 * or with the bracket at index 0 or 1, the first three stay the input and the last stays
	 * empty.
	 */
	public static String[] getInstrumentFormatString(String instrumentDescription) {
		String retName = instrumentDescription;
		String retNameType1 = instrumentDescription;

		String retNameType2Part1 = instrumentDescription;
		String retNameType2Part2 = "";

		final String leftBrace = "(";
		final String rightBrace = ")";
		final String chsLeftBrace = "\uff08";
		final String chsRightBrace = "\uff09";

		if (!isNullOrEmpty(instrumentDescription)) {
			// ASCII brackets win; the full-width pair is checked only when the ASCII test fails.
			if (instrumentDescription.contains(leftBrace) && instrumentDescription.contains(rightBrace) && instrumentDescription.indexOf(leftBrace) > 1) {
				retNameType2Part1 = instrumentDescription.substring(0, instrumentDescription.indexOf(leftBrace));
				retNameType2Part2 = instrumentDescription.substring(instrumentDescription.indexOf(leftBrace));

				retNameType1 = instrumentDescription.replace(leftBrace, NewLine + leftBrace);
			}
			else if (instrumentDescription.contains(chsLeftBrace) && instrumentDescription.contains(chsRightBrace) && instrumentDescription.indexOf(chsLeftBrace) > 1) {
				retNameType2Part1 = instrumentDescription.substring(0, instrumentDescription.indexOf(chsLeftBrace));
				retNameType2Part2 = instrumentDescription.substring(instrumentDescription.indexOf(chsLeftBrace));

				retNameType1 = instrumentDescription.replace(chsLeftBrace, NewLine + chsLeftBrace);
			}
		}

		Log.d("getInstrumentFormatString", "retNameType2Part1 = " + retNameType2Part1 + " retNameType2Part2 = " + retNameType2Part2);

		String[] ret = { retName, retNameType1, retNameType2Part1, retNameType2Part2 };
		return ret;
	}

	public static byte[] hexStrToByteArray(String s) throws ParseException {
		s = s.replace(" ", "");
		// Spaces are removed first, so "0A FF" is read as "0AFF" and gives {0x0A, (byte) 0xFF}; an
		// odd count throws with the stripped length as the offset.
		if (s.length() % 2 != 0) {
			throw new ParseException("Length not right.", s.length());
		}
		byte[] buffer = new byte[s.length() / 2];
		for (int i = 0; i < buffer.length; i++) {
			buffer[i] = (byte) Integer.valueOf(s.substring(i * 2, i * 2 + 2), 16).intValue();
		}
		return buffer;
	}

	public static String convertStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();

		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				// Every line gets "\n", so CRLF input comes back with LF endings and non-empty
				// text always ends with a newline.
				sb.append((line + "\n"));
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				// The stream is closed here even after a read error.
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return sb.toString();
	}

	public static byte[] decodeBase64(byte[] bytes) {
		// NO_PADDING and NO_WRAP apply to all three methods, so encodeBase64 output has no
		// trailing "=" and no line breaks.
		return Base64.decode(bytes, Base64.NO_PADDING | Base64.NO_WRAP);
	}

	public static byte[] decodeBase64(String srcBase64Str) {
		return Base64.decode(srcBase64Str, Base64.NO_PADDING | Base64.NO_WRAP);
	}

	public static String encodeBase64(byte[] bytes) {
		return Base64.encodeToString(bytes, Base64.NO_PADDING | Base64.NO_WRAP);
	}
}
