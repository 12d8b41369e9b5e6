package com.ZENDAVEL.NVR.VMobile.Activity;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.SwitchCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ZENDAVEL.Common.Function.BmpFunc;
import com.ZENDAVEL.Common.Function.CommFunc;
import com.ZENDAVEL.Common.View.LiveViewPager;
import com.ZENDAVEL.Common.View.QVideoSurfaceView;
import com.ZENDAVEL.NVR.APPLICATION.MainGLSurfaceView;
import com.ZENDAVEL.NVR.APPLICATION.fisheyesRenderer;
import com.ZENDAVEL.NVR.VMobile.DataService.GetChannelPTZCapabilityTask;
import com.ZENDAVEL.NVR.VMobile.DataService.GetChannelPTZPresetTableTask;
import com.ZENDAVEL.NVR.VMobile.DataService.GetChannelStatusTask;
import com.ZENDAVEL.NVR.VMobile.DataService.GetQLiveChannelViewTask;
import com.ZENDAVEL.NVR.VMobile.DataService.GetSingleViewStreamTask;
import com.ZENDAVEL.NVR.VMobile.DataService.GetStreamInfoTask;
import com.ZENDAVEL.NVR.VMobile.DataService.PTZControlTask;
import com.ZENDAVEL.NVR.VMobile.DataService.PTZPresetControlTask;
import com.ZENDAVEL.NVR.VMobile.DataService.QNNVRChannelInformation;
import com.ZENDAVEL.NVR.VMobile.DataService.QNNVRDataService;
import com.ZENDAVEL.NVR.VMobile.DataService.QNNVRDataSource;
import com.ZENDAVEL.NVR.VMobile.DataService.QNNVRInformation;
import com.ZENDAVEL.NVR.VMobile.DataService.QNNVRProfile;
import com.ZENDAVEL.NVR.VMobile.DataService.QNNVRStreamInformation;
import com.ZENDAVEL.NVR.VMobile.DataService.ViewTag;
import com.ZENDAVEL.NVR.VMobile.R;
import com.ZENDAVEL.VMobile.Data.NVRHttpDef;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Activity that is also the callback target for every background task it starts: channel status,
 * PTZ capability, single-view streams and multi-view QLive streams all report back into this
 * instance. Callbacks arrive on whatever thread the task uses, so the methods that touch views
 * hold mLocker and the task list is only changed while holding its own monitor.
 */
public class LiveView extends BaseActivity
        implements View.OnTouchListener, GetChannelStatusTask.ChannelStatusInterface
        , GetSingleViewStreamTask.GetSingleViewStreamInterface,
        ViewPager.OnPageChangeListener
        , GetChannelPTZCapabilityTask.GetChannelPTZCapabilityInterface
        , GetQLiveChannelViewTask.GetQLiveInterface
        , QNNVRDataService.LogCounterListener
        , KeyEvent.Callback
{
    /**
     * Shared by every LiveView instance; runs one-off requests such as status, PTZ capability,
     * presets and stream info. A cached pool creates threads on demand, so these short tasks never
     * wait behind the long-running stream tasks.
     */
    private  static ExecutorService FULL_TASK_EXECUTOR=Executors.newCachedThreadPool();
    /**
     * Fixed pool of ten threads with an unbounded queue for the long-running stream tasks. A
     * nine-channel page needs nine threads; a task submitted while all ten threads are busy waits
     * in the queue instead of being rejected.
     */
    private  static ExecutorService STREAM_THREAD_POOL=new ThreadPoolExecutor(10,10,0l, TimeUnit.MILLISECONDS,new LinkedBlockingQueue<Runnable>());
    /**
     * Placeholder frame decoded once in init and kept in a static field so later instances reuse
     * it; the other three static bitmaps below are built lazily by merging an overlay onto this
     * one.
     */
    private static Bitmap bitmapDefault=null;
    private static Bitmap bitmapNoSetting=null;
    /**
     * Built on first use by changeChannelFrame for channels without monitor permission, then
     * reused for every such slot.
     */
    private static Bitmap bitmapDeny=null;
    /**
     * Built on first use by setFailImage when a single-view stream ends with a non-200 response.
     */
    private static Bitmap bitmapFail=null;
    private static final String TAG = "LiveView";
    public static final String FOCUS_LIST_CHANNEL_INDEX = "FocusListChannelIndex";
    public static final String FOCUS_LIST_CHANNEL_VIEWMODE = "FocusListChannelViewmode";
    // STATUS BUTTON
    private static final int[] StatusBtnIds =
            {
                    R.id.IDIMAGE_STATUS_SCHEDULE,
                    R.id.IDIMAGE_STATUS_MANUAL,
                    R.id.IDIMAGE_STATUS_ALARM_1,
                    R.id.IDIMAGE_STATUS_ALARM_2,
                    R.id.IDIMAGE_STATUS_ALARM_3,
                    R.id.IDIMAGE_STATUS_MOTION,
                    R.id.IDIMAGE_STATUS_ALARM_RECORDING,
                    R.id.IDIMAGE_STATUS_PTZ,
                    R.id.IDIMAGE_STATUS_CONTINUOUS_PTZ,
                    R.id.IDIMAGE_STATUS_INAUDIO,
            };

    /**
     * Order matters only for iteration; onPTZToggleBtnClicked decides each button's visibility by
     * id, not by position.
     */
    private static final int[] PTZBtnIds =
            {
                    R.id.IDBTN_FOCUS_NEAR,
                    R.id.IDBTN_FOCUS_FAR,
                    R.id.IDBTN_ZOOM_IN,
                    R.id.IDBTN_ZOOM_OUT,
                    R.id.IDBTN_PTZ_LEFT,
                    R.id.IDBTN_PTZ_RIGHT,
                    R.id.IDBTN_PTZ_UP,
                    R.id.IDBTN_PTZ_DOWN,
            };

    /**
     * Slot i of a page is ViewIds[i]; ViewTag.getIndex() of a channel indexes into this array, and
     * getChannelCountOnOneFrame decides how many leading entries are used for the current mode.
     */
    private static final int[] ViewIds =
            {
                    R.id.IDRELATIVE_CHANNEL_1,
                    R.id.IDRELATIVE_CHANNEL_2,
                    R.id.IDRELATIVE_CHANNEL_3,
                    R.id.IDRELATIVE_CHANNEL_4,
                    R.id.IDRELATIVE_CHANNEL_5,
                    R.id.IDRELATIVE_CHANNEL_6,
                    R.id.IDRELATIVE_CHANNEL_7,
                    R.id.IDRELATIVE_CHANNEL_8,
                    R.id.IDRELATIVE_CHANNEL_9,
            };

    /**
     * Buttons inside the popup menu dialog; UpdateMoreMenu walks this list to attach listeners and
     * set enabled state, and onMoreMenuItemClick dispatches on the same ids.
     */
    private static final int[] MoreMenuIds =
            {
                    R.id.action_pause,
                    R.id.action_snapshot,
                    R.id.action_viewmode,
                    R.id.action_PTZ,
                    R.id.action_preset,
                    R.id.action_video_compression,
                    R.id.action_share,
                    R.id.action_fullscreen
            };

    /**
     * Footer buttons wired to onClick through setViewsClickListener in init.
     */
    private static final int[] FooterBtnIds =
            {
                    R.id.IDBTN_LOGS,
                    R.id.IDBTN_PLAYBACK,
                    R.id.IDBTN_SETTINGS
            };


    public static final int FRAME_CONTAINNER_PADDING = 8;
    public static final int CHANNEL_PADDING = 2;
    /**
     * The view mode constants are indexes, not channel counts; getChannelCountOnOneFrame maps
     * them, for example VIEW_MODE_CHANNEL_SIX (4) to 6 slots per page.
     */
    private static final int VIEW_MODE_CHANNEL_ONE = 0;
    private static final int VIEW_MODE_CHANNEL_TWO = 1;
    private static final int VIEW_MODE_CHANNEL_THREE = 2;
    private static final int VIEW_MODE_CHANNEL_FOUR = 3;
    private static final int VIEW_MODE_CHANNEL_SIX = 4;
    private static final int VIEW_MODE_CHANNEL_EIGHT = 5;
    private static final int VIEW_MODE_CHANNEL_NINE = 6;
    /**
     * Upper bound for changeViewMode's range check; valid modes are 0 through 6.
     */
    private static final int VIEW_MODE_COUNT = 7;
    /**
     * Static, so the mode survives across instances of this activity, but init overwrites it with
     * the value saved in the data source whenever a new instance loads its data source.
     */
    private static int mViewMode = VIEW_MODE_CHANNEL_ONE;
    /**
     * Streaming priority used on multi-channel pages: 0, 1 or anything else selects a column of
     * the stream-id table in RestartGetStreamTask and notifyQLiveStreamEnd. It is also the row
     * index of the priority dialog in onStreamSelectBtnClicked.
     */
    private static int mStreamMode = 0;
    private LiveViewPager mViewPager = null;
    private LiveViewPagerAdapter mLiveViewPagerAdapter = null;
    /**
     * The channel shown in single view. onPageSelected replaces it with the channel at the
     * selected page when the mode is VIEW_MODE_CHANNEL_ONE, since each page then holds exactly one
     * channel.
     */
    private QNNVRChannelInformation mChannel;
    private QNNVRDataSource mDataSource;
    /**
     * True while the stream selection dialog is open; sequentialRunnable checks it so the carousel
     * does not change page under the dialog.
     */
    private boolean bShowSelectStream = false;
    /**
     * Handler on the main thread that runs sequentialRunnable for the carousel.
     */
    private Handler mHandler = new Handler();
    /**
     * Last non-zero container size seen by changeChannelFrame, used when a container has not been
     * laid out yet and reports a width or height of 0.
     */
    private float qliveImageWidth = 0;
    private float qliveImageHeight = 0;
    /**
     * Whether the PTZ direction buttons are shown; flipped on each press of the PTZ menu item
     * unless the view is paused.
     */
    private boolean mPTZCtrlsEnabled = false;
    /**
     * Carousel state: when true, sequentialRunnable advances one page at each configured interval.
     */
    private boolean mSequentialMode = false;
    /**
     * Carousel state saved by onPause and restored by onResume, since onPause turns the carousel
     * off.
     */
    private boolean mLastSequentialMode = false;
    /**
     * Pause flag toggled by the pause button; frame callbacks drop frames and PTZ commands are
     * ignored while it is set, but stream tasks keep running.
     */
    private boolean isPaused = false;
    /**
     * Set by onPause after cancelling streams so onResume knows it must start them again.
     */
    private boolean mStreamsStopped = false;
    /**
     * Index of the page on screen. In single view this is also the channel index; in multi view
     * the page's first channel is currentPage times the slots per page.
     */
    private int currentPage = 0;
    private AlertDialog mPopMenuDialog;
    /**
     * Every stream task started for the current page. Guarded by synchronizing on the list itself,
     * because notifyQLiveStreamEnd removes and adds entries from task callbacks.
     */
    private ArrayList<AsyncTask<Void, Void, Void>> listLiveStreamTask = new ArrayList<AsyncTask<Void, Void, Void>>();

    /**
     * True while the fisheye OpenGL view is attached; onFisheyesAction flips it and onBackPressed
     * uses it to tear the view down.
     */
    private boolean isFirstEnableFisheyesMode=false;
    private  MainGLSurfaceView mGLSurfaceView = null ;
    LinearLayout llSurfaceContainer = null;
    private fisheyesRenderer renderer;
    /**
     * GLSurfaceView accepts a renderer only once, so after the first startFisheyes this flag makes
     * later calls resume the existing surface instead.
     */
    private boolean isSetRender = false;
    private ImageButton mBtnScreenPlay;
    private ImageButton mBtnShowBar;

    /**
     * Receives the local "SaveSnapshot" broadcast registered in init and saves the single-view
     * snapshot to storage.
     */
    private BroadcastReceiver saveSnapshot = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("Quentin", "Got 'SaveSnapshot' message");
            LiveView.this.saveSnapshot();
        }
    };

    /**
     * Receives the local "ShareSnapshot" broadcast registered in init and starts the share flow.
     */
    private BroadcastReceiver shareSnapshot = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("Quentin", "Got 'ShareSnapshot' message");
            LiveView.this.shareSnapshot();
        }
    };


    /**
     * Returns the stream id played in single view. A single-server source keeps it on the channel;
     * otherwise the source is cast to QNNVRProfile, which stores it per channel position, read
     * here at currentPage because in single view the page index equals the channel index. Any
     * exception, such as a failed cast, yields 0.
     */
    private int getSingleChannelPlayedSteamId()
    {
        int nStreamID= 0;
        try
        {
            if (mDataSource.isSingleServer())
            {
                nStreamID = mChannel.getPlayedSteamId();
            }
            else
            {
                QNNVRProfile pro=(QNNVRProfile) mDataSource;
                nStreamID= pro.getChannelStream(currentPage);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return nStreamID;
    }
    /**
     * Stores the stream id chosen in the single-view stream dialog, on the channel for a single
     * server or in the profile at position currentPage otherwise. Exceptions are printed and
     * swallowed, so a failed store leaves the old id in place.
     */
    private void setSingleChannelPlayedSteamId(int streamID)
    {
        try {
            if (mDataSource.isSingleServer())
            {

                mChannel.setStreamId(streamID);
            }
            else
            {
                QNNVRProfile pro=(QNNVRProfile) mDataSource;
                pro.setChannelStream(currentPage, streamID);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Stops every stream task and starts new ones for the channels on the current page. Called on
     * page change, stream choice, memory pressure, resume, and after image-too-big or decode
     * errors.
     */
    private void RestartGetStreamTask() {
        // The whole cancel-and-rebuild runs under the list's monitor so notifyQLiveStreamEnd
        // cannot add a restarted task between the clear and the new starts.
        synchronized (listLiveStreamTask) {

            for(AsyncTask<Void, Void, Void> task:listLiveStreamTask)
            {
                if (!task.isCancelled()) {
                    task.cancel(true);
                }
            }
            listLiveStreamTask.clear();

            // Picks the stream id for multi-channel QLive tasks from the stream mode and slots per
            // page. Mode 0: 2 slots give 2, 3 or 4 slots give 1, others 0. Mode 1: 2 to 4 slots
            // give 2, others 1. Any other mode: 2 slots give 1, others 0. For example mode 1 on a
            // six-slot page gives 1; notifyQLiveStreamEnd repeats this table, so both must change
            // together.
            int nChannelCount=getChannelCountOnOneFrame(mViewMode);
            int nStreamid;
            if (mStreamMode==0)
            {
                if (nChannelCount==2)
                {
                    nStreamid=2;
                }
                else if (nChannelCount>=3 && nChannelCount<=4)
                {
                    nStreamid=1;
                }
                else
                {
                    nStreamid=0;
                }
            }
            else if (mStreamMode==1)
            {
                if (nChannelCount>=2 && nChannelCount<=4)
                {
                    nStreamid=2;
                }
                else
                {
                    nStreamid=1;
                }
            }
            else
            {
                if (nChannelCount==2)
                {
                    nStreamid=1;
                }
                else
                {
                    nStreamid=0;
                }
            }

            // Covers channel indexes currentPage*n up to but not including currentPage*n+n. With
            // 10 channels, 4 per page and currentPage 2, i runs 8 to 11; the null check skips
            // positions for which getChannel returns null.
            for (int i=currentPage*nChannelCount;i<currentPage*nChannelCount+nChannelCount;i++)
            {
                QNNVRChannelInformation ch=mDataSource.getChannel(i);
                // Channels without monitor permission, not yet set up, or unsupported get no task;
                // changeChannelFrame shows a still image for them instead.
                if (ch!=null && ch.getMonitorPermission() && ch.isSettingable() && ch.isSupported())
                {
                    // Single view uses the full single-channel stream unless the played stream id
                    // is negative; the low-bandwidth entry of the stream dialog stores -1, which
                    // sends single view through the QLive branch below instead.
                    if (mViewMode == VIEW_MODE_CHANNEL_ONE && getSingleChannelPlayedSteamId() >= 0) {
                        GetSingleViewStreamTask getSingleViewLiveStreamTask = new GetSingleViewStreamTask(this, ch, VMobileAppSettings.isEnableAudio() && ch.getAudioPermission(), VMobileAppSettings.isEnableVideoLimitation(), this);
                        listLiveStreamTask.add(getSingleViewLiveStreamTask);
                        getSingleViewLiveStreamTask.executeOnExecutor(STREAM_THREAD_POOL);
                    }
                    else   {
                        // QLive task for channel index i at the stream id chosen above; frames
                        // come back through notifyGetQLiveFrame and its end through
                        // notifyQLiveStreamEnd.
                        GetQLiveChannelViewTask task = new GetQLiveChannelViewTask(this, mDataSource, i, 0, nStreamid,this);
                        task.executeOnExecutor(STREAM_THREAD_POOL);
                        listLiveStreamTask.add(task);

                    }
                }
            }
        }
    }

    /**
     * Only TRIM_MEMORY_RUNNING_CRITICAL is handled: the current streams are cancelled and started
     * again, so anything the old tasks held can be released. Other levels are just logged.
     */
    @Override
    public void onTrimMemory(int level) {
        Log.v(TAG, "onTrimMemory() with level=" + level);

        if (level == TRIM_MEMORY_RUNNING_CRITICAL) {
            RestartGetStreamTask();
        }
    }

    @Override
    public void onLowMemory() {
        Log.v(TAG, "onLowMemory()");
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Restores the carousel state that onPause saved and turned off; setSequentialMode
        // schedules the first page change only if there is more than one page.
        setSequentialMode(mLastSequentialMode);
        // Streams stopped in onPause start again here. The first start comes from init through
        // changeViewMode.
        if (mStreamsStopped) {
            mStreamsStopped = false;
            RestartGetStreamTask();
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The carousel must be stopped while the activity is hidden, so its state is saved first
        // for onResume to restore.
        mLastSequentialMode = mSequentialMode;
        setSequentialMode(false);
        // Cancels only unfinished tasks, then empties the list; this lock is the one
        // notifyQLiveStreamEnd takes, so no task is restarted halfway through.
        synchronized (listLiveStreamTask) {

            for(AsyncTask<Void, Void, Void> task:listLiveStreamTask)
            {
                // Only tasks that are still running are cancelled. Clearing the list afterwards
                // lets onResume start fresh ones.
                if (!task.isCancelled() && task.getStatus() != AsyncTask.Status.FINISHED) {
                    task.cancel(true);
                }
            }
            listLiveStreamTask.clear();
            // Set inside the lock so onResume sees it together with the emptied list and starts a
            // fresh set of streams.
            mStreamsStopped = true;
        }

    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    /**
     * Persists the data source, including the live-view state recorded through
     * setLiveViewMonitorState, and detaches the pager listener so no page callbacks reach a
     * destroyed activity. Failures are printed and ignored so super.onDestroy always runs.
     */
    @Override
    protected void onDestroy()
    {
        try
        {
            mDataSource.saveSelf();
            if (mViewPager != null) {
                mViewPager.clearOnPageChangeListeners();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Click handler for footer buttons, screen controls and PTZ buttons. PTZ buttons only reach
     * here for channels without continuous PTZ, because onPTZToggleBtnClicked gives continuous
     * channels a touch listener instead.
     */
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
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
            case R.id.IDBTN_SNAPSHOT:
                onSnapshotBtnClicked();
                break;
            case R.id.IDBTN_SCREEN_PLAY:
                onPauseBtnClicked();
                break;

            // Shown only in full screen by SetFullScreen; tapping it leaves full screen.
            case R.id.IDBTN_SHOW_BAR:
                SetFullScreen(false);
                break;

            case R.id.IDBTN_FOCUS_FAR:
            case R.id.IDBTN_FOCUS_NEAR:
            case R.id.IDBTN_ZOOM_OUT:
            case R.id.IDBTN_ZOOM_IN:
            case R.id.IDBTN_PTZ_LEFT:
            case R.id.IDBTN_PTZ_RIGHT:
            case R.id.IDBTN_PTZ_UP:
            case R.id.IDBTN_PTZ_DOWN:
                // A click sends a one-shot PTZ command; bStart is true, which only matters for
                // continuous channels, and those use onTouch instead.
                onPTZCtrlsBtnClicked(v.getId(), true);
                break;

        }
    }

    /**
     * Builds the screen once the base class init succeeds. Returns false if the base init fails or
     * any step throws; the do/while(false) lets each failure break to the single return.
     */
    @Override
    protected boolean init()
    {
        boolean bRet = false;
        do
        {
            if (!super.init())
            {
                break;
            }
            try
            {
                // The static placeholder is decoded only once per process; changeChannelFrame and
                // the merged overlay bitmaps all depend on it, so it must exist before any page is
                // laid out.
                if (bitmapDefault == null)
                {
                    bitmapDefault = BitmapFactory.decodeResource(getResources(), R.drawable.default_channel);
                }
                addContentView(R.layout.main_live_view, 0,R.layout.footer_channel_list_overview);
                mActionBar.setTitle(getResources().getString(R.string.Live));
                setViewsClickListener(FooterBtnIds);
                // The intent carries the data source's save-file name; the saved view mode and
                // stream mode are restored from it, overwriting the static values left by any
                // earlier instance.
                if (mDataSource == null)
                {
                    mDataSource = QNNVRDataService.sharedInstance().getDatasourceFromFileName((String) getIntent().getSerializableExtra("QNNVRDataSource"));
                    mViewMode=mDataSource.getLiveViewMonitorStateSaver().viewmode;
                    mStreamMode=mDataSource.getLiveViewMonitorStateSaver().streammode;
                }
                if (mChannel == null)
                {
                    // The channel arrives as a decimal string index. A missing or non-numeric
                    // value is logged and leaves mChannel null, and later calls such as the status
                    // task below would then fail and make init return false.
                    String stringChIdx = (String) getIntent().getSerializableExtra("QNNVRChannelInformation");
                    try
                    {
                        mChannel = mDataSource.getChannel(Integer.parseInt(stringChIdx));
                    } catch (Exception e) {
                        Log.e("Exception (" + getClass().getName() + "):", "Error");
                    }
                    if (mChannel == null)
                    {
                        Log.e(getClass().getName() + ":", "Can't found channel in current DataSource");
                    }
                }

                // Finds the launch channel's position to choose the starting page, for example
                // channel index 5 with four slots per page lands on page 1; the loop that follows
                // then assigns every channel's tag, including this one's.
                for (int i=0;i<mDataSource.channelCount();i++)
                {
                    QNNVRChannelInformation ch = mDataSource.getChannel(i);
                    if (ch.equals(mChannel))
                    {
                        currentPage=i / getChannelCountOnOneFrame(mViewMode);
                        mChannel.setViewTag(new ViewTag(currentPage / getChannelCountOnOneFrame(mViewMode),
                                currentPage % getChannelCountOnOneFrame(mViewMode)));
                        break;
                    }
                }
                // Each channel's ViewTag is (page, slot): with four per page, channel 6 gets page
                // 1, slot 2. Frame callbacks use this tag to find where to draw.
                for (int i=0;i<mDataSource.channelCount();i++)
                {
                    QNNVRChannelInformation ch = mDataSource.getChannel(i);
                    ch.setViewTag(new ViewTag(i / getChannelCountOnOneFrame(mViewMode),
                            i % getChannelCountOnOneFrame(mViewMode)));
                }

                // The adapter creates one fragment per page; each fragment tags its container with
                // its page number so findViewWithTag(page) can locate it later.
                mViewPager = (LiveViewPager) this.findViewById(R.id.pagerLiveView);
                mLiveViewPagerAdapter = new LiveViewPagerAdapter(getSupportFragmentManager());
                mViewPager.setAdapter(mLiveViewPagerAdapter);
                mViewPager.addOnPageChangeListener(this);
                // Starts cleared so the wrap-around check in onPageScrollStateChanged treats the
                // first idle state as not settled.
                mViewPager.isPagerScrolled=false;

                mViewPager.setCurrentItem(currentPage);
                mBtnScreenPlay = (ImageButton)findViewById(R.id.IDBTN_SCREEN_PLAY);
                mBtnScreenPlay.setOnClickListener(this);
                mBtnShowBar=(ImageButton)findViewById(R.id.IDBTN_SHOW_BAR);
                mBtnShowBar.setOnClickListener(this);



                // Get channel status on a server.
                GetChannelStatusTask task = new GetChannelStatusTask(mChannel.getNVR(), this);
                // Fetches record, event and PTZ state of the recorder; the result comes back
                // through updateChannelStatus.
                task.executeOnExecutor(FULL_TASK_EXECUTOR);

                View liveView = findViewById(R.id.IDBTN_LIVE);
                if (liveView != null) {
                    liveView.setEnabled(false);
                }


                // Log count updates arrive through notifyLogCounterUpdate; deinit unregisters this
                // listener.
                QNNVRDataService.sharedInstance().registerLogCounterListener(this);

                // The receivers are unregistered in deinit; they only respond to local broadcasts
                // within this app.
                LocalBroadcastManager.getInstance(this).registerReceiver(saveSnapshot, new IntentFilter("SaveSnapshot")); // Register the intent.
                LocalBroadcastManager.getInstance(this).registerReceiver(shareSnapshot, new IntentFilter("ShareSnapshot")); // Register the intent.

                // Lays out the restored mode, sets view tags and finishes in onPageSelected, which
                // starts the first streams; onResume only restarts streams after a pause.
                changeViewMode(mViewMode);

                // Get PTZ capability of channels.
                if (mViewMode == VIEW_MODE_CHANNEL_ONE && mChannel.getPTZAuthentication())
                {
                    GetChannelPTZCapabilityTask getChannelPTZCapabilityTask = new GetChannelPTZCapabilityTask(mChannel, this);
                    getChannelPTZCapabilityTask.executeOnExecutor(FULL_TASK_EXECUTOR);
                }

                //get stream info
                if (mDataSource.isSingleServer())
                {
                    // Stream info is fetched per recorder: once for a single-server source, or
                    // once for each recorder in a multi-server set. The single-view stream list in
                    // onStreamSelectBtnClicked reads the results from the channel.
                    GetStreamInfoTask getStreamInfoTask = new GetStreamInfoTask((QNNVRInformation) mDataSource, null);
                    getStreamInfoTask.executeOnExecutor(FULL_TASK_EXECUTOR);
                }
                else
                {
                    for (QNNVRInformation nvr:mDataSource.getNVRSet())
                    {
                        GetStreamInfoTask getStreamInfoTask = new GetStreamInfoTask(nvr, null);
                        getStreamInfoTask.executeOnExecutor(FULL_TASK_EXECUTOR);
                    }
                }

                //log counter
                TextView tvLogCount = (TextView)findViewById(R.id.IDTEXT_LOGS_COUNT);
                // The badge starts from the current count and is hidden when there are no logs;
                // later changes come through notifyLogCounterUpdate.
                tvLogCount.setVisibility(QNNVRDataService.sharedInstance().getLogCount()>0?View.VISIBLE:View.INVISIBLE);
                tvLogCount.setText(""+QNNVRDataService.sharedInstance().getLogCount());

                bRet = true;
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        } while (false);

        return bRet;
    }


    /**
     * True when focus is on one of the four footer buttons, so the left and right keys move focus
     * along the footer instead of changing page.
     */
    private boolean isFocusOnFooter() {
            if (getCurrentFocus() != null) {
                View view = getCurrentFocus();
                if(view.getId() == R.id.IDBTN_LIVE || view.getId() == R.id.IDBTN_LOGS || view.getId() == R.id.IDBTN_PLAYBACK || view.getId() == R.id.IDBTN_SETTINGS)
                    return true;
            }
        return false;
        }

    /**
     * A rotation or size change closes the popup menu, since its position was set for the old
     * window, and re-lays out the current page for the new shape.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mPopMenuDialog != null) {
            mPopMenuDialog.dismiss();
            mPopMenuDialog = null;
        }

        View Container = mViewPager.findViewWithTag(currentPage);
        changeChannelFrame(Container);

    }

    /**
     * Remote and keyboard handling. totalPages is the ceiling of channels over slots per page: 10
     * channels at 4 per page gives 2 + 1 = 3 pages.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        boolean bRet = true;
        int totalPages = mDataSource.channelCount() / getChannelCountOnOneFrame(mViewMode) +
                (mDataSource.channelCount() % getChannelCountOnOneFrame(mViewMode) == 0 ? 0 : 1);
        Log.i("Liveview", "key pressed : " + keyCode);
        switch (keyCode)
        {
            // Opens the popup menu and reports the key as handled without passing it to the
            // superclass.
            case KeyEvent.KEYCODE_MENU:
                ShowMoreMenu();
                break;
            // Toggles pause and still lets the superclass see the key.
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                onPauseBtnClicked();
                bRet = super.onKeyUp(keyCode, event);
                break;
            // Left wraps: from page 0 it goes to the last page, for example page 2 of 3; from any
            // other page it goes one page back.
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (isFocusOnFooter()) {
                    bRet = super.onKeyUp(keyCode,event);
                } else {
                    if (currentPage!=0) {
                        onPageSelected((currentPage - 1) % totalPages);
                    } else {
                        onPageSelected(totalPages - 1);
                    }
                }
                break;
            // Right wraps with modulo: with 3 pages, page 2 goes to 0.
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (isFocusOnFooter()) {
                    bRet = super.onKeyUp(keyCode,event);
                } else {
                    onPageSelected((currentPage + 1) % totalPages);
                }
                break;
            default:
                bRet = super.onKeyUp(keyCode,event);
                break;
        }
        return bRet;
    }


    public int getViewMode()
    {
        return mViewMode;
    }
    /**
     * Paging is allowed only at scale exactly 1.0, so a swipe on a zoomed image does not change
     * the page.
     */
    public void UpdateScaleFactor(float scale)
    {
        mViewPager.setPagingEnabled(scale==1.f);
    }
    /**
     * Maps a view mode index to slots per page; an unknown mode falls back to 1.
     */
    private int getChannelCountOnOneFrame(int viewMode)
    {
        int channel_per_frame = 1;
        switch (viewMode)
        {
            case VIEW_MODE_CHANNEL_ONE:
                channel_per_frame = 1;
                break;
            case VIEW_MODE_CHANNEL_TWO:
                channel_per_frame = 2;
                break;
            case VIEW_MODE_CHANNEL_THREE:
                channel_per_frame = 3;
                break;
            case VIEW_MODE_CHANNEL_FOUR:
                channel_per_frame = 4;
                break;
            case VIEW_MODE_CHANNEL_SIX:
                channel_per_frame = 6;
                break;
            case VIEW_MODE_CHANNEL_EIGHT:
                channel_per_frame = 8;
                break;

            case VIEW_MODE_CHANNEL_NINE:
                channel_per_frame = 9;
                break;
        }
        return channel_per_frame;
    }
    /**
     * Switches the page layout. Out-of-range modes are rejected with false. When the mode really
     * changes, the pages are rebuilt and the view jumps to page 0; when it is unchanged, as on the
     * call from init, the current page is kept.
     */
    private boolean changeViewMode(int viewMode)
    {
        boolean bRet=false;
        do
        {
            if (viewMode<0 || viewMode>=VIEW_MODE_COUNT)
            {
                break;
            }

            if (mViewMode!=viewMode)
            {
                mViewMode = viewMode;
                // reload rebuilds one fragment per page for the new slots-per-page count before
                // the page index is reset.
                mLiveViewPagerAdapter.reload();
                currentPage=0;
                mViewPager.setCurrentItem(currentPage);
            }

            // Every tag must be recomputed for the new slot count, or frames would be drawn into
            // the wrong page or slot.
            int count = getChannelCountOnOneFrame(mViewMode);
            for (int i=0;i<mDataSource.channelCount();i++)
            {
                QNNVRChannelInformation ch = mDataSource.getChannel(i);
                ch.setViewTag(new ViewTag(i / count, i % count));
            }
            // The container can be null when the page's fragment view is not created yet; its
            // fragment then lays itself out in onCreateView.
            View Container = mViewPager.findViewWithTag(currentPage);

            if (Container != null)
            {

                // Shows the used slots; changeChannelFrame then hides the slots beyond the count
                // with GONE.
                for (int i=0;i<ViewIds.length;i++)
                {
                    Container.findViewById(ViewIds[i]).setVisibility(i < count ?View.VISIBLE:View.INVISIBLE);
                }
                changeChannelFrame(Container);
            }

            // Records the mode, page, carousel state and stream mode in the data source; onDestroy
            // saves it with saveSelf.
            mDataSource.setLiveViewMonitorState(mViewMode,currentPage,mSequentialMode,mStreamMode);
            bRet = true;
            // Always re-selects the page, which updates the title, toolbars and restarts streams
            // for the new layout.
            onPageSelected(currentPage );
        } while (false);
        return bRet;
    }
    /**
     * When the content area is resized, for example by entering or leaving full screen, the
     * current page is laid out again at the new size.
     */
    @Override
    protected void notifyMainContentSizeChange(int nWidth,int nHeight)
    {
        super.notifyMainContentSizeChange(nWidth, nHeight);
        View Container = mViewPager.findViewWithTag(currentPage);
        changeChannelFrame(Container);
    }
    /**
     * Sizes and places each slot of a page container and fills it with a preview or a placeholder.
     * Returns false without touching anything when the container is null or no size is known yet.
     */
    private boolean changeChannelFrame(View Container) {
        boolean bRet = true;
        do {
            if (Container == null) {
                Log.e("LiveView", "changeChannelFrame Error");
                break;
            }
            // Holds only the slots in use; entries from ViewIds past that count are set to GONE so
            // they take no room in the RelativeLayout.
            View[] view = new View[getChannelCountOnOneFrame(mViewMode)];
            for (int i = 0; i < ViewIds.length; i++) {
                View v = Container.findViewById(ViewIds[i]);
                if (i < getChannelCountOnOneFrame(mViewMode)) {
                    view[i] = v;
                } else {
                    v.setVisibility(View.GONE);
                }
            }

            // Before layout a container reports 0, so the last good size is used instead. If
            // neither is available the method returns early, which also skips the
            // setPagingEnabled(true) at the end.
            float nContainerHeight;
            if (Container.getHeight() > 0) {
                nContainerHeight = Container.getHeight();
            } else {
                nContainerHeight = qliveImageHeight;
            }
            float nContainerWidth;
            if (Container.getWidth() > 0) {
                nContainerWidth = Container.getWidth();
            } else {
                nContainerWidth = qliveImageWidth;
            }
            if (nContainerHeight <= 0 || nContainerWidth <= 0) {
                Log.e("LiveView", "Size Error");
                return false;
            }
            // Remembers this size for the next call made before layout.
            qliveImageWidth = nContainerWidth;
            qliveImageHeight = nContainerHeight;
            float width = nContainerWidth;
            float height = nContainerHeight;
            // Landscape splits into columns first. Example 1200x600 in four-slot mode: height
            // 600/2 = 300, width 1200/2 = 600, two columns by two rows. Eight-slot mode gives
            // width 1200/4 = 300, four columns by two rows.
            if (nContainerWidth > nContainerHeight) {
                if (mViewMode == VIEW_MODE_CHANNEL_FOUR || mViewMode == VIEW_MODE_CHANNEL_SIX || mViewMode == VIEW_MODE_CHANNEL_EIGHT) {
                    height /= 2;
                } else if (mViewMode == VIEW_MODE_CHANNEL_NINE) {
                    height /= 3;
                }

                if (mViewMode == VIEW_MODE_CHANNEL_TWO ||
                        mViewMode == VIEW_MODE_CHANNEL_FOUR) {
                    width /= 2;
                } else if (mViewMode == VIEW_MODE_CHANNEL_THREE || mViewMode == VIEW_MODE_CHANNEL_SIX || mViewMode == VIEW_MODE_CHANNEL_NINE) {
                    width /= 3;

                } else if (mViewMode == VIEW_MODE_CHANNEL_EIGHT) {
                    width /= 4;
                }
            } else {
                // Portrait swaps the split: in eight-slot mode at 600x1200 each slot is 300 wide
                // and 1200/4 = 300 high, two columns by four rows.
                if (mViewMode == VIEW_MODE_CHANNEL_FOUR || mViewMode == VIEW_MODE_CHANNEL_SIX || mViewMode == VIEW_MODE_CHANNEL_EIGHT) {
                    width /= 2;
                } else if (mViewMode == VIEW_MODE_CHANNEL_NINE) {
                    width /= 3;
                }

                if (mViewMode == VIEW_MODE_CHANNEL_TWO || mViewMode == VIEW_MODE_CHANNEL_FOUR) {
                    height /= 2;
                } else if (mViewMode == VIEW_MODE_CHANNEL_THREE || mViewMode == VIEW_MODE_CHANNEL_SIX || mViewMode == VIEW_MODE_CHANNEL_NINE) {
                    height /= 3;
                } else if (mViewMode == VIEW_MODE_CHANNEL_EIGHT) {
                    height /= 4;
                }
            }
            // Four pixels come off every slot's width, so a row of slots is a little narrower than
            // the container.
            width -= 2 * 2;
            for (int i = 0; i < view.length; i++) {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        (int) (width),
                        (int) (height));
                // Up to three slots form one row in landscape, each RIGHT_OF the previous, or one
                // column in portrait, each BELOW the previous.
                if (view.length<=3) {
                    if (i > 0) {
                        params.addRule(nContainerWidth > nContainerHeight ? RelativeLayout.RIGHT_OF : RelativeLayout.BELOW, view[i - 1].getId());
                    }
                }
                else if (view.length>3 && view.length < 9) {
                    // Columns per row come from how many slot widths fit: 1200 / 596 gives 2 in
                    // landscape four-slot mode. Slot i starts a row when i % 2 is 0 and sits below
                    // slot i - 2 once i reaches 2.
                    int nHCount = (int) (nContainerWidth / width);
                    if (i % nHCount == 0) {
                        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    } else {
                        params.addRule(RelativeLayout.RIGHT_OF, view[i - 1].getId());
                    }
                    if (i >= nHCount) {
                        params.addRule(RelativeLayout.BELOW, view[i - nHCount].getId());
                    }
                } else {
                    // Nine slots use a fixed three-column grid: column 0 aligns left, column 2
                    // right and column 1 centred; the first row aligns to the top and slot i from
                    // 3 on sits below slot i - 3.
                    if (i % 3 == 0) {
                        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    } else if (i % 3 == 2) {
                        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    } else {
                        params.addRule(RelativeLayout.CENTER_HORIZONTAL, view[i - 1].getId());
                    }
                    if (i - 2 > 0) {
                        params.addRule(RelativeLayout.BELOW, view[i - 3].getId());
                    }
                    else
                    {
                        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    }
                }
                view[i].setLayoutParams(params);
            }
            // Uses the page number the fragment stored on the container, so a neighbouring page
            // laid out off screen gets its own channels rather than those of currentPage.
            int nPage = Container.getTag() instanceof Integer ? (Integer) Container.getTag() : currentPage;
            for (int i = 0; i < view.length; i++) {
                // Channel index for slot i of page nPage, for example page 2, slot 1 of a
                // four-slot page is channel 9.
                int chIdx = nPage * getChannelCountOnOneFrame(mViewMode) + i;
                QVideoSurfaceView imageView = (QVideoSurfaceView) view[i].findViewById(R.id.IDIMAGE_CHANNEL);
                // Slots past the last channel stay INVISIBLE so the grid keeps its shape on a
                // partly filled last page.
                if (mDataSource.channelCount() > chIdx)
                {
                    QNNVRChannelInformation ChannelInformation = mDataSource.getChannel(chIdx);
                    // Channels that are not set up show the merged "not set" image and an empty
                    // status text; this check comes before the permission check so it wins when
                    // both apply.
                    if (ChannelInformation!=null  && !ChannelInformation.isSettingable())
                    {
                        if (bitmapNoSetting == null)
                        {
                            bitmapNoSetting = BmpFunc.mergeBitmap(bitmapDefault, BitmapFactory.decodeResource(getResources(), R.drawable.not_set_channel));
                        }
                        imageView.setStatusText("");
                        imageView.setImageBitmap(bitmapNoSetting);
                    }
                    else if (ChannelInformation!=null  && ChannelInformation.getMonitorPermission())
                    {
                        // The last preview stored on the channel is shown until a live frame
                        // arrives; without one the plain placeholder is used.
                        Bitmap bitmap = ChannelInformation.getPreview();
                        if (bitmap != null)
                        {
                            imageView.setImageBitmap(bitmap);
                        }
                        else
                        {
                            imageView.setImageBitmap(bitmapDefault);
                        }
                    }
                    else if (ChannelInformation!=null  && !ChannelInformation.getMonitorPermission())
                    {
                        if (bitmapDeny==null)
                        {
                            bitmapDeny = BmpFunc.mergeBitmap(bitmapDefault, BitmapFactory.decodeResource(getResources(), R.drawable.accessdenied));
                        }
                        imageView.setStatusText("");
                        imageView.setImageBitmap(bitmapDeny);
                    }
                    else
                    {
                        imageView.setImageBitmap(bitmapDefault);
                    }
                    view[i].setVisibility(View.VISIBLE);
                } else {
                    view[i].setVisibility(View.INVISIBLE);
                }
            }
        } while (false);

        // Re-enables paging after every successful layout, undoing any disable from
        // UpdateScaleFactor.
        mViewPager.setPagingEnabled(true);
        return bRet;
    }
    /**
     * The status badge bar exists only in single view; there it is refreshed through
     * updateChannelStatus before being shown.
     */
    private void showStatusContainer()
    {
        View containerView = findViewById(R.id.IDRELATIVE_STATUS_CONTAINER);
        if (containerView != null)
        {
            if (mViewMode != VIEW_MODE_CHANNEL_ONE)
            {
                containerView.setVisibility(View.INVISIBLE);
            }
            else
            {
                updateChannelStatus();
                containerView.setVisibility(View.VISIBLE);
            }
        }
    }
    /**
     * Shows the PTZ bar in single view with all direction buttons hidden; onPTZToggleBtnClicked
     * reveals the ones the camera supports.
     */
    private void showPTZContainer()
    {
        View containerView = findViewById(R.id.IDRELATIVE_PTZ_TIME_CONTAINER);
        if (containerView != null)
        {
            if (mViewMode != VIEW_MODE_CHANNEL_ONE)
            {
                containerView.setVisibility(View.INVISIBLE);
            }
            else
            {
                for (int i=0;i<PTZBtnIds.length;i++)
                {
                    View btn = containerView.findViewById(PTZBtnIds[i]);
                    if (btn != null)
                    {
                        btn.setVisibility(View.INVISIBLE);
                    }
                }
                containerView.setVisibility(View.VISIBLE);
            }
        }
    }
    /**
     * Shows or hides each status badge from the channel's record status, event trigger, PTZ
     * capability and audio bits. mChannel is filled from the intent if it is still null.
     */
    private void updateChannelStatus()
    {
        if (mChannel == null) {
            String stringChIdx = (String) getIntent().getSerializableExtra("QNNVRChannelInformation");
            try {
                mChannel = mDataSource.getChannel(Integer.parseInt(stringChIdx));
            } catch (Exception e) {
                Log.e("Exception (" + getClass().getName() + "):", "Error");
            }
            if (mChannel == null) {
                Log.e(getClass().getName() + ":", "Can't found channel in current DataSource");
            }
        }
        int RecordStatus = mChannel.getRecordStatus();
        mChannel.getEventType();
        int EventTrigger = mChannel.getEventTrigger();
        int PTZCapability = mChannel.getPTZCapbility();
        // Each badge defaults to GONE and becomes VISIBLE only when its condition holds, so badges
        // for cleared bits disappear on the next update.
        for (int i = 0; i < StatusBtnIds.length; i++)
        {
            View v = findViewById(StatusBtnIds[i]);
            if (v == null) {
                continue;
            }
            int visibility = View.GONE;
            switch (StatusBtnIds[i]) {
                case R.id.IDIMAGE_STATUS_SCHEDULE:
                    // Bit value 4 of the record status drives the schedule badge and bit value 8
                    // the manual badge.
                    if ((RecordStatus & 4) != 0) {
                        visibility = View.VISIBLE;
                    }
                    break;
                case R.id.IDIMAGE_STATUS_MANUAL:
                    if ((RecordStatus & 8) != 0) {
                        visibility = View.VISIBLE;
                    }
                    break;
                case R.id.IDIMAGE_STATUS_ALARM_1:
                    // Alarm and motion badges need record status bit value 1 and their own event
                    // trigger bit; either bit alone shows nothing.
                    if ((RecordStatus & 1) != 0) {
                        if ((EventTrigger & NVRHttpDef.NVR_CHANNEL_STATUS_EVENT_TRIGGER_ALARM_1) != 0) {
                            visibility = View.VISIBLE;
                        }
                    }
                    break;
                case R.id.IDIMAGE_STATUS_ALARM_2:
                    if ((RecordStatus & 1) != 0)
                    {
                        if ((EventTrigger & NVRHttpDef.NVR_CHANNEL_STATUS_EVENT_TRIGGER_ALARM_2) != 0)
                        {
                            visibility = View.VISIBLE;
                        }
                    }
                    break;
                case R.id.IDIMAGE_STATUS_ALARM_3:
                    if ((RecordStatus & 1) != 0)
                    {
                        if ((EventTrigger & NVRHttpDef.NVR_CHANNEL_STATUS_EVENT_TRIGGER_ALARM_3) != 0)
                        {
                            visibility = View.VISIBLE;
                        }
                    }
                    break;
                case R.id.IDIMAGE_STATUS_MOTION:
                    if ((RecordStatus & 1) != 0)
                    {
                        if ((EventTrigger & NVRHttpDef.NVR_CHANNEL_STATUS_EVENT_TRIGGER_MOTION) != 0)
                        {
                            visibility = View.VISIBLE;
                        }
                    }
                    break;
                // The alarm recording badge depends only on record status bit value 1.
                case R.id.IDIMAGE_STATUS_ALARM_RECORDING:
                    if ((RecordStatus & 1) != 0)
                    {
                            visibility = View.VISIBLE;
                    }
                    break;
                case R.id.IDIMAGE_STATUS_PTZ:
                    // Plain PTZ badge: at least one of pan, tilt, zoom or focus, no
                    // continuous-move bit, and PTZ authentication. It and the continuous badge
                    // never show together, since they test the continuous bit in opposite ways.
                    if ((PTZCapability & NVRHttpDef.PTZ_CAPABILITY_BITMASK_PAN) != 0 ||
                            (PTZCapability & NVRHttpDef.PTZ_CAPABILITY_BITMASK_TILT) != 0 ||
                            (PTZCapability & NVRHttpDef.PTZ_CAPABILITY_BITMASK_ZOOM) != 0 ||
                            (PTZCapability & NVRHttpDef.PTZ_CAPABILITY_BITMASK_FOCUS) != 0)
                    {
                        if ((PTZCapability & NVRHttpDef.PTZ_CAPABILITY_CONTINUOUS_MOVE) == 0)
                        {
                            if (mChannel.getPTZAuthentication())
                            {
                                visibility = View.VISIBLE;
                            }
                        }
                    }
                    break;
                // Continuous PTZ badge needs only the continuous-move bit and PTZ authentication.
                case R.id.IDIMAGE_STATUS_CONTINUOUS_PTZ:
                    if ((PTZCapability & NVRHttpDef.PTZ_CAPABILITY_CONTINUOUS_MOVE) != 0)
                    {
                        if (mChannel.getPTZAuthentication())
                        {
                            visibility = View.VISIBLE;
                        }
                    }
                    break;

                // Audio badge needs a non-zero "audio" capability and audio permission.
                case R.id.IDIMAGE_STATUS_INAUDIO:
                    if (mChannel.getCapability("audio") != 0 && mChannel.getAudioPermission())
                    {
                        if (mChannel.getAudioPermission())
                        {
                            visibility = View.VISIBLE;
                        }
                    }
                    break;
            }
            v.setVisibility(visibility);
        }
    }


    /**
     * Builds and shows the stream choice dialog. Single view lists the channel's streams plus a
     * low-bandwidth entry; multi view lists three streaming priorities that map to mStreamMode 0,
     * 1 and 2.
     */
    private  void onStreamSelectBtnClicked()
    {
        ArrayList<String> arrayStreamNameStrings=new ArrayList<String>();
        int currentId=0;
        // One slot more than the stream count so the extra low-bandwidth entry always fits, even
        // when no stream is skipped; mapArr[row] is the stream id for each dialog row.
        int[] mapArr=new int[mChannel.getStreamInfoList().length + 1];
        int count=0;

        try {
            if (getChannelCountOnOneFrame(mViewMode) == 1) {
                QNNVRStreamInformation[] StreamInfo = mChannel.getStreamInfoList();
                // Sorts by resolution id, highest first, and by codec tag alphabetically when ids
                // are equal, so the list runs from largest to smallest picture.
                Arrays.sort(StreamInfo,new Comparator<QNNVRStreamInformation>()
                {
                    @Override
                    public int compare(QNNVRStreamInformation entry1, QNNVRStreamInformation entry2) {
                        if (entry1.getResolutionID()==entry2.getResolutionID())
                            return entry1.FCC.compareTo(entry2.FCC);
                        else
                            return entry1.getResolutionID() > entry2.getResolutionID()?-1:1;
                    }
                });
                for (QNNVRStreamInformation info : StreamInfo) {

                    String name;
                    name = info.getResolution();

                    // A stream tagged "Low bandwidth" is left out of the list here, since a single
                    // fixed low-bandwidth entry is appended after the loop.
                    if (info.FCC.equalsIgnoreCase("Low bandwidth")) {

                        continue;
                    }

                    // The label is the resolution text plus a codec suffix; a stream tagged
                    // "Default" uses the localized default name instead.
                    if (info.FCC.equalsIgnoreCase("Default")) {
                        name = getString(R.string.str_default);
                    }else if(info.FCC.equalsIgnoreCase("qIVG")){
                        name += "[MJEPG]";
                    }
                    else if(info.FCC.equalsIgnoreCase("q264")){
                        name += "[H.264]";
                    }
                    else if(info.FCC.equalsIgnoreCase("q265")){
                        name += "[H.265]";
                    }
                    else if(info.FCC.equalsIgnoreCase("qMP4")){
                        name += "[MPEG4]";
                    }
                    else {
                        name += "["+getString(R.string.str_other)+"]";
                    }
                    // Worked example: streams A (higher resolution id, q264), B (qIVG) and C
                    // tagged Low bandwidth give rows "A[H.264]", "B[MJEPG]" and the low-bandwidth
                    // label, with mapArr = [idA, idB, -1, 0].
                    mapArr[count]=info.id;
                    arrayStreamNameStrings.add(name);

                    count++;
                }
                // The low-bandwidth row maps to stream id -1, which makes RestartGetStreamTask use
                // the QLive path in single view.
                mapArr[count]=-1;
                arrayStreamNameStrings.add(getResources().getString(R.string.low_bandwidth));


                if (arrayStreamNameStrings.size() == 0) {
                    return;
                }
                // Pre-checks the row whose id matches the played stream; if none matches, row 0
                // stays checked.
                for (int i = 0; i < mapArr.length; i++) {
                    if (getSingleChannelPlayedSteamId() == mapArr[i]) {
                        currentId = i;
                        break;
                    }
                }
            } else {
                // In multi view the checked row is the current stream mode, since rows 0 to 2 map
                // directly to mStreamMode.
                currentId = mStreamMode;

                arrayStreamNameStrings.add(getString(R.string.optizimed));
                arrayStreamNameStrings.add(getString(R.string.higher_resolution));
                arrayStreamNameStrings.add(getString(R.string.Lower_bandwidth));
            }
        }catch (NullPointerException e)
        {
            e.printStackTrace();
        }
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View viewStream = inflater.inflate(R.layout.widget_stream_select, null,false);
        TextView tv_desc = (TextView)viewStream.findViewById(R.id.tv_desc);
        ListView lv_Stream = (ListView)viewStream.findViewById(R.id.lv_Stream);
        tv_desc.setText(getChannelCountOnOneFrame(mViewMode) == 1?R.string.single_stream_desc: R.string.videostream_detial);
        lv_Stream.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, arrayStreamNameStrings.toArray(new String[arrayStreamNameStrings.size()])));

        lv_Stream.setItemsCanFocus(true);
        lv_Stream.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        lv_Stream.setItemChecked(currentId,true);


        final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomAlertDialogStyle);
        builder.setCancelable(true);

        builder.setTitle(getChannelCountOnOneFrame(mViewMode) == 1? getString(R.string.Video_Stream) : getString(R.string.Streaming_Priority));
        builder.setNegativeButton(getResources().getText(R.string.Cancel), null);

        builder.setView(viewStream);
        // bShowSelectStream is set right after showing so the carousel stops changing pages while
        // the dialog is open; the dismiss and cancel listeners clear it.
        final AlertDialog  dialog = builder.show();
        bShowSelectStream = true;

        lv_Stream.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View view, int position, long which) {
               // which is the adapter's row id, which an ArrayAdapter makes equal to the position,
               // so it indexes mapArr in single view or becomes the stream mode in multi view.
               if (getChannelCountOnOneFrame(mViewMode) == 1) {
                    setSingleChannelPlayedSteamId(mapArr[(int) which]);

                }
                else
               {
                    // The new priority is recorded in the data source before saving, so it is
                    // restored on the next launch.
                    mStreamMode = (int)which;
                   mDataSource.setLiveViewMonitorState(mViewMode, currentPage, mSequentialMode, mStreamMode);
                   if (QNNVRDataService.sharedInstance().isDebugMode()) {
                       String strTitle = LiveView.this.getResources().getString(R.string.Live) + "(" + (currentPage + 1) + "/" + LiveView.this.mViewPager.getAdapter().getCount() + ")";
                       strTitle += " StreamMode = " + mStreamMode;
                       mActionBar.setTitle(strTitle);
                   }
               }
                try
                {
                    mDataSource.saveSelf();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Saves first, then restarts the streams so the new choice takes effect at once,
                // then refreshes the badges and closes the dialog.
                RestartGetStreamTask();
                showStatusContainer();
                bShowSelectStream = false;
                dialog.dismiss();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                bShowSelectStream = false;
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                bShowSelectStream = false;
            }
        });
    }

/**
 * Toggles the fisheye OpenGL view: the first call attaches and starts it, the next pauses the
 * surface and removes it from its container.
 */
private void onFisheyesAction() {
    if (!isFirstEnableFisheyesMode)
    {
        startFisheyes();
        isFirstEnableFisheyesMode = true;
    } else {
        mGLSurfaceView.onPause();
        isFirstEnableFisheyesMode = false;

        if (llSurfaceContainer != null) {
            llSurfaceContainer.setVisibility(View.INVISIBLE);
            llSurfaceContainer.removeAllViews();
        }
    }
}
/**
 * Toggles the PTZ direction buttons. While paused it always hides them and clears
 * mPTZCtrlsEnabled; otherwise it flips the flag and shows only the buttons whose capability bits
 * are set.
 */
private void onPTZToggleBtnClicked()
{
    int capability = mChannel.getPTZCapbility();

    if (isPaused)
    {
        for (int i = 0; i < PTZBtnIds.length; i++) {
            mPTZCtrlsEnabled = false;
            View view = findViewById(R.id.IDRELATIVE_PTZ_TIME_CONTAINER).findViewById(PTZBtnIds[i]);
            if (view == null) {
                continue;
            }
            view.setVisibility(View.INVISIBLE);
        }
    }
    else
    {
        mPTZCtrlsEnabled = !mPTZCtrlsEnabled;
        for (int i = 0; i < PTZBtnIds.length; i++) {
            int visibility = View.INVISIBLE;
            // Focus near and far need the focus bit, zoom in and out the zoom bit, left and right
            // the pan bit, up and down the tilt bit; with the flag off every button stays
            // INVISIBLE.
            if (mPTZCtrlsEnabled) {
                switch (PTZBtnIds[i]) {
                    case R.id.IDBTN_FOCUS_NEAR:
                    case R.id.IDBTN_FOCUS_FAR:
                        if ((capability & NVRHttpDef.PTZ_CAPABILITY_BITMASK_FOCUS) != 0) {
                            visibility = View.VISIBLE;
                        }
                        break;
                    case R.id.IDBTN_ZOOM_OUT:
                    case R.id.IDBTN_ZOOM_IN:
                        if ((capability & NVRHttpDef.PTZ_CAPABILITY_BITMASK_ZOOM) != 0) {
                            visibility = View.VISIBLE;
                        }
                        break;
                    case R.id.IDBTN_PTZ_LEFT:
                    case R.id.IDBTN_PTZ_RIGHT:
                        if ((capability & NVRHttpDef.PTZ_CAPABILITY_BITMASK_PAN) != 0) {
                            visibility = View.VISIBLE;
                        }
                        break;
                    case R.id.IDBTN_PTZ_UP:
                    case R.id.IDBTN_PTZ_DOWN:
                        if ((capability & NVRHttpDef.PTZ_CAPABILITY_BITMASK_TILT) != 0) {
                            visibility = View.VISIBLE;
                        }
                        break;
                }
            }
            final View view =findViewById(R.id.IDRELATIVE_PTZ_TIME_CONTAINER).findViewById(PTZBtnIds[i]);
            if (view != null) {
                view.setVisibility(visibility);
            }

            // Continuous PTZ channels get a touch listener so press starts a move and release
            // stops it; others get a click listener that sends one step per tap.
            if (mChannel.isContinuousPTZ()) {
                view.setOnTouchListener(this);
            } else {
                view.setOnClickListener(this);
            }
        }
    }
}

    /**
     * Lists the channel's presets and moves the camera to the tapped one. Nothing is shown when
     * the channel has no presets.
     */
    private void onPTZPresetBtnClicked()
    {
        if (mChannel.getPresetInfoArray().length > 0)
        {
            AlertDialog.Builder builder=new AlertDialog.Builder(this,R.style.CustomAlertDialogStyle);
            String[] presetName = new String[mChannel.getPresetInfoArray().length];
            for (int i = 0; i< presetName.length; i++)
            {
                // Presets named "xx", "--" or empty get a generated name with a 1-based number,
                // for example the third becomes the Preset label followed by 3.
                if ( mChannel.getPresetInfoArray()[i].getName().equalsIgnoreCase("xx")
                        || mChannel.getPresetInfoArray()[i].getName().equalsIgnoreCase("--")
                        || mChannel.getPresetInfoArray()[i].getName().equalsIgnoreCase("")) {
                    presetName[i] = getResources().getString(R.string.Preset) + Integer.toString(i+1);
                }
                else
                {
                    presetName[i] = mChannel.getPresetInfoArray()[i].getName();
                }
            }
            builder.setTitle(R.string.Preset)
                    .setItems(presetName, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // which is the 0-based row, passed to the preset task as the preset to
                            // move to.
                            PTZPresetControlTask task = new PTZPresetControlTask(mChannel, which);
                            task.executeOnExecutor(FULL_TASK_EXECUTOR);
                        }
                    });
            builder.show();
        }

    }
    /**
     * Sends one PTZ command for a button. Ignored when there is no channel or the view is paused.
     * bStart is true on press and false on release for continuous channels and always true for
     * clicks.
     */
    private void onPTZCtrlsBtnClicked( int btnId, boolean bStart)
    {
        if (mChannel == null || isPaused)
        {
            return;
        }
        int ptzCtrlCmd = -1;
        switch (btnId)
        {
            case R.id.IDBTN_FOCUS_FAR:
                ptzCtrlCmd = NVRHttpDef.PTZ_COMMAND_FOCUS_FAR; // Focus-
                break;
            case R.id.IDBTN_FOCUS_NEAR:
                ptzCtrlCmd = NVRHttpDef.PTZ_COMMAND_FOCUS_NEAR; // Focus+
                break;
            case R.id.IDBTN_ZOOM_OUT:
                ptzCtrlCmd = NVRHttpDef.PTZ_COMMAND_ZOOM_OUT; // Zoom-
                break;
            case R.id.IDBTN_ZOOM_IN:
                ptzCtrlCmd = NVRHttpDef.PTZ_COMMAND_ZOOM_IN; // Zoom+
                break;
            case R.id.IDBTN_PTZ_LEFT:
                ptzCtrlCmd = NVRHttpDef.PTZ_COMMAND_LEFT;
                break;
            case R.id.IDBTN_PTZ_RIGHT:
                ptzCtrlCmd = NVRHttpDef.PTZ_COMMAND_RIGHT;
                break;
            case R.id.IDBTN_PTZ_UP:
                ptzCtrlCmd = NVRHttpDef.PTZ_COMMAND_UP;
                break;
            case R.id.IDBTN_PTZ_DOWN:
                ptzCtrlCmd = NVRHttpDef.PTZ_COMMAND_DOWN;
                break;
        }

        if (ptzCtrlCmd != -1)
        {
            // Continuous channels get start-move on press and end-move on release for the same
            // direction.
            if (mChannel.isContinuousPTZ()) {
                PTZControlTask ptzTask = new PTZControlTask(mChannel, bStart ? NVRHttpDef.PTZ_COMMAND_START_MOVE : NVRHttpDef.PTZ_COMMAND_END_MOVE, ptzCtrlCmd);
                // The serial executor runs these tasks one at a time in submission order, so an
                // end-move cannot be sent before its start-move.
                ptzTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                Log.d("PTZ", bStart?"Start Move":"End Move");
            }
            else
            {
                // Step mode sends just the direction command; bStart plays no part here.
                PTZControlTask ptzTask = new PTZControlTask(mChannel, ptzCtrlCmd);
                ptzTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            }
        }
    }
    /**
     * Shows the layout chooser: the current mode's tile is highlighted in light grey, tapping a
     * tile applies that mode and closes the dialog, and the switch controls the carousel.
     */
    private void onViewModeBarBtnClicked()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.CustomAlertDialogStyle);
        builder.setTitle(getResources().getString(R.string.channel_view));

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.list_viewmode, (ViewGroup) mViewPager, false);

        builder.setView(view);
        builder.setCancelable(true);
        final AppCompatDialog dialog = builder.show();
        dialog.setCanceledOnTouchOutside(true);


        LinearLayout llsinglechannel = (LinearLayout) view.findViewById(R.id.ll_singleview);
        if(mViewMode == VIEW_MODE_CHANNEL_ONE )
            llsinglechannel.setBackgroundColor(Color.LTGRAY);

        LinearLayout llchannel2 = (LinearLayout) view.findViewById(R.id.ll_viewmode2);
        if(mViewMode == VIEW_MODE_CHANNEL_TWO)
            llchannel2.setBackgroundColor(Color.LTGRAY);

        LinearLayout llchannel3 = (LinearLayout) view.findViewById(R.id.ll_viewmode3);
        if(mViewMode == VIEW_MODE_CHANNEL_THREE)
            llchannel3.setBackgroundColor(Color.LTGRAY);

        LinearLayout llchannel4 = (LinearLayout) view.findViewById(R.id.ll_viewmode4);
        if(mViewMode == VIEW_MODE_CHANNEL_FOUR)
            llchannel4.setBackgroundColor(Color.LTGRAY);

        LinearLayout llchannel6 = (LinearLayout) view.findViewById(R.id.ll_viewmode6);
        if(mViewMode == VIEW_MODE_CHANNEL_SIX)
            llchannel6.setBackgroundColor(Color.LTGRAY);

        LinearLayout llchannel8 = (LinearLayout) view.findViewById(R.id.ll_viewmode8);
        if(mViewMode == VIEW_MODE_CHANNEL_EIGHT)
            llchannel8.setBackgroundColor(Color.LTGRAY);

        LinearLayout llchannel9 = (LinearLayout) view.findViewById(R.id.ll_viewmode9);
        if(mViewMode == VIEW_MODE_CHANNEL_NINE)
            llchannel9.setBackgroundColor(Color.LTGRAY);

        // One listener serves all seven tiles; it maps the tile id to a mode and always dismisses,
        // even when the mode is unchanged.
        View.OnClickListener viewmodeClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId())
                {
                    case R.id.ll_singleview:
                        changeViewMode(VIEW_MODE_CHANNEL_ONE);
                        break;
                    case R.id.ll_viewmode2:
                        changeViewMode(VIEW_MODE_CHANNEL_TWO);
                        break;
                    case R.id.ll_viewmode3:
                        changeViewMode(VIEW_MODE_CHANNEL_THREE);
                        break;
                    case R.id.ll_viewmode4:
                        changeViewMode(VIEW_MODE_CHANNEL_FOUR);
                        break;
                    case R.id.ll_viewmode6:
                        changeViewMode(VIEW_MODE_CHANNEL_SIX);
                        break;
                    case R.id.ll_viewmode8:
                        changeViewMode(VIEW_MODE_CHANNEL_EIGHT);
                        break;
                    case R.id.ll_viewmode9:
                        changeViewMode(VIEW_MODE_CHANNEL_NINE);
                        break;
                }
                dialog.dismiss();
            }
        };
        llsinglechannel.setOnClickListener(viewmodeClickListener);
        llchannel2.setOnClickListener(viewmodeClickListener);
        llchannel3.setOnClickListener(viewmodeClickListener);
        llchannel4.setOnClickListener(viewmodeClickListener);
        llchannel6.setOnClickListener(viewmodeClickListener);
        llchannel8.setOnClickListener(viewmodeClickListener);
        llchannel9.setOnClickListener(viewmodeClickListener);

        // The switch starts from the current carousel state; each change calls onSequentialMode,
        // which flips mSequentialMode rather than reading isChecked.
        SwitchCompat sequecialSwitch=(SwitchCompat)view.findViewById(R.id.switchCarousel);
        sequecialSwitch.setChecked(mSequentialMode);
        sequecialSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onSequentialMode();
            }
        });


    }
    /**
     * Flips the carousel and records the new state in the data source. Does nothing while paused.
     */
    private void onSequentialMode()
    {
        if (!isPaused) {
            setSequentialMode(!mSequentialMode);
            mDataSource.setLiveViewMonitorState(mViewMode, currentPage, mSequentialMode,mStreamMode);
        }
    }
    /**
     * Sets the carousel flag and re-arms the timer. Removing pending callbacks first ensures
     * repeated calls never queue two runnables. Nothing is posted with one page or less: 4
     * channels at 4 per page is exactly 1 page.
     */
    private void setSequentialMode(boolean bRun)
    {
        mSequentialMode = bRun;
        mHandler.removeCallbacks(sequentialRunnable, null);
        if (mSequentialMode)
        {
            int totalPages = mDataSource.channelCount() / getChannelCountOnOneFrame(mViewMode) +
                    (mDataSource.channelCount() % getChannelCountOnOneFrame(mViewMode) == 0 ? 0 : 1);

            if (totalPages > 1) {
                mHandler.postDelayed(sequentialRunnable, QNNVRDataService.sharedInstance().getAppSettings().getSequencialTimeInterval());
            }
        }
    }
    /**
     * Only broadcasts "SetSnapshot"; saving happens in saveSnapshot when a "SaveSnapshot"
     * broadcast arrives.
     */
    private void onSnapshotBtnClicked() {
        sendMessage();
    }

    private void sendMessage() {
        Log.e("Quentin", "Broadcasting 'SetSnapshot' message");
        Intent intent = new Intent("SetSnapshot");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

    }

    /**
     * Like sendMessage but broadcasts "SetShareSnapshot"; the share itself runs in shareSnapshot
     * when "ShareSnapshot" arrives.
     */
    private void sendShareMessage() {
        Intent intent = new Intent("SetShareSnapshot");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

    }

    /**
     * Opens playback for the past 24 hours and closes this screen. The channel index is passed
     * only in single view, where currentPage is the channel index.
     */
    private void onPlaybackBtnClicked()
    {
        Date today = new Date();
        Intent intent = new Intent();
        intent.setClass(this, PlaybackSettings.class);
        intent.putExtra("QNNVRDataSource", mDataSource.getSaveFileName());
        if (mViewMode == VIEW_MODE_CHANNEL_ONE) {
            intent.putExtra("PlaybackChannelIndex", currentPage);
        }
        // 86400 seconds is one day, so the range ends now and starts a day earlier.
        intent.putExtra("PlaybackStartTime", Playback.transferDateTimeToGMTSeconds(today) - 86400L);
        intent.putExtra("PlaybackEndTime", Playback.transferDateTimeToGMTSeconds(today));
        startActivity(intent);
        finish();
    }
    /**
     * Pausing shows the play overlay button; frame callbacks then stop drawing while streams keep
     * running.
     */
    private void onPauseBtnClicked() {
        isPaused = !isPaused;
        mBtnScreenPlay.setVisibility(isPaused ? View.VISIBLE : View.GONE);
    }

    /**
     * Opens the logs screen and finishes this one. A null data source returns before finish, so
     * the screen stays open; any other exception is printed and the screen still finishes.
     */
    private void onLogsBtnClicked()
    {
        try
        {
            Intent intent = new Intent();
            if(mDataSource == null)
            {
                return;
            }
            intent.putExtra("QNNVRDataSource", mDataSource.getSaveFileName());
            intent.setClass(this, Logs.class);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        finish();
    }
    /**
     * Opens settings on top of this screen without finishing it, so back returns here; the static
     * footer flag is cleared before starting it.
     */
    private void onSettingsBtnClicked()
    {

        Intent intent = new Intent();
        Settings.enableFooterBtn=false;
        intent.putExtra("QNNVRDataSource", mDataSource.getSaveFileName());
        intent.setClass(this, Settings.class);
        startActivity(intent);
    }
    private void showShareOption()
    {
        sendShareMessage();
    }

    /**
     * Shares a PNG of the screen: in multi view the page container's drawing is captured, in
     * single view the channel's stored snapshot bytes are decoded. A toast reports failure when no
     * bitmap can be made.
     */
    public void shareSnapshot() {

        Bitmap bmp = null;
        if (mViewMode != VIEW_MODE_CHANNEL_ONE) {
            View Container = mViewPager.findViewWithTag(currentPage);
            if (Container != null) {
                bmp = loadBitmapFromView(Container);
            }
        }
        else if (mChannel != null && mChannel.getSnapshot() != null)
        {
            bmp = BitmapFactory.decodeByteArray(mChannel.getSnapshot(), 0, mChannel.getSnapshot().length);
        }
        if (bmp != null)
        {

            try
            {

                // The image goes to a new temp file under the app's external cache directory; the
                // quality argument of 90 is ignored for PNG, which is lossless.
                File filepath = getExternalCacheDir();
                File shareImg = File.createTempFile("snapshot", ".png", filepath);

                FileOutputStream out = new FileOutputStream(shareImg);
                boolean compressed = bmp.compress(Bitmap.CompressFormat.PNG, 90, out);

                out.flush();//強制將暫存器資料傳送到檔案端
                out.close();

                if (compressed && shareImg.exists()) {
                    Intent shareIntent = new Intent();

                    //設定分享行為
                    shareIntent.setAction(Intent.ACTION_SEND);
                    //設定分享內容的類型
                    shareIntent.setType("image/*");

                    // The content URI uses the package name as authority and "/SHARE/" plus the
                    // temp file name, so the receiving app must read it through that provider; the
                    // read grant flag lets it do so.
                    Uri fileUri = Uri.parse("content://" + getPackageName() + "/SHARE/" + shareImg.getAbsolutePath().substring(shareImg.getAbsolutePath().lastIndexOf("/") + 1));
                    shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, "QNAP VMobile");
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    //建立分享的Dialog
                    startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.Share)));

                }
            } catch (Exception e)
            {//分享圖片失敗
                e.printStackTrace();
            }
        }
        else
        {
            Toast.makeText(this, R.string.ShareFail, Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Saves the single-view snapshot as a JPEG and reports the outcome in a toast: no photo when
     * the bytes are missing or cannot be decoded, no storage when the card is absent, else success
     * or failure of the save.
     */
    public void saveSnapshot()
    {
        int strId;
        if (mChannel.getSnapshot() == null)
        {
            strId = R.string.No_Photo_Msg;
        }
        else
        {
            Bitmap bmp = BitmapFactory.decodeByteArray(mChannel.getSnapshot(), 0, mChannel.getSnapshot().length);
            if (bmp == null )
            {
                strId = R.string.No_Photo_Msg;
            }
            else
            {
                if (!CommFunc.isSDCardPresent())
                {
                    strId = R.string.No_SD_Card_Present;
                }
                else
                {
                    Calendar calendar = Calendar.getInstance();
                    // File name holds the 1-based channel number in two digits and the local date
                    // and time, for example channel index 4 gives "live-channel05-" followed by
                    // year, month, day, a dash, then hour, minute and second.
                    String fileName = String.format(Locale.getDefault(), "live-channel%02d-%04d%02d%02d-%02d%02d%02d.jpg"
                            , mChannel.getChIdx() + 1
                            , calendar.get(Calendar.YEAR)
                            , calendar.get(Calendar.MONTH) + 1
                            , calendar.get(Calendar.DATE)
                            , calendar.get(Calendar.HOUR_OF_DAY)
                            , calendar.get(Calendar.MINUTE)
                            , calendar.get(Calendar.SECOND));
                    if (BmpFunc.savePicture(this, fileName, bmp,false, 100, true))
                    {
                        strId = R.string.Save_Bitmap_Succ;
                    }
                    else
                    {
                        strId = R.string.Save_Bitmap_Fail;
                    }
                }
            }
        }
        Toast.makeText(this,getResources().getString(strId),Toast.LENGTH_LONG).show();
    }
    /**
     * Switches from a grid to the single view of one channel. Does nothing for null or when
     * already in single view.
     */
    public void switchToSingleChannel(QNNVRChannelInformation ch)
    {
        if (ch==null || mViewMode == VIEW_MODE_CHANNEL_ONE)
            return;
        // changeViewMode resets to page 0 and starts streams there; the loop below then finds the
        // channel's index, which is its page in single view, and onPageSelected moves there and
        // restarts streams.
        changeViewMode(VIEW_MODE_CHANNEL_ONE);
        for (int i=0;i<mDataSource.channelCount();i++)
        {
            QNNVRChannelInformation channel = mDataSource.getChannel(i);
            if (ch.equals(channel))
            {
                currentPage=i;
                break;
            }
        }
        onPageSelected(currentPage);

    }
    /**
     * Back always goes to the channel list screen and finishes this one; the fisheye view is torn
     * down first when active.
     */
    @Override
    public void onBackPressed()
    {
        if (isFirstEnableFisheyesMode) {
            mGLSurfaceView.onPause();
            llSurfaceContainer.setVisibility(View.INVISIBLE);
            llSurfaceContainer.removeAllViews();
        }

        Intent intent = new Intent();
        intent.setClass(this, ChannelListOverview.class);
        intent.putExtra("QNNVRDataSource",mDataSource.getSaveFileName());
        startActivity(intent);
        finish();
    }

    /**
     * Linear scan of the installed applications for an exact package name match.
     */
    public boolean isPackageExists(String targetPackage){
        boolean bRet=false;
        PackageManager pm=getPackageManager();
        List<ApplicationInfo> packages=pm.getInstalledApplications(0);
        for(ApplicationInfo packageInfo:packages){
            if(packageInfo.packageName.equals(targetPackage)){
                bRet=true;
                break;
            }
        }
        return bRet;
    }

    /**
     * Copies the view's drawing cache into a new bitmap before the cache is turned off again, so
     * the returned bitmap outlives the cache.
     */
    public Bitmap loadBitmapFromView(View v) {

        v.setDrawingCacheEnabled(true);
        Bitmap b = Bitmap.createBitmap(v.getDrawingCache());
        v.setDrawingCacheEnabled(false);
        return b;
    }
    /**
     * Lock shared by both frame callbacks and the pager adapter's reload, so a frame is never
     * drawn while pages are being rebuilt.
     */
    private Object mLocker=new Object();
    /**
     * Frame callback from the single-view stream task. Draws into slot 1 of the channel's page and
     * builds the on-screen info text; frames are dropped while paused or when the page container
     * does not exist.
     */
    @Override
    public void notifyChannelImgae(Bitmap bitmap,QNNVRChannelInformation ch, float fps , String CodecName,double bps)
    {
        synchronized (mLocker) {
            if (!isPaused) {
                // Single view has one slot per page, so the first slot of the channel's page is
                // always the target.
                View Container = mViewPager.findViewWithTag(ch.getViewTag().getViwemodePage());
                if (Container != null) {
                    View imageContainer = Container.findViewById(R.id.IDRELATIVE_CHANNEL_1);
                    QVideoSurfaceView imageViewBitmap = (QVideoSurfaceView) imageContainer.findViewById(R.id.IDIMAGE_CHANNEL);
                    imageViewBitmap.setScaleChangedCallBack(this);
                    try {
                        // Info lines are added in order: server name if enabled, then codec, size,
                        // FPS and bit rate when more information is enabled.
                        String info = "";
                        if (QNNVRDataService.sharedInstance().getAppSettings().showServerName()) {
                            info += (ch.getNVR().getNVRName() + "\n");
                        }

                        if (QNNVRDataService.sharedInstance().getAppSettings().showMoreInformation()) {
                            if (!CodecName.isEmpty()) {
                                info += (getString(R.string.codec) + CodecName + "\n");
                            }
                            if (bitmap !=null) {
                                info += (bitmap.getWidth() + " x " + (bitmap.getHeight() - (CodecName.equalsIgnoreCase("MJPEG")? 0 : 1)) + "\n");
                            }
                            DecimalFormat df = new DecimalFormat("#.##");
                            info += ("FPS:" + df.format(fps) + "\n");
                            double tmp = bps;
                            String str;
                            // Rates above 1024 are shown in Kbit/s, and above 1024 Kbit/s in
                            // Mbit/s, rounded to two decimals: 2,500,000 bps is 2441.4 Kbit/s and
                            // then 2.38 Mbit/s, while 800 stays "800bit/s".
                            if (tmp > 1024) {
                                tmp /= 1024;
                                str = "Kbit/s";
                                if (tmp > 1024) {
                                    tmp /= 1024;
                                    str = "Mbit/s";
                                }

                                tmp = Math.round(100 * tmp) / 100.0;
                                if (tmp >= 100 && str.compareToIgnoreCase("Mbit/s") == 0) {
                                    tmp = 1.0;
                                }
                                info += ("BPS:" + df.format(tmp) + str + "\n");
                            }
                            else {
                                tmp = Math.round(100 * tmp) / 100.0;
                                str = "bit/s";
                                info += ("BPS:" + df.format(tmp) + str + "\n");
                            }
                        }

                        // A null frame shows the connecting text; only a real frame replaces the
                        // image below, so the last picture stays up until then.
                        imageViewBitmap.setStatusText(bitmap!=null?"":getResources().getString(R.string.Connecting));
                        imageViewBitmap.setOSDText(info, 27);

                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    if (bitmap !=null) {
                        imageViewBitmap.setImageBitmap(bitmap,true);
                    }
                }
            }
        }
    }



    /**
     * Wraps the pager around its ends. isPagerScrolled is cleared on drag and set when the pager
     * settles, so an idle state reached without settling, as with a drag past the first or last
     * page, moves to the other end.
     */
    @Override
    public void onPageScrollStateChanged(int state)
    {
        switch (state)
        {
            case ViewPager.SCROLL_STATE_DRAGGING:
                mViewPager.isPagerScrolled=false;
                break;

            case ViewPager.SCROLL_STATE_SETTLING:
                mViewPager.isPagerScrolled=true;
                break;

            // At the last page an unsettled drag goes to page 0; at page 0 it goes to the last
            // page.
            case ViewPager.SCROLL_STATE_IDLE:
                if (mViewPager.getCurrentItem()==mViewPager.getAdapter().getCount()-1 && mViewPager.isPagerScrolled==false)
                {
                    mViewPager.setCurrentItem(0);
                } else if (mViewPager.getCurrentItem()==0 && mViewPager.isPagerScrolled==false)
                {
                    mViewPager.setCurrentItem(mViewPager.getAdapter().getCount()-1);
                }
                break;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Central page-change routine, called by the pager, keys, the carousel and changeViewMode.
     * Positions at or beyond the page count are ignored.
     */
    @Override
    public void onPageSelected(int position)
    {

        // Same ceiling page count as elsewhere: 7 channels at 2 per page gives 3 + 1 = 4.
        int totalPages = mDataSource.channelCount() / getChannelCountOnOneFrame(mViewMode) +
                (mDataSource.channelCount() % getChannelCountOnOneFrame(mViewMode) == 0 ? 0 : 1);
        if (position<totalPages) {
            currentPage = position ;
            String strTitle;
            int saveIndex;
            // Single view makes the page's channel current, requests its PTZ capability and stream
            // info, and shows its badges and PTZ bar; a null channel ends the method before
            // streams restart.
            if (mViewMode == VIEW_MODE_CHANNEL_ONE) {
                mChannel = mDataSource.getChannel(currentPage);
                if (mChannel == null) {
                    return;
                }
                mActionBar.setTitle(mChannel.getChannelName());
                // Get PTZ capability of channels.

                if (mChannel.getPTZAuthentication()) {
                    GetChannelPTZCapabilityTask getChannelPTZCapabilityTask = new GetChannelPTZCapabilityTask(mChannel, this);
                    getChannelPTZCapabilityTask.executeOnExecutor(FULL_TASK_EXECUTOR);
                }

                // Stream info for the newly shown channel feeds the single-view stream list in
                // onStreamSelectBtnClicked.
                GetStreamInfoTask getStreamInfoTask = new GetStreamInfoTask(mChannel, null);
                getStreamInfoTask.executeOnExecutor(FULL_TASK_EXECUTOR);

                View Container = mViewPager.findViewWithTag(currentPage);
                changeChannelFrame(Container);
                showPTZContainer();
                showStatusContainer();
                // In single view the saved index is the page, which equals the channel index.
                saveIndex = currentPage;
            }
            else
            {
                // Multi view titles show the 1-based page out of the total, for example "(2/3)",
                // with the stream mode added in debug mode.
                strTitle=getResources().getString(R.string.Live)+"(" + (currentPage +1) + "/" + totalPages + ")";
                if (QNNVRDataService.sharedInstance().isDebugMode())
                {
                    strTitle+=" StreamMode = " + mStreamMode;
                }
                mActionBar.setTitle(strTitle);

                View Container = mViewPager.findViewWithTag(currentPage);
                if (Container!=null) {
                    int count = getChannelCountOnOneFrame(mViewMode);
                    // Slots past the last channel on a partly filled page are made INVISIBLE
                    // before the frame is laid out again.
                    for (int i = 0; i < ViewIds.length; i++) {
                        View v = Container.findViewById(ViewIds[i]);
                        v.setVisibility(i < count && mDataSource.channelCount() > currentPage * count + i ? View.VISIBLE : View.INVISIBLE);
                    }
                    changeChannelFrame(Container);

                }
                // In multi view the saved index is the page's first channel: page 2 at 4 per page
                // saves 8.
                saveIndex = currentPage*getChannelCountOnOneFrame(mViewMode);
            }
            // Streams restart on every page selection, even when the page did not change, so each
            // layout, mode or carousel step gets fresh tasks for the shown channels.
            RestartGetStreamTask();
            mViewPager.setCurrentItem(currentPage);
            // The saved index is the channel index computed above, not the page number.
            mDataSource.setLiveViewMonitorState(mViewMode, saveIndex, mSequentialMode,mStreamMode);
            showPTZContainer();
            showStatusContainer();
        }

    }
    /**
     * Capability result for any channel; toolbars refresh only when it is the channel on screen.
     * When the preset bit is set, the preset table is fetched, which UpdateMoreMenu needs to
     * enable the preset item.
     */
    @Override
    public void notifyChannelPTZCapability(QNNVRChannelInformation ch)
    {
        if (mChannel.equals(ch))
        {
            showPTZContainer();
            updateChannelStatus();
        }


        // Get presets of channels.
        if ((ch.getPTZCapbility() & NVRHttpDef.PTZ_CAPABILITY_BITMASK_PRESET) != 0)
        {
            GetChannelPTZPresetTableTask getChannelPTZPresetTableTask = new GetChannelPTZPresetTableTask(ch);
            getChannelPTZPresetTableTask.executeOnExecutor(FULL_TASK_EXECUTOR);
        }
    }
    /**
     * Frame callback from a QLive task. Returns false for an empty bitmap, a null channel, a
     * channel without a view tag, or a channel not on the current page; otherwise true, even when
     * the page container has not been created yet.
     */
    @Override
    public boolean notifyGetQLiveFrame(QNNVRChannelInformation ch, Bitmap bitmap, float fps, String CodecName, double bps) throws Exception {
        synchronized (mLocker) {
            boolean bRet = false;
            do {
                // A null or zero-size bitmap is treated as no frame and never drawn.
                if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0 || ch == null) {
                    Log.i("LiveView", "Empty QLive Bitmap");
                    break;
                }


                ViewTag tag = ch.getViewTag();
                if (tag == null) {
                    break;
                }

                // Frames for channels not on the shown page are dropped.
                if (currentPage != tag.getViwemodePage()) {
                    break;
                }
                // Set before the container lookup, so a frame for the current page counts as
                // accepted even if no view exists to draw it.
                bRet = true;

                View Container = mViewPager.findViewWithTag(tag.getViwemodePage());
                if (Container == null) {
                    break;
                }
                // The channel's slot index from its ViewTag picks the exact slot on the page.
                View imageContainer = Container.findViewById(ViewIds[tag.getIndex()]);
                QVideoSurfaceView imageView = (QVideoSurfaceView) imageContainer.findViewById(R.id.IDIMAGE_CHANNEL);

                String info = "";
                try {
                    if (QNNVRDataService.sharedInstance().getAppSettings().showServerName()) {
                        info += (ch.getNVR().getNVRName() + "\n");
                    }

                    // In grids the info starts with the channel name; in single view it starts
                    // with the codec instead. Size, FPS and rate follow as in notifyChannelImgae.
                    if (QNNVRDataService.sharedInstance().getAppSettings().showMoreInformation()) {
                        if(mViewMode != VIEW_MODE_CHANNEL_ONE)
                            info += (ch.getChannelName() + "\n");
                        if (mViewMode==VIEW_MODE_CHANNEL_ONE)
                            info += (getString(R.string.codec) + CodecName + "\n");

                        info += (bitmap.getWidth() + " x " + (bitmap.getHeight() - (CodecName.equalsIgnoreCase("MJPEG") ? 0 : 1)) + "\n");

                        DecimalFormat df = new DecimalFormat("#.##");
                        info += ("FPS:" + df.format(fps) + "\n");
                        double tmp = bps;
                        String str;
                        if (tmp > 1024) {
                            tmp /= 1024;
                            str = "Kbit/s";
                            if (tmp > 1024) {
                                tmp /= 1024;
                                str = "Mbit/s";
                            }

                            tmp = Math.round(100 * tmp) / 100.0;
                            if (tmp >= 100 && str.compareToIgnoreCase("Mbit/s") == 0) {
                                tmp = 1.0;
                            }
                            info += ("BPS:" + df.format(tmp) + str + "\n");
                        } else {
                            tmp = Math.round(100 * tmp) / 100.0;
                            str = "bit/s";
                            info += ("BPS:" + df.format(tmp) + str + "\n");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Single view uses an OSD value of 27, grids 0.
                imageView.setOSDText(info, mViewMode==VIEW_MODE_CHANNEL_ONE?27:0);

                imageView.setStatusText("");
                imageView.setImageBitmap(bitmap ,true);
                imageView.setScaleChangedCallBack(this);
                imageView.setChannel(ch);

            } while (false);
            return bRet;
        }
    }
    /**
     * Called when a QLive task ends. Cancelled tasks are left alone; otherwise the task is dropped
     * from the list and the same channel is restarted with the current stream settings.
     */
    @Override
    public void notifyQLiveStreamEnd(GetQLiveChannelViewTask task, boolean isCanceled) {
        if (!isCanceled)
        {
            Log.i("LiveView", "notifyQLiveStreamEnd");
            // Repeats the stream-id table of RestartGetStreamTask: for example mode 0 with two
            // slots gives 2.
            int nChannelCount=getChannelCountOnOneFrame(mViewMode);
            int nStreamid;
            if (mStreamMode==0)
            {
                if (nChannelCount==2)
                {
                    nStreamid=2;
                }
                else if (nChannelCount>=3 && nChannelCount<=4)
                {
                    nStreamid=1;
                }
                else
                {
                    nStreamid=0;
                }
            }
            else if (mStreamMode==1)
            {
                if (nChannelCount>=2 && nChannelCount<=4)
                {
                    nStreamid=2;
                }
                else
                {
                    nStreamid=1;
                }
            }
            else
            {
                if (nChannelCount==2)
                {
                    nStreamid=1;
                }
                else
                {
                    nStreamid=0;
                }
            }
            // Removal and restart happen under the list lock so RestartGetStreamTask or onPause
            // cannot cancel and clear the list in between.
            synchronized (listLiveStreamTask) {
                listLiveStreamTask.remove(task);
                Log.i("LiveView", "Remove Stream Task : " + listLiveStreamTask.size());
                QNNVRChannelInformation ch = task.getChannelInfo();
                if (ch != null && ch.getMonitorPermission() && ch.isSettingable() && ch.isSupported()) {
                    Log.i("LiveView", "CH=" + ch.getChannelName() + " Stream End & Restart");
                    // In single view with a non-negative played stream id the restart uses the
                    // single-channel task instead of another QLive task.
                    if (mViewMode == VIEW_MODE_CHANNEL_ONE && getSingleChannelPlayedSteamId()>=0) {
                        GetSingleViewStreamTask getSingleViewLiveStreamTask = new GetSingleViewStreamTask(LiveView.this, ch, VMobileAppSettings.isEnableAudio() && ch.getAudioPermission(), VMobileAppSettings.isEnableVideoLimitation(), LiveView.this);
                        listLiveStreamTask.add(getSingleViewLiveStreamTask);
                        getSingleViewLiveStreamTask.executeOnExecutor(STREAM_THREAD_POOL);
                    } else   {
                        for (int i = 0; i < mDataSource.channelCount(); i++) {
                            // Identity comparison finds the data-source index of this channel
                            // object, which the QLive task needs; only the first match is
                            // restarted.
                            if (mDataSource.getChannel(i) == ch) {

                                Log.i("LiveView", "CH=" + ch.getChannelName() + " Restart");
                                GetQLiveChannelViewTask getQLiveChannelViewTask = new GetQLiveChannelViewTask(LiveView.this, mDataSource, i, 0, nStreamid, LiveView.this);
                                listLiveStreamTask.add(getQLiveChannelViewTask);
                                getQLiveChannelViewTask.executeOnExecutor(STREAM_THREAD_POOL);
                                break;
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Touch handler for continuous PTZ buttons: ACTION_DOWN starts a move and ACTION_UP ends it;
     * other actions are ignored. It returns true for every event, so these buttons never get click
     * events.
     */
    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN || ev.getAction() == MotionEvent.ACTION_UP) {
            switch (v.getId()) {
                case R.id.IDBTN_FOCUS_FAR:
                case R.id.IDBTN_FOCUS_NEAR:
                case R.id.IDBTN_ZOOM_OUT:
                case R.id.IDBTN_ZOOM_IN:
                case R.id.IDBTN_PTZ_LEFT:
                case R.id.IDBTN_PTZ_RIGHT:
                case R.id.IDBTN_PTZ_UP:
                case R.id.IDBTN_PTZ_DOWN:
                    onPTZCtrlsBtnClicked(v.getId(), ev.getAction() == MotionEvent.ACTION_DOWN);
                    break;
            }
        }
        return true;
    }
    /**
     * Carousel step: unless the stream dialog is open, it selects the next page with wraparound,
     * then re-posts itself while the carousel is on. Exceptions are swallowed so the re-post is
     * not skipped.
     */
    private Runnable sequentialRunnable = new Runnable() {

        @Override
        public void run() {
            if (mSequentialMode) {
                try {
                    if (!bShowSelectStream) {
                        int totalPages = mDataSource.channelCount() / getChannelCountOnOneFrame(mViewMode) +
                                (mDataSource.channelCount() % getChannelCountOnOneFrame(mViewMode) == 0 ? 0 : 1);
                        // With 3 pages, page 2 goes to 0.
                        onPageSelected((currentPage + 1) % totalPages);
                    }
                } catch (Exception e) {

                }
                // The next step is scheduled only while mSequentialMode is still true;
                // setSequentialMode(false) also removes any pending post.
                mHandler.postDelayed(sequentialRunnable,QNNVRDataService.sharedInstance().getAppSettings().getSequencialTimeInterval());
            }
        }
    };
    /**
     * Puts the merged fault image into slot 1 of the channel's page. Skipped while paused; any
     * exception is ignored.
     */
    private void setFailImage(QNNVRChannelInformation ch) {
        if (!isPaused) {
            try {

                View Container = mViewPager.findViewWithTag(ch.getViewTag().getViwemodePage());
                if (Container != null) {
                    if (bitmapFail==null)
                    {
                        bitmapFail = BmpFunc.mergeBitmap(bitmapDefault, BitmapFactory.decodeResource(getResources(), R.drawable.fault_channel));
                    }
                    View imageContainer = Container.findViewById(R.id.IDRELATIVE_CHANNEL_1);
                    QVideoSurfaceView imageViewBitmap = (QVideoSurfaceView) imageContainer.findViewById(R.id.IDIMAGE_CHANNEL);
                    imageViewBitmap.setImageBitmap(bitmapFail, true);
                }
            } catch (Exception e) {
            }
        }
    }
    /**
     * Single-view stream error: shows the disconnect text on slot 1 of the channel's page, unless
     * paused.
     */
    @Override
    public void notifyError(QNNVRChannelInformation ch, GetSingleViewStreamTask task) throws Exception {
        if (!isPaused) {
            View Container = mViewPager.findViewWithTag(ch.getViewTag().getViwemodePage());
            if (Container != null) {
                View imageContainer = Container.findViewById(R.id.IDRELATIVE_CHANNEL_1);

                QVideoSurfaceView imageView = (QVideoSurfaceView) imageContainer.findViewById(R.id.IDIMAGE_CHANNEL);
                if (imageView != null) {
                    imageView.setStatusText(getResources().getString(R.string.Disconnect));
                }
            }
        }
    }

    /**
     * The frame was too big: after the status text, the channel moves to its next stream and all
     * streams restart so the change takes effect.
     */
    @Override
    public void notifyImageTooBig(QNNVRChannelInformation ch) {
        if (!isPaused) {
            View Container = mViewPager.findViewWithTag(ch.getViewTag().getViwemodePage());
            if (Container != null) {
                View imageContainer = Container.findViewById(R.id.IDRELATIVE_CHANNEL_1);
                QVideoSurfaceView imageView = (QVideoSurfaceView) imageContainer.findViewById(R.id.IDIMAGE_CHANNEL);
                if (imageView != null) {
                    imageView.setStatusText(getResources().getString(R.string.ImageTooBig));
                }

                ch.setNextStream();
                RestartGetStreamTask();
            }
        }
    }

    /**
     * Decode error: shows the error text, then moves the channel to its next stream and restarts
     * streams, as for an oversized image.
     */
    @Override
    public void notifyDecodeError(QNNVRChannelInformation ch) {
        if (!isPaused) {
            try {


                View Container = mViewPager.findViewWithTag(ch.getViewTag().getViwemodePage());
                Log.i(TAG, "ViewTAG: " + ch.getViewTag().getIndex());
                if (Container != null) {
                    View imageContainer = Container.findViewById(R.id.IDRELATIVE_CHANNEL_1);
                    QVideoSurfaceView imageView = (QVideoSurfaceView) imageContainer.findViewById(R.id.IDIMAGE_CHANNEL);
                    if (imageView != null) {
                        imageView.setStatusText(getResources().getString(R.string.Error));
                    }
                    ch.setNextStream();
                    RestartGetStreamTask();

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Frames from the single-view task arrive through notifyChannelImgae; this callback and
     * notifyStreamProgress are left empty.
     */
    @Override
    public void notifyStreamBitmap(Bitmap bitmap, String timeStamp, QNNVRChannelInformation ch , float fps, String CodecName, double bps ) {

    }

    @Override
    public void notifyStreamProgress(QNNVRChannelInformation ch, int progress) {

    }

    /**
     * Single-view stream ended. Cancelled endings are ignored; otherwise a non-200 response shows
     * the fault image, single view restarts streams, and the status text becomes connecting for
     * 200 or disconnect for anything else. Exceptions are swallowed.
     */
    @Override
    public void notifyStreamEnd(GetSingleViewStreamTask task, boolean isCanceled) {
        int nResponseCode=task.getResponseCode();

        try{
        if (!isCanceled) {

                if(task.getChannelInformation()!=null && nResponseCode!=200)
                    setFailImage(task.getChannelInformation());
                // The restart happens only in single view; in a grid these tasks are not started
                // by RestartGetStreamTask.
                if (mViewMode == VIEW_MODE_CHANNEL_ONE  ) {

                    Log.e("Network Disconnect", "" + (task.getChannelInformation() != null ? task.getChannelInformation().getChIdx() : "") + " isCanceled :" + (isCanceled ? "True" : "False"));

                    RestartGetStreamTask();


                }

                View Container = mViewPager.findViewWithTag(task.getChannelInformation().getViewTag().getViwemodePage());
                if (Container != null) {
                    View imageContainer = Container.findViewById(R.id.IDRELATIVE_CHANNEL_1);
                    QVideoSurfaceView imageView = (QVideoSurfaceView) imageContainer.findViewById(R.id.IDIMAGE_CHANNEL);
                    if (imageView != null) {
                        imageView.setStatusText(getResources().getString(nResponseCode==200?R.string.Connecting:R.string.Disconnect));
                    }
                }
            }
        }
        catch (Exception e)
        {

        }

    }

    /**
     * Log counter listener: updates the badge like init does and passes the count to triggerAlert.
     */
    @Override
    public void notifyLogCounterUpdate(int count)
    {
        TextView tvLogCount = (TextView)findViewById(R.id.IDTEXT_LOGS_COUNT);

        tvLogCount.setVisibility(count>0?View.VISIBLE:View.INVISIBLE);
        tvLogCount.setText(""+count);
        triggerAlert(count);
    }
    /**
     * Pager adapter holding one fragment per page; reload rebuilds the list whenever the slots per
     * page change.
     */
    public class LiveViewPagerAdapter extends FragmentPagerAdapter {

        ArrayList<Fragment> arrayListPage=new ArrayList<Fragment>();
        public LiveViewPagerAdapter(FragmentManager fm) {
            super(fm);
            reload();
        }
        /**
         * Creates ceil(channels / slots per page) fragments, each told its page index through the
         * "ch" argument: 10 channels at 4 per page gives 3 fragments with indexes 0, 1 and 2.
         */
        public void reload ()
        {
            try {
                // Held under mLocker so frame callbacks cannot look up containers while the page
                // list is replaced.
                synchronized (mLocker) {
                    int count = LiveView.this.getChannelCountOnOneFrame(mViewMode);
                    int nPages = LiveView.this.mDataSource.channelCount() / count + (LiveView.this.mDataSource.channelCount() % count == 0 ? 0 : 1);
                    arrayListPage.clear();
                    for (int i = 0; i < nPages; i++) {
                        LiveViewFragment fragment = new LiveViewFragment();
                        Bundle bundle = new Bundle();
                        bundle.putInt("ch", i);
                        fragment.setArguments(bundle);
                        arrayListPage.add(fragment);
                    }
                    notifyDataSetChanged();
                }
            }catch (OutOfMemoryError e)
            {
                e.printStackTrace();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * POSITION_NONE makes the pager drop and recreate every page after notifyDataSetChanged,
         * so pages built for the old mode do not linger.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        /**
         * Positions past the list return null.
         */
        @Override
        public Fragment getItem(int i) {
            return i<arrayListPage.size()?arrayListPage.get(i) : null;
        }

        @Override
        public int getCount() {
            return arrayListPage.size();
        }

        /**
         * The title comes from the channel whose index equals the page position.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            return mDataSource.getChannel(position).getChannelName();
        }
    }
    /**
     * One pager page. It inflates the frame layout, tags the container with its page index so
     * findViewWithTag(page) finds it, and has the activity show the status bar and lay out its
     * slots.
     */
    public static class LiveViewFragment extends Fragment
    {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            View rootView = null;
            LiveView activity = (LiveView) getActivity();
            int Index = -1;
            if (activity != null) {
                Bundle args = getArguments();
                if (args != null) {
                    // A missing argument leaves Index at -1, and no view is created.
                    Index = args.getInt("ch");
                }
                if (Index != -1) {
                    try {
                        rootView = inflater.inflate(R.layout.live_channel_frame, container, false);
                        View Container = rootView.findViewById(R.id.liveviewContainer);
                        Container.setTag(Index);

                        activity.showStatusContainer();
                        // Lays out this page's slots at once so it shows placeholders or previews
                        // before any frame arrives.
                        activity.changeChannelFrame(Container);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return rootView;
        }
    }

    /**
     * Depth-style page animation: the page moving off to the left slides normally, while the one
     * entering from the right fades in and grows from 75% to full size.
     */
    private class DepthPageTransformer implements ViewPager.PageTransformer {
        /**
         * At position 0.5 the scale is 0.75 + 0.25 * 0.5 = 0.875 and the alpha is 0.5.
         */
        private static final float MIN_SCALE = 0.75f;
        @Override
        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();

            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0);

            } else if (position <= 0) { // [-1,0]
                // Use the default slide transition when moving to the left page
                view.setAlpha(1);
                view.setTranslationX(0);
                view.setScaleX(1);
                view.setScaleY(1);

            } else if (position <= 1) { // (0,1]
                // Fade the page out.
                view.setAlpha(1 - position);

                // Counteract the default slide transition
                view.setTranslationX(pageWidth * -position);

                // Scale the page down (between MIN_SCALE and 1)
                float scaleFactor = MIN_SCALE
                        + (1 - MIN_SCALE) * (1 - Math.abs(position));
                // At position 1 the page is at MIN_SCALE and fully transparent; at position 0 it
                // is at full size.
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);

            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0);
            }
        }
    }


    /**
     * Inflates the menu that holds the "more" action, which opens the popup in
     * onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_more, menu);
        return super.onCreateOptionsMenu(menu);
    }
    /**
     * Wires and refreshes every item of the popup menu. Returns false without doing anything when
     * no popup is open; a failing item is printed and skipped so the rest are still updated.
     */
    public boolean UpdateMoreMenu()
    {
        boolean bRet=false;
        if (mPopMenuDialog!=null) {
            for (int i = 0; i < MoreMenuIds.length; i++) {
                try
                {
                    int nID = MoreMenuIds[i];
                    AppCompatButton item = (AppCompatButton) mPopMenuDialog.findViewById(nID);
                    // Each item gets a click and a touch listener; the touch listener runs the
                    // action on ACTION_UP and returns true for all other actions.
                    item.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            LiveView.this.onMoreMenuItemClick(v);
                        }
                    });
                    item.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            return event.getAction() == MotionEvent.ACTION_UP? LiveView.this.onMoreMenuItemClick(v) : true;
                        }
                    });
                    // Pause shows Resume or Pause; snapshot and share are enabled only in single
                    // view, and each disabled item gets its greyed icon.
                    switch (nID)
                    {
                        case R.id.action_pause:
                            item.setText(isPaused ? getResources().getString(R.string.Resume) : getResources().getString(R.string.Pause));
                            break;
                        case R.id.action_snapshot:
                            if (mViewMode != VIEW_MODE_CHANNEL_ONE) {
                                item.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_snapshot_d, 0,
                                        0, 0);
                                item.setEnabled(false);
                            } else {
                                item.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_snapshot, 0,
                                        0, 0);
                                item.setEnabled(true);
                            }
                            break;
                        // PTZ is enabled only in single view with PTZ authentication and at least
                        // one of pan, tilt, zoom or focus.
                        case R.id.action_PTZ:
                            item.setEnabled(false);
                            item.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_ptz_d, 0,
                                    0, 0);
                            if (mViewMode == VIEW_MODE_CHANNEL_ONE) {

                                int PTZCapability = mChannel.getPTZCapbility();

                                if (mChannel.getPTZAuthentication() && (((PTZCapability & NVRHttpDef.PTZ_CAPABILITY_BITMASK_PAN) != 0) ||
                                        ((PTZCapability & NVRHttpDef.PTZ_CAPABILITY_BITMASK_TILT) != 0) ||
                                        ((PTZCapability & NVRHttpDef.PTZ_CAPABILITY_BITMASK_ZOOM) != 0) ||
                                        ((PTZCapability & NVRHttpDef.PTZ_CAPABILITY_BITMASK_FOCUS) != 0))) {
                                    item.setEnabled(true);
                                    item.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_ptz, 0,
                                            0, 0);
                                }
                            }
                            break;
                        // Preset is enabled only in single view with PTZ authentication, the
                        // preset bit, and at least one fetched preset.
                        case R.id.action_preset:
                            item.setEnabled(false);
                            item.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_presetpoint_d, 0,
                                    0, 0);
                            if (mViewMode == VIEW_MODE_CHANNEL_ONE) {

                                int PTZCapability = mChannel.getPTZCapbility();
                                if (mChannel.getPTZAuthentication() && (PTZCapability & NVRHttpDef.PTZ_CAPABILITY_BITMASK_PRESET) != 0 && mChannel.getPresetInfoArray().length > 0) {
                                    item.setEnabled(true);
                                    item.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_presetpoint, 0,
                                            0, 0);
                                }
                            }

                            break;
                        // The stream item is always enabled; its label matches the dialog title
                        // onStreamSelectBtnClicked will show.
                        case R.id.action_video_compression:
                            item.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_videicompression, 0,
                                    0, 0);
                            item.setText(mViewMode == VIEW_MODE_CHANNEL_ONE ? getString(R.string.Video_Stream) : getString(R.string.Streaming_Priority));
                            item.setEnabled(true);

                            break;
                        case R.id.action_share:
                            if (mViewMode != VIEW_MODE_CHANNEL_ONE) {
                                item.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_share_d, 0,
                                        0, 0);
                                item.setEnabled(false);
                            } else {
                                item.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_share, 0,
                                        0, 0);
                                item.setEnabled(true);
                            }
                            break;
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

            }
            bRet=true;
        }
        return bRet;
    }
    /**
     * Runs the action for a popup item and closes the popup. Unknown ids return false and leave
     * the popup open.
     */
    public boolean onMoreMenuItemClick(View item)
    {
        boolean bRet=true;
        switch (item.getId())
        {
            case R.id.action_pause:
                onPauseBtnClicked();
                break;
            case R.id.action_snapshot:
                onSnapshotBtnClicked();
                break;
            case R.id.action_viewmode:
                onViewModeBarBtnClicked();
                break;
            case R.id.action_PTZ:
                onPTZToggleBtnClicked();
                break;
            case R.id.action_preset:
                onPTZPresetBtnClicked();
                break;
            case R.id.action_video_compression:
                onStreamSelectBtnClicked();
                break;
            case R.id.action_share:
                showShareOption();
                break;

            case R.id.action_fullscreen:
                SetFullScreen(true);
                break;
            default:
                return false;
        }

        // Clearing the field lets UpdateMoreMenu and onConfigurationChanged tell that no popup is
        // open.
        if (mPopMenuDialog!=null) {
            mPopMenuDialog.dismiss();
            mPopMenuDialog=null;
        }
        return bRet;
    }
    /**
     * Shows the popup menu at the top-right corner of the window, then fills in its items.
     */
    private void ShowMoreMenu()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(LiveView.this);

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.popup_menu_view, (ViewGroup) mViewPager, false);

        builder.setView(view);
        builder.setCancelable(true);
        mPopMenuDialog = builder.show();
        // top-right corner
        mPopMenuDialog.getWindow().setGravity(Gravity.TOP | Gravity.RIGHT);
        mPopMenuDialog.setCanceledOnTouchOutside(true);
        // Must run after show, because the dialog's item views are looked up through
        // mPopMenuDialog.findViewById.
        UpdateMoreMenu();

    }


    /**
     * Only the "more" action is handled here; everything else goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bRet = false;
        switch (item.getItemId()) {
            case R.id.action_more:
                bRet = true;
                ShowMoreMenu();
                break;
            default:
                bRet = super.onOptionsItemSelected(item);
                break;
        }
        return bRet;
    }

    /**
     * Shows the restore button only in full screen and lays out the current page again at the new
     * size.
     */
    @Override
    protected void SetFullScreen(boolean bEnabled)
    {
        super.SetFullScreen(bEnabled);
        if (mBtnShowBar!=null)
            mBtnShowBar.setVisibility(bEnabled?View.VISIBLE:View.GONE);
        if (mViewPager!=null)
        {
            View Container = mViewPager.findViewWithTag(currentPage);
            changeChannelFrame(Container);
        }
    }
    /**
     * Undoes what init registered: both snapshot receivers and the log counter listener. The task
     * list field is set to null first.
     */
    @Override
    protected void deinit()
    {
        listLiveStreamTask=null;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(saveSnapshot);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(shareSnapshot);
        QNNVRDataService.sharedInstance().unregisterLogCounterListener(this);
    }

    /**
     * Channel status result from GetChannelStatusTask; the recorder argument is not used and the
     * current channel's badges are refreshed.
     */
    @Override
    public void updateChannelStatus(QNNVRInformation info) {
        updateChannelStatus();
    }

    /**
     * Notification status updates are ignored by this screen.
     */
    @Override
    public void updateNotifyStatus(QNNVRInformation info) {

    }


    /**
     * Attaches the fisheye OpenGL view and feeds it the current image. Nothing is attached when
     * the device lacks OpenGL ES 2.0; out-of-memory errors are logged and followed by a garbage
     * collection request.
     */
    private void startFisheyes()
    {
        boolean supportsEs2=true;
        try {
            // The GL surface is created once and kept for later toggles.
            if (mGLSurfaceView==null)
                mGLSurfaceView =new MainGLSurfaceView(this);
            // The decoded snapshot replaces the preview when snapshot bytes exist.
            Bitmap bmp=mChannel.getPreview();
            if (mChannel.getSnapshot()!=null)
            {
                bmp = BitmapFactory.decodeByteArray(mChannel.getSnapshot(), 0, mChannel.getSnapshot().length);
            }

            ActivityManager activityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
            ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
            // reqGlEsVersion packs the major version in the upper 16 bits, so 0x20000 means OpenGL
            // ES 2.0 or newer.
            supportsEs2 = configurationInfo.reqGlEsVersion >= 0x20000;

            if (supportsEs2) {

                if(mGLSurfaceView!=null)
                if(!isSetRender) {
                    mGLSurfaceView.setEGLContextClientVersion(2);
                    DisplayMetrics dm = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(dm);
                    // The renderer comes from a shared instance and is set only on the first
                    // start, with the screen density; later starts resume the paused surface.
                    renderer = fisheyesRenderer.sigleInstance(this);
                    mGLSurfaceView.setRenderer(renderer,dm.density);
                    isSetRender = true;
                }else
                {
                    mGLSurfaceView.onResume();
                }
                // The frame is passed through a static field of the renderer, so the renderer
                // reads whatever image was set last.
                if(bmp!=null)
                    fisheyesRenderer.stream=bmp;

                if(llSurfaceContainer==null)
                {
                    llSurfaceContainer = (LinearLayout)findViewById(R.id.ll_livesurfcaeview);
                }
                // The container is looked up once and reused; the GL view is added on every start
                // because onFisheyesAction removes it again on stop.
                llSurfaceContainer.addView(mGLSurfaceView);
                llSurfaceContainer.setVisibility(View.VISIBLE);

            }

        } catch (OutOfMemoryError e) {

            Log.e("dev debug", "dev out of memory in startFisheyes");
            System.gc();
            e.printStackTrace();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
