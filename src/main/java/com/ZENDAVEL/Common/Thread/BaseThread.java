/*
 * Runs its own Looper and sends each queued message to the subclass's handleThreadMessage. In run,
 * the thread prepares a looper, creates the handler, queues MSG_THREAD_RUN as the first message,
 * and loops until MSG_THREAD_QUIT stops the looper. Sends made before run creates the handler, or
 * after the loop ends, are dropped and return false.
 */
package com.ZENDAVEL.Common.Thread;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ZENDAVEL.Common.Interface.UserAbortInterface;

public abstract class BaseThread extends Thread implements UserAbortInterface {
	
	protected static final int MSG_THREAD_RUN 	= 0x0000;
	protected static final int MSG_THREAD_QUIT 	= 0x0001;
	
	protected static final int REPEAT_DELAY_TIME = 100;
	
	protected boolean mUserAbort = false;
	
    protected class ThreadMsgHandler extends Handler {
    	
        @SuppressWarnings("unused")
		public ThreadMsgHandler() {	
        }
        
        /**
         * The subclass sees every message, including the quit message, before the looper is
         * stopped.
         */
        @Override
        public void handleMessage(Message msg) {

			super.handleMessage(msg);
			
			handleThreadMessage(msg);

			switch (msg.what) {
				case MSG_THREAD_QUIT:
					getLooper().quit();
					break;
			}
    	}
	}
    
    /**
     * Volatile so that other threads see the handler that run publishes, and later see it cleared.
     */
    private volatile ThreadMsgHandler mThreadMsgHandler = null;
	
	public BaseThread() {
		mUserAbort = false;
	}
	
	@Override
	public boolean isUserAborted() {
		return mUserAbort;
	}
	
	/**
	 * Passing true also queues the quit message. Passing false only clears the flag.
	 */
	public void setUserAbort(boolean abort) {
		mUserAbort = abort;
		
		if (mUserAbort) {
			stopThread();
		}
	}

	public void stopThread() {
		sendEmptyMessage(MSG_THREAD_QUIT);
	}
	
	abstract protected void handleThreadMessage(Message msg);
	
	protected boolean sendEmptyMessage(int event) {
		return sendEmptyMessage(event, 0, true);
	}
	
	protected boolean sendEmptyMessage(int event, int delay) {
		return sendEmptyMessage(event, delay, true);
	}
	
	protected boolean sendEmptyMessage(int event, int delay, boolean rearrange) {
        
		// Reads the field once, so a concurrent clear cannot slip in between the null check and
		// the send.
		final ThreadMsgHandler handler = mThreadMsgHandler;
		if (handler == null) {
			return false;
		}
		
		// With rearrange set, pending copies of the same event are removed, so only the newest one
		// stays queued.
		if (rearrange) {
			removeMessages(event);
		}
        
        if (delay <= 0) {
            return handler.sendEmptyMessage(event);
        } else {
            return handler.sendEmptyMessageDelayed(event, delay);
        }
    }
    
    protected void removeMessages(int event) {
    	final ThreadMsgHandler handler = mThreadMsgHandler;
    	if (handler != null) {
    		handler.removeMessages(event);
    	}
    }

	@Override
	public void run() {
		Looper.prepare();
		
		mThreadMsgHandler = new ThreadMsgHandler();
		
		if (mThreadMsgHandler != null) {
			sendEmptyMessage(MSG_THREAD_RUN);
			Looper.loop();
			// Cleared once the loop returns, so later sends fail instead of reaching a dead
			// looper.
			mThreadMsgHandler = null;
		}
		
		return;
	}
}
