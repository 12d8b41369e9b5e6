/*
 * Keeps the app's list of NVR server entries, a second list of per-channel index entries that
 * point into it, and display settings, persisting all of them as sectioned key/value pairs through
 * two UserProfile handles. init opens the file holding NVR data and the default file for settings,
 * then loads NVR entries before channel index entries, since the latter are stored as positions in
 * the loaded NVR list. Callers change the lists through the add and delete methods, which remove
 * channel index entries together with their NVR entry. The lists are written back only by deinit
 * or saveTotalInfo, while the individual setters write their value to a profile at once. release
 * closes both profiles and drops both lists.
 */
package com.ZENDAVEL.VMobile.Data;

import android.content.Context;
import android.util.Log;

import com.ZENDAVEL.Common.Function.StrFunc;
import com.ZENDAVEL.Common.Profile.UserProfile;
import com.ZENDAVEL.VMobile.Data.PreDefine.videoMode;

import java.util.ArrayList;

public class NVRProfile 
{
	/**
	 * Section holding the NVR count; each NVR's fields live in a section named INFO_INDEX_PREFIX
	 * plus its zero-based position, so the third entry is read and written in section "NVR-2".
	 */
	private static final String INFO_APP 							= "NVR Info";
	private static final String INFO_COUNT 							= "Count";
	private static final String INFO_INDEX_PREFIX 					= "NVR-";
	private static final String INFO_SERVER_NAME 					= "Server Name";
	private static final String INFO_IP_ADDRESS 					= "IP Address";
	private static final String INFO_PORT_NUMBER 					= "Port Number";
	private static final String INFO_USER_NAME 						= "User Name";
	private static final String INFO_PASSWORD 						= "Password";
	private static final String INFO_SSL 							= "UseSSL";
	private static final String INFO_LOCALIP 						= "LocalIP";
	private static final String INFO_MYCLOUDNAS 					= "myCloudNAS";
	private static final String INFO_DDNS							= "DDNS";
	private static final String INFO_EXTERNALIP						= "ExternalIP";
	private static final String INFO_CHANNEL_COUNT					= "Channel Count";
	/**
	 * Per-channel key formats are filled with the zero-based channel index through String.format,
	 * so channel 0's name key is "Channel-0 Name".
	 */
	private static final String INFO_CHANNEL_NAME_FORMAT			= "Channel-%d Name";
	private static final String INFO_CHANNEL_MONITOR_PERMISSION_FORMAT			= "Channel-%d MonitorPermission";
	private static final String INFO_CHANNEL_PLAYBACK_PERMISSION_FORMAT			= "Channel-%d PlaybackPermission";
	private static final String INFO_CHANNEL_PTZ_PERMISSION_FORMAT			= "Channel-%d PTZPermission";
	/**
	 * Previous channel and view mode are read and written with the two-argument getInt/setInt
	 * forms, without a section name.
	 */
	private static final String INFO_PREVIOUS_CHANNEL				= "PreviousChannel";
	private static final String INFO_PREVIOUS_VIEWMODE				= "PreviousViewMode";
	
	private static final String INFO_IS_NEWSERVER					= "IsNewServer";
	
	/**
	 * Channel index data: the count sits in this section, and each entry stores its NVR's position
	 * in the NVR list plus a channel number.
	 */
	private static final String INFO_CHANNEL_INDEX_APP				= "Channel Index Info";
	private static final String INFO_CHANNEL_INDEX_COUNT			= "Count";
	/**
	 * Load and save both append the entry number to this prefix by plain concatenation, not
	 * String.format, so the two must keep building the section name the same way.
	 */
	private static final String INFO_CHANNEL_INDEX_PREFIX			= "ChannelIndex-%d";
	private static final String INFO_CHANNEL_INDEX_SERVER			= "Server Index";
	private static final String INFO_CHANNEL_INDEX_CHANNEL			= "Channel Index";

	/**
	 * Settings keys, read and written only through mSettingsProfile.
	 */
	private static final String INFO_SETTGINS_APP 					= "Settings";
	private static final String INFO_SETTINGS_DISPLAY_MODE			= "DisplayMode";
	private static final String INFO_SETTGINS_ALERT_SOUND_TYPE		= "AlertSoundType";
	private static final String INFO_SETTINGS_SEQUENCE_INTERVAL_SECONDS	= "SequenceIntervalSeconds";
	private static final String INFO_SETTINGS_SHOW_SERVERNAME		= "ShowServername";
	private static final String INFO_SETTINGS_SHOW_MOREINFO			= "ShowMoreInfo";

	
	/**
	 * Default profile file; settings always live here, and NVR data too when the one-argument init
	 * is used.
	 */
	private static final String MOBILE_NVR_INI_FILE 				= "MobileNVR_Ini_File";
	
	/**
	 * mUserProfile holds NVR and channel index data, mSettingsProfile the display settings; with
	 * the one-argument init both are opened on the same file.
	 */
	private UserProfile mUserProfile 								= null;	
	private UserProfile mSettingsProfile 							= null;
	/**
	 * In-memory copies of the stored lists; both are null after release().
	 */
	private ArrayList<NVRInfo> mNVRInfoList 						= null;
	private ArrayList<NVRChannelIndexInfo> mNVRChannelIndexInfoList = null;
	
	/**
	 * Accepted values run 0 to 2; loadSettings turns anything stored other than 1 or 2 into 0.
	 */
	private int mAlertSoundType										= 0;
	/**
	 * Used when the settings file holds no interval.
	 */
	private int mSequenceIntervalSeconds							= 10;
	private videoMode mVideoDisplayMode								= videoMode.full_mode;					
	private Boolean mShowServerName									= false;
	private Boolean mShowMoreInfo									= false;
	/**
	 * Both become -1 after a load if the profile holds no value, since loadNVRInfo passes -1 as
	 * the default.
	 */
	private int mPreviousChannel									= 0;
	private int mPreviousViewMode									= 0;

	/**
	 * Name of the file holding the NVR data; deinit compares it with the default file to decide
	 * whether to reset the settings profile as well.
	 */
	public String applicationProfileName 							= null;

	//--------------------------------------------------------------------------------------------
	// NVRProfile
	//--------------------------------------------------------------------------------------------	
	
	public NVRProfile()
	{
		mUserProfile = null;
		mSettingsProfile = null;
		
		// Lists are created here because the load methods only append to them.
		mNVRInfoList = new ArrayList<NVRInfo>();
		mNVRChannelIndexInfoList = new ArrayList<NVRChannelIndexInfo>();
	}
	
	//--------------------------------------------------------------------------------------------
	// release()
	//--------------------------------------------------------------------------------------------	

	public void release()
	{
		// Each entry is released from last to first before the list is cleared and set to null;
		// afterwards the count getters return 0 and the add methods return -1.
		if ( mNVRInfoList != null )
		{
			NVRInfo					tempNVRInfo;
			int						count = mNVRInfoList.size();
			
			for ( int i = count - 1 ; i >= 0 ; i-- )
			{
				tempNVRInfo = mNVRInfoList.get(i);
				
				if ( tempNVRInfo != null )
					tempNVRInfo.release();
			}
			
			mNVRInfoList.clear();
			mNVRInfoList = null;
		}		

		if ( mNVRChannelIndexInfoList != null )
		{
			NVRChannelIndexInfo		tempNVRChannelIndexInfo;
			int						count = mNVRChannelIndexInfoList.size();
			
			for ( int i = count - 1 ; i >= 0 ; i-- )
			{
				tempNVRChannelIndexInfo = mNVRChannelIndexInfoList.get(i);
				
				if ( tempNVRChannelIndexInfo != null )
					tempNVRChannelIndexInfo.release();
			}
			
			mNVRChannelIndexInfoList.clear();
			mNVRChannelIndexInfoList = null;
		}

		// Both profile handles are closed and set to null, so a later init() opens them again.
		if ( mUserProfile != null )
		{
			mUserProfile.close();
			mUserProfile = null;
		}
		
		if ( mSettingsProfile != null )
		{
			mSettingsProfile.close();
			mSettingsProfile = null;
		}
	}

	//--------------------------------------------------------------------------------------------
	// init & deinit
	//--------------------------------------------------------------------------------------------		

	public boolean init(Context appContext)
	{
		// A second call while mUserProfile is open returns true without reloading, so the lists
		// are filled at most once per open.
		if ( appContext == null )
			return false;

		if ( mUserProfile != null )
			return true;
		
		mUserProfile = new UserProfile();
		
		// Here both handles open the default file; if the second open fails the first is closed,
		// leaving both fields null so the next init() starts over.
		if ( mUserProfile.open(appContext, MOBILE_NVR_INI_FILE, UserProfile.MODE_PRIVATE) == false )
		{
			mUserProfile = null;
			return false;
		}
		
		mSettingsProfile = new UserProfile();
		
		if ( mSettingsProfile.open(appContext, MOBILE_NVR_INI_FILE, UserProfile.MODE_PRIVATE) == false )
		{
			mSettingsProfile = null;
			mUserProfile.close();
			mUserProfile = null;
			return false;
		}
		
		applicationProfileName = MOBILE_NVR_INI_FILE;
		
		// NVR entries must load before channel index entries, because loadNVRChannelIndexInfo
		// checks stored server positions against getNVRInfoCount() and fetches entries from
		// mNVRInfoList by position. A load failure returns false with both profiles still open.
		if ( loadNVRInfo() == false )
			return false;
		
		if ( loadNVRChannelIndexInfo() == false )
			return false;
		
		if ( loadSettings() == false )
			return false;
			
		return true;
	}
	
	public boolean init(Context appContext, String selectedProfileName)
	{
		if ( appContext == null )
			return false;

		if ( mUserProfile != null )
			return true;

		mUserProfile = new UserProfile();

		// NVR data comes from the caller's file, while settings are shared through the default
		// file below.
		if ( mUserProfile.open(appContext, selectedProfileName, UserProfile.MODE_PRIVATE) == false )
		{
			mUserProfile = null;
			return false;
		}

		mSettingsProfile = new UserProfile();

		// settings are always shared in the default profile file
		if ( mSettingsProfile.open(appContext, MOBILE_NVR_INI_FILE, UserProfile.MODE_PRIVATE) == false )
		{
			mSettingsProfile = null;
			mUserProfile.close();
			mUserProfile = null;
			return false;
		}
		
		// Recorded only after both opens succeed, so deinit's default-file test sees the selected
		// name.
		applicationProfileName = selectedProfileName;

		if ( loadNVRInfo() == false )
			return false;

		if ( loadNVRChannelIndexInfo() == false )
			return false;
		
		if ( loadSettings() == false )
			return false;

		return true;
	}	
	
	public void deinit()
	{
		// The profiles are reset before the saves (the default file only when it also holds the
		// NVR data), and the saves then write the current in-memory state.
		if ( mUserProfile != null )
			mUserProfile.reset();
		
		if ( mSettingsProfile != null && MOBILE_NVR_INI_FILE.equals(applicationProfileName) )
			mSettingsProfile.reset();
		
		// A NullPointerException from the save path is caught and printed, so deinit returns
		// normally; nothing here closes the profiles.
		try
		{
			saveNVRInfo();
			saveNVRChannelIndexInfo();
			saveSettings();
		}
		catch (NullPointerException npe)
		{
			npe.printStackTrace();
		}
	}
	
	public void deinitWithoutSave()
	{
		// The fields are set to null here, so a later init() on this object opens the profiles
		// again.
		if ( mUserProfile != null )
			mUserProfile.close();
		// The in-memory lists are not written back: list changes since the last save are lost,
		// while values the setters already wrote stay in the profile.
		mUserProfile = null;
		
		if ( mSettingsProfile != null )
			mSettingsProfile.close();
		mSettingsProfile = null;
	}	

	//--------------------------------------------------------------------------------------------
	// loadNVRInfo()
	//--------------------------------------------------------------------------------------------
	
	private boolean loadNVRInfo()
	{		
		if ( mUserProfile == null )
			return false;

		// Number of NVR sections to read; with no stored count the default 0 leaves the list
		// empty.
		int							totalNVRCount = mUserProfile.getInt(INFO_APP, INFO_COUNT, 0);
		NVRInfo						tempNVRInfo;		
		int							port;
		String						serverName, ipAddress, userName, password, localIP, myCloudNAS, ddns, externalIP;
		int 						channelCount;
		Boolean						useSSL;
		byte						channelMonitorPermission, channelPlaybackPermission;
		String                      channelNameKey;
		String 						monitorPermissionKey;
		String 						playbackPermissionKey;
		
		Log.e("Alex -- loadNVRInfo()", "Total NVR number "+ totalNVRCount);
		for ( int i = 0 ; i < totalNVRCount ; i++ )
		{
			tempNVRInfo = new NVRInfo();
			if ( tempNVRInfo == null )
				break; 
			
			// Missing strings come back as null, since null is passed as the default.
			serverName = mUserProfile.getString(INFO_INDEX_PREFIX + i, INFO_SERVER_NAME, null);
			tempNVRInfo.setServerName(serverName);
			
			ipAddress = mUserProfile.getString(INFO_INDEX_PREFIX + i, INFO_IP_ADDRESS, null);
			tempNVRInfo.setIPAddr(ipAddress);
			
			port = mUserProfile.getInt(INFO_INDEX_PREFIX + i, INFO_PORT_NUMBER, 0);
			// Ports outside 1 to 65535 fall back to 80: a stored 0, a missing value (default 0)
			// and a stored 70000 all load as 80.
			if ( port < 1 || port > 65535 )
				port = 80;
			
			tempNVRInfo.setPort(port);
			
			userName = mUserProfile.getString(INFO_INDEX_PREFIX + i, INFO_USER_NAME, null);
			tempNVRInfo.setUserName(userName);

			password = mUserProfile.getString(INFO_INDEX_PREFIX + i, INFO_PASSWORD, null);
			tempNVRInfo.setPassword(password);
			
			// SSL is off when the key is absent.
			useSSL = false;
			useSSL = mUserProfile.getBoolean(INFO_INDEX_PREFIX + i, INFO_SSL, useSSL);
			tempNVRInfo.setUseSSL(useSSL);

			localIP = mUserProfile.getString(INFO_INDEX_PREFIX + i, INFO_LOCALIP, null);

			myCloudNAS = mUserProfile.getString(INFO_INDEX_PREFIX + i, INFO_MYCLOUDNAS, null);

			ddns = mUserProfile.getString(INFO_INDEX_PREFIX + i, INFO_DDNS, null);

			externalIP = mUserProfile.getString(INFO_INDEX_PREFIX + i, INFO_EXTERNALIP, null);
			
			tempNVRInfo.setAddressInfo(localIP, myCloudNAS, ddns, externalIP);
			
			channelCount = mUserProfile.getInt(INFO_INDEX_PREFIX + i, INFO_CHANNEL_COUNT, 0);
			// A missing or negative channel count leaves the entry with 0 channels and skips all
			// per-channel reads.
			if ( channelCount <= 0 )
				tempNVRInfo.setChannelCount(0);
			else
			{
				tempNVRInfo.setChannelCount(channelCount);
				for ( int channelIndex = 0 ; channelIndex < channelCount ; channelIndex++ )
				{
					channelNameKey = String.format(INFO_CHANNEL_NAME_FORMAT, channelIndex);
					serverName = mUserProfile.getString(INFO_INDEX_PREFIX + i, channelNameKey, null);
					tempNVRInfo.setChannelName(channelIndex, serverName);
					
					monitorPermissionKey = String.format(INFO_CHANNEL_MONITOR_PERMISSION_FORMAT, channelIndex);
					// Monitor and playback permissions default to 1 when absent and are narrowed
					// to a byte, so only the low 8 bits of the stored int remain; a stored 257
					// loads as 1.
					channelMonitorPermission = (byte)mUserProfile.getInt(INFO_INDEX_PREFIX + i, monitorPermissionKey, 0x01);					
					tempNVRInfo.setChannelMonitorPermission(channelIndex, channelMonitorPermission);
					
					playbackPermissionKey = String.format(INFO_CHANNEL_PLAYBACK_PERMISSION_FORMAT, channelIndex);
					channelPlaybackPermission = (byte)mUserProfile.getInt(INFO_INDEX_PREFIX + i, playbackPermissionKey, 0x01);					
					tempNVRInfo.setChannelPlaybackPermission(channelIndex, channelPlaybackPermission);
				}
			}

			// Ids come from the load position starting at 1, so section NVR-0 gets id 1; no stored
			// id is read.
			tempNVRInfo.setId(i+1);

			mNVRInfoList.add(tempNVRInfo);
		}

		// Read without a section name, matching how setPreviousChannel and saveNVRInfo write them.
		mPreviousChannel = mUserProfile.getInt(INFO_PREVIOUS_CHANNEL, -1);
		mPreviousViewMode = mUserProfile.getInt(INFO_PREVIOUS_VIEWMODE, -1);
		return true;
	}
	
	//--------------------------------------------------------------------------------------------
	// saveNVRInfo()
	//--------------------------------------------------------------------------------------------	

	private void saveNVRInfo()
	{
		if ( mUserProfile == null )
			return;

		// totalNVRCount is the next section number and ends as the stored count; it advances only
		// for non-null entries, so a list [A, null, B] is written as sections NVR-0 and NVR-1 with
		// count 2.
		int							count = 0;
		int							totalNVRCount = 0;
		NVRInfo						tempNVRInfo;		

		if ( mNVRInfoList != null )
			count = mNVRInfoList.size();
			
		int							port;
		String						serverName, ipAddress, userName, password;
		String						localIP, myCloudNAS, ddns, externalIP;
		int 						channelCount;
		Boolean						useSSL;
		byte						channelMonitorPermission, channelPlaybackPermission;
		String                      channelNameKey;
		String 						monitorPermissionKey;
		String 						playbackPermissionKey;
		
		for ( int i = 0 ; i < count ; i++ )
		{
			tempNVRInfo = mNVRInfoList.get(i);
			
			if ( tempNVRInfo == null )
				continue;

			serverName = tempNVRInfo.getServerName();
			mUserProfile.setString(INFO_INDEX_PREFIX + totalNVRCount, INFO_SERVER_NAME, serverName);
			
			ipAddress = tempNVRInfo.getIPAddr();
			mUserProfile.setString(INFO_INDEX_PREFIX + totalNVRCount, INFO_IP_ADDRESS, ipAddress);
			
			port = tempNVRInfo.getPort();
			mUserProfile.setInt(INFO_INDEX_PREFIX + totalNVRCount, INFO_PORT_NUMBER, port);
			
			userName = tempNVRInfo.getUserName();
			mUserProfile.setString(INFO_INDEX_PREFIX + totalNVRCount, INFO_USER_NAME, userName);

			password = tempNVRInfo.getPassword();
			mUserProfile.setString(INFO_INDEX_PREFIX + totalNVRCount, INFO_PASSWORD, password);
			
			useSSL = tempNVRInfo.getUseSSL();
			mUserProfile.setBoolean(INFO_INDEX_PREFIX + totalNVRCount, INFO_SSL, useSSL);

			localIP = tempNVRInfo.getLocalIPAddress();
			mUserProfile.setString(INFO_INDEX_PREFIX + totalNVRCount, INFO_LOCALIP, localIP);
			
			myCloudNAS = tempNVRInfo.getMyCloudNASAddress();
			mUserProfile.setString(INFO_INDEX_PREFIX + totalNVRCount, INFO_MYCLOUDNAS, myCloudNAS);
			
			ddns = tempNVRInfo.getDDNS();
			mUserProfile.setString(INFO_INDEX_PREFIX + totalNVRCount, INFO_DDNS, ddns);
			
			externalIP = tempNVRInfo.getExternalIPAddress();
			mUserProfile.setString(INFO_INDEX_PREFIX + totalNVRCount, INFO_EXTERNALIP, externalIP);
		
			channelCount = tempNVRInfo.getChannelCount();
			mUserProfile.setInt(INFO_INDEX_PREFIX + totalNVRCount, INFO_CHANNEL_COUNT, channelCount);
			
			// Permission bytes widen to int with their sign on write, so byte -1 is stored as -1
			// and narrows back to -1 on load.
			for ( int channelIndex = 0 ; channelIndex < channelCount ; channelIndex++ )
			{
				channelNameKey = String.format(INFO_CHANNEL_NAME_FORMAT, channelIndex);
				mUserProfile.setString(INFO_INDEX_PREFIX + totalNVRCount, channelNameKey, tempNVRInfo.getChannelName(channelIndex));
				
				monitorPermissionKey = String.format(INFO_CHANNEL_MONITOR_PERMISSION_FORMAT, channelIndex);
				channelMonitorPermission = tempNVRInfo.getChannelMonitorPermission(channelIndex);				
				mUserProfile.setInt(INFO_INDEX_PREFIX + totalNVRCount, monitorPermissionKey, channelMonitorPermission);
				
				playbackPermissionKey = String.format(INFO_CHANNEL_PLAYBACK_PERMISSION_FORMAT, channelIndex);
				channelPlaybackPermission = tempNVRInfo.getChannelPlaybackPermission(channelIndex);				
				mUserProfile.setInt(INFO_INDEX_PREFIX + totalNVRCount, playbackPermissionKey, channelPlaybackPermission);
			}

			totalNVRCount++;
		}

		mUserProfile.setInt(INFO_PREVIOUS_CHANNEL, mPreviousChannel);
		mUserProfile.setInt(INFO_PREVIOUS_VIEWMODE, mPreviousViewMode);
		
		// The count is written after all sections; loading reads only that many, so sections left
		// over from a longer earlier list are ignored.
		mUserProfile.setInt(INFO_APP, INFO_COUNT, totalNVRCount);
	}
	
	//--------------------------------------------------------------------------------------------
	// loadNVRChannelIndexInfo()
	//--------------------------------------------------------------------------------------------
	
	private boolean loadNVRChannelIndexInfo()
	{		
		if ( mUserProfile == null )
			return false;

		// Taken after loadNVRInfo has filled the list, so each stored server position can be
		// range-checked against it.
		int							nvrCount = getNVRInfoCount();
		int							channelIndexInfoCount = mUserProfile.getInt(INFO_CHANNEL_INDEX_APP, INFO_CHANNEL_INDEX_COUNT, 0);
		NVRChannelIndexInfo			tempNVRChannelIndexInfo;		
		int							serverIndex, channeIndex;

		for ( int i = 0 ; i < channelIndexInfoCount ; i++ )
		{
			tempNVRChannelIndexInfo = new NVRChannelIndexInfo();
			if ( tempNVRChannelIndexInfo == null )
				break; 
			
			// Entries whose server position is outside the loaded list, or whose channel number is
			// negative, are skipped, so the list can end shorter than the stored count; with 2
			// NVRs loaded, an entry with server index 2 is dropped.
			serverIndex = mUserProfile.getInt(INFO_CHANNEL_INDEX_PREFIX + i, INFO_CHANNEL_INDEX_SERVER, 0);
			
			if ( serverIndex < 0 || serverIndex >= nvrCount )
				continue;

			// The entry refers to the NVRInfo object held in mNVRInfoList, which
			// saveNVRChannelIndexInfo later finds again by equals.
			tempNVRChannelIndexInfo.setNVRInfo(mNVRInfoList.get(serverIndex));
			
			channeIndex = mUserProfile.getInt(INFO_CHANNEL_INDEX_PREFIX + i, INFO_CHANNEL_INDEX_CHANNEL, 0);
			
			if ( channeIndex < 0 )
				continue;
			
			tempNVRChannelIndexInfo.setChannelIndex(channeIndex);
			
			mNVRChannelIndexInfoList.add(tempNVRChannelIndexInfo);
		}

		return true;
	}
	
	//--------------------------------------------------------------------------------------------
	// saveNVRChannelIndexInfo()
	//--------------------------------------------------------------------------------------------	

	private void saveNVRChannelIndexInfo()
	{
		if ( mUserProfile == null )
			return;

		int							count = 0;
		int							totalChannelCount = 0;
		NVRChannelIndexInfo			tempNVRChannelIndexInfo;		

		if ( mNVRChannelIndexInfoList != null )
			count = mNVRChannelIndexInfoList.size();

		NVRInfo						tempNVRInfo;
		int							serverIndex, channelIndex;
		
		for ( int i = 0 ; i < count ; i++ )
		{
			tempNVRChannelIndexInfo = mNVRChannelIndexInfoList.get(i);
			
			if ( tempNVRChannelIndexInfo == null )
				continue;

			// Entries with no NVR, or whose NVR is no longer found in mNVRInfoList, are left out
			// of the saved data.
			tempNVRInfo = tempNVRChannelIndexInfo.getNVRInfo();
			
			if ( tempNVRInfo == null )
				continue;

			// The server position is recomputed from the current list at save time, so it follows
			// the reordering done by addNVRInfoToList.
			serverIndex = getNVRInfoIndexFromList(tempNVRInfo);
			if ( serverIndex < 0 )
				continue;
						
			mUserProfile.setInt(INFO_CHANNEL_INDEX_PREFIX + totalChannelCount, INFO_CHANNEL_INDEX_SERVER, serverIndex);
			
			channelIndex = tempNVRChannelIndexInfo.getChannelIndex();
			mUserProfile.setInt(INFO_CHANNEL_INDEX_PREFIX + totalChannelCount, INFO_CHANNEL_INDEX_CHANNEL, channelIndex);

			// Numbering is compact as in saveNVRInfo: only written entries advance the counter.
			totalChannelCount++;
		}

		mUserProfile.setInt(INFO_CHANNEL_INDEX_APP, INFO_CHANNEL_INDEX_COUNT, totalChannelCount);
	}
	
	//--------------------------------------------------------------------------------------------
	// loadSettings()
	//--------------------------------------------------------------------------------------------
	
	public boolean loadSettings()
	{		
		if ( mSettingsProfile == null )
			return false;

		// Each read passes the current field as its default, so absent keys keep the in-memory
		// value; of the stored sound types only 1 and 2 survive, and 0, 3 or -1 all become 0.
		mAlertSoundType = mSettingsProfile.getInt(INFO_SETTGINS_APP, INFO_SETTGINS_ALERT_SOUND_TYPE, mAlertSoundType);
		if ( mAlertSoundType <= 0 || mAlertSoundType >= 3 )
			mAlertSoundType = 0;		
		
		mSequenceIntervalSeconds = mSettingsProfile.getInt(INFO_SETTGINS_APP, INFO_SETTINGS_SEQUENCE_INTERVAL_SECONDS, mSequenceIntervalSeconds);

		// The display mode is stored as an enum ordinal; the stored int is compared with each
		// constant's ordinal, and when none matches, such as a value past the last ordinal, the
		// current mode stays.
		for (videoMode displaymode : videoMode.values())
		{
			if (displaymode.ordinal() == mSettingsProfile.getInt(INFO_SETTGINS_APP, INFO_SETTINGS_DISPLAY_MODE, mVideoDisplayMode.ordinal()))
			{
				mVideoDisplayMode = displaymode;
				break;
			}
		}
		
		mShowServerName = mSettingsProfile.getBoolean(INFO_SETTGINS_APP, INFO_SETTINGS_SHOW_SERVERNAME, mShowServerName);
		mShowMoreInfo = mSettingsProfile.getBoolean(INFO_SETTGINS_APP, INFO_SETTINGS_SHOW_MOREINFO, mShowMoreInfo);
		
		// Applied after reading: a stored 0 or negative interval becomes 5, while an absent key
		// keeps the in-memory value (10 on a fresh object).
		if ( mSequenceIntervalSeconds <= 0 )
			mSequenceIntervalSeconds = 5;

		return true;
	}
	
	//--------------------------------------------------------------------------------------------
	// saveSettings()
	//--------------------------------------------------------------------------------------------	

	public void saveSettings()
	{
		if ( mSettingsProfile == null )
			return;
		
		mSettingsProfile.setInt(INFO_SETTGINS_APP, INFO_SETTGINS_ALERT_SOUND_TYPE, mAlertSoundType);
		mSettingsProfile.setInt(INFO_SETTGINS_APP, INFO_SETTINGS_SEQUENCE_INTERVAL_SECONDS, mSequenceIntervalSeconds);
		
		mSettingsProfile.setBoolean(INFO_SETTGINS_APP, INFO_SETTINGS_SHOW_SERVERNAME, mShowServerName);
		mSettingsProfile.setBoolean(INFO_SETTGINS_APP, INFO_SETTINGS_SHOW_MOREINFO, mShowMoreInfo);
		
		// Storing the ordinal means reordering the videoMode constants changes which mode a saved
		// file restores.
		mSettingsProfile.setInt(INFO_SETTGINS_APP, INFO_SETTINGS_DISPLAY_MODE, mVideoDisplayMode.ordinal());
	}
	
	//--------------------------------------------------------------------------------------------
	// getNVRInfoCount()
	//--------------------------------------------------------------------------------------------	

	public int getNVRInfoCount()
	{
		return (mNVRInfoList == null) ? 0 : mNVRInfoList.size();		
	}
	
	//--------------------------------------------------------------------------------------------
	// getNVRInfoList()
	//--------------------------------------------------------------------------------------------	
	
	public ArrayList<NVRInfo> getNVRInfoList()
	{
		// Returns the live list; changes made through it skip the channel index bookkeeping done
		// by addNVRInfoToList and deleteNVRInfoFromList.
		return mNVRInfoList;		
	}
	
	//--------------------------------------------------------------------------------------------
	// getNVRInfoFromList()
	//--------------------------------------------------------------------------------------------	

	public NVRInfo getNVRInfoFromList(int index)
	{
		// Out-of-range indexes, including any index after release(), return null.
		if ( index < 0 || index >= getNVRInfoCount() )
			return null;
			
		return mNVRInfoList.get(index);
	}

	//--------------------------------------------------------------------------------------------
	// getNVRInfoIndexFromList()
	//--------------------------------------------------------------------------------------------	

	public int getNVRInfoIndexFromList(NVRInfo checkNVRInfo)
	{
		// Linear search by NVRInfo.equals, giving the position of the first match, or -1 for a
		// null argument, an empty list or no match; saveNVRChannelIndexInfo uses it to turn entry
		// references back into stored positions.
		if ( checkNVRInfo == null )
			return -1;

		int						nvrInfoCount = getNVRInfoCount();

		if ( nvrInfoCount <= 0 )
			return -1;
		
		NVRInfo					tempNVRInfo;
		
		for ( int i = 0 ; i < nvrInfoCount ; i++ )
		{
			tempNVRInfo = mNVRInfoList.get(i);
			
			if ( tempNVRInfo == null )
				continue;
			
			if ( tempNVRInfo.equals(checkNVRInfo) == true )
				return i;
		}
			
		return -1;		
	}
	
	//--------------------------------------------------------------------------------------------
	// getNVRInfoFromId()
	//--------------------------------------------------------------------------------------------	

	public NVRInfo getNVRInfoFromId(int nvrId)
	{
		// Linear search returning the first entry carrying the id, or null; ids come from the load
		// position or from setNewNVRInfoId.
		int						nvrInfoCount = getNVRInfoCount();

		if ( nvrInfoCount <= 0 )
			return null;
		
		NVRInfo					tempNVRInfo;
		
		for ( int i = 0 ; i < nvrInfoCount ; i++ )
		{
			tempNVRInfo = mNVRInfoList.get(i);
			
			if ( tempNVRInfo == null )
				continue;
			
			if ( tempNVRInfo.getId() == nvrId )
				return tempNVRInfo;
		}
			
		return null;		
	}
	
	//--------------------------------------------------------------------------------------------
	// setNewNVRInfoId()
	//--------------------------------------------------------------------------------------------	

	private int setNewNVRInfoId()
	{
		// Each hit restarts the scan with the next candidate, and a full pass without a hit ends
		// it; with stored ids {1, 2, 4}, candidate 1 hits, 2 hits, and 3 completes a pass, so 3 is
		// returned.
		int						newId = 1;
		int						nvrInfoCount = mNVRInfoList.size();
		NVRInfo					tempInfo;

		// find the lowest id not yet used by any entry
		while (true)
		{
			int i = 0;
			for ( ; i < nvrInfoCount ; i++ )
			{
				tempInfo = mNVRInfoList.get(i);

				if ( tempInfo == null || tempInfo.getId() == newId )
				{
					newId++;
					break;
				}
			}

			if ( i >= nvrInfoCount )
				break;
		}

		return newId;
	}
	
	//--------------------------------------------------------------------------------------------
	// addNVRInfoToList()
	//--------------------------------------------------------------------------------------------	

	public int addNVRInfoToList(NVRInfo addNVRInfo)
	{
		int						nvrIndex = -1;
		
		if ( addNVRInfo == null || mNVRInfoList == null )
			return nvrIndex;
		
		// The id is set on the caller's object before duplicating, so the caller's object and the
		// stored duplicate carry the same id.
		addNVRInfo.setId(setNewNVRInfoId());
		
		// The list stores this duplicate rather than the argument itself.
		NVRInfo					copyNVRInfo = new NVRInfo();
		
		if ( copyNVRInfo == null )
			return nvrIndex;
		
		copyNVRInfo.duplicate(addNVRInfo);

		// delete old NVR server
		deleteNVRInfoFromList(addNVRInfo);
				
		// Insertion point is the first entry for which StrFunc.compare(new name, existing name)
		// returns zero or less, or the end if none, so a list filled only through this method
		// stays ordered by that comparison; the returned index is that position.
		int						count = mNVRInfoList.size();
		NVRInfo					nvrInfo;
		
		for ( nvrIndex = 0 ; nvrIndex < count ; nvrIndex++ )
		{
			nvrInfo = mNVRInfoList.get(nvrIndex);
						
			if ( StrFunc.compare(addNVRInfo.getServerName(), nvrInfo.getServerName()) <= 0 )
				break;
		}

		mNVRInfoList.add(nvrIndex, copyNVRInfo);
		
		int						channelCount = copyNVRInfo.getChannelCount();
		
		// Each channel whose monitor permission is exactly 1 gets a channel index entry pointing
		// at the stored duplicate; any other value, including 0, adds none.
		for ( int i = 0 ; i < channelCount ; i++ )
		{
			if ( copyNVRInfo.getChannelMonitorPermission(i) == 1 )
				addNVRChannelIndexInfoToList(copyNVRInfo, i);
		}
		
		return nvrIndex;
	}
	
	//--------------------------------------------------------------------------------------------
	// deleteNVRInfoFromList()
	//--------------------------------------------------------------------------------------------	
		
	public void deleteNVRInfoFromList(NVRInfo deleteNVRInfo)
	{
		// Removes only the first entry equal to the argument; before that, channel index entries
		// for channels 0 to channelCount-1 of the stored entry are deleted. Returning right after
		// the removal keeps the loop from reading past the shortened list.
		if ( deleteNVRInfo == null || mNVRInfoList == null )
			return;
		
		int						count = mNVRInfoList.size();
		NVRInfo					nvrInfo;
		int						channelCount;
		
		for ( int i = 0 ; i < count ; i++ )
		{
			nvrInfo = mNVRInfoList.get(i);
			
			if ( deleteNVRInfo.equals(nvrInfo) == true )
			{
				channelCount = nvrInfo.getChannelCount();
				
				for ( int channelIndex = 0 ; channelIndex < channelCount ; channelIndex++ )
				{
					deleteNVRChannelIndexInfoFromList(nvrInfo, channelIndex);
				}
				
				mNVRInfoList.remove(i);
				return;
			}
		}
	}

	//--------------------------------------------------------------------------------------------
	// getNVRChannelIndexInfoCount()
	//--------------------------------------------------------------------------------------------	

	public int getNVRChannelIndexInfoCount()
	{
		return (mNVRChannelIndexInfoList == null) ? 0 : mNVRChannelIndexInfoList.size();		
	}
	
	//--------------------------------------------------------------------------------------------
	// getNVRChannelIndexInfoList()
	//--------------------------------------------------------------------------------------------	
	
	public ArrayList<NVRChannelIndexInfo> getNVRChannelIndexInfoList()
	{
		// Live list; its order is the order saveNVRChannelIndexInfo writes.
		return mNVRChannelIndexInfoList;		
	}
	
	//--------------------------------------------------------------------------------------------
	// resetNVRChannelIndexInfoList()
	//--------------------------------------------------------------------------------------------	
	
	public void resetNVRChannelIndexInfoList()
	{
		// Clears only the in-memory list; the profile keeps the old entries until the next save
		// writes a count of 0.
		if ( mNVRChannelIndexInfoList == null || mNVRChannelIndexInfoList.size() == 0 )
			return;
		
		mNVRChannelIndexInfoList.clear();
	}
	
	//--------------------------------------------------------------------------------------------
	// getNVRChannelIndexInfoFromList()
	//--------------------------------------------------------------------------------------------	

	public NVRChannelIndexInfo getNVRChannelIndexInfoFromList(int index)
	{
		if ( index < 0 || index >= getNVRChannelIndexInfoCount() )
			return null;
			
		return mNVRChannelIndexInfoList.get(index);
	}	
	
	//--------------------------------------------------------------------------------------------
	// addNVRChannelIndexInfoToList()
	//--------------------------------------------------------------------------------------------	

	public int addNVRChannelIndexInfoToList(NVRInfo nvrInfo, int channelIndex)
	{
		// Wraps the pair in a temporary entry; the overload below stores a duplicate of it.
		NVRChannelIndexInfo			addNVRChannelIndexInfo = new NVRChannelIndexInfo(nvrInfo, channelIndex);
			
		return addNVRChannelIndexInfoToList(addNVRChannelIndexInfo);
	}
	
	public int addNVRChannelIndexInfoToList(NVRChannelIndexInfo addNVRChannelIndexInfo)
	{
		// A duplicate is appended after any equal entry is removed, so re-adding an existing
		// channel moves it to the end: [a, b, c] plus an entry equal to b gives [a, c, b'] and
		// returns 2.
		int						index = -1;
		
		if ( addNVRChannelIndexInfo == null || mNVRChannelIndexInfoList == null )
			return index;
		
		NVRChannelIndexInfo		copyNVRChannelIndexInfo = new NVRChannelIndexInfo();
		
		if ( copyNVRChannelIndexInfo == null )
			return index;
		
		copyNVRChannelIndexInfo.duplicate(addNVRChannelIndexInfo);
		
		// delete old channel index entry
		deleteNVRChannelIndexInfoFromList(addNVRChannelIndexInfo);
				
		mNVRChannelIndexInfoList.add(copyNVRChannelIndexInfo);
		
		index = mNVRChannelIndexInfoList.size() - 1;
		
		return index;
	}

	//--------------------------------------------------------------------------------------------
	// insertNVRChannelIndexInfoToList()
	//--------------------------------------------------------------------------------------------	

		public int insertNVRChannelIndexInfoToList(int entryIndex, NVRChannelIndexInfo insertNVRChannelIndexInfo)
		{
			// Stores the argument itself, without duplicating it or removing equal entries.
			// entryIndex must name an existing position from 0 to size-1, so an empty list or an
			// index equal to size returns -1; the entry already there and the later ones shift
			// right by one.
			if ( insertNVRChannelIndexInfo == null || mNVRChannelIndexInfoList == null )
				return -1;
			
			if ( entryIndex < 0 || entryIndex >= mNVRChannelIndexInfoList.size() )
				return -1;
			
			mNVRChannelIndexInfoList.add(entryIndex, insertNVRChannelIndexInfo);
			
			return entryIndex;
		}

	//--------------------------------------------------------------------------------------------
	// deleteNVRChannelIndexInfoFromList()
	//--------------------------------------------------------------------------------------------	
	
	public void deleteNVRChannelIndexInfoFromList(NVRInfo nvrInfo)
	{
		// Deletes the entries for channels 0 to getChannelCount()-1 of the given NVR, one lookup
		// per channel.
		if ( nvrInfo == null )
			return;
		
		int						channelCount = nvrInfo.getChannelCount();
		
		for ( int i = 0 ; i < channelCount ; i++ )
		{
			deleteNVRChannelIndexInfoFromList(nvrInfo, i);
		}		
	}
	
	public void deleteNVRChannelIndexInfoFromList(NVRInfo nvrInfo, int channelIndex)
	{
		// The temporary entry is built only to be compared with the stored ones through equals.
		NVRChannelIndexInfo			deleteNVRChannelIndexInfo = new NVRChannelIndexInfo(nvrInfo, channelIndex);
		
		deleteNVRChannelIndexInfoFromList(deleteNVRChannelIndexInfo);
	}
	
	public void deleteNVRChannelIndexInfoFromList(NVRChannelIndexInfo deleteNVRChannelIndexInfo)
	{
		// Removes only the first equal entry; a second equal one, as
		// insertNVRChannelIndexInfoToList can add, stays in the list.
		if ( deleteNVRChannelIndexInfo == null || mNVRChannelIndexInfoList == null )
			return;
		
		int							count = mNVRChannelIndexInfoList.size();
		NVRChannelIndexInfo			channelIndexInfo;
		
		for ( int i = 0 ; i < count ; i++ )
		{
			channelIndexInfo = mNVRChannelIndexInfoList.get(i);
			
			if ( deleteNVRChannelIndexInfo.equals(channelIndexInfo) == true )
			{
				mNVRChannelIndexInfoList.remove(i);
				return;
			}
		}
	}

	public void deleteNVRChannelIndexInfoFromList(int index)
	{
		// Out-of-range indexes and a released list are ignored.
		if ( mNVRChannelIndexInfoList != null && index >= 0 && index < mNVRChannelIndexInfoList.size() )
			mNVRChannelIndexInfoList.remove(index);
	}
	
	//--------------------------------------------------------------------------------------------
	// getAlertSoundType()
	// setAlertSoundType()
	//--------------------------------------------------------------------------------------------
	
	public int getAlertSoundType()
	{
		return mAlertSoundType;
	}
	
	public boolean setAlertSoundType(int alertSoundType)
	{
		// Accepts 0 to 2; the value is written to the settings profile at once, and the result is
		// that profile's setInt result.
		if ( alertSoundType < 0 || 
				 alertSoundType >= 3 )
				return false;
			
			mAlertSoundType = alertSoundType;
			
			return mSettingsProfile.setInt(INFO_SETTGINS_APP, INFO_SETTGINS_ALERT_SOUND_TYPE, mAlertSoundType);
	}	
	
	//--------------------------------------------------------------------------------------------
	// getSequenceIntervalSeconds()
	// setSequenceIntervalSeconds()
	//--------------------------------------------------------------------------------------------
	
	public int getSequenceIntervalSeconds()
	{
		return mSequenceIntervalSeconds;
	}
	
	public boolean setSequenceIntervalSeconds(int sequenceIntervalSeconds)
	{
		// Zero or negative is rejected before the field changes, matching the floor loadSettings
		// applies.
		if ( sequenceIntervalSeconds <= 0 )
			return false;
		
		mSequenceIntervalSeconds = sequenceIntervalSeconds;
			
		return mSettingsProfile.setInt(INFO_SETTGINS_APP, INFO_SETTINGS_SEQUENCE_INTERVAL_SECONDS, mSequenceIntervalSeconds);
	}
	
	public boolean setCustomizeKeyValue(String CustomizeKey, String string)
	{
		// Written without a section name into the NVR data profile, not the settings one;
		// getCustomizeKeyValue reads the same key back.
		return mUserProfile.setString(CustomizeKey, string);
	}
	
	public boolean getShowServerName()
	{
		return mShowServerName;
	}
	
	public boolean setShowServerName(Boolean showServerName)
	{		
		// Stored in the field and written to the settings profile at once, so no saveSettings call
		// is needed.
		mShowServerName = showServerName;
		return mSettingsProfile.setBoolean(INFO_SETTGINS_APP, INFO_SETTINGS_SHOW_SERVERNAME, mShowServerName);
	}
	
	public boolean getShowMoreInfo()
	{
		return mShowMoreInfo;
	}
	
	public boolean setShowMoreInfo(Boolean showMoreInfo)
	{		
		mShowMoreInfo = showMoreInfo;
		return mSettingsProfile.setBoolean(INFO_SETTGINS_APP, INFO_SETTINGS_SHOW_MOREINFO, mShowMoreInfo);
	}
	
	public boolean setPreviousChannel(int nChannelNumber)
	{
		// Written at once without a section; saveNVRInfo later writes the same key again from the
		// field.
		mPreviousChannel = nChannelNumber;
		Log.e("TEST", applicationProfileName);
		return mUserProfile.setInt(INFO_PREVIOUS_CHANNEL, nChannelNumber);
	}
	
	public int getPreviousChannel()
	{
		return mPreviousChannel;
	}
	
	public boolean setPreviousViewMode(int nPreviousViewMode)
	{
		mPreviousViewMode = nPreviousViewMode;
		Log.e("TEST", applicationProfileName);
		return mUserProfile.setInt(INFO_PREVIOUS_VIEWMODE, nPreviousViewMode);
	}
	
	public int getPreviousViewMode()
	{
		return mPreviousViewMode;
	}
	
	public String getCustomizeKeyValue(String CustomizeKey)
	{
		return mUserProfile.getString(CustomizeKey, "");
	}
	
	/**
	 * Returns the ordinal, the same number saveSettings stores.
	 */
	public int getVedioDisplayMode()
	{		
		return mVideoDisplayMode.ordinal();
	}
	
	public String getVideoDisplayModeString()
	{
		return mVideoDisplayMode.toString();
	}
	
	public void setVideoDisplayMode(videoMode mode)
	{
		// Written at once as an ordinal under the same key saveSettings uses.
		mVideoDisplayMode = mode;
		
		mSettingsProfile.setInt(INFO_SETTGINS_APP, INFO_SETTINGS_DISPLAY_MODE, mVideoDisplayMode.ordinal());
	}
	
	public boolean isFullScreenMode()
	{
		return (mVideoDisplayMode == videoMode.full_mode) ? true : false;
	}
	
	public boolean isProportionScreenMode()
	{
		return (mVideoDisplayMode == videoMode.proportion_mode) ? true : false;
	}
	
	public boolean isOriginalScreenMode()
	{
		return (mVideoDisplayMode == videoMode.original_mode) ? true : false;
	}
	/**
	 * Writes both lists and the settings without the reset deinit does first, so sections no
	 * longer in use stay in the file; loading ignores NVR and channel index sections past the
	 * stored counts. The profiles stay open, so this can run repeatedly, and a
	 * NullPointerException is caught and printed as in deinit.
	 */
	public void saveTotalInfo()
	{
		try
		{
			saveNVRInfo();
			saveNVRChannelIndexInfo();
			saveSettings();
		}
		catch (NullPointerException npe)
		{
			npe.printStackTrace();
		}
	}
}
