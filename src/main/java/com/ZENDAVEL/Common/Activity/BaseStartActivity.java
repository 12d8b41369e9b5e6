/*
 * Runs subclass start-up work on a background thread and handles its result on the main thread.
 * onResume calls initVariables, creates a MsgHandler and two BaseActivityRunnable commands, and
 * starts the init command on a new Thread. That runnable calls doInitProcess and posts
 * FINISH_TO_INIT_PROCESS on success or FINISH_BY_ERROR on failure. MsgHandler then either marks
 * init finished and calls finishToInitProcess, or ends the process with System.exit. Back before
 * init finishes, or a restart after it, also ends the process.
 */
package com.ZENDAVEL.Common.Activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ZENDAVEL.NVR.VMobile.R;

public abstract class BaseStartActivity extends Activity implements DialogInterface.OnCancelListener {
	/**
	 * These codes serve both as the command id given to a BaseActivityRunnable and as the message
	 * it posts, so the init runnable reports success with its own id.
	 */
	private final static int FINISH_BY_ERROR          = 0x0100;
	private final static int FINISH_TO_INIT_PROCESS   = 0x0101;
	private final static int FINISH_TO_DEINIT_PROCESS = 0x0102;
	private static final int DO_DEINIT_PROCESS = 0x0103;

	private final static int DO_DEINIT_PROCESS_DELAY_TIME = 1000;
	private static final boolean mUseWaitDialog = false;

	private MsgHandler mMsgHandler = null;
	protected BaseActivityRunnable mInitBaseActivityRunnable = null;
	protected BaseActivityRunnable mDeinitBaseActivityRunnable = null;
	
	private ProgressDialog mWaitDlg = null;
	
	/**
	 * Set only on the main thread once init has succeeded; it decides how Back and onRestart
	 * behave.
	 */
	private boolean mFinishToInit = false;
	/**
	 * Also read from the worker thread through isUserAbort, so the init runnable can drop its
	 * result after Back.
	 */
	private boolean mUserAbort = false;
	private boolean DirectExit = false;
	
	private Handler mhandler = new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState){
				
		super.onCreate(savedInstanceState);
	}

	/**
	 * Runs on every resume, so a pause followed by a resume calls initVariables again and starts
	 * another init thread.
	 */
	protected void onResume() {	    
		
		super.onResume();
		
		initVariables();
		
		mMsgHandler = new MsgHandler();
		if ( mMsgHandler == null ){
			finish();
			return;
		}
		
		mInitBaseActivityRunnable = new BaseActivityRunnable( FINISH_TO_INIT_PROCESS );
		if ( mInitBaseActivityRunnable == null ){
			finish();
			return;
		}
		
		mDeinitBaseActivityRunnable = new BaseActivityRunnable( FINISH_TO_DEINIT_PROCESS );
		if ( mDeinitBaseActivityRunnable == null ){
			finish();
			return;
		}
		
		startRunnable( mInitBaseActivityRunnable);
	}
	
	protected void onDestroy(){
		super.onDestroy();

		if ( ( mMsgHandler != null ) && ( mInitBaseActivityRunnable != null ) ) {
			// Removes only posts of these runnables to this handler; a thread already running
			// keeps going, but because mMsgHandler is nulled below, its run finds no handler and
			// sends nothing.
			mMsgHandler.removeCallbacks( mInitBaseActivityRunnable );
			Log.e("Tom", "mMsgHandler.removeCallbacks( mInitBaseActivityRunnable )");
			
		}
		
		if ( ( mMsgHandler != null ) && ( mDeinitBaseActivityRunnable != null ) ) {
			mMsgHandler.removeCallbacks( mDeinitBaseActivityRunnable );
			Log.e("Tom", "mMsgHandler.removeCallbacks( mDeinitBaseActivityRunnable )");
		}
		
		mMsgHandler = null;
		mInitBaseActivityRunnable = null;
		mDeinitBaseActivityRunnable = null;
		
		deinitVariables();
		hideWaitDialog();
	}

	protected void onPause(){
		super.onPause();
		Log.e("Tom", "BaseStartActivity onPause");

	}
	protected void onStop(){
		super.onStop();
		Log.e("Tom", "BaseStartActivity onStop");

	}
	protected void onRestart(){
		super.onRestart();
		Log.e("Tom", "BaseStartActivity onRestart");
		
		// Once init has finished, returning to this stopped activity ends the whole process
		// instead of showing it again.
		if ( mFinishToInit ){
			destroyStartActivity();
		}

	}		
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed: before init finishes it sets the abort flag and exits the
		// process, and after init it does nothing.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if ( mFinishToInit == false ) {
				mUserAbort = true;
				destroyStartActivity();				
			}
			
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	public abstract boolean initVariables();
	
	public abstract boolean deinitVariables();
	
	/**
	 * A return of -1 tells showWaitDialog to use getWaitDialogMessageString instead of a resource
	 * id.
	 */
	public abstract int getWaitDialogMessageId(boolean bInit);
	public abstract String getWaitDialogMessageString(boolean bInit);
	public abstract boolean doInitProcess();
	public abstract boolean doDeinitProcess();
	public abstract boolean finishToInitProcess();
	public abstract int getActivityLayoutResId();

	/**
	 * Shows the in-layout loading panel rather than a real dialog. It returns false when
	 * IDRELATIVE_LOADING is not in the current layout; a missing text view still counts as
	 * success.
	 */
	private boolean showWaitDialog( boolean bInit ){
		
		boolean isSuccess = false;

		int dlg_msg_id = getWaitDialogMessageId( bInit );
		String str_msg;
		
		if ( dlg_msg_id != -1 ){
			str_msg = getString( dlg_msg_id );
		}else{
			str_msg = getWaitDialogMessageString( bInit );
		}
		
		ViewGroup relativeLayout = (ViewGroup) findViewById( R.id.IDRELATIVE_LOADING );
		
		if (relativeLayout != null){
			TextView textView = (TextView) findViewById( R.id.IDTEXT_LOADING );
			
			if (textView != null){
				textView.setText( str_msg );
			}
			
			relativeLayout.setVisibility(View.VISIBLE);
			
			isSuccess = true;
		}
		
		return isSuccess;
	}
	
	private void hideWaitDialog() {
		ViewGroup relativeLayout = (ViewGroup) findViewById( R.id.IDRELATIVE_LOADING );
		
		if (relativeLayout != null){
			relativeLayout.setVisibility(View.GONE);
		}
	}
	
	private void startRunnable( BaseActivityRunnable what ){

		Thread thread = new Thread( what );
	
		if ( thread != null ){
			thread.start();
		}else{
			hideWaitDialog();
		}
	}

	private void destroyStartActivity(){
		// System.exit ends the whole process with status 1, not just this activity.
		System.exit(1);
	}

	protected class BaseActivityRunnable implements Runnable{
		
		private int mCmdId = 0;
		
		public BaseActivityRunnable( int id ){
			mCmdId = id;
		}
		
		/**
		 * waitEvent and notifyEvent use the runnable's own monitor: waitEvent blocks until
		 * notifyEvent is called on the same instance, and an interrupt is printed and simply
		 * returns.
		 */
		public void waitEvent(){
			synchronized( this ){
				try {
					wait();
				} 
				catch ( InterruptedException e ) {
					e.printStackTrace();
				}
			}			
		}
		
		public void notifyEvent(){
			synchronized( this ){
	            notify();
	        }
		}

		public void run() {

			// Defaults to FINISH_BY_ERROR, so a failed init or an unknown command id posts the
			// error code, which exits the process.
			int result = FINISH_BY_ERROR;
			int send_msg = FINISH_BY_ERROR;			
			
			switch( mCmdId ){
				case FINISH_TO_INIT_PROCESS:

					if ( doInitProcess() ){
						result = mCmdId;
					}

					// Once Back has set the abort flag, no result is posted, so
					// finishToInitProcess never runs.
					if ( isUserAbort() ){
						return;
					}					
					
		            send_msg = result;
					
					break;
				case FINISH_TO_DEINIT_PROCESS:
					
					result = doDeinitProcess()? mCmdId : mCmdId;

        			send_msg = result;
					
					break;
			}

			// Reads the field once into a local because onDestroy on the main thread may null it
			// between the check and the send.
			MsgHandler handler = mMsgHandler;
			if ( handler != null ){
				handler.sendEmptyMessage( send_msg );
			}
		}
	}

	public boolean isUserAbort(){
		return mUserAbort;
	}

	protected void showQuitWarning() {
		finish();
	}

	@Override
    public void onCancel(DialogInterface dialog) {		
		if ( mUserAbort ){			
			mUserAbort = true;
			destroyStartActivity();
		}
	}
    
	private class MsgHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// Runs on the main thread, because the handler is created in onResume, so UI calls and
			// changes to mFinishToInit here need no locking.
			switch (msg.what) {
				case DO_DEINIT_PROCESS:
				{
					Log.e("Tom", "BaseStartActivity DO_DEINIT_PROCESS");
					
					startRunnable(mDeinitBaseActivityRunnable);
					break;
				}
				case FINISH_BY_ERROR:
				case FINISH_TO_DEINIT_PROCESS:
				{
					Log.e("Tom", "BaseStartActivity FINISH_BY_ERROR  FINISH_TO_DEINIT_PROCESS");
					
					System.exit(1);
					
					break;
				}
				case FINISH_TO_INIT_PROCESS:
				{
					Log.e("Tom", "BaseStartActivity FINISH_TO_INIT_PROCESS");
					
					// Set before finishToInitProcess, so Back is ignored from here on and a later
					// restart ends the process.
					mFinishToInit = true;
					
					finishToInitProcess();
					
					hideWaitDialog();
					
					break;
				}
			}
		}
	}
	
}
