/*
 * Check box that can be tied to a separate TextView acting as its label. Once linked, tapping the
 * label toggles the box. Checked state is mirrored as the label's selected state, and enabled
 * state is copied to the label. Styling goes through ViewHelper.setCheckTextBox, which is applied
 * to the linked label when there is one and to the box itself otherwise.
 */
package com.zenviro.trader.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zenviro.trader.R;
import com.zenviro.trader.style.ViewHelper;

/**
 * 自定义组合控件：带选择的输入框
 * <CheckBox/>
 * <br/>setChecked(boolean)
 * <br/>isChecked()
 * <br/>toggle()
 * <TextView/>
 * <br/>setText(String)
 * <br/>getText().toString()
 * <br/>setSelected(boolean)
 * <br/>setOnClickListener(OnClickListener listener)
 *
 */
public class MyCheckTextBox extends CheckBox {
	public static final int NORMAL = 0;
	public static final int DEF    = 1;
	public static final int OTHER  = 2;
	public static final int STYLE3  = 3;
	public static final int STYLE4  = 4;
	/**
	 * Taken from the viewStyle attribute; it is -1 when the attribute is missing.
	 */
	private int mStyle = NORMAL;
	/**
	 * Optional external label; while this is null, the overrides below only affect the box.
	 */
	private TextView mRelationTextView = null;
	
	/** 通过Layout布局中实例化 */
	public MyCheckTextBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (attrs != null) {
			TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.myView, 0, 0);
			mStyle = a.getInt(R.styleable.myView_viewStyle, -1);
			a.recycle();
		}
	}
	/**
	 * Unlike MyCheckBox, the constructor does not style the view, so callers must call this (or
	 * setRelationTextView) for the style to take effect.
	 */
	public void InitStyle() {
		if (mRelationTextView == null) {
			ViewHelper.setCheckTextBox(this,this, mStyle);
		}  else {
			ViewHelper.setCheckTextBox(this,mRelationTextView, mStyle);
		}
	}
	/** 获取关联的TextView **/
	public TextView getRelationTextView() {
		return mRelationTextView;
	}
	
	/**
	 * 设置关联的文本框控件
	 * @param relationTextView
	 */
	public void setRelationTextView(TextView relationTextView) {
		// Replaces any earlier link, but it does not clear the click listener set on a previously
		// linked label. Passing null only unlinks.
		this.mRelationTextView = relationTextView;
		if (mRelationTextView != null) {
			//监听选中事件
			this.mRelationTextView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// toggle routes through setChecked, so the label's selected state follows the
					// new value.
					toggle();
				}
			});
			// 关联文本框样式
			ViewHelper.setCheckTextBox(this,this.mRelationTextView, mStyle);
			
		}
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		if (mRelationTextView != null) {
			mRelationTextView.setEnabled(enabled);
		}
	}
	
	@Override
	public void setChecked(boolean checked) {
		// Keeps the label's selected state equal to the checked state, so selector drawables on
		// the label can render it.
		super.setChecked(checked);
		if (mRelationTextView != null) {
			mRelationTextView.setSelected(checked);
		}
	}
}
