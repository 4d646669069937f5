/*
 * TextView that reads its viewStyle attribute and applies it through ViewHelper.setTextView, at
 * construction and again whenever setMyStyle changes it.
 */
package com.zenviro.trader.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.zenviro.trader.R;
import com.zenviro.trader.style.ViewHelper;

public class MyTextView extends TextView {
	private int mStyle = 0;

	public MyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (attrs != null) {
			TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.myView, 0, 0);
			// Becomes -1 when the attribute is missing; without attributes it stays 0.
			mStyle = typedArray.getInt(R.styleable.myView_viewStyle, -1);
			typedArray.recycle();
		}
		
		InitStyle();
	}
	public void InitStyle() {
		ViewHelper.setTextView(MyTextView.this, mStyle);
	}
	
	public void setMyStyle(int style) {
		mStyle = style;
		InitStyle();
	}
	
	@Override
	public void invalidate() {
		super.invalidate();
	}
}
