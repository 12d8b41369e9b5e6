/*
 * Collects app-wide constants: port limits and defaults, alert sound types, polling and timeout
 * periods in milliseconds, activity request codes, view indexes and the settings file name. It
 * also holds an enum for video display modes whose labels come from string resources.
 */
package com.ZENDAVEL.VMobile.Data;

import android.content.Context;

import com.ZENDAVEL.NVR.VMobile.R;

public class PreDefine {
	
	public static final boolean DEBUG = true;


	public static final int DEFAULT_HTTP_PORT_NUMBER = 80;
	/**
	 * 1 to 65535 is the full TCP port range, with 0 excluded.
	 */
	public static final int MIN_HTTP_PORT_NUMBER = 1;
	public static final int MAX_HTTP_PORT_NUMBER = 65535;
	public static final int DEFAULT_CHANNEL_NUMBER = 0;
	public static final int DEFAULT_NVR_NUMBER = 0;
	public static final int DEFAULT_PROFILE_NUMBER = 1;
	
	
	public static final String DEFAULT_PROFILE_NAME = "All cameras";
	
	
	/**
	 * The sound types are numbered 0 to 2 and ALERT_SOUND_TYPE_COUNT equals their count, so it can
	 * serve as a loop bound or array size.
	 */
	public static final int ALERT_SOUND_TYPE_SILENCE = 0;
	public static final int ALERT_SOUND_TYPE_RING = 1;
	public static final int ALERT_SOUND_TYPE_VIBRATION = 2;
	public static final int ALERT_SOUND_TYPE_COUNT = 3;
	
	
	public static final int DEFAULT_CHANNEL_STATUS_MILLISECONDS = 10000;  // 10 seconds
	public static final int DEFAULT_PTZ_CAPABILITY_MILLISECONDS = 60000;  // 60 seconds
	
	
	public static final int DEFAULT_RETRY_SERIAL_BITMAP_PERIOD = 10000;
	public static final int DEFAULT_RETRY_WAIT_TIME_MILLISECONDS = 10000;  // 10 seconds
	public static final int DEFAULT_EXIT_BACKKEY_HOLDTIME = 10000;	// 10 seconds
	public static final int DEFAULT_SEND_TIMEOUT = 5000;
	public static final int DEFAULT_RECV_TIMEOUT = 60000;
	public static final int DEFAULT_CLIENT_NOTIFICATION_PERIOD = 10000;		// 10 seconds 
	
	
	public static final int MAX_EVENT_LOG_COUNT = 50;  // 50 items
	public static final int DEFAULT_EVENT_LOG_COUNT_PERIOD = 10000;  // 10 seconds
	
	
	/**
	 * Each request code is distinct so onActivityResult can tell which started activity returned.
	 */
	public static final int REQUEST_CODE_NEW_SERVER = 100;
	public static final int REQUEST_CODE_EDIT_SERVER = 101;
	public static final int REQUEST_CODE_EDIT_CHANNEL = 102;
	public static final int REQUEST_CODE_LOGS_SEARCH = 103;
	
	public static final int REQUEST_CODE_ADD_PROFILE = 104;
	public static final int REQUEST_CODE_EDIT_PROFILE = 105;
	
	
	/**
	 * -1 marks no known view; the real views are numbered 0 to 4.
	 */
	public static final int VIEW_UNKNOWN = -1;
	public static final int VIEW_CHANNEL_LIST = 0;
	public static final int VIEW_LIVE = 1;
	public static final int VIEW_LOGS = 2;
	public static final int VIEW_PLAYBACK = 3;
	public static final int VIEW_SETTINGS = 4;
	
	
	public static final String nvrInfoSettingsFileName = "nvrInfoSettings";
	
	
	public enum videoMode 
	{
		full_mode(0),
		proportion_mode(1),
		original_mode(2);
		
	    /**
	     * Kept apart from ordinal(); toString switches on this number, so the constants may be
	     * reordered but must keep 0, 1 and 2 to get the right label.
	     */
	    private int m_mode = 0;

		videoMode(int mode)
	    {
	    	this.m_mode = mode;
	    }
		
	    /**
	     * Takes a Context to read string resources, so it overloads rather than overrides
	     * Object.toString(). The three declared constants hit cases 0 to 2, so none of them
	     * reaches the unknown label.
	     */
	    public String toString(Context appCntxt)
	    {
	    	String result = "";
	    	
	    	switch(this.m_mode)
	    	{
		    	case 0:
		    		result = appCntxt.getResources().getString(R.string.dm_fit_window);
		    		break;
		    	case 1:
		    		result = appCntxt.getResources().getString(R.string.dm_keep_ratio);
		    		break;
		    	case 2:
		    		result = appCntxt.getResources().getString(R.string.dm_origin_size);
		    		break;
		    	default:
		    		result = appCntxt.getResources().getString(R.string.unknown);
		    		break;
		    		
	    	}
	    	return result;
	    }
	} 

}
