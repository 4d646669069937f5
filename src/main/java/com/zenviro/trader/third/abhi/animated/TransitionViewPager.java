package com.zenviro.trader.third.abhi.animated;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * ViewPager that animates page changes with a transition effect, drawn by the pager's own page
 * transformer.
 */
public class TransitionViewPager extends ViewPager {

	public enum TransitionEffect {
		CubeOut
	}

	public TransitionViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTransitionEffect(TransitionEffect effect) {
		// CubeOut is the only effect.
		setPageTransformer(false, new CubeOutTransformer());
	}

	/**
	 * The page transformer is handed each page's view, so no position-to-page map is kept.
	 */
	public void setObjectForPosition(Object obj, int position) {
	}

	/**
	 * Pages turn like the outer faces of a cube, hinged on their shared edge.
	 */
	private static class CubeOutTransformer implements ViewPager.PageTransformer {
		@Override
		public void transformPage(View page, float position) {
			page.setPivotX(position < 0 ? page.getWidth() : 0);
			page.setPivotY(page.getHeight() * 0.5f);
			page.setRotationY(90f * position);
		}
	}
}
