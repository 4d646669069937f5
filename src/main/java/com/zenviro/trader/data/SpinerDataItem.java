package com.zenviro.trader.data;

/**
 * A spinner entry: the text shown and the object it stands for.
 */
public class SpinerDataItem {
	private String mText;
	private Object mBindObject;

	public SpinerDataItem(String text, Object bindObject) {
		mText = text;
		mBindObject = bindObject;
	}

	public String getText() {
		return mText;
	}

	public Object getBindObject() {
		return mBindObject;
	}
}
