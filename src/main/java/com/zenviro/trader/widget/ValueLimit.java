/*
 * Holds the bounds, step and current value of a numeric input as BigDecimal, plus the digit counts
 * used to show it. The constructors take the integer display length from the maximum's integer
 * part and the decimal count from the current value's scale. setDecimalLen rescales the current
 * value, minimum and maximum together. setDefaultValue accepts only values within the bounds, and
 * getEffectiveStepValue snaps a value to the nearest multiple of the step.
 */
package com.zenviro.trader.widget;

import com.zenviro.trader.util.DecimalHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class ValueLimit 
{
	public BigDecimal setValue;			// 設定值
	public BigDecimal maxDecimalValue;		//上限值
	public BigDecimal minDecimalValue;			//下限值
	public BigDecimal stepDecimalValue;			// 間隔值
	
	private int integerLen;		// 整數顯示长度
	private int decimalDigitsLen;	//小數位數

	/***
	 * @return the setValue
	 */
	public BigDecimal getSetValue() {
		return setValue;
	}

	/**
	 * @return the maxDecimalValue
	 */
	public BigDecimal getMaxDecimalValue() {
		return maxDecimalValue;
	}

	/**
	 * @return the minDecimalValue
	 */
	public BigDecimal getMinDecimalValue() {
		return minDecimalValue;
	}
	
	public int getShowInterLen()
	{
		return integerLen;
	}
	
	
	public int getShowDecimalLen()
	{
		return this.decimalDigitsLen;
	}
	
	public void setDecimalLen(int in_length)
	{
		decimalDigitsLen = in_length;
		
		try
		{
			if( minDecimalValue == null)
				minDecimalValue = new BigDecimal( 0 );
			if( setValue == null)
				setValue = minDecimalValue;
			// The current value truncates and the minimum rounds away from zero; with 2 digits, a
			// minimum of 0.123 becomes 0.13.
			setValue = setValue.setScale( in_length, RoundingMode.DOWN);
			minDecimalValue = minDecimalValue.setScale( in_length, RoundingMode.UP);
			maxDecimalValue = DecimalHelper.trySetScale(maxDecimalValue, in_length);
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}
	
	public ValueLimit( BigDecimal in_setDecimalvalue, BigDecimal in_maxvalue )
	{
		this.setValue = in_setDecimalvalue;
		this.maxDecimalValue = in_maxvalue;
		this.minDecimalValue = BigDecimal.ZERO;
		// Example: a max of 1234.5 has intValue 1234, so integerLen is 4.
		integerLen = Integer.toString(this.maxDecimalValue.intValue()).length();
		decimalDigitsLen = this.setValue.scale();
	}
	
	public ValueLimit( BigDecimal in_setDecimalvalue, BigDecimal in_maxvalue, BigDecimal in_minvalue, BigDecimal in_stepvalue  )
	{
		this.setValue = in_setDecimalvalue;
		this.maxDecimalValue = in_maxvalue;
		this.stepDecimalValue = in_stepvalue;
		this.minDecimalValue = in_minvalue;
		integerLen = Integer.toString(this.maxDecimalValue.intValue()).length();
		decimalDigitsLen = this.setValue.scale();
	}
	
	/**
	* 
	* 功能描述 : 設定預設值 
	* 
	* @param defaultvalue 預設值
	 */
	public void setDefaultValue( BigDecimal defaultvalue )
	{
		// 下放指定內定值
		if( defaultvalue != null)
		{
			// Both bounds are inclusive; a value outside them leaves setValue unchanged.
			if( this.maxDecimalValue.compareTo( defaultvalue ) >= 0 &&
					this.minDecimalValue.compareTo( defaultvalue ) <= 0	)
			{
				setValue = defaultvalue.setScale( this.getShowDecimalLen(), BigDecimal.ROUND_DOWN);
			}
			
		}
	}
	
	/**
	* 
	* 功能描述 : 取得實際間隔值 
	* 
	* @param nowvalueDecimal 現在的值之BigDecimal 
	 */
	public BigDecimal getEffectiveStepValue( BigDecimal nowvalueDecimal )
	{
		BigDecimal valueDecimal = nowvalueDecimal;
		
		//防呆
		if( 	valueDecimal == null ||			//現值為 null
				this.stepDecimalValue == null ||		//間隔值為 null
				valueDecimal.compareTo( this.minDecimalValue ) <= 0 ||	//現值為 小於等於 最小值
				valueDecimal.compareTo( this.maxDecimalValue ) >= 0 ||	//現值為 大於等於 最大值
				this.stepDecimalValue.compareTo( BigDecimal.ZERO ) <= 0  )		//間隔值為 等於或小於0
			return valueDecimal;

		// 取得間隔
		BigDecimal tempValue = this.stepDecimalValue.multiply( valueDecimal.divide( this.stepDecimalValue, 0 , BigDecimal.ROUND_HALF_UP));

		// Example: step 0.25 and value 1.3 give 1.3 / 0.25 = 5.2, which rounds to 5, so the result
		// is 1.25. The clamp keeps a rounded result within the bounds.
		if( tempValue.compareTo( this.maxDecimalValue) > 0)
			tempValue = this.maxDecimalValue;
		else if( tempValue.compareTo( this.minDecimalValue) < 0)
			tempValue = this.minDecimalValue;
		
		// Truncates to the display digits; 1.25 with 1 digit becomes 1.2.
		valueDecimal = tempValue.setScale( this.decimalDigitsLen, BigDecimal.ROUND_DOWN);
		
		return valueDecimal;
	}

	/**
	* 
	* 功能描述 : 取得總步距
	 */
	public int getastNumeralStep()
	{
		int intReturn = 1;
		
		try
		{
			// Counts the step in units of the last shown digit: step 0.05 with 2 digits gives 0.05
			// × 100 = 5. Any exception, such as one from a null step, leaves the result at 1.
			BigDecimal temp = new BigDecimal( Math.pow(10, this.decimalDigitsLen));
			temp = this.stepDecimalValue.multiply(temp);
		
			intReturn = temp.intValue();
		}
		catch(  Exception e )
		{
			e.printStackTrace();
		}
		
		return intReturn;
	}
}
