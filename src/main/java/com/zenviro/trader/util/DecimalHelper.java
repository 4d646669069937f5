/*
 * Rounds and formats BigDecimal values for display, rounding HALF_UP through the private setScale.
 * The format methods add thousands grouping and a fixed decimal count. trimFormat drops trailing
 * zeros using the significant scale from getAbsDecimal. trySetScale rescales exactly or falls back
 * to truncating at that scale. getAccountCurrencyValueShow chooses the decimal count from the
 * account's currencies and passes the value to format.
 */
package com.zenviro.trader.util;

import android.util.Log;

import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.message.Account;
import com.zenviro.trader.message.Currency;
import com.zenviro.trader.message.Instrument;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

public class DecimalHelper {
	public static final BigDecimal ZERO = new BigDecimal(0);
	/**
	 * Supplies the pattern's zero digits, so a decimal count above 10 cannot be served from it.
	 */
	public static final String ZEROSTRING = "0000000000";
	
	
	public static String format(BigDecimal src){
		String ret = "";
		if(src != null){
			// Zero of any scale prints as a bare "0"; null prints as an empty string.
			if(src.compareTo(BigDecimal.ZERO) == 0){
				ret = "0";
			} else {
				BigDecimal b = setScale(src, 2);
				
				// 1234.567 rounds to 1234.57 and prints as "1,234.57"; the separators follow the
				// default locale.
				DecimalFormat df = new DecimalFormat("#,##0.00");
				ret = df.format(b);
				if (ret.charAt(0) == '.') {
					ret = "0" + ret;
				}
			}
		}
		return ret;
	}
	
	public static String format(BigDecimal src, int decimal){
		String ret = "";
		if(src != null){
			if(src.compareTo(BigDecimal.ZERO) == 0){
				ret = "0";
			} else {
				BigDecimal b = setScale(src, decimal);
				
				String tmp = "#,##0";
				if(decimal > 0){
					tmp += "."+ZEROSTRING.substring(0, decimal);
				}
				DecimalFormat df = new DecimalFormat(tmp);
				
				ret = df.format(b);
			}
		}
		return ret;
	}

	/**
	 * Long fractions round twice, first to decimal+4 digits: with decimal 2, 1.0049999 becomes
	 * 1.005000 and then 1.01.
	 */
	private static BigDecimal setScale(BigDecimal srcValue, int decimal) {
		BigDecimal b = srcValue;
		// pre-round long scales first, then round to the wanted scale
		if(srcValue.scale()>decimal+4){
			b = srcValue.setScale(decimal+4, RoundingMode.HALF_UP);
		}
		b = b.setScale(decimal, RoundingMode.HALF_UP);
		return b;
	}

	public static BigDecimal round(BigDecimal srcValue, int roundDecimal) {
		BigDecimal useSrcValue = null;
		if(srcValue != null){
			if (srcValue.compareTo(BigDecimal.ZERO) == 0) {
				useSrcValue = BigDecimal.ZERO;
			} else {
				useSrcValue = setScale(srcValue, roundDecimal);
			}
		}
		return useSrcValue;
	}

	public static BigDecimal trySetScale(BigDecimal srcValue, int decimal) {
		return trySetScale(srcValue, decimal, true);
	}

	/**
	 * setScale without a rounding mode throws when nonzero digits would be lost, as with 1.234 to
	 * scale 2. With setDecimalByStock the value is instead cut to its own significant scale,
	 * giving 1.234; without it the input comes back unchanged.
	 */
	public static BigDecimal trySetScale(BigDecimal srcValue, int decimal, boolean setDecimalByStock) {
		Log.d("SetLotScale", "src=" + srcValue + ",decimal=" + decimal + ",setMinScale=" + setDecimalByStock);
		BigDecimal dst = srcValue;
		try {
			dst = srcValue.setScale(decimal);
		} catch (ArithmeticException e) {
			Log.e("SetLotScale", "trySetScale()", e);
			e.printStackTrace();
			if (setDecimalByStock == true) {
				int key = getAbsDecimal(srcValue);
				dst = srcValue.setScale(key, RoundingMode.DOWN);
			}
		}
		return dst;
	}

	/**
	 * 
	 * @description : get the src BigDecimal's decimal without trailing zeros, e.g (1.50) obtains 1
	 */
	public static int getAbsDecimal(BigDecimal srcValue) {
		// Reads the toString text: "2.00" trims to "2" with scale 0, and text without a '.' gives
		// 0.
		int key = 0;
		String srcString = srcValue.toString();
		int index = srcString.length() - 1;
		if (srcString.contains(".") == true) {
			while (index > 0) {
				if (srcString.charAt(index) == '0') {
					index--;
				} else {
					break;
				}
			}
			// Leaving index on the '.' drops the point too; otherwise index++ keeps the last
			// nonzero digit.
			if (index > 0 && srcString.charAt(index) == '.') {

			}
			else {
				index++;
			}
			String dstString = srcString.substring(0, index);
			BigDecimal dst = new BigDecimal(dstString);
			Log.d("BOORDER",
					"src = " + srcValue.toString() + " dstString = " + dstString + " dst = " + dst + "scale = " + dst.scale());
			key = dst.scale();
		}
		return key;
	}

	/**
	 * 
	 * @description e.g 1.10 obtains 1.1
	 */
	public static String trimFormat(BigDecimal srcValue) {
		// Stays null if anything below throws.
		String str = null;
		try {
			if (srcValue != null) {
				if (srcValue.compareTo(BigDecimal.ZERO) == 0) {
					str = "0";
				} else {
					int decimal = getAbsDecimal(srcValue);
					BigDecimal b = setScale(srcValue, decimal);
					str = b.toString();
				}
			} else {
				str = "";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return str;
	}

	public static BigDecimal string2Decimal(String priceStr, BigDecimal defaultPrice) {
		BigDecimal price = defaultPrice;
		try {
			// Null or unparseable text leaves defaultPrice as the result.
			price = new BigDecimal(priceStr);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return price;
	}

	public static String getAccountCurrencyValueShow(BigDecimal val, Account account, Instrument inst) {
		if (account == null) {
			account = TraderApplication.getTrader().getAccount();
		}
		Currency currency = account.getCurrency(inst.getCurrencyId());
		// Multi-currency accounts use the instrument currency's decimals, others the account
		// currency's.
		return account.getIsMultiCurrency() ? DecimalHelper.format(val, currency.getDecimals()) : DecimalHelper.format(val, account.getCurrency()
				.getDecimals());
	}
	
	
}
