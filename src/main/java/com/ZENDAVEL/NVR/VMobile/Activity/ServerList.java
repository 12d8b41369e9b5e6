/*
 * Shows the list of saved NVR servers and opens the chosen one. Server entries live in one shared
 * preference file under keys built from a prefix, an index, "@" and a field name. On create and on
 * every resume, each entry is copied into its own preference file, named after the server, as that
 * file's single entry 0. Tapping a row re-initializes the application with that server's file,
 * opens the channel overview and closes this list. An empty list prompts the user to add a server,
 * and the back key needs two presses within ten seconds to exit.
 */
package com.ZENDAVEL.NVR.VMobile.Activity;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.ZENDAVEL.Common.Profile.UserProfile;
import com.ZENDAVEL.NVR.VMobile.Application.MobileNVRApplication;
import com.ZENDAVEL.NVR.VMobile.R;
import com.ZENDAVEL.VMobile.Data.NVRProfile;
import com.ZENDAVEL.VMobile.Data.ServerListAdapter;
import com.ZENDAVEL.android.util.QNTabIntent;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;

public class ServerList extends ListActivity {

	/**
	 * Prepended to a server name to form the name of that server's own preference file, e.g. a
	 * server named Lobby gets the file "Server#-Lobby".
	 */
	private static final String SERVER_NAME_PREFIX = "Server#-";

	private static final String PLAY_FIRST_CHANNEL = "play-channel-0";
	/**
	 * Boolean extra put on the intent for the channel overview; it carries the resumeChannel
	 * setting.
	 */
	private static final String PLAY_PREVIOUS_CHANNEL = "play-channel-p";

	/**
	 * Name of the shared file that holds every server entry; server keys are "NVR-" + index + "@"
	 * + field, so server 2's address is read from "NVR-2@IP Address".
	 */
	private static final String MOBILE_NVR_INI_FILE = "MobileNVR_Ini_File";
	/**
	 * Per-channel field names are formatted with the channel number and then joined to a server
	 * prefix, e.g. channel 3's name for server 0 is "NVR-0@Channel-3 Name".
	 */
	private static final String INFO_CHANNEL_NAME_FORMAT = "Channel-%d Name";
	private static final String INFO_CHANNEL_MONITOR_PERMISSION_FORMAT = "Channel-%d MonitorPermission";
	private static final String INFO_CHANNEL_PLAYBACK_PERMISSION_FORMAT = "Channel-%d PlaybackPermission";
	private static final String INFO_SERVER_NAME = "Server Name";
	private static final String INFO_IP_ADDRESS = "IP Address";
	private static final String INFO_PORT_NUMBER = "Port Number";
	private static final String INFO_USER_NAME = "User Name";
	private static final String INFO_PASSWORD = "Password";
	private static final String INFO_SSL = "UseSSL";
	private static final String INFO_DDNS = "DDNS";
	private static final String INFO_CHANNEL_COUNT = "Channel Count";
	private static final String INFO_CHANNEL_INDEX_PREFIX = "ChannelIndex-%d";

	/**
	 * Keys for the channel list written into each per-server file: a count plus one server/channel
	 * pair per listed channel.
	 */
	private static final String INFO_CHANNEL_INDEX_APP = "Channel Index Info";
	private static final String INFO_CHANNEL_INDEX_COUNT = "Count";
	private static final String INFO_CHANNEL_INDEX_SERVER = "Server Index";
	private static final String INFO_CHANNEL_INDEX_CHANNEL = "Channel Index";

	/**
	 * Joined as "NVR Info@Count", this key holds how many server entries the shared file has; an
	 * absent key reads as 0, so no entries are processed.
	 */
	private static final String INFO_COUNT = "Count";
	private static final String INFO_INDEX_PREFIX = "NVR-";
	private static final String INFO_APP = "NVR Info";
	private static final String INFO_SETTGINS_APP = "Settings";
	private static final String INFO_SETTGINS_ALERT_SOUND_TYPE = "AlertSoundType";
	private static final String INFO_SETTINGS_SEQUENCE_INTERVAL_SECONDS = "SequenceIntervalSeconds";
	private static final String INFO_SETTINGS_DISPLAY_MODE = "DisplayMode";
	private static final String INFO_SETTINGS_SHOW_SERVERNAME = "ShowServername";
	private static final String INFO_SETTINGS_SHOW_MOREINFO = "ShowMoreInfo";

	/**
	 * Stored without a prefix in each per-server file and kept across the rebuild in
	 * updateSingleServerProfileFromOldVersion.
	 */
	private static final String INFO_PREVIOUS_CHANNEL = "PreviousChannel";
	private static final String INFO_PREVIOUS_VIEWMODE = "PreviousViewMode";

	private MobileNVRApplication mApplication = null;
	private NVRProfile nvrProfile = null;
	/**
	 * Created in onCreate only when the list view exists, and refreshed in onResume.
	 */
	ServerListAdapter mServerListAdapter = null;
	/**
	 * Preferences file "setConfig", read on each row tap for the resumeChannel flag.
	 */
	private SharedPreferences settingConfig;

	private SharedPreferences mProfile;

	@Override
	public void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.server_list);

		// android.R.id.list is the id ListActivity expects for its list inside a custom layout.
		final ListView serverListView = (ListView) this
				.findViewById(android.R.id.list);

		// Without the list view, no click handler, adapter or per-server files are set up.
		if (serverListView == null) {
			Log.e("Aaron", "serverListView = null");
		} else {
			serverListView
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(final AdapterView parent,
								final View view, final int position,
								final long id) {
							Log.e("Aaron", "serverListView-- onItemClick()");
							SharedPreferences profile = getSharedPreferences(
									MOBILE_NVR_INI_FILE, UserProfile.MODE_PRIVATE);
							// The row position is used directly as the server index, so row 2
							// reads the key "NVR-2@Server Name".
							String ServerName = profile.getString(INFO_INDEX_PREFIX + position + "@" + INFO_SERVER_NAME, "");
							String ProfileName = SERVER_NAME_PREFIX + ServerName;

							mApplication = (MobileNVRApplication) getApplication();
							// The running application state is torn down before init switches it
							// to the chosen server's preference file.
							mApplication.deinitWithoutSave();
							
							mApplication.init(ServerList.this, ProfileName);
							Intent intent = new Intent();
							intent.setClass(ServerList.this, ChannelListOverview.class);

							
							settingConfig = getSharedPreferences("setConfig",MODE_PRIVATE);
							
						            
				            // resumeChannel defaults to false when setConfig lacks it, so the
				            // overview is told to resume the previous channel only if the setting
				            // was stored as true.
				            if (settingConfig.getBoolean("resumeChannel", false)) {
								intent.putExtra(PLAY_PREVIOUS_CHANNEL, true);            	
								Log.e("ResumeChannel", " Do Resume");	
							}else{
								intent.putExtra(PLAY_PREVIOUS_CHANNEL, false);
								Log.e("ResumeChannel", "Do NOT Resume");
							}
							
							startActivity(intent);
							// Finishing removes this list from the back stack, so back from the
							// overview does not return here.
							ServerList.this.finish();

						}
					});

			mProfile = getSharedPreferences(MOBILE_NVR_INI_FILE, UserProfile.MODE_PRIVATE);

			if (mProfile != null) {
				// Each index below this count gets its per-server file rebuilt before the adapter
				// is attached.
				int nSize = mProfile.getInt(INFO_APP + "@" + INFO_COUNT, 0);
				
				for (int i = 0; i < nSize; ++i) {
					updateSingleServerProfileFromOldVersion(i);
				}
				
				mServerListAdapter = new ServerListAdapter(this);
				serverListView.setAdapter(mServerListAdapter);
			}
		}

	}
	
    /**
     * Set by the first back press and cleared by a delayed task 10 s later; while it is set, the
     * next back press exits.
     */
    private boolean DirectExit = false;
    /**
     * Created with the activity on the UI thread, so the reset task runs on the same thread that
     * reads DirectExit.
     */
    private Handler mhandler = new Handler();
	
	@Override
    public void onBackPressed() {
    	showQuitWarning();
    }
    
    protected void showQuitWarning()
    {
    	
    	// Example: a press at t=0 shows the toast and arms exit; a second press at t=4 s calls
    	// System.exit(1); a press at t=12 s only shows the toast again, because the reset ran at
    	// t=10 s.
    	if( !DirectExit ){
    		Toast.makeText(this, R.string.exit_backkey_warning, Toast.LENGTH_SHORT).show();
    		mhandler.postDelayed(new Runnable() {
				@Override
    		public void run() {
    			DirectExit = false;
    			}
    		}, 10000);
    		DirectExit = true;
    		
        }else{
        		// Ends the whole process with status 1 rather than finishing only this activity.
        		System.exit(1);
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

		mProfile = getSharedPreferences(MOBILE_NVR_INI_FILE, UserProfile.MODE_PRIVATE);

		if (mProfile != null) {

			int nSize = mProfile.getInt(INFO_APP + "@" + INFO_COUNT, 0);

			// The rebuild runs again on every resume, so entries changed while this screen was
			// hidden reach their per-server files before the list refreshes.
			for (int i = 0; i < nSize; ++i) {	
				updateSingleServerProfileFromOldVersion(i);
			}
			mServerListAdapter.notifyDataSetChanged();
			// With no entries, a dialog that cannot be dismissed by other means offers to add a
			// server; its cancel button only closes it.
			if (mServerListAdapter.getCount() == 0) {
				AlertDialog.Builder adBuilder = new AlertDialog.Builder(this,
						AlertDialog.THEME_HOLO_LIGHT);
				adBuilder.setMessage(getResources().getString(
						R.string.add_server_warning));
				adBuilder.setPositiveButton(
						getResources().getString(R.string.add_new_one),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(final DialogInterface dialog,
									final int which) {
								// The activity's launching intent must be a QNTabIntent; its
								// delegate, when set, handles the add-server request.
								QNTabIntent i = (QNTabIntent) getIntent();
								if (i.delegate != null) {
									i.delegate.notifyAddNewServer();
								}
							}
						});
				adBuilder
						.setNegativeButton(
								getResources()
										.getString(R.string.Cancel), null);
				// Back presses and outside taps cannot dismiss the prompt; one of the two buttons
				// must be pressed.
				adBuilder.setCancelable(false);
				adBuilder.show();
			}
		}

	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
	
	
	/**
	 * Rebuilds the per-server file for entry nIndex of the shared file. The file named "Server#-"
	 * + server name is cleared and refilled with that entry's fields renumbered as entry 0, a
	 * server count of 1, a list of channels whose monitor permission is not 0, copies of the five
	 * Settings keys, and its own previous channel and view mode. Entries with an empty server name
	 * are skipped.
	 */
	private void updateSingleServerProfileFromOldVersion(int nIndex) {

		SharedPreferences mProfile = getSharedPreferences(MOBILE_NVR_INI_FILE, UserProfile.MODE_PRIVATE);
		String ServerName_key = INFO_INDEX_PREFIX
				+ nIndex + "@"
				+ INFO_SERVER_NAME;
		String ServerName = mProfile.getString(ServerName_key, null);
		if(!ServerName.isEmpty()){
			
			String ProfileName = SERVER_NAME_PREFIX + (mProfile.getString(ServerName_key, null));		
			SharedPreferences serverProfile = getSharedPreferences(ProfileName, UserProfile.MODE_PRIVATE);
			
			SharedPreferences.Editor editor = serverProfile.edit();		
			// clear() takes effect only at commit, and reads through serverProfile still see the
			// old contents until then, which lets the previous channel and view mode be read back
			// and kept below.
			editor.clear();
			
			String key;
			// The per-server file always holds exactly one server.
			int count = 1;
			
			key = INFO_APP + "@" + INFO_COUNT;
			editor.putInt(key, count);
			
			
	        // Every field is written as entry 0 whatever nIndex is, e.g. "NVR-3@Port Number"
	        // becomes "NVR-0@Port Number".
	        String strIndex = String.valueOf(0);
	        key = INFO_INDEX_PREFIX + strIndex + "@" + INFO_SERVER_NAME;
	        editor.putString(key, mProfile.getString(INFO_INDEX_PREFIX + nIndex
										+ "@" + INFO_SERVER_NAME, null));

	        key = INFO_INDEX_PREFIX + strIndex + "@" + INFO_IP_ADDRESS;
	        editor.putString(key, mProfile.getString(INFO_INDEX_PREFIX + nIndex
							+ "@" + INFO_IP_ADDRESS, null));


	        key = INFO_INDEX_PREFIX + strIndex + "@" + INFO_PORT_NUMBER;
	        editor.putInt(key, mProfile.getInt(INFO_INDEX_PREFIX + nIndex + "@"
							+ INFO_PORT_NUMBER, 0));


	        key = INFO_INDEX_PREFIX + strIndex + "@" + INFO_USER_NAME;
	        editor.putString(key, mProfile.getString(INFO_INDEX_PREFIX + nIndex
							+ "@" + INFO_USER_NAME, null));


	        key = INFO_INDEX_PREFIX + strIndex + "@" + INFO_PASSWORD;
	        editor.putString(key, mProfile.getString(INFO_INDEX_PREFIX + nIndex
						+ "@" + INFO_PASSWORD, null));

	        key = INFO_INDEX_PREFIX + strIndex + "@" + INFO_SSL;
	        editor.putBoolean(key, mProfile.getBoolean(INFO_INDEX_PREFIX + nIndex
							+ "@" + INFO_SSL, false));


	        key = INFO_INDEX_PREFIX + strIndex + "@" + INFO_DDNS;
	        editor.putString(key, mProfile.getString(INFO_INDEX_PREFIX + nIndex
							+ "@" + INFO_DDNS, null));


	        key = INFO_INDEX_PREFIX + strIndex + "@" + INFO_CHANNEL_COUNT;
	        // The channel count drives the loop below; a missing count gives 0 channels and an
	        // empty channel list.
	        final int nChannelSize = mProfile.getInt(INFO_INDEX_PREFIX
	                + nIndex + "@" + INFO_CHANNEL_COUNT, 0);
	        editor.putInt(key, nChannelSize);


	        String strChannelIndex;

	        ArrayList<Integer> valid_channelIds = new ArrayList<Integer>();
	        
	        
	        for (int j = 0; j < nChannelSize; ++j) {

	            strChannelIndex = String.format(INFO_CHANNEL_NAME_FORMAT, j);

	            key = INFO_INDEX_PREFIX + strIndex + "@" + strChannelIndex;
	            editor.putString(
	                    key,
	                    mProfile.getString(INFO_INDEX_PREFIX + nIndex + "@"
	                            + strChannelIndex, null));


	            strChannelIndex = String.format(
	                    INFO_CHANNEL_MONITOR_PERMISSION_FORMAT, j);

	            key = INFO_INDEX_PREFIX + strIndex + "@" + strChannelIndex;
	            // Both permissions default to 1 when absent.
	            editor.putInt(
	                    key,
	                    mProfile.getInt(INFO_INDEX_PREFIX + nIndex + "@"
	                            + strChannelIndex, 1));

	            // Re-reads the monitor permission just copied, with the same default of 1.
	            int MonitorPermission = mProfile.getInt(INFO_INDEX_PREFIX + nIndex + "@"
                        + strChannelIndex, 1);
	            
	            // Only channels with a monitor permission other than 0 are indexed
	            if(MonitorPermission != 0)
	            	valid_channelIds.add(j);
	            
                strChannelIndex = String
                        .format(INFO_CHANNEL_PLAYBACK_PERMISSION_FORMAT, j);

	            key = INFO_INDEX_PREFIX + strIndex + "@" + strChannelIndex;
	            editor.putInt(
	                    key,
	                    mProfile.getInt(INFO_INDEX_PREFIX + nIndex + "@"
	                            + strChannelIndex,
	                            1));



	        }
	        
	        //Save channel index info
	        key = INFO_CHANNEL_INDEX_APP + "@" + INFO_CHANNEL_INDEX_COUNT;
	        int nOldChannelIndexCount = mProfile.getInt(key, 0);
	        // Example: four channels with monitor permissions 1, 0, 1, 1 give valid_channelIds [0,
	        // 2, 3] and a count of 3.
	        int nNewChannelIndexCount = valid_channelIds.size();
	        editor.putInt(key, nNewChannelIndexCount);
	        
	        String strPrefix;
	        for (int k = 0; k < valid_channelIds.size(); ++k) {

	            strIndex = String.valueOf(k);

	            // The prefix is appended verbatim, not used as a format
	            strPrefix = INFO_CHANNEL_INDEX_PREFIX + strIndex;

	            // Every listed channel points at server 0, the only server in this file; with [0,
	            // 2, 3] the pairs are (0,0), (0,2) and (0,3).
	            key = strPrefix + "@" + INFO_CHANNEL_INDEX_SERVER;
	        
	            editor.putInt(key,
	                    0);


	            key = strPrefix + "@" + INFO_CHANNEL_INDEX_CHANNEL;
	            editor
	                    .putInt(key,
	                    		valid_channelIds.get(k));

	        }
	        
	        
	        //Update settings key
	        key = INFO_SETTGINS_APP + "@" + INFO_SETTGINS_ALERT_SOUND_TYPE;
	        // Settings keys have the same name in both files, so each value is copied as is;
	        // absent ones get the defaults 0, 5 seconds, 0, false and false.
	        editor.putInt(key, mProfile.getInt(key, 0));

	        key = INFO_SETTGINS_APP + "@" + INFO_SETTINGS_SEQUENCE_INTERVAL_SECONDS;
	        editor.putInt(key, mProfile.getInt(key,
	                        5));

	        key = INFO_SETTGINS_APP + "@" + INFO_SETTINGS_DISPLAY_MODE;
	        editor.putInt(key, mProfile.getInt(key,0));

	        
	        key = INFO_SETTGINS_APP + "@" + INFO_SETTINGS_SHOW_SERVERNAME;
	        editor.putBoolean(
	                    key,
	                    mProfile.getBoolean(key,
	                            false));

	        
	        key = INFO_SETTGINS_APP + "@" + INFO_SETTINGS_SHOW_MOREINFO;
	        editor.putBoolean(key, mProfile.getBoolean(key,false));
	        
	        
	        //Update Previous info
	        editor.putInt(INFO_PREVIOUS_CHANNEL, serverProfile.getInt(INFO_PREVIOUS_CHANNEL, 0));
	        editor.putInt(INFO_PREVIOUS_VIEWMODE, serverProfile.getInt(INFO_PREVIOUS_VIEWMODE, 0));
	        
	        
			// commit applies the clear first and then the puts, writing synchronously; afterwards
			// the file holds only the keys written above.
			editor.commit();
		}

	}

}
