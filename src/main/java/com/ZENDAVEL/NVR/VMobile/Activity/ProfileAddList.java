/*
 * Lets the user create a new viewing profile or edit an existing one by choosing NVR servers from
 * the shared server list in the MobileNVR_Ini_File preferences. initGUI builds one checkbox row
 * per server, deduplicated by IP address, and pre-checks rows in edit mode. On forward, the name
 * and selection are validated. generateNewProfile then copies the chosen servers into the
 * "Profile#-temp" preferences file with compacted indices, and startNewApplication reloads the
 * application from that file before ProfileAddChannelList opens. When that screen returns,
 * onActivityResult either copies the temp file under the profile's own name and updates the
 * VMobile_Profiles_File index, or clears the temp file.
 */
package com.ZENDAVEL.NVR.VMobile.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ZENDAVEL.Common.Function.StrFunc;
import com.ZENDAVEL.NVR.VMobile.Application.MobileNVRApplication;
import com.ZENDAVEL.NVR.VMobile.R;
import com.ZENDAVEL.VMobile.Data.NVRInfo;
import com.ZENDAVEL.VMobile.Data.NVRProfile;
import com.ZENDAVEL.VMobile.Data.PreDefine;
import com.ZENDAVEL.VMobile.Service.NVRServiceController;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.Map;

/**
 * Keeps its state in the fields below between the forward click and onActivityResult, so the names
 * and counts set before starting ProfileAddChannelList are the ones used when it returns.
 */
public class ProfileAddList extends Activity {

	private SharedPreferences mSharedPref;
	/**
	 * nvrCount is the number of servers written to the temp profile; channelCount is the number of
	 * channel index entries kept for them. Both are set by generateNewProfile.
	 */
	private int nvrCount, channelCount;
	private String profileName; // Profile NVR name that user input
	private String newProfileName;
	private String oldProfileName;
	private String tempProfileName;

	/**
	 * Indexed by a server's position in the ini file and sized from its stored count; a server
	 * with no row stays false.
	 */
	private boolean[] selectedNVR;
	/**
	 * Ascending ini positions of the checked servers, so indexOf gives a server's new index in the
	 * temp profile.
	 */
	private ArrayList<Integer> selectedNVRList;
	/**
	 * Server names read from the profile being edited; only filled in edit mode.
	 */
	private ArrayList<String> editNVRList;

	private MobileNVRApplication mApplication = null;
	private NVRProfile mNVRProfile = null;
	protected NVRServiceController mNVRServiceCtrl = null;
	/**
	 * Holds the Edit_Profile_Name extra, which is null in add mode; isEdit is true only when it
	 * was present.
	 */
	private String editfilename = ""; // Edit profile Name;
	private String tempfilename = "temp"; // Temp Profile name
	private boolean isEdit = false;

	/**
	 * Preference keys are built as a section or indexed prefix, an "@" and one of these names,
	 * e.g. "NVR-2@IP Address".
	 */
	private static final String INFO_PASSWORD = "Password";
	private static final String INFO_USER_NAME = "User Name";
	private static final String INFO_PORT_NUMBER = "Port Number";
	private static final String INFO_IP_ADDRESS = "IP Address";
	private static final String INFO_SERVER_NAME = "Server Name";
	private static final String INFO_COUNT = "Count";
	private static final String INFO_DDNS = "DDNS";
	private static final String INFO_SSL = "UseSSL";
	private static final String INFO_CHANNEL_COUNT = "Channel Count";
	private static final String INFO_CHANNEL_NAME_FORMAT = "Channel-%d Name";
	private static final String INFO_CHANNEL_MONITOR_PERMISSION_FORMAT = "Channel-%d MonitorPermission";
	private static final String INFO_CHANNEL_PLAYBACK_PERMISSION_FORMAT = "Channel-%d PlaybackPermission";
	private static final String INFO_CHANNEL_INDEX_CHANNEL = "Channel Index";
	private static final String INFO_CHANNEL_INDEX_SERVER = "Server Index";
	private static final String INFO_CHANNEL_INDEX_COUNT = "Count";
	private static final String INFO_SETTINGS_DISPLAY_MODE = "DisplayMode";
	private static final String INFO_SETTGINS_APP = "Settings";
	private static final String INFO_CHANNEL_INDEX_APP = "Channel Index Info";
	private static final String INFO_APP = "NVR Info";
	private static final String INFO_INDEX_PREFIX = "NVR-";
	private static final String INFO_SETTGINS_ALERT_SOUND_TYPE = "AlertSoundType";
	private static final String INFO_CHANNEL_INDEX_PREFIX = "ChannelIndex-%d";
	private static final String INFO_SETTINGS_SEQUENCE_INTERVAL_SECONDS = "SequenceIntervalSeconds";
	private static final String INFO_SETTINGS_SHOW_SERVERNAME = "ShowServername";
	private static final String INFO_SETTINGS_SHOW_MOREINFO = "ShowMoreInfo";

	/**
	 * Shared index of all profiles: a count plus the name, server count and channel count at each
	 * index.
	 */
	private static final String VMOBILE_PROFILES_FILE = "VMobile_Profiles_File";
	private static final String PROFILES_INDEX_PREFIX = "ProfileIndex-%d";
	private static final String PROFILE_NAME_PREFIX = "Profile#-";
	private static final String PROFILES_COUNT = "Profiles_Count";
	private static final String PROFILES_COUNT_NVR = "Profile_Nvr_Number";
	private static final String PROFILES_COUNT_CHANNEL = "Profile_Channel_Number";
	private static final String PROFILES_NAME = "Profile_Name";
	/**
	 * Preferences file holding every known server, its channels, the channel index table and the
	 * app settings.
	 */
	private static final String MOBILE_NVR_INI_FILE = "MobileNVR_Ini_File";
	private static final String EDIT_PROFILE_NAME = "Edit_Profile_Name";

	private final String TAG = "Ray";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_add_list);
		// initDataSource must run before initGUI, because initGUI reads mSharedPref and the
		// forward handler writes into selectedNVR.
		if (!initDataSource())
			finish();
		initGUI();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with activityStop in onStop, so analytics sees this screen's visible span.
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	/**
	 * Returns false if the application, its profile or its service controller is missing.
	 * Otherwise it opens the ini file and sizes selectedNVR from the stored server count, which is
	 * 0 when the key is absent.
	 */
	private boolean initDataSource() {
		mApplication = (MobileNVRApplication) getApplication();
		if (mApplication == null)
			return false;
		mNVRProfile = mApplication.getNVRProfile();
		if (mNVRProfile == null)
			return false;
		mNVRServiceCtrl = mApplication.getNVRServiceController();
		if (mNVRServiceCtrl == null)
			return false;
		mSharedPref = getSharedPreferences(MOBILE_NVR_INI_FILE,
				MODE_PRIVATE);

		String key = INFO_APP + "@" + INFO_COUNT;
		int mServerCount = mSharedPref.getInt(key, 0);
		selectedNVR = new boolean[mServerCount];
		Log.e(TAG, "Server count is " + Integer.toString(mServerCount));
		return true;
	}

	private void initGUI() {

		Intent intent = getIntent();
		// A non-null extra switches the screen into edit mode: the title changes, the name field
		// is pre-filled and the saved server names are loaded so matching rows start checked.
		editfilename = intent.getStringExtra(EDIT_PROFILE_NAME);

		if (editfilename != null) {
			isEdit = true;
			((TextView) findViewById(R.id.addProfileTitle))
					.setText(R.string.editprofile);
			EditText eText = ((EditText) findViewById(R.id.EditTextView));
			eText.setText(editfilename);
			eText.setSelection(eText.length());

			String selectedProfileName = PROFILE_NAME_PREFIX + editfilename;

			// Get the NVR name that user checked in Edit mode
			SharedPreferences selectedProfile = getSharedPreferences(
					selectedProfileName, MODE_PRIVATE);

			String key = INFO_APP + "@" + INFO_COUNT;
			int count = selectedProfile.getInt(key, 0);
			Log.e(TAG, "NVR count is " + count);

			editNVRList = new ArrayList<String>();
			for (int i = 0; i < count; i++) {
				key = INFO_INDEX_PREFIX + i + "@" + INFO_SERVER_NAME;
				// A missing name is stored as the literal text "null", which matches a server only
				// if that server bears that name.
				String NVRName = selectedProfile.getString(key, "null");
				editNVRList.add(NVRName);
			}

			for (String name : editNVRList) {
				Log.e(TAG, "NVR name is " + name);
			}
		}

		View imgbtnLeft = findViewById(R.id.imgbtnLeft);
		imgbtnLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		View imgbtnRight = findViewById(R.id.imgbtnForward);
		imgbtnRight.setVisibility(View.VISIBLE);
		imgbtnRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Get user's input of the new profile and determine if it's
				// valid

				EditText edit = (EditText) findViewById(R.id.EditTextView);
				// The handler checks, in order, for an empty name, a duplicate name and an empty
				// selection, showing a dialog and stopping at the first failure.
				profileName = edit.getText().toString();

				// Prevent user from entering a blank name
				if (StrFunc.isEmpty(profileName)) {
					AlertDialog.Builder builder = new AlertDialog.Builder(ProfileAddList.this,
							AlertDialog.THEME_HOLO_DARK);
					builder.setMessage(getResources().getString(
							R.string.enter_profile_name));
					builder.setTitle(getResources()
							.getString(R.string.app_name));

					builder.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					builder.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					builder.create().show();
				}

				// Prevent user from entering the same profile name as other
				// existing profiles
				else if (checkDuplicateName(profileName)) {

					AlertDialog.Builder builder = new AlertDialog.Builder(ProfileAddList.this,
							AlertDialog.THEME_HOLO_DARK);
					builder.setMessage(getResources().getString(
							R.string.duplicate_name));
					builder.setTitle(getResources()
							.getString(R.string.app_name));
					builder.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					builder.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					builder.create().show();
				} else {

					// Check the NVR that the user selected
					int NVRCheckedCount = 0;
					// Rebuilds selectedNVR from the checkboxes on every click, so a second attempt
					// after a dialog uses the current ticks.
					LinearLayout llNVRList = (LinearLayout) findViewById(R.id.llNVRList);
					// Each row's tag holds its server position in the ini file; servers skipped
					// as duplicates have no row.
					for (int i = 0; i < llNVRList.getChildCount(); i++) {
						RelativeLayout rlDetail = (RelativeLayout) llNVRList
								.getChildAt(i);
						CheckBox ckbxNVR = (CheckBox) rlDetail
								.findViewById(R.id.ckboxNVR);
						if (ckbxNVR.isChecked()) {
							Log.e(TAG, "NVR index " + i + " is checked");
							NVRCheckedCount++;
							selectedNVR[(Integer) rlDetail.getTag()] = true;
						} else {
							selectedNVR[(Integer) rlDetail.getTag()] = false;
						}
					}

					// With no server checked, nothing is generated and the user stays on this
					// screen.
					if (NVRCheckedCount == 0) {
						AlertDialog.Builder builder = new AlertDialog.Builder(ProfileAddList.this,
								AlertDialog.THEME_HOLO_DARK);
						builder.setMessage(getResources().getString(
								R.string.select_server));
						builder.setTitle(getResources().getString(
								R.string.app_name));
						builder.setPositiveButton(android.R.string.yes,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								});
						builder.setNegativeButton(android.R.string.cancel,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								});
						builder.create().show();
					} else {

						// Generate a temp Profile file for later use
						generateNewProfile();

						// These three names must be set before startNewApplication, which loads
						// tempProfileName, and before onActivityResult, which copies to
						// newProfileName. oldProfileName is only meaningful in edit mode; in add
						// mode editfilename is null and the name ends in "null".
						newProfileName = "Profile#-" + profileName;
						oldProfileName = "Profile#-" + editfilename;
						tempProfileName = "Profile#-" + tempfilename;
						startNewApplication();
						Intent intent = new Intent();
						intent.setClass(ProfileAddList.this,
								ProfileAddChannelList.class);
						intent.putExtra("Profile_Name", profileName);

						// The request code decides whether a RESULT_OK later updates an existing
						// index entry or appends a new one.
						if (isEdit)
							startActivityForResult(intent, PreDefine.REQUEST_CODE_EDIT_PROFILE);
						else
							startActivityForResult(intent, PreDefine.REQUEST_CODE_ADD_PROFILE);
					}
				}
			}
		});

		String key = INFO_APP + "@" + INFO_COUNT;
		int mServerCount = mSharedPref.getInt(key, 0);

		// Walks the servers in ini order. A row is tagged with its position only when addNVRDetail
		// actually appended it, and the new row is always the last child.
		for (int position = 0; position < mServerCount; position++) {

			key = INFO_INDEX_PREFIX + position + "@" + INFO_SERVER_NAME;
			String serverName = mSharedPref.getString(key, "");

			key = INFO_INDEX_PREFIX + position + "@" + INFO_IP_ADDRESS;
			String ipAddress = mSharedPref.getString(key, "");

			Log.e(TAG, serverName + "  " + ipAddress);
			boolean isSelected = checkSelectedNVR(serverName);
			if (addNVRDetail(serverName, ipAddress, isSelected)) {
				LinearLayout llNVRList = (LinearLayout) findViewById(R.id.llNVRList);
				llNVRList.getChildAt(llNVRList.getChildCount() - 1).setTag(position);
			}
		}
	}

	/**
	 * In edit mode, returns true when any saved server name equals the given name exactly. In add
	 * mode it always returns false, so no rows start checked.
	 */
	private boolean checkSelectedNVR(String name) {
		boolean result = false;
		if (isEdit) {
			for (String nvrName : editNVRList) {
				if (nvrName.equals(name))
					result = true;
			}
		}
		return result;
	}

	private boolean addNVRDetail(String NVRName, String NVRIP, boolean isAdd) {
		LinearLayout llNVRList = (LinearLayout) findViewById(R.id.llNVRList);
		for (int i = 0; i < llNVRList.getChildCount(); i++) {
			RelativeLayout rlDetail = (RelativeLayout) llNVRList.getChildAt(i);
			TextView tvNVRIP = (TextView) rlDetail.findViewById(R.id.tvNVRIP);

			if (NVRIP.equalsIgnoreCase(tvNVRIP.getText().toString())) {
				return false;
			}
		}

		RelativeLayout rlNVRDetail = (RelativeLayout) ((LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.nvrlist_detail, null);

		llNVRList.addView(rlNVRDetail);

		TextView tvNVRName = (TextView) rlNVRDetail.findViewById(R.id.tvNVRName);
		tvNVRName.setText(NVRName);

		TextView tvNVRIP = (TextView) rlNVRDetail.findViewById(R.id.tvNVRIP);
		tvNVRIP.setText(NVRIP);

		CheckBox cBox = (CheckBox) rlNVRDetail.findViewById(R.id.ckboxNVR);
		cBox.setChecked(isAdd);

		return true;
	}

	/**
	 * Keeping the unchanged name while editing is not a duplicate. Any other name is compared
	 * exactly against every stored profile name.
	 */
	private boolean checkDuplicateName(String name) {
		Log.e(TAG, "checkDuplicateName()");

		if (isEdit && editfilename.equals(name))
			return false;

		SharedPreferences allProfile = getSharedPreferences(
				VMOBILE_PROFILES_FILE, MODE_PRIVATE);
		String key = PROFILES_COUNT;
		// The count defaults to 1 when absent, so index 0 is still checked against an empty file;
		// its name then reads as "" and cannot match, because an empty input was already rejected.
		int mProfileCount = allProfile.getInt(key, 1);
		for (int i = 0; i < mProfileCount; i++) {
			key = String.format(PROFILES_INDEX_PREFIX, i) + "@" + PROFILES_NAME;
			// This local shadows the profileName field within the loop.
			String profileName = allProfile.getString(key, "");
			if (profileName.equals(name))
				return true;
		}
		return false;
	}

	/**
	 * Copies the checked servers from the ini file into the temp profile and renumbers them in
	 * order. For example, with selectedNVR {true, false, true}, ini servers 0 and 2 become NVR-0
	 * and NVR-1. It always returns true.
	 */
	private boolean generateNewProfile() {
		Log.e(TAG, "=====  Start initProfileData  =====");
		int id;
		nvrCount = 0;
		selectedNVRList = new ArrayList<Integer>();
		for (id = 0; id < selectedNVR.length; id++) {
			if (selectedNVR[id]) {
				selectedNVRList.add(id);
				nvrCount++;
			}
		}

		SharedPreferences initProfile = getSharedPreferences(
				MOBILE_NVR_INI_FILE, MODE_PRIVATE);
		SharedPreferences newProfile = getSharedPreferences(PROFILE_NAME_PREFIX
				+ tempfilename, MODE_PRIVATE);

		SharedPreferences.Editor editor = newProfile.edit();
		// Clearing first drops keys left by an earlier attempt, such as channels of a server that
		// is no longer selected.
		editor.clear();

		String key = INFO_APP + "@" + INFO_COUNT;
		String updateKey;
		editor.putInt(key, nvrCount);
		int totalChannelCount = 0;

		int nvrID = 0;
		for (id = 0; id < selectedNVR.length; id++) {
			if (selectedNVR[id]) {

				// id is the checked index, nvrID the index in the new profile
				String nvrIndex = String.valueOf(id);
				String newNVRIndex = String.valueOf(nvrID);

				key = INFO_INDEX_PREFIX + nvrIndex + "@" + INFO_SERVER_NAME;
				updateKey = INFO_INDEX_PREFIX + newNVRIndex + "@" + INFO_SERVER_NAME;
				// A value missing from the ini file is read as null, and putString with null
				// removes the key, so the temp profile simply lacks it.
				editor.putString(updateKey, initProfile.getString(key, null));

				key = INFO_INDEX_PREFIX + nvrIndex + "@" + INFO_IP_ADDRESS;
				updateKey = INFO_INDEX_PREFIX + newNVRIndex + "@" + INFO_IP_ADDRESS;
				editor.putString(updateKey, initProfile.getString(key, null));

				key = INFO_INDEX_PREFIX + nvrIndex + "@" + INFO_PORT_NUMBER;
				updateKey = INFO_INDEX_PREFIX + newNVRIndex + "@" + INFO_PORT_NUMBER;
				editor.putInt(updateKey, initProfile.getInt(key, 0));

				key = INFO_INDEX_PREFIX + nvrIndex + "@" + INFO_USER_NAME;
				updateKey = INFO_INDEX_PREFIX + newNVRIndex + "@" + INFO_USER_NAME;
				editor.putString(updateKey, initProfile.getString(key, null));

				key = INFO_INDEX_PREFIX + nvrIndex + "@" + INFO_PASSWORD;
				updateKey = INFO_INDEX_PREFIX + newNVRIndex + "@" + INFO_PASSWORD;
				editor.putString(updateKey, initProfile.getString(key, null));

				key = INFO_INDEX_PREFIX + nvrIndex + "@" + INFO_SSL;
				updateKey = INFO_INDEX_PREFIX + newNVRIndex + "@" + INFO_SSL;
				editor.putBoolean(updateKey, initProfile.getBoolean(key, false));

				key = INFO_INDEX_PREFIX + nvrIndex + "@" + INFO_DDNS;
				updateKey = INFO_INDEX_PREFIX + newNVRIndex + "@" + INFO_DDNS;
				editor.putString(updateKey, initProfile.getString(key, null));

				key = INFO_INDEX_PREFIX + nvrIndex + "@" + INFO_CHANNEL_COUNT;
				updateKey = INFO_INDEX_PREFIX + newNVRIndex + "@"
						+ INFO_CHANNEL_COUNT;
				int channelCount = initProfile.getInt(key, 0);
				editor.putInt(updateKey, channelCount);
				totalChannelCount += channelCount;

				// Copies each channel's name and permissions. A permission missing in the ini file
				// is written as 1.
				for (int j = 0; j < channelCount; j++) {
					String channelName = String.format(
							INFO_CHANNEL_NAME_FORMAT, j);
					key = INFO_INDEX_PREFIX + nvrIndex + "@" + channelName;
					updateKey = INFO_INDEX_PREFIX + newNVRIndex + "@" + channelName;
					editor.putString(updateKey, initProfile.getString(key, null));

					String channelMonitorPermission = String.format(
							INFO_CHANNEL_MONITOR_PERMISSION_FORMAT, j);
					key = INFO_INDEX_PREFIX + nvrIndex + "@"
							+ channelMonitorPermission;
					updateKey = INFO_INDEX_PREFIX + newNVRIndex + "@"
							+ channelMonitorPermission;
					editor.putInt(updateKey, initProfile.getInt(key, 1));

					String channelPlaybackPermission = String.format(
							INFO_CHANNEL_PLAYBACK_PERMISSION_FORMAT, j);
					key = INFO_INDEX_PREFIX + nvrIndex + "@"
							+ channelPlaybackPermission;
					updateKey = INFO_INDEX_PREFIX + newNVRIndex + "@"
							+ channelPlaybackPermission;
					editor.putInt(updateKey, initProfile.getInt(key, 1));
				}
				nvrID++;
			}
		}

		// Channel index info
		key = INFO_CHANNEL_INDEX_APP + "@" + INFO_CHANNEL_INDEX_COUNT;
		int totalCount = initProfile.getInt(key, 0);

		int validChannel = 0;

		// Filters the global channel index table to entries whose server is selected and renumbers
		// the kept entries from 0. For example, entries pointing at servers 0, 1 and 2 with
		// servers 0 and 2 checked keep two entries, pointing at 0 and 1.
		for (int i = 0; i < totalCount; i++) {

			// init
			String channelIndex = String.valueOf(i);
			key = INFO_CHANNEL_INDEX_PREFIX + channelIndex + "@"
					+ INFO_CHANNEL_INDEX_SERVER;
			int serverIndex = initProfile.getInt(key, 0);

			// serverIndex comes from the ini file and indexes selectedNVR directly, so it must lie
			// within the stored server count.
			if (selectedNVR[serverIndex]) {
				// modify
				int nvr_Index = selectedNVRList.indexOf(serverIndex);
				updateKey = INFO_CHANNEL_INDEX_PREFIX + validChannel + "@"
						+ INFO_CHANNEL_INDEX_SERVER;
				editor.putInt(updateKey, nvr_Index);

				// Channel id
				key = INFO_CHANNEL_INDEX_PREFIX + channelIndex + "@"
						+ INFO_CHANNEL_INDEX_CHANNEL;
				updateKey = INFO_CHANNEL_INDEX_PREFIX + validChannel + "@"
						+ INFO_CHANNEL_INDEX_CHANNEL;
				editor.putInt(updateKey, initProfile.getInt(key, 0));

				validChannel++;
			}
		}

		// The kept entry count replaces the original total so readers stop at the last kept entry.
		key = INFO_CHANNEL_INDEX_APP + "@" + INFO_CHANNEL_INDEX_COUNT;
		editor.putInt(key, validChannel);
		channelCount = validChannel;

		// Settings
		key = INFO_SETTGINS_APP + "@" + INFO_SETTGINS_ALERT_SOUND_TYPE;
		editor.putInt(key, initProfile.getInt(key, 0));

		key = INFO_SETTGINS_APP + "@" + INFO_SETTINGS_SEQUENCE_INTERVAL_SECONDS;
		editor.putInt(key, initProfile.getInt(key, 5));

		key = INFO_SETTGINS_APP + "@" + INFO_SETTINGS_DISPLAY_MODE;
		editor.putInt(key, initProfile.getInt(key, 0));

		key = INFO_SETTGINS_APP + "@" + INFO_SETTINGS_SHOW_SERVERNAME;
		editor.putBoolean(key, initProfile.getBoolean(key, false));

		key = INFO_SETTGINS_APP + "@" + INFO_SETTINGS_SHOW_MOREINFO;
		editor.putBoolean(key, initProfile.getBoolean(key, false));

		// commit writes synchronously, so startNewApplication sees the finished file.
		editor.commit();

		return true;
	}

	/**
	 * Must run after generateNewProfile has committed and tempProfileName is set.
	 * deinitWithoutSave runs first, then init is called with the temp profile, and each non-null
	 * NVRInfo is registered with the service controller under the application's receiver action.
	 */
	private void startNewApplication() {
		mApplication = (MobileNVRApplication) getApplication();
		mApplication.deinitWithoutSave();

		// init with the temp profile file name
		mApplication.init(this, tempProfileName);
		String receiverAction = mApplication.getReceiverAction();
		mNVRProfile = mApplication.getNVRProfile();

		int count = mNVRProfile.getNVRInfoCount();
		Log.e(TAG, "count is " + count);
		for (int i = 0; i < count; i++) {
			NVRInfo nvrInfo = mNVRProfile.getNVRInfoFromList(i);
			if (nvrInfo != null) {
				mNVRServiceCtrl.addNVRInfo(receiverAction, nvrInfo);
			}
		}
	}

	/**
	 * Logs every stored field of the named profile file, reading channel permissions with a
	 * default of 0.
	 */
	private void printOutResult(String fileName) {
		Log.e(TAG, "=====  Start printOutResult  =====");
		SharedPreferences oldFile = getSharedPreferences(fileName, MODE_PRIVATE);

		String key = INFO_APP + "@" + INFO_COUNT;
		int nvrCount = oldFile.getInt(key, 0);
		Log.e(TAG, "NVR numbers = " + nvrCount);

		for (int i = 0; i < nvrCount; i++) {
			String nvrIndex = String.valueOf(i);

			key = INFO_INDEX_PREFIX + nvrIndex + "@" + INFO_SERVER_NAME;
			Log.e(TAG, oldFile.getString(key, null));

			key = INFO_INDEX_PREFIX + nvrIndex + "@" + INFO_IP_ADDRESS;
			Log.e(TAG, oldFile.getString(key, null));

			key = INFO_INDEX_PREFIX + nvrIndex + "@" + INFO_PORT_NUMBER;
			Log.e(TAG, String.valueOf(oldFile.getInt(key, 0)));

			key = INFO_INDEX_PREFIX + nvrIndex + "@" + INFO_USER_NAME;
			Log.e(TAG, oldFile.getString(key, null));

			// The password itself is never written to the log
			key = INFO_INDEX_PREFIX + nvrIndex + "@" + INFO_PASSWORD;
			Log.e(TAG, "********");

			key = INFO_INDEX_PREFIX + nvrIndex + "@" + INFO_SSL;
			Log.e(TAG, (oldFile.getBoolean(key, false)) ? "SSL" : "NOT SSL");

			key = INFO_INDEX_PREFIX + nvrIndex + "@" + INFO_DDNS;
			Log.e(TAG, oldFile.getString(key, null));

			key = INFO_INDEX_PREFIX + nvrIndex + "@" + INFO_CHANNEL_COUNT;
			int channelCount = oldFile.getInt(key, 0);
			Log.e(TAG, String.valueOf(oldFile.getInt(key, 0)));

			for (int j = 0; j < channelCount; j++) {
				String channelName = String.format(INFO_CHANNEL_NAME_FORMAT, j);
				key = INFO_INDEX_PREFIX + nvrIndex + "@" + channelName;
				Log.e(TAG, oldFile.getString(key, null));

				String channelMonitorPermission = String.format(
						INFO_CHANNEL_MONITOR_PERMISSION_FORMAT, j);
				key = INFO_INDEX_PREFIX + nvrIndex + "@"
						+ channelMonitorPermission;
				Log.e(TAG, String.valueOf(oldFile.getInt(key, 0)));

				String channelPlaybackPermission = String.format(
						INFO_CHANNEL_PLAYBACK_PERMISSION_FORMAT, j);
				key = INFO_INDEX_PREFIX + nvrIndex + "@"
						+ channelPlaybackPermission;
				Log.e(TAG, String.valueOf(oldFile.getInt(key, 0)));
			}
		}

		// Channel index info
		key = INFO_CHANNEL_INDEX_APP + "@" + INFO_CHANNEL_INDEX_COUNT;
		int totalCount = oldFile.getInt(key, 0);
		Log.e(TAG, "Total channel Count = " + totalCount);

		for (int i = 0; i < totalCount; i++) {
			String totalChannelIndex = String.valueOf(i);

			key = INFO_CHANNEL_INDEX_PREFIX + totalChannelIndex + "@"
					+ INFO_CHANNEL_INDEX_SERVER;
			Log.e(TAG, String.valueOf(oldFile.getInt(key, 0)));

			key = INFO_CHANNEL_INDEX_PREFIX + totalChannelIndex + "@"
					+ INFO_CHANNEL_INDEX_CHANNEL;
			Log.e(TAG, String.valueOf(oldFile.getInt(key, 0)));
		}

		// Settings
		key = INFO_SETTGINS_APP + "@" + INFO_SETTGINS_ALERT_SOUND_TYPE;
		Log.e(TAG, String.valueOf(oldFile.getInt(key, 0)));

		key = INFO_SETTGINS_APP + "@" + INFO_SETTINGS_SEQUENCE_INTERVAL_SECONDS;
		Log.e(TAG, String.valueOf(oldFile.getInt(key, 0)));

		key = INFO_SETTGINS_APP + "@" + INFO_SETTINGS_DISPLAY_MODE;
		Log.e(TAG, String.valueOf(oldFile.getInt(key, 0)));
	}

	/**
	 * Runs when ProfileAddChannelList is cancelled and empties the temp file. The saved profiles
	 * and the index are left as they were.
	 */
	private void cleanProfileData() {
		Log.e(TAG, "cleanProfileData()");
		SharedPreferences newProfile = getSharedPreferences(tempProfileName,
				MODE_PRIVATE);
		newProfile.edit().clear().commit();
	}

	/**
	 * Saves the application's state, copies the temp file to "Profile#-" plus the new name, then
	 * appends an index entry. The channel count comes from the application's profile, not from
	 * channelCount.
	 */
	private void updateProfileData_Add() {
		Log.e(TAG, "updateProfileData()");
		mApplication.saveNVRinfo();
		mNVRProfile = mApplication.getNVRProfile();
		int finalCount = mNVRProfile.getNVRChannelIndexInfoCount();
		Log.e(TAG, "Final Count :" + finalCount);

		// Copy temp file
		sharedPreferencesCopy(newProfileName, tempProfileName);

		SharedPreferences allProfile = getSharedPreferences(
				VMOBILE_PROFILES_FILE, MODE_PRIVATE);

		// Update profiles overview
		SharedPreferences.Editor editorProfile = allProfile.edit();

		String key = PROFILES_COUNT;
		// New entries go at the current count, which is then raised by one. For example, a stored
		// count of 3 writes ProfileIndex-3 and stores 4; with no stored count the entry goes at
		// index 1 and the count becomes 2.
		int mProfileCount = allProfile.getInt(key, 1);
		int count = mProfileCount + 1;
		editorProfile.putInt(key, count);
		Log.e(TAG, "PROFILES_COUNT :" + mProfileCount);
		Log.e(TAG, "TOTAL_COUNT :" + count);

		key = String.format(PROFILES_INDEX_PREFIX, mProfileCount) + "@"
				+ PROFILES_NAME;
		editorProfile.putString(key, profileName);

		key = String.format(PROFILES_INDEX_PREFIX, mProfileCount) + "@"
				+ PROFILES_COUNT_NVR;
		editorProfile.putInt(key, nvrCount);

		key = String.format(PROFILES_INDEX_PREFIX, mProfileCount) + "@"
				+ PROFILES_COUNT_CHANNEL;
		editorProfile.putInt(key, finalCount);

		editorProfile.commit();

		finish();
	}

	/**
	 * Like the add path, but it overwrites the existing index entry in place and leaves the
	 * profile count unchanged.
	 */
	private void updateProfileData_Edit() {
		Log.e(TAG, "updateProfileData()");
		mApplication.saveNVRinfo();
		mNVRProfile = mApplication.getNVRProfile();
		int finalCount = mNVRProfile.getNVRChannelIndexInfoCount();
		Log.e(TAG, "Final channel count :" + finalCount);

		// Copy temp file
		sharedPreferencesCopy(newProfileName, tempProfileName);
		// When the profile was renamed, the old file is emptied, so only the new name keeps the
		// data.
		if (!newProfileName.equals(oldProfileName))
			getSharedPreferences(oldProfileName, MODE_PRIVATE).edit().clear().commit();

		SharedPreferences allProfile = getSharedPreferences(
				VMOBILE_PROFILES_FILE, MODE_PRIVATE);

		// Update profiles overview
		SharedPreferences.Editor editorProfile = allProfile.edit();

		String key = PROFILES_COUNT;
		int mProfileCount = allProfile.getInt(key, 1);
		// If no stored name equals editfilename, index stays at count + 1, outside the range that
		// the count-bounded loops read.
		int index = mProfileCount + 1;
		for (int i = 0; i < mProfileCount; i++) {
			key = String.format(PROFILES_INDEX_PREFIX, i) + "@" + PROFILES_NAME;
			String tempName = allProfile.getString(key, "");
			if (tempName.equals(editfilename)) {
				index = i;
				break;
			}

		}
		Log.e(TAG, "Edit index :" + index);
		int count = mProfileCount;
		Log.e(TAG, "TOTAL NVR COUNT :" + count);

		key = String.format(PROFILES_INDEX_PREFIX, index) + "@" + PROFILES_NAME;
		editorProfile.putString(key, profileName);

		key = String.format(PROFILES_INDEX_PREFIX, index) + "@"
				+ PROFILES_COUNT_NVR;
		editorProfile.putInt(key, nvrCount);

		key = String.format(PROFILES_INDEX_PREFIX, index) + "@"
				+ PROFILES_COUNT_CHANNEL;
		editorProfile.putInt(key, finalCount);

		editorProfile.commit();

		printNewResult();
		finish();
	}

	/**
	 * Makes dstFileName an exact copy of srcFileName: the destination is cleared, then every
	 * boolean, float, int, long and string entry is copied with its key. Entries of any other
	 * type, such as string sets, are not copied.
	 */
	private void sharedPreferencesCopy(String dstFileName, String srcFileName) {
		SharedPreferences srcSP = getSharedPreferences(srcFileName, MODE_PRIVATE);
		SharedPreferences dstSP = getSharedPreferences(dstFileName, MODE_PRIVATE);

		SharedPreferences.Editor dstEditor = dstSP.edit();
		dstEditor.clear();

		for (Map.Entry<String, ?> entry : srcSP.getAll().entrySet()) {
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
		dstEditor.commit();
	}

	private void deleteEditProfile() {

	}

	/**
	 * Logs the name, server count and channel count of each profile in the index, bounded by the
	 * stored count, which defaults to 1.
	 */
	private void printNewResult() {
		SharedPreferences allProfile = getSharedPreferences(
				VMOBILE_PROFILES_FILE, MODE_PRIVATE);
		String key = PROFILES_COUNT;
		int mProfileCount = allProfile.getInt(key, 1);
		Log.e(TAG, "TOTAL_PROFILES_COUNT :" + mProfileCount);

		for (int i = 0; i < mProfileCount; i++) {
			key = String.format(PROFILES_INDEX_PREFIX, i) + "@" + PROFILES_NAME;
			Log.e(TAG, "Name: " + allProfile.getString(key, ""));

			key = String.format(PROFILES_INDEX_PREFIX, i) + "@"
					+ PROFILES_COUNT_NVR;
			Log.e(TAG, "NVR Count: " + allProfile.getInt(key, 0));

			key = String.format(PROFILES_INDEX_PREFIX, i) + "@"
					+ PROFILES_COUNT_CHANNEL;
			Log.e(TAG, "Channel count: " + allProfile.getInt(key, 0));
		}
	}

	/**
	 * Opens ProfileListOverview and finishes this screen.
	 */
	private void returnToProfileList() {
		Intent intent = new Intent();
		intent.setClass(this, ProfileListOverview.class);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case PreDefine.REQUEST_CODE_ADD_PROFILE:
			switch (resultCode) {
			case RESULT_OK:
				updateProfileData_Add();
				break;
			case RESULT_CANCELED:
				cleanProfileData();
				break;
			default:
				break;
			}
			break;

		case PreDefine.REQUEST_CODE_EDIT_PROFILE:
			switch (resultCode) {
			case RESULT_OK:
				updateProfileData_Edit();

				break;
			case RESULT_CANCELED:
				cleanProfileData();
				break;
			default:
				break;
			}
			break;

		default:
			break;
		}

	}

	@Override
	public void onBackPressed() {
		finish();
	}

}
