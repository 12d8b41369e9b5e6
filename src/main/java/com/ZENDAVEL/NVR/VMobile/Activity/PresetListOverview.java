package com.ZENDAVEL.NVR.VMobile.Activity;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ZENDAVEL.Common.Interface.BroadcastNotifyInterface;
import com.ZENDAVEL.NVR.VMobile.R;
import com.ZENDAVEL.VMobile.Data.NVRChannelIndexInfo;
import com.ZENDAVEL.VMobile.Data.NVRChannelInfo;
import com.ZENDAVEL.VMobile.Data.NVRInfo;
import com.ZENDAVEL.VMobile.Data.NVRPresetInfo;
import com.ZENDAVEL.VMobile.Service.NVRServiceController;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;

/**
 * Shows the PTZ preset list for one channel, chosen by the FocusListChannelIndex extra. The preset
 * table is requested on init. Broadcast 11 delivers it. Tapping a valid preset starts preset
 * control. Broadcast 12 reports the outcome and closes the screen on success.
 */
public class PresetListOverview extends BaseActivity implements BroadcastNotifyInterface, AdapterView.OnItemClickListener {
	
	private static final int IDBTN_CANCEL = R.id.IDBTN_LEFT;
	private static final int IDBTN_HIDE = R.id.IDBTN_RIGHT;
	
	private static final int[] HeaderBtnIds = {IDBTN_CANCEL, IDBTN_HIDE};
	private static final int[] HeaderBtnStrIds = {R.string.Cancel, 0};

	
	/**
	 * -1 means no channel was given. init then returns false.
	 */
	private int mFocusListChannelIndex = -1;
	private NVRChannelIndexInfo mNVRChannelIndexInfo = null;
	
	private ArrayList<NVRPresetInfo> mPresetInfoArray = null;
	
	//*****************************************************************//
	// Override methods inherited from parent
	//*****************************************************************//
	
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
	
	@Override
	public void onClick(View view) {
		switch(view.getId()) {
			case IDBTN_CANCEL:
				onCancelBtnClicked();
				break;
		}
	}	
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		switch(parent.getId()) {
			//Click events for preset list items
			case R.id.IDLIST_INFO:
				onPTZPresetItemClicked(position);
				break;
		}
	}
	
	//*****************************************************************//
	// Local methods defined by PresetListOverview class
	//*****************************************************************//
	
	/**
	 * Main initialization routine
	 */
	@Override
	protected boolean init() {
		
		boolean ret = false;
		
		// Call the base class's init() method.
		if (super.init()) {
			//Get information from Intent's extra
			Intent intent= getIntent();
			if (intent != null) {
				// A missing extra leaves -1, so init fails.
				mFocusListChannelIndex = intent.getIntExtra("FocusListChannelIndex", -1);
			}
			if (mFocusListChannelIndex != -1) {
				//Initialize channel index information
				mNVRChannelIndexInfo = mNVRProfile.getNVRChannelIndexInfoFromList(mFocusListChannelIndex);
				if (mNVRChannelIndexInfo != null) {
					//Add Content view to this activity
					addContentView(R.layout.main_preset_list, R.layout.header_iphone, 0);			
					
					//Set header text
					setHeaderBarTitle(R.string.Preset);
					
					//Set header buttons text and click listener
					setButtonsTextAndClickListener(HeaderBtnIds, HeaderBtnStrIds);
					
		    		// Registering before the query starts means the reply broadcast cannot arrive
		    		// before this activity listens.
		    		mApplication.registerServiceNotify(this);

					//Initialize PTZ preset information list view
					showNoPresetMsg(false);
					// Initial state: only the loading view is visible until broadcast 11 arrives.
					showPresetListView(false);
					showLoadingProgress(true, R.string.Loading);
					startToQueryChannelPTZPresetTable();
			        
					ret = true;
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Do sorts of de-initialization here
	 */
	@Override
	protected void deinit() {
		// Both stop calls read mNVRChannelIndexInfo, so they must run before it is cleared below.
		// After a failed init it is still null, and both stop calls are skipped.
		stopToQueryChannelPTZPresetTable();
		
        if (mApplication != null) {
	        if (mNVRServiceCtrl != null && mNVRChannelIndexInfo != null) {
	        	//Stop to control NVR PTZ preset
	        	mNVRServiceCtrl.stopNVRPTZPresetCtrl(mApplication.getReceiverAction(), mNVRChannelIndexInfo.getNVRInfo());
	        }
        	
        	mApplication.unregisterServiceNotify(this);
        }
        
        // Once this is cleared, later start or stop query calls do nothing.
        mNVRChannelIndexInfo = null;
		super.deinit();
	}

	/**
	 * Show a view that notify user that there is NO PTZ preset info
	 */
	private void showNoPresetMsg(boolean flagShown) {
		ViewGroup infoViewGroup = (ViewGroup)findViewById(R.id.IDRELATIVE_INFO_MSG);
		if (infoViewGroup != null) {
			infoViewGroup.setVisibility(flagShown ? View.VISIBLE : View.GONE);
			
			//If the view is shown, then set the message string ID
			if (flagShown == true) {
				//Set message string
				TextView infoMsgView = (TextView)findViewById(R.id.IDTEXT_INFO_MSG);
				if (infoMsgView != null) {
					infoMsgView.setText(R.string.No_Preset_Msg);
				}
			}
		}
	}

	/**
	 * Show and initialize preset information view
	 */
	private void showPresetListView(boolean flagShown) {
		View listView = findViewById(R.id.IDLIST_INFO);
		if (listView != null) {
			listView.setVisibility(flagShown ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Show loading progress
	 */
	private void showLoadingProgress(boolean flagShown, int msgStrId) {
		ViewGroup loadingViewGroup = (ViewGroup)findViewById(R.id.IDRELATIVE_LOADING);
		if (loadingViewGroup != null) {
			loadingViewGroup.setVisibility(flagShown ? View.VISIBLE : View.GONE);
			
			//If the view is shown, then set the message string ID
			if (flagShown == true) {
				//Set message string
				TextView loadingView = (TextView)findViewById(R.id.IDTEXT_LOADING);
				if (loadingView != null) {
					loadingView.setText(msgStrId);
				}
			}
		}
	}
	
	/**
	 * Start to query channel PTZ preset info
	 */
	private void startToQueryChannelPTZPresetTable() {
		if (mNVRChannelIndexInfo != null) {
			NVRInfo nvrInfo = mNVRChannelIndexInfo.getNVRInfo();
			if (nvrInfo != null) {
				//Start to query channel PTZ preset table
				mNVRServiceCtrl.queryNVRPTZPresetTable(mApplication.getReceiverAction(), nvrInfo, mNVRChannelIndexInfo.getChannelIndex());
			}
		}
	}
	
	/**
	 * Stop to query channel PTZ preset info
	 */
	private void stopToQueryChannelPTZPresetTable() {
		if (mNVRChannelIndexInfo != null) {
			NVRInfo nvrInfo = mNVRChannelIndexInfo.getNVRInfo();
			if (nvrInfo != null) {
				//Stop to query channel PTZ preset table
				mNVRServiceCtrl.stopToQueryNVRPTZPresetTable(mApplication.getReceiverAction(), nvrInfo, mNVRChannelIndexInfo.getChannelIndex());
			}
		}
	}
	
	/**
	 * Get the number of valid preset information from preset info array
	 */
	private int getValidPresetInfoCount() {
		// Counts only non-null, valid entries. It must apply the same filter as
		// getValidPresetInfoFromIndex, so that list positions and items line up. Requires
		// mPresetInfoArray to be non-null.
		int ret = 0;
		
		final int count = mPresetInfoArray.size();
		for (int i = 0; i < count; i++) {
			NVRPresetInfo nvrPresetInfo = mPresetInfoArray.get(i);
			if (nvrPresetInfo != null && nvrPresetInfo.isValid() == true) {
				ret++; 
			}
		}
		
		return ret;
	}
	
	/**
	 * Get preset information which is valid from preset info array
	 */
	private NVRPresetInfo getValidPresetInfoFromIndex(int validIdx) {
		// Maps a list position to the validIdx-th valid entry, skipping null and invalid ones. For
		// example, entries [valid, invalid, valid] map position 1 to the third entry. Returns null
		// when validIdx is at or past the valid count. Requires mPresetInfoArray to be non-null.
		NVRPresetInfo ret = null;
		
		int validCount = 0;
		int count = mPresetInfoArray.size();
		for (int i = 0; i < count; i++) {
			NVRPresetInfo nvrPresetInfo = mPresetInfoArray.get(i);
			if (nvrPresetInfo != null && nvrPresetInfo.isValid() == true) {
				if (validCount == validIdx) {
					ret = nvrPresetInfo;
					break;
				}
				validCount++; 
			}
		}
		
		return ret;
	}
	
    /**
     * Set channel PTZ preset table information stored in array to UI.
     */
    private boolean channelPTZPresetTableNotify() {
		
    	// ret only decides whether the no-preset message is shown. The method returns true in
    	// every case.
    	boolean ret = false;
    	
    	//Hide loading progress
		showLoadingProgress(false, 0);
		
		ListView ptzPresetListView = (ListView)findViewById(R.id.IDLIST_INFO);
		if (ptzPresetListView != null) {
			//Create preset info list adapter
	    	PresetListAdapter presetListAdapter = new PresetListAdapter(this);
	    	if (presetListAdapter != null) {
	    		// Reads the table that the service controller holds for this NVR, then picks this
	    		// channel's presets.
	    		NVRChannelInfo nvrChannelInfo = mNVRServiceCtrl.getNVRChannelInfo(mApplication.getReceiverAction(), mNVRChannelIndexInfo.getNVRInfo());
	    		if (nvrChannelInfo != null) {
	    			//Channel PTZ preset table is received
	    			mPresetInfoArray = nvrChannelInfo.getChannelPTZPresetInfo(mNVRChannelIndexInfo.getChannelIndex());
	    			// A null or empty array leads to the no-preset message. An array whose entries
	    			// are all invalid passes this check and shows an empty list.
	    			if (mPresetInfoArray != null && mPresetInfoArray.size() > 0) {
	    				//Set adapter to list view
	    				ptzPresetListView.setAdapter(presetListAdapter);
	    				//Set item click listener
	    				ptzPresetListView.setOnItemClickListener(this);
	    				
	    				//Invalidate list adapter
	    				presetListAdapter.invalidate();
	    				//Show preset information list
	    				showPresetListView(true);
		    			ret = true;
	    			}
	    		}
	    	}
		}
		
		if (ret == false){
			showNoPresetMsg(true);
		}
		
		return true;
    }
	
	/**
	 * Notify user if channel PTZ preset control is done.
	 */
	private void channelPTZPresetNotify(int errorCode) {
		// Error code 0 closes the screen. On any other code the loading view is hidden and the
		// list stays, so another preset can be tried.
		if (errorCode == NVRServiceController.RETURN_CODE_SUCC) {
			finish();
		} else {
			ViewGroup presetViewGroup = (ViewGroup)findViewById(R.id.IDRELATIVE_LOADING);
			if (presetViewGroup != null) {
				presetViewGroup.setVisibility(View.GONE);
			}
			
			Toast.makeText(this, getResources().getString(R.string.Set_Preset_Error_Msg), Toast.LENGTH_LONG).show();
		}
	}
	
	
	/**
	 * Click event to preset item view
	 */
	private void onPTZPresetItemClicked(int position) {
		if (mPresetInfoArray != null && mPresetInfoArray.size() > 0) {
			//Get valid preset information from corresponding index
			NVRPresetInfo nvrPresetInfo = getValidPresetInfoFromIndex(position);
			// The position is mapped through the valid-only index. The loading view stays up until
			// broadcast 12 arrives.
			if (nvrPresetInfo != null && nvrPresetInfo.isValid() == true) {
				//Show loading progress
				showLoadingProgress(true, R.string.WaitForAMoment);
				
				//Start to control NVR PTZ preset
				mNVRServiceCtrl.startNVRPTZPresetCtrl(mApplication.getReceiverAction(), mNVRChannelIndexInfo.getNVRInfo(), mNVRChannelIndexInfo.getChannelIndex(), nvrPresetInfo.getNum());
			}
		}
	}
	
    private void onCancelBtnClicked() {
		//Terminate activity
		finish();
    }    
   
	//*****************************************************************//
	// Interface methods defined by BroadcastNotifyInterface
	//*****************************************************************//
	/**
	 * Broadcast notify callback function.
	 */
	@Override
	public boolean onBroadcastNotify(int broadcastId, int errorCode, int extraData1, int extraData2) {
		// True for 11 and 12, false for every other id.
		boolean ret = true;		
		switch(broadcastId) {
			//NVR PTZ preset table is received
			case NVRServiceController.ID_NVR_CHANNEL_PTZ_PRESET_TABLE:
				channelPTZPresetTableNotify();
				break;

			//Notify user if channel PTZ preset control is done.
			case NVRServiceController.ID_NVR_CHANNEL_PTZ_PRESET:
				channelPTZPresetNotify(errorCode);
				break;
				
			default:
				ret = false;
				break;	
		}
		return ret;
	}
	
	//*****************************************************************//
	// PresetListAdapter inner class definition
	//*****************************************************************//
	private class PresetListAdapter extends BaseAdapter {
		
		private LayoutInflater mInflater = null;
		
		public PresetListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}
		
		/**
		 * Invalidate list view to refresh current items
		 */
		public void invalidate() {
			//Refresh list view to regenerate each list item
			notifyDataSetChanged();
		}
		
		/**
		 * Return the number of preset items
		 */
		@Override
		public int getCount() {
			int ret = 0;
			if (mPresetInfoArray != null && mPresetInfoArray.size() > 0) {
				ret = getValidPresetInfoCount();
			}
			return ret;
		}
		
		/**
		 * Return the item of list view in specific position
		 */
		@Override
		public Object getItem(int position) {
			// Returns the position as a boxed Integer, not the preset itself.
			return position;
		}
		
		/**
		 * Return specific position of list view
		 */
		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Get a View that displays the data at the specified position in the data set.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
            
			//Re-use or inflate the view to get the corresponding view
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.preset_info, null);
            }
            
            //Reset the view's content according to the index
            resetConvertView(position, convertView);

            return convertView;
        }
		
        /**
         * Recycled views are rewritten on every call. A position with no valid preset gets an
         * empty name.
         */
        private void resetConvertView(int position, View convertView) {
        	//Set preset name to list view item
        	if (convertView != null) {
        		TextView presetNameText = (TextView)convertView.findViewById(R.id.IDTEXT_PRESET_NAME);
        		if (presetNameText != null) {
		    		String presetName = "";
        			NVRPresetInfo nvrPresetInfo = getValidPresetInfoFromIndex(position);
			    	if (nvrPresetInfo != null) {
			    		// Presets are shown 1-based: getNum() 0 displays as "1. name". The raw
			    		// getNum() is what is sent to startNVRPTZPresetCtrl.
			    		presetName = String.format("%d. %s", (nvrPresetInfo.getNum() + 1), nvrPresetInfo.getName());
			    	}
			    	presetNameText.setText(presetName);
        		}
        	}
        }
	}
}
