package com.zenviro.trader.third.simonvt;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Number picker handing on to the platform's android.widget.NumberPicker, plus a step: with step 2
 * and values 0 to 8 it offers 0, 2, 4, 6, 8. The platform picker holds the step index; values
 * given and returned here are the real ones.
 */
public class NumberPicker extends LinearLayout {

	public interface OnValueChangeListener {
		void onValueChange(NumberPicker picker, int oldVal, int newVal);
	}

	private final android.widget.NumberPicker mPicker;
	private int mMinValue = 0;
	private int mMaxValue = 0;
	private int mStep = 1;

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPicker = new android.widget.NumberPicker(context);
		addView(mPicker, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		updateRange(0);
	}

	public void setMinValue(int minValue) {
		int value = getValue();
		mMinValue = minValue;
		updateRange(value);
	}

	public void setMaxValue(int maxValue) {
		int value = getValue();
		mMaxValue = maxValue;
		updateRange(value);
	}

	public int getMaxValue() {
		return mMaxValue;
	}

	public void setStepValue(int step) {
		int value = getValue();
		mStep = step;
		updateRange(value);
	}

	/**
	 * A value between steps goes to the step below it.
	 */
	public void setValue(int value) {
		mPicker.setValue((value - mMinValue) / mStep);
	}

	public int getValue() {
		return mMinValue + mPicker.getValue() * mStep;
	}

	public void setOnValueChangedListener(final OnValueChangeListener listener) {
		mPicker.setOnValueChangedListener(listener == null ? null : new android.widget.NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(android.widget.NumberPicker picker, int oldVal, int newVal) {
				listener.onValueChange(NumberPicker.this, mMinValue + oldVal * mStep, mMinValue + newVal * mStep);
			}
		});
	}

	/**
	 * value, read before the range changed, is kept as near as the new range allows.
	 */
	private void updateRange(int value) {
		int count = Math.max(mMaxValue - mMinValue, 0) / mStep + 1;
		String[] labels = new String[count];
		for (int i = 0; i < count; i++) {
			labels[i] = String.valueOf(mMinValue + i * mStep);
		}
		// The old labels must go before the range shrinks below their count.
		mPicker.setDisplayedValues(null);
		mPicker.setMinValue(0);
		mPicker.setMaxValue(count - 1);
		mPicker.setDisplayedValues(labels);
		setValue(Math.min(Math.max(mMinValue, value), mMaxValue));
	}
}
