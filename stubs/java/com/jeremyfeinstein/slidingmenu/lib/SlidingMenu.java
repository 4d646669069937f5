// Stand-in for the SlidingMenu library's SlidingMenu (not published as a Maven artifact): only the
// members the app calls. The menu opens and closes at once, without sliding.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * The behind (menu) view under the content view. While the menu shows, the content is moved right
 * so that only the behind offset of it stays in sight, with the shadow along its left edge; a touch
 * on that strip closes the menu. In TOUCHMODE_MARGIN a swipe to the right starting at the left edge
 * opens it.
 */
public class SlidingMenu extends FrameLayout {
	public static final int TOUCHMODE_MARGIN = 0;

	private final FrameLayout mBehind;
	private final FrameLayout mContent;
	private boolean mMenuShowing;
	private int mBehindOffset;
	private int mShadowWidth;
	private Drawable mShadow;
	private int mTouchMode = -1;
	private final int mMargin;
	private float mDownX = -1;

	public SlidingMenu(Context context) {
		super(context);
		mBehind = new FrameLayout(context);
		mContent = new FrameLayout(context);
		addView(mBehind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(mContent, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mMargin = (int) (48 * getResources().getDisplayMetrics().density);
		update();
	}

	public void setContent(View view) {
		mContent.removeAllViews();
		mContent.addView(view);
	}

	public void setMenu(View view) {
		mBehind.removeAllViews();
		mBehind.addView(view);
	}

	public void setBehindOffsetRes(int resId) {
		mBehindOffset = getResources().getDimensionPixelSize(resId);
		((LayoutParams) mBehind.getLayoutParams()).rightMargin = mBehindOffset;
		mBehind.requestLayout();
		update();
	}

	public void setShadowWidthRes(int resId) {
		mShadowWidth = getResources().getDimensionPixelSize(resId);
		invalidate();
	}

	public void setShadowDrawable(int resId) {
		mShadow = getContext().getResources().getDrawable(resId);
		invalidate();
	}

	/**
	 * The menu is never seen half open, so there is nothing to fade.
	 */
	public void setFadeDegree(float degree) {
	}

	public void setTouchModeAbove(int mode) {
		mTouchMode = mode;
	}

	public boolean isMenuShowing() {
		return mMenuShowing;
	}

	private void showMenu() {
		mMenuShowing = true;
		update();
	}

	public void showContent() {
		mMenuShowing = false;
		update();
	}

	public void toggle() {
		if (mMenuShowing) {
			showContent();
		} else {
			showMenu();
		}
	}

	private void update() {
		mDownX = -1;
		mBehind.setVisibility(mMenuShowing ? VISIBLE : INVISIBLE);
		mContent.setTranslationX(mMenuShowing ? Math.max(getWidth() - mBehindOffset, 0) : 0);
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		update();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return handleTouch(ev);
	}

	/**
	 * Reached when no child takes the touch: a touch at the left edge is kept, as it may open the
	 * menu.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return handleTouch(ev) || mDownX >= 0;
	}

	private boolean handleTouch(MotionEvent ev) {
		if (mMenuShowing) {
			if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && ev.getX() >= mContent.getTranslationX()) {
				showContent();
				return true;
			}
		} else if (mTouchMode == TOUCHMODE_MARGIN) {
			if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
				mDownX = ev.getX() < mMargin ? ev.getX() : -1;
			} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && mDownX >= 0
					&& ev.getX() - mDownX > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
				showMenu();
				return true;
			}
		}
		return false;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mMenuShowing && mShadow != null) {
			int left = (int) mContent.getTranslationX();
			mShadow.setBounds(left - mShadowWidth, 0, left, getHeight());
			mShadow.draw(canvas);
		}
	}
}
