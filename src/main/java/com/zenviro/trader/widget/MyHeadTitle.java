/*
 * FrameLayout header bar that themes its background and the text color of its title, back button,
 * right button and overflow text from MyTheme. The constructor reads the viewStyle attribute and
 * sets the background. It uses the OTHER drawable only when the app is not in the default style
 * and this view's style is OTHER. onFinishInflate then applies the head text color again once the
 * XML children exist.
 */
package com.zenviro.trader.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderSetting;
import com.zenviro.trader.style.MyTheme;
import com.zenviro.trader.style.ViewHelper;

public class MyHeadTitle extends FrameLayout {
	/**
	 * Values of the viewStyle attribute; only OTHER is compared in this class.
	 */
	public static final int NORMAL = 0;
	public static final int DEF = 1;
	public static final int OTHER = 2;
	public static final int STYLE3 = 3;
	public static final int STYLE4 = 4;

	/**
	 * Stays -1 when the attribute is absent or no attributes were given.
	 */
	private int mStyle = -1;

	public MyHeadTitle(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}
	
	public MyHeadTitle(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	private void init(AttributeSet attrs) {
		try {
			if (attrs != null) {
				TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.myView, 0, 0);
				mStyle = typedArray.getInt(R.styleable.myView_viewStyle, -1);
				typedArray.recycle();
			}
			
			// The default style always uses the normal head background, whatever mStyle holds.
			if (TraderSetting.IsDefaultStyle()) {
				ViewHelper.setViewBgDrawable(this, MyTheme.getHeadBgDrawable());
				TextView v1 = (TextView) findViewById(R.id.text_title);
				int color = MyTheme.getHeadTextColor();
				ViewHelper.setViewTextColor(v1, color);
				ViewHelper.setViewTextColor(findViewById(R.id.button_headback), color);
				ViewHelper.setViewTextColor(findViewById(R.id.button_right), color);
				
				TextView v2 = (TextView) findViewById(R.id.text_moreoverflow);
				ViewHelper.setViewTextColor(v2, color);
			} else {
				if(mStyle == OTHER) {
					ViewHelper.setViewBgDrawable(this, MyTheme.getHeadTitleDrawable(OTHER));
				} else {
					ViewHelper.setViewBgDrawable(this, MyTheme.getHeadBgDrawable());
				}
				
				TextView v1 = (TextView) findViewById(R.id.text_title);
				int color = MyTheme.getHeadTextColor();
				ViewHelper.setViewTextColor(v1, color);
				ViewHelper.setViewTextColor(findViewById(R.id.button_headback), color);
				ViewHelper.setViewTextColor(findViewById(R.id.button_right), color);
				
				ViewHelper.setViewTextColor(findViewById(R.id.text_moreoverflow), color);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Children declared in XML are added after the constructor, so the lookups in init can find
	 * nothing. This pass colors them once they are in place.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		try {
			int color = MyTheme.getHeadTextColor();
			ViewHelper.setViewTextColor(findViewById(R.id.text_title), color);
			ViewHelper.setViewTextColor(findViewById(R.id.button_headback), color);
			ViewHelper.setViewTextColor(findViewById(R.id.button_right), color);
			ViewHelper.setViewTextColor(findViewById(R.id.text_moreoverflow), color);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
