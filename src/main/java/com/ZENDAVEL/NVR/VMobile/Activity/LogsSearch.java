package com.ZENDAVEL.NVR.VMobile.Activity;

import android.content.Intent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.ZENDAVEL.Common.Interface.BroadcastNotifyInterface;
import com.ZENDAVEL.Common.View.RelativeLayoutButtonContainer;
import com.ZENDAVEL.NVR.VMobile.R;
import com.ZENDAVEL.VMobile.Data.NVRInfo;
import com.ZENDAVEL.VMobile.Service.NVRServiceController;
import com.google.analytics.tracking.android.EasyTracker;

/**
 * Lets the user pick a server and a time span for a log search. Search returns RESULT_OK with the
 * server position and the span in minutes. Live, playback and settings return their own view id as
 * the result code, so the caller can navigate. Back and Logs return RESULT_CANCELED.
 */
public class LogsSearch extends BaseActivity implements BroadcastNotifyInterface, RelativeLayoutButtonContainer.OnResetAllChildLeftMarginNotifyListener {
	
	
	private static final int IDBTN_BACK_LOGS = R.id.IDBTN_LEFT;
	private static final int IDBTN_HIDE = R.id.IDBTN_RIGHT;
	public static final String SEARCH_LOGS_NVR_INFO_INDEX = "NVRInfoIndex"; 
	public static final String SEARCH_LOGS_TIME = "Time"; 

	/**
	 * Parallel to TimeMinutes. Both arrays must keep the same length and order, because the
	 * spinner position indexes both of them. For example, position 3 shows Hour_6 and yields 360
	 * minutes.
	 */
	private static final int[] TimeStrIds = {R.string.Minutes_30, R.string.Hour_1, R.string.Hour_2, R.string.Hour_6, R.string.Hours_12, R.string.Hours_24};
	/**
	 * Spans in minutes: 30 = 0.5 h and 1440 = 24 h.
	 */
	private static final int[] TimeMinutes = {30, 60, 120, 360, 720, 1440};
		
	
	private static final int[] HeaderBtnIds = {IDBTN_BACK_LOGS, IDBTN_HIDE};	
	/**
	 * Parallel to HeaderBtnIds, one entry per button.
	 */
	private static final int[] HeaderBtnStrIds = {R.string.Back_Logs, 0};
	
	private static final int[] FooterBtnIds = {R.id.IDBTN_LIVE, R.id.IDBTN_LOGS, R.id.IDBTN_PLAYBACK, R.id.IDBTN_SETTINGS};
	
	
	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Refreshes the logs count when the user comes back to this screen.
		OnResetAllChildLeftMarginNotify();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The matching unregister call is in deinit.
		if (mApplication != null) {
			mApplication.registerServiceNotify(this);
		}
	}	
	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
	
	/**
	 * Callback method invoked when a view is clicked
	 * @param view The view that was clicked
	 */
	@Override
	public void onClick(View view) 
	{
		switch(view.getId()) {
			case R.id.IDBTN_LIVE:
				onLiveBtnClicked();					
				break;	
				
			case R.id.IDBTN_LOGS:
				onLogsBtnClicked();					
				break;
				
			case R.id.IDBTN_PLAYBACK:
				onPlaybackBtnClicked();					
				break;
				
			case R.id.IDBTN_SETTINGS:
				onSettingsBtnClicked();					
				break;
							
			// IDBTN_BACK_LOGS is R.id.IDBTN_LEFT, so the left header button lands here.
			case IDBTN_BACK_LOGS:
				onBackLogsBtnClicked();					
				break;

			case R.id.IDBTN_SEARCH:
				onSearchBtnClicked();					
				break;
				
			default:
				break;
		}
	}

	/**
	 * Main initialization routine
	 */
	@Override
	protected boolean init() {
		
		// True only when the base init and both spinners succeed. The server spinner fails when
		// the profile holds no NVRs.
		boolean ret = false;
		
		//Call the base class's init() method.
		if(super.init())
		{		
			//Add Content view to this activity
			addContentView(R.layout.main_search_logs, R.layout.header_iphone, R.layout.footer_channel_list_overview);			
			
			//Set header text
			setHeaderBarTitle(R.string.Search);
			
			//Set header buttons text and click listener
			setButtonsTextAndClickListener(HeaderBtnIds, HeaderBtnStrIds);
			
			//Set footer buttons's click listener
			setViewsClickListener(FooterBtnIds);
			
			//Set click listener for the search button
			Button btnSearch = (Button)findViewById(R.id.IDBTN_SEARCH);
			if (btnSearch != null) {
				btnSearch.setOnClickListener(this);
			}
			
			//Initialize server list spinner.
			if (initServerListSpinner() == true) {
				//Initialize time list spinner
				if (initTimeListSpinner() == true) {
					ret = true;
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Places holder to de-initialize all related data structure
	 * or variables here
	 */
	@Override
	protected void deinit()
	{
        if (mApplication != null) {
        	mApplication.unregisterServiceNotify(this);
        }  
		
		super.deinit();
	}
	
	/**
	 * Fill server name to server list spinner
	 */
	private boolean initServerListSpinner()
	{
		boolean ret = false;

		Spinner spinnerView = (Spinner)findViewById(R.id.IDSPINNER_SERVER);
		if (spinnerView != null) {
			int nvrSvrCount = mNVRProfile.getNVRInfoCount();
			// With zero NVRs the spinner stays empty, and init returns false.
			if (nvrSvrCount != 0) {
				//Create an array adapter to be bound to the Spinner view.
				spinnerView.setEnabled(true);
				ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
				//Add all NVR servers' info
				for (int i = 0; i < nvrSvrCount; i++) {
					NVRInfo nvrInfo = mNVRProfile.getNVRInfoFromList(i);
					// Null entries are skipped. Each adapter position after a skipped entry is
					// therefore one lower than its profile index.
					if (nvrInfo != null) {
						// Falls back to the IP address when no server name is set.
						if (nvrInfo.getServerName() != null) {
							spinnerAdapter.add(nvrInfo.getServerName());
						} else {
							spinnerAdapter.add(nvrInfo.getIPAddr());
						}
					}
				}
				//Set an user-friendly string for the drop-down box.
				spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				//Set the spinner adapter.
				spinnerView.setAdapter(spinnerAdapter);
				spinnerView.setPromptId(R.string.Search_Logs_Server);
				spinnerView.setSelection(0);
				
				ret = true;
			}
		}
		
		return ret;
	}
	
	/**
	 * Show the N minutes time in the drop down list box of spinner.
	 */
	private boolean initTimeListSpinner()
	{
		boolean ret = false;
		
		Spinner spinnerView = (Spinner)findViewById(R.id.IDSPINNER_TIME);
		if (spinnerView != null) {
			//Create an array adapter to be bound to the Spinner view.
			ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
			for (int i = 0; i < TimeStrIds.length; i++) {
				//Add all time interval strings
				spinnerAdapter.add(getResources().getString(TimeStrIds[i]));
			}
			//Set an user-friendly string for the drop-down box.
			spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			//Set the spinner adapter.
			spinnerView.setAdapter(spinnerAdapter);
			spinnerView.setPromptId(R.string.Search_Logs_Time);
			spinnerView.setSelection(0);
			
			ret = true;
		}
		
		return ret;
	}
	
	/**
	 * Get the id of the select view of the spinner 
	 */
	private long getSpinnerSelectedItemIndex(int spinnerViewId)
	{
		// Long.MIN_VALUE marks a zero id or a missing view. Any real row id from the adapter is
		// never this value.
		long ret = Long.MIN_VALUE;
		
		if (spinnerViewId != 0) {
			Spinner spinnerView = (Spinner)findViewById(spinnerViewId);
			if (spinnerView != null) {
				// ArrayAdapter item ids equal positions, so this is the selected position. It is
				// -1 when nothing is selected.
				ret = spinnerView.getSelectedItemId();
			}
		}
		
		return ret;
	}
	
	/**
	 * Map a server spinner position to its index in the profile, skipping null entries.
	 */
	private int getNVRInfoIndexFromPosition(int position)
	{
		int nvrSvrCount = mNVRProfile.getNVRInfoCount();
		int pos = -1;
		for (int i = 0; i < nvrSvrCount; i++) {
			if (mNVRProfile.getNVRInfoFromList(i) != null) {
				pos++;
				if (pos == position) {
					return i;
				}
			}
		}
		return position;
	}
	
    /**
     * Set activity result code, and terminate this activity to go back logs
     */
    private void returnToLogs(int returnCode)
    {
    	//Set activity result code
    	setResult(returnCode);
    	
    	//Terminate activity to navigate to corresponding views
    	finish();
    }
	
	/**
	 * Event handling for all menu clicked events.
	 */
	private void onBackLogsBtnClicked()
	{
		//Set activity result code, and terminate this activity to go back logs
		returnToLogs(RESULT_CANCELED);
	}
	
	private void onSearchBtnClicked() {
		//Get server name index and time index
		long idxSvr = getSpinnerSelectedItemIndex(R.id.IDSPINNER_SERVER);
		if (idxSvr != Long.MIN_VALUE) {
			long idxTime = getSpinnerSelectedItemIndex(R.id.IDSPINNER_TIME);
			if (idxTime != Long.MIN_VALUE) {
				// The id is used directly as an index. This relies on the time adapter being
				// filled from TimeStrIds, which is the same length as TimeMinutes.
				int intervalInMinute = TimeMinutes[((int)idxTime)];
				//Set result Intent, send and terminate this activity 
				Intent resultIntent = new Intent();
				// Positions fit in an int, so the cast loses nothing. The position is mapped back
				// to the profile index of the chosen server.
				resultIntent.putExtra(SEARCH_LOGS_NVR_INFO_INDEX, getNVRInfoIndexFromPosition((int)idxSvr));
				resultIntent.putExtra(SEARCH_LOGS_TIME, intervalInMinute);
				setResult(RESULT_OK, resultIntent);
				//Terminate activity to navigate to corresponding views
				finish();
			}
		}
	}
	
	private void onLiveBtnClicked()
	{
		//Set activity result code, and terminate this activity to go to live view
		returnToLogs(R.id.IDBTN_LIVE);
	}
	
	/**
	 * Behaves the same as Back.
	 */
	private void onLogsBtnClicked()
	{
		//Set activity result code, and terminate this activity to go to logs pages
		returnToLogs(RESULT_CANCELED);
	}
	
	private void onPlaybackBtnClicked()
	{
		//Set activity result code, and terminate this activity to go to playback view
		returnToLogs(R.id.IDBTN_PLAYBACK);
	}
	
	private void onSettingsBtnClicked()
	{
		//Set activity result code, and terminate this activity to go to settings view
		returnToLogs(R.id.IDBTN_SETTINGS);
	}
	
	@Override
    public void OnResetAllChildLeftMarginNotify() {
		if (mApplication != null) {
			mApplication.updateLogsCountToTextView(this);
		}
    }
    
	@Override
	public boolean onBroadcastNotify(int broadcastId, int errorCode, int extraData1, int extraData2)
	{
		boolean ret = false;
		
		switch(broadcastId) {
			// Broadcast 9 is reported as handled with no further action. Every other id returns
			// false.
			case NVRServiceController.ID_NVR_EVENT_LOG_COUNT:
				ret = true;
				break;
		}
		
		return ret;
	}
	
}
