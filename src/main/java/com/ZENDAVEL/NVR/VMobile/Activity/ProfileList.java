/*
 * Shows the saved viewing profiles in a list and opens the chosen one. On create and on every
 * resume, it copies the legacy settings file into the preference file of an "All cameras" profile
 * and makes sure profile 0 describes it, before the adapter shows the list. Tapping a profile
 * tears down the application's current profile and initialises it with the chosen profile's file
 * name. It then starts ChannelListOverview and finishes this activity. Back presses use a two-step
 * exit, and service broadcasts registered in onCreate refresh the list.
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

import com.ZENDAVEL.Common.Interface.BroadcastNotifyInterface;
import com.ZENDAVEL.NVR.VMobile.Application.MobileNVRApplication;
import com.ZENDAVEL.NVR.VMobile.R;
import com.ZENDAVEL.VMobile.Data.NVRProfile;
import com.ZENDAVEL.VMobile.Data.ProfileListAdapter;
import com.ZENDAVEL.VMobile.Service.NVRServiceController;
import com.google.analytics.tracking.android.EasyTracker;

public class ProfileList extends ListActivity implements BroadcastNotifyInterface
{
	private static final String PLAY_FIRST_CHANNEL = "play-channel-0";
	/**
	 * Boolean extra put on the ChannelListOverview intent, taken from the "resumeChannel" flag in
	 * the "setConfig" preferences.
	 */
	private static final String PLAY_PREVIOUS_CHANNEL = "play-channel-p";
	
	/**
	 * Profile entries are stored flat in this file as "ProfileIndex-<n>@<field>", for example
	 * "ProfileIndex-0@Profile_Name".
	 */
	private static final String VMOBILE_PROFILES_FILE = "VMobile_Profiles_File";
	private static final String PROFILES_COUNT = "Profiles_Count";
	private static final String PROFILES_INDEX_PREFIX = "ProfileIndex-%d";
	private static final String PROFILES_NAME = "Profile_Name";
	private static final String PROFILES_COUNT_NVR = "Profile_Nvr_Number";
	private static final String PROFILES_COUNT_CHANNEL = "Profile_Channel_Number";
	
    /**
     * Legacy settings file, whose keys are "<section>@<field>", for example "NVR Info@Count" or
     * "NVR-0@IP Address".
     */
    private static final String MOBILE_NVR_INI_FILE = "MobileNVR_Ini_File";
    private static final String INFO_APP = "NVR Info";
    private static final String INFO_COUNT = "Count";
    private static final String INFO_INDEX_PREFIX = "NVR-";
    private static final String INFO_SERVER_NAME = "Server Name";
    /**
     * Per-channel keys are formatted with the channel number and prefixed by the server section,
     * for example "NVR-1@Channel-3 Name".
     */
    private static final String INFO_CHANNEL_NAME_FORMAT = "Channel-%d Name";
    private static final String INFO_CHANNEL_MONITOR_PERMISSION_FORMAT = "Channel-%d MonitorPermission";
    private static final String INFO_CHANNEL_PLAYBACK_PERMISSION_FORMAT = "Channel-%d PlaybackPermission";
    private static final String INFO_IP_ADDRESS = "IP Address";
    private static final String INFO_CHANNEL_COUNT = "Channel Count";
    private static final String INFO_USER_NAME = "User Name";
    private static final String INFO_PASSWORD = "Password";
    private static final String INFO_SSL = "UseSSL";
    private static final String INFO_DDNS = "DDNS";
    private static final String INFO_PORT_NUMBER = "Port Number";

    private static final String INFO_CHANNEL_INDEX_APP = "Channel Index Info";
    private static final String INFO_CHANNEL_INDEX_PREFIX = "ChannelIndex-%d";
    private static final String INFO_CHANNEL_INDEX_SERVER = "Server Index";
    private static final String INFO_CHANNEL_INDEX_CHANNEL = "Channel Index";
    private static final String INFO_CHANNEL_INDEX_COUNT = "Count";

    private static final String INFO_SETTGINS_APP = "Settings";
    private static final String INFO_SETTGINS_ALERT_SOUND_TYPE = "AlertSoundType";
    private static final String INFO_SETTINGS_SEQUENCE_INTERVAL_SECONDS = "SequenceIntervalSeconds";
    private static final String INFO_SETTINGS_DISPLAY_MODE = "DisplayMode";
    private static final String INFO_SETTINGS_SHOW_SERVERNAME = "ShowServername";
    private static final String INFO_SETTINGS_SHOW_MOREINFO = "ShowMoreInfo";
	/**
	 * Prefix of each profile's own preference file name, so the migrated profile lives in
	 * "Profile#-All cameras".
	 */
	private static final String PROFILE_NAME_PREFIX = "Profile#-";
	
	private MobileNVRApplication mApplication = null;
	private NVRProfile nvrProfile = null;
	ProfileListAdapter mProfileListAdapter = null;

	/**
	 * True only during the 10-second window after a first back press; a second press inside it
	 * exits.
	 */
	private boolean DirectExit = false;
	/**
	 * Created with the activity, so the posted reset runs on the main thread that also reads
	 * DirectExit.
	 */
	private Handler mhandler = new Handler();
	private SharedPreferences settingConfig;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.profile_list);

		ListView profileListView = (ListView) findViewById(android.R.id.list);
		if (profileListView != null)
		{
			// The clicked row position is used directly as the stored profile index.
			profileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
			{
				@Override
				public void onItemClick(AdapterView parent, View view, int position, long id) 
				{
					SharedPreferences selectedProfile = getSharedPreferences(VMOBILE_PROFILES_FILE, MODE_PRIVATE);
					
					// For example, position 0 reads "ProfileIndex-0@Profile_Name", which the
					// migration sets to "All cameras", giving the file name "Profile#-All
					// cameras".
					String profileName = selectedProfile.getString(String.format(PROFILES_INDEX_PREFIX, position) + "@" + PROFILES_NAME, "");
					String selectedProfileName = PROFILE_NAME_PREFIX + profileName;
					// A missing or zero channel count shows a warning and leaves the current
					// profile untouched.
					if(selectedProfile.getInt(String.format(PROFILES_INDEX_PREFIX, position) + "@" + PROFILES_COUNT_CHANNEL, 0) == 0)
					{
						showNoChannelWarning();
						return;
					}
					mApplication = (MobileNVRApplication) getApplication();
                	// The current profile is released without saving before init is handed the new
                	// profile name.
                	mApplication.deinitWithoutSave();
                	mApplication.init(ProfileList.this, selectedProfileName);
                	
                    Intent intent = new Intent();
                    intent.setClass(ProfileList.this, ChannelListOverview.class);
                    
                    settingConfig = getSharedPreferences("setConfig", MODE_PRIVATE); 
                   	// The flag defaults to false when it has never been stored.
                   	if(settingConfig.getBoolean("resumeChannel", false))
                   	{
                   		intent.putExtra(PLAY_PREVIOUS_CHANNEL, true);
                   		Log.e("ResumeChannel", " Do Resume");
                   	}
                   	else
                   	{
                   		intent.putExtra(PLAY_PREVIOUS_CHANNEL, false);
                   		Log.e("ResumeChannel", "Do NOT Resume");
                   	}
                    ProfileList.this.startActivity(intent);
                    // Finishing removes this list from the back stack once the overview is
                    // started.
                    ProfileList.this.finish(); 
				}
			});
			
			// The migration runs before the adapter is built, so profile 0 exists when the list is
			// first filled.
			updateProfileOverviewFromOldVersion();
			mProfileListAdapter = new ProfileListAdapter(this);
			profileListView.setAdapter(mProfileListAdapter);
			mApplication = (MobileNVRApplication) getApplication();
			// Registers this activity to receive onBroadcastNotify callbacks.
			mApplication.registerServiceNotify(this);
		}
	}
	
	@Override
	public void onStart() 
	{
	    super.onStart();
	    // The analytics start and stop calls are paired with the activity's visible lifetime.
	    EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() 
	{
	    super.onStop();
	    EasyTracker.getInstance().activityStop(this);
	}

	/**
	 * Rebuilds the "All cameras" file from the legacy file on every call, then writes the
	 * profile-0 entry when the profile count is 1.
	 */
	private void updateProfileOverviewFromOldVersion()
	{
		SharedPreferences oldFile = getSharedPreferences(MOBILE_NVR_INI_FILE, MODE_PRIVATE);
        SharedPreferences profilesFile = getSharedPreferences(VMOBILE_PROFILES_FILE, MODE_PRIVATE);
        SharedPreferences overviewFile = getSharedPreferences(PROFILE_NAME_PREFIX + "All cameras", MODE_PRIVATE);
        
        SharedPreferences.Editor profilesEditor = profilesFile.edit();
        SharedPreferences.Editor overviewEditor = overviewFile.edit();

        // Clearing first drops keys left by an earlier run, such as servers that were later
        // removed. A fresh editor is then taken for the copy.
        overviewEditor.clear();
        overviewEditor.apply();
        overviewEditor = overviewFile.edit();
        String key = INFO_APP + "@" + INFO_COUNT;
        // When the legacy file is absent the count is 0, so no server is copied and only the
        // counts and settings are written.
        int nvrCount = oldFile.getInt(key, 0);
        overviewEditor.putInt(key, nvrCount);
        for (int i = 0; i < nvrCount; ++i) 
        {
        	String nvrIndex = String.valueOf(i);
            key = INFO_INDEX_PREFIX + nvrIndex + "@" + INFO_SERVER_NAME;
            // A missing legacy string is copied as null, and putString with null removes that key
            // rather than storing a value.
            overviewEditor.putString(key, oldFile.getString(key, null));

            key = INFO_INDEX_PREFIX + nvrIndex + "@" + INFO_IP_ADDRESS;
            overviewEditor.putString(key, oldFile.getString(key, null));

            key = INFO_INDEX_PREFIX + nvrIndex + "@" + INFO_PORT_NUMBER;
            overviewEditor.putInt(key, oldFile.getInt(key, 0));

            key = INFO_INDEX_PREFIX + nvrIndex + "@" + INFO_USER_NAME;
            overviewEditor.putString(key, oldFile.getString(key, null));

            key = INFO_INDEX_PREFIX + nvrIndex + "@" + INFO_PASSWORD;
            overviewEditor.putString(key, oldFile.getString(key, null));
            
            key = INFO_INDEX_PREFIX + nvrIndex + "@" + INFO_SSL;
            overviewEditor.putBoolean(key, oldFile.getBoolean(key, false));

            key = INFO_INDEX_PREFIX + nvrIndex + "@" + INFO_DDNS;
            overviewEditor.putString(key, oldFile.getString(key, null));

            key  = INFO_INDEX_PREFIX + nvrIndex + "@" + INFO_CHANNEL_COUNT;
            int channelCount = oldFile.getInt(key, 0);
            overviewEditor.putInt(key, channelCount);
            for (int j = 0; j < channelCount; ++j) 
            {
                String channelName = String.format(INFO_CHANNEL_NAME_FORMAT, j);
                key = INFO_INDEX_PREFIX + nvrIndex + "@" + channelName;
                overviewEditor.putString(key, oldFile.getString(key, null));

                String channelMonitorPermission = String.format(INFO_CHANNEL_MONITOR_PERMISSION_FORMAT, j);
                key = INFO_INDEX_PREFIX + nvrIndex + "@" + channelMonitorPermission;
                // Permissions default to 1 when the legacy file has no value for that channel.
                overviewEditor.putInt(key, oldFile.getInt(key, 1));

                String channelPlaybackPermission = String.format(INFO_CHANNEL_PLAYBACK_PERMISSION_FORMAT, j);
                key = INFO_INDEX_PREFIX + nvrIndex + "@" + channelPlaybackPermission;
                overviewEditor.putInt(key, oldFile.getInt(key, 1));
            }
        }

        // read channel count
        key = INFO_CHANNEL_INDEX_APP + "@" + INFO_CHANNEL_INDEX_COUNT;
        int totalChannelCount = oldFile.getInt(key, 0);
        overviewEditor.putInt(key, totalChannelCount);
        // Each global channel slot records which server and which channel on that server it refers
        // to.
        for (int k = 0; k < totalChannelCount; ++k) 
        {
        	String totalChannelIndex = String.valueOf(k);
            key = INFO_CHANNEL_INDEX_PREFIX + totalChannelIndex + "@" + INFO_CHANNEL_INDEX_SERVER;
            overviewEditor.putInt(key, oldFile.getInt(key, 0));

            key = INFO_CHANNEL_INDEX_PREFIX + totalChannelIndex + "@" + INFO_CHANNEL_INDEX_CHANNEL;
            overviewEditor.putInt(key, oldFile.getInt(key, 0));
        }
        
        key = INFO_SETTGINS_APP + "@" + INFO_SETTGINS_ALERT_SOUND_TYPE;
        overviewEditor.putInt(key, oldFile.getInt(key, 0));
        key = INFO_SETTGINS_APP + "@" + INFO_SETTINGS_SEQUENCE_INTERVAL_SECONDS;
        // The sequence interval defaults to 5 seconds.
        overviewEditor.putInt(key, oldFile.getInt(key, 5));
        
        key = INFO_SETTGINS_APP + "@" + INFO_SETTINGS_DISPLAY_MODE;
        overviewEditor.putInt(key, oldFile.getInt(key, 0));
        
        key = INFO_SETTGINS_APP + "@" + INFO_SETTINGS_SHOW_SERVERNAME;
        overviewEditor.putBoolean(key, oldFile.getBoolean(key, false));
        
        key = INFO_SETTGINS_APP + "@" + INFO_SETTINGS_SHOW_MOREINFO;
        overviewEditor.putBoolean(key, oldFile.getBoolean(key, false));
        
        // The commit is synchronous, so the counts read back from overviewFile below already hold
        // the copied values.
        overviewEditor.commit();
        
        
        key = PROFILES_COUNT;
        // A missing count reads as 1, so profile 0 is rewritten on a first run and whenever
        // exactly one profile exists. With 2 profiles the count is 2, and nothing here is changed.
        int mProfileCount = profilesFile.getInt(key, 1);
        if (mProfileCount == 1)
        {
        	 profilesEditor.putInt(key, 1);
        	 String profileIndex = String.format(PROFILES_INDEX_PREFIX, 0);
        	 //Add the first profile "All cameras"
             key = profileIndex + "@" + PROFILES_NAME;
             profilesEditor.putString(key, "All cameras");

             key = profileIndex + "@" + PROFILES_COUNT_NVR;
             // These literal keys are the same as INFO_APP@INFO_COUNT and
             // INFO_CHANNEL_INDEX_APP@INFO_CHANNEL_INDEX_COUNT written just above.
             profilesEditor.putInt(key, overviewFile.getInt("NVR Info@Count", 0));
             
             key = profileIndex + "@" + PROFILES_COUNT_CHANNEL;
             profilesEditor.putInt(key, overviewFile.getInt("Channel Index Info@Count", 0));
             
             profilesEditor.commit();
        }
	}

	@Override
    public void onBackPressed() 
	{
        // Back does not finish the activity; it goes through the two-press exit instead.
        showQuitWarning();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Re-running the migration keeps profile 0's server and channel counts in step with the
		// legacy file before the list redraws.
		updateProfileOverviewFromOldVersion();
		mProfileListAdapter.notifyDataSetChanged();
	}
	
	/**
	 * A first press shows a toast, sets the flag and schedules its reset after 10000 ms. A second
	 * press inside that window ends the process with System.exit(1). The reset is posted only
	 * while the flag is false, so at most one reset is pending.
	 */
	protected void showQuitWarning() 
	{
        if(DirectExit == false){
            Toast.makeText(ProfileList.this, R.string.exit_backkey_warning, Toast.LENGTH_SHORT).show();
            mhandler.postDelayed( new Runnable() 
            {
                public void run() {
                    DirectExit = false;
                }
            }, 10000);
            DirectExit = true;
        }else{
            System.exit(1);
        }
    }
	
	/**
	 * Shows a dialog for a profile without channels; its OK button only dismisses it.
	 */
	protected void showNoChannelWarning() 
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.NoChannelWarning));
		builder.setTitle(getResources().getString(R.string.app_name));
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
    	{
			public void onClick(DialogInterface dialog, int which) 
    		{
				dialog.dismiss();
			}
		});
    	
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	@Override
	public boolean onBroadcastNotify(int broadcastId, int returnCode, int extraData1, int extraData2) 
	{
		boolean result = false;

		switch(broadcastId)
		{
			case NVRServiceController.ID_NVR_CHANNEL_NEW_ICON_SAVED:
				// Only the new-icon-saved broadcast is handled here. It refreshes the list, and returning true
				// marks it as consumed. Every other id returns false.
				mProfileListAdapter.notifyDataSetChanged();
				result = true;
				break;
			default:
				break;
		}

		return result;
	}
}
