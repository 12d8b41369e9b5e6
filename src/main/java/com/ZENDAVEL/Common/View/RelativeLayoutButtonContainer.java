/*
 * Spaces its visible children evenly across its width, centring each one in an equal slot. A size
 * change schedules resetAllChildLeftMargin after 100 ms, replacing any request still pending. That
 * method rebuilds each visible child's params so the child chains right of the previous one with a
 * computed left margin, and it zeroes the left margin of hidden children. After a relayout with at
 * least one child, a set listener is notified through a second delayed message.
 */
package com.ZENDAVEL.Common.View;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class RelativeLayoutButtonContainer extends RelativeLayout {

	private MarginMsgHandler mMarginMsgHandler = null;

	private static final int MSG_CHANGE_ALL_CHILD_MARGIN = 0x1000;
	private static final int MSG_LISTENER_NOTIFY = 0x1001;
	
	private static final int CHANGE_MARGIN_DELAY_TIME = 100;
	
	public RelativeLayoutButtonContainer(Context context) {
		super(context);
		
		init();
	}

	public RelativeLayoutButtonContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init();
	}
	
	public interface OnResetAllChildLeftMarginNotifyListener {
		public void OnResetAllChildLeftMarginNotify();
	}
	
	private OnResetAllChildLeftMarginNotifyListener mOnResetAllChildLeftMarginNotifyListener = null;

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		// Repeated size changes within 100 ms collapse into a single relayout.
		if (null != mMarginMsgHandler) {
			mMarginMsgHandler.removeMessages(MSG_CHANGE_ALL_CHILD_MARGIN);
			mMarginMsgHandler.sendEmptyMessageDelayed(MSG_CHANGE_ALL_CHILD_MARGIN, CHANGE_MARGIN_DELAY_TIME);
		}
	}
	
	/**
	 * Runs the relayout and the listener call on the thread that constructed the view.
	 */
	private class MarginMsgHandler extends Handler {
		
		@Override
		public void handleMessage(Message msg) {
			
			super.handleMessage(msg);
			
			switch (msg.what) {
				case MSG_CHANGE_ALL_CHILD_MARGIN:
					resetAllChildLeftMargin();
					break;
				case MSG_LISTENER_NOTIFY:
					if (null != mOnResetAllChildLeftMarginNotifyListener) {
						mOnResetAllChildLeftMarginNotifyListener.OnResetAllChildLeftMarginNotify();
					}
					break;
			}
    	}
	}
	
	private void init() {
		mMarginMsgHandler = new MarginMsgHandler();
	}
	
	/**
	 * Can also be called directly. Every child's params must be RelativeLayout.LayoutParams,
	 * because they are cast.
	 */
	public void resetAllChildLeftMargin() {
		
		int width = getWidth();
		int childCount = getChildCount();
		
		if (childCount > 0) {
			
			int visibleChildCount = 0;
			View visibleChild;
			
			for (int i = 0; i < childCount; ++i) {
				visibleChild = getChildAt(i);
				if ((null != visibleChild) &&
					(visibleChild.getVisibility() == View.VISIBLE)) {
					
					++visibleChildCount;
				}
			}
			
			// no visible child leaves no width to share out
			int preferedButtonWidth = visibleChildCount > 0 ? width / visibleChildCount : 0;
			int lastButtonRight = 0;
			int lastButtonID = 0;
			int visibleIndex = 0;
			
			for (int i = 0; i < childCount; ++i) {
				
				View v = getChildAt(i);
				
				if (v != null) {
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();
					if (v.getVisibility() != View.VISIBLE) {
						params.setMargins(0, params.topMargin, params.rightMargin, params.bottomMargin);
						v.setLayoutParams(params);
					} else {
						// Measures with unspecified specs to get each child's natural width for
						// centring.
						v.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
						// visibleIndex counts visible children only. Width 300 with three visible children
						// gives slots of 100; visible child 1 measuring 60 gets 100 + 20 = 120.
						int newLeftMargin = visibleIndex++ * preferedButtonWidth + (preferedButtonWidth - v.getMeasuredWidth()) / 2;
						// The fresh WRAP_CONTENT params keep only the top, right and bottom
						// margins, so any other rules a child had are dropped.
						RelativeLayout.LayoutParams newParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						// The margin is taken from the previous button's right edge, or from the parent's
						// left when there is none to chain to: if child 0 spans 20 to 80, child 1 gets 120 - 80 = 40.
						newParams.setMargins(newLeftMargin - lastButtonRight, params.topMargin, params.rightMargin, params.bottomMargin);
						if (lastButtonID == 0) {
							newParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
						} else {
							newParams.addRule(RelativeLayout.RIGHT_OF, lastButtonID);
						}
						v.setLayoutParams(newParams);
						// A child without an id cannot serve as a RIGHT_OF anchor. In that case
						// the next child aligns to the parent's left, and a right edge of 0 keeps
						// its margin absolute.
						lastButtonID = (v.getId() == View.NO_ID) ? 0 : v.getId();
						lastButtonRight = (lastButtonID == 0) ? 0 : newLeftMargin + v.getMeasuredWidth();
					}
				}
			}
			
			// Only reached when the layout has children, and the listener call is debounced like
			// the relayout.
			if (null != mOnResetAllChildLeftMarginNotifyListener) {
				mMarginMsgHandler.removeMessages(MSG_LISTENER_NOTIFY);
				mMarginMsgHandler.sendEmptyMessageDelayed(MSG_LISTENER_NOTIFY, CHANGE_MARGIN_DELAY_TIME);
			}
		}
	}
	
	public void setOnResetAllChildLeftMarginNotifyListener(OnResetAllChildLeftMarginNotifyListener onResetAllChildLeftMarginNotifyListener) {
		mOnResetAllChildLeftMarginNotifyListener = onResetAllChildLeftMarginNotifyListener;
	}
}
