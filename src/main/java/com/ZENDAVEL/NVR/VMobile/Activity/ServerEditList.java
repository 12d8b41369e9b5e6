/*
 * Lists the saved NVR servers for editing and splits the shared ini preferences file into one
 * preferences file per server. On create, and again on every resume, it reads the server count
 * from "NVR Info@Count" in the ini file and copies each server's connection, channel and settings
 * entries into a file named after that server. It then builds or refreshes the list adapter.
 * Tapping a row reloads the application state from the ini file and opens the server editor for
 * that position. The index the editor returns is kept in changeIndex, and it decides which
 * server's file also receives the last-viewed channel and view mode.
 */
package com.ZENDAVEL.NVR.VMobile.Activity;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ZENDAVEL.NVR.VMobile.Application.MobileNVRApplication;
import com.ZENDAVEL.NVR.VMobile.R;
import com.ZENDAVEL.VMobile.Data.NVRProfile;
import com.ZENDAVEL.VMobile.Data.PreDefine;
import com.ZENDAVEL.VMobile.Data.ServerListEditAdapter;
import com.ZENDAVEL.android.util.QNTabIntent;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.Map;

public class ServerEditList extends ListActivity {
	
	/**
	 * Name of the shared preferences file that holds every server, with keys built as
	 * "NVR-<index>@<field>". It is the source for the per-server migration and the file the
	 * application is re-initialised from.
	 */
	private static final String MOBILE_NVR_INI_FILE = "MobileNVR_Ini_File";
	private final static String INFO_INDEX_PREFIX = "NVR-";
    private final static String INFO_SERVER_NAME = "Server Name";
    private final static String INFO_IP_ADDRESS = "IP Address";
    private final static String INFO_PORT_NUMBER = "Port Number";
    private final static String INFO_USER_NAME = "User Name";
    private final static String INFO_PASSWORD = "Password";
    private final static String INFO_SSL = "UseSSL";
    private final static String INFO_COUNT = "Count";
    private final static String INFO_DDNS = "DDNS";
    private final static String INFO_CHANNEL_COUNT = "Channel Count";
    /**
     * Format strings that take the zero-based channel number, for example "Channel-2 Name" for
     * channel 2.
     */
    private final static String INFO_CHANNEL_NAME_FORMAT = "Channel-%d Name";
    private final static String INFO_CHANNEL_MONITOR_PERMISSION_FORMAT = "Channel-%d MonitorPermission";
    private final static String INFO_CHANNEL_PLAYBACK_PERMISSION_FORMAT = "Channel-%d PlaybackPermission";
    private final static String INFO_PREVIOUS_CHANNEL = "PreviousChannel";
    private final static String INFO_PREVIOUS_VIEWMODE = "PreviousViewMode";
    
    private final static String INFO_APP = "NVR Info";
    
    private final static String INFO_SETTGINS_APP = "Settings";
    private final static String INFO_SETTGINS_ALERT_SOUND_TYPE = "AlertSoundType";
	private static final String INFO_SETTINGS_SEQUENCE_INTERVAL_SECONDS = "SequenceIntervalSeconds";
    private static final String INFO_SETTINGS_DISPLAY_MODE = "DisplayMode";
    private static final String INFO_SETTINGS_SHOW_SERVERNAME = "ShowServername";
    private static final String INFO_SETTINGS_SHOW_MOREINFO = "ShowMoreInfo";
    

    private final static String INFO_CHANNEL_INDEX_APP = "Channel Index Info";
    private final static String INFO_CHANNEL_INDEX_PREFIX = "ChannelIndex-%d";
    private final static String INFO_CHANNEL_INDEX_SERVER = "Server Index";
    private final static String INFO_CHANNEL_INDEX_CHANNEL = "Channel Index";
    private final static String INFO_CHANNEL_INDEX_COUNT = "Count";
    
    
	
	private MobileNVRApplication mApplication=null;
	private NVRProfile nvrProfile = null;
	private SharedPreferences mProfile;
	
	private static final String PROFILE_NAME_PREFIX = "Profile#-";
	private static final String BACKUP_PROFILE_NAME_PREFIX = "backup-";	
	private static final String VMOBILE_PROFILES_FILE = "VMobile_Profiles_File";
	/**
	 * Prefix of each per-server preferences file name, so a server named "Office" is stored in the
	 * file "Server#-Office".
	 */
	private static final String SERVER_NAME_PREFIX = "Server#-";
	
	public static final String SERVER_INDEX = "ServerIndex";

	/**
	 * Position of the server last sent to or returned from the editor; -1 means none. Only the
	 * server at this index gets PreviousChannel and PreviousViewMode copied during migration.
	 */
	private int changeIndex=-1 ;
	
	private boolean DirectExit = false;
	private Handler mhandler = new Handler();
	
	ServerListEditAdapter mServerListAdapter = null;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.server_list);		
		
		ListView serverListView = (ListView)findViewById(android.R.id.list);
		
		if(serverListView!=null)
		{
			serverListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView parent, View view, int position, long id)
				{

                    // The application is dropped without saving and reloaded from the ini file, so
                    // the editor starts from the stored state rather than from in-memory changes.
                    mApplication = (MobileNVRApplication)getApplication();
                    mApplication.deinitWithoutSave();
                    mApplication.init(ServerEditList.this, MOBILE_NVR_INI_FILE);
                    	
					Intent intent = new Intent();					
					if(intent!=null)
					{
						intent.setClass(ServerEditList.this, com.ZENDAVEL.NVR.VMobile.Activity.NewServer.class);
						// Edit mode (type 2) plus the tapped row's position tell NewServer which
						// existing server to load; bkCameraSetting is passed along in the extras
						// bundle.
						intent.putExtra("NewServerType", 2);
						intent.putExtra(SERVER_INDEX, position);
					    // Remembered here so that a later migration also copies the viewing state
					    // for this server, even if the editor returns no index.
					    changeIndex = position;					
						
						Bundle mBundle = new Bundle();
						mBundle.putBoolean("bkCameraSetting", true);				
						intent.putExtras(mBundle);
						
						startActivityForResult(intent, PreDefine.REQUEST_CODE_EDIT_SERVER);
						
					}
					
				}
			});
		
			
			mProfile = getSharedPreferences(MOBILE_NVR_INI_FILE, MODE_PRIVATE);			
			if(mProfile!=null)
			{
				// Reads the count with a default of 0, so a missing or fresh ini file runs no
				// migration and shows an empty adapter.
				int nServerCount = mProfile.getInt(INFO_APP+"@"+INFO_COUNT, 0);
				
			    for(int i=0; i<nServerCount; i++)
			    {
			    	updateSingleServerProfileFromOldVersion(i);		    	
			    }				
				
				mServerListAdapter = new ServerListEditAdapter(this);
				serverListView.setAdapter(mServerListAdapter);
			}
		}
	}
	
	@Override
	public void onStart() {
	  super.onStart();
	  EasyTracker.getInstance().activityStart(this);	  
	}

	@Override
	public void onResume() {
	  super.onResume();
	  
		// Repeated on each resume so that servers added or edited in NewServer are copied into
		// their own files before the list is redrawn. Android delivers onActivityResult before
		// onResume, so changeIndex already holds the returned index here.
		mProfile = getSharedPreferences(MOBILE_NVR_INI_FILE, MODE_PRIVATE);			
		if(mProfile!=null)
		{
			int nServerCount = mProfile.getInt(INFO_APP+"@"+INFO_COUNT, 0);
			
		    for(int i=0; i<nServerCount; i++)
		    {
		    	updateSingleServerProfileFromOldVersion(i);		    	
		    }				
			mServerListAdapter.notifyDataSetChanged();
		}
	}	
	
	@Override
	public void onStop() {
	  super.onStop();
	  EasyTracker.getInstance().activityStop(this);
	}	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		Log.e("DebugTag", "onActivityResult: requestCode = "+ String.valueOf(requestCode));
		
		switch(requestCode)
		{
			case PreDefine.REQUEST_CODE_EDIT_SERVER:
			{
				if(resultCode != Activity.RESULT_OK)
				{
					Log.e("DebugTag", "resultCode != Activity.RESULT_OK");
				}
				if(data == null)
				{
					Log.e("DebugTag", "data == null");
				}
					
				
				// Only a successful result that carries data replaces changeIndex. A missing
				// SERVER_INDEX extra yields -1, which turns off the viewing-state copy for every
				// server.
				if(resultCode == Activity.RESULT_OK && data!=null)
				{
					if(data!=null)
					{
						changeIndex =data.getIntExtra(SERVER_INDEX, -1);
					}
				}
			}
			break;
		}
		
	}	
		
	// Copies one server's entries from the shared ini file into its own per-server preferences file
	private void updateSingleServerProfileFromOldVersion(int index)
	{		
		SharedPreferences oldVersion = getSharedPreferences(MOBILE_NVR_INI_FILE, MODE_PRIVATE);

		String key = INFO_INDEX_PREFIX+index+"@"+INFO_SERVER_NAME;
		String profileName = oldVersion.getString(key, null);
			    	
		// Slots with no name or an empty name are skipped and get no file. Two slots with the same
		// name share one file, so the higher index overwrites the lower.
		if(profileName != null && !profileName.isEmpty())
		{
			profileName=SERVER_NAME_PREFIX+oldVersion.getString(key, null);
						
			SharedPreferences profileSingleServer = getSharedPreferences(profileName, MODE_PRIVATE); 
			SharedPreferences.Editor mEditor = profileSingleServer.edit();
			
			// The new file always describes exactly one server, stored at slot 0. For example,
			// index 3 named "Office" has its "NVR-3@IP Address" written as "NVR-0@IP Address" in
			// "Server#-Office".
			mEditor.putInt(INFO_APP+"@"+INFO_COUNT, 1);
			
			String newIndex = String.valueOf(0);
			
			//Server Name
			key = INFO_INDEX_PREFIX+newIndex+"@"+INFO_SERVER_NAME;
			mEditor.putString(key, oldVersion.getString(INFO_INDEX_PREFIX+index+"@"+INFO_SERVER_NAME, null));
			
			//IP Address
			key = INFO_INDEX_PREFIX+newIndex+"@"+INFO_IP_ADDRESS;
			mEditor.putString(key, oldVersion.getString(INFO_INDEX_PREFIX+index+"@"+INFO_IP_ADDRESS, null));					
			
			//Port Number
			key = INFO_INDEX_PREFIX+newIndex+"@"+INFO_PORT_NUMBER;
			// Missing numeric and boolean fields fall back to a port of 0 and SSL off; missing
			// strings are written as null.
			mEditor.putInt(key, oldVersion.getInt(INFO_INDEX_PREFIX+index+"@"+INFO_PORT_NUMBER, 0));					
			
			//User Name
			key = INFO_INDEX_PREFIX+newIndex+"@"+INFO_USER_NAME;
			mEditor.putString(key, oldVersion.getString(INFO_INDEX_PREFIX+index+"@"+INFO_USER_NAME, null));					
			
			//Password
			key = INFO_INDEX_PREFIX+newIndex+"@"+INFO_PASSWORD;
			mEditor.putString(key, oldVersion.getString(INFO_INDEX_PREFIX+index+"@"+INFO_PASSWORD, null));					

			//SSL
			key = INFO_INDEX_PREFIX+newIndex+"@"+INFO_SSL;
			mEditor.putBoolean(key, oldVersion.getBoolean(INFO_INDEX_PREFIX+index+"@"+INFO_SSL, false));
			
			//DDNS
			key = INFO_INDEX_PREFIX+newIndex+"@"+INFO_DDNS;
			mEditor.putString(key, oldVersion.getString(INFO_INDEX_PREFIX+index+"@"+INFO_DDNS, null));										
			
			//Channel Count
			key = INFO_INDEX_PREFIX+newIndex+"@"+INFO_CHANNEL_COUNT;
			int ChannelCount= oldVersion.getInt(INFO_INDEX_PREFIX+index+"@"+INFO_CHANNEL_COUNT, 0);
			mEditor.putInt(key, ChannelCount);		
			
			// Copies the name and both permissions for each channel from 0 to ChannelCount-1. A
			// missing permission defaults to 1, and a count of 0 copies no channel entries.
			for(int j=0; j<ChannelCount; j++)
			{				
				String tmpString = String.format(INFO_CHANNEL_NAME_FORMAT, j);
				key = INFO_INDEX_PREFIX+newIndex+"@"+tmpString;
				mEditor.putString(key, oldVersion.getString(INFO_INDEX_PREFIX+index+"@"+tmpString, null));
				
				tmpString = String.format(INFO_CHANNEL_MONITOR_PERMISSION_FORMAT, j);
				key = INFO_INDEX_PREFIX+newIndex+"@"+ tmpString;
				mEditor.putInt(key, oldVersion.getInt(INFO_INDEX_PREFIX+index+"@"+tmpString, 1));
				
				tmpString = String.format(INFO_CHANNEL_PLAYBACK_PERMISSION_FORMAT, j);
				key = INFO_INDEX_PREFIX+newIndex+"@"+tmpString;
				mEditor.putInt(key, oldVersion.getInt(INFO_INDEX_PREFIX+index+"@"+tmpString, 1));	
			}	
			
			//Channel Index Count
			key = INFO_CHANNEL_INDEX_APP+"@"+INFO_CHANNEL_INDEX_COUNT;
			// The channel index list gets one entry per channel, each pointing at server 0 and
			// channel k, so the single server's channels keep their original order.
			mEditor.putInt(key, ChannelCount);				
			
			//Channel Index List     
			for(int k = 0; k<ChannelCount; k++)
			{				
				int tmpcount = k;
				String tmpIndex = String.valueOf(tmpcount);
				
				key = "ChannelIndex-%d"+tmpIndex+"@"+INFO_CHANNEL_INDEX_SERVER;
				mEditor.putInt(key, 0);
				
				key = "ChannelIndex-%d"+tmpIndex+"@"+INFO_CHANNEL_INDEX_CHANNEL;
				mEditor.putInt(key, k);				
			}
			
			
			//Settings
			key = INFO_SETTGINS_APP+"@"+INFO_SETTGINS_ALERT_SOUND_TYPE;
			// Settings keep the same key in both files because they are global in the ini file;
			// each per-server copy gets the current values, with a default sequence interval of 5
			// seconds.
			mEditor.putInt(key, oldVersion.getInt(key, 0));
			
			key = INFO_SETTGINS_APP+"@"+INFO_SETTINGS_SEQUENCE_INTERVAL_SECONDS;
			mEditor.putInt(key, oldVersion.getInt(key, 5));
			
			key = INFO_SETTGINS_APP+"@"+INFO_SETTINGS_DISPLAY_MODE;
			mEditor.putInt(key, oldVersion.getInt(key, 0));
			
			key = INFO_SETTGINS_APP+"@"+INFO_SETTINGS_SHOW_SERVERNAME;
			mEditor.putBoolean(key, oldVersion.getBoolean(key, false));
			
			key = INFO_SETTGINS_APP+"@"+INFO_SETTINGS_SHOW_MOREINFO;
			mEditor.putBoolean(key, oldVersion.getBoolean(key, false));
			
			if (index == changeIndex)
			{			
				// PreviousChannel
				mEditor.putInt(INFO_PREVIOUS_CHANNEL,  oldVersion.getInt(INFO_PREVIOUS_CHANNEL, 0));
				
				// PreviousViewMode
				mEditor.putInt(INFO_PREVIOUS_VIEWMODE,  oldVersion.getInt(INFO_PREVIOUS_VIEWMODE, 0));
				
			}

			// commit writes synchronously, so the adapter created or refreshed right after the
			// loop sees the new files.
			mEditor.commit();
			
		}	
		
	}
	
	

	@Override
    public void onBackPressed() {		
		// Back handling is handed to the launching tab intent; super is not called, so the default
		// finish does not run here. The cast requires this activity to have been started with a
		// QNTabIntent.
		QNTabIntent intent = (QNTabIntent)this.getIntent();
		intent.notifyBack();
    }
	
	/**
	 * Because sharedPreferencesCopy takes the destination first, each call writes the "backup-"
	 * file over the live one, for example "backup-MobileNVR_Ini_File" into "MobileNVR_Ini_File".
	 */
	private void restoreSharedPreferencesFiles() {
		
		sharedPreferencesCopy(MOBILE_NVR_INI_FILE,      BACKUP_PROFILE_NAME_PREFIX+MOBILE_NVR_INI_FILE);
		sharedPreferencesCopy(PROFILE_NAME_PREFIX+"All cameras", BACKUP_PROFILE_NAME_PREFIX+PROFILE_NAME_PREFIX+"All cameras");
		sharedPreferencesCopy(VMOBILE_PROFILES_FILE,    BACKUP_PROFILE_NAME_PREFIX+VMOBILE_PROFILES_FILE);
	}
	
	/**
	 * Replaces the destination's entire contents with the source's. The destination is cleared
	 * first, so an empty or missing source leaves it empty. Only Boolean, Float, Integer, Long and
	 * String values are written back.
	 */
	private void sharedPreferencesCopy(String dstFileName, String srcFileName){
		
		SharedPreferences srcSP = getSharedPreferences(srcFileName, MODE_PRIVATE);	    
		SharedPreferences dstSP = getSharedPreferences(dstFileName, MODE_PRIVATE);		
		SharedPreferences.Editor dstEditor = dstSP.edit();
		
		// Android applies an editor's clear before its puts on commit, so the copied entries
		// survive while stale keys are removed.
		dstEditor.clear();
		        
		Map<String, ?> allEntries = srcSP.getAll();
		for (Map.Entry<String, ?> entry : allEntries.entrySet()) {

			Object v = entry.getValue();
			String key = entry.getKey();

			if (v instanceof Boolean) {
				dstEditor.putBoolean(key, ((Boolean) v).booleanValue());
			} else if (v instanceof Float) {				
				dstEditor.putFloat(key, ((Float) v).floatValue());
			} else if (v instanceof Integer) {				
				dstEditor.putInt(key, ((Integer) v).intValue());
			} else if (v instanceof Long) {				
				dstEditor.putLong(key, ((Long) v).longValue());
			} else if (v instanceof String) {				
				dstEditor.putString(key, ((String) v));
			}
		}
	        
		dstEditor.commit();
	}	
	

	/**
	 * Finishes the activity directly, without showing any prompt.
	 */
	protected void showQuitWarning()
	{
		finish();
	}
	
}
