/*
 * Shows the event logs of the NVR data source passed in through the intent, refreshes them from
 * the shared QNNVRDataService and opens playback around a tapped event. init builds the list
 * adapter from the service's current log array, then registers as the service's log-counter
 * listener and for the local "LogUpdated" broadcast. Each resume, the refresh menu item and the
 * time-window dialog start a query with starQueryNotifyAndLogs. When "LogUpdated" arrives, the
 * list is rebuilt, the spinner is hidden and the empty message is shown if no logs came back. The
 * refreshing flag blocks a new query from resume or refresh until that broadcast arrives. The
 * Live, Playback and Settings footer buttons open other activities and finish this one.
 */
package com.ZENDAVEL.NVR.VMobile.Activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ZENDAVEL.NVR.VMobile.DataService.QNNVRChannelInformation;
import com.ZENDAVEL.NVR.VMobile.DataService.QNNVRDataService;
import com.ZENDAVEL.NVR.VMobile.DataService.QNNVRDataSource;
import com.ZENDAVEL.NVR.VMobile.R;
import com.ZENDAVEL.VMobile.Data.NVREventLogInfo;
import com.ZENDAVEL.VMobile.Data.NVRHttpDef;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Logs extends BaseActivity implements 
												  AdapterView.OnItemClickListener,
                                                  QNNVRDataService.LogCounterListener
{
    /**
     * Looked up in init by the saved file name from the "QNNVRDataSource" extra. The navigation
     * handlers return early while it is null.
     */
    private QNNVRDataSource mDataSource;
    
    /**
     * Null until init builds it and again after deinit. The refresh code treats null as an empty
     * list.
     */
    private EventLogsListAdapter mEventLogsListAdapter = null;
    /**
     * Footer buttons wired to onClick through setViewsClickListener. init disables the Logs button
     * because this screen is already showing.
     */
    private static final int[] FooterBtnIds = {
												R.id.IDBTN_LIVE,
												R.id.IDBTN_LOGS,
												R.id.IDBTN_PLAYBACK,
												R.id.IDBTN_SETTINGS
                                               };
    
    private Handler mHandler = new Handler();
    
    /**
     * Labels for the search dialog. Their order must match the `which` cases in
     * onSearchBtnClicked: 0→30, 1→60, 2→120, 3→360, 4→720 and 5→1440 minutes.
     */
    private static final int TimeStrIds[] = {
	    R.string.Minutes_30,
	    R.string.Hour_1,
	    R.string.Hour_2,
	    R.string.Hour_6,
	    R.string.Hours_12,
	    R.string.Hours_24
    };
    
    /**
     * Query window in minutes. It is sent as seconds, so the default 30 becomes 1800.
     */
    private int mMins=30;
    
    @Override
    public void onStart() {
        super.onStart();
        // Clears the shared unread-log counter each time the screen becomes visible.
        QNNVRDataService.sharedInstance().clearLogCount();
        Log.d("Log", "Reset counter");
    }
    
    @Override
    protected void onResume() {  
    	super.onResume();  
    	// Starts a new query on every resume, unless one is still waiting for its "LogUpdated"
    	// broadcast.
    	onRefreshBtnClicked();
    }
    
    @Override
    protected void onPause() {  
        super.onPause();
    }
    
    @Override
    public void onStop() {  
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.IDBTN_LIVE:
                onLiveBtnClicked();
                break;
            case R.id.IDBTN_LOGS:
            // The logs layout is routed with the Logs button. onLogsBtnClicked does nothing
            // because this screen is already shown.
            case R.id.IDLAYOUT_LOGS:
                onLogsBtnClicked();
                break;
            case R.id.IDBTN_PLAYBACK:
                onPlaybackBtnClicked();
                break;
            case R.id.IDBTN_SETTINGS:
                onSettingsBtnClicked();
                break;
            default:
                break; 
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only the log list is handled. Clicks from any other adapter view are ignored.
        switch(parent.getId()) {
            case R.id.IDLIST_INFO:
                onEventLogsItemClicked(position);
                break;
            default:
                break;
        }
    }


    @Override
	protected boolean init() {  
        boolean ret = true;
		// Subclass setup runs only if the base init succeeds. ret is then reset to false, so init
		// fails unless the list adapter is built.
		ret = super.init();
        
		if(ret) {
            ret = false;
            addContentView(R.layout.main_logs,0,R.layout.footer_channel_list_overview);
            
            mActionBar.setTitle(getResources().getString(R.string.Logs));
            setViewsClickListener(FooterBtnIds);

            View tmpV = findViewById(R.id.IDBTN_LOGS);
            if (tmpV != null) {
                tmpV.setEnabled(false);
            }
            
            // The data source lookup, the listener and the receiver are set up only when the list
            // view exists. Otherwise init returns false and deinit has nothing of its own to
            // unregister.
            if(initEventLogsListAdapter()) {
                mDataSource = QNNVRDataService.sharedInstance().getDatasourceFromFileName((String) getIntent().getSerializableExtra("QNNVRDataSource"));
                
                showNoLogMsg(false);
                showLoadingProgress(false);
                
                QNNVRDataService.sharedInstance().registerLogCounterListener(this);
                // "LogUpdated" is the signal that a query has finished. UpdateUI handles it.
                LocalBroadcastManager.getInstance(this).registerReceiver(UpdateUI, new IntentFilter("LogUpdated"));
                ret = true;
            }
               
		}
		return ret;		
    }
    
    @Override
    protected void deinit() {
        //執行自己物件的deinit
        mEventLogsListAdapter = null;
        // Undoes the two registrations made at the end of init.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(UpdateUI);
        QNNVRDataService.sharedInstance().unregisterLogCounterListener(this);
    }
    
    /**
     * false only hides the message container. true also shows it and sets the no-log text.
     */
    private void showNoLogMsg(boolean show) {
    	final ViewGroup msgBack=(ViewGroup)findViewById(R.id.IDRELATIVE_INFO_MSG);
    	if( msgBack!=null ) {
    		msgBack.setVisibility( show?View.VISIBLE:View.GONE );
    		if( show==true ) {
    			final TextView msgTxt=(TextView)findViewById( R.id.IDTEXT_INFO_MSG);
    			if( msgTxt!= null ) {
    				msgTxt.setText(R.string.No_Log_Msg);    				
    			}
    		}
    	}
    }
    
    private void showLoadingProgress(boolean show) {
        View dataLoading=findViewById( R.id.IDRELATIVE_LOADING );
        if(dataLoading != null) {
            dataLoading.setVisibility(show?View.VISIBLE:View.GONE);
        }
    }
    
    /**
     * Builds a fresh adapter on every call, reads the service's log array at that moment and sets
     * the adapter on the list. This is how the list is refreshed after new data arrives. Any
     * exception is swallowed and the method returns false.
     */
    private boolean initEventLogsListAdapter() {
        boolean ret = false;
        try {
            ListView eventLogsListView = (ListView) findViewById(R.id.IDLIST_INFO);
            if (eventLogsListView != null) {
                
                eventLogsListView.setVisibility(View.VISIBLE);
                eventLogsListView.setOnItemClickListener(this);
                
                showNoLogMsg(false);
                
                mEventLogsListAdapter = new EventLogsListAdapter(this);
                // When the service has no array yet, the adapter stays empty and getCount returns
                // 0.
                if(QNNVRDataService.sharedInstance().getArrayLogEvents() != null)
                    mEventLogsListAdapter.SetLogArray(QNNVRDataService.sharedInstance().getArrayLogEvents());

                eventLogsListView.setAdapter(mEventLogsListAdapter);
                
                ret = true;
            }
            
        }catch(Exception e) {
        }
        return ret;
    }
    
    /**
     * Set when a query starts. It is cleared only by UpdateUI or updateListRunnable, so a query
     * that never broadcasts leaves resume and refresh blocked.
     */
    private boolean refreshing = false;
    
    private void onRefreshBtnClicked() {
    	if(refreshing==true)
    		return;
    	
    	// The list is hidden, still taking its space, while loading. initEventLogsListAdapter
    	// makes it visible again when results arrive.
    	final ListView eventLogsListView = (ListView) findViewById(R.id.IDLIST_INFO);
    	eventLogsListView.setVisibility(View.INVISIBLE );
        // The window is passed in seconds: 30 minutes gives 1800.
        QNNVRDataService.sharedInstance().starQueryNotifyAndLogs( mDataSource, mMins*60, false);
        showLoadingProgress( true );
        showNoLogMsg( false );
        
        refreshing = true;
    }
    
    /**
     * Builds the dialog labels from TimeStrIds in order, so a label's position is the `which`
     * value its click delivers.
     */
    private void onSearchBtnClicked() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.CustomAlertDialogStyle);
    	
    	String[] itemList=new String[ TimeStrIds.length];
    	for( int i=0; i<itemList.length; i++ ) {
    		itemList[i] = getResources().getString( TimeStrIds[i] );
    	}
    	
    	builder.setTitle( R.string.Search_Logs_Time )
    	.setItems( itemList, new DialogInterface.OnClickListener() {
    		@Override
			public void onClick(DialogInterface dialog, int which) {
				boolean update = false;
				// Example: picking the fourth item gives which=3, so mMins becomes 360 and the
				// query covers 21600 seconds.
				switch(which)
				{
				case 1:
					if( mMins!=60 ) {
						update=true;
						mMins = 60;
					}
					break;
					
				case 2:
					if( mMins!=120 ) {
						update=true;
						mMins = 120;
					}
					
					break;
				case 3:
					if( mMins!=360 ) {
						update=true;
						mMins = 360;
					}
					
					break;
				case 4:
					if( mMins!=720 ) {
						update=true;
						mMins = 720;
					}
			    	
					break;
				case 5:
					if( mMins!=1440 ) {
						update=true;
						mMins = 1440;
					}
			    	
					break;
			    	
				// Index 0, and any index not listed above, selects the 30-minute window.
				case 0:
			    default:
					if( mMins!=30 ) {
						update=true;
						mMins = 30;
					}
		        	break;
				}
				
				// Re-picking the current window changes nothing and starts no query. Unlike the
				// refresh path, the list stays visible while loading.
				if( update ) {
			        QNNVRDataService.sharedInstance().starQueryNotifyAndLogs( mDataSource, mMins*60, false);
			        showLoadingProgress( true );
			        showNoLogMsg( false );
			        
			        refreshing = true;
				}
			}
    	});
    	builder.show();
    }
    
    /**
     * Also used for the back button. The early return inside the try leaves this activity open and
     * skips finish.
     */
    private void onLiveBtnClicked() {
    	try {
    		Intent Intent = new Intent();
	    	
	    	if( mDataSource==null )
	    		return;
	    	
	        // The data source is passed by its saved file name, under the same key init reads.
	        Intent.putExtra("QNNVRDataSource", mDataSource.getSaveFileName());
	
	        Intent.setClass(Logs.this, ChannelListOverview.class);
	        startActivity(Intent);
	        
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
        // Runs after a successful start or after a caught exception, but not after the null return
        // above.
        finish();
    }
    
    private void onLogsBtnClicked() {
        
    }
    
    private void onPlaybackBtnClicked() {
    	try {
	    	Intent Intent = new Intent();
	    	if( mDataSource==null )
	    		return;
	        Intent.putExtra("QNNVRDataSource", mDataSource.getSaveFileName());
	
	        Intent.setClass(Logs.this, PlaybackSettings.class);
	        startActivity(Intent);
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
        finish();
    }
    
    private void onSettingsBtnClicked() {
        if( mDataSource==null )
            return;
        Intent Intent = new Intent();
        // Static flag on Settings, set before the launch.
        Settings.enableFooterBtn = true;
        Intent.putExtra("QNNVRDataSource", mDataSource.getSaveFileName());
        Intent.setClass(Logs.this, Settings.class);
        startActivity(Intent);
        
        finish();
    }
    
    /**
     * Opens playback for the tapped log if its channel allows it. Any exception is swallowed, so a
     * failure simply does nothing.
     */
    private void onEventLogsItemClicked(int position) {
        try {
            NVREventLogInfo nvrEventLogInfo = null;
            if(mEventLogsListAdapter != null) nvrEventLogInfo = mEventLogsListAdapter.getEventLogInfo(position);
            // The permission check uses the log's channel on its own NVR (the index is NVR-local).
            if(nvrEventLogInfo != null && nvrEventLogInfo.getNVR().getChannel(nvrEventLogInfo.getChannelIndex()) != null) {
                
               // Without playback permission, only a dialog is shown and its OK button just closes
               // it.
               if(!(nvrEventLogInfo.getNVR().getChannel(nvrEventLogInfo.getChannelIndex())).getPlaybackPermission()) {
                   AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.CustomAlertDialogStyle);
                   builder.setTitle( R.string.Playback );
                   builder.setMessage(R.string.NoPermissionToPlayback);
                   builder.setPositiveButton( getResources().getText( R.string.OK ),new DialogInterface.OnClickListener( ) {	   	
                       @Override
                       public void onClick(DialogInterface dialogInterface, int i) {
                       }
                   });
                   builder.show();
               } else {
                   // Error-level entries show their message as a long toast instead of opening
                   // playback.
                   if(Integer.valueOf(nvrEventLogInfo.getLevel()) == NVRHttpDef.EVENT_LOG_LEVEL_ERROR) {
                       Toast.makeText(this, nvrEventLogInfo.getMsg(), Toast.LENGTH_LONG).show();
                       return;
                   }
                    int chIdx = -1;
                    // The log's channel is looked up by equals() in the current data source. If it
                    // is not found, no playback is opened.
                    QNNVRChannelInformation ch = nvrEventLogInfo.getNVR().getChannel(nvrEventLogInfo.getChannelIndex());
                    // Converts the log's channel into its index within mDataSource, which is the
                    // index Playback receives. It can differ from the NVR-local index.
                    for(int i = 0; i < mDataSource.channelCount(); i++) {
                        if(mDataSource.getChannel(i) != null && mDataSource.getChannel(i).equals(ch)) {
                            chIdx = i;
                            break;
                        }                    
                    }
                    if(chIdx == -1) { Log.e(this.getClass().getName()+":", "Can't found channel in current DataSource"); return; }
                    
                    Intent intent = new Intent();
                    intent.putExtra("QNNVRDataSource", mDataSource.getSaveFileName());
                    intent.putExtra("PlaybackChannelIndex", chIdx);
                    intent.setClass(this, Playback.class);
    
                    // The window runs from 30 seconds before to 30 seconds after the event, parsed
                    // in the device's default time zone. Example: an event at epoch second
                    // 1,000,000 gives 999,970 to 1,000,030.
                    String dateString = nvrEventLogInfo.getDateTime();
                    long mStartTimeSeconds = 0;
                    long mEndTimeSeconds = 0;
                    try {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                        Date dateEventTime = sdf.parse(dateString);
                        mStartTimeSeconds = dateEventTime.getTime()/1000 - 30;
                        mEndTimeSeconds = dateEventTime.getTime()/1000 + 30;
                        
                    } catch(ParseException e) {
                        Log.e(this.getClass().getName()+":", "EventTime Error");
                    }  
                    // If parsing failed, both bounds stay 0. This is logged, and the intent is
                    // still sent with 0 values.
                    if(mStartTimeSeconds <=0 || mEndTimeSeconds <= 0) Log.e(this.getClass().getName()+":", "EventTime Error => " + nvrEventLogInfo.getDateTime());
                    intent.putExtra("PlaybackStartTime", mStartTimeSeconds);
                    intent.putExtra("PlaybackEndTime", mEndTimeSeconds);
                    intent.putExtra("PlaybackRecordingType", 0);
                    intent.putExtra("PlaybackRecordingSource", 0);
                    startActivity(intent);
               }
            }
        } catch(Exception e) {
            
        }
    }
    
    /**
     * Back goes to the channel list overview and finishes, the same as the Live button.
     */
    @Override
	public void onBackPressed() {
        onLiveBtnClicked();
        return;
    }
    
    /**
     * Same steps as UpdateUI, but without its try/catch.
     */
    private Runnable updateListRunnable = new Runnable() {
        @Override
        public void run() {  
            initEventLogsListAdapter();
            showLoadingProgress(false);
            showNoLogMsg( mEventLogsListAdapter==null || mEventLogsListAdapter.getCount() == 0 ? true : false);
            refreshing=false;
        }     
    };
    
    /**
     * Rebuilds the adapter from the service's latest array, hides the spinner and shows the empty
     * message when nothing came back. Clearing refreshing lets the next resume or refresh query
     * again.
     */
    private BroadcastReceiver UpdateUI = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	boolean showMsg=false;
            try	{
            	initEventLogsListAdapter();
                showLoadingProgress(false);
                showMsg=( mEventLogsListAdapter==null || mEventLogsListAdapter.getCount() == 0) ?true:false;
                showNoLogMsg( showMsg );
                refreshing=false;
            } catch(Exception e) {
            	
            }
        }
    };
    
    /**
     * A positive count rebuilds the list to pick up new logs, and 0 is ignored. The spinner and
     * the refreshing flag are left untouched.
     */
    @Override
	public void notifyLogCounterUpdate(int count) {
        if (count > 0) {
            this.initEventLogsListAdapter();
        }
    }
    
    /**
     * Holds the service's log array by reference. Every read and write of it is synchronized on
     * the adapter instance.
     */
    private class EventLogsListAdapter extends BaseAdapter {
        private LayoutInflater mInflater = null;
        private NVREventLogInfo mLogArray[] = null;
        
        public EventLogsListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }  
       
        /**
         * A null array is ignored, so the previous array stays in place.
         */
        public void SetLogArray(NVREventLogInfo[] inArray) {
        	synchronized(EventLogsListAdapter.this) {
	        	if( inArray != null ) {
	        		mLogArray = inArray;
	        	}
            }
        }
        /**
         * Returns null when there is no array or the position is past its end. A negative position
         * throws inside the try and also yields null.
         */
        public NVREventLogInfo getEventLogInfo(int position) {
        	try {
	        	synchronized(EventLogsListAdapter.this) {
		        	if(mLogArray != null && mLogArray.length>position) {
		        		return mLogArray[position];
		        	}
                }
        	} catch(Exception e) {

            }
        
        	return null;
        }
        
        @Override
        public int getCount() {
        	int count=0;
        	try {
	        	synchronized(EventLogsListAdapter.this) {
		        	if(mLogArray != null)
		        		count = mLogArray.length;
                }
        	} catch(Exception e) {

            }
        	return count;
        }

        @Override
		public Object getItem(int position) {
            // Returns the position itself, not the log. Callers that need the entry use
            // getEventLogInfo.
            return position;
        }

        @Override
		public long getItemId(int position) {
            return position;
        }

        @Override
		public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused. resetConvertView then overwrites their fields for the new
            // position.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.log_info, parent, false);
            }
            this.resetConvertView(position, convertView);
            return convertView;
        }
        
        /**
         * If no log exists at the position, the view is returned without changes.
         */
        public void resetConvertView(int position, View convertView) {
            if(convertView != null) {
                NVREventLogInfo nvrEventLogInfo = null;
                try {
	            	synchronized(EventLogsListAdapter.this) {
			        	if(mLogArray != null && mLogArray.length>position) {
				            nvrEventLogInfo = mLogArray[position];
			        	}
	                }
	        	} catch(Exception e) {
	
	            }
	        	try {
	                if(nvrEventLogInfo != null) {
		                TextView tmpT = null;
		                tmpT = (TextView) convertView.findViewById(R.id.IDTEXT_SERVER_NAME);
		                if(tmpT != null) tmpT.setText(nvrEventLogInfo.getNVR().getNVRName());
		                tmpT = (TextView) convertView.findViewById(R.id.IDTEXT_LOG_INFO);
		                if(tmpT != null) tmpT.setText(nvrEventLogInfo == null ? getResources().getString(R.string.Loading) : nvrEventLogInfo.getMsg());
		                tmpT = (TextView) convertView.findViewById(R.id.IDTEXT_LOG_TIME);
		                if(tmpT != null) tmpT.setText(nvrEventLogInfo == null ? null : nvrEventLogInfo.getDateTime());
		                
		                ImageView iconView = (ImageView) convertView.findViewById(R.id.LogimageView);
		                tmpT = (TextView) convertView.findViewById(R.id.IDTEXT_LOG_TYPE);
		                if(tmpT != null) {
		                    // The warning icon is the default. Error keeps it with the Error
		                    // label, and Information switches to the info icon. An unknown level
		                    // keeps the warning icon and leaves the previous label text.
		                    int strId = 0, iconId = R.drawable.btn_list_warning;
		                    switch(Integer.valueOf(nvrEventLogInfo.getLevel())) {
		                        case NVRHttpDef.EVENT_LOG_LEVEL_ERROR:
		                            strId = R.string.Error;
		                            break;
		                        case NVRHttpDef.EVENT_LOG_LEVEL_WARNING:
		                            strId = R.string.Warning;
		                            break;
		                        case NVRHttpDef.EVENT_LOG_LEVEL_INFORMATION:
		                            strId = R.string.Information;
		                            iconId = R.drawable.btn_list_info;
		                            break;
		                        default:
		                            break;
		                    }
		                    if(strId != 0) tmpT.setText(getResources().getString(strId));
		                    if(iconView != null) iconView.setImageResource(iconId);
		                }
	                }
                } catch(Exception e) {
	
	            }
            }  
        }
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds the refresh and search actions handled in onOptionsItemSelected.
		getMenuInflater().inflate(R.menu.menu_logs, menu);
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
	    switch (item.getItemId()) {
	    // Subject to the refreshing guard, so it does nothing while a query is pending.
	    case R.id.action_refresh:
	    	onRefreshBtnClicked();
	        break;
	    case R.id.action_search:
	    	// Opens the window picker, which starts its own query when the window changes.
	    	onSearchBtnClicked();
	        break;
	        
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	    
	    // Handled items still return whatever the base class returns.
	    return super.onOptionsItemSelected(item);
	}
}
