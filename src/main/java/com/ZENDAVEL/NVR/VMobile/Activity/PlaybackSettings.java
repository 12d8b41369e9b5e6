/*
 * Lets the user choose an NVR, a channel, a start and end time, an alarm-only switch and a
 * recording source, then asks that NVR over HTTP whether matching recordings exist before opening
 * the Playback activity. init builds the screen through initPlaybackSettings, which fills the time
 * views and calls initNVRListSpinner, which in turn fills the channel spinner through
 * updateChannelListSpinner. The Date fields mStartTime and mEndTime hold the range being edited,
 * and mSetStartTime decides which of the two the date and time pickers change. Play runs
 * onPlayBtnClicked, which resolves the channel, checks permission and starts a background search;
 * only a positive result reaches StartPlayback, which packs the choices into extras for Playback.
 * The static second counts outlive each instance and are the defaults for the next launch.
 */
package com.ZENDAVEL.NVR.VMobile.Activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.widget.SwitchCompat;
import android.text.format.Time;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.ZENDAVEL.NVR.VMobile.DataService.QNNVRChannelInformation;
import com.ZENDAVEL.NVR.VMobile.DataService.QNNVRDataService;
import com.ZENDAVEL.NVR.VMobile.DataService.QNNVRDataSource;
import com.ZENDAVEL.NVR.VMobile.DataService.QNNVRInformation;
import com.ZENDAVEL.NVR.VMobile.R;
import com.ZENDAVEL.android.util.AndroidUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class PlaybackSettings extends BaseActivity
implements AdapterView.OnItemSelectedListener,
DatePickerDialog.OnDateSetListener,
TimePickerDialog.OnTimeSetListener, QNNVRDataService.LogCounterListener{

	private static final String	TAG						= "PlatbackSetting";

	/**
	 * Ids passed to onCreateDialog and onPrepareDialog; DIALOG_RECORDING_TYPE builds the
	 * single-choice recording type dialog instead of a picker.
	 */
	private static final int DIALOG_DATE = 0;
	private static final int DIALOG_TIME = 1;
	private static final int DIALOG_RECORDING_TYPE = 2;

	/**
	 * Views that get this activity as click listener in init; onClick sends the four time views to
	 * onTimeButtonClicked and has no case for the recording source text.
	 */
	private static final int TimeTextIds[] = { R.id.IDTEXT_START_TIME,
		R.id.IDTEXT_END_TIME, 
		R.id.IDTEXT_START_TIME_BUTTON,
		R.id.IDTEXT_END_TIME_BUTTON , 
		R.id.IDTEXT_RECORDING_SOURCE,
		};

	/**
	 * Footer buttons routed by onClick; init disables the playback one because this screen is
	 * already the playback entry.
	 */
	private static final int FooterBtnIds[] = { 
		R.id.IDBTN_LIVE, 
		R.id.IDBTN_LOGS,
		R.id.IDBTN_PLAYBACK, 
		R.id.IDBTN_SETTINGS
		};

	/**
	 * Range bounds in seconds, kept static so a later instance starts from them when its intent
	 * has no time extras; StartPlayback writes them back before leaving.
	 */
	private static long mStartTimeSeconds = 0;
	private static long mEndTimeSeconds = 0;

	/**
	 * Edited range as Dates, set from seconds by the long overload of setDateTimeTextToView and
	 * cleared in deinit.
	 */
	private Date mStartTime = null;
	private Date mEndTime = null;
	private int mRecordingType = 0; // 0: all recordings, 1: alarm recordings only
	private int mRecordingSource = 0; // 0: main recordings, 1: secondary recordings
	/**
	 * Looked up by file name in initNVRListSpinner; the footer handlers dereference it, so they
	 * rely on that lookup having succeeded.
	 */
	private QNNVRDataSource mDataSource;
	/**
	 * True while the start bound is being edited; every picker, onCreateDialog and onPrepareDialog
	 * read it to pick mStartTime or mEndTime.
	 */
	private boolean mSetStartTime = false;

	/**
	 * Kept in the same order as the server spinner adapter, so a spinner position indexes straight
	 * into this list.
	 */
	private ArrayList<QNNVRInformation> arrayListNVR = new ArrayList<QNNVRInformation>();
	/**
	 * Rebuilt in the same order as the channel spinner adapter; onPlayBtnClicked and StartPlayback
	 * map the selected position through it.
	 */
	private ArrayList<QNNVRChannelInformation> arrayListChannel = new ArrayList<QNNVRChannelInformation>();

	/**
	 * Shown while the recording search runs; onPostExecute dismisses it and sets it to null.
	 */
	private ProgressDialog waitPlayBackDialog;


	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onClick(View v) {
		// The logs layout and the logs button both open Logs; the text and the button of each
		// bound share one picker flow.
		switch (v.getId()) {
		case R.id.IDBTN_LIVE:
			onLiveBtnClicked();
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
		case R.id.IDTEXT_START_TIME:
		case R.id.IDTEXT_START_TIME_BUTTON:
		case R.id.IDTEXT_END_TIME:
		case R.id.IDTEXT_END_TIME_BUTTON:
			onTimeButtonClicked(v.getId());
			break;
		case R.id.IDBTN_PLAY:
			onPlayBtnClicked();break;
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// just a dummy
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		// just a dummy
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		// Used when a date dialog from onCreateDialog reports back. Editing the end compares the
		// chosen date against the start's year, MONTH+1 and day and rejects it if it falls
		// earlier; editing the start rejects a date later than the end's day.
		boolean invalidDate = true;
		Calendar calendar = Calendar.getInstance();

		if (mSetStartTime == false){
			calendar.setTime(mStartTime);
			if (calendar.get(Calendar.YEAR) > year
					|| (calendar.get(Calendar.YEAR) == year
					&& (calendar.get(Calendar.MONTH)+1) > monthOfYear)
					|| (calendar.get(Calendar.YEAR) == year
					&& (calendar.get(Calendar.MONTH)+1) == monthOfYear
					&& calendar.get(Calendar.DAY_OF_MONTH) > dayOfMonth)) {
				invalidDate = true;
			} else {
				invalidDate = false;
			}
		}else{
			calendar.setTime(mEndTime);
			if (calendar.get(Calendar.YEAR) < year
					|| (calendar.get(Calendar.YEAR) == year
					&&  (calendar.get(Calendar.MONTH)+1) < monthOfYear)
					|| (calendar.get(Calendar.YEAR) == year
					&&  (calendar.get(Calendar.MONTH)+1) == monthOfYear
					&&  calendar.get(Calendar.DAY_OF_MONTH) < dayOfMonth)) {
				invalidDate = true;
			} else {
				invalidDate = false;
			}
		}


		if (invalidDate) {
			Toast.makeText(
					this,
					getResources().getString(R.string.InvaldDateTime),
					Toast.LENGTH_LONG).show();
		} else {
			// Keeps the bound's time of day and swaps in the chosen date; this overload writes
			// only the text view and does not store the Date.
			calendar.setTime(mSetStartTime == true ? mStartTime : mEndTime);
			calendar.set(year, monthOfYear-1, dayOfMonth);
			setDateTimeTextToView(
					mSetStartTime == true ? R.id.IDTEXT_START_TIME : R.id.IDTEXT_END_TIME, calendar.getTime());

			// The time picker follows directly, so a date choice is always completed by a time
			// choice.
			onCreateDialog(DIALOG_TIME).show();
		}
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

		// Hours and minutes are only checked against the other bound when both bounds fall on the
		// same calendar day; otherwise any time is accepted.
		Calendar startCalendar = Calendar.getInstance();
		Calendar endCalendar = Calendar.getInstance();
		startCalendar.setTime(mStartTime);
		endCalendar.setTime(mEndTime);
		if (startCalendar.get(Calendar.YEAR) == endCalendar.get(Calendar.YEAR)
				&& startCalendar.get(Calendar.MONTH) == endCalendar.get(Calendar.MONTH)
				&& startCalendar.get(Calendar.DAY_OF_MONTH) == endCalendar.get(Calendar.DAY_OF_MONTH)){

			boolean invalidTime = true;
			// Editing the end with start at 10:30 and a chosen 10:15 gives equal hours and 30 >
			// 15, so the time is rejected with a toast and nothing changes.
			if (mSetStartTime == false) {
				if (startCalendar.get(Calendar.HOUR_OF_DAY) > hourOfDay
						|| (startCalendar.get(Calendar.HOUR_OF_DAY) == hourOfDay
						&& startCalendar.get(Calendar.MINUTE) > minute)){
					invalidTime = true;
				} else {
					invalidTime = false;
				}
			}else{
				if (endCalendar.get(Calendar.HOUR_OF_DAY) < hourOfDay
						|| (endCalendar.get(Calendar.HOUR_OF_DAY) == hourOfDay
						&& endCalendar.get(Calendar.MINUTE) < minute)){
					invalidTime = true;
				} else {
					invalidTime = false;
				}
			}


			if (invalidTime) {
				Toast.makeText(
						this,
						getResources().getString(R.string.InvaldDateTime),
						Toast.LENGTH_LONG).show();
				return;
			}
		}

		// Applies the new hour and minute to the bound's existing date; seconds stay as they were
		// and only the text view is updated.
		Date dateTime = (mSetStartTime == true ? mStartTime : mEndTime);
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(dateTime);
		calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
		calendar.set(Calendar.MINUTE, minute);
		setDateTimeTextToView(mSetStartTime == true ? R.id.IDTEXT_START_TIME : R.id.IDTEXT_END_TIME, calendar.getTime());
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Both pickers are seeded from whichever bound mSetStartTime selects; Calendar.MONTH is
		// 0-based, as DatePickerDialog expects.
		Date dateTime = (mSetStartTime == true ? mStartTime : mEndTime);
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(dateTime);

		switch (id) {
		case DIALOG_DATE:
			dialog = new DatePickerDialog(this, this, 
					calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DAY_OF_MONTH));
			break;

		case DIALOG_TIME:
			dialog = new TimePickerDialog(this, this, 
					calendar.get(Calendar.HOUR_OF_DAY),
					calendar.get(Calendar.MINUTE),
					true);    
			break;

		case DIALOG_RECORDING_TYPE:
			dialog = displayRecordingTypeDialog();
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs before a managed dialog from onCreateDialog is shown again and resets the reused
		// picker to the current bound.
		Date dateTime = (mSetStartTime == true ? mStartTime : mEndTime);
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(dateTime);

		switch(id) {
		case DIALOG_DATE:
			((DatePickerDialog) dialog).updateDate(
					calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DAY_OF_MONTH));
			break;

		case DIALOG_TIME:
			((TimePickerDialog) dialog).updateTime(
					calendar.get(Calendar.HOUR_OF_DAY),
					calendar.get(Calendar.MINUTE));
			break;
		}
	}

	@Override
	protected boolean init() {
		boolean isOK = false;

		// Nothing is built unless the base activity's init succeeds; the return value reports
		// whether this one did.
		if (super.init()) {
			addContentView(R.layout.main_playback_settings, 0, R.layout.footer_channel_list_overview);
			mActionBar.setTitle(R.string.Playback);
			setViewsClickListener(TimeTextIds);
			setViewsClickListener(FooterBtnIds);

			View v = findViewById(R.id.IDBTN_PLAYBACK);
			if (v != null ) {
				v.setEnabled(false);
			}

			// The play button is not in either id array, so it gets its listener here.
			Button btn = (Button) findViewById(R.id.IDBTN_PLAY);
			if (btn != null) {
				btn.setOnClickListener(this);
			}

			// initPlaybackSettings runs first because it sets the time fields and spinners that
			// the recording type and source lists then reflect.
			initPlaybackSettings();
			initRecordingTypeList();
			initRecordingSourceList();
			// Paired with the unregister in deinit; updates arrive through notifyLogCounterUpdate.
			QNNVRDataService.sharedInstance().registerLogCounterListener(this);
			// update the log count icon
			try {
				TextView tv = (TextView) findViewById(R.id.IDTEXT_LOGS_COUNT);
				tv.setVisibility(QNNVRDataService.sharedInstance().getLogCount() > 0 ? View.VISIBLE : View.INVISIBLE);
				tv.setText("" + QNNVRDataService.sharedInstance().getLogCount());
			} catch (Exception e) {
			}
			// An intent with customURL starts the search at once, after the spinners have been set
			// from its extras.
			if(getIntent().getStringExtra("customURL") != null) {
				onPlayBtnClicked();
			}
			isOK = true;
		}


		return isOK;
	}

	@Override
	protected void deinit() {
		mStartTime = null;
		mEndTime = null;
		QNNVRDataService.sharedInstance().unregisterLogCounterListener(this);
	}

	private boolean initPlaybackSettings() {
		boolean isOK = false;

		Intent intent = getIntent();
		if (intent != null) {
			// Each extra falls back to the current field value; type and source are read as longs
			// and narrowed to int.
			mStartTimeSeconds = intent.getLongExtra("PlaybackStartTime", mStartTimeSeconds);
			mEndTimeSeconds = intent.getLongExtra("PlaybackEndTime", mEndTimeSeconds);
			mRecordingType = (int)intent.getLongExtra("PlaybackRecordingType",
					mRecordingType);
			mRecordingSource = (int)intent.getLongExtra("PlaybackRecordingSource",
					mRecordingSource);
		}

		// An empty or reversed range, including two zero values on a first launch, becomes the 24
		// hours ending now: an end of 1,000,000 seconds gives a start of 913,600.
		if (mStartTimeSeconds >= mEndTimeSeconds) {
			Date today = new Date();
			mEndTimeSeconds = Playback.transferDateTimeToGMTSeconds(today);
			mStartTimeSeconds = mEndTimeSeconds - (24 * 60 * 60);
		}

		// The long overload stores the Date fields as well as setting the text.
		setDateTimeTextToView(R.id.IDTEXT_START_TIME, mStartTimeSeconds);
		setDateTimeTextToView(R.id.IDTEXT_END_TIME, mEndTimeSeconds);
		setRecordingTypeToView();
		setRecordingSourceToView();
		// The result of this method follows only the server and channel setup.
		isOK = initNVRListSpinner();

		return isOK;
	}

	private void updateChannelListSpinner(final QNNVRInformation nvr, int chIdx) {
		final Spinner spinnerChannel = (Spinner) findViewById(R.id.IDSPINNER_CHANNEL);
		if (spinnerChannel == null) {
			return;
		}

		// Clearing and disabling first means a server with no channels leaves an empty, disabled
		// spinner rather than the previous server's channels.
		spinnerChannel.setAdapter(null);
		spinnerChannel.setEnabled(false);

		arrayListChannel.clear();

		if ( nvr != null ) {
			int channelCount = nvr.channelCount();
			ArrayAdapter<String> adapterForSpinner = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);

			for (int i = 0; i < channelCount; ++i) {
				QNNVRChannelInformation info = nvr.getChannel(i);
				// %s formats the channel name through its string conversion.
				String channelName = String.format(Locale.getDefault(), "%s", info.getChannelName());
				adapterForSpinner.add(channelName );
				arrayListChannel.add(info);
			}

			spinnerChannel.setEnabled(!adapterForSpinner.isEmpty());
			adapterForSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			Log.e("Index", "ch="+chIdx);

			spinnerChannel.setAdapter(adapterForSpinner);
			spinnerChannel.setPromptId(R.string.Channel);
			// Each channel selection shows the recording source row only when the NVR's version is
			// newer than "5.1"; the stream choice is only sent in the URL used for those versions.
			spinnerChannel.setOnItemSelectedListener(
					new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
							if(nvr != null && position >= 0 && nvr.channelCount() > position) {
								QNNVRChannelInformation channelInfo = nvr.getChannel (position);
								if ( (channelInfo != null) && channelInfo.getNVR() != null) {
									View recordingSourceVg = findViewById(R.id.IDLAYOUT_RECORDING_SOURCE);
									recordingSourceVg.setVisibility(nvr.versionNewerThan("5.1") ? View.VISIBLE : View.GONE);
								}
							}
						}
						@Override
						public void onNothingSelected(AdapterView<?> parent) {
						}
					});

			// -1 leaves the selection alone; an index past the end falls back to the first
			// channel, so chIdx 5 with 4 channels selects 0.
			if (chIdx > -1){
				spinnerChannel.setSelection(chIdx >= adapterForSpinner.getCount() ? 0 : chIdx);
			}
		}
	}

	private boolean initNVRListSpinner() {
		boolean isOK = false;

		final Spinner spinnerServer = (Spinner) findViewById(R.id.IDSPINNER_SERVER);
		if (spinnerServer == null) {
			return false;
		}

		// The extra holds the data source's file name; without a matching data source the method
		// stops and returns false.
		String filePath = (String) getIntent().getSerializableExtra("QNNVRDataSource");

		mDataSource = QNNVRDataService.sharedInstance().getDatasourceFromFileName( filePath);
		if (mDataSource == null) {
			return isOK;
		}

		QNNVRInformation nvr = null;
		// A deep link passes a 1-based channel number, so channel 1 becomes index 0.
		int chIdx = getIntent().getIntExtra("PlaybackChannelIndex", 0);
		// The deep link (customURL) passes the channel number 1-based.
		if (getIntent().getStringExtra("customURL") != null) chIdx -= 1;
		int nSelectIndex=0;
		// A valid index gives that channel's NVR and its index within that NVR; otherwise channel
		// 0 is used, so the data source needs at least one channel.
		if(mDataSource.getChannel(chIdx)!=null){
			nvr = mDataSource.getChannel(chIdx).getNVR();
			chIdx = mDataSource.getChannel(chIdx).getChIdx();
		}else{
			chIdx = mDataSource.getChannel(0).getChIdx();
			nvr = mDataSource.getChannel(0).getNVR();
		}

		ArrayAdapter<String> adapterForSpinner = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);

		// The adapter and arrayListNVR are filled in the same order, and the NVR whose save file
		// name matches the chosen channel's NVR becomes the initial selection.
		for (QNNVRInformation theNVR : mDataSource.getNVRSet()) {
			arrayListNVR.add(theNVR);
			adapterForSpinner.add(arrayListNVR.get(arrayListNVR.size()-1).getNVRName() );
			if ( theNVR.getSaveFileName().compareTo(nvr.getSaveFileName())==0 ){
				nSelectIndex = arrayListNVR.size() -1;
			}
		}

		spinnerServer.setEnabled(!adapterForSpinner.isEmpty());
		if ( !adapterForSpinner.isEmpty() ) {
			adapterForSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinnerServer.setAdapter(adapterForSpinner);
			spinnerServer.setPromptId(R.string.Server);
			
			// Captured so that picking another server reapplies the same channel index, which
			// updateChannelListSpinner clamps to 0 if that server has fewer channels.
			final int nSelectedCh2 = chIdx;
			spinnerServer.setOnItemSelectedListener(
					new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
							Log.e("NVR", "index:" + position);
							if(arrayListNVR != null && position >= 0 && arrayListNVR.size() > position) {
								QNNVRInformation nvr = arrayListNVR.get(position);
								if (nvr != null) {
									updateChannelListSpinner( nvr, nSelectedCh2);
								}
							}
						}
						@Override
						public void onNothingSelected(AdapterView<?> parent) {
						}
					});

			spinnerServer.setSelection(nSelectIndex);

			
			// Fills the channel spinner directly as well, with the NVR and index found above.
			updateChannelListSpinner( nvr, chIdx);
			isOK = true;
		}

		return isOK;
	}

	private boolean initRecordingTypeList() {
		boolean isOK = false;

		SwitchCompat v = (SwitchCompat) findViewById(R.id.SwitchAlarmRecordingOnly);

		if (v != null) {
			// The switch is on only for recording type 1, meaning alarm recordings only.
			v.setChecked( (mRecordingType ==  1 ) ? true : false );
			isOK = true;
		}

		return isOK;
	}

	private boolean initRecordingSourceList() {
		boolean isOK = false;

		Spinner spinner = (Spinner) findViewById(R.id.RecordingSource_Spinner);

		if (spinner != null) {
			spinner.setEnabled(true);
			// Position 0 is main and 1 is secondary, matching the values of mRecordingSource; any
			// value other than 1 selects position 0.
			ArrayAdapter<String> adapterForSpinner = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
			adapterForSpinner.add(getString(R.string.MainRecordings));
			adapterForSpinner.add(getString(R.string.SecondaryRecordings));

			spinner.setEnabled(!adapterForSpinner.isEmpty());
			if ( adapterForSpinner.isEmpty() ) {
				return false;
			}
			adapterForSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapterForSpinner);
			spinner.setPromptId(R.string.RecordingSource);
			spinner.setSelection(mRecordingSource == 1 ? 1 : 0);
			isOK =true;

		}

		return isOK;
	}

	private void setDateTimeTextToView(int resId, long seconds) {
		// Seconds become milliseconds, so 86400 becomes 86,400,000 ms; only the start and end ids
		// also store the Date.
		Date dateTime = new Date(seconds * 1000);

		if (resId == R.id.IDTEXT_START_TIME) {
			mStartTime = dateTime;
		} else if (resId == R.id.IDTEXT_END_TIME) {
			mEndTime = dateTime;
		}

		setDateTimeTextToView(resId, dateTime);
	}

	private void setDateTimeTextToView(int resId, Date dateTime) {
		// The do-while(false) lets either failed check break out without writing text.
		do {
			if (dateTime == null) {
				break;
			}

			TextView v = (TextView) findViewById(resId);
			if (v == null) {
				break;
			}

			Calendar calendar = Calendar.getInstance();
			calendar.setTime(dateTime);

			// Shown as yyyy/MM/dd HH:mm with MONTH+1; the pattern holds five fields, so the
			// seconds argument is not printed.
			String text = String.format(Locale.getDefault(),
					"%04d/%02d/%02d %02d:%02d",
					calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH) + 1,//start with 0
					calendar.get(Calendar.DAY_OF_MONTH),
					calendar.get(Calendar.HOUR_OF_DAY),
					calendar.get(Calendar.MINUTE),
					calendar.get(Calendar.SECOND)
					);

			v.setText(text);
		} while (false);
	}

	private void setRecordingTypeToView() {
		SwitchCompat v = (SwitchCompat) findViewById(R.id.SwitchAlarmRecordingOnly);
		if (v != null) {
			boolean bClicked = false;
			// Values other than 0 and 1 return early and leave the switch as it was.
			switch (mRecordingType) {
			case 0:
				bClicked = false;
				break;

			case 1:
				bClicked = true;
				break;

			default:
				return;
			}
			v.setChecked(bClicked);
		}
	}

	private void setRecordingSourceToView() {
		int strId = 0;

		TextView v = (TextView)findViewById(R.id.IDTEXT_RECORDING_SOURCE);
		if (v != null) {
			// As for the switch, an unknown source value leaves the text unchanged.
			switch (mRecordingSource) {
			case 0:
				strId = R.string.MainRecordings;
				break;

			case 1:
				strId = R.string.SecondaryRecordings;
				break;

			default:
				return;
			}

			v.setText(getString(strId));
		}
	}
	/**
	 * Built for DIALOG_RECORDING_TYPE. Tapping an item changes mRecordingType at once, OK copies
	 * it to the switch, and Cancel leaves the changed value in place.
	 */
	private Dialog displayRecordingTypeDialog() {
		String []recordingTypeList = new String[2];
		for (int i = 0; i < recordingTypeList.length; ++i) {
			switch (i) {
			case 0:
				recordingTypeList[i] = getString(R.string.AllRecordingData);
				break;

			case 1:
				recordingTypeList[i] = getString(R.string.AlarmRecordingDataOnly);
			}
		}
		return new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK)
		.setTitle(R.string.RecordingType)
		.setSingleChoiceItems(recordingTypeList, mRecordingType, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mRecordingType = which;
			}
		})
		.setPositiveButton(R.string.OK,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				setRecordingTypeToView();
			}
		})
		.setNegativeButton(R.string.Cancel,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		})
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
			}
		}).create();
	}


	/**
	 * The same pattern for the recording source: a tap sets mRecordingSource and OK refreshes the
	 * source text.
	 */
	private Dialog displayRecordingSourceDialog() {
		String []recordingTypeList = new String[2];
		for (int i = 0; i < recordingTypeList.length; ++i) {
			switch (i) {
			case 0:
				recordingTypeList[i] = getString(R.string.MainRecordings);
				break;

			case 1:
				recordingTypeList[i] = getString(R.string.SecondaryRecordings);
			}
		}
		return new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK)
		.setTitle(R.string.RecordingSource)
		.setSingleChoiceItems(recordingTypeList, mRecordingSource, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mRecordingSource = which;
			}
		})
		.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				setRecordingSourceToView();
			}
		})
		.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		})
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
			}
		}).create();

	}


	/**
	 * Long.MIN_VALUE marks an id of zero or a missing view; callers test for it. A spinner with no
	 * selection returns -1, which is passed through.
	 */
	private long getSpinnerSelectedItemPosition(int spinnerId) {
		if (spinnerId != 0) {
			Spinner spinner = (Spinner) findViewById(spinnerId);

			if (spinner != null) {
				return spinner.getSelectedItemPosition();
			}
		}

		return Long.MIN_VALUE;
	}

	private void onTimeButtonClicked(int viewResId) {
		switch (viewResId) {
		case R.id.IDTEXT_START_TIME:
		case R.id.IDTEXT_START_TIME_BUTTON:
			mSetStartTime = true;
			break;

		case R.id.IDTEXT_END_TIME:
		case R.id.IDTEXT_END_TIME_BUTTON:
			mSetStartTime = false;
			break;

		default:
			return;
		}
		// Seeds both pickers from the chosen bound; Time.month is 0-based, as DatePickerDialog
		// expects.
		Time time = new Time();
		time.set((mSetStartTime == true ? mStartTime : mEndTime).getTime());

		// showTimePicker lets the nested time picker open only once per date dialog, even if
		// onDateSet is delivered more than once.
		showTimePicker = false;
		DatePickerDialog datePickerDialog = new DatePickerDialog (
				this, AlertDialog.THEME_HOLO_LIGHT,
				new DatePickerDialog.OnDateSetListener()
				{ @Override public void onDateSet(DatePicker datePicker,  int year, int monthOfYear, int dayOfMonth)
				{	
				final int y = year; final int m =monthOfYear + 1; final int d = dayOfMonth;
				if(!showTimePicker) {
					TimePickerDialog timePickerDialog = new TimePickerDialog (
							PlaybackSettings.this,  AlertDialog.THEME_HOLO_LIGHT,
							new TimePickerDialog.OnTimeSetListener()
							{ @Override
								public void onTimeSet(TimePicker timePicker,  int hour, int minute)
								{
								// The chosen values are formatted and parsed back with the same
								// yyyy/MM/dd HH:mm pattern to produce the new Date.
								int viewId = mSetStartTime == true ? R.id.IDTEXT_START_TIME : R.id.IDTEXT_END_TIME;
								TextView v = (TextView) findViewById(viewId);
								String dateTime = String.format(Locale.getDefault(),
										"%04d/%02d/%02d %02d:%02d",y,m,d,hour, minute);

								try {
									SimpleDateFormat formatter = 
											new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());
									Date date = formatter.parse(dateTime);
									
									// keep the range at most one day long and in order
									if (mSetStartTime) {
										
										// A start that is not before the end, or is more than a
										// day from it, moves the end to start plus 86,400,000 ms;
										// a start of 08:00 with an end two days later sets the end
										// to 08:00 the next day. The end Date is changed in place.
										mStartTime = date;
										if((Math.abs(date.getTime()-mEndTime.getTime()) > 86400L*1000L) 
												|| !date.before(mEndTime)) {
											mEndTime.setTime(mStartTime.getTime() + 86400L*1000L);
											TextView vEnd = (TextView) findViewById(R.id.IDTEXT_END_TIME);
											vEnd.setText(formatter.format(mEndTime));
										}
									} else {
										// The mirror rule for the end: the start becomes end minus
										// one day and its text is rewritten.
										mEndTime = date;
										if((Math.abs(date.getTime()-mStartTime.getTime()) > 86400L*1000L)
												|| !date.after(mStartTime)) {
											mStartTime.setTime(mEndTime.getTime() - 86400L*1000L);
											TextView vStart= (TextView) findViewById(R.id.IDTEXT_START_TIME);
											vStart.setText(formatter.format(mStartTime));
											}
									}
								} catch (ParseException e) {
									// If parsing fails the Date fields keep their values, but the
									// text below is still set to the chosen string.
									e.printStackTrace();
								} 
								v.setText(dateTime);
								}
			}, time.hour,time.minute, true);

					timePickerDialog.show();
				}
				showTimePicker = true;
			}}, time.year,time.month,time.monthDay);
		datePickerDialog.show();
	}

	private void onPlayBtnClicked() {
		try{
			// The selected channel position is mapped to the data source channel that equals it;
			// the last match wins and -1 remains if none matches.
			long position = getSpinnerSelectedItemPosition(R.id.IDSPINNER_CHANNEL);
			if ((position != Long.MIN_VALUE) && (mDataSource != null)) {
				int index = -1;
				for (int i=0; i<mDataSource.channelCount(); i++){
					if (mDataSource.getChannel(i).equals (arrayListChannel.get((int) position))){
						index =i;
					}
				}

				if ( mDataSource.getChannel(index) == null ) {
					return;
				}

				// A channel without playback permission gets an explanatory dialog and no search.
				if (mDataSource.getChannel(index).getPlaybackPermission() == false )
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
					builder.setTitle(R.string.Playback);
					builder.setMessage(R.string.NoPermissionToPlayback);
					builder.setPositiveButton( getResources().getText(R.string.OK),
							new  DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialogInterface, int i) {}});
					builder.show();		
					return;
				}

				// The source spinner position becomes the stream number, or 0 if the spinner is
				// missing; the switch gives recording type 1 or 0.
				long recordingSource_index = getSpinnerSelectedItemPosition(R.id.RecordingSource_Spinner);
				if ( recordingSource_index == Long.MIN_VALUE ) {
					mRecordingSource = 0;
				} else {
					mRecordingSource = (int)recordingSource_index;
				}
				boolean bAlarmOnly = ((SwitchCompat) findViewById(R.id.SwitchAlarmRecordingOnly)).isChecked();
				final int rtType = bAlarmOnly ? 1 : 0; 
				final int nStreamID = mRecordingSource;
				// 14-digit timestamps; the older request keeps only the first eight digits, the
				// date part.
				SimpleDateFormat formatter = new  SimpleDateFormat("yyyyMMddHHmmss");
				final QNNVRChannelInformation channelInfo = mDataSource.getChannel(index);
				final String strStart = formatter.format(mStartTime);
				final String strEnd = formatter.format(mEndTime);

				final AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

					private boolean bHavedFiles = false;
					private boolean bError = false;
					private boolean bQVR51 = false;
					
					@Override
					protected String doInBackground(Void... params) {
						// The client is built from the NVR's save file name and port; the scheme
						// follows the NVR's SSL setting.
						HttpClient hc = AndroidUtil.getNewHttpClient(channelInfo.getNVR().getSaveFileName(),channelInfo.getNVR().getNVRPort());
						String httphead = channelInfo.getNVR().isUsingSSL()?"https":"http";
						String addr = channelInfo.getNVR().getNVRIPAddress();
						String url;
						// Versions newer than "5.1" use a searchfile request with type, stream,
						// the 0-based channel and full timestamps; older ones use channel+1 and
						// dates only, so channel index 0 is sent as channel=1.
						if ( channelInfo.getNVR().versionNewerThan("5.1") ){
							bQVR51 = true;
							url = httphead + "://" + addr
									+ "/cgi-bin/qplay.cgi?cmd=searchfile&recording_type="
									+ rtType + "&stream=" + nStreamID + "&dis_type=2&ch=" + channelInfo.getChIdx()
									+ "&start_time=" + strStart
									+ "&end_time=" + strEnd
									+ "&sid=" + channelInfo.getNVR().getSid();
						}
						else{
							url = httphead + "://" + addr 
									+ "/cgi-bin/rec_file.cgi?func=2&channel="+(channelInfo.getChIdx()+1)
									+ "&start=" + strStart.substring(0, 8) + "&end="+ strEnd.substring(0, 8)
									+ "&sid=" + channelInfo.getNVR().getSid();
						}
						// The logged URL has the sid value replaced by asterisks.
						Log.d(TAG, url.replaceAll("sid=[^&]*", "sid=***"));
						// A request is sent only for a bracketed address or a URL matching the
						// pattern; otherwise both flags stay false and the user sees the no-files
						// message.
						if((addr.startsWith("[") && addr.endsWith("]"))
								|| url.matches("^((http[s]?):\\/)?\\/?([^:\\/\\s]+)((\\/\\w+)*\\/)([\\w\\-\\.]+[^#?\\s]+)(.*)?(#[\\w\\-]+)?$")) {
							HttpGet httpget = new HttpGet(url);
							// The Authorization header is built by AndroidUtil from the NVR's user
							// name and password.
							String authorization = AndroidUtil.getB64Auth(channelInfo.getNVR().getUserName(), channelInfo.getNVR().getPassword());
							httpget.setHeader("Authorization", authorization);
							HttpContext context = new BasicHttpContext();
							try {

								HttpResponse response = hc.execute(httpget, context);

								HttpEntity entity = response.getEntity();

								if ( entity != null ) {
									BufferedReader br = new BufferedReader(new InputStreamReader(entity.getContent()));
									// newer servers answer with JSON
									if ( bQVR51 ){
										try {
											JsonReader reader = new JsonReader(br);
											if(reader!=null){
												reader.beginObject();
												// Top-level fields are scanned until a string count
												// is found: "12" means files exist, and any value
												// starting with "0" means none. The method returns
												// as soon as count is read.
												while (reader.hasNext() && !bHavedFiles) {
													JsonToken token = reader.peek();
													if (token.equals(JsonToken.NAME)) {
														//get the current token
														String fieldname = reader.nextName();
														token = reader.peek();
														if (fieldname.compareTo("count") == 0 && token == JsonToken.STRING) {
															String strValue	=	reader.nextString() ;
															bHavedFiles = true;
															if(strValue.startsWith("0")){
																bHavedFiles = false;
															}
															Log.d(TAG, "Rec_Files Num: " + strValue);
															return null;
														}
													} else {
														// Any token that is not a field name is skipped.
														reader.skipValue();
													}
												}
												reader.endObject();
											}
										} catch (Exception e) {
											// A JSON read failure sets bError, which selects the
											// session error message.
											e.printStackTrace();
											bError = true;
										}

									}else{
										String line;
										while ((line = br.readLine()) != null) {
											// The first non-empty line of at most four characters
											// that parses to a positive number means files exist,
											// so "3" counts; a short non-numeric line throws, and
											// the outer catch sets bError.
											if( line.length() != 0 && line.length()<=4 && Integer.parseInt(line)>0){
												bHavedFiles = true;
												Log.d(TAG,"Rec_Files Num: " + line);
												break;
											}
										}
									}
								}
							} catch (Exception e) {
								bError = true;
							} finally {
								// The connection manager is shut down whether or not the request
								// succeeded.
								hc.getConnectionManager().shutdown();
							}
						}
						return null;
					}

					@Override
					protected void onPostExecute(String msg) {
						// The progress dialog is dismissed first so that a result dialog or the
						// next activity is not covered by it.
						if(waitPlayBackDialog != null && waitPlayBackDialog.isShowing()) {
							waitPlayBackDialog.dismiss();
							waitPlayBackDialog = null;
						}
						// With files found the Playback activity starts; otherwise bError chooses
						// between the session error and the no-files message.
						if (bHavedFiles && !isCancelled()) {
							StartPlayback();
						} else if(!isCancelled()){
							AlertDialog.Builder builder = new AlertDialog.Builder(PlaybackSettings.this, AlertDialog.THEME_HOLO_LIGHT);
							builder.setTitle(R.string.Playback);
							builder.setMessage(bError?R.string.No_Playback_Session_Error_Msg:R.string.no_playback_files);
							builder.setPositiveButton( getResources().getText(R.string.OK),
									new  DialogInterface.OnClickListener(){
								public void onClick(DialogInterface dialogInterface, int i) {}});
							builder.show();		
						}

					}
				};

				waitPlayBackDialog = new ProgressDialog(PlaybackSettings.this, ProgressDialog.THEME_HOLO_LIGHT);
				waitPlayBackDialog.setMessage(getResources().getString(R.string.Loading));
				// Back and outside touches cannot close the dialog, so its neutral button is the
				// only way to cancel.
				waitPlayBackDialog.setCancelable(false);
				waitPlayBackDialog.setCanceledOnTouchOutside(false);
				waitPlayBackDialog.setButton(ProgressDialog.BUTTON_NEUTRAL, getResources().getText(android.R.string.cancel),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try{
							// cancel(true) interrupts the background thread; a cancelled AsyncTask
							// delivers onCancelled instead of onPostExecute, so no result dialog
							// appears.
							task.cancel(true);
						}catch(Exception e){}
					}
				});
				waitPlayBackDialog.show();
				// The parameters are not read by doInBackground.
				task.execute(new Void[] {null, null, null});
			}
		}
		catch (Exception e)
		{
			// Any exception, such as a channel position outside arrayListChannel, is printed and
			// nothing else happens.
			e.printStackTrace();
		}
	}

	private void StartPlayback() {
		try{
			// The channel index is resolved the same way as in onPlayBtnClicked, because only the
			// spinner state is shared between the two.
			long position = getSpinnerSelectedItemPosition (R.id.IDSPINNER_CHANNEL);
			if ((position != Long.MIN_VALUE) && (mDataSource != null)) {
				int index = -1;
				for (int i=0; i<mDataSource.channelCount(); i++){
					if (mDataSource.getChannel(i).equals (arrayListChannel.get((int) position))){
						index =i;
					}
				}
				if ( mDataSource.getChannel(index) != null ) {


					SwitchCompat v = (SwitchCompat) findViewById(R.id.SwitchAlarmRecordingOnly);
					// Type and source are read again from the views so the extras match what is on
					// screen.
					mRecordingType = (v.isChecked() == true) ?1:0;
					long recordingSource_index = getSpinnerSelectedItemPosition(R.id.RecordingSource_Spinner);
					if ( recordingSource_index == Long.MIN_VALUE )
						mRecordingSource = 0;
					else
						mRecordingSource = (int)recordingSource_index;

					// Stored in the static fields so that returning to this screen restores the
					// same range.
					mStartTimeSeconds = Playback.transferDateTimeToGMTSeconds(mStartTime);
					mEndTimeSeconds = Playback.transferDateTimeToGMTSeconds(mEndTime);

					// The extra names match the keys read by initPlaybackSettings and
					// initNVRListSpinner.
					Intent intent = new Intent();
					intent.setClass(this, Playback.class);
					intent.putExtra("QNNVRDataSource", mDataSource.getSaveFileName());
					intent.putExtra("PlaybackChannelIndex", index);
					intent.putExtra("PlaybackStartTime", mStartTimeSeconds);
					intent.putExtra("PlaybackEndTime", mEndTimeSeconds);
					intent.putExtra("PlaybackRecordingType", mRecordingType);
					intent.putExtra("PlaybackRecordingSource", mRecordingSource);
					startActivity(intent);
				}
			}
		} catch (Exception e)
		{
		}
	}

	private void onLiveBtnClicked() {
		Intent intent = new Intent();
		// The data source file name is forwarded, and finish keeps this screen out of the back
		// stack; the logs and settings buttons follow the same pattern.
		intent.putExtra("QNNVRDataSource", mDataSource.getSaveFileName());
		intent.setClass(this, ChannelListOverview.class);
		startActivity(intent);
		finish();
	}

	private void onLogsBtnClicked() {
		Intent intent = new Intent();
		intent.putExtra("QNNVRDataSource", mDataSource.getSaveFileName());
		intent.setClass(this, Logs.class);
		startActivity(intent);
		finish();
	}

	private void onPlaybackBtnClicked() {
	}

	private void onSettingsBtnClicked() {
		Intent intent = new Intent();
		// Set before starting Settings so that screen shows its footer buttons.
		Settings.enableFooterBtn = true;
		intent.putExtra("QNNVRDataSource", mDataSource.getSaveFileName());
		intent.setClass(this, Settings.class);
		startActivity(intent);
		finish();
	}

	@Override
	public void onBackPressed() {
		// Back behaves like the live button rather than simply closing this screen.
		onLiveBtnClicked();
	}

	/**
	 * Static flag reset by onTimeButtonClicked and set after the first onDateSet of each date
	 * dialog.
	 */
	private static boolean showTimePicker = false;

	@Override
	public void notifyLogCounterUpdate(int iCount) {
		TextView tv = (TextView) findViewById(R.id.IDTEXT_LOGS_COUNT);
		// The badge is visible only for a positive count, and triggerAlert receives the same
		// count.
		tv.setVisibility(iCount > 0 ? View.VISIBLE : View.INVISIBLE);
		tv.setText("" + iCount);
		triggerAlert(iCount);
	}
}
