package com.zenviro.trader.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * List whose rows are reordered by dragging: a long press picks a row up, the row under the finger
 * is outlined as the drop target, and lifting the finger reports drop(from, to) in adapter
 * positions. Lifting after sliding more than half the width to the right reports remove(from).
 */
public class DraggableListView extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	public interface RemoveListener {
		void remove(int which);
	}

	private DropListener mDropListener;
	private RemoveListener mRemoveListener;
	private int mDragPos = INVALID_POSITION;
	private int mDropPos = INVALID_POSITION;
	private float mDragStartX;
	private float mLastX;
	private final Paint mTargetPaint = new Paint();

	public DraggableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTargetPaint.setColor(Color.rgb(0x33, 0x99, 0xff));
		mTargetPaint.setStyle(Paint.Style.STROKE);
		mTargetPaint.setStrokeWidth(4);
		setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				mDragPos = mDropPos = position;
				mDragStartX = mLastX;
				invalidate();
				return true;
			}
		});
	}

	public void setDropListener(DropListener listener) {
		mDropListener = listener;
	}

	public void setRemoveListener(RemoveListener listener) {
		mRemoveListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		mLastX = ev.getX();
		if (mDragPos == INVALID_POSITION) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			int position = pointToPosition((int) ev.getX(), (int) ev.getY());
			if (position != INVALID_POSITION) {
				mDropPos = position;
			}
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			int from = mDragPos;
			int to = mDropPos;
			endDrag(ev);
			if (mRemoveListener != null && ev.getX() - mDragStartX > getWidth() / 2) {
				mRemoveListener.remove(from);
			} else if (mDropListener != null) {
				mDropListener.drop(from, to);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			endDrag(ev);
			break;
		}
		return true;
	}

	private void endDrag(MotionEvent ev) {
		mDragPos = mDropPos = INVALID_POSITION;
		// Lets the list drop the pressed state of the long-pressed row.
		MotionEvent cancel = MotionEvent.obtain(ev);
		cancel.setAction(MotionEvent.ACTION_CANCEL);
		super.onTouchEvent(cancel);
		cancel.recycle();
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		View target = getChildAt(mDropPos - getFirstVisiblePosition());
		if (mDropPos != INVALID_POSITION && target != null) {
			canvas.drawRect(target.getLeft(), target.getTop(), target.getRight(), target.getBottom(), mTargetPaint);
		}
	}
}
