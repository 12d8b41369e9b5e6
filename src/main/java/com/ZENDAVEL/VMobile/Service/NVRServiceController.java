/*
 * Wraps the Android service NVRService so screens can start, stop, bind and unbind it and then
 * reach it through one object. bindService records a context and a receiver action, and the
 * ServiceConnection callbacks set or clear mBoundService and report the change by broadcasting
 * ID_SERVICE_CONNECTED or ID_SERVICE_DISCONNECTED on that action. The usual order is startService,
 * which picks the storage path, then bindService, then wait for the connected broadcast before
 * making requests. The first addNVRInfo passes the path on to the service. Most request methods
 * return false or null while no service is connected, but the group at the end calls the service
 * directly and needs a live connection.
 */
package com.ZENDAVEL.VMobile.Service;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import com.ZENDAVEL.VMobile.Data.NVRChannelInfo;
import com.ZENDAVEL.VMobile.Data.NVRInfo;
import com.ZENDAVEL.android.util.QChannel;

public class NVRServiceController {
	/**
	 * Broadcast IDs go into the BROADCAST_ID extra. They are not declared in numeric order (18
	 * comes before 16 and 17) and 3 is not used, so receivers should match on the names.
	 */
	public final static int ID_SERVICE_CONNECTED					= 0;
	public final static int ID_SERVICE_DISCONNECTED					= 1;

	public final static int ID_NVR_INFO 							= 2;
	public final static int ID_NVR_CHANNEL_BITMAP					= 4;
	public final static int ID_NVR_CHANNEL_SERIAL_BITMAP			= 5;
	public final static int ID_NVR_CHANNEL_PTZ_CAPABILITY			= 6;
	public final static int ID_NVR_CHANNEL_STATUS					= 7;
	public final static int ID_NVR_EVENT_LOG						= 8;
	public final static int ID_NVR_EVENT_LOG_COUNT					= 9;
	public final static int ID_NVR_CLIENT_NOTIFICATION				= 10;
	public final static int ID_NVR_CHANNEL_PTZ_PRESET_TABLE			= 11;
	public final static int ID_NVR_CHANNEL_PTZ_PRESET				= 12;
	public final static int ID_NVR_CHANNEL_PLAYBACK_SESSION_ID		= 13;
	public final static int ID_NVR_CHANNEL_PLAYBACK_CONTROL			= 14;
	public final static int ID_NVR_CHANNEL_PLAYBACK_SERIAL_BITMAP	= 15;
	public final static int ID_NVR_CHANNEL_NEW_ICON_SAVED			= 18;
	public final static int ID_NVR_CHANNEL_NAME_CHANGED				= 16;


	public final static int ID_NVR_CHANNEL_LIVEVIEW_DISCONNECT		= 17;

	/**
	 * Playback session control codes are a separate numbering from the broadcast IDs above, and
	 * their values 0 to 7 overlap those IDs. A value can only be read correctly by knowing which
	 * field it came from.
	 */
	public final static int ID_NVR_PLAYBACK_SESSION_CTRL_UNKNOWN		= 0;
	public final static int ID_NVR_PLAYBACK_SESSION_CTRL_CLOSE			= 1;
	public final static int ID_NVR_PLAYBACK_SESSION_CTRL_NEXT			= 2;
	public final static int ID_NVR_PLAYBACK_SESSION_CTRL_PREV			= 3;
	public final static int ID_NVR_PLAYBACK_SESSION_CTRL_PLAY			= 4;
	public final static int ID_NVR_PLAYBACK_SESSION_CTRL_PAUSE			= 5;
	public final static int ID_NVR_PLAYBACK_SESSION_CTRL_SPEED			= 6;
	public final static int ID_NVR_PLAYBACK_SESSION_CTRL_SEEK			= 7;

	/**
	 * ID_NVR_PLAYBACK_FAIL has the same value as ID_NVR_CLIENT_NOTIFICATION, so a receiver has to
	 * tell them apart from the context of the broadcast.
	 */
	public final static int ID_NVR_PLAYBACK_FAIL						= 10;

	/**
	 * Intent extra keys written by sendBroadcastNotify; receivers must read with exactly these
	 * strings.
	 */
	public final static String BROADCAST_ID		= "MobileNVRBroadcastID";
	public final static String RETURN_CODE		= "ReturnCode";
	public final static String EXTRA_DATA_1		= "ExtraData1";
	public final static String EXTRA_DATA_2		= "ExtraData2";

	/**
	 * Return codes placed under RETURN_CODE; success is 0 and both failure kinds are negative.
	 */
	public final static int RETURN_CODE_SUCC		= 0;
	public final static int RETURN_CODE_FAIL		= -1;
	public final static int RETURN_CODE_USER_ABORT	= -2;

	/**
	 * mIsBound records that a bind was requested, not that the connection exists, and only guards
	 * unbindService. mBoundService is what the request methods test before forwarding.
	 */
	private boolean mIsBound = false;
	private NVRService mBoundService = null;
	
	private Context mContext = null;
	private String mBindServiceReceiverAction = null;
	/**
	 * filerootPath is set by startService. hasSetpath makes addNVRInfo hand it to the service only
	 * once per controller.
	 */
	private String filerootPath = null;
	private boolean hasSetpath = false;
	/**
	 * A single connection object serves both bind and unbind; Android needs the same instance in
	 * unbindService to match the earlier bind.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
	    public void onServiceConnected(ComponentName className, IBinder service) {
	    	// The cast only works when the service returns its LocalBinder, which is the case for
	    	// a service in the same process.
	    	mBoundService = ((NVRService.LocalBinder)service).getService();
	    	// The context and action used here are the ones stored by bindService; if they are
	    	// missing, sendBroadcastNotify sends nothing.
	    	sendBroadcastNotify(mContext, mBindServiceReceiverAction, NVRServiceController.ID_SERVICE_CONNECTED, NVRServiceController.RETURN_CODE_SUCC);
	    }

	    public void onServiceDisconnected(ComponentName className) {
	        // After this, the forwarding methods fall back to false or null until Android
	        // reconnects and onServiceConnected runs again.
	        mBoundService = null;
	        sendBroadcastNotify(mContext, mBindServiceReceiverAction, NVRServiceController.ID_SERVICE_DISCONNECTED, NVRServiceController.RETURN_CODE_SUCC);
	    }
	};
	/**
	 * The short form sends -1 for both extras, so receivers can treat -1 as "no extra data".
	 */
	public static void sendBroadcastNotify(Context context, String receiverAction, int broadcastID, int returnCode) {
		sendBroadcastNotify(context, receiverAction, broadcastID, returnCode, -1, -1);
	}
	/**
	 * Nothing is sent when the context is null or the action is null or empty. The intent is a
	 * normal global broadcast addressed by action string, so every receiver registered for that
	 * action gets it.
	 */
	public static void sendBroadcastNotify(Context context, String receiverAction, int broadcastID, int returnCode, int extraData1, int extraData2) {
		if (context != null && receiverAction != null && receiverAction.length() > 0) {
			Intent intentBroadcast = new Intent(receiverAction);
			intentBroadcast.putExtra(BROADCAST_ID, broadcastID);
			intentBroadcast.putExtra(RETURN_CODE, returnCode);
			intentBroadcast.putExtra(EXTRA_DATA_1, extraData1);
			intentBroadcast.putExtra(EXTRA_DATA_2, extraData2);
			context.sendBroadcast(intentBroadcast);
		}
	}
	
	
	/**
	 * Chooses a storage root ending in "/", then starts NVRService so it keeps running apart from
	 * any binding. It returns true once the start has been issued, and false only for a null
	 * context.
	 */
	public boolean startService(Context context) {
		boolean isSucc = false;
		if (context != null) {
			try
			{
				// getExternalFilesDir returns null when shared storage is unavailable; the
				// resulting NullPointerException is caught below, leaving filerootPath unchanged.
				filerootPath = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/";
			}
			catch (NullPointerException ne)
			{
				ne.printStackTrace();
			}
			
			// The fallback only runs when no path is held yet. After an earlier successful call, a
			// later external-storage failure keeps the old path rather than switching to internal
			// storage.
			if (filerootPath == null)
			{
				filerootPath = context.getFilesDir().getAbsolutePath() + "/"; //choose the inside storage for save replay files. 
				Log.e("DevTag", filerootPath);
			}
			if (filerootPath != null)
			{
				Intent intent = new Intent(context, NVRService.class);
				// A started service outlives its bound clients, so stopService is needed to end it
				// after unbinding.
				context.startService(intent);
				isSucc = true;
			}
		}
		return isSucc;
	}
	/**
	 * Returns true whenever the context is non-null, whether or not the service was running.
	 */
	public boolean stopService(Context context) {
		boolean isSucc = false;
		if (context != null) {
			Intent intent = new Intent(context, NVRService.class);
			context.stopService(intent);
			isSucc = true;
		}
		return isSucc;
	}
	/**
	 * The context and action are stored before binding because the connection callbacks use them
	 * to broadcast. mIsBound becomes true before the attempt, whatever the framework returns.
	 */
	public boolean bindService(Context context, String receiverAction) {
		boolean isSucc = false;
		if (context != null && receiverAction != null && receiverAction.length() > 0) {
			mIsBound = true;
			mContext = context;
			mBindServiceReceiverAction = receiverAction;
			// BIND_AUTO_CREATE creates the service if it is not already running. The result only
			// says the bind was accepted; the binder arrives later in onServiceConnected.
			isSucc = context.bindService(new Intent(context, NVRService.class), mConnection, Context.BIND_AUTO_CREATE);
		}
		return isSucc;
	}
	/**
	 * Unbinds only if this controller requested a bind. Android calls onServiceDisconnected only
	 * when a connection is lost, not on an explicit unbind, so mBoundService keeps its reference
	 * after this call.
	 */
	public boolean unbindService(Context context) {
		boolean isSucc = false;
		if (context != null && mIsBound) {
			context.unbindService(mConnection);
			mIsBound = false;
			isSucc = true;
		}
		return isSucc;
	}
	/**
	 * The first call while connected hands filerootPath to the service and marks it done.
	 * startService must have run before this, otherwise null is passed and the step is not
	 * repeated.
	 */
	public boolean addNVRInfo(String receiverAction, NVRInfo newNVRInfo) {
		boolean isSucc = false;
		if (mBoundService != null) {
			if (!hasSetpath)
			{
				mBoundService.setFilepath(filerootPath);
				hasSetpath = true;
			}
			isSucc = mBoundService.addNVRInfo(receiverAction, newNVRInfo);
		}
		return isSucc;
	}
	/**
	 * From here on, each method up to stopToQueryNVRChannelPlaybackSerialBitmap returns false
	 * while unconnected and otherwise returns the service's answer unchanged. The receiverAction
	 * is only passed through and is not used here.
	 */
	public boolean deleteNVRInfo(String receiverAction, NVRInfo nvrInfo) {
		boolean isSucc = false;
		if (mBoundService != null) {
			isSucc = mBoundService.deleteNVRInfo(receiverAction, nvrInfo);
		}
		return isSucc;
	}
	public boolean queryNVRInfo(String receiverAction, NVRInfo nvrInfo) {
		boolean isSucc = false;
		if (mBoundService != null) {
			isSucc = mBoundService.queryNVRInfo(receiverAction, nvrInfo);
		}
		return isSucc;
	}
	public boolean stopToQueryNVRInfo(String receiverAction, NVRInfo nvrInfo) {
		boolean isSucc = false;
		if (mBoundService != null) {
			isSucc = mBoundService.stopToQueryNVRInfo(receiverAction, nvrInfo);
		}
		return isSucc;
	}	
	public boolean resetToQueryAllNVRInfo(String receiverAction) {
		boolean isSucc = false;
		if (mBoundService != null) {
			isSucc = mBoundService.resetToQueryAllNVRInfo(receiverAction);
		}
		return isSucc;
	}	
	/**
	 * Returns the service's own object, or null when unconnected, so a null result does not by
	 * itself mean the recorder is unknown.
	 */
	public final NVRInfo getNVRInfo(String receiverAction, NVRInfo nvrInfo) {
		NVRInfo nvrInfoInService = null;
		if (mBoundService != null) {
			nvrInfoInService = mBoundService.getNVRInfo(receiverAction, nvrInfo);
		}
		return nvrInfoInService;
	}
	public final NVRChannelInfo getNVRChannelInfo(String receiverAction, NVRInfo nvrInfo) {
		NVRChannelInfo nvrChannelInfoInService = null;
		if (mBoundService != null) {
			nvrChannelInfoInService = mBoundService.getNVRChannelInfo(receiverAction, nvrInfo);
		}
		return nvrChannelInfoInService;
	}
	/**
	 * Bitmap requests exist in need, now, query and load forms; this class adds no logic to them,
	 * and their differences lie in the service.
	 */
	public boolean needToQueryNVRChannelBitmap(String receiverAction, NVRInfo nvrInfo, int channelIndex) {
		boolean isSucc = false;
		if (mBoundService != null) {
			isSucc = mBoundService.needToQueryNVRChannelBitmap(receiverAction, nvrInfo, channelIndex);
		}
		return isSucc;
	}
	public boolean nowQueryNVRChannelBitmap(String receiverAction, NVRInfo nvrInfo, int channelIndex) {
		boolean isSucc = false;
		if (mBoundService != null) {
			isSucc = mBoundService.nowQueryNVRChannelBitmap(receiverAction, nvrInfo, channelIndex);
		}
		return isSucc;
	}
	public boolean queryNVRChannelBitmap(String receiverAction, NVRInfo nvrInfo, int channelIndex) {
		boolean isSucc = false;
		if (mBoundService != null) {
			isSucc = mBoundService.queryNVRChannelBitmap(receiverAction, nvrInfo, channelIndex);
		}
		return isSucc;
	}
	
	public boolean loadNVRChannelBitmap(String receiverAction, NVRInfo nvrInfo, int channelIndex) {
		boolean isSucc = false;
		if (mBoundService != null) {
			isSucc = mBoundService.loadNVRChannelBitmap(receiverAction, nvrInfo, channelIndex);
		}
		return isSucc;
	}	
	
	public boolean stopToQueryNVRChannelBitmap(String receiverAction, NVRInfo nvrInfo, int channelIndex) {
		boolean isSucc = false;
		if (mBoundService != null) {
			isSucc = mBoundService.stopToQueryNVRChannelBitmap(receiverAction, nvrInfo, channelIndex);
		}
		return isSucc;
	}
	public boolean stopToQueryAllNVRChannelBitmap(String receiverAction) {
		boolean isSucc = false;
		if (mBoundService != null) {
			isSucc = mBoundService.stopToQueryAllNVRChannelBitmap(receiverAction);
		}
		return isSucc;
	}
	public boolean resetToQueryAllNVRChannelBitmap(String receiverAction) {
		boolean isSucc = false;
		if (mBoundService != null) {
			isSucc = mBoundService.resetToQueryAllNVRChannelBitmap(receiverAction);
		}
		return isSucc;
	}
	/**
	 * isUseCIF is handed to the service unchanged; the controller does not look at it.
	 */
	public boolean nowQueryNVRChannelSerialBitmap(String receiverAction, NVRInfo nvrInfo, int channelIndex, boolean isUseCIF) {
		boolean isSucc = false;
		if (mBoundService != null) {
			isSucc = mBoundService.nowQueryNVRChannelSerialBitmap(receiverAction, nvrInfo, channelIndex, isUseCIF);
		}
		return isSucc;
	}
	public boolean queryNVRChannelSerialBitmap(String receiverAction, NVRInfo nvrInfo, int channelIndex, boolean isUseCIF) {
		boolean isSucc = false;
		if (mBoundService != null) {
			isSucc = mBoundService.queryNVRChannelSerialBitmap(receiverAction, nvrInfo, channelIndex, isUseCIF);
		}
		return isSucc;
	}
	public boolean stopToQueryNVRChannelSerialBitmap(String receiverAction, NVRInfo nvrInfo, int channelIndex) {
		boolean isSucc = false;
		if (mBoundService != null) {
			isSucc = mBoundService.stopToQueryNVRChannelSerialBitmap(receiverAction, nvrInfo, channelIndex);
		}
		return isSucc;
	}
	public boolean stopToQueryAllNVRChannelSerialBitmap(String receiverAction) {
		boolean isSucc = false;
		if (mBoundService != null) {
			isSucc = mBoundService.stopToQueryAllNVRChannelSerialBitmap(receiverAction);
		}
		return isSucc;
	}
	public boolean queryNVRChannelPTZCapability(String receiverAction, NVRInfo nvrInfo, int channelIndex) {
		boolean isSucc = false;
		if (mBoundService != null) {
			isSucc = mBoundService.queryNVRChannelPTZCapability(receiverAction, nvrInfo, channelIndex);
		}
		return isSucc;
	}
	public boolean stopToQueryNVRChannelPTZCapability(String receiverAction, NVRInfo nvrInfo, int channelIndex) {
		boolean isSucc = false;
		if (mBoundService != null) {
			isSucc = mBoundService.stopToQueryNVRChannelPTZCapability(receiverAction, nvrInfo, channelIndex);
		}
		return isSucc;
	}
	public boolean stopToQueryAllNVRChannelPTZCapability(String receiverAction) {
		boolean isSucc = false;
		if (mBoundService != null) {
			isSucc = mBoundService.stopToQueryAllNVRChannelPTZCapability(receiverAction);
		}
		return isSucc;
	}
	public boolean queryNVRChannelStatus(String receiverAction, NVRInfo nvrInfo) {
		boolean isSucc = false;
		if (mBoundService != null) {
			isSucc = mBoundService.queryNVRChannelStatus(receiverAction, nvrInfo);
		}
		return isSucc;
	}
	public boolean stopToQueryNVRChannelStatus(String receiverAction, NVRInfo nvrInfo) {
		boolean isSucc = false;
		if (mBoundService != null) {
			isSucc = mBoundService.stopToQueryNVRChannelStatus(receiverAction, nvrInfo);
		}
		return isSucc;
	}
	public boolean stopToQueryAllNVRChannelStatus(String receiverAction) {
		boolean isSucc = false;
		if (mBoundService != null) {
			isSucc = mBoundService.stopToQueryAllNVRChannelStatus(receiverAction);
		}
		return isSucc;
	}
	public boolean resetNVREventLog(String receiverAction, NVRInfo nvrInfo) {
		boolean isSucc = false;
		if (mBoundService != null) {
			isSucc = mBoundService.resetNVREventLog(receiverAction, nvrInfo);
		}
		return isSucc;
	}
	/**
	 * alarmLogTypeBitmap is passed through as is, so any bit layout is defined by the service.
	 */
	public boolean queryNVREventLog(String receiverAction, NVRInfo nvrInfo, int alarmLogTypeBitmap) {
		boolean isSucc = false;
		if (mBoundService != null) {
			isSucc = mBoundService.queryNVREventLog(receiverAction, nvrInfo, alarmLogTypeBitmap);
		}
		return isSucc;
	}
	public boolean stopToQueryNVREventLog(String receiverAction, NVRInfo nvrInfo) {
		boolean isSucc = false;
		if (mBoundService != null) {
			isSucc = mBoundService.stopToQueryNVREventLog(receiverAction, nvrInfo);
		}
		return isSucc;
	}
	public boolean resetNVREventLogCountTime(String receiverAction, NVRInfo nvrInfo) {
		boolean isSucc = false;
		if (mBoundService != null) {
			isSucc = mBoundService.resetNVREventLogCountTime(receiverAction, nvrInfo);
		}
		return isSucc;
	}
	public boolean queryNVREventLogCount(String receiverAction, NVRInfo nvrInfo) {
		boolean isSucc = false;
		if (mBoundService != null) {
			isSucc = mBoundService.queryNVREventLogCount(receiverAction, nvrInfo);
		}
		return isSucc;
	}
	public boolean stopToQueryNVREventLogCount(String receiverAction, NVRInfo nvrInfo) {
		boolean isSucc = false;
		if (mBoundService != null) {
			isSucc = mBoundService.stopToQueryNVREventLogCount(receiverAction, nvrInfo);
		}
		return isSucc;
	}
	/**
	 * ptzCtrlCmd is forwarded without a range check; any validation of the command happens in the
	 * service.
	 */
	public boolean startNVRPTZCtrl(String receiverAction, NVRInfo nvrInfo, int channelIndex, int ptzCtrlCmd) {
		boolean isSucc = false;
		if (mBoundService != null) {
			isSucc = mBoundService.startNVRPTZCtrl(receiverAction, nvrInfo, channelIndex, ptzCtrlCmd);
		}
		return isSucc;
	}
	public boolean stopNVRPTZCtrl(String receiverAction, NVRInfo nvrInfo) {
		boolean isSucc = false;
		if (mBoundService != null) {
			isSucc = mBoundService.stopNVRPTZCtrl(receiverAction, nvrInfo);
		}
		return isSucc;
	}
	public boolean stopAllNVRPTZCtrl(String receiverAction) {
		boolean isSucc = false;
		if (mBoundService != null) {
			isSucc = mBoundService.stopAllNVRPTZCtrl(receiverAction);
		}
		return isSucc;
	}
	public boolean queryNVRPTZPresetTable(String receiverAction, NVRInfo nvrInfo, int channelIndex) {
		boolean isSucc = false;
		if (mBoundService != null) {
			isSucc = mBoundService.queryNVRPTZPresetTable(receiverAction, nvrInfo, channelIndex);
		}
		return isSucc;
	}
	public boolean stopToQueryNVRPTZPresetTable(String receiverAction, NVRInfo nvrInfo, int channelIndex) {
		boolean isSucc = false;
		if (mBoundService != null) {
			isSucc = mBoundService.stopToQueryNVRPTZPresetTable(receiverAction, nvrInfo, channelIndex);
		}
		return isSucc;
	}
	public boolean startNVRPTZPresetCtrl(String receiverAction, NVRInfo nvrInfo, int channelIndex, int ptzPresetIndex) {
		boolean isSucc = false;
		if (mBoundService != null) {
			isSucc = mBoundService.startNVRPTZPresetCtrl(receiverAction, nvrInfo, channelIndex, ptzPresetIndex);
		}
		return isSucc;
	}
	public boolean stopNVRPTZPresetCtrl(String receiverAction, NVRInfo nvrInfo) {
		boolean isSucc = false;
		if (mBoundService != null) {
			isSucc = mBoundService.stopNVRPTZPresetCtrl(receiverAction, nvrInfo);
		}
		return isSucc;
	}
	public boolean stopAllNVRPTZPresetCtrl(String receiverAction) {
		boolean isSucc = false;
		if (mBoundService != null) {
			isSucc = mBoundService.stopAllNVRPTZPresetCtrl(receiverAction);
		}
		return isSucc;
	}
	public boolean queryNVRClientNotification(String receiverAction, NVRInfo nvrInfo) {
		boolean isSucc = false;
		if (mBoundService != null) {
			isSucc = mBoundService.queryNVRClientNotification(receiverAction, nvrInfo);
		}
		return isSucc;
	}
	public boolean stopToQueryNVRClientNotification(String receiverAction, NVRInfo nvrInfo) {
		boolean isSucc = false;
		if (mBoundService != null) {
			isSucc = mBoundService.stopToQueryNVRClientNotification(receiverAction, nvrInfo);
		}
		return isSucc;
	}
	/**
	 * This overload and the next differ in their fourth argument, an int recording type here and a
	 * String event id there. Java picks between them from the static type of that argument.
	 */
	public boolean queryNVRPlaybackSession(String receiverAction, NVRInfo nvrInfo, int channelIndex, int recordingType
												, String playbackStartTime, String playbackEndTime) {
		boolean isSucc = false;
		if (mBoundService != null) {
			isSucc = mBoundService.queryNVRPlaybackSession(receiverAction, nvrInfo, channelIndex, recordingType
																, playbackStartTime, playbackEndTime);
		}
		return isSucc;
	}
	public boolean queryNVRPlaybackSession(String receiverAction, NVRInfo nvrInfo, int channelIndex, String eventId
												, String playbackEventIndex, String playbackStartTime) {
		boolean isSucc = false;
		if (mBoundService != null) {
			isSucc = mBoundService.queryNVRPlaybackSession(receiverAction, nvrInfo, channelIndex, eventId
																, playbackEventIndex, playbackStartTime);
		}
		return isSucc;
	}
	public boolean stopToQueryNVRPlaybackSession(String receiverAction, NVRInfo nvrInfo, int channelIndex) {
		boolean isSucc = false;
		if (mBoundService != null) {
			isSucc = mBoundService.stopToQueryNVRPlaybackSession(receiverAction, nvrInfo, channelIndex);
		}
		return isSucc;
	}
	/**
	 * The session id, command and parameter are forwarded as strings; the controller does no
	 * conversion or checking on them.
	 */
	public boolean startNVRPlaybackCtrl(String receiverAction, NVRInfo nvrInfo, int channelIndex, String playbackSessionID
														, String playbackCtrlCmd, String playbackCtrlParam) {
		boolean isSucc = false;
		if (mBoundService != null) {
			isSucc = mBoundService.startNVRPlaybackCtrl(receiverAction, nvrInfo, channelIndex, playbackSessionID
																, playbackCtrlCmd, playbackCtrlParam);
		}
		return isSucc;
	}
	public boolean stopNVRPlaybackCtrl(String receiverAction, NVRInfo nvrInfo, int channelIndex) {
		boolean isSucc = false;
		if (mBoundService != null) {
			isSucc = mBoundService.stopNVRPlaybackCtrl(receiverAction, nvrInfo, channelIndex);
		}
		return isSucc;
	}
	public boolean queryNVRChannelPlaybackSerialBitmap(String receiverAction, NVRInfo nvrInfo, int channelIndex, String playbackSessionID) {
		boolean isSucc = false;
		if (mBoundService != null) {
			isSucc = mBoundService.queryNVRChannelPlaybackSerialBitmap(receiverAction, nvrInfo, channelIndex, playbackSessionID);
		}
		return isSucc;
	}
	public boolean stopToQueryNVRChannelPlaybackSerialBitmap(String receiverAction, NVRInfo nvrInfo, int channelIndex) {
		boolean isSucc = false;
		if (mBoundService != null) {
			isSucc = mBoundService.stopToQueryNVRChannelPlaybackSerialBitmap(receiverAction, nvrInfo, channelIndex);
		}
		return isSucc;
	}

	/**
	 * Catching every exception also covers the case where no service is connected, so the setting
	 * is dropped silently in that state.
	 */
	public void setIsDisplaySingleChannel(boolean _isSingleChannel)
	{
		try
		{
			mBoundService.setIsSingleView(_isSingleChannel);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	/**
	 * Reads the service's field directly with no null check, so it may only be called while
	 * connected.
	 */
	public boolean getIsDisplaySingleChannel()
	{
		return (mBoundService.isSingleView);
	}
	/**
	 * This method and the rest below call the service with no null check, so callers must only use
	 * them between the connected and disconnected broadcasts.
	 */
	public QChannel getChannelInfo(String NVRIP, int channelIndex)
	{
		return mBoundService.getChannelInfo(NVRIP, channelIndex);
	}
	public Boolean setCurrStreamId(String NVRIP, int channelIndex, int StreamId)
	{
		return mBoundService.setCurrStreamId(NVRIP, channelIndex, StreamId);
	}
	public boolean isMultiStreamChannel(String NVRIP, int channelIndex)
	{
		return mBoundService.isMultiStreamChannel(NVRIP, channelIndex);
	}
	public void removeChannelInfo(String NVRIP, int channelIndex)
	{
		mBoundService.removeChannelInfo(NVRIP, channelIndex);
	}
	public void resetChannelInfo()
	{
		mBoundService.resetChannelInfo();
	}
	/**
	 * The parameter mContext hides the field of the same name; the Activity given here is what
	 * reaches the service, not the context stored by bindService.
	 */
	public void resetChannelInfo(Activity mContext)
	{
		mBoundService.resetChannelInfo(mContext);
	}
	public void stopAllService()
	{
		mBoundService.stopAllService();
	}	
}
