/*
 * Holds the raw HTTP request templates and integer codes a client uses to talk to an NVR server
 * over a socket. Each request template is a complete GET request line plus headers, ending in the
 * blank line that closes the header block, and is filled with String.format. In every template the
 * query arguments come first, then host, port and a Basic credential, which is the user:password
 * text from BASE64_NAME_PASSWORD_AUTH after Base64 encoding. The integer constants are command
 * codes, bit masks and status values that callers put into those templates or test against server
 * replies. The class has no state: every field is static final.
 */
package com.ZENDAVEL.VMobile.Service;

public class NVRHttpDef {

	//QNAP NVR HTTP command
	public final static String BASE64_NAME_PASSWORD_AUTH = "%s:%s";
	/**
	 * The format arguments are host (String), port (int) and the encoded credential. The
	 * User-Agent value here ends in a space, which the other templates do not have.
	 */
	public final static String NVR_HTTP_GET_SYSTEM_INFO = "GET /cgi-bin/getparam.cgi?server_name=&channel_no=&channel_names= HTTP/1.1\r\n"
			+ "Accept: */*\r\n"
			+ "Host: %s:%d\r\n"
			+ "User-Agent: MobileNVR-Client \r\n"
			+ "Authorization: Basic %s\r\n"
			+ "Proxy-Connection: Keep-Alive\r\n\r\n";
	
	/**
	 * The format arguments are channel, host, port and credential. This template differs from
	 * NVR_HTTP_GET_CHANNEL_SERIAL_FRAME only in frames=1 rather than frames=0, and in having no
	 * resolution argument.
	 */
	public final static String NVR_HTTP_GET_A_CHANNEL_FRAME = "GET /cgi-bin/qlive.cgi?ch=%d&frames=1 HTTP/1.1\r\n"
			+ "Accept: */*\r\n"
			+ "Host: %s:%d\r\n"
			+ "User-Agent: MobileNVR-Client\r\n"
			+ "Authorization: Basic %s\r\n"
			+ "Proxy-Connection: Keep-Alive\r\n\r\n";
	
	/**
	 * The channel_id value fills the first %d. The host, port and credential follow, as in every
	 * template here.
	 */
	public final static String NVR_HTTP_GET_A_CHANNEL_SET_STATUS = "GET /cgi-bin/param.cgi?action=list&group=Channel.Connection&channel_id=%d HTTP/1.1\r\n"
			+ "Accept: */*\r\n"
			+ "Host: %s:%d\r\n"
			+ "User-Agent: MobileNVR-Client\r\n"
			+ "Authorization: Basic %s\r\n"
			+ "Proxy-Connection: Keep-Alive\r\n\r\n";
	
	public final static String NVR_HTTP_GET_CHANNEL_SERIAL_FRAME = "GET /cgi-bin/qlive.cgi?ch=%d&frames=0&resolution=%d HTTP/1.1\r\n"
			+ "Accept: */*\r\n"
			+ "Host: %s:%d\r\n"
			+ "User-Agent: MobileNVR-Client\r\n"
			+ "Authorization: Basic %s\r\n"
			+ "Proxy-Connection: Keep-Alive\r\n\r\n";
	
	/**
	 * The command number 16 is fixed in the text, so only the channel, host, port and credential
	 * are supplied.
	 */
	public final static String NVR_HTTP_GET_CHANNEL_PTZ_CAPABILITY = "GET /cgi-bin/ptz.cgi?ch=%d&command=16 HTTP/1.1\r\n"
			+ "Accept: */*\r\n"
			+ "Host: %s:%d\r\n"
			+ "User-Agent: MobileNVR-Client\r\n"
			+ "Authorization: Basic %s\r\n"
			+ "Proxy-Connection: Keep-Alive\r\n\r\n";
	
	/**
	 * The command number 15 is fixed in the text. The same ptz.cgi endpoint serves the movement
	 * and preset templates below.
	 */
	public final static String NVR_HTTP_GET_CHANNEL_PTZ_PRESET_TABLE = "GET /cgi-bin/ptz.cgi?ch=%d&command=15 HTTP/1.1\r\n"
			+ "Accept: */*\r\n"
			+ "Host: %s:%d\r\n"
			+ "User-Agent: MobileNVR-Client\r\n"
			+ "Authorization: Basic %s\r\n"
			+ "Proxy-Connection: Keep-Alive\r\n\r\n";
	
	//for channel info
	public final static String NVR_HTTP_GET_MULTISTREAM_INFO = "GET /cgi-bin/getmultistreaminfo.cgi?ch=%d&cmd=get HTTP/1.1\r\n"
			+ "Accept: */*\r\n"
			+ "Host: %s:%d\r\n"
			+ "User-Agent: MobileNVR-Client\r\n"
			+ "Authorization: Basic %s\r\n"
			+ "Proxy-Connection: Keep-Alive\r\n\r\n";
	
	//for channel stream
	public final static String NVR_HTTP_GET_STREAM = "GET /cgi-bin/getstream.cgi?ch=%d&stream_id=%d&cmd=get HTTP/1.1\r\n"
			+ "Accept: */*\r\n"
			+ "Host: %s:%d\r\n"
			+ "User-Agent: MobileNVR-Client\r\n"
			+ "Authorization: Basic %s\r\n"
			+ "Proxy-Connection: Keep-Alive\r\n\r\n";
	
	/**
	 * This template has no query arguments, so it takes only host, port and credential.
	 */
	public final static String NVR_HTTP_NOTIFY = "GET /cgi-bin/notify.cgi HTTP/1.1\r\n"
            + "Accept: */*\r\n"
            + "Host: %s:%d\r\n"
            + "User-Agent: MobileNVR-Client\r\n"
            + "Authorization: Basic %s\r\n"
            + "Proxy-Connection: Keep-Alive\r\n\r\n";

	/**for PTZ start **/
	public final static String NVR_HTTP_SET_CHANNEL_PTZ = "GET /cgi-bin/ptz.cgi?ch=%d&command=%d HTTP/1.1\r\n"
            + "Accept: */*\r\n"
            + "Host: %s:%d\r\n"
            + "User-Agent: MobileNVR-Client\r\n"
            + "Authorization: Basic %s\r\n"
            + "Proxy-Connection: Keep-Alive\r\n\r\n";
	
	/**
	 * The command number 12 is fixed here, and the format arguments are channel, arg, host, port
	 * and credential. The value 12 is not among the PTZ_COMMAND_* codes.
	 */
	public final static String NVR_HTTP_SET_CHANNEL_PTZ_PRESET = "GET /cgi-bin/ptz.cgi?ch=%d&command=12&arg=%d HTTP/1.1\r\n"
            + "Accept: */*\r\n"
            + "Host: %s:%d\r\n"
            + "User-Agent: MobileNVR-Client\r\n"
            + "Authorization: Basic %s\r\n"
            + "Proxy-Connection: Keep-Alive\r\n\r\n";
	

	/**
	 * These codes fill the second %d of NVR_HTTP_SET_CHANNEL_PTZ. For example,
	 * format(NVR_HTTP_SET_CHANNEL_PTZ, 1, PTZ_COMMAND_ZOOM_IN, host, port, cred) gives
	 * "ch=1&command=8". The values are not contiguous: 4 to 7 and 12 are not defined here.
	 */
	public static final int PTZ_COMMAND_UP = 0;
	public static final int PTZ_COMMAND_DOWN = 1;
	public static final int PTZ_COMMAND_LEFT = 2;
	public static final int PTZ_COMMAND_RIGHT = 3;
	public static final int PTZ_COMMAND_ZOOM_IN = 8;
	public static final int PTZ_COMMAND_ZOOM_OUT = 9;
	public static final int PTZ_COMMAND_FOCUS_FAR = 10;
	public static final int PTZ_COMMAND_FOCUS_NEAR = 11;
	public static final int PTZ_COMMAND_HOME = 13;

	/**
	 * Each mask is a distinct single bit, so a capability value is tested with (value & mask) !=
	 * 0. For example, 0x15 contains PAN (0x01), ZOOM (0x04) and PRESET (0x10).
	 */
	public static final int PTZ_CAPABILITY_BITMASK_PAN 		= 0x00000001;
	public static final int PTZ_CAPABILITY_BITMASK_TILT 	= 0x00000002;
	public static final int PTZ_CAPABILITY_BITMASK_ZOOM 	= 0x00000004;
	public static final int PTZ_CAPABILITY_BITMASK_FOCUS 	= 0x00000008;
	public static final int PTZ_CAPABILITY_BITMASK_PRESET 	= 0x00000010;
	public static final int PTZ_CAPABILITY_BITMASK_HOME 	= 0x00000020;
	public static final int PTZ_CAPABILITY_BITMASK_SET_POS 	= 0x00000040;
	/**for PTZ end **/
	
	//channel image stream resolution type
	public static final int SERIAL_FRAME_RESOLUTION_QCIF = 0;
	/**
	 * This evaluates to 1, and it fills the resolution %d in NVR_HTTP_GET_CHANNEL_SERIAL_FRAME.
	 */
	public static final int SERIAL_FRAME_RESOLUTION_CIF = (SERIAL_FRAME_RESOLUTION_QCIF + 1);

	
	//channel playback
	public final static String NVR_PLAYBACK_SESSION_CONTROL_WITH_PARAM = "GET /cgi-bin/qplay.cgi?cmd=%s&session=%s&%s HTTP/1.1\r\n"
			+ "Accept: */*\r\n"
			+ "Host: %s:%d\r\n"
			+ "User-Agent: MobileNVR-Client\r\n"
			+ "Authorization: Basic %s\r\n"
			+ "Proxy-Connection: Keep-Alive\r\n\r\n";
	
	/**
	 * The format arguments are the cmd string (one of the NVR_PLAYBACK_SESSION_CTRL_* words), the
	 * session string, then host, port and credential. The WITH_PARAM form takes one more string
	 * after the session, built from a PARAM_FORMAT string. For example, a seek request gives
	 * "cmd=seek&session=S&seek_time=T". None of these strings are URL-encoded by the format.
	 */
	public final static String NVR_PLAYBACK_SESSION_CONTROL = "GET /cgi-bin/qplay.cgi?cmd=%s&session=%s HTTP/1.1\r\n"
			+ "Accept: */*\r\n"
			+ "Host: %s:%d\r\n"
			+ "User-Agent: MobileNVR-Client\r\n"
			+ "Authorization: Basic %s\r\n"
			+ "Proxy-Connection: Keep-Alive\r\n\r\n";

	/**
	 * The three event strings come first and the channel int comes after them, followed by host,
	 * port and credential. The data_type and alarm_only fields are fixed at 0.
	 */
	public final static String NVR_PLAYBACK_QUERY_SESSION_BY_EVENT = "GET /cgi-bin/qplay.cgi?cmd=open&query_type=1&event_id=%s&seq_num=%s&event_time=%s&ch=%d&data_type=0&alarm_only=0 HTTP/1.1\r\n"
			+ "Accept: */*\r\n"
			+ "Host: %s:%d\r\n"
			+ "User-Agent: MobileNVR-Client\r\n"
			+ "Authorization: Basic %s\r\n"
			+ "Proxy-Connection: Keep-Alive\r\n\r\n";

	/**
	 * Here the channel int comes first, then the start and end strings, then alarm_only as %d,
	 * where the NVR_PLAYBACK_RECORDING_TYPE_* values 0 and 1 fit. Using the by-event argument
	 * order here would pass a String to %d, and String.format would throw
	 * IllegalFormatConversionException.
	 */
	public final static String NVR_PLAYBACK_QUERY_SESSION_BY_TIME = "GET /cgi-bin/qplay.cgi?cmd=open&query_type=2&ch=%d&start_time=%s&end_time=%s&data_type=0&alarm_only=%d HTTP/1.1\r\n"
			+ "Accept: */*\r\n"
			+ "Host: %s:%d\r\n"
			+ "User-Agent: MobileNVR-Client\r\n"
			+ "Authorization: Basic %s\r\n"
			+ "Proxy-Connection: Keep-Alive\r\n\r\n";
	
	/**
	 * These are the words that go into the cmd=%s slot of the two session control templates.
	 */
	public final static String NVR_PLAYBACK_SESSION_CTRL_PLAY = "play";
	public final static String NVR_PLAYBACK_SESSION_CTRL_PAUSE = "pause";
	public final static String NVR_PLAYBACK_SESSION_CTRL_NEXT = "next";
	public final static String NVR_PLAYBACK_SESSION_CTRL_PREV = "prev";
	public final static String NVR_PLAYBACK_SESSION_CTRL_SEEK = "seek";
	public final static String NVR_PLAYBACK_SESSION_CTRL_CLOSE = "close";
	public final static String NVR_PLAYBACK_SESSION_CTRL_SPEED = "speed";
	
	//playback file seek time parameter format
	public final static String NVR_PLAYBACK_SESSION_CTRL_PARAM_FORMAT_SEEK = "seek_time=%s";
	
	//playback speed parameter format
	public final static String NVR_PLAYBACK_SESSION_CTRL_PARAM_FORMAT_SPEED = "speed=%d";
	
	
	//playback serial frames of a session
	public final static String NVR_HTTP_GET_CHANNEL_PLAYBACK_SERIAL_FRAME = "GET /cgi-bin/qplay.cgi?session=%s&cmd=get HTTP/1.1\r\n" 
			+ "Accept: */*\r\n"
			+ "Host: %s:%d\r\n"
			+ "User-Agent: MobileNVR-Client\r\n"
			+ "Authorization: Basic %s\r\n"
			+ "Proxy-Connection: Keep-Alive\r\n\r\n";
	
	/**
	 * ALARM evaluates to 1, and ALL is 0.
	 */
	public final static int NVR_PLAYBACK_RECORDING_TYPE_ALL = 0;
	public final static int NVR_PLAYBACK_RECORDING_TYPE_ALARM = (NVR_PLAYBACK_RECORDING_TYPE_ALL + 1);
	
	
	/**
	 * The levels are separate bits (1, 2 and 4), so they can be combined with OR. For example,
	 * ERROR | WARNING gives 3.
	 */
	public static final int EVENT_LOG_LEVEL_ERROR	= (1 << 0);
	public static final int EVENT_LOG_LEVEL_WARNING	= (1 << 1);
	public static final int EVENT_LOG_LEVEL_INFORMATION	= (1 << 2);
	
	
	//channel manual record
	public final static int NVR_CHANNEL_MANUAL_RECORD_STOP = 0;
	/**
	 * START evaluates to 1, and this pair fills the act=%d slot of NVR_SET_CHANNEL_MANUAL_RECORD.
	 */
	public final static int NVR_CHANNEL_MANUAL_RECORD_START = (NVR_CHANNEL_MANUAL_RECORD_STOP + 1);
	
	/**
	 * The format arguments are channel, act, host, port and credential.
	 */
	public final static String NVR_SET_CHANNEL_MANUAL_RECORD = "GET /cgi-bin/mrec.cgi?ch=%d&act=%d HTTP/1.1\r\n"
            + "Accept: */*\r\n"
            + "Host: %s:%d\r\n"
            + "User-Agent: MobileNVR-Client\r\n"
            + "Authorization: Basic %s\r\n"
            + "Proxy-Connection: Keep-Alive\r\n\r\n";
	
	
	//for channel status
	public static final int NVR_CHANNEL_STATUS_MONITOR_PERMISSION_ENABLE = 1;
	/**
	 * Both permission constants equal 1, so a status field that reads 1 means enabled for either
	 * permission.
	 */
	public static final int NVR_CHANNEL_STATUS_PLAYBACK_PERMISSION_ENABLE = 1;
	
	/**
	 * Each trigger is one bit, so a value of 5 means motion plus alarm 2. The settings masks below
	 * reuse the same bit values, so the field a value was read from decides its meaning.
	 */
	public static final int NVR_CHANNEL_STATUS_EVENT_TRIGGER_MOTION = (1 << 0);
	public static final int NVR_CHANNEL_STATUS_EVENT_TRIGGER_ALARM_1 = (1 << 1);
	public static final int NVR_CHANNEL_STATUS_EVENT_TRIGGER_ALARM_2 = (1 << 2);
	public static final int NVR_CHANNEL_STATUS_EVENT_TRIGGER_ALARM_3 = (1 << 3);
	
	public static final int NVR_CHANNEL_STATUS_EVENT_SETTINGS_MOTION = (1 << 0);
	public static final int NVR_CHANNEL_STATUS_EVENT_SETTINGS_ALARM_1 = (1 << 1);
	public static final int NVR_CHANNEL_STATUS_EVENT_SETTINGS_ALARM_2 = (1 << 2);
	public static final int NVR_CHANNEL_STATUS_EVENT_SETTINGS_ALARM_3 = (1 << 3);
	
	public static final int NVR_CHANNEL_STATUS_MANUAL_RECORD_STOP = 0;
	public static final int NVR_CHANNEL_STATUS_MANUAL_RECORD_START = (NVR_CHANNEL_STATUS_MANUAL_RECORD_STOP + 1);
	/**
	 * This evaluates to 2, so the three manual record states are 0, 1 and 2.
	 */
	public static final int NVR_CHANNEL_STATUS_MANUAL_RECORD_ENABLE = (NVR_CHANNEL_STATUS_MANUAL_RECORD_STOP + 2);
	
	
	//query server playback resource status  
	public final static String NVR_QUERY_CHANNEL_PLAYBACK_STATUS = "GET /cgi-bin/get_pb_auth.cgi?user=%s HTTP/1.1\r\n"
			+ "Accept: */*\r\n"
			+ "Host: %s:%d\r\n"
			+ "User-Agent: MobileNVR-Client\r\n"
			+ "Authorization: Basic %s\r\n"
			+ "Proxy-Connection: Keep-Alive\r\n\r\n";
	
	//query server channel status, for monitor, playback
	public final static String NVR_QUERY_CHANNEL_STATUS = "GET /cgi-bin/q_status.cgi?user=%s HTTP/1.1\r\n"
			+ "Accept: */*\r\n"
			+ "Host: %s:%d\r\n"
			+ "User-Agent: MobileNVR-Client\r\n"
			+ "Authorization: Basic %s\r\n"
			+ "Proxy-Connection: Keep-Alive\r\n\r\n";
	
	
	//system event log
	public final static String NVR_QUERY_EVENT_LOG = "GET /cgi-bin/nvrlog_xml.cgi?sec=%d&type=motion_alarm HTTP/1.1\r\n"
            + "Accept: */*\r\n"
            + "Host: %s:%d\r\n"
            + "User-Agent: MobileNVR-Client\r\n"
            + "Authorization: Basic %s\r\n"
            + "Proxy-Connection: Keep-Alive\r\n\r\n";
	
	/**
	 * The text is identical to NVR_QUERY_EVENT_LOG, so the same sec, host, port and credential
	 * produce the same request from either constant.
	 */
	public final static String NVR_DELETE_EVENT_LOG = "GET /cgi-bin/nvrlog_xml.cgi?sec=%d&type=motion_alarm HTTP/1.1\r\n"
            + "Accept: */*\r\n"
            + "Host: %s:%d\r\n"
            + "User-Agent: MobileNVR-Client\r\n"
            + "Authorization: Basic %s\r\n"
            + "Proxy-Connection: Keep-Alive\r\n\r\n";

	/**for check frame start **/
	public static final int NVR_FRAME_STATUS_ALARM_RECORDING = 1;
	/**
	 * The frame states are separate bits, so a status of 9 means both alarm recording (1) and
	 * manual recording (8).
	 */
	public static final int NVR_FRAME_STATUS_PRE_RECORDING = 2;
	public static final int NVR_FRAME_STATUS_SCHEDULE_RECORDING = 4;
	public static final int NVR_FRAME_STATUS_MANUAL_RECORDING = 8;
	/**for check frame end **/
}
