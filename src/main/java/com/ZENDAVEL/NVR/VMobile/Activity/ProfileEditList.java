/*
 * Shows the list of saved viewing profiles and opens ProfileAddBigList to edit any row except the
 * first. On create and on every resume, it rebuilds the "Profile#-All cameras" preferences file
 * from the MobileNVR_Ini_File store. It also seeds the VMobile_Profiles_File overview when that
 * file holds a count of 1. All data lives in flat SharedPreferences keys of the form
 * "section@field". When the hosting tab intent agrees, a tapped profile's file is copied to a
 * "backup-" file before editing starts. Back presses are handed to that tab intent.
 */
package com.ZENDAVEL.NVR.VMobile.Activity;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ZENDAVEL.NVR.VMobile.Application.MobileNVRApplication;
import com.ZENDAVEL.NVR.VMobile.R;
import com.ZENDAVEL.VMobile.Data.NVRProfile;
import com.ZENDAVEL.VMobile.Data.ProfileListEditAdapter;
import com.ZENDAVEL.android.util.QNTabIntent;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map.Entry;

public class ProfileEditList extends ListActivity {
	// Constants
	private static final String MOBILE_NVR_INI_FILE = "MobileNVR_Ini_File";
	private static final String VMOBILE_PROFILES_FILE = "VMobile_Profiles_File";
	/**
	 * Each profile's preferences file is named with this prefix plus the profile name, e.g.
	 * "Profile#-All cameras".
	 */
	private static final String PROFILE_NAME_PREFIX = "Profile#-";

	private static final String PROFILES_COUNT = "Profiles_Count";
	private static final String PROFILES_COUNT_NVR = "Profile_Nvr_Number";
	private static final String PROFILES_COUNT_CHANNEL = "Profile_Channel_Number";
	private static final String PROFILES_NAME = "Profile_Name";
	/**
	 * Overview keys are this pattern plus "@" and a field, e.g. "ProfileIndex-2@Profile_Name" for
	 * the profile in row 2.
	 */
	private static final String PROFILES_INDEX_PREFIX = "ProfileIndex-%d";
	private static final String BACKUP_PROFILE_NAME_PREFIX = "backup-";

	// NVR info strings
	private static final String INFO_APP = "NVR Info";
	private static final String INFO_COUNT = "Count";
	/**
	 * Server keys are this prefix, the server index, "@" and a field name, e.g. "NVR-0@IP
	 * Address".
	 */
	private static final String INFO_INDEX_PREFIX = "NVR-";
	private static final String INFO_SERVER_NAME = "Server Name";
	private static final String INFO_IP_ADDRESS = "IP Address";
	private static final String INFO_PORT_NUMBER = "Port Number";
	private static final String INFO_USER_NAME = "User Name";
	private static final String INFO_PASSWORD = "Password";
	private static final String INFO_SSL = "UseSSL";
	private static final String INFO_DDNS = "DDNS";
	private static final String INFO_CHANNEL_COUNT = "Channel Count";
	/**
	 * Channel keys append this format to the server prefix, e.g. server 1 channel 3 gives
	 * "NVR-1@Channel-3 Name".
	 */
	private static final String INFO_CHANNEL_NAME_FORMAT = "Channel-%d Name";
	private static final String INFO_CHANNEL_MONITOR_PERMISSION_FORMAT = "Channel-%d MonitorPermission";
	private static final String INFO_CHANNEL_PLAYBACK_PERMISSION_FORMAT = "Channel-%d PlaybackPermission";
	private static final String INFO_CHANNEL_INDEX_APP = "Channel Index Info";
	private static final String INFO_CHANNEL_INDEX_COUNT = "Count";
	private static final String INFO_CHANNEL_INDEX_PREFIX = "ChannelIndex-%d";
	private static final String INFO_CHANNEL_INDEX_SERVER = "Server Index";
	private static final String INFO_CHANNEL_INDEX_CHANNEL = "Channel Index";

	private static final String INFO_SETTGINS_APP = "Settings";
	private static final String INFO_SETTGINS_ALERT_SOUND_TYPE = "AlertSoundType";
	private static final String EDIT_PROFILE_NAME = "Edit_Profile_Name";

	private static final String INFO_SETTINGS_SEQUENCE_INTERVAL_SECONDS = "SequenceIntervalSeconds";
	private static final String INFO_SETTINGS_DISPLAY_MODE = "DisplayMode";
	private static final String INFO_SETTINGS_SHOW_SERVERNAME = "ShowServername";
	private static final String INFO_SETTINGS_SHOW_MOREINFO = "ShowMoreInfo";

	// Used Variables
	private MobileNVRApplication mApplication = null;
	private NVRProfile nvrProfile = null;
	ProfileListEditAdapter mProfileListAdapter = null; // used for Profile List
	/**
	 * Collects the prefixed file names of the profiles opened here, each name at most once.
	 */
	private List<String> selectedProfileNameList = null;
	/**
	 * Holds the prefixed file name of the most recently tapped profile;
	 * backupSharedPreferencesFiles reads it, so it must be set before that call.
	 */
	private String selectedProfileName = "";
	private boolean DirectExit = false;

	private Handler mhandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_list);
		ListView profileListView = (ListView) findViewById(android.R.id.list);
		if (profileListView == null) {
			Log.e("ProfileEditList", "profileListView = null");
		} else {

			selectedProfileNameList = new ArrayList<String>();
			profileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@SuppressWarnings("rawtypes")
				public void onItemClick(AdapterView parent, View view,
						int position, long id) {
					// Row 0 is the "All cameras" profile, which is rebuilt from the old store on
					// every resume, so edits to it would not last.
					if (position == 0) {
						// All Camera will not be Edit
						return;
					} else {
						SharedPreferences selectedProfile = getSharedPreferences(
								VMOBILE_PROFILES_FILE, Context.MODE_PRIVATE);
						// A list position maps straight to an overview index: tapping row 2 reads
						// "ProfileIndex-2@Profile_Name". A missing name yields "", giving the file
						// name "Profile#-".
						String profileName = selectedProfile.getString(String
								.format(PROFILES_INDEX_PREFIX, position)
								+ "@" + PROFILES_NAME, "");
						selectedProfileName = PROFILE_NAME_PREFIX + profileName;
						if (!selectedProfileNameList
								.contains(selectedProfileName)) {
							selectedProfileNameList.add(selectedProfileName);
						}
						// The activity must be started with a QNTabIntent; any other intent makes
						// this cast throw ClassCastException.
						QNTabIntent tabIntent = (QNTabIntent) getIntent();
						// The copy is made only when the tab intent returns true, and it goes to
						// "backup-Profile#-<name>".
						if (tabIntent
								.notifyEditingProfileName(selectedProfileName)) {
							backupSharedPreferencesFiles();
						}
						Intent intent = new Intent();
						intent.setClass(ProfileEditList.this,
								ProfileAddBigList.class);
						// The extra carries the bare profile name without the file prefix.
						intent.putExtra(EDIT_PROFILE_NAME, profileName);
						startActivity(intent);
					}
				}
			});
			// Runs before the adapter is built so the adapter's first read already sees the
			// rebuilt "All cameras" data and the seeded overview.
			updateProfileOverviewFromOldVersion();
			mProfileListAdapter = new ProfileListEditAdapter(this);
			profileListView.setAdapter(mProfileListAdapter);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	// Copies the old-version settings from MobileNVR_Ini_File into the
	// "All cameras" profile and creates the profile overview if needed
	private void updateProfileOverviewFromOldVersion() {
		SharedPreferences MobileNVRFile = getSharedPreferences(
				MOBILE_NVR_INI_FILE, Context.MODE_PRIVATE);
		SharedPreferences sprofiles = getSharedPreferences(
				VMOBILE_PROFILES_FILE, Context.MODE_PRIVATE);
		SharedPreferences allcameraProfile = getSharedPreferences(
				PROFILE_NAME_PREFIX + "All cameras",
				Context.MODE_PRIVATE);
		// This overview editor is committed only inside the count check further down.
		Editor profileEditor = sprofiles.edit();
		// remove all old preferences first
		Editor allcameraEditor = allcameraProfile.edit();
		// The clear goes through apply, and a fresh editor is then opened; the commit after all
		// the puts writes the full new contents.
		allcameraEditor.clear();
		allcameraEditor.apply();
		// create new preferences

		allcameraEditor = allcameraProfile.edit();

		// Update NVR Info
		String str = INFO_APP + "@" + INFO_COUNT;
		// A missing count reads as 0, so only the count itself is written and the server loop is
		// skipped.
		int serverCount = MobileNVRFile.getInt(str, 0);
		allcameraEditor.putInt(str, serverCount);
		for (int i = 0; i < serverCount; i++) {
			String strServerIndex = String.valueOf(i);
			str = INFO_INDEX_PREFIX + strServerIndex + "@"
					+ INFO_SERVER_NAME;
			// Absent string fields are read as null and passed on as null.
			allcameraEditor.putString(str, MobileNVRFile.getString(str, null));
			str = INFO_INDEX_PREFIX + strServerIndex + "@"
					+ INFO_IP_ADDRESS;
			allcameraEditor.putString(str, MobileNVRFile.getString(str, null));
			str = INFO_INDEX_PREFIX + strServerIndex + "@"
					+ INFO_PORT_NUMBER;
			allcameraEditor.putInt(str, MobileNVRFile.getInt(str, 0));
			str = INFO_INDEX_PREFIX + strServerIndex + "@"
					+ INFO_USER_NAME;
			allcameraEditor.putString(str, MobileNVRFile.getString(str, null));
			str = INFO_INDEX_PREFIX + strServerIndex + "@"
					+ INFO_PASSWORD;
			allcameraEditor.putString(str, MobileNVRFile.getString(str, null));

			str = INFO_INDEX_PREFIX + strServerIndex + "@"
					+ INFO_SSL;
			allcameraEditor.putBoolean(str, MobileNVRFile.getBoolean(str, false));
			
			str = INFO_INDEX_PREFIX + strServerIndex + "@"
					+ INFO_DDNS;
			allcameraEditor.putString(str, MobileNVRFile.getString(str, null));
			str = INFO_INDEX_PREFIX + strServerIndex + "@"
					+ INFO_CHANNEL_COUNT;
			// This per-server channel count bounds the inner loop that copies channel names and
			// permissions.
			int channelCount = MobileNVRFile.getInt(str, 0);
			allcameraEditor.putInt(str, channelCount);
			for (int j = 0; j < channelCount; j++) {
				// Channel Name
				str = String.format(INFO_CHANNEL_NAME_FORMAT, j);
				str = INFO_INDEX_PREFIX + strServerIndex + "@"
						+ str;
				allcameraEditor.putString(str, MobileNVRFile.getString(str,
						null));
				// Monitor Permission
				str = String.format(INFO_CHANNEL_MONITOR_PERMISSION_FORMAT, j);
				str = INFO_INDEX_PREFIX + strServerIndex + "@"
						+ str;
				// Both the monitor and playback permissions fall back to 1 when the old store
				// lacks them.
				allcameraEditor.putInt(str, MobileNVRFile.getInt(str, 1));

				// Playback Permission
				str = String.format(INFO_CHANNEL_PLAYBACK_PERMISSION_FORMAT, j);
				str = INFO_INDEX_PREFIX + strServerIndex + "@"
						+ str;
				allcameraEditor.putInt(str, MobileNVRFile.getInt(str, 1));
			}
		}
		// Update Channel Index Info
		str = INFO_CHANNEL_INDEX_APP + "@"
				+ INFO_CHANNEL_INDEX_COUNT;
		// The total channel index count is kept separately from the per-server channel counts and
		// drives its own loop.
		int totalChannelCount = MobileNVRFile.getInt(str, 0);
		allcameraEditor.putInt(str, totalChannelCount);
		for (int j = 0; j < totalChannelCount; j++) {
			String strChannelIndex = String.valueOf(j);
			str = INFO_CHANNEL_INDEX_PREFIX + strChannelIndex
					+ "@" + INFO_CHANNEL_INDEX_SERVER;
			allcameraEditor.putInt(str, MobileNVRFile.getInt(str, 0));

			str = INFO_CHANNEL_INDEX_PREFIX + strChannelIndex
					+ "@" + INFO_CHANNEL_INDEX_CHANNEL;
			allcameraEditor.putInt(str, MobileNVRFile.getInt(str, 0));
		}

		// Upate Settings
		str = INFO_SETTGINS_APP + "@"
				+ INFO_SETTGINS_ALERT_SOUND_TYPE;
		allcameraEditor.putInt(str, MobileNVRFile.getInt(str, 0));

		str = INFO_SETTGINS_APP + "@"
				+ INFO_SETTINGS_SEQUENCE_INTERVAL_SECONDS;
		// The sequence interval defaults to 5 when absent; the other settings default to 0 or
		// false.
		allcameraEditor.putInt(str, MobileNVRFile.getInt(str, 5));

		str = INFO_SETTGINS_APP + "@"
				+ INFO_SETTINGS_DISPLAY_MODE;
		allcameraEditor.putInt(str, MobileNVRFile.getInt(str, 0));

		str = INFO_SETTGINS_APP + "@"
				+ INFO_SETTINGS_SHOW_SERVERNAME;
		allcameraEditor.putBoolean(str, MobileNVRFile.getBoolean(str, false));

		str = INFO_SETTGINS_APP + "@"
				+ INFO_SETTINGS_SHOW_MOREINFO;
		allcameraEditor.putBoolean(str, MobileNVRFile.getBoolean(str, false));

		// The commit is synchronous, so the reads from allcameraProfile below see the values just
		// written.
		allcameraEditor.commit();

		// Check Profile over view is exist
		str = PROFILES_COUNT;
		// A missing count defaults to 1, so both a first run and a store with only the default
		// profile take this branch. A store holding 3 profiles is left untouched.
		int mProfileCount = sprofiles.getInt(str, 1);
		if (mProfileCount == 1) // only default AllCameras
		{
			// Update Profile count
			profileEditor.putInt(str, 1);
			// All Cameras
			str = String.format(PROFILES_INDEX_PREFIX, 0);
			str += "@" + PROFILES_NAME;
			profileEditor.putString(str, "All cameras");

			str = String.format(PROFILES_INDEX_PREFIX, 0);
			str += "@" + PROFILES_COUNT_NVR;
			// Row 0's server and channel totals are copied from the freshly rebuilt "All cameras"
			// file, e.g. 2 servers and 7 indexed channels.
			profileEditor.putInt(str, allcameraProfile.getInt(INFO_APP
					+ "@" + INFO_COUNT, 0));

			str = String.format(PROFILES_INDEX_PREFIX, 0);
			str += "@" + PROFILES_COUNT_CHANNEL;
			profileEditor.putInt(str, allcameraProfile.getInt(
					INFO_CHANNEL_INDEX_APP + "@"
							+ INFO_CHANNEL_INDEX_COUNT, 0));

			
			profileEditor.commit();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The rebuild and seeding are repeated here because edits made in ProfileAddBigList may
		// have changed the stored data. notifyDataSetChanged then redraws the rows.
		updateProfileOverviewFromOldVersion();
		mProfileListAdapter.notifyDataSetChanged();
	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed is not called, so the activity is not finished here; the tab intent
		// decides what back does.
		QNTabIntent intent = (QNTabIntent) this.getIntent();
		intent.notifyBack();
	}

	private void backupSharedPreferencesFiles() {
		sharedPreferencesCopy(BACKUP_PROFILE_NAME_PREFIX + selectedProfileName,
				selectedProfileName);
	}

	private void restoreSharedPreferencesFiles() {
		sharedPreferencesCopy(VMOBILE_PROFILES_FILE,
				BACKUP_PROFILE_NAME_PREFIX + VMOBILE_PROFILES_FILE);
	}

	/**
	 * The destination name comes first and the source name second. The destination is wiped and
	 * refilled with every source entry whose type is boolean, float, int, long or String.
	 */
	private void sharedPreferencesCopy(String dstFileName, String srcFileName) {
		SharedPreferences srcSP = getSharedPreferences(srcFileName,
				Context.MODE_PRIVATE);
		SharedPreferences dstSP = getSharedPreferences(dstFileName,
				Context.MODE_PRIVATE);
		Editor dstEditor = dstSP.edit();
		// Android runs an editor's clear before its puts on commit. Keys found only in the
		// destination are therefore removed, while copied keys end up holding the source values.
		dstEditor.clear();

		for (Entry<String, ?> entry : srcSP.getAll().entrySet()) {
			Object v = entry.getValue();
			String key = entry.getKey();

			if (v instanceof Boolean)
				dstEditor.putBoolean(key, ((Boolean) v).booleanValue());
			else if (v instanceof Float)
				dstEditor.putFloat(key, ((Float) v).floatValue());
			else if (v instanceof Integer)
				dstEditor.putInt(key, ((Integer) v).intValue());
			else if (v instanceof Long)
				dstEditor.putLong(key, ((Long) v).longValue());
			else if (v instanceof String)
				dstEditor.putString(key, ((String) v));
		}

		// The commit is synchronous, so the copy is complete on disk-backed preferences before the
		// caller goes on.
		dstEditor.commit();
	}

	protected void showQuitWarning() {
		// Finishes at once without showing any prompt.
		finish();
	}
}
