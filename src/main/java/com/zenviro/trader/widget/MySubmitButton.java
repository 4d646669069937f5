/*
 * RelativeLayout used as a submit button, with left, center and right text views themed by
 * MyTheme. initWidget sets the background and text color and caches the three views. The setters
 * use those cached fields, so initWidget or the matching getter must run first.
 */
package com.zenviro.trader.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenviro.trader.R;
import com.zenviro.trader.style.MyTheme;
import com.zenviro.trader.style.ViewHelper;

public class MySubmitButton  extends RelativeLayout  {
	private int mStyle = 0;
	
	public MySubmitButton(Context context) {
		super(context);
	}

	public MySubmitButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		if (attrs != null) {
			TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.myView, 0, 0);
			// Becomes -1 when the attribute is missing. The one-argument constructor leaves it at
			// 0.
			mStyle = typedArray.getInt(R.styleable.myView_viewStyle, -1);
			typedArray.recycle();
		}
	}
	
	/**
	 * Looks the children up by id, so it must run after they exist.
	 */
	public void initWidget() {
		final int color = MyTheme.getSubmitBtnTextColor();
		ViewHelper.setViewBgDrawable(this, MyTheme.getSubmitBtnDrawable());
		mTextLeft = ((TextView)findViewById(R.id.detailButton_text1));
		mTextCenter = ((TextView)findViewById(R.id.detailButton_text2));
		mTextRight = ((TextView)findViewById(R.id.detailButton_text3));
		mTextLeft.setTextColor(color);
		mTextCenter.setTextColor(color);
		mTextRight.setTextColor(color);
	}
	
	public void setView(boolean isDQ) {

	}

	private TextView mTextLeft;
	public void setLeftText(CharSequence text) {
		mTextLeft.setText(text);
	}
	public TextView getLeftText() {
		// Looks the view up on first use, so the getter works even before initWidget.
		if (mTextLeft == null) {
			mTextLeft = ((TextView)findViewById(R.id.detailButton_text1));
		}
		return mTextLeft;
	}

	private TextView mTextCenter;
	public void setCenterText(CharSequence text) {
		mTextCenter.setText(text);
	}
	public TextView getCenterText() {
		if (mTextCenter == null) {
			mTextCenter = ((TextView)findViewById(R.id.detailButton_text2));
		}
		return mTextCenter;
	}

	private TextView mTextRight;
	public void setRightText(CharSequence text) {
		mTextRight.setText(text);
	}
	public TextView getRightText() {
		if (mTextRight == null) {
			mTextRight = ((TextView)findViewById(R.id.detailButton_text3));
		}
		return mTextRight;
	}

}
