/*
 * WebView that lets normal WebView handling run first and also fires a separate click listener on
 * short taps. While the view is clickable, a down records its position and time, and moves set
 * hasMoved once the finger strays from the down point. An up within 500 ms of the down calls the
 * listener given to setMyOnClickListener.
 */
package com.zenviro.trader.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ViewFlipper;

import com.zenviro.trader.util.TraderFunc;

public class MyWebView extends WebView {

	public MyWebView(Context context, ViewFlipper flipper) {
		super(context);
		mContext = context;
	}

	public MyWebView(Context context, AttributeSet attrs) {
        super(context, attrs); 
        mContext = context;
 }

	long downTime;
	float downXValue;
	private float lastTouchX;
	private float lastTouchY;

	private boolean hasMoved = false;

	private View.OnClickListener myOnClickListener = null;

	private final String TAG = "TOUCH_EVENT";

	Context mContext;
	
	@Override
    public boolean onTouchEvent(MotionEvent event) {
		
		boolean handled = super.onTouchEvent(event);
		
		if(isClickable() == true)
		{
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
	            Log.d(TAG, "MyWebView MotionEvent.ACTION_DOWN");
	            lastTouchX = event.getX();
	            lastTouchY = event.getY();
	            downXValue = event.getX();
	            downTime = event.getEventTime();
	            hasMoved = false;
	
	            break;
			}
	        case MotionEvent.ACTION_MOVE: {
	            Log.d(TAG, "MyWebView MotionEvent.ACTION_MOVE");
	            // Once set, hasMoved stays true until the next down resets it.
	            if (!hasMoved) {
	                hasMoved = moved(event);
	            }
	            break;
	        }
	        case MotionEvent.ACTION_UP: {
	        	Log.d(TAG, "MyWebView MotionEvent.ACTION_UP");
	        	
	            // downTime is reset to -1 after each up, so an up without a fresh down never
	            // fires. Example: down at 1000 ms and up at 1400 ms gives 400 < 500, so the
	            // listener runs.
	            if (myOnClickListener != null && downTime > 0 && event.getEventTime() - downTime < 500) {
	            	myOnClickListener.onClick(this);
	            }
	            downTime = -1;
	            break;
	        }
	
	        case MotionEvent.ACTION_SCROLL: {
	        	 Log.d(TAG, "MyWebView MotionEvent.ACTION_SCROLL");
	            break;
	        }
	        
	        case MotionEvent.ACTION_CANCEL: {
	        	Log.d(TAG, "MyWebView MotionEvent.ACTION_CANCEL");
	            break;
	        }
			}
		}
		else
		{
			Log.d(TAG, " isClickable() = false ");
		}
		
		if (TraderFunc.getAndroidBuildApiLevel() > 10) {
			Log.d(TAG, " consumed = " + handled);
		}		

		// A clickable view reports every event as consumed, so it keeps receiving the rest of the
		// gesture even when WebView declined it.
		return (handled == true || isClickable() == true);
    }
	
	private boolean moved(MotionEvent event) {
        // A change of more than 1 pixel on either axis from the down point counts as movement.
        return hasMoved || Math.abs(event.getX() - lastTouchX) > 1 || Math.abs(event.getY() - lastTouchY) > 1;
    }

	public void setMyOnClickListener(View.OnClickListener onClickListener) {
		myOnClickListener = onClickListener;
	}
}
