/*
 * Touch-gated carousel: while disabled it neither takes gestures from its children nor turns
 * pages.
 */
package com.zenviro.trader.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.zenviro.trader.third.abhi.animated.TransitionViewPager;

/**
 * Instrument carousel. ViewPager ignores setEnabled, so swipes are refused here while disabled.
 */
public class MyCyRorateView extends TransitionViewPager {

	public MyCyRorateView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning false while disabled leaves the touch to the child views.
		return isEnabled() && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The pager consumes nothing while disabled, so a swipe cannot change the page.
		return isEnabled() && super.onTouchEvent(ev);
	}
}
