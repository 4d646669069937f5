/*
 * ViewPager whose page swiping can be switched off. While swiping is off, drag moves more than 30
 * pixels above the bottom edge are not intercepted and go to the child views. The enable flag is
 * read and written under the pager's own lock.
 */
package com.zenviro.trader.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class MyViewPager extends ViewPager{

	private final String TAG = "TOUCH_EVENT";
	
	private boolean isScrollPageEnable=true;
	

	/**
	 * @return the isScrollPageEnable
	 */
	public boolean isScrollPageEnable() {
		
		synchronized(this) {
			return isScrollPageEnable;
		}
	}

	/**
	 * @param isScrollPageEnable the isScrollPageEnable to set
	 */
	public void setScrollPageEnable(boolean isScrollPageEnable) {
		synchronized (this) {
			// This request also passes up to the parent chain, so enclosing views stop
			// intercepting while paging is off and may intercept again once it is on.
			requestDisallowInterceptTouchEvent(!isScrollPageEnable);
			this.isScrollPageEnable = isScrollPageEnable;
		}
	}

	
	
	public MyViewPager(Context context) {
		super(context);
	}
	
	public MyViewPager(Context context, AttributeSet attrs){
		super(context, attrs);
	}
	
	float lastTouchX = 0;
	float lastTouchY = 0;
	private float maxY = 0;

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean handled = false;
		handled = super.onTouchEvent(ev);

		return handled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (isScrollPageEnable() == false) { 
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				lastTouchX = event.getX();
				// Example: height 800 with touch y 760 gives 40 > 30, so the children keep the
				// move; touch y 780 gives 20, so the normal ViewPager logic decides.
				maxY = this.getHeight();
				lastTouchY = event.getY();
				// while paging is disabled, moves more than 30px above the bottom edge are not intercepted
				if (maxY - lastTouchY > 30) {
					return false;
				}
			}
		}
		return super.onInterceptTouchEvent(event);
	}
}
