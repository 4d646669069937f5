/*
 * EditText that applies ViewHelper.setEditText styling with style 0 when built from XML. It also
 * holds an optional IInputCheck that reports whether the input is invalid and which text color to
 * use.
 */
package com.zenviro.trader.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.zenviro.trader.style.ViewHelper;

public class MyEditText extends EditText {
	
	/**
	 * 用户可以自定义EditText中输入的字符是否不合法
	 *
	 */
	public interface IInputCheck {
		public boolean isInvalid(String inputValue); // 输入值是否不合法
		public int getColor(boolean isInvalid); //不合法时的字体颜色
	}

	public IInputCheck mIInputCheck;
	
	public MyEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		ViewHelper.setEditText(MyEditText.this, 0);
	}
}
