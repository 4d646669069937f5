/*
 * TextWatcher that keeps a BigDecimal copy of an EditText's numeric text, clamps it to a min and
 * max range and rounds it to a set number of decimal places. Only afterTextChanged does any work,
 * and getValue returns its latest result.
 */
package com.zenviro.trader.widget;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.math.BigDecimal;

public class MyNumInputTextWatcher implements TextWatcher {
	private final EditText mEditText;
	private final BigDecimal mMinShow; // 最小值
	private final BigDecimal mMaxShow; // 最大值
	private BigDecimal mValue;         // 当前获取到的值
	private int mDecimalDigits = 0;
	
	public MyNumInputTextWatcher(EditText editText, BigDecimal value, BigDecimal minShow, BigDecimal maxShow){
		mEditText = editText;
		mValue = value;
		mMinShow = minShow;
		mMaxShow = maxShow;
	}
	
	/**
	 * All bounds are zero, so no clamping happens, and the value is rounded to a whole number
	 * until setDecimalDigits changes that.
	 */
	public MyNumInputTextWatcher(EditText editText){
		this(editText, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO);
	}
	
	public BigDecimal getValue(){
		return mValue;
	}
	public void setDecimalDigits(int digits){
		mDecimalDigits = digits;
	}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {
		// Empty text or a lone point counts as 0. Any other text must parse as a decimal, or the
		// BigDecimal constructor throws NumberFormatException.
		String temp = s.toString();
		if(temp == null || temp.equals(".") || temp.length() == 0)
			temp = "0";
		BigDecimal tempLot = new BigDecimal(temp);
		// Range checks apply only when max exceeds min. Example with min 1, max 100 and two
		// digits: typing 150 rewrites the field to 100 and moves the cursor to its end. Typing
		// 12.345 stores 12.35 while the text stays as typed. A clamped value is stored as the
		// bound itself, without rounding.
		if(mMaxShow.compareTo(mMinShow) > 0) {
			if(tempLot.compareTo(mMinShow) < 0) {
				mValue = mMinShow;
				String tempValue = mValue.toString();
				if (tempValue != null && tempValue.length() > 0) {
					mEditText.setText(tempValue);
					mEditText.setSelection(tempValue.length());
				}
			} else if(tempLot.compareTo(mMaxShow) > 0) {
				mValue = mMaxShow;
				String tempValue = mValue.toString();
				if (tempValue != null && tempValue.length() > 0) {
					mEditText.setText(tempValue);
					mEditText.setSelection(tempValue.length());
				}
			}else{
				tempLot = tempLot.setScale(mDecimalDigits, BigDecimal.ROUND_HALF_UP);
				mValue = tempLot;
			}
		}else{
			tempLot = tempLot.setScale(mDecimalDigits, BigDecimal.ROUND_HALF_UP);
			mValue = tempLot;
		}
	}
}
