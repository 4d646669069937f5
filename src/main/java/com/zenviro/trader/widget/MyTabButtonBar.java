/*
 * LinearLayout that turns its direct Button children into a single-select tab bar. It collects the
 * buttons after inflation and gives each the same click listener. That listener marks the tapped
 * button selected and reports its index to an optional child listener.
 */
package com.zenviro.trader.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class MyTabButtonBar extends LinearLayout {
	private View.OnClickListener mListener = null;
	private Button[] mButtons;
	
	public MyTabButtonBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		InitButtonBar();
	}
	
	private int mSelect;
	/**********************************************************************
	 * 收集子View中的Button并设置点击监听
	 *********************************************************************/
	private void InitButtonBar() {
		try {
			int childLen = getChildCount();
			int bCount = 0;
			// Sized for all children, then compacted, so mButtons holds only the buttons, in child
			// order. Other child views are skipped and do not count toward indexes.
			Button[] temp = new Button[childLen];
			for(int i=0; i<childLen;i++) {
				View view = getChildAt(i);
				if (view instanceof Button) {
					temp[bCount] = (Button) view;
					bCount++;
				}
			}
		
			mButtons = new Button[bCount];
			for (int i=0; i < mButtons.length; i++) {
				mButtons[i] = temp[i];
			}
			mListener = new View.OnClickListener() {
				public void onClick(View v) {
					for (int i = 0; i < mButtons.length; i++) {
						// Matching goes by view id, so the buttons need distinct ids; the first
						// button with the clicked id wins.
						if (v.getId() == mButtons[i].getId()) {
							mSelect = i;
							
							setMySelectView(mSelect);
							if(mChildListener != null) {
								mChildListener.onClick(i);
							}
							break;
						}
					}
				}
			};
			for (int i=0; i < mButtons.length; i++) {
				mButtons[i].setOnClickListener(mListener);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public void setMyButtonBar(int foucs) {
		// Rebuilds the button list first, so buttons added since inflation are included.
		InitButtonBar();
		mSelect = foucs;
		setMySelectView(foucs);
	}
			
	private void setMySelectView(int focus) {
		mSelect = focus;
		for (int i=0; i < mButtons.length; i++){
			// Only the button at focus is selected; an index outside the range clears every
			// button.
			mButtons[i].setSelected(i == focus);
		}
	}
	
	public int getMySelect() {
		return mSelect;
	}
	
	public interface OnChildButtonClickListener {
		void onClick(int i);
	}
	
	private OnChildButtonClickListener mChildListener = null;
	
	public void setOnChildButtonClickListener(final OnChildButtonClickListener l) {
		synchronized (this) {
			mChildListener = l;
		}
	}
}
