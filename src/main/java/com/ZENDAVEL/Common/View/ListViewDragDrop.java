package com.ZENDAVEL.Common.View;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * A list whose rows can be dragged by their handle (the child view set with setDragViewId) to a
 * new place. While dragging, a picture of the row follows the finger; on release the drop
 * listener gets the row's position and the position of the row it was dropped on, which is the
 * index the row should end at.
 */
public class ListViewDragDrop extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	private static final int SCROLL_STEP = 8;

	private DropListener mDropListener = null;
	private int mDragViewId = 0;

	private int mDragPos = INVALID_POSITION;
	private Bitmap mDragBitmap = null;
	private View mDraggedRow = null;
	private int mDragY = 0;
	// distance from the top of the dragged row to the finger
	private int mDragOffsetY = 0;
	private final Paint mDragPaint = new Paint();

	public ListViewDragDrop(Context context) {
		super(context);
	}

	public ListViewDragDrop(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDropListener(DropListener listener) {
		mDropListener = listener;
	}

	public void setDragViewId(int id) {
		mDragViewId = id;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN && mDropListener != null && mDragViewId != 0) {
			int x = (int) ev.getX();
			int y = (int) ev.getY();
			int pos = pointToPosition(x, y);
			if (pos != INVALID_POSITION) {
				View row = getChildAt(pos - getFirstVisiblePosition());
				if (row != null && isOnDragHandle(row, x, y)) {
					startDragging(row, pos, y);
					return true;
				}
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	/** True when (x, y), in list coordinates, falls on the visible drag handle of the row. */
	private boolean isOnDragHandle(View row, int x, int y) {
		View handle = row.findViewById(mDragViewId);
		if (handle == null || handle.getVisibility() != View.VISIBLE) {
			return false;
		}
		int left = handle.getLeft();
		int top = handle.getTop();
		View parent = (View) handle.getParent();
		while (parent != null && parent != row) {
			left += parent.getLeft() - parent.getScrollX();
			top += parent.getTop() - parent.getScrollY();
			parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
		}
		left += row.getLeft();
		top += row.getTop();
		return x >= left && x < left + handle.getWidth() && y >= top && y < top + handle.getHeight();
	}

	private void startDragging(View row, int pos, int y) {
		mDragPos = pos;
		mDragY = y;
		mDragOffsetY = y - row.getTop();
		mDraggedRow = row;
		try {
			if (row.getWidth() > 0 && row.getHeight() > 0) {
				mDragBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
				row.draw(new Canvas(mDragBitmap));
			}
		} catch (OutOfMemoryError e) {
			mDragBitmap = null;
		}
		mDragPaint.setAlpha(160);
		row.setAlpha(0.3f);
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mDragPos == INVALID_POSITION) {
			return super.onTouchEvent(ev);
		}
		int y = (int) ev.getY();
		switch (ev.getAction()) {
			case MotionEvent.ACTION_MOVE:
				mDragY = y;
				// scroll when the finger is near the top or the bottom edge
				int edge = getHeight() / 6;
				if (y < edge) {
					smoothScrollBy(-SCROLL_STEP, 0);
				} else if (y > getHeight() - edge) {
					smoothScrollBy(SCROLL_STEP, 0);
				}
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
				int from = mDragPos;
				int to = dropPosition((int) ev.getX(), y);
				stopDragging();
				if (to != INVALID_POSITION && mDropListener != null) {
					mDropListener.drop(from, to);
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				stopDragging();
				break;
		}
		return true;
	}

	/** The row under (x, y); above the rows it is the first row, below them the last one. */
	private int dropPosition(int x, int y) {
		if (getCount() == 0) {
			return INVALID_POSITION;
		}
		int pos = pointToPosition(x, y);
		if (pos == INVALID_POSITION) {
			pos = pointToPosition(getWidth() / 2, y);
		}
		if (pos == INVALID_POSITION) {
			View first = getChildAt(0);
			if (first != null && y < first.getTop()) {
				pos = getFirstVisiblePosition();
			} else {
				pos = getLastVisiblePosition();
			}
		}
		return Math.min(pos, getCount() - 1);
	}

	private void stopDragging() {
		if (mDraggedRow != null) {
			mDraggedRow.setAlpha(1.0f);
			mDraggedRow = null;
		}
		mDragBitmap = null;
		mDragPos = INVALID_POSITION;
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mDragPos != INVALID_POSITION && mDragBitmap != null) {
			canvas.drawBitmap(mDragBitmap, 0, mDragY - mDragOffsetY, mDragPaint);
		}
	}
}
