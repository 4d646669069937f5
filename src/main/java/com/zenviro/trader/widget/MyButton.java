/*
 * Button that reads a viewStyle integer from its XML attributes, forces single-line text cut off
 * at the end, and passes the style to ViewHelper.setButton.
 */
package com.zenviro.trader.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.Button;

import com.zenviro.trader.R;
import com.zenviro.trader.style.ViewHelper;

public class MyButton extends Button {

	private int mStyle = 0;

	public MyButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		if(attrs != null) {
			TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.myView, 0, 0);
			// Becomes -1 when the attribute is absent; with no attrs the field stays 0.
			this.mStyle = typedArray.getInt(R.styleable.myView_viewStyle, -1);
			typedArray.recycle();
		}

		this.initStyle();
	}

	private void initStyle() {
		try {
			this.setSingleLine(true);
			this.setEllipsize(TextUtils.TruncateAt.END);
			ViewHelper.setButton(this, this.mStyle);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
}
