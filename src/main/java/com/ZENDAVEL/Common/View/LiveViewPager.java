package com.ZENDAVEL.Common.View;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The live view's pager. Paging can be turned off (while a picture is zoomed) so that drags pan
 * the picture instead of turning the page. isPagerScrolled is kept by LiveView: it is true while
 * a fling settles.
 */
public class LiveViewPager extends ViewPager {

	public boolean isPagerScrolled = false;
	private boolean mPagingEnabled = true;

	public LiveViewPager(Context context) {
		super(context);
	}

	public LiveViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPagingEnabled(boolean enabled) {
		mPagingEnabled = enabled;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mPagingEnabled)
			return false;
		return super.onTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!mPagingEnabled)
			return false;
		return super.onInterceptTouchEvent(ev);
	}
}
