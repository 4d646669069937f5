package com.zenviro.trader.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ToggleButton;

import com.zenviro.trader.R;
import com.zenviro.trader.style.ViewHelper;

public class MyToggleButton extends ToggleButton {
	private int mStyle = 0;
	
	public MyToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	
		if (attrs != null) {
			TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.myView,
					0, 0);

			// Gives -1 when the attribute is absent; with no attrs at all, mStyle stays 0.
			mStyle = a.getInt(R.styleable.myView_viewStyle, -1);
			a.recycle();
		}
		 
		initStyle();
	}
 
	private void initStyle() {
		// Styling errors are printed and swallowed, so building the button still succeeds.
		try {
			ViewHelper.setToggleButton(this,mStyle);
		} catch (Exception e) {
			e.printStackTrace();
		}
 
	}
}
