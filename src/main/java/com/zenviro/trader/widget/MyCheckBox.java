/*
 * Check box whose look comes from a numeric style code. The code is read from the myView viewStyle
 * XML attribute and applied through ViewHelper.setCheckBox at construction. InitStyle can apply it
 * again later. Each constructor logs its call before initialising.
 */
package com.zenviro.trader.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderLog;
import com.zenviro.trader.style.ViewHelper;

public class MyCheckBox extends CheckBox {
	private static final String	TAG		= "MyCheckBox";
	/**
	 * Style codes that are passed to ViewHelper.setCheckBox.
	 */
	public static final int	NORMAL	= 0;
	public static final int	DEF		= 1;
	public static final int	OTHER	= 2;
	public static final int	STYLE3	= 3;
	public static final int	STYLE4	= 4;
	/**
	 * Stays NORMAL when built from code with no attributes.
	 */
	private int	            mStyle	= NORMAL;

	/**
	 * 通过Activitiy初始化
	 * 
	 * @param context
	 *            Context
	 */
	public MyCheckBox(Context context) {
		super(context);
		TraderLog.d(TAG, "MyCheckBox(Context context)");
		initView(null);
	}

	/**
	 * 通过Layout布局中实例化
	 * 
	 * @param context
	 *            Context
	 * @param attrs
	 *            AttributeSet
	 */
	public MyCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		TraderLog.d(TAG, "MyCheckBox(Context context, AttributeSet attrs)");
		initView(attrs);

	}

	public MyCheckBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TraderLog.d(TAG, "MyCheckBox(Context context, AttributeSet attrs, int defStyle)");
		initView(attrs);

	}

	private void initView(AttributeSet attrs) {
		try {
			TraderLog.d(TAG, "initView(AttributeSet attrs)");
			if (attrs != null) {
				TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.myView, 0, 0);
				// Becomes -1 when the attribute is absent from the XML, not NORMAL, so ViewHelper
				// receives -1 in that case.
				mStyle = a.getInt(R.styleable.myView_viewStyle, -1);
				a.recycle();
			}
			ViewHelper.setCheckBox(this, mStyle);
			TraderLog.d(TAG, "initView mStyle = " + mStyle);
		} catch (Exception ex) {
			TraderLog.e(TAG, "initView(AttributeSet attrs) Error:", ex);
		}
	}

	/**
	 * Reapplies the stored style code, for example after the theme has changed.
	 */
	public void InitStyle() {
		ViewHelper.setCheckBox(this, mStyle);
	}

	@Override
	public void invalidate() {
		super.invalidate();
	}
}
