/*
 * ListView that reads its viewStyle attribute (-1 when absent) and passes it to
 * ViewHelper.setListView during construction.
 */
package com.zenviro.trader.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ListView;

import com.zenviro.trader.R;
import com.zenviro.trader.style.ViewHelper;

public class MyListView extends ListView {
	private int mStyle = -1;

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);

		try {
			if(attrs != null) {
				TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.myView, 0, 0);
				mStyle = typedArray.getInt(R.styleable.myView_viewStyle, -1);
				typedArray.recycle();
			}
			initStyle();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	private void initStyle() {
		ViewHelper.setListView(MyListView.this, mStyle);
	}
}
