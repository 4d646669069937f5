/*
 * Holds the settings for a number-entry prompt: its title as a resource id or plain text, whether
 * clearing is allowed, a value limit, and the callback that receives the confirmed BigDecimal.
 */
package com.zenviro.trader.data;

import com.zenviro.trader.widget.ValueLimit;

import java.math.BigDecimal;

public class NumberInputData {

	public interface OnBtnClickListener{
		public void onBtnOkClick(BigDecimal value);
	}

	private boolean isUsed = false;
	private int resTitleId = -1;
	private String mTitle = null;
	private boolean isClearEnable = true;
	private OnBtnClickListener onListener;
	private ValueLimit valueLimit;

	/**
	 * Returns the resource id as an Integer when it is positive, otherwise the string title, which
	 * may be null. Example: after setTitle(0) and setTitle("Qty"), the result is "Qty".
	 */
	public Object getTitle(){
		return resTitleId>0?resTitleId:mTitle;
	}
	public NumberInputData(){
		isUsed = false;
		resTitleId = -1;
		mTitle = null;
		isClearEnable = true;
	}
	public void setTitle(int resID){
		this.resTitleId = resID;
	}
	public void setTitle(String title){
		this.mTitle = title;
	}
	public boolean isUsed() {
		return isUsed;
	}
	public void setUsed(boolean isUsed){
		this.isUsed = isUsed;
	}
	public boolean isClearEnable() {
		return isClearEnable;
	}
	public void setClearEnable(boolean isClearEnable) {
		this.isClearEnable = isClearEnable;
	}
	public OnBtnClickListener getOnListener() {
		return onListener;
	}
	public void setOnListener(OnBtnClickListener onListener) {
		this.onListener = onListener;
	}
	public ValueLimit getValueLimit() {
		return valueLimit;
	}
	public void setValueLimit(ValueLimit valueLimit) {
		this.valueLimit = valueLimit;
	}

}
