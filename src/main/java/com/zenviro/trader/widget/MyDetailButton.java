/*
 * Detail row container with two text views and, in Style2 layouts, optional up and down image
 * buttons. Child views are found by id. The fields can still be null right after construction,
 * because an XML-inflated container gets its children added only after its constructor returns.
 * This is why Init and the getters look them up again. In Style2 with both image buttons present,
 * clicks come from the second text view rather than the whole row. Enabled state is passed on to
 * the text view and the buttons.
 */
package com.zenviro.trader.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderSetting;
import com.zenviro.trader.message.TraderEnums;
import com.zenviro.trader.style.ViewHelper;

public class MyDetailButton extends RelativeLayout {

	private TextView mTextView1;
	private TextView mTextView2;
    private ImageButton mUpButton = null;
    private ImageButton mDownButton = null;
	public static final int NORMAL = 0;
	public static final int DEF = 1;
	public static final int OTHER = 2;
	public static final int STYLE3 = 3;
	public static final int STYLE4 = 4;
	/**
	 * Read from the viewStyle attribute, or -1 when it is missing; it is used only by Init.
	 */
	private int mStyle = NORMAL;

	/** 通过Activitiy初始化 **/
	public MyDetailButton(Context context) {
		super(context);
		initWidget();
	}

	/** 通过Layout布局中实例化 */
	public MyDetailButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (attrs != null) {
			TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.myView, 0, 0);
			mStyle = a.getInt(R.styleable.myView_viewStyle, -1);
			a.recycle();
		}
		initWidget();
	}

	/**
	 * Can run before the children exist, leaving the fields null; Init calls it again after
	 * styling.
	 */
	private void initWidget() {
		mTextView1 = (TextView) findViewById(R.id.detailButton_text1);
		mTextView2 = (TextView) findViewById(R.id.detailButton_text2);
		
		if (TraderSetting.getTraderMobileStyle() == TraderEnums.TraderMobileStyle.Style2) {
		    View imageButton_up = findViewById(R.id.imageButton_up);
            if (imageButton_up != null) {
                mUpButton = (ImageButton) imageButton_up;
                mDownButton = (ImageButton) findViewById(R.id.imageButton_down);
            }
		}
		
	}
	
	@Override
	public void setOnClickListener(final OnClickListener listener) {
		// Relies on initWidget or the getters having found the buttons already; otherwise it falls
		// back to a row-wide click.
		if (TraderSetting.getTraderMobileStyle() == TraderEnums.TraderMobileStyle.Style2) {
			if (mUpButton != null && mDownButton != null) {
				mTextView2.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Reports the container, not the text view, as the click source, so shared
						// listeners can still compare against this view.
						listener.onClick(MyDetailButton.this);
					}
				});
			} else {
				super.setOnClickListener(listener);
			}

		} else {
			super.setOnClickListener(listener);
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);

		// Skipped in the default style.
		if (!TraderSetting.IsDefaultStyle() && getTextView2() != null) {
			mTextView2.setEnabled(enabled);
		}

		// Both buttons must be found before either one is toggled.
		if (mDownButton != null && mUpButton != null) {
			mDownButton.setEnabled(enabled);
			mUpButton.setEnabled(enabled);
		}
	}

	/**
	 * These getters fill the cache lazily, so they work even when the constructor ran before the
	 * children were added.
	 */
	public TextView getTextView1() {
		if (mTextView1 == null) {
			mTextView1 = (TextView) findViewById(R.id.detailButton_text1);
		}
		return mTextView1;
	}

	public TextView getTextView2() {
		if (mTextView2 == null) {
			mTextView2 = (TextView) findViewById(R.id.detailButton_text2);
		}
		return mTextView2;
	}
	
	public ImageButton getUpButton() {
	    if (mUpButton == null) {
	        View view = findViewById(R.id.imageButton_up);
	        if (view != null) {
	            mUpButton = (ImageButton) view;
	        }
	    }
	    return mUpButton;
	}
	
	public ImageButton getDownButton() {
        if (mDownButton == null) {
            View view = findViewById(R.id.imageButton_down);
            if (view != null) {
                mDownButton = (ImageButton) view;
            }
        }
        return mDownButton;
	}

	/**
	 * Returns an empty string when there is no second text view.
	 */
	public CharSequence getText() {
		return getTextView2() != null ? mTextView2.getText() : "";
	}

	public void setText(int resid) {
		if (getTextView2() != null) {
			mTextView2.setText(resid);
		}

	}

	public void setText(CharSequence text) {
		if (getTextView2() != null) {
			mTextView2.setText(text);
		}
	}
	
	/**
	 * If either text view is missing, the NullPointerException is logged here rather than thrown.
	 */
	public void setTextColor(int color) {
		
		try {
			getTextView1().setTextColor(color);
			getTextView2().setTextColor(color);
		} catch (Exception e) {
			Log.e("MyDetailButton", "Init", e);
		}
	}
	

    /**
     * Applies the style first and then looks the child views up again, since styling may add or
     * replace them.
     */
    public void Init() {
		try {
			ViewHelper.setDetailButton(this, mStyle);
			initWidget();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
