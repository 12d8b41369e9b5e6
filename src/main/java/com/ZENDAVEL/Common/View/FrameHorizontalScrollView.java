/*
 * Snaps a horizontal scroll view to multiples of a frame width. A touch drag records its start and
 * end x. On release, and on any scroll change outside a drag, a runnable is posted after 250 ms,
 * and that runnable hands a message to the handler. The handler snaps to a frame boundary and
 * notifies the listener when the frame index changes. Every new touch or scroll cancels pending
 * snaps, so only the latest one runs. setScrollFrame jumps directly and raises mFrameSettings,
 * which blocks touches until the next snap or a 500 ms message clears it. Nothing snaps until
 * setScrollFrameWidth gives a positive width.
 */
package com.ZENDAVEL.Common.View;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class FrameHorizontalScrollView extends HorizontalScrollView {
	
	static final boolean localLOGD = false;
	
	private DragScrollRunnable mDragScrollRunnable = null;
	private FlipScrollRunnable mFlipScrollRunnable = null;
	
	private static final int MSG_DRAG_SCROLL 	   = 0x0000;
	private static final int MSG_FLIP_SCROLL 	   = 0x0001;
	private static final int MSG_RESET_FRAME_SETTING_FLAG = 0x0002;
	
	private static final int FRAME_SCROLL_DELAY    = 250;
	
	private MsgHandler mMsgHandler = null;

	/**
	 * Drag state: mDragMode is true between ACTION_DOWN and release, and the two x values are
	 * view-relative touch positions.
	 */
	private boolean mDragMode = false;
	private int	mDragStartX = 0;
	private int	mDragStopX = 0;
	
	/**
	 * True when the last scroll change increased x. flipFrameScroll uses it to break ties at a
	 * half frame.
	 */
	private boolean mFlingLeft = false;
	
	private int mFrameWidth = 0;
	private int mMinWidthToChangeFrame = 0;
	private int mCurrentFrameIndex = 0;
	
	private OnFrameChangedListener mOnFrameChangedListener = null;
	
	/**
	 * Set by a programmatic jump. While set, touches are ignored and the next snap only clears the
	 * flag.
	 */
	private boolean mFrameSettings = false;
	
	public FrameHorizontalScrollView(Context context) {
		super(context);
		
		initFrameHorizontalScrollView();
	}

	public FrameHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initFrameHorizontalScrollView();
	}

	public FrameHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		initFrameHorizontalScrollView();
	}
	
	/**
	 * The calls made here always pass false for isTouchMode, and frameIndex is scrollX divided by
	 * the frame width.
	 */
	public interface OnFrameChangedListener {
		public void onFrameChanged(boolean isTouchMode, int frameIndex);
	}

	public void setOnFrameChangedListener(OnFrameChangedListener listener) {
		mOnFrameChangedListener = listener;
	}

	/**
	 * Created with no looper argument, so it runs on the thread that constructs the view.
	 */
	private class MsgHandler extends Handler {
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_DRAG_SCROLL: {
					dragFrameScroll();
				}
				break;
			case MSG_FLIP_SCROLL: {
					flipFrameScroll();
				}
				break;
			case MSG_RESET_FRAME_SETTING_FLAG: {
					mFrameSettings = false;
				}
				break;
			}
		}
	}
	
	/**
	 * Posted through the view so that removeCallbacks can cancel it, then handed on to the
	 * handler.
	 */
	private class DragScrollRunnable implements Runnable {
		@Override
		public void run() {
			if (mMsgHandler != null) {
				mMsgHandler.sendEmptyMessage(MSG_DRAG_SCROLL);
			}
		}
	}
	
	private class FlipScrollRunnable implements Runnable {
		@Override
		public void run() {
			if (mMsgHandler != null) {
				mMsgHandler.sendEmptyMessage(MSG_FLIP_SCROLL);
			}
		}
	}
	
	private void initFrameHorizontalScrollView() {
		mDragScrollRunnable = new DragScrollRunnable();
		mFlipScrollRunnable = new FlipScrollRunnable();
		
		mMsgHandler = new MsgHandler();
		
		mDragMode = false;
		mDragStartX = 0;
		mDragStopX = 0;
		
		mFlingLeft = false;
		
		mFrameWidth = 0;
		mMinWidthToChangeFrame = 0;
		
		mOnFrameChangedListener = null;
	}
	
	public void setScrollFrameWidth(int frameWidth) {
		setScrollFrameWidth(frameWidth, 0);
	}
	
	/**
	 * The threshold defaults to a quarter of the frame: width 400 gives 100. A zero width gives a
	 * threshold of 0.
	 */
	public void setScrollFrameWidth(int frameWidth, int minWidthToChangeFrame) {
		if (frameWidth <= 0) {
			mFrameWidth = 0;
		} else {
			mFrameWidth = frameWidth;
		}
		
		mMinWidthToChangeFrame = (minWidthToChangeFrame <= 0) ? mFrameWidth / 4 : minWidthToChangeFrame;
	}
	
	public int getScrollFrame() {
		return mCurrentFrameIndex;
	}
	
	/**
	 * Returns false without a width, for a negative index, or with no child. Returns true without
	 * scrolling when already at that frame.
	 */
	public boolean setScrollFrame(int frameIndex) {
		boolean ret = false;
		
		if (mFrameWidth > 0 && frameIndex >= 0 && getChildAt(0) != null) {
			if (mCurrentFrameIndex == frameIndex && getScrollX() == mFrameWidth * frameIndex) {
				ret = true;
			} else {
				//set new index and enable flag
				mMsgHandler.sendEmptyMessageDelayed(MSG_RESET_FRAME_SETTING_FLAG, 500);
				mFrameSettings = true;
				mCurrentFrameIndex = frameIndex;
				// scrollTo fires onScrollChanged, which schedules a flip snap. That snap sees
				// mFrameSettings and only clears it.
				scrollTo(mFrameWidth * frameIndex, 0);
				ret = true;
			}
		}
		
		return ret;
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// No snap is scheduled during a drag. Scroll changes after release, such as a fling, keep
		// rescheduling the snap.
		if (mFrameWidth > 0 && mDragMode == false) {
			mFlingLeft = (l > oldl) ? true : false;
			doFrameScroll(false);
		}
	}

	private boolean m_isTouchEnable = true;
	public void setTouchEnable(boolean ok)
	{
		m_isTouchEnable = ok;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		boolean ret = true;
		
		// While a programmatic jump is pending, touches are consumed and ignored.
		if (mFrameSettings) {
			return true;
		}

		if (!m_isTouchEnable) {
			ret = true;
		} else if (ev.getPointerCount() > 1) {
			ret = true;
		} else {
			ret = true;
			try {
				ret = super.onTouchEvent(ev);
			} catch (IllegalArgumentException e) {
				return ret;
			}
			if (mFrameWidth > 0) {
				// Every tracked touch event cancels any snap that is waiting.
				cancelFrameScroll();
				int action = ev.getAction();
				switch (action) {
				case MotionEvent.ACTION_DOWN: {
						mDragMode = true;
						mDragStartX = (int)ev.getX();
						mDragStopX = mDragStartX;
					}
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL: {
						mDragMode = false;
						mDragStopX = (int)ev.getX();
						// A tap with no horizontal movement schedules no drag snap.
						if (mDragStopX != mDragStartX) {
							doFrameScroll(true);
						}	
					}
					break;
				}
			}
		}
		
		return ret;
	}
	
	private void cancelFrameScroll() {
		removeCallbacks(mDragScrollRunnable);
		removeCallbacks(mFlipScrollRunnable);
	}
	
	private void doFrameScroll(boolean isTouchMode) {
		cancelFrameScroll();
		if (isTouchMode) {
			postDelayed(mDragScrollRunnable, FRAME_SCROLL_DELAY);
		} else {
			postDelayed(mFlipScrollRunnable, FRAME_SCROLL_DELAY);
		}
	}
	
	/**
	 * With width 400, a threshold of 100 and scrollX 850: a left drag of 150 goes to 1200, and one
	 * of 50 goes to 800. A right drag of 150 goes to 800, and one of 50 returns to 1200.
	 */
	private void dragFrameScroll() {
		if (mFrameSettings) {
			mMsgHandler.removeMessages(MSG_RESET_FRAME_SETTING_FLAG);
			mFrameSettings = false;
		} else if (mFrameWidth > 0 && mDragStartX != mDragStopX) {
			int posX = mDragStopX;
			
			int index = getScrollX();
			if (mDragStartX > posX) {
				if (mDragStartX - posX > mMinWidthToChangeFrame) {
					index = (index / mFrameWidth + 1) * mFrameWidth;
				} else {
					index = (index / mFrameWidth) * mFrameWidth;
				}
			} else if (mDragStartX < posX) {
				if (posX - mDragStartX > mMinWidthToChangeFrame) {
					index = (index / mFrameWidth) * mFrameWidth;
				} else {
					index = (index / mFrameWidth + 1) * mFrameWidth;
				}
			}
			
			// Clamps to the last frame's start, so a child width of 2000 turns 2000 into 1600. The
			// first child must exist.
			int childWidth = getChildAt(0).getWidth();
			if (index >= childWidth) {
				index = childWidth - mFrameWidth;
			}
			
			if (getScrollX() != index) {
				scrollTo(index, 0);
			}	
			
			notifyFrameChanged(index);
		}
		
		return;
	}
	
	/**
	 * Rounds to the nearest boundary. With width 400 and scrollX 1000, exactly half, it goes to
	 * 1200 when x was falling and to 800 when x was rising. An aligned position is kept as it is.
	 */
	private void flipFrameScroll() {
		if (mFrameSettings) {
			mMsgHandler.removeMessages(MSG_RESET_FRAME_SETTING_FLAG);
			mFrameSettings = false;
		} else if (mFrameWidth > 0) {
			int index = getScrollX();
			
			if (index % mFrameWidth > 0) {
				if (mFlingLeft == false) {
					if (index % mFrameWidth < mFrameWidth/2) {
						index = (index / mFrameWidth) * mFrameWidth;
					} else {
						index = (index / mFrameWidth + 1) * mFrameWidth;
					}
				} else {
					if (index % mFrameWidth > mFrameWidth/2) {
						index = (index / mFrameWidth + 1) * mFrameWidth;
					} else {
						index = (index / mFrameWidth) * mFrameWidth;
					}
				}
			}
			
			int childWidth = getChildAt(0).getWidth();
			if (index >= childWidth) {
				index = childWidth - mFrameWidth;
			}

			if (getScrollX() != index) {
				scrollTo(index, 0);
			}
			
			notifyFrameChanged(index);
		}
		
		return;
	}
	
	/**
	 * A snap ends any programmatic jump. At width 400, scroll 1200 is frame 3, and the listener is
	 * called only when the frame differs from the current one.
	 */
	private void notifyFrameChanged(int newScrolX) {
		mMsgHandler.removeMessages(MSG_RESET_FRAME_SETTING_FLAG);
		mFrameSettings = false;
		if (mCurrentFrameIndex != newScrolX / mFrameWidth) {
			mCurrentFrameIndex = newScrolX / mFrameWidth;
			if (mOnFrameChangedListener != null) {
				mOnFrameChangedListener.onFrameChanged(false, newScrolX / mFrameWidth);
			}
		}
	}
}
