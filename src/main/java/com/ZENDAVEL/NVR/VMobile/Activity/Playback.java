/*
 * Plays back recorded video from one channel of a network video recorder over a time window, with
 * seek bar, play/pause, previous/next, speed, quality and snapshot controls. init builds the views
 * and calls initPlayback, which derives the window from intent extras and starts a
 * GetPlaybackSessionTask. Its session id arrives in notifySession, which starts a
 * GetSingleViewStreamTask whose decoded frames come back through notifyStreamBitmap. Playback
 * commands go to the server as HTTP GETs on background tasks that read the shared
 * mPlaybackSessionId and mChannelInformation. Stream end, retry and quality switch each close the
 * session and eventually call initPlayback again, which cancels both tasks, with timeSeconds
 * carrying the position across the restart.
 */
package com.ZENDAVEL.NVR.VMobile.Activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ZENDAVEL.Common.Function.BmpFunc;
import com.ZENDAVEL.Common.Function.CommFunc;
import com.ZENDAVEL.Common.View.QVideoSurfaceView;
import com.ZENDAVEL.NVR.VMobile.DataService.GetPlaybackSessionTask;
import com.ZENDAVEL.NVR.VMobile.DataService.GetSingleViewStreamTask;
import com.ZENDAVEL.NVR.VMobile.DataService.QNNVRChannelInformation;
import com.ZENDAVEL.NVR.VMobile.DataService.QNNVRDataService;
import com.ZENDAVEL.NVR.VMobile.DataService.QNNVRDataSource;
import com.ZENDAVEL.NVR.VMobile.R;
import com.ZENDAVEL.android.util.AndroidUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * The activity is its own click, touch, seek-bar, popup-menu and task callback target, so the
 * session and stream tasks report straight back into the methods below.
 */
public class Playback extends BaseActivity implements PopupMenu.OnMenuItemClickListener, SeekBar.OnSeekBarChangeListener,
        GetPlaybackSessionTask.GetSessionInterface,
        GetSingleViewStreamTask.GetSingleViewStreamInterface, View.OnTouchListener {
    public static final String TAG = "Playback";
    public static final int EVENT_LOG_FILE_SECONDS = 60;
    /**
     * Intent extra keys; initPlayback reads the channel index, the start and end times, the
     * recording type and the recording source from the launching intent.
     */
    public static final String PLAYBACK_CHANNEL_INDEX = "PlaybackChannelIndex";
    /**
     * Start and end are read as seconds since the epoch and multiplied by 1000 for Date; a missing
     * or non-increasing pair falls back to the last 24 hours.
     */
    public static final String PLAYBACK_START_TIME = "PlaybackStartTime";
    public static final String PLAYBACK_END_TIME = "PlaybackEndTime";
    public static final String PLAYBACK_RECORDING_TYPE = "PlaybackRecordingType";
    public static final String PLAYBACK_RECORDING_SOURCE = "PlaybackRecordingSource";
    public static final String PLAYBACK_SERVER_INDEX = "PlaybackServerIndex";
    public static final String PLAYBACK_EVENT_ID = "PlaybackEventId";
    public static final String PLAYBACK_SEQ_NUM = "PlaybackSeqNum";
    /**
     * Indexes into the speed cycle driven by onSpeedTimes; the five modes wrap around, and
     * getSpeedTimeParam turns a mode into the server's speed value.
     */
    private static final int PLAYBACK_SPEED_TIME_MODE_1 = 0;
    private static final int PLAYBACK_SPEED_TIME_MODE_2 = 1;
    private static final int PLAYBACK_SPEED_TIME_MODE_3 = 2;
    private static final int PLAYBACK_SPEED_TIME_MODE_4 = 3;
    private static final int PLAYBACK_SPEED_TIME_MODE_5 = 4;
    private static final int PLAYBACK_SPEED_TIME_MODE_COUNT = 5;

    /**
     * Footer buttons that init wires to onClick through setViewsClickListener.
     */
    private static final int[] FooterBtnIds = {
            R.id.IDBTN_PREVIOUS, R.id.IDBTN_PLAY_PAUSE, R.id.IDBTN_NEXT, R.id.IDBTN_SPEED, R.id.IDBTN_SNAPSHOT, R.id.IDBTN_HDLOW
    };
    /* Functionality variables */
    private int mChannelIndex = 0;
    private Date mStartDateTime = null;
    private Date mEndDateTime = null;
    private int mRecordingType = 0;
    private int mRecordingSource = 0;
    /**
     * Null until notifySession receives a session; while it is null sendPlaybackCtrlCmd sends
     * nothing, the keep-alive stops and onPlayPauseBtnClicked only shows the retry overlay.
     */
    private String mPlaybackSessionId = null;
    /**
     * True while frames should be drawn; notifyStreamBitmap, notifyError and notifyStreamEnd all
     * branch on it.
     */
    private boolean mPlaying = false;
    private int mSpeedTimeMode = 0;
    private QNNVRChannelInformation mChannelInformation;
    private SeekBar mSeekBar = null;
    /**
     * -1 means the user has not moved the bar during the current touch, so onStopTrackingTouch
     * sends no seek.
     */
    private int mSeekPrograss = -1;
    /* UI variables */
    private ImageButton mBtnShowBar;
    /**
     * Set when the stream reaches the end of the window; it suppresses the play command in
     * notifySession and onPlayPauseBtnClicked and makes the next session come up paused at offset
     * 0.
     */
    private boolean isPlayEnd = false;
    private Handler mHandler = new Handler();
    /* Image scale variables */
    private int playbackWidth = 0;
    private int playbackHeight = 0;
    private GetSingleViewStreamTask streamTask = null;  //Connect to NVR to get playback stream
    private boolean isLOW = false;  //Low Quality
    /**
     * True from a quality toggle until the close task's onPostExecute restarts playback
     * successfully; while it is true a further toggle does not flip the quality flag again.
     */
    private boolean isRunning = false;
    /**
     * initPlayback sets this to 3 when isLOW is set and to 1 otherwise, and passes it with the
     * session request.
     */
    private int dataType = 1;
    private GetPlaybackSessionTask getPlaybackSessionTask = null;
    /**
     * Last shown position in seconds after mStartDateTime; initPlayback puts the thumb back there
     * and notifySession seeks there when it is non-zero, so a restart resumes from the same point.
     * Example: a frame stamped 90 s after the window start sets it to 90.
     */
    private long timeSeconds = 0;
    private ProgressDialog waitPlayBackDialog;
    /**
     * Static cached pool shared by every task started here, so session, seek, command and stream
     * requests run in parallel instead of queuing on AsyncTask's default serial executor.
     */
    private static ExecutorService FULL_TASK_EXECUTOR = Executors.newCachedThreadPool();
    /* Events */
    private BroadcastReceiver saveSnapshot = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("Jordan", "Got 'SaveSnapshot' message");
            saveSnapshot();
        }
    };
    private BroadcastReceiver shareSnapshot = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("Jordan", "Got 'ShareSnapshot' message");
            shareSnapshot();
        }
    };
    /**
     * While a session exists and playback is paused, sends the live command and reschedules itself
     * every 10 seconds; resuming, losing the session or stopCurrentChannelPlayback ends the chain.
     */
    private Runnable keepliveRunnable = new Runnable() {
        public void run() {
            if (mPlaybackSessionId != null && !mPlaying) {
                sendPlaybackCtrlCmd("live");

                mHandler.postDelayed(keepliveRunnable, 10000);
            }
        }
    };

    /**
     * {@inheritDoc}
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        playbackWidth = mContentWidth;
        playbackHeight = mContentHeight;
    }

    public void onStart() {
        super.onStart();

    }

    public void onStop() {
        super.onStop();

    }

    /**
     * Besides the footer buttons, handles the show-bar button, which leaves full screen.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.IDBTN_HDLOW:
                onSelectedHDLOWClicked();
                break;
            case R.id.IDBTN_PREVIOUS:
                onPreviousBtnClicked();
                break;
            case R.id.IDBTN_PLAY_PAUSE:
                onPlayPauseBtnClicked();
                break;
            case R.id.IDBTN_NEXT:
                onNextBtnClicked();
                break;
            case R.id.IDBTN_SPEED:
                onSpeedTimes();
                break;
            case R.id.IDBTN_SNAPSHOT:
                onSnapshot();
                break;
            case R.id.IDBTN_SHOW_BAR:
                SetFullScreen(false);
                break;
        }
    }

    /**
     * Only user drags record a pending seek; setProgress calls from frame updates arrive with
     * fromUser false and are ignored.
     */
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            mSeekPrograss = progress;

            // Set seek date time to date time text view.
            try {
                // Update date/time text only when playback is stopped.
                if (!mPlaying) {
                    // While playing, notifyStreamBitmap writes the frame timestamp into this label
                    // instead. Example: with the window starting at 10:00:00 and progress 90, the
                    // time part reads 10:01:30.
                    long milliseconds = (transferDateTimeToGMTSeconds(mStartDateTime) + (long) progress) * 1000;
                    Date seekDateTime = new Date(milliseconds);
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    TextView tvTime = (TextView) findViewById(R.id.IDTEXT_PLAYBACK_TIME);

                    tvTime.setText(sdf.format(seekDateTime));
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Clearing the pending value at the start of each touch means a touch that never changes the
     * progress sends no seek.
     */
    public void onStartTrackingTouch(SeekBar seekBar) {
        mSeekPrograss = -1;
    }

    /**
     * Seeks to the last progress reported during this touch, in seconds from the window start.
     */
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (mSeekPrograss != -1) {
            doPlaybackSeek(mSeekPrograss);
        }
    }

    /**
     * Returns false when the base init, the seek bar lookup or initPlayback fails; otherwise it
     * ends with the loading dialog shown, which notifySession, notifyError or the close task
     * dismisses.
     */
    protected boolean init() {
        if (!super.init())
            return false;

        addContentView(R.layout.main_playback, 0, R.layout.footer_playback);

        mActionBar.setTitle(getResources().getString(R.string.Playback));

        setViewsClickListener(FooterBtnIds);

        mBtnShowBar = (ImageButton) findViewById(R.id.IDBTN_SHOW_BAR);
        mBtnShowBar.setOnClickListener(this);

        /* Seek bar */
        mSeekBar = (SeekBar) findViewById(R.id.IDSEEKBAR_PLAYBACK);
        if (mSeekBar == null)
            return false;
        mSeekBar.setOnSeekBarChangeListener(this);
        // The listener runs before the SeekBar's own handling and returns false so dragging still
        // works: pressing pauses playback so frames stop moving the thumb, and releasing resumes
        // it before onStopTrackingTouch issues the seek.
        mSeekBar.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_POINTER_DOWN) {
                    if (mPlaying)
                        onPlayPauseBtnClicked();

                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_OUTSIDE
                        || event.getAction() == MotionEvent.ACTION_POINTER_UP) {
                    if (!mPlaying)
                        onPlayPauseBtnClicked();
                }
                return false;
            }
        });


        // initPlayback needs mSeekBar assigned above, since it sets the bar's range and position.
        if (!initPlayback())
            return false;

        findViewById(R.id.IDLINEAR_HEADER_CONTAINER);
        findViewById(R.id.IDLINEAR_FOOTER_CONTAINER);
        LocalBroadcastManager.getInstance(this).registerReceiver(saveSnapshot, new IntentFilter("SaveSnapshot"));
        LocalBroadcastManager.getInstance(this).registerReceiver(shareSnapshot, new IntentFilter("ShareSnapshot"));

        // Back presses and outside taps do not close it; its Cancel button leaves the screen
        // through onBackPressed, which closes the session first.
        waitPlayBackDialog = new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
        waitPlayBackDialog.setMessage(getResources().getString(R.string.Loading));
        waitPlayBackDialog.setCancelable(false);
        waitPlayBackDialog.setCanceledOnTouchOutside(false);
        waitPlayBackDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getText(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Playback.this.onBackPressed();
                    }
                });
        waitPlayBackDialog.show();
        return true;
    }

    @Override
    protected void notifyMainContentSizeChange(int nWidth, int nHeight) {
        super.notifyMainContentSizeChange(nWidth, nHeight);
        playbackWidth = mContentWidth;
        playbackHeight = mContentHeight;
    }

    @Override
    protected void deinit() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(saveSnapshot);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(shareSnapshot);
        stopCurrentChannelPlayback();
        if (streamTask != null) {
            streamTask.cancel(true);
            streamTask = null;
        }
        if (getPlaybackSessionTask != null) {
            getPlaybackSessionTask.cancel(true);
            getPlaybackSessionTask = null;
        }
        mPlaybackSessionId = null;
        mSeekBar = null;
        mHandler.removeCallbacks(keepliveRunnable);
    }

    /**
     * The snapshot button only announces this SetSnapshot broadcast; this screen writes a file
     * only when a SaveSnapshot broadcast reaches the receiver above.
     */
    private void sendMessage() {
        Log.e("Jordan", "Broadcasting 'SetSnapshot' message");
        Intent intent = new Intent("SetSnapshot");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Share counterpart of sendMessage; sharing itself runs when a ShareSnapshot broadcast reaches
     * shareSnapshot.
     */
    private void sendShareMessage() {
        Intent intent = new Intent("SetShareSnapshot");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Decodes the channel's snapshot bytes, rewrites them as snapshot.png in the app's external
     * cache folder and opens a share chooser with a file URI; a missing or undecodable snapshot
     * shows ShareFail, while write errors are only printed.
     */
    public void shareSnapshot() {
        Bitmap bmp = mChannelInformation.getSnapshot() == null ? null : BitmapFactory.decodeByteArray(mChannelInformation.getSnapshot(), 0, mChannelInformation.getSnapshot().length);
        if (bmp != null) {
            try {
                String filepath = getExternalFilesDir("cache").getAbsolutePath() + "/snapshot.png";
                File shareImg = new File(filepath);
                // Any earlier snapshot.png is removed so the shared file holds the current frame.
                if (shareImg.exists()) {
                    shareImg.delete();
                }

                FileOutputStream out = new FileOutputStream(filepath);
                boolean compressed = bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
                out.close();
                File imageFileToShare = new File(filepath);
                // The chooser opens only if compression reported success and the file exists.
                if (compressed && imageFileToShare.exists()) {
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    Uri uri = Uri.fromFile(imageFileToShare);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, "QNAP VMobile");
                    shareIntent.setType("image/png");

                    startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.Share)));

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else
            Toast.makeText(this, R.string.ShareFail, Toast.LENGTH_SHORT).show();
    }

    /**
     * Picks one message: no photo when the snapshot bytes are missing or undecodable, no card when
     * external storage is absent, otherwise success or failure from BmpFunc.savePicture; the toast
     * is shown in every branch.
     */
    public void saveSnapshot() {
        int strId = R.string.No_Photo_Msg;

        if (mChannelInformation.getSnapshot() == null)
            strId = R.string.No_Photo_Msg;
        else {
            Bitmap bmp = BitmapFactory.decodeByteArray(mChannelInformation.getSnapshot(), 0, mChannelInformation.getSnapshot().length);
            if (bmp == null)
                strId = R.string.No_Photo_Msg;
            else if (!CommFunc.isSDCardPresent())
                strId = R.string.No_SD_Card_Present;
            else {
                Calendar calendar = Calendar.getInstance();
                // The name uses the 1-based channel number and the local time to the second; for
                // example channel index 2 gives live-channel03-<yyyyMMdd>-<HHmmss>.jpg.
                String fileName = String.format(Locale.getDefault(), "live-channel%02d-%04d%02d%02d-%02d%02d%02d.jpg",
                        mChannelInformation.getChIdx() + 1,
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH) + 1,
                        calendar.get(Calendar.DATE),
                        calendar.get(Calendar.HOUR_OF_DAY),
                        calendar.get(Calendar.MINUTE),
                        calendar.get(Calendar.SECOND));

                if (BmpFunc.savePicture(this, fileName, bmp, false, 100, true))
                    strId = R.string.Save_Bitmap_Succ;
                else
                    strId = R.string.Save_Bitmap_Fail;
            }
        }

        Toast.makeText(this, getResources().getString(strId), Toast.LENGTH_LONG).show();
    }

    /**
     * Resets playback for the current window: loads the channel from the data source named in the
     * intent, hides the error overlay, sets the window and seek range, cancels any stream and
     * session tasks, clears the session id and starts a new session request. Called from init, the
     * quality toggle, the close task after a quality switch, and RestartStream.
     */
    private boolean initPlayback() {
        long startTime = -1, endTime = -1;
        Intent intent = getIntent();

        QNNVRDataSource dataSource = QNNVRDataService.sharedInstance().getDatasourceFromFileName((String) getIntent().getSerializableExtra("QNNVRDataSource"));
        // Channel
        mChannelIndex = intent.getIntExtra(PLAYBACK_CHANNEL_INDEX, 0);
        mChannelInformation = dataSource.getChannel(mChannelIndex);
        LinearLayout llPlayback_Error = (LinearLayout) findViewById(R.id.IDLAYOUT_PLAYBACK_ERROR);
        llPlayback_Error.setVisibility(View.GONE);
        // Time & type
        startTime = intent.getLongExtra(PLAYBACK_START_TIME, startTime);
        endTime = intent.getLongExtra(PLAYBACK_END_TIME, endTime);
        mRecordingType = intent.getIntExtra(PLAYBACK_RECORDING_TYPE, 0);
        mRecordingSource = intent.getIntExtra(PLAYBACK_RECORDING_SOURCE, 0);
        // The intent window is used only when both ends are given and start comes before end.
        if (startTime != -1 && endTime != -1 && startTime < endTime) {
            mStartDateTime = new Date(startTime * 1000);
            if (mStartDateTime == null)
                return false;

            mEndDateTime = new Date(endTime * 1000);
            if (mEndDateTime == null)
                return false;
        } else {
            // Fallback window: now and exactly 86400 seconds before it.
            mEndDateTime = new Date(); //current date time
            if (mEndDateTime == null)
                return false;
            long todaySeconds = transferDateTimeToGMTSeconds(mEndDateTime);
            mStartDateTime = new Date((todaySeconds - 86400) * 1000); //1day(24hr) before today date time
            if (mStartDateTime == null)
                return false;
        }
        // Seek bar range in seconds; for example a one-hour window gives a maximum of 3600, and
        // progress N means N seconds after the start.
        long seconds = transferDateTimeToGMTSeconds(mEndDateTime) - transferDateTimeToGMTSeconds(mStartDateTime);

        if (mSeekBar != null) {
            mSeekBar.setEnabled(true);
            mSeekBar.setMax((int) seconds);
            // timeSeconds survives restarts, so the thumb returns to the last shown position.
            mSeekBar.setProgress((int) timeSeconds);

        }
        Log.e(TAG, "total sec:" + seconds);
        if (isLOW) {
            dataType = 3;
        } else {
            dataType = 1;
        }

        if (streamTask != null) {
            streamTask.cancel(true);
            streamTask = null;
        }

        if (getPlaybackSessionTask != null) {
            getPlaybackSessionTask.cancel(true);
            getPlaybackSessionTask = null;

        }

        // Cleared before the request so commands sent in the meantime are dropped until
        // notifySession stores the new id.
        mPlaybackSessionId = null;
        getPlaybackSessionTask = new GetPlaybackSessionTask(mChannelInformation, mRecordingType,
                transferDateTimeToString(mStartDateTime),
                transferDateTimeToString(mEndDateTime),
                dataType, mRecordingSource, this);
        getPlaybackSessionTask.executeOnExecutor(FULL_TASK_EXECUTOR);
        mActionBar.setTitle(mChannelInformation.getChannelName());

        // The start layout is visible only for servers reporting a version newer than 5.1.
        if (mChannelInformation != null && mChannelInformation.getNVR() != null) {
            View viewLayouy = findViewById(R.id.LAYOUT_START);
            if (viewLayouy != null)
                viewLayouy.setVisibility(mChannelInformation.getNVR().versionNewerThan("5.1") ? View.VISIBLE : View.INVISIBLE);
        }

        SimpleDateFormat sdf = new SimpleDateFormat("MMM/dd HH:mm");
        TextView tvStartTime = (TextView) findViewById(R.id.IDTEXT_PLAYBACK_STARTTIME);
        TextView tvEndTime = (TextView) findViewById(R.id.IDTEXT_PLAYBACK_ENDTIME);
        tvStartTime.setText(sdf.format(mStartDateTime));
        tvEndTime.setText(sdf.format(mEndDateTime));

        return true;
    }

    private boolean sendPlaybackCtrlCmd(String playbackCtrlCmd) {
        return sendPlaybackCtrlCmd(playbackCtrlCmd, null);
    }

    /**
     * Returns true when a command task was queued, which needs a non-empty command and a session
     * id; it neither waits for nor reports the server's reply.
     */
    private boolean sendPlaybackCtrlCmd(String playbackCtrlCmd, String playbackCtrlParam) {
        boolean bRet = false;

        if (playbackCtrlCmd != null && playbackCtrlCmd.length() > 0 && mPlaybackSessionId != null) {
            bRet = true;
            // false means the task's onPostExecute does nothing after the request.
            SendSessionCommandTask task = new SendSessionCommandTask(false);
            task.executeOnExecutor(FULL_TASK_EXECUTOR, playbackCtrlCmd, mPlaybackSessionId, playbackCtrlParam);
        }

        return bRet;
    }

    /**
     * Stops the keep-alive and queues a close for the session id held right now; passing true
     * makes the task's onPostExecute continue a pending quality switch or dismiss the loading
     * dialog. With no session the request is skipped but onPostExecute still runs.
     */
    private void stopCurrentChannelPlayback() {
        mHandler.removeCallbacks(keepliveRunnable);

        SendSessionCommandTask sendSessionCommandTask = new SendSessionCommandTask(true);
        sendSessionCommandTask.executeOnExecutor(FULL_TASK_EXECUTOR, "close", mPlaybackSessionId);

    }

    /**
     * Maps a speed mode to the server parameter, for example mode 3 gives speed=3; any value
     * outside the five modes falls back to speed=0.
     */
    private String getSpeedTimeParam(int speedTimeMode) {

        int speedTime;
        switch (speedTimeMode) {
            case PLAYBACK_SPEED_TIME_MODE_2:
                speedTime = 1;
                break;
            case PLAYBACK_SPEED_TIME_MODE_3:
                speedTime = 2;
                break;
            case PLAYBACK_SPEED_TIME_MODE_4:
                speedTime = 3;
                break;
            case PLAYBACK_SPEED_TIME_MODE_5:
                speedTime = 4;
                break;
            case PLAYBACK_SPEED_TIME_MODE_1:
            default:
                speedTime = 0;
                break;
        }
        return String.format(Locale.getDefault(), "speed=%d", speedTime);
    }

    /**
     * Parses yyyy-MM-dd HH:mm:ss by checking separator positions: the first dash must sit at index
     * 4 and each later field must be exactly two characters up to the next separator, with seconds
     * running to the end of the string. Any mismatch, null or empty input returns null, which
     * notifyStreamBitmap turns into a negative offset so the frame is dropped.
     */
    private Date transferStringTimeToDate(String dateTime) {
        Date date = null;

        if (dateTime != null && dateTime.length() > 0) {
            // %04d-%02d-%02d %02d:%02d:%02d
            int year;
            int month;
            int day;
            int hour;
            int minute;
            int second;
            int strIndex;
            int start;

            strIndex = dateTime.indexOf("-");
            if (strIndex == 4) {
                year = Integer.valueOf(dateTime.substring(0, strIndex));

                start = strIndex + 1;
                if ((strIndex = dateTime.indexOf("-", start)) - start == 2) {
                    // Calendar months are zero-based, so the parsed month is reduced by one.
                    month = Integer.valueOf(dateTime.substring(start, strIndex)) - 1;

                    start = strIndex + 1;
                    if ((strIndex = dateTime.indexOf(" ", start)) - start == 2) {
                        day = Integer.valueOf(dateTime.substring(start, strIndex));

                        start = strIndex + 1;
                        if ((strIndex = dateTime.indexOf(":", start)) - start == 2) {
                            hour = Integer.valueOf(dateTime.substring(start, strIndex));

                            start = strIndex + 1;
                            if ((strIndex = dateTime.indexOf(":", start)) - start == 2) {
                                minute = Integer.valueOf(dateTime.substring(start, strIndex));

                                start = strIndex + 1;
                                if ((strIndex = dateTime.length()) - start == 2) {
                                    second = Integer.valueOf(dateTime.substring(start, strIndex));

                                    // Interpreted in the device's default time zone, the same zone
                                    // transferDateTimeToString formats in.
                                    Calendar calendar = Calendar.getInstance();
                                    calendar.set(year, month, day, hour, minute, second);
                                    date = calendar.getTime();
                                }
                            }
                        }
                    }
                }
            }
        }

        return date;
    }

    /**
     * Epoch seconds with milliseconds truncated; null yields 0.
     */
    public static long transferDateTimeToGMTSeconds(Date dateTime) {
        return dateTime == null ? 0 : (dateTime.getTime() / 1000);
    }

    /**
     * Formats in the local time zone as yyyyMMddHHmmss with no separators; this is the form sent
     * as the session window and as seek_time. Null gives null.
     */
    private String transferDateTimeToString(Date dateTime) {
        String s;
        if (dateTime == null)
            s = null;
        else {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(dateTime);

            s = String.format(Locale.getDefault(), "%04d%02d%02d%02d%02d%02d",
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH) + 1,
                    calendar.get(Calendar.DATE),
                    calendar.get(Calendar.HOUR_OF_DAY),
                    calendar.get(Calendar.MINUTE),
                    calendar.get(Calendar.SECOND)
            );
        }

        return s;
    }

    /**
     * Converts a bar offset to an absolute time and sends it twice: as a generic seek command and
     * through SeekSessionTask. Example: offset 90 on a window starting at 10:00:00 sends 100130 as
     * the time part of seek_time.
     */
    private void doPlaybackSeek(int seekSeconds) {
        long milliseconds = (transferDateTimeToGMTSeconds(mStartDateTime) + (long) seekSeconds) * 1000;
        Date seekDateTime = new Date(milliseconds);
        String strTime = transferDateTimeToString(seekDateTime);
        String seekParam = String.format("seek_time=%s", strTime);

        sendPlaybackCtrlCmd("seek", seekParam);
        if (streamTask != null) {
            streamTask.CleanFrameBuffer();
        }
        SeekSessionTask task = new SeekSessionTask();
        task.executeOnExecutor(FULL_TASK_EXECUTOR, strTime);

    }

    /**
     * Besides the base full-screen switch, shows the floating show-bar button only while in full
     * screen.
     */
    protected void SetFullScreen(boolean bEnabled) {
        super.SetFullScreen(bEnabled);
        if (mBtnShowBar != null)
            mBtnShowBar.setVisibility(bEnabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Closes the session, cancels both tasks and finishes; back navigation, the loading dialog's
     * Cancel button and the no-files dialog all end here.
     */
    private void onFinishBtnClicked() {
        stopCurrentChannelPlayback();

        if (streamTask != null) {
            streamTask.cancel(true);
            streamTask = null;
        }

        if (getPlaybackSessionTask != null) {
            getPlaybackSessionTask.cancel(true);
            getPlaybackSessionTask = null;

        }
        finish();
    }

    private void onPreviousBtnClicked() {
        sendPlaybackCtrlCmd("prev");
    }

    /**
     * Toggles the play state. The command follows the state before toggling and is skipped at
     * stream end, and the icon shows what the next tap will do. Pausing starts the 10-second
     * keep-alive. At stream end the position is reset by seeking to 0, and a stream task is
     * started if none is running.
     */
    private void onPlayPauseBtnClicked() {
        if (mPlaybackSessionId != null) {
            if (!isPlayEnd)
                sendPlaybackCtrlCmd(mPlaying ? "pause" : "play");

            ImageButton v = (ImageButton) findViewById(R.id.IDBTN_PLAY_PAUSE);
            if (v != null) {
                v.setImageResource(mPlaying ? R.drawable.btn_playback_play : R.drawable.btn_playback_pause);
            }
            mPlaying = !mPlaying;
            if (!mPlaying)
                mHandler.postDelayed(keepliveRunnable, 10000);
            // If play is at the end, restart stream
            if (isPlayEnd) {
                doPlaybackSeek(0);
            }

            if (streamTask == null) {
                streamTask = new GetSingleViewStreamTask(this, mChannelInformation, mPlaybackSessionId,
                        VMobileAppSettings.isEnableAudio(),
                        VMobileAppSettings.isEnableVideoLimitation(),
                        this);
                streamTask.executeOnExecutor(FULL_TASK_EXECUTOR);
            }
        } else {
            showRetryWarning();
        }
    }

    private void onNextBtnClicked() {
        sendPlaybackCtrlCmd("next");
    }

    @SuppressWarnings("deprecation")
    private void onSpeedTimes() {
        // Cycles 0 to 4 and wraps; for example mode 4 goes to 0, which is labelled 1x and sends
        // speed=0, while mode 2 is labelled 3x and sends speed=2.
        mSpeedTimeMode = (mSpeedTimeMode + 1) % PLAYBACK_SPEED_TIME_MODE_COUNT;

        Button btnSpeed = (Button) findViewById(R.id.IDBTN_SPEED);

        btnSpeed.setText((mSpeedTimeMode + 1) + "x");

        String speedTimeParam = getSpeedTimeParam(mSpeedTimeMode);
        sendPlaybackCtrlCmd("speed", speedTimeParam);
    }

    private void onSnapshot() {
        sendMessage();
    }

    /**
     * PlaybackQueryError defaults to 60, and that value adds no code to the message; any other
     * value is shown as (Code:n). OK ends the screen, and errors while building the dialog are
     * swallowed.
     */
    private void showSessionFailWarning() {
        try {
            int nError = getIntent().getIntExtra("PlaybackQueryError", 60);
            AlertDialog.Builder builder = new AlertDialog.Builder(this,  R.style.CustomAlertDialogStyle);
            builder.setTitle(getResources().getString(R.string.Playback));
            builder.setMessage(getResources().getString(R.string.no_playback_files) +
                    (nError != 60 ? "(Code:" + nError + ")" : ""));
            builder.setPositiveButton(getResources().getText(R.string.OK),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Playback.this.onFinishBtnClicked();
                        }
                    });
            builder.show();
        } catch (Exception ex) {
        }
    }

    /**
     * Shows the error overlay; tapping it restarts with bStartPlay true, which keeps timeSeconds
     * so playback resumes from the last shown position.
     */
    private void showRetryWarning() {
        LinearLayout llPlayback_Error = (LinearLayout) findViewById(R.id.IDLAYOUT_PLAYBACK_ERROR);
        llPlayback_Error.setVisibility(View.VISIBLE);
        llPlayback_Error.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RestartStream(true);
            }
        });
    }

    /**
     * Closes the current session and, unless a switch is already running, flips the quality flag
     * and disables the button until notifySession re-enables it. If a session request exists it is
     * cancelled, so the close task's onPostExecute sees it cancelled and calls initPlayback with
     * the new data type; otherwise initPlayback runs here. Without a session only the close is
     * sent.
     */
    private void onSelectedHDLOWClicked() {
        stopCurrentChannelPlayback();
        if (mPlaybackSessionId != null) {
            if (!isRunning) {
                ImageButton hdBtn = (ImageButton) findViewById(R.id.IDBTN_HDLOW);
                hdBtn.setEnabled(false);
                if (isLOW) {
                    isLOW = false;
                    hdBtn.setImageResource(R.drawable.btn_highquality);
                } else {
                    isLOW = true;
                    hdBtn.setImageResource(R.drawable.btn_lowquality);
                }
                isRunning = true;
            }
            if (getPlaybackSessionTask != null) {
                if (!getPlaybackSessionTask.isCancelled())
                    getPlaybackSessionTask.cancel(true);
            } else {
                if (!initPlayback())
                    Log.e(TAG, "initPlayback() error!!");
            }
        }


    }

    @Override
    public void onBackPressed() {
        onFinishBtnClicked();
    }

    @Override
    public void notifySession(QNNVRChannelInformation ch, String session) {
        if (waitPlayBackDialog.isShowing())
            waitPlayBackDialog.dismiss();
        if (session == null) {
            // A negative reply code from the server was put into the intent by GetPlaybackSessionTask.
            if (getIntent().hasExtra(GetPlaybackSessionTask.PLAYBACK_QUERY_ERROR)) showSessionFailWarning(); else
            showRetryWarning();
        } else {
            if (session.equals("")) {
                ImageButton hdBtn = (ImageButton) findViewById(R.id.IDBTN_HDLOW);
                hdBtn.setEnabled(false);

            } else {
                ImageButton hdBtn = (ImageButton) findViewById(R.id.IDBTN_HDLOW);
                hdBtn.setEnabled(true);
            }
            mPlaybackSessionId = session;

            if (!isPlayEnd)
                sendPlaybackCtrlCmd("play", mPlaybackSessionId);
            streamTask = new GetSingleViewStreamTask(this, mChannelInformation, mPlaybackSessionId,
                    VMobileAppSettings.isEnableAudio(),
                    VMobileAppSettings.isEnableVideoLimitation(),
                    this);
            streamTask.executeOnExecutor(FULL_TASK_EXECUTOR);

            // Resume point from before a restart; 0 starts at the window start without a seek.
            if (mSeekBar != null && timeSeconds != 0) {
                doPlaybackSeek((int) timeSeconds);
                mSeekBar.setProgress((int) timeSeconds);
            }
            if (mSpeedTimeMode != 0)
                sendPlaybackCtrlCmd("speed", getSpeedTimeParam(mSpeedTimeMode));
            mPlaying = true;
            ImageButton v = (ImageButton) findViewById(R.id.IDBTN_PLAY_PAUSE);
            if (v != null) {
                v.setImageResource(R.drawable.btn_playback_pause);
            }

            // After a stream end the new session is left paused at offset 0: the toggle flips
            // mPlaying back to false, starts the keep-alive and seeks to 0, and only then is the
            // flag cleared.
            if (isPlayEnd) {
                onPlayPauseBtnClicked();
                isPlayEnd = false;
            }
        }

    }

    /**
     * Ignored while paused; otherwise posts to the handler's thread to reset the button to play,
     * mark playback stopped and show the retry overlay.
     */
    public void notifyError(QNNVRChannelInformation ch, GetSingleViewStreamTask task) {

        if (mPlaying) {
            mHandler.post(new Runnable() {
                public void run() {
                    if (waitPlayBackDialog.isShowing())
                        waitPlayBackDialog.dismiss();

                    ImageButton v = (ImageButton) findViewById(R.id.IDBTN_PLAY_PAUSE);
                    if (v != null) {
                        v.setImageResource(R.drawable.btn_playback_play);
                    }
                    mPlaying = false;
                    showRetryWarning();
                }
            });
        }
    }

    /**
     * Status text is replaced only while playing; the same holds for the decode error below.
     */
    public void notifyImageTooBig(QNNVRChannelInformation ch) {

        if (mPlaying) {
            QVideoSurfaceView playbackView = (QVideoSurfaceView) findViewById(R.id.IDIMAGE_CHANNEL);
            if (playbackView != null)
                playbackView.setStatusText(getResources().getString(R.string.ImageTooBigToPlayback));
        }
    }

    public void notifyDecodeError(QNNVRChannelInformation ch) {
        if (mPlaying) {
            QVideoSurfaceView playbackView = (QVideoSurfaceView) findViewById(R.id.IDIMAGE_CHANNEL);
            if (playbackView != null)
                playbackView.setStatusText(getResources().getString(R.string.Error));
        }

    }

    public void notifyChannelImgae(Bitmap bitmap, QNNVRChannelInformation ch, float fps, String CodecName, double bps) {
    }

    /**
     * Draws a frame only while playing, when its timestamp lies at or after the window start and
     * the error overlay is hidden. The optional on-screen text carries the server name and codec,
     * FPS, bit rate and size. The time label and seek bar are updated through the handler.
     */
    public void notifyStreamBitmap(Bitmap bitmap, final String timeStamp, final QNNVRChannelInformation ch, float fps, String CodecName, double bps) {
        if (bitmap != null) {
            if (mPlaying) {

                Date datetime = transferStringTimeToDate(timeStamp);
                // Offset of the frame from the window start; an unparsable timestamp becomes 0
                // minus the start, which is negative, so the frame is skipped.
                final long seconds = transferDateTimeToGMTSeconds(datetime) - transferDateTimeToGMTSeconds(mStartDateTime);

                if (seconds >= 0) {
                LinearLayout llPlayback_Errop = (LinearLayout) findViewById(R.id.IDLAYOUT_PLAYBACK_ERROR);
                if (llPlayback_Errop.getVisibility() != View.VISIBLE){
                    final QVideoSurfaceView playbackView = (QVideoSurfaceView) findViewById(R.id.IDIMAGE_CHANNEL);
                    playbackView.setScaleChangedCallBack(this);
                    playbackView.setImageBitmap(bitmap);
                    try {
                        String strInfo = "";

                        if (QNNVRDataService.sharedInstance().getAppSettings().showServerName())
                            strInfo = mChannelInformation.getNVR().getNVRName() + "\n";

                        // append more information
                        if (QNNVRDataService.sharedInstance().getAppSettings().showMoreInformation()) {
                            DecimalFormat df = new DecimalFormat("#.##");
                            String sfps = df.format(fps);
                            strInfo += getString(R.string.codec) + CodecName + "\n";
                            strInfo += "FPS:" + sfps + "\n";

                            double tmp = bps;
                            // Scales in steps of 1024: for example 2,500,000 bps becomes about
                            // 2441 Kbit/s, then 2.38 Mbit/s after rounding to two decimals.
                            if (tmp > 1024) {
                                tmp = tmp / 1024;
                                String str = "Kbit/s";
                                if (tmp > 1024) {
                                    tmp = tmp / 1024;
                                    str = "Mbit/s";
                                }
                                tmp = Math.round(tmp * 100) / (double) 100;
                                if (tmp >= 100 && str.compareToIgnoreCase("Mbit/s") == 0) {
                                    tmp = 1;
                                }

                                strInfo += "BPS:" + df.format(tmp) + str + "\n";
                            } else {
                                // At or below 1024 the value stays in bit/s, rounded to two
                                // decimals.
                                tmp = Math.round(tmp * 100) / (double) 100;
                                String str = "bit/s";
                                strInfo += "BPS:" + df.format(tmp) + str + "\n";
                            }
                            strInfo += bitmap.getWidth() + " x " + (bitmap.getHeight() - (CodecName.equalsIgnoreCase("MJPEG") ? 0 : 1)) + "\n";
                        }
                        playbackView.setOSDText(strInfo, 0);
                        if (playbackView != null)
                            playbackView.setStatusText("");
                    } catch (Exception e) {
                    }

                    mHandler.post(new Runnable() {
                        public void run() {
                            if (isPlayEnd || !mPlaying)
                                return;   // a frame decoded after the stream ended or was paused
                            TextView tvTime = (TextView) findViewById(R.id.IDTEXT_PLAYBACK_TIME);
                            tvTime.setText(timeStamp);
                            timeSeconds = seconds;
                            if (mSeekBar != null)
                                mSeekBar.setProgress((int) timeSeconds);
                            // A frame at or past the bar's maximum means the window is exhausted;
                            // RestartStream(false) reopens the session paused at the start.
                            if (mSeekBar != null && seconds >= mSeekBar.getMax()){
                                RestartStream(false);
                            }
                        }
                    });

                }
                }
            }
        }
    }

    public void notifyStreamProgress(QNNVRChannelInformation ch, int progress) {

    }

    /**
     * When paused, only forgets the stream task so the next play tap creates a new one. When
     * playing and the end was not a cancellation, schedules a restart that comes back paused at
     * the start.
     */
    public void notifyStreamEnd(GetSingleViewStreamTask task, boolean isCanceled) {
        if (!mPlaying) {
            try {
                streamTask = null;
                if (!isCanceled && mPlaying) {
                    streamTask = new GetSingleViewStreamTask(this, mChannelInformation, mPlaybackSessionId,
                            VMobileAppSettings.isEnableAudio(),
                            VMobileAppSettings.isEnableVideoLimitation(),
                            this);
                    streamTask.executeOnExecutor(FULL_TASK_EXECUTOR);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {    //start restart
            Log.e(TAG, "notifyStreamEnd");
            if (!isCanceled) {
                isPlayEnd = true;   // frames still decoded from this stream no longer move the bar
                mHandler.post(new Runnable() {
                    public void run() {
                        timeSeconds = 0; // here, after the frame updates already posted
                        RestartStream(false);
                    }
                });
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_more, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        boolean bRet = true;

        switch (item.getItemId()) {
            case R.id.action_fullscreen:
                SetFullScreen(true);
                break;
            default:
                bRet = super.onOptionsItemSelected(item);
                break;
        }

        return bRet;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bRet = true;

        switch (item.getItemId()) {
            case R.id.action_more:
                View itemActionMore = findViewById(R.id.action_more);

                PopupMenu popupMenu = new PopupMenu(this, itemActionMore);
                popupMenu.setOnMenuItemClickListener(this);
                popupMenu.inflate(R.menu.menu_playback);
                setIconEnable(popupMenu.getMenu(), true);
                popupMenu.show();
                break;
            default:
                bRet = super.onOptionsItemSelected(item);
                break;
        }

        return bRet;
    }

    /**
     * Turns each touch into a click and returns false so the view still processes the event.
     */
    public boolean onTouch(View v, MotionEvent event) {
        v.performClick();

        return false;
    }

    /**
     * Closes the session, cancels both tasks and starts over with initPlayback. With bStartPlay
     * false it sets isPlayEnd after the reset, so notifySession leaves the new session paused at
     * the start; with true the new session plays from timeSeconds. Returns false only when
     * initPlayback fails.
     */
    private boolean RestartStream(boolean bStartPlay) {
        boolean bRet = true;

        stopCurrentChannelPlayback();
        if (streamTask != null) {
            streamTask.cancel(true);
            streamTask = null;
        }
        if (getPlaybackSessionTask != null) {
            getPlaybackSessionTask.cancel(true);
            getPlaybackSessionTask = null;
        }

        if (!initPlayback()) {
            Log.e(TAG, "Restart failed");
            bRet = false;
        } else if (!bStartPlay)
            isPlayEnd = true;

        return bRet;
    }

    /**
     * Sends cmd=seek with seek_time in yyyyMMddHHmmss form and the session id as an authenticated
     * GET, logging the first non-blank response line; failures are printed and otherwise ignored.
     * The session id is read from the field when the task runs, not when it was queued.
     */
    private class SeekSessionTask extends AsyncTask<String, Void, Void> {
        protected Void doInBackground(String... params) {
            HttpClient hc;
            String httphead;
            hc = AndroidUtil.getNewHttpClient(mChannelInformation.getNVR().getSaveFileName(), mChannelInformation.getNVR().getNVRPort());
            if (mChannelInformation.getNVR().isUsingSSL())
                httphead = "https";
            else
                httphead = "http";

            String addr = mChannelInformation.getNVR().getNVRIPAddress();
            String url = httphead + "://" + addr + "/cgi-bin/qplay.cgi?cmd=" + "seek" +
                    "&seek_time=" + params[0] +
                    "&session=" + mPlaybackSessionId;

            // The request goes out only for a bracketed address or a URL matching this pattern;
            // otherwise it is skipped without notice.
            if ((addr.startsWith("[") && addr.endsWith("]")) || url.matches("^((http[s]?):\\/)?\\/?([^:\\/\\s]+)((\\/\\w+)*\\/)([\\w\\-\\.]+[^#?\\s]+)(.*)?(#[\\w\\-]+)?$")) {
                HttpGet httpget = new HttpGet(url);
                httpget.setHeader("Authorization", AndroidUtil.getB64Auth(mChannelInformation.getNVR().getUserName(), mChannelInformation.getNVR().getPassword()));
                HttpContext context = new BasicHttpContext();

                try {
                    HttpResponse response = hc.execute(httpget, context);
                    HttpEntity entity = response.getEntity();

                    if (entity != null) {
                        BufferedReader br = new BufferedReader(new InputStreamReader(entity.getContent()));
                        String result;
                        while ((result = br.readLine()) != null) {
                            if (result.trim().length() > 0) {
                                Log.d(TAG, "Return Code: " + result + " URL: " + url);
                                break;
                            }
                        }
                    }
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (IllegalStateException ex) {
                    ex.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }catch (OutOfMemoryError error) {
                    Log.e(TAG, "Out Of Memory Error");
                    error.printStackTrace();
                }
            }
            // The per-request client is shut down after the attempt whether or not the request was
            // sent.
            hc.getConnectionManager().shutdown();
            return null;
        }
    }

    /**
     * Sends one playback command as an authenticated GET to qplay.cgi; mShouldFinished marks close
     * requests whose completion continues a quality switch or closes the loading dialog.
     */
    private class SendSessionCommandTask extends AsyncTask<String, Void, Void> {
        boolean mShouldFinished = false;

        public SendSessionCommandTask(boolean shouldFinished) {
            mShouldFinished = shouldFinished;
        }

        /**
         * params are [command, session id, optional extra "key=value" strings...]. The session
         * check reads params[1]: RestartStream clears the field before this task runs its close.
         */
        protected Void doInBackground(String... params) {
            if (params[1] != null) {
                HttpClient hc;
                String httphead;

                hc = AndroidUtil.getNewHttpClient(mChannelInformation.getNVR().getSaveFileName(), mChannelInformation.getNVR().getNVRPort());

                // Parameters from index 2 on become &-joined query parts, skipping empty ones and
                // ones equal to the element before them. Example: [speed, S, speed=2] builds
                // ...cmd=speed&session=S&speed=2.
                if (params.length >= 2) {
                    String strParam = "";

                    String strCmd = params[0];
                    String strPlaybackSessionId = params[1];

                    if (params.length >= 3) {
                        for (int i = 2; i < params.length; i++) {
                            if (params[i] != null && params[i].length() > 0) {
                                try {
                                    if (params[i].equals(params[i - 1]))
                                        continue;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                strParam += "&" + params[i];
                            }
                        }
                    }

                    if (mChannelInformation.getNVR().isUsingSSL())
                        httphead = "https";
                    else
                        httphead = "http";

                    String addr = mChannelInformation.getNVR().getNVRIPAddress();
                    String url = httphead + "://" + addr +
                            "/cgi-bin/qplay.cgi?cmd=" + strCmd + "&session=" + strPlaybackSessionId +
                            strParam;

                    // Same address check as in SeekSessionTask; a non-matching URL is not
                    // requested.
                    if ((addr.startsWith("[") && addr.endsWith("]")) || url.matches("^((http[s]?):\\/)?\\/?([^:\\/\\s]+)((\\/\\w+)*\\/)([\\w\\-\\.]+[^#?\\s]+)(.*)?(#[\\w\\-]+)?$")) {
                        HttpGet httpget = new HttpGet(url);
                        httpget.setHeader("Authorization", AndroidUtil.getB64Auth(mChannelInformation.getNVR().getUserName(), mChannelInformation.getNVR().getPassword()));
                        HttpContext context = new BasicHttpContext();
                        try {
                            HttpResponse response = hc.execute(httpget, context);
                            HttpEntity entity = response.getEntity();
                            if (entity != null) {
                                BufferedReader br = new BufferedReader(new InputStreamReader(entity.getContent()));
                                String result;
                                while ((result = br.readLine()) != null) {
                                    if (result.trim().length() > 0) {
                                        Log.d(TAG, "Return Code: " + result + " URL: " + url);
                                        break;
                                    }
                                }
                            }
                        } catch (Exception e) {

                        }
                    }
                }
                hc.getConnectionManager().shutdown();
            }
            return null;
        }

        /**
         * Runs on the UI thread. For close requests during a quality switch, restarts with the new
         * data type once the old session request is cancelled and clears isRunning on success;
         * with no request at all it shows the retry overlay. Outside a switch it dismisses the
         * loading dialog when no stream task is running.
         */
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            if (mShouldFinished) {
                if (isRunning) {
                    if (getPlaybackSessionTask != null) {
                        if (getPlaybackSessionTask.isCancelled()) {

                            if (!initPlayback()) {
                                Log.e(TAG, "initPlayback() Error");
                            } else {
                                isRunning = false;
                            }
                        }

                    } else {
                        Log.e(TAG, "onPostExecute getPlaybackSessionTask null");
                        showRetryWarning();
                    }
                } else {
                    if ((streamTask == null || streamTask.isCancelled()) && waitPlayBackDialog != null && waitPlayBackDialog.isShowing()) {
                        waitPlayBackDialog.dismiss();
                    }
                }
            }
        }
    }
}
