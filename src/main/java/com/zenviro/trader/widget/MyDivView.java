package com.zenviro.trader.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import com.zenviro.trader.R;
import com.zenviro.trader.style.ViewHelper;

/**
 * Divider coloured through ViewHelper; without a viewStyle attribute it takes the list divider
 * colour (DEF).
 */
public class MyDivView extends View {

	public MyDivView(Context context, AttributeSet attrs) {
		super(context, attrs);
		int style = ViewHelper.DEF;
		if (attrs != null) {
			TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.myView, 0, 0);
			style = typedArray.getInt(R.styleable.myView_viewStyle, ViewHelper.DEF);
			typedArray.recycle();
		}
		ViewHelper.setMyDivView(MyDivView.this, style);
	}
}
