/*
 * Groups the numeric and text constants used when talking to an NVR over HTTP. They cover channel
 * status values, bit flags for events, frame status and PTZ capabilities, playback session
 * commands with their parameter formats, and PTZ command codes. Nothing here is computed; callers
 * compare, mask or format with these values.
 */
package com.ZENDAVEL.VMobile.Data;

public class NVRHttpDef 
{
	// channel status
	public static final int NVR_CHANNEL_STATUS_MANUAL_RECORD_STOP = 0;
    public static final int NVR_CHANNEL_STATUS_MANUAL_RECORD_START = 1;
    public static final int NVR_CHANNEL_STATUS_MANUAL_RECORD_ENABLE = 2;
    
    // for monitor
    public static final int NVR_CHANNEL_STATUS_MONITOR_PERMISSION_ENABLE = 1;
    
    // for playback
    public static final int NVR_CHANNEL_STATUS_PLAYBACK_PERMISSION_ENABLE = 1;
   
    // channel event setting
    public static final int NVR_CHANNEL_STATUS_EVENT_SETTINGS_MOTION = 1;
    public static final int NVR_CHANNEL_STATUS_EVENT_SETTINGS_ALARM_1 = 2;
    public static final int NVR_CHANNEL_STATUS_EVENT_SETTINGS_ALARM_2 = 4;
    public static final int NVR_CHANNEL_STATUS_EVENT_SETTINGS_ALARM_3 = 8;
    
    // channel event trigger
    public static final int NVR_CHANNEL_STATUS_EVENT_TRIGGER_MOTION = 1;
    public static final int NVR_CHANNEL_STATUS_EVENT_TRIGGER_ALARM_1 = 2;
    public static final int NVR_CHANNEL_STATUS_EVENT_TRIGGER_ALARM_2 = 4;
    public static final int NVR_CHANNEL_STATUS_EVENT_TRIGGER_ALARM_3 = 8;
    
    // event log level
    public static final int EVENT_LOG_LEVEL_ERROR = 1;
    public static final int EVENT_LOG_LEVEL_WARNING = 2;
    public static final int EVENT_LOG_LEVEL_INFORMATION = 4;
    
    // Frame status
    public static final int NVR_FRAME_STATUS_ALARM_RECORDING       = 0x01;
    public static final int NVR_FRAME_STATUS_PRE_RECORDING         = 0x02;
    public static final int NVR_FRAME_STATUS_SCHEDULE_RECORDING    = 0x04;
    public static final int NVR_FRAME_STATUS_MANUAL_RECORDING      = 0x08;
    
    // BASE64
    public static final String BASE64_NAME_PASSWORD_AUTH	       = "%s:%s";
    
    // Session control
  	public static final String NVR_PLAYBACK_SESSION_CTRL_OPEN = "open";
  	public static final String NVR_PLAYBACK_SESSION_CTRL_CLOSE = "close";
  	public static final String NVR_PLAYBACK_SESSION_CTRL_PLAY = "play";
  	public static final String NVR_PLAYBACK_SESSION_CTRL_LIVE = "live";
      
      
  	public static final String NVR_PLAYBACK_SESSION_CTRL_PAUSE = "pause";
  	public static final String NVR_PLAYBACK_SESSION_CTRL_SPEED = "speed";
  	public static final String NVR_PLAYBACK_SESSION_CTRL_SEEK = "seek";
  	public static final String NVR_PLAYBACK_SESSION_CTRL_NEXT = "next";
  	public static final String NVR_PLAYBACK_SESSION_CTRL_PREV = "prev";
  		
  	/**
  	 * Filled with String.format: the seek value goes in as text, while speed takes an int, so
  	 * speed 2 gives "speed=2".
  	 */
  	public static final String NVR_PLAYBACK_SESSION_CTRL_PARAM_FORMAT_SEEK = "seek_time=%s";
  	public static final String NVR_PLAYBACK_SESSION_CTRL_PARAM_FORMAT_SPEED = "speed=%d";    
      
    // PTZ command
  	public static final int PTZ_COMMAND_UP		= 0;
  	public static final int PTZ_COMMAND_DOWN 	= 1;
  	public static final int PTZ_COMMAND_LEFT 	= 2;
    public static final int PTZ_COMMAND_RIGHT 	= 3;

    public static final int PTZ_COMMAND_ZOOM_IN		= 8;
    public static final int PTZ_COMMAND_ZOOM_OUT 	= 9;
    
    public static final int PTZ_COMMAND_FOCUS_FAR	= 10;
    public static final int PTZ_COMMAND_FOCUS_NEAR 	= 11;
    public static final int PTZ_COMMAND_HOME 		= 13;
    
    public static final int PTZ_COMMAND_START_MOVE 	= 23;
    public static final int PTZ_COMMAND_END_MOVE 	= 24;
    
    
    // PTZ CAPABILITY bitmask
  	public static final int PTZ_CAPABILITY_BITMASK_PAN	     = 0x01;
  	public static final int PTZ_CAPABILITY_BITMASK_TILT 	 = 0x02;
  	public static final int PTZ_CAPABILITY_BITMASK_ZOOM 	 = 0x04;
    public static final int PTZ_CAPABILITY_BITMASK_FOCUS 	 = 0x08;

    public static final int PTZ_CAPABILITY_BITMASK_PRESET	 = 0x10;
    public static final int PTZ_CAPABILITY_BITMASK_HOME 	 = 0x20;
    public static final int PTZ_CAPABILITY_BITMASK_SET_POS 	 = 0x40;
    
    /**
     * The continuous-move bits sit above the low byte, so a check of the low byte alone misses
     * them.
     */
    public static final int PTZ_CAPABILITY_CONTINUOUS_MOVE 	 = 0x100;
    public static final int PTZ_CAPABILITY_CONTINUOUS_MOVE_X = 0x200;
    
    
    public static final int NVR_PLAYBACK_RECORDING_TYPE_ALL = 0;
    public static final int NVR_PLAYBACK_RECORDING_TYPE_ALARM  = 1;
    
    public static final int NVR_PLAYBACK_RECORDING_SOURCE_MAIN = 0;
    public static final int NVR_PLAYBACK_RECORDING_SOURCE_SECONDARY = 1;
}
