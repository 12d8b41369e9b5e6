/*
 * Shows the channels of one NVR data source in a list with preview images, and sends the user on
 * to live view, logs, playback or settings. init looks up the data source by the file name passed
 * in the intent, starts notify/log querying and session keeping, and builds the list adapter. It
 * then either skips loading because a notify registration already exists, or runs a refresh:
 * background tasks for a single server, or one profile query for a profile. The refresh shows a
 * blocking progress dialog. The channel-name or profile-update callback dismisses it; if neither
 * arrives within sixty seconds, a disconnect alert replaces it. A deep-link URL in the intent can
 * jump straight to a channel's live view or to playback around a given time, and the navigation
 * handlers finish this activity after starting the next screen.
 */
package com.ZENDAVEL.NVR.VMobile.Activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ZENDAVEL.Common.Function.BmpFunc;
import com.ZENDAVEL.Common.Function.CommFunc;
import com.ZENDAVEL.NVR.VMobile.DataService.GetChannelNameTask;
import com.ZENDAVEL.NVR.VMobile.DataService.GetChannelStatusEXTask;
import com.ZENDAVEL.NVR.VMobile.DataService.GetChannelStatusTask;
import com.ZENDAVEL.NVR.VMobile.DataService.GetNVRCapabilityTask;
import com.ZENDAVEL.NVR.VMobile.DataService.GetNVRDomainTask;
import com.ZENDAVEL.NVR.VMobile.DataService.GetNVRVersionInfo;
import com.ZENDAVEL.NVR.VMobile.DataService.GetPTZAuthenticationTask;
import com.ZENDAVEL.NVR.VMobile.DataService.GetStreamInfoTask;
import com.ZENDAVEL.NVR.VMobile.DataService.QNNVRChannelInformation;
import com.ZENDAVEL.NVR.VMobile.DataService.QNNVRDataService;
import com.ZENDAVEL.NVR.VMobile.DataService.QNNVRDataSource;
import com.ZENDAVEL.NVR.VMobile.DataService.QNNVRInformation;
import com.ZENDAVEL.NVR.VMobile.DataService.QNNVRProfile;
import com.ZENDAVEL.NVR.VMobile.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ChannelListOverview extends BaseActivity 
	implements AdapterView.OnItemClickListener, 
	GetChannelStatusTask.ChannelStatusInterface,
	GetChannelNameTask.ChannelNameInterface,
	GetStreamInfoTask.GetStreamInfoCallback,
	GetPTZAuthenticationTask.GetPTZAuthenticationInterface,
	GetChannelStatusEXTask.ChannelStatusExInterface,
	QNNVRProfile.ProfileInformationUpdateInterface,
	QNNVRDataService.LogCounterListener,
	GetNVRCapabilityTask.GetNVRCapabilityInterface{
	
	/**
	 * Static cached thread pool that the refresh tasks run on together, so they run concurrently
	 * and are not queued one after another; every instance of this activity shares it.
	 */
	private static ExecutorService FULL_TASK_EXECUTOR = Executors
            .newCachedThreadPool();
	/**
	 * Footer button ids handed to setViewsClickListener in init, which binds each of them to its
	 * navigation handler.
	 */
	private static final int FooterBtnIds[] = { R.id.IDBTN_LIVE, R.id.IDBTN_LOGS, R.id.IDBTN_PLAYBACK, R.id.IDBTN_SETTINGS };
	/**
	 * Channel image merged with the access-denied image, built lazily the first time a row or
	 * image update needs it and then reused by every later row, since the field is static.
	 */
	private static Bitmap bitmapDeny = null;
	
	private QNNVRDataSource mDataSource;
	
	protected ImageLoader mImageLoader = ImageLoader.getInstance();
	private ChannelListAdapter mChannelListAdapter = null;

	private ProgressDialog checkConnectionDialog = null;
	private final Handler mConnectionTimeoutHandler = new Handler();
	/**
	 * Static flag read in updateChannelName: when it is set and the app setting asks to recover
	 * the previous channel, the first channel-name update opens live view on the saved start
	 * channel, then clears the flag so this happens once.
	 */
	public static boolean shouldCheckRestoreLiveview = false;

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Resumes image loading paused in onPause; any exception from the loader is swallowed so
		// the lifecycle call still completes.
		try {
			if (mImageLoader!= null){
				mImageLoader.resume();
			}
		} catch(Exception e) {}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		try {
			if (mImageLoader != null){ 
				mImageLoader.stop();
			}
		} catch(Exception e) {}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		try {
			if (mImageLoader != null){
				mImageLoader.pause();
			}
		} catch(Exception e) {}
	}
	
	@Override
	protected void onDestroy() {
		// Drops a pending connection timeout so the disconnect alert cannot be built for an
		// activity that is already destroyed.
		mConnectionTimeoutHandler.removeCallbacks(checkConnectionFail);
		super.onDestroy();
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.IDBTN_LIVE:
			// The footer live button always opens the first channel in the list.
			onLiveBtnClicked((QNNVRChannelInformation)mChannelListAdapter.getItem(0));
			break;
		case R.id.IDLAYOUT_LOGS:
		case R.id.IDBTN_LOGS:
			onLogsBtnClicked();
			break;
		case R.id.IDBTN_PLAYBACK:
			onPlaybackBtnClicked();
			break;
		case R.id.IDBTN_SETTINGS:
			onSettingsBtnClicked();
			break;
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The main list adapter has no search array, so the position indexes directly into the
		// data source's channels.
		onLiveBtnClicked((QNNVRChannelInformation)mChannelListAdapter.getItem(position));
	}
	
	@Override
	protected boolean init() {
		
		// The image loader is set up through CommFunc only after the base init succeeds, and the
		// instance is fetched again afterwards.
		if (!super.init()) return false;
		else CommFunc.getImageLoaderInstance(this);
		
		mImageLoader = ImageLoader.getInstance();
		
		// Add content layout
		addContentView(R.layout.list_text_view, 0, R.layout.footer_channel_list_overview);

		// Set action bar title
		mActionBar.setTitle(getResources().getString(R.string.Monitoring));

		// Set footer btn click event
		setViewsClickListener(FooterBtnIds);
		
		// Get intent
		Intent intent = getIntent();
		// The data source travels between screens as its save file name in the "QNNVRDataSource"
		// extra; every screen launched from here receives it the same way.
		mDataSource = QNNVRDataService.sharedInstance().getDatasourceFromFileName((String)intent.getSerializableExtra("QNNVRDataSource"));

		View liveView=findViewById(R.id.IDBTN_LIVE);
		if (liveView != null) liveView.setEnabled(false);
		
		QNNVRDataService.sharedInstance().starQueryNotifyAndLogs(mDataSource,30*60,true);
		// Log-count changes then arrive in notifyLogCounterUpdate; deinit unregisters this
		// listener.
		QNNVRDataService.sharedInstance().registerLogCounterListener(this);
		QNNVRDataService.sharedInstance().startKeepSid(mDataSource);
		// Init channel list view adapter
		if (!initChannelListAdapter()) return false;
		// The search frame starts hidden; the search menu action toggles it.
		LinearLayout llSearchFrame = (LinearLayout) findViewById(R.id.llSearchFrame);
		llSearchFrame.setVisibility(View.GONE);
		initSearchFrame();
		// When CheckNVRNotify reports true, loading is skipped and no progress dialog is shown;
		// otherwise the refresh starts the tasks and the loading dialog.
		if (QNNVRDataService.sharedInstance().CheckNVRNotify(mDataSource)) {
		
		}else onRefreshBtnClicked();
		
		
		// Update log counter
		try {
			TextView tvLogCount = (TextView) findViewById(R.id.IDTEXT_LOGS_COUNT);
			// Shows the current log count at once; the badge is hidden when the count is zero or
			// below.
			tvLogCount.setVisibility( (QNNVRDataService.sharedInstance().getLogCount() > 0) ? View.VISIBLE : View.INVISIBLE );
			tvLogCount.setText( "" + QNNVRDataService.sharedInstance().getLogCount());
		} catch(Exception e) {}
		
		// Using Deep linking to change to some channel's state.
		try {
			// Deep link: the last path segment chooses the action and the "ch" query parameter
			// chooses the channel; for example a path ending in LIVE with ch=3 opens live view on
			// channel index 2.
			if (intent!=null && intent.getStringExtra("customURL")!=null)  {
				String customURL=intent.getStringExtra("customURL");
				Uri url = Uri.parse(customURL);
				String strCH=url.getQueryParameter("ch");
				String strAction=url.getLastPathSegment();
				QNNVRChannelInformation ch=null;
				// Without a "ch" parameter the channel stays null and the link is ignored; parse
				// errors are caught and printed below.
				if (strCH!=null) {
					ch=mDataSource.getChannel(Integer.parseInt(strCH)-1);
				} 
				if (ch!=null) {
					if (strAction.compareTo("LIVE")==0) onLiveBtnClicked(mDataSource.getChannel(Integer.parseInt(strCH)-1));
					else if (strAction.compareTo("PLAYBACK")==0 && url.getQueryParameter("time")!=null) {
						long time=Long.parseLong(url.getQueryParameter("time"));
						Intent intentPlayback=new Intent();
						intentPlayback.putExtra("QNNVRDataSource", mDataSource.getSaveFileName());
						// The URL's number is 1-based; PlaybackSettings reads a 0-based index.
						intentPlayback.putExtra("PlaybackChannelIndex", Integer.parseInt(strCH)-1);
						intentPlayback.putExtra("customURL", customURL);
						// Playback spans 120 before to 180 after the linked time; for example
						// time=10000 gives a window of 9880 to 10180.
						intentPlayback.putExtra("PlaybackStartTime", time-120);
						intentPlayback.putExtra("PlaybackEndTime", time+180);
						intentPlayback.setClass(this, PlaybackSettings.class);
						this.startActivity(intentPlayback);
						this.finish();
					}
					
				}
			}
		} catch (Exception e){
			e.printStackTrace();
		}
		
		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_channellist, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handled items return true; any other id is passed to the base class and its result is
		// returned.
		boolean bResult = true;
		LinearLayout llSearchFrame = (LinearLayout) findViewById(R.id.llSearchFrame);
		switch (item.getItemId()) {
		case R.id.action_refresh:
			onRefreshBtnClicked();
			break;
		case R.id.action_search :
			// The search action toggles the frame: visible becomes gone, gone becomes visible.
			if(llSearchFrame.getVisibility() == View.VISIBLE){
				llSearchFrame.setVisibility(View.GONE);
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				if (imm.isActive()) {
				    // The call hides the keyboard along with the search frame.
				    imm.hideSoftInputFromWindow(llSearchFrame.getWindowToken(), 0);
				}
			} else
				llSearchFrame.setVisibility(View.VISIBLE);
			break;
		default:
			bResult = super.onOptionsItemSelected(item);
			break;
		}
		return bResult;
	}

	@Override
	protected boolean setViewsClickListener(int[] ViewIds) {
		// Binds the footer buttons found inside llFooterbar to the same handlers onClick uses; ids
		// not listed in the switch are ignored.
		LinearLayout footer=(LinearLayout)findViewById(R.id.llFooterbar);
		for (int i=0; i<ViewIds.length; i++) {
			switch (ViewIds[i]) {
			case R.id.IDBTN_LIVE: {
					View v=footer.findViewById(R.id.IDBTN_LIVE);
					v.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							onLiveBtnClicked((QNNVRChannelInformation)mChannelListAdapter.getItem(0));
						}
					});
				}
				break;
			case R.id.IDBTN_LOGS: {
					View v=footer.findViewById(R.id.IDBTN_LOGS);
					v.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							onLogsBtnClicked();
						}
					});
				}
				break;
			case R.id.IDBTN_PLAYBACK:{
					View v=footer.findViewById(R.id.IDBTN_PLAYBACK);
					v.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							onPlaybackBtnClicked();
						}
					});
			}
			break;
			case R.id.IDBTN_SETTINGS:{ 
					View v=footer.findViewById(R.id.IDBTN_SETTINGS);
					v.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							onSettingsBtnClicked();
						}
					});
				}
				break;
			}
		}
		try{
			// If the logs layout is not in the footer, the resulting null view throws and the
			// exception is caught, so the other bindings still stand.
			View v=footer.findViewById(R.id.IDLAYOUT_LOGS);
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onLogsBtnClicked();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	@Override
	protected void deinit() {
		// Clearing the adapter makes the later channel and profile callbacks skip their list
		// refresh.
		mChannelListAdapter = null;
		QNNVRDataService.sharedInstance().unregisterLogCounterListener(this);
	}
	
	private boolean initChannelListAdapter() {
		// Returns false when the list view is not in the layout, which makes init fail.
		ListView channelListView=(ListView)findViewById(R.id.IDLIST_INFO);
		if (channelListView != null) {
			channelListView.setOnItemClickListener(this);
			mChannelListAdapter = new ChannelListAdapter(ChannelListOverview.this);
			if (mChannelListAdapter != null) {
				channelListView.setAdapter(mChannelListAdapter);
				return true;
			}
		}
		return false;
	}
	private void initSearchFrame(){
		final EditText etField = (EditText)findViewById(R.id.etSearchField);
		ImageButton imgbtnSearch = (ImageButton)findViewById(R.id.imgbtnSearchChannel);
		imgbtnSearch.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Matching is a case-insensitive substring test on channel names in the default
				// locale; for example "cam" matches "Front Camera", and an empty field does
				// nothing.
				String searchStr = etField.getText().toString();
				if (searchStr != null && !searchStr.equalsIgnoreCase("")) {
					final ArrayList<QNNVRChannelInformation> resultList = new ArrayList<QNNVRChannelInformation>();
					for(int i = 0;i < mDataSource.channelCount();i++){
						QNNVRChannelInformation ch=mDataSource.getChannel(i);
						if(ch.getChannelName().toLowerCase(Locale.getDefault()).contains(searchStr.toLowerCase(Locale.getDefault())))
							resultList.add(ch);
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(ChannelListOverview.this,R.style.CustomAlertDialogStyle);
					if (resultList.size() > 0){
						builder.setTitle(getResources().getString(R.string.Result));
						
					    // The result list is copied into an array so the second adapter
					    // constructor runs in search mode; the dialog's index matches resultList,
					    // as both keep the same order.
					    QNNVRChannelInformation results[] = new QNNVRChannelInformation[resultList.size()];
					    for (int i = 0; i < results.length; ++i) {
							results[i] = resultList.get(i);
					    }
					    builder.setAdapter(new ChannelListAdapter(ChannelListOverview.this,results), new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {
								onLiveBtnClicked(resultList.get(which));
							}
						});
					} else {
						builder.setMessage(getResources().getString(R.string.No_search_result_for_keyword) +  searchStr);
						builder.setNeutralButton(getResources().getString(android.R.string.ok), null);
					}
					
					builder.show();
				}
				
			}
			
		});
	}
	
	private void onRefreshBtnClicked() {

		// A single server gets seven tasks started together, and the domain and version tasks get
		// no callback. A profile instead queries all its channels and reports back through
		// notifyProfileInformationUpdate.
		if (mDataSource.isSingleServer()) {
			GetNVRDomainTask getNVRDomainTask = new GetNVRDomainTask((QNNVRInformation)mDataSource, null);
			getNVRDomainTask.executeOnExecutor(FULL_TASK_EXECUTOR, new Void[0]);
			GetStreamInfoTask getStreamInfoTask = new GetStreamInfoTask((QNNVRInformation)mDataSource, this);
			getStreamInfoTask.executeOnExecutor(FULL_TASK_EXECUTOR, new Void[0]);
			GetChannelNameTask getChannelNameTask = new GetChannelNameTask((QNNVRInformation)mDataSource, this);
			getChannelNameTask.executeOnExecutor(FULL_TASK_EXECUTOR, new String[0]);
			GetPTZAuthenticationTask getPTZAuthenticationTask = new GetPTZAuthenticationTask((QNNVRInformation)mDataSource, this);
			getPTZAuthenticationTask.executeOnExecutor(FULL_TASK_EXECUTOR, new Void[0]);
			GetChannelStatusEXTask getChannelStatusEXTask = new GetChannelStatusEXTask((QNNVRInformation)mDataSource, this);
			getChannelStatusEXTask.executeOnExecutor(FULL_TASK_EXECUTOR, new String[0]);
			
			GetNVRCapabilityTask getCapabilityTas = new GetNVRCapabilityTask((QNNVRInformation)mDataSource,this);
			getCapabilityTas.executeOnExecutor(FULL_TASK_EXECUTOR, new Void[0]);
			
			GetNVRVersionInfo getNVRVersionInfo = new GetNVRVersionInfo((QNNVRInformation)mDataSource, null);
			getNVRVersionInfo.executeOnExecutor(FULL_TASK_EXECUTOR, new Void[0]);
			
		} else {
			((QNNVRProfile)mDataSource).queryAllChannelInformation(this);
		}
	
		 // Removing the timeout before posting it leaves only one pending, so repeated refreshes
		 // restart the 60*1000 ms (sixty-second) wait.
		 mConnectionTimeoutHandler.removeCallbacks(checkConnectionFail);
		 mConnectionTimeoutHandler.postDelayed(checkConnectionFail, 60*1000);
		 
		 // The dialog cannot be dismissed by touch or back; its cancel button leaves through
		 // onBackPressed.
		 checkConnectionDialog = new ProgressDialog(this,ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
		 checkConnectionDialog.setCancelable(false);
		 checkConnectionDialog.setMessage(this.getResources().getText(R.string.Loading));
		 checkConnectionDialog.setCanceledOnTouchOutside(false);
		 checkConnectionDialog.setButton(ProgressDialog.BUTTON_NEUTRAL, getResources().getText(android.R.string.cancel), new  DialogInterface.OnClickListener(){	
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onBackPressed();
			}
		 });
		 checkConnectionDialog.show();

	}
	/**
	 * Fires sixty seconds after a refresh and acts only if the loading dialog is still showing,
	 * that is, no update callback dismissed it; it then shows a disconnect alert whose OK button
	 * goes back to the profile list.
	 */
	private Runnable	checkConnectionFail = new Runnable() {

		@Override
		public void run() {
			try {
				if ((checkConnectionDialog != null)
						&& checkConnectionDialog.isShowing()) {
					checkConnectionDialog.dismiss();
					AlertDialog.Builder dailog=new AlertDialog.Builder(ChannelListOverview.this,R.style.CustomAlertDialogStyle)
							.setTitle(R.string.result)
							.setIcon(android.R.drawable.ic_dialog_info)
							.setMessage(
											getResources()
													.getString(
															R.string.Disconnect))
							.setCancelable(false)
							.setPositiveButton(
									getResources().getString(
											android.R.string.ok),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											onBackPressed();
	
										}
									});
					AlertDialog cannotWifi=dailog.show();
					cannotWifi.setCanceledOnTouchOutside(false);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Finds the channel's index in the data source by equals and passes it as a string extra. If
	 * no channel matches, the error is logged and live view still starts without that extra. If an
	 * exception occurs, the method returns without navigating.
	 */
	private void onLiveBtnClicked(QNNVRChannelInformation ch) {
		if (mDataSource!=null) {
			Intent intent = new Intent();
			try {
				intent.setClass(this, LiveView.class);
				intent.putExtra("QNNVRDataSource", mDataSource.getSaveFileName());
				boolean bFoundChannel = false;
				for(int i = 0; i < mDataSource.channelCount(); i++){
					if (mDataSource.getChannel(i) != null && mDataSource.getChannel(i).equals(ch)) {
						intent.putExtra("QNNVRChannelInformation", Integer.toString(i));
						bFoundChannel = true;
						break;
					}
				}
				if (!bFoundChannel){
					android.util.Log.e(this.getClass().getName() + ":", "Can't found channel in current DataSource");
				}
			} catch(Exception e) {
				android.util.Log.e("Exception (" + this.getClass().getName() + "):", "Error");
				return;
			}
			startActivity(intent);
			finish();
		}
	}
	
	/**
	 * If building the intent throws, the method returns and this screen stays open.
	 */
	private void onLogsBtnClicked() {
		Intent intent = new Intent();
		try {
			intent.putExtra("QNNVRDataSource", mDataSource.getSaveFileName());
			intent.setClass(this, Logs.class);
			startActivity(intent);
		} catch(Exception e) {
			return;
		}
		finish();
	}
	
	private void onPlaybackBtnClicked() {
		Intent intent = new Intent();
		try {
			intent.putExtra("QNNVRDataSource", mDataSource.getSaveFileName());
			// The default playback window runs from 60*60*24 = 86400 before the current
			// GMT-seconds value up to that value.
			intent.putExtra("PlaybackStartTime", Playback.transferDateTimeToGMTSeconds(new Date()) - 60*60*24);
			intent.putExtra("PlaybackEndTime", Playback.transferDateTimeToGMTSeconds(new Date()));
			intent.setClass(this, PlaybackSettings.class);
			startActivity(intent);
		} catch(Exception e) {
			e.printStackTrace();
			return;
		}
		finish();
	}
	
	private void onSettingsBtnClicked() {
		Intent intent = new Intent();
		// Static flag on Settings set before launch; Settings reads it itself.
		Settings.enableFooterBtn = true;
		intent.putExtra("QNNVRDataSource", mDataSource.getSaveFileName());
		intent.setClass(this, Settings.class);
		startActivity(intent);
		finish();
	}

	@Override
	public void onBackPressed() {
		// Removes the notify registration that updateChannelStatus added, then goes back to the
		// profile list.
		if (mDataSource != null)
			QNNVRDataService.sharedInstance().RemoveNVRNotify(mDataSource);
		Intent intent = new Intent();
		intent.setClass(this, ProfileListOverview.class);
		startActivity(intent);
		finish();
	}
	
	@Override
	public void notifyGetStreamInfoFinshed(QNNVRInformation nvr) {
	}

	@Override
	public void updateChannelName(QNNVRInformation nvr) {
		// Channel names have arrived: redraw the list and dismiss the loading dialog, which also
		// makes the pending timeout do nothing.
		if (nvr != null && mChannelListAdapter != null) mChannelListAdapter.invalidate();
		if ((checkConnectionDialog != null) && checkConnectionDialog.isShowing() ) checkConnectionDialog.dismiss();
		if (VMobileAppSettings.shouldRecoveryPreviousChannel() && shouldCheckRestoreLiveview){
			onLiveBtnClicked(mDataSource.getChannel(mDataSource.getLiveViewMonitorStateSaver().start_channel_index));
			shouldCheckRestoreLiveview=false;
		}
	}

	@Override
	public void notifyGetPTZAuthentication(QNNVRInformation nvr) {
	}

	@Override
	public void updateChannelStatus(QNNVRInformation nvr) {
		// Channel status arrived, so the data source gets registered for notifications.
		if (mDataSource != null) QNNVRDataService.sharedInstance().AddNVRNotify(mDataSource);
	}
	
	@Override
	public void updateNotifyStatus(QNNVRInformation info){
		
	}
	
	
	@Override
	public void notifyProfileInformationUpdate(QNNVRProfile profile) {
		// Same handling as updateChannelName for a profile, minus the live-view restore.
		if (profile != null && mChannelListAdapter != null) mChannelListAdapter.invalidate();
		if ((checkConnectionDialog != null) && checkConnectionDialog.isShowing() ) checkConnectionDialog.dismiss();
	}

	@Override
	public void notifyLogCounterUpdate(int count) {
		// Updates the badge exactly as init does, then passes the count to triggerAlert.
		TextView tvLogCount = (TextView) findViewById(R.id.IDTEXT_LOGS_COUNT);
		tvLogCount.setVisibility( (count > 0) ? View.VISIBLE : View.INVISIBLE );
		tvLogCount.setText( "" + count);
		triggerAlert(count);
	}
	
	@Override
	public void notifyGetNVRCapability(QNNVRInformation info) {
		
	}

	@Override
	public void NotifyNVRChannelStatusEx(QNNVRInformation info) {
		
	}

	/**
	 * Two modes: the one-argument constructor reads channels live from the data source, the array
	 * constructor shows a fixed search result. mMapHolder maps each channel to the holder it was
	 * last bound to, and updateImage uses that map.
	 */
	private class ChannelListAdapter extends BaseAdapter implements ImageLoadingListener {
		private LayoutInflater mInflater = null;
		private Map<QNNVRChannelInformation,ViewHolder> mMapHolder = new HashMap<QNNVRChannelInformation,ViewHolder>();
		private QNNVRChannelInformation[] arraySearchChannels;
		public ChannelListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}
		public ChannelListAdapter(Context context,QNNVRChannelInformation result[]) {
			arraySearchChannels = result;
			mInflater = LayoutInflater.from(context);
		}

		public void invalidate() {
			this.notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			// Search mode counts the result array; the main mode counts the data source's
			// channels.
			return (arraySearchChannels != null)?arraySearchChannels.length:mDataSource.channelCount();
		}

		@Override
		public Serializable getItem(int position) {
			return (arraySearchChannels != null)?arraySearchChannels[position]:mDataSource.getChannel(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * Posts to the handler so the image view is changed on its thread. Nothing happens when
		 * the channel has no bound holder or the bitmap is null. A channel without monitor
		 * permission gets the shared deny image instead.
		 */
		public void updateImage(final QNNVRChannelInformation ch, final Bitmap bmp) {
			try {
				final ViewHolder holder= mMapHolder.get(ch);
				if (holder!= null && bmp != null){

					Log.i("ChannelListOverview","Updaate Channel Image " + holder.position);
					mhandler.post(new Runnable(){
						
						@Override
						public void run() {
							if (ch.getMonitorPermission())
								if (bmp != null) holder.channelView.setImageBitmap(bmp);
								else holder.channelView.setImageResource(R.drawable.default_channel);
							else{
								if (bitmapDeny == null){
									bitmapDeny = BmpFunc.mergeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.default_channel),
										 						    BitmapFactory.decodeResource(getResources(), R.drawable.accessdenied));
									
								}
								holder.channelView.setImageBitmap(bitmapDeny);
							}
							holder.channelView.invalidate();
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();

			}

		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				ViewHolder holder;
				
				// Search-mode rows show only the stored preview, with no live image request and no
				// permission check.
				if (arraySearchChannels != null) {
					if (convertView == null) {
						convertView = mInflater.inflate(R.layout.channel_info, parent, false);
						holder = new ViewHolder();
						holder.channelView = (ImageView)convertView.findViewById(R.id.IDIMAGE_CHANNEL);
						holder.chName = (TextView)convertView.findViewById(R.id.IDTEXT_CHANNEL_NAME);
						holder.servername = (TextView)convertView.findViewById(R.id.IDTEXT_SERVER_NAME);
						convertView.setTag(holder);
					} else {
						holder = (ViewHolder) convertView.getTag();
					}
					// Records which holder now shows this channel, for updateImage.
					mMapHolder.put(arraySearchChannels[position], holder);
						holder.chName.setText(arraySearchChannels[position].getChannelName());
						holder.servername.setText(arraySearchChannels[position].getNVR().getNVRName());
						// Checks run in order: a channel that is not settable shows the not-set
						// icon, then an unsupported one shows the fault icon, and only after that
						// is a preview shown.
						if (!arraySearchChannels[position].isSettingable()) {
							holder.channelView.setImageResource(R.drawable.not_set_channel);
						} else if (!arraySearchChannels[position].isSupported()) {
							holder.channelView.setImageResource(R.drawable.fault_channel);
						} else {
								Bitmap bitmap = arraySearchChannels[position].getPreview(true);
								if (bitmap != null) holder.channelView.setImageBitmap(bitmap);
								else holder.channelView.setImageResource(R.drawable.default_channel);
						}
	
				} else {
					if (convertView == null) {
						convertView = mInflater.inflate(R.layout.channel_info, parent, false);
						holder = new ViewHolder();
						holder.channelView = (ImageView)convertView.findViewById(R.id.IDIMAGE_CHANNEL);
						holder.chName = (TextView)convertView.findViewById(R.id.IDTEXT_CHANNEL_NAME);
						holder.servername = (TextView)convertView.findViewById(R.id.IDTEXT_SERVER_NAME);
						convertView.setTag(holder);
					} else {
						holder = (ViewHolder) convertView.getTag();
					}
					mMapHolder.put(mDataSource.getChannel(position), holder);
						holder.chName.setText(mDataSource.getChannel(position).getChannelName());
						holder.servername.setText(mDataSource.getChannel(position).getNVR().getNVRName());
						if (!mDataSource.getChannel(position).isSettingable()) {
							holder.channelView.setImageResource(R.drawable.not_set_channel);
						} else if (!mDataSource.getChannel(position).isSupported()) {
							holder.channelView.setImageResource(R.drawable.fault_channel);
						} else {
							// With permission, the stored preview or default icon is shown at once
							// and a live image is requested; without permission the deny image is
							// shown.
							if (mDataSource.getChannel(position).getMonitorPermission()){
								Bitmap bitmap = mDataSource.getChannel(position).getPreview(true);
								if (bitmap != null) holder.channelView.setImageBitmap(bitmap);
								else holder.channelView.setImageResource(R.drawable.default_channel);
								
								QNNVRInformation nvr=mDataSource.getChannel(position).getNVR();
								QNNVRChannelInformation  chInfo=mDataSource.getChannel(position);
								String sslSupport = (chInfo.getNVR().isUsingSSL()?"https":"http");
								// The live-image URL uses https or http by the NVR's SSL flag,
								// plus its address, port, the channel index and the session id.
								String strURL = String.format("%s://%s:%d/cgi-bin/getliveimage.cgi?ch=%d&sid=%s", sslSupport, chInfo.getNVR().getNVRIPAddress(), chInfo.getNVR().getNVRPort(),chInfo.getChIdx(),nvr.getSid());
								mImageLoader.displayImage(strURL,holder.channelView, this);
								// Tagging the image view with the channel lets onLoadingComplete
								// store the loaded bitmap back as that channel's preview.
								holder.channelView.setTag(chInfo);
							}else{
								if (bitmapDeny == null){
									bitmapDeny = BmpFunc.mergeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.default_channel),
										 						    BitmapFactory.decodeResource(getResources(), R.drawable.accessdenied));
									
								}
								holder.channelView.setImageBitmap(bitmapDeny);
							}
						}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}
		
		
		@Override
		public void onLoadingStarted(String s,View view){
		}
		/**
		 * A failed live-image load swaps in the fault icon.
		 */
		@Override
		public void onLoadingFailed(String s,View view,FailReason failReason){
			if (view != null) // UIL passes null once the row's view is gone
				((ImageView)view).setImageResource(R.drawable.fault_channel);
		}
		@Override
		public void onLoadingComplete(String s, View view, Bitmap bitmap){
			try {
				// Only views tagged by the main-mode getView carry a channel; the bitmap saved
				// here becomes the preview that later getView calls and search rows show.
				if (view.getTag() != null && view.getTag() instanceof QNNVRChannelInformation) {
					QNNVRChannelInformation channelInformation = (QNNVRChannelInformation) view.getTag();
					channelInformation.setPreview(bitmap);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		@Override
		public void onLoadingCancelled(String s, View view) {

		}

		

	}

	/**
	 * Row views kept in each convertView's tag, so recycled rows skip the findViewById lookups.
	 */
	static class ViewHolder {
		ImageView channelView;
		TextView  chName;
		TextView  servername;
		QNNVRChannelInformation channelInformation;
		int position;
	}
}
