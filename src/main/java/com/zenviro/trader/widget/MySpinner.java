package com.zenviro.trader.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

import com.zenviro.trader.style.ViewHelper;

/**
 * Spinner styled once in the constructor through ViewHelper with style 0.
 */
public class MySpinner extends Spinner {

	public MySpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		ViewHelper.setSpinner(MySpinner.this, 0);
	}
}
