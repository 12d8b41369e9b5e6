/*
 * Lets the user edit one profile's ordered list of NVR channels. The profile's entries are first
 * copied into a working list, which a drag-and-drop list view shows with a thumbnail, a delete
 * button and a drag handle on each row. Reset rebuilds the working list from every channel the
 * profile's NVRs allow the user to monitor. Done writes the working list back into the profile and
 * stores its channel count in shared preferences. Back only finishes with a cancel result.
 * Thumbnails are loaded on resume, queried a few at a time, and queried one more per bitmap
 * broadcast until pause stops them.
 */
package com.ZENDAVEL.NVR.VMobile.Activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ZENDAVEL.Common.Interface.BroadcastNotifyInterface;
import com.ZENDAVEL.Common.View.ListViewDragDrop;
import com.ZENDAVEL.Common.View.RelativeLayoutButtonContainer;
import com.ZENDAVEL.NVR.VMobile.R;
import com.ZENDAVEL.VMobile.Data.NVRChannelIndexInfo;
import com.ZENDAVEL.VMobile.Data.NVRChannelInfo;
import com.ZENDAVEL.VMobile.Data.NVRInfo;
import com.ZENDAVEL.VMobile.Service.NVRServiceController;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;

public class ProfileAddChannelList extends BaseActivity implements
		BroadcastNotifyInterface, AdapterView.OnItemClickListener,
		ListViewDragDrop.DropListener,
		RelativeLayoutButtonContainer.OnResetAllChildLeftMarginNotifyListener {

	public static final String TAG = "Jordan-Modify";
	
	private ListViewDragDrop mChannelListView = null;
	/**
	 * Working copies of the profile's channel entries. Delete, drag and Reset change only this
	 * list, and Done copies it into mNVRProfile. The adapter reads it directly for every row.
	 */
	private ArrayList<NVRChannelIndexInfo> mNVRChannelIndexInfoList = null;
	private AddProfileListAdapter mChannelListAdapter = null;

	/**
	 * Id passed to showDialog by the Reset button and matched in onCreateDialog.
	 */
	private static final int DIALOG_RESET_CHANNEL_LIST = 0;
	private static final String PROFILES_NAME = "Profile_Name";

	private static final String VMOBILE_PROFILES_FILE = "VMobile_Profiles_File";
    private static final String PROFILES_COUNT = "Profiles_Count";
    private static final String PROFILES_COUNT_CHANNEL = "Profile_Channel_Number";
    /**
     * Per-profile keys are the formatted prefix, then "@", then a field name. For example, slot 2
     * with PROFILES_NAME gives "ProfileIndex-2@Profile_Name".
     */
    private static final String PROFILES_INDEX_PREFIX="ProfileIndex-%d";
	
	/**
	 * The two arrays pair by position: the left header button shows Reset and the right one shows
	 * Done.
	 */
	private static final int[] HeaderBtnIds = { R.id.IDBTN_LEFT,
			R.id.IDBTN_RIGHT };
	private static final int[] HeaderBtnStrIds = { R.string.Reset, R.string.Done };
	private static final int IDBTN_RESET = R.id.IDBTN_LEFT;
	private static final int IDBTN_DONE = R.id.IDBTN_RIGHT;
	
	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Refreshes the log count shown by the base screen when the activity comes back into view.
		OnResetAllChildLeftMarginNotify();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Registers on every resume as well as in init, so broadcasts arrive again after a pause.
		if (mApplication != null)
			mApplication.registerServiceNotify(this);
		
		startToLoadChannelBitmap();
		// The edited copies are kept across resumes; only Reset rebuilds the list.
		// Thumbnails not on file are fetched from the NVR; each arrival (broadcast 4) asks for the
		// next one.
		startToQueryChannelBitmap();
	}
	@Override
	protected void onPause() {
		super.onPause();
	
		// Stops every outstanding thumbnail query for this receiver action; onResume starts them
		// again.
		stopToQueryChannelBitmap();
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
	
	/**
	 * Handles the per-row delete buttons, whose listener and tag are set in resetConvertView, and
	 * the two header buttons.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.IDIMAGEBTN_DELETE:
			onDeleteBtnClicked(v);
			break;
		case IDBTN_RESET:
			onResetBtnClicked();
			break;
		case IDBTN_DONE:
			onDoneBtnClicked();
			break;
		default:
		}
	}
	
	/**
	 * Row taps do nothing; rows are reordered through the drag handle that initChannelList
	 * registers.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

	}
	
	/**
	 * Only DIALOG_RESET_CHANNEL_LIST builds a dialog; any other id returns null. Cancel just
	 * closes it.
	 */
	protected Dialog onCreateDialog(int id) {
		AlertDialog dialog = null;
		switch (id) {
		case DIALOG_RESET_CHANNEL_LIST:
			dialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK)
					.setIcon(R.drawable.alert_dialog_icon)
					.setMessage(R.string.Reset_Channel_List)
					.setPositiveButton(R.string.Reset,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog, int whichButton) {

									// The service's channel info is reset before the working list
									// is rebuilt and its bitmaps reloaded.
									mNVRServiceCtrl
											.resetChannelInfo(ProfileAddChannelList.this);
									
									resetChannelList();
								}
							})
					.setNegativeButton(R.string.Cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog, int whichButton) {

								}
							}).create();
			break;
		default:
		}
		return dialog;
	}

	protected void onPrepareDialog(int id, Dialog dialog) {
	}
	
	/**
	 * Returns false if the base init or the channel list setup fails. The title comes from the
	 * PROFILES_NAME intent extra.
	 */
	protected boolean init() {
		if (!super.init()) {
			return false;
		}

		addContentView(R.layout.list_view_drag_drop, R.layout.header_iphone, 0);
		
		String profileName = getIntent().getStringExtra(PROFILES_NAME);
		setHeaderBarTitle(profileName);
		setButtonsTextAndClickListener(HeaderBtnIds, HeaderBtnStrIds);
		
		View viewButton = findViewById(R.id.IDBTN_RIGHT);
		// Gives the Done button a blue background to set it apart from Reset.
		if (viewButton != null)
			viewButton.setBackgroundResource(R.drawable.btn_blue_background);	
		
		if (!initChannelList()) {
			return false;
		}

		mApplication.registerServiceNotify(this);

		return true;
	}
	
	/**
	 * The adapter is detached before the working list is cleared, so the view stops asking for
	 * rows that are going away.
	 */
	protected void deinit() {
		if (mApplication != null) {
			mApplication.unregisterServiceNotify(this);
		}

		if (mChannelListView != null)
			mChannelListView.setAdapter(null);
		mChannelListView = null;
		mChannelListAdapter = null;

		if (mNVRChannelIndexInfoList != null)
			mNVRChannelIndexInfoList.clear();
		mNVRChannelIndexInfoList = null;

		super.deinit();
	}
	
	/**
	 * The working list is built before the adapter is attached, so the first layout already shows
	 * every row. The drag view id names the handle inside each row layout, and drops are reported
	 * to drop().
	 */
	private boolean initChannelList() {
		if (!duplicateChannelIndexInfoList())
			return false;

		mChannelListAdapter = new AddProfileListAdapter(this);
		if (mChannelListAdapter == null)
			return false;

		mChannelListView = (ListViewDragDrop) findViewById(R.id.IDLIST_INFO);
		if (mChannelListView == null)
			return false;

		mChannelListView.setOnItemClickListener(this);
		mChannelListView.setDragViewId(R.id.IDIMAGE_DRAG_DROP);
		mChannelListView.setDropListener(this);
		mChannelListView.setAdapter(mChannelListAdapter);

		return true;
	}
	
	/**
	 * Each entry is copied with duplicate(), so edits never touch the profile's own objects. Null
	 * entries are skipped, so the working list can be shorter than the profile's list. Always
	 * returns true once the list is created.
	 */
	private boolean duplicateChannelIndexInfoList() {
		mNVRChannelIndexInfoList = new ArrayList<NVRChannelIndexInfo>();
		if (mNVRChannelIndexInfoList == null)
			return false;

		int i, count = mNVRProfile.getNVRChannelIndexInfoCount();
		for (i = 0; i < count; i++) {
			NVRChannelIndexInfo nvrChannelIndexInfo = mNVRProfile
					.getNVRChannelIndexInfoFromList(i);
			if (nvrChannelIndexInfo == null)
				continue;

			NVRChannelIndexInfo duplicateNVRChannelIndexInfo = new NVRChannelIndexInfo();
			if (duplicateNVRChannelIndexInfo == null)
				continue;

			duplicateNVRChannelIndexInfo.duplicate(nvrChannelIndexInfo);
			mNVRChannelIndexInfoList.add(duplicateNVRChannelIndexInfo);
		}

		return true;
	}
	
	/**
	 * Empties the profile's list from the last index down, so the positions still to be deleted do
	 * not shift. It then appends the working entries in their edited order, saves the NVR info,
	 * and updates the stored channel count. Always returns true.
	 */
	private boolean updateChannelIndexInfoList() {
		int i, editCount = mNVRChannelIndexInfoList.size();
		for (i = mNVRProfile.getNVRChannelIndexInfoCount() - 1; i >= 0; i--) {
			mNVRProfile.getNVRChannelIndexInfoFromList(i);
			mNVRProfile.deleteNVRChannelIndexInfoFromList(i);
		}

		for (i = 0; i < editCount; i++) {
			NVRChannelIndexInfo editNVRChannelIndexInfo = mNVRChannelIndexInfoList
					.get(i);
			mNVRProfile.addNVRChannelIndexInfoToList(editNVRChannelIndexInfo);
		}
		mApplication.saveNVRinfo();
		
		updateProfileData();

		return true;
	}
	
	private void updateProfileData() {
        // No name, a name containing "Server#-", or the all-cameras profile leaves the stored
        // profiles untouched.
        if(mApplication.applicationProfileName == null){
        	return;
        }else if(mApplication.applicationProfileName.contains("Server#-")
        		|| mApplication.applicationProfileName.equals("Profile#-All cameras")){
    		return;
    	}
        
        String fullName = mApplication.applicationProfileName;
        Log.e("Kim", fullName);
        // The stored name is the text after the first '-'. For example, "Profile#-Home" gives
        // "Home". With no '-', indexOf gives -1, then 0, and the whole string is used.
        int index = fullName.indexOf("-");
        index +=1;
        String name = fullName.substring(index, fullName.length());
        Log.e("Kim", name);
        Log.e("Kim", "Channel size = " + mNVRChannelIndexInfoList.size());
        
        SharedPreferences allProfile = this.getSharedPreferences(
                VMOBILE_PROFILES_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editorProfile = allProfile.edit();
    
        //find the stored profile with this name
        String key = PROFILES_COUNT;
        // When no count is stored, one slot, slot 0, is searched.
        int profileCount = allProfile.getInt(key, 1);
        index = -1;
        for(int i=0; i<profileCount; i++){
        	key = String.format(PROFILES_INDEX_PREFIX,	i) + "@" + PROFILES_NAME;
        	String tempName = allProfile.getString(key, "");
        	if(tempName.equals(name)){
        		index = i;
        		break;
        	}
        }
        // If no stored slot has this name, nothing is written.
        if (index < 0) {
        	return;
        }
        
       
    	//save channel count of the profile
    	key = String.format(PROFILES_INDEX_PREFIX,	index) + "@" + PROFILES_COUNT_CHANNEL;
    	editorProfile.putInt(key, mNVRChannelIndexInfoList.size());
        // commit() writes synchronously before the activity finishes.
        editorProfile.commit();
    }
    
	/**
	 * Matches with equals() on the working entries and skips null ones. Returns -1 when the list
	 * is null or holds no match.
	 */
	private int findIndexFromChannelIndexInfoList(
			NVRChannelIndexInfo nvrChannelIndexInfo) {
		if (mNVRChannelIndexInfoList == null)
			return -1;

		int i, count = mNVRChannelIndexInfoList.size();
		for (i = 0; i < count; i++) {
			NVRChannelIndexInfo editNVRChannelIndexInfo = mNVRChannelIndexInfoList
					.get(i);
			if (editNVRChannelIndexInfo == null)
				continue;
			if (editNVRChannelIndexInfo.equals(nvrChannelIndexInfo))
				return i;
		}

		return -1;
	}

	/**
	 * Walks the profile's entries, not the working list, and starts at most four queries for
	 * channels that still need one. For example, with ten channels all needing a thumbnail, four
	 * queries start now and the rest start one per bitmap broadcast through
	 * queryNextChannelBitmap.
	 */
	private void startToQueryChannelBitmap() {
		String receiverAction = mApplication.getReceiverAction();

		int i, count = mNVRProfile.getNVRChannelIndexInfoCount();
		int queryCount = 0;
		for (i = 0; (i < count) && (queryCount < 4); i++) {
			NVRChannelIndexInfo nvrChannelIndexInfo = mNVRProfile
					.getNVRChannelIndexInfoFromList(i);
			if (nvrChannelIndexInfo == null)
				continue;

			NVRInfo nvrInfo = nvrChannelIndexInfo.getNVRInfo();
			if (nvrInfo == null)
				continue;

			if (!mNVRServiceCtrl.needToQueryNVRChannelBitmap(receiverAction,
					nvrInfo, nvrChannelIndexInfo.getChannelIndex()))
				continue;

			mNVRServiceCtrl.queryNVRChannelBitmap(receiverAction, nvrInfo,
					nvrChannelIndexInfo.getChannelIndex());

			queryCount++;
		}
	}
	
	/**
	 * Asks the service to load the bitmap of every profile channel that has an NVR, with no need
	 * check and no cap.
	 */
	private void startToLoadChannelBitmap() {
		String receiverAction = mApplication.getReceiverAction();

		int i, count = mNVRProfile.getNVRChannelIndexInfoCount();
		for (i = 0; i < count; i++) {
			NVRChannelIndexInfo nvrChannelIndexInfo = mNVRProfile
					.getNVRChannelIndexInfoFromList(i);
			if (nvrChannelIndexInfo == null)
				continue;

			NVRInfo nvrInfo = nvrChannelIndexInfo.getNVRInfo();
			if (nvrInfo == null)
				continue;

			mNVRServiceCtrl.loadNVRChannelBitmap(receiverAction, nvrInfo,
					nvrChannelIndexInfo.getChannelIndex());

		}
	}

	private void stopToQueryChannelBitmap() {

		// Returns early if the application or service controller is missing, since pause can come
		// when either is not set.
		if ((mApplication == null) || (mNVRServiceCtrl == null))
			return;

		mNVRServiceCtrl.stopToQueryAllNVRChannelBitmap(mApplication
				.getReceiverAction());
	}
	
	/**
	 * Redraws the list so an arrived thumbnail appears. It then starts a query for only the first
	 * profile channel that still needs one.
	 */
	private void queryNextChannelBitmap(boolean redrawChannelListView) {
		mChannelListAdapter.invalidate();

		String receiverAction = mApplication.getReceiverAction();

		int i, count = mNVRProfile.getNVRChannelIndexInfoCount();
		for (i = 0; i < count; i++) {
			NVRChannelIndexInfo nvrChannelIndexInfo = mNVRProfile
					.getNVRChannelIndexInfoFromList(i);
			if (nvrChannelIndexInfo == null)
				continue;

			NVRInfo nvrInfo = nvrChannelIndexInfo.getNVRInfo();
			if (nvrInfo == null)
				continue;

			if (!mNVRServiceCtrl.needToQueryNVRChannelBitmap(receiverAction,
					nvrInfo, nvrChannelIndexInfo.getChannelIndex()))
				continue;

			mNVRServiceCtrl.queryNVRChannelBitmap(receiverAction, nvrInfo,
					nvrChannelIndexInfo.getChannelIndex());
			
			break;
		}
	}
	
	/**
	 * Rebuilds the working list in NVR order and then channel order, keeping only channels whose
	 * monitor permission is 1. For example, an NVR with three channels that allows channels 0 and
	 * 2 adds two entries, (NVR, 0) and (NVR, 2). Bitmaps are loaded but no queries are started
	 * here.
	 */
	private void resetChannelList() {
		mNVRChannelIndexInfoList.clear();
		
		int i, j, count = mNVRProfile.getNVRInfoCount();
		
		for (i=0; i<count; i++) {
			NVRInfo nvrInfo = mNVRProfile.getNVRInfoFromList(i);
			if (nvrInfo == null)
				continue;
			
			int channelCount = nvrInfo.getChannelCount();
			for (j=0; j<channelCount; j++) {
				// only channels the user may monitor
				if(nvrInfo.getChannelMonitorPermission(j)==1){
					NVRChannelIndexInfo nvrChannelIndexInfo = new NVRChannelIndexInfo(nvrInfo, j);
					mNVRChannelIndexInfoList.add(nvrChannelIndexInfo);			
				}
			}
		}
		
		mChannelListAdapter.invalidate();
		startToLoadChannelBitmap();
	}
	
	/**
	 * Sets the result code for the calling screen and then closes this one.
	 */
	private void returnToProfileAddList(int resultCode) {
		setResult(resultCode);
		finish();
	}
	 
	/**
	 * Leaves with RESULT_CANCELED and does not copy the working list into the profile.
	 */
	public void onBackPressed() {
		returnToProfileAddList(RESULT_CANCELED);
	}

	private void onResetBtnClicked() {
		showDialog(DIALOG_RESET_CHANNEL_LIST);
	}

	/**
	 * The profile is rewritten and saved before finishing, so the caller sees the new list when it
	 * gets RESULT_OK.
	 */
	private void onDoneBtnClicked() {
		updateChannelIndexInfoList();

		returnToProfileAddList(RESULT_OK);
	}

	/**
	 * The button's tag holds the row's entry, set in resetConvertView. Taps on stale rows are
	 * ignored when the tag is null or the entry is no longer in the list.
	 */
	private void onDeleteBtnClicked(View v) {
		NVRChannelIndexInfo nvrChannelIndexInfo = (NVRChannelIndexInfo) v
				.getTag();
		if (nvrChannelIndexInfo == null)
			return;

		int index = findIndexFromChannelIndexInfoList(nvrChannelIndexInfo);
		if (index == -1)
			return;

		boolean queryNext = false;

		// When the service reports that this channel is not the one being queried now, its pending
		// query is stopped and a later query is started after the removal. Otherwise nothing is
		// stopped here.
		if (!mNVRServiceCtrl.nowQueryNVRChannelBitmap(
				mApplication.getReceiverAction(),
				nvrChannelIndexInfo.getNVRInfo(),
				nvrChannelIndexInfo.getChannelIndex())) {
			mNVRServiceCtrl.stopToQueryNVRChannelBitmap(
					mApplication.getReceiverAction(),
					nvrChannelIndexInfo.getNVRInfo(),
					nvrChannelIndexInfo.getChannelIndex());

			queryNext = true;
		}

		// The row's position in the combined list is dropped here; the service drops the entry
		// by the channel's own index on its NVR.
		mNVRChannelIndexInfoList.remove(index);
		mChannelListAdapter.invalidate();

		mNVRServiceCtrl.removeChannelInfo(nvrChannelIndexInfo.getNVRInfo()
				.getIPAddr(), nvrChannelIndexInfo.getChannelIndex());

		if (queryNext)
			queryNextChannelBitmap(false);
	}
	
	/**
	 * Ignores a null list, equal positions, and any position outside 0 to size-1.
	 */
	public void drop(int from, int to) {
		if (mNVRChannelIndexInfoList == null)
			return;

		int count = mNVRChannelIndexInfoList.size();
		if (count < 0)
			return;

		if (from == to)
			return;

		if ((from < 0) || (from >= count) || (to < 0) || (to >= count))
			return;

		NVRChannelIndexInfo nvrChannelIndexInfo = mNVRChannelIndexInfoList
				.get(from);
		if (nvrChannelIndexInfo == null)
			return;

		mNVRChannelIndexInfoList.remove(from);

		// to is the index the row ends at. For [A,B,C,D] with from 0 and to 2, A is removed to
		// give [B,C,D] and reinserted at 2, giving [B,C,A,D].
		mNVRChannelIndexInfoList.add(to,
				nvrChannelIndexInfo);
		mChannelListAdapter.invalidate();
	}
	
	/**
	 * Called by the button container when it resets its children's left margins; refreshes the log
	 * count text.
	 */
	public void OnResetAllChildLeftMarginNotify() {
		if (mApplication != null)
			mApplication.updateLogsCountToTextView(this);
	}
	
	/**
	 * Returns true only for ID_NVR_CHANNEL_BITMAP and false for every other id. A query continues
	 * only while mActivityState is below ACTIVITY_STATE_PAUSE.
	 */
	public boolean onBroadcastNotify(int broadcastId, int returnCode,
			int extraData, int extraData2) {
		boolean result = true;
		switch (broadcastId) {
		case NVRServiceController.ID_NVR_CHANNEL_BITMAP:
			// channel bitmap arrived; fetch the next one while still active
			if (mActivityState < ACTIVITY_STATE_PAUSE)
				queryNextChannelBitmap((returnCode == NVRServiceController.RETURN_CODE_SUCC));
			break;
		default:
			result = false;
		}

		return result;
	}
	
	/**
	 * Adapter over the working list. Its row count follows the list's size, and it is 0 when the
	 * list is null.
	 */
	private class AddProfileListAdapter extends BaseAdapter {

		private LayoutInflater mInflater = null;

		public AddProfileListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public void invalidate() {
			notifyDataSetChanged();
		}

		public int getCount() {
			return (mNVRChannelIndexInfoList == null) ? 0
					: mNVRChannelIndexInfoList.size();
		}

		/**
		 * Returns the position itself, not the entry; rows are looked up in the working list by
		 * position.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Recycled rows are reused, so resetConvertView rebinds every field of the row each time.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = mInflater.inflate(R.layout.channel_info, null);

			resetConvertView(position, convertView);

			return convertView;
		}

		/**
		 * Binds one row: it shows both the delete button and the drag handle, the server name, and
		 * a channel label. The label numbers the channel from 1, so channel index 0 with name
		 * "Door" reads "1. Door".
		 */
		private void resetConvertView(int position, View convertView) {
			if (convertView == null)
				return;

			if (mNVRChannelIndexInfoList == null)
				return;

			int count = mNVRChannelIndexInfoList.size();
			if (count <= 0)
				return;

			// Assumes the position is below the list size, as the list view only asks for
			// positions under getCount().
			NVRChannelIndexInfo nvrChannelIndexInfo = mNVRChannelIndexInfoList
					.get(position);
			if (nvrChannelIndexInfo == null)
				return;

			NVRInfo nvrInfo = nvrChannelIndexInfo.getNVRInfo();
			if (nvrInfo == null)
				return;

			int channelIndex = nvrChannelIndexInfo.getChannelIndex();

			View v;

			v = convertView.findViewById(R.id.IDIMAGEBTN_DELETE);
			if (v != null)
				v.setVisibility(View.VISIBLE);

			v = convertView.findViewById(R.id.IDIMAGE_DRAG_DROP);
			if (v != null)
				v.setVisibility(View.VISIBLE);
			
			TextView textView = (TextView) convertView
					.findViewById(R.id.IDTEXT_SERVER_NAME);
			if (textView != null)
				textView.setText(nvrInfo.getServerName());

			textView = (TextView) convertView
					.findViewById(R.id.IDTEXT_CHANNEL_NAME);
			if (textView != null) {
				String text = String.valueOf(channelIndex + 1) + ". "
						+ nvrInfo.getChannelName(channelIndex);
				textView.setText(text);
			}

			v = convertView.findViewById(R.id.IDIMAGEBTN_DELETE);
			if (v != null) {
				v.setOnClickListener(ProfileAddChannelList.this);
				// The tag lets onDeleteBtnClicked find the entry this row shows.
				v.setTag(nvrChannelIndexInfo);
			}

			ImageView imageView = (ImageView) convertView
					.findViewById(R.id.IDIMAGE_CHANNEL);
			if (imageView == null)
				return;

			NVRChannelInfo nvrChannelInfo = null;
			// Thumbnails come from the channel info the service holds for this NVR. Without that
			// info, or without a bitmap for the channel, the default image is shown.
			nvrChannelInfo = mNVRServiceCtrl.getNVRChannelInfo(
					mApplication.getReceiverAction(), nvrInfo);
			if (nvrChannelInfo == null) {
				imageView.setImageResource(R.drawable.default_channel);
				return;
			}
			Bitmap bmp = nvrChannelInfo.getChannelBitmap(channelIndex);
			if (bmp == null)
				imageView.setImageResource(R.drawable.default_channel);
			else
				imageView.setImageBitmap(bmp);
		}
		
	}
}
