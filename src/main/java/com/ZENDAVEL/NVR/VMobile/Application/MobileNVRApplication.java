/*
 * Holds the app-wide state: a profile loaded from storage, a controller for a background service,
 * a broadcast receiver that passes service messages on to registered listeners, and an alert sound
 * thread. init starts a fresh alert thread, then loads the profile, then starts and binds the
 * service. Starting the service also registers the receiver under an action string unique to this
 * process. deinit(Context) undoes these steps in reverse order. Listeners registered through
 * registerServiceNotify get each broadcast newest-first until one of them returns true, while
 * client-notification messages play the alert sound instead.
 */
package com.ZENDAVEL.NVR.VMobile.Application;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Vibrator;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ZENDAVEL.Common.Interface.BroadcastNotifyInterface;
import com.ZENDAVEL.NVR.VMobile.DataService.QNNVRDataService;
import com.ZENDAVEL.NVR.VMobile.R;
import com.ZENDAVEL.VMobile.Data.NVRChannelInfo;
import com.ZENDAVEL.VMobile.Data.NVRInfo;
import com.ZENDAVEL.VMobile.Data.NVRProfile;
import com.ZENDAVEL.VMobile.Data.PreDefine;
import com.ZENDAVEL.VMobile.Service.AlertSoundThread;
import com.ZENDAVEL.VMobile.Service.NVRServiceController;

import java.util.ArrayList;

public class MobileNVRApplication extends Application
{	
	/**
	 * Recorded by init(Context) as the opened file name when the default profile is loaded;
	 * getInitFileName returns it.
	 */
	private static final String MOBILE_NVR_INI_FILE = "MobileNVR_Ini_File";
	private NVRProfile mNVRProfile = null;
	private NVRServiceController mNVRServiceCtrl = null;
	private MobileNVRBroadcastReceiver mMobileNVRBroadcastReceiver = null;
	private String mReceiverAction = null;
	/**
	 * Created and cleared together with the receiver in registerMobileNVRReceiver, so a non-null
	 * list also means the receiver is registered; index 0 holds the newest listener.
	 */
	private ArrayList<BroadcastNotifyInterface> mBroadcastNotifyCtrlList = null;
	private AlertSoundThread mAlertSoundThread = null;
	private String openFileName = null;
	
	/**
	 * Copied from the profile only after a successful load in either init method.
	 */
	public String applicationProfileName = null;
	
	public void onCreate()
	{
		super.onCreate();
	}
	
	public void onTerminate()
	{
		super.onTerminate();
	}
	
	
	/**
	 * Loads the default profile at most once: while a profile is held it returns true without
	 * reloading, so deinitProfile has to run before another profile can be loaded.
	 */
	private boolean initProfile()
	{
		boolean ret = true;
		
		if(mNVRProfile != null)
		{
			return true;
		}
		
		mNVRProfile = new NVRProfile();
		if(mNVRProfile == null)
		{
			return false;
		}

		ret = mNVRProfile.init(this);
		
		return ret;
	}
	
	/**
	 * Because of the same guard, the selected name is ignored when a profile is already loaded.
	 */
	public boolean initProfile(String selectedProfileName)
	{
		boolean ret = true;
		
		if(mNVRProfile != null)
		{
			return true;
		}
		
		mNVRProfile = new NVRProfile();
		if(mNVRProfile == null)
		{
			return false;
		}

		ret = mNVRProfile.init(this, selectedProfileName);
		
		return ret;
	}	
	
	/**
	 * Unlike deinitProfileWithoutSave, this calls the profile's deinit rather than
	 * deinitWithoutSave, then releases it and clears the field so the next init loads a fresh
	 * profile.
	 */
	private void deinitProfile()
	{	
		if(mNVRProfile != null)
		{	
			mNVRProfile.deinit();
			if(mNVRProfile != null)
			{
				mNVRProfile.release();
			}
			mNVRProfile = null;
		}		
	}
	private void deinitProfileWithoutSave()
	{
		if(mNVRProfile != null){
			mNVRProfile.deinitWithoutSave();
			if(mNVRProfile != null){
				mNVRProfile.release();
			}
			mNVRProfile = null;
		}
	}
	
	
	/**
	 * The receiver is registered before the service is started and bound, so broadcasts sent on
	 * this process's action during startup already have a receiver. An existing controller
	 * short-circuits to true without starting anything again.
	 */
	private boolean initService(Context context)
	{
		if(context == null)
		{
			return false;
		}
		
		if(mNVRServiceCtrl != null)
		{
			return true;
		}
		
		mNVRServiceCtrl = new NVRServiceController();
		if(mNVRServiceCtrl == null)
		{
			return false;
		}

		if(!registerMobileNVRReceiver(true))
		{
			return false;
		}
		
		mNVRServiceCtrl.startService(context);
		mNVRServiceCtrl.bindService(context, getReceiverAction());	
		
		return true;		
	}
	
	/**
	 * Unregisters the receiver and drops all listeners first, then unbinds before stopping.
	 * Returns false only for a null context.
	 */
	private boolean deinitService(Context context)
	{
		if(context == null)
		{
			return false;
		}
		
		if(mNVRServiceCtrl != null)
		{	
			registerMobileNVRReceiver(false);
			mNVRServiceCtrl.unbindService(context);
			mNVRServiceCtrl.stopService(context);
		}
		mNVRServiceCtrl = null;
		
		return true;		
	}

	/**
	 * Registering acts only while the list is null, so repeated calls never register the receiver
	 * twice; unregistering drops every listener along with the receiver.
	 */
	private boolean registerMobileNVRReceiver(boolean enableRegister)
	{
		boolean ret = true;
		
		if(enableRegister)
		{
			if(mBroadcastNotifyCtrlList == null)
			{
				mBroadcastNotifyCtrlList = new ArrayList<BroadcastNotifyInterface>();
				if(mBroadcastNotifyCtrlList == null)
				{
					ret = false;
				}
				else
				{
					mMobileNVRBroadcastReceiver = new MobileNVRBroadcastReceiver();
					IntentFilter intentFilter = new IntentFilter(getReceiverAction());
					registerReceiver(mMobileNVRBroadcastReceiver, intentFilter);
				}
			}
		}
		else
		{
			
			if(mBroadcastNotifyCtrlList != null)
			{	
				mBroadcastNotifyCtrlList.clear();
			}
			mBroadcastNotifyCtrlList = null;
			
			if(mMobileNVRBroadcastReceiver != null)
			{
				unregisterReceiver(mMobileNVRBroadcastReceiver);
			}
			mMobileNVRBroadcastReceiver = null;
		}
		
		return ret;
	}
	
	/**
	 * Any running alert thread is silenced and aborted before a new one starts, so repeated init
	 * calls leave one live thread. Returns true only when both the profile and the service come
	 * up. If the service fails, the profile stays loaded and openFileName keeps its old value.
	 */
	public boolean init(Context context)
	{
		/* Init Notify Alert Sound */
		if(mAlertSoundThread != null)
		{
			mAlertSoundThread.doAlertSoundNotify(false, 0);
			mAlertSoundThread.setUserAbort(true);
		}
		mAlertSoundThread = new AlertSoundThread(getApplicationContext());
		if(mAlertSoundThread != null)
		{
			mAlertSoundThread.start();
		}
		if(initProfile())
		{
			applicationProfileName = mNVRProfile.applicationProfileName;
			if(initService(context))
			{
				openFileName = MOBILE_NVR_INI_FILE;
				return true;
			}
		}
		return false;
	}

	/**
	 * Teardown runs in the reverse of init's order: service, then profile, then alert thread.
	 */
	public void deinit(Context context)
	{		
		deinitService(context);
		deinitProfile();
		/* Deinit Notify Alert Sound */
		if(mAlertSoundThread != null)
		{
			mAlertSoundThread.doAlertSoundNotify(false, 0);
			mAlertSoundThread.setUserAbort(true);
		}
		mAlertSoundThread = null;		
	}
	
	/**
	 * Drops only the profile. The service, the receiver and the alert thread keep running.
	 */
	public void deinit(){
		deinitProfile();
	}
	public void deinitWithoutSave(){
		deinitProfileWithoutSave();
	}
	
	/**
	 * Same sequence as init(Context), except that the named profile is loaded and its name becomes
	 * the opened file name.
	 */
	public boolean init(Context context, String selectedProfileName)
	{
		/* Init Notify Alert Sound */
		if(mAlertSoundThread != null)
		{
			mAlertSoundThread.doAlertSoundNotify(false, 0);
			mAlertSoundThread.setUserAbort(true);
		}
		mAlertSoundThread = new AlertSoundThread(getApplicationContext());
		if(mAlertSoundThread != null)
		{
			mAlertSoundThread.start();
		}
		if(initProfile(selectedProfileName))
		{
			applicationProfileName = mNVRProfile.applicationProfileName;
			if(initService(context))
			{
				openFileName = selectedProfileName;
				return true;
			}
		}
		return false;
	}
	
	public NVRProfile getNVRProfile()
	{
		return mNVRProfile;
	}	
	
	public NVRServiceController getNVRServiceController()
	{
		return mNVRServiceCtrl;
	}
	
	/**
	 * Built once from the process id and cached, so receiver registration, service binding and
	 * service queries all use the same string; for example, process 1234 gives
	 * "MobileNVR_Broadcast_Receiver_ID_1234".
	 */
	public String getReceiverAction()
	{
		if(mReceiverAction == null)
		{
			int myProcessID = android.os.Process.myPid();
			mReceiverAction = "MobileNVR_Broadcast_Receiver_ID_"+myProcessID;
		}
		return mReceiverAction;
	}
	
	/**
	 * Registers the receiver on demand. Earlier entries of the same object (compared by identity)
	 * are removed, scanning from the end so removals don't shift indexes not yet visited. The
	 * listener is then put at the front. For example, registering B into [A, B] gives [B, A].
	 */
	public boolean registerServiceNotify(BroadcastNotifyInterface notifyCtrl)
	{
		if(notifyCtrl == null)
		{
			return false;
		}
		
		if(mBroadcastNotifyCtrlList == null)
		{
			if(!registerMobileNVRReceiver(true))
			{
				return false;
			}
		}
		
		int count = mBroadcastNotifyCtrlList.size();
		for(int i=count-1; i>=0; i--)
		{
			if(notifyCtrl == mBroadcastNotifyCtrlList.get(i))
			{
				mBroadcastNotifyCtrlList.remove(i);
			}
		}
		
		mBroadcastNotifyCtrlList.add(0, notifyCtrl);
		return true;
	}
	
	/**
	 * Removes only the first entry identical to the argument, and does nothing when no receiver is
	 * registered.
	 */
	public void unregisterServiceNotify(BroadcastNotifyInterface notifyCtrl)
	{
		if(mBroadcastNotifyCtrlList == null)
		{
			return;
		}
		
		int count = mBroadcastNotifyCtrlList.size();
		for(int i=0; i<count; i++)
		{
			if(notifyCtrl == mBroadcastNotifyCtrlList.get(i))
			{
				mBroadcastNotifyCtrlList.remove(i);
				break;
			}
		}
	}
	
	public void enableAlertSoundNotify(boolean enableAlertSoundNotify)
	{
		if(mAlertSoundThread != null)
		{	
			mAlertSoundThread.enableAlertSoundNotify(enableAlertSoundNotify);
		}
	}
	
	/**
	 * The alert sound type is read from the app settings (the Settings screen's alert sound, whose
	 * order silent/ringtone/vibrate gives 0/1/2) on every call, so a changed setting applies to
	 * the next alert.
	 */
	public void doAlertSoundNotify(boolean isStartAlertSound)
	{
		/* Alert sound type 0 means no alert sound */
		int alertSoundType = QNNVRDataService.sharedInstance().getAppSettings().getAlertType().ordinal();
		if(alertSoundType == PreDefine.ALERT_SOUND_TYPE_SILENCE)
		{
			return;
		}
		
		if(mAlertSoundThread != null)
		{	
			mAlertSoundThread.doAlertSoundNotify(isStartAlertSound, alertSoundType);
		}
	}
	
	/**
	 * Asks the service to reset the event log count time for each NVR in the profile, skipping
	 * null entries.
	 */
	public void resetAllNVRInfoEventLogsCount()
	{
		if(mNVRProfile == null)
		{
			return;
		}
		
		int nvrInfoCount = mNVRProfile.getNVRInfoCount();
		if(nvrInfoCount == 0)
		{
			return;
		}
		
		NVRInfo nvrInfo = null;
		for(int i=0; i<nvrInfoCount; i++)
		{
			nvrInfo = mNVRProfile.getNVRInfoFromList(i);
			if(nvrInfo != null)
			{
				mNVRServiceCtrl.resetNVREventLogCountTime(getReceiverAction(), nvrInfo);
			}
		}	
	}

	/**
	 * Sums the event log counts the service reports for each NVR; NVRs without channel info add
	 * nothing. For example, 3 + 0 + 5 gives 8.
	 */
	public long getAllNVRInfoEventLogsCount()
	{
		if(mNVRProfile == null)
		{
			return 0;
		}
		
		long logsCount = 0;
		int nvrInfoCount = mNVRProfile.getNVRInfoCount();
		if(nvrInfoCount == 0)
		{
			return logsCount;
		}
		
		NVRInfo nvrInfo = null;
		NVRChannelInfo nvrChannelInfo = null;
		for(int i=0; i<nvrInfoCount; i++)
		{
			nvrInfo = mNVRProfile.getNVRInfoFromList(i);
			if(nvrInfo != null)
			{
				nvrChannelInfo = mNVRServiceCtrl.getNVRChannelInfo(getReceiverAction(), nvrInfo);
				if(nvrChannelInfo != null)
				{
					logsCount += nvrChannelInfo.getEventLogInfoCount();
				}
			}
		}
		
		return logsCount;		
	}	
	

	
	/**
	 * Hides the badge when the count is 0; otherwise it may vibrate, shows the count, and places
	 * the badge over the logs button.
	 */
	public void updateLogsCountToTextView(Activity activity)
	{
		if(activity != null)
		{
			TextView textView = (TextView)activity.findViewById(R.id.IDTEXT_LOGS_COUNT);
			if(textView != null)
			{
				long count = getAllNVRInfoEventLogsCount();
				if(count == 0)
				{
					textView.setVisibility(View.INVISIBLE);
				}
				else
				{
					/* Alert sound type 2 means vibration */
					switch(mNVRProfile.getAlertSoundType())
					{
						case PreDefine.ALERT_SOUND_TYPE_VIBRATION:
							// Vibrates for 500 milliseconds.
							Vibrator vibrator = (Vibrator)(getSystemService(Context.VIBRATOR_SERVICE));
							vibrator.vibrate(500);
							break;
						
						default:
							
							break;
					}
					
					/* Add length of log text */
					final int marginShiftBase = 3;
					View linearMainClientContainer = activity.findViewById(R.id.IDLINEAR_MAIN_CLIENT_CONTAINER);
					int maxRight = 0;
					if(linearMainClientContainer != null)
					{
						maxRight = linearMainClientContainer.getWidth();
					}
					
					View logButton =activity.findViewById(R.id.IDBTN_LOGS);
					if(logButton != null)
					{
						textView.setText(String.valueOf(count));
						textView.setVisibility(View.VISIBLE);
						
						// Both specs of 0 are UNSPECIFIED, so the measured width is the text's
						// natural width.
						textView.measure(0, 0);
						int textViewLength = textView.getMeasuredWidth();
						// The badge overlaps the button's right edge by a third of its own width.
						// For example, with the button's right at 300 and a badge 60 wide, left is
						// 280; with a 320-wide container, 280 + 60 exceeds 320, so left becomes
						// 260. A maxRight of 0 (container not found or not laid out) skips this
						// clamp.
						int leftMargin = logButton.getRight()-textViewLength/marginShiftBase;
						int topMargin = logButton.getTop();
						if(maxRight != 0)
						{
							if(maxRight < leftMargin+textViewLength)
							{
								leftMargin = maxRight-textViewLength;
							}
						}			
						
						// The cast assumes the badge's parent is a RelativeLayout.
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)textView.getLayoutParams();
						if(params != null)
						{
							params.setMargins(leftMargin, topMargin, 0, 0);
							textView.setLayoutParams(params);
						}
					}
				}
			}
		}
	}
	
	public void saveNVRinfo(){
		if(mNVRProfile!=null){
			mNVRProfile.saveTotalInfo();
		}
	}
	
	public String getInitFileName(){
		return openFileName;
	}
	
	/**
	 * Reads four int extras, with -1 when an extra is absent. Messages arriving after
	 * unregistration are ignored. Other messages go to listeners in list order and stop at the
	 * first one that returns true.
	 */
	private class MobileNVRBroadcastReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			int msgId = intent.getIntExtra("MobileNVRBroadcastID", -1);
	    	int returnCode = intent.getIntExtra("ReturnCode", -1);
	    	int extraData1 = intent.getIntExtra("ExtraData1", -1);
	    	int extraData2 = intent.getIntExtra("ExtraData2", -1);			
			
	    	if(mBroadcastNotifyCtrlList == null)
	    	{
	    		return;
	    	}
	    	
	    	/* Message id 10 triggers the alert sound instead of being dispatched */
	    	if(msgId == NVRServiceController.ID_NVR_CLIENT_NOTIFICATION)
	    	{
	    		doAlertSoundNotify(true);
	    	}
	    	else
	    	{
			
			int count = mBroadcastNotifyCtrlList.size();
			BroadcastNotifyInterface broadcastNotifyCtrl = null;
			for(int i=0; i<count; i++)
			{
				broadcastNotifyCtrl = mBroadcastNotifyCtrlList.get(i);
				if(broadcastNotifyCtrl != null)
				{
					if(broadcastNotifyCtrl.onBroadcastNotify(msgId, returnCode, extraData1, extraData2) == true)
					{
						return;
					}
				}
			}
	    	}
		}		
	}	
	
}
