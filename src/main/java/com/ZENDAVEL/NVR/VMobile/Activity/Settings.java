/*
 * Lets the user view and change app settings, and saves each change as soon as it is made. init
 * builds the layout, wires the optional footer navigation, and fills four spinners (alert, display
 * mode, video limitation, sequence interval) and four switches, each preset from the shared
 * VMobileAppSettings values. Every spinner change lands in onItemSelected, which maps the selected
 * position back to a setting and then calls saveAppSettings on the QNNVRDataService singleton. The
 * switch listeners do the same, one switch each. Footer buttons and Back start another screen,
 * pass the incoming "QNNVRDataSource" extra along, and finish this one.
 */
package com.ZENDAVEL.NVR.VMobile.Activity;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.ZENDAVEL.NVR.VMobile.DataService.QNNVRDataService;
import com.ZENDAVEL.NVR.VMobile.DataService.QNVMobileAppSettings;
import com.ZENDAVEL.NVR.VMobile.DataService.QNVMobileAppSettings.AlertType;
import com.ZENDAVEL.NVR.VMobile.R;
import com.ZENDAVEL.VMobile.Data.PreDefine;
import com.ZENDAVEL.VMobile.Data.PreDefine.videoMode;

import java.io.IOException;
import java.util.Date;
import java.util.Locale;

public class Settings extends BaseActivity implements OnItemSelectedListener
{
	/**
	 * Interval choices in seconds, in the same order as the sequence spinner's items; the stored
	 * setting is the chosen value times 1000.
	 */
	private static int[] SequenceIntervals = {10, 15, 30, 60};
	/**
	 * Footer buttons handed to setViewsClickListener; the settings entry gets no listener there
	 * and is disabled in init instead.
	 */
	private static final int[] FooterBtnIds = {R.id.IDBTN_LIVE, R.id.IDBTN_LOGS, R.id.IDBTN_PLAYBACK, R.id.IDBTN_SETTINGS };
	/**
	 * Static switch read in init and onBackPressed: when true, the footer layout is added and Back
	 * goes to the live overview.
	 */
	public static boolean enableFooterBtn = false;
	private SwitchCompat fps;
	private SwitchCompat svrName;
	 
	/**
	 * Refreshes the developer section's visibility each time the screen comes back, so a debug
	 * mode change made while this screen was hidden shows up without re-running init.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		LinearLayout llDevelopLayout = (LinearLayout) findViewById(R.id.DevelopLayout);
		llDevelopLayout.setVisibility(QNNVRDataService.sharedInstance().isDebugMode()?View.VISIBLE:View.GONE);
	}

	/**
	 * For an ArrayAdapter the selected item id equals its position, so index and position coincide
	 * here; Long.MIN_VALUE means the spinner was not found. Settings are saved after the switch in
	 * every case, including the skipped first alert callback.
	 */
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		int spinnerId = parent.getId();
		switch (spinnerId) {
		case R.id.IDSPINNER_ALERT_SOUND: {
			long index = getSpinnerSelectedItemIndex(spinnerId);
			if (index != Long.MIN_VALUE) {
				if (mIsAlertSpinnerFirstCall) {
					mIsAlertSpinnerFirstCall = false;
					break;
				}
				// The spinner position is matched to the AlertType with the same ordinal, so the
				// item order in initAlertSoundListSpinner must follow the enum order; no match
				// leaves the setting unchanged.
				for (AlertType alert : AlertType.values()) {
					if (alert.ordinal() == index) {
						VMobileAppSettings.setAlertType(alert);
						break;
					}
				}
				// Plays the default notification sound once as a preview of the new choice.
				if(VMobileAppSettings.getAlertType() == AlertType.ringtone) {
					Uri	notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
					MediaPlayer		mMediaPlayer = new MediaPlayer();
					
					try {
						mMediaPlayer.setDataSource(this, notification);
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
						mMediaPlayer.release();
						break;
					} catch (SecurityException e) {
						e.printStackTrace();
						mMediaPlayer.release();
						break;
					} catch (IllegalStateException e) {
						e.printStackTrace();
						mMediaPlayer.release();
						break;
					} catch (IOException e) {
						e.printStackTrace();
						mMediaPlayer.release();
						break;
					}
					
					mMediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
					try {
						mMediaPlayer.prepare();
					} catch (IllegalStateException e) {
						e.printStackTrace();
						mMediaPlayer.release();
						break;
					} catch (IOException e) {
						e.printStackTrace();
						mMediaPlayer.release();
						break;
					} 
					// The player releases itself after playback, since no reference to it is kept
					// once this method returns.
					mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							mp.release();
						}
					});
					mMediaPlayer.start();
				} else if(VMobileAppSettings.getAlertType() == AlertType.vibrate) {
					Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
					long[] pattern = {100, 400, 100, 400};   // 停止 開啟 停止 開啟
					vibrator.vibrate(pattern,-1);           // 只執行一次，不重複
				}
			}
			break;
		}
		case R.id.IDSPINNER_VIDEO_DISPLAY_MODE: {
			long index = getSpinnerSelectedItemIndex(spinnerId);
			if (index != Long.MIN_VALUE) {
				// Positions are matched to DisplayType ordinals, while initVedioDisplayMode labels
				// the items from videoMode values, so both enums are read position by position.
				for (QNVMobileAppSettings.DisplayType type : QNVMobileAppSettings.DisplayType.values()) {
					if (type.ordinal() == index) {
						VMobileAppSettings.setDisplay(type);
						break;
					}
				}
			}
			break;
		}
		case R.id.IDSPINNER_LIVE_SEQUENCE_TIME_INTERVAL: {
			long index = getSpinnerSelectedItemIndex(spinnerId);
			if (index != Long.MIN_VALUE) {
				// Uses position rather than index; e.g. position 2 stores 30 * 1000 = 30000 ms.
				VMobileAppSettings.setSequencialTimeInterval(SequenceIntervals[position]*1000);
			}
			break;
		}
		case R.id.IDSPINNER_VIDEO_LIMITATION: {
			long index = getSpinnerSelectedItemIndex(spinnerId);
			if (index != Long.MIN_VALUE) {
				// Item 1 is the Full HD entry, so choosing it enables the limitation and item 0
				// (UHD) disables it.
				VMobileAppSettings.setEnableVideoLimitation(index == 1);
			}
			break;
		}
		default:
			break;
		}
		QNNVRDataService.sharedInstance().saveAppSettings();
	}
	
	public void onNothingSelected(AdapterView<?> parent)
	{
		
	}
	
	@Override
	public void onClick(View v)
	{
	}

	@Override
	protected boolean init()
	{
		boolean ret = false;
		
		// Steps run in order inside do/while(false); a failed step breaks out, init returns false,
		// and the later steps are left undone.
		do {
			if( !super.init() ) {
				break;
			}

			addContentView( R.layout.main_settings, 0, enableFooterBtn ? R.layout.footer_channel_list_overview: 0);
			mActionBar.setTitle(getResources().getString(R.string.Settings));

			// Footer bar
			setViewsClickListener( FooterBtnIds);
			// Disabled because this screen is already the settings page.
			View settingsView = findViewById(R.id.IDBTN_SETTINGS);
			if( settingsView != null ) {
				settingsView.setEnabled(false);
			}
			
			if( !initAlertSoundListSpinner() ) {
				break;
			}
			
			if( !initVedioDisplayMode() ) {
				break;
			}

			if( !initVideoLimitation() ) {
				break;
			}

			if( !initLiveSequenceTimeIntervalListSpinner() ) {
				break;
			}
			
			setCheckBoxListener(); 
			
			
			// Any exception, such as one from a missing log count view, is swallowed so init still
			// succeeds; the count is shown only when it is above zero.
			try
			{
				TextView tvLogCount = (TextView)findViewById(R.id.IDTEXT_LOGS_COUNT);
				tvLogCount.setVisibility( QNNVRDataService.sharedInstance().getLogCount() > 0 ? View.VISIBLE : View.INVISIBLE);
				tvLogCount.setText("" + QNNVRDataService.sharedInstance().getLogCount());
			}
			catch(Exception ex)
			{
			}
			
			LinearLayout llDevelopLayout = (LinearLayout) findViewById(R.id.DevelopLayout);
			llDevelopLayout.setVisibility(QNNVRDataService.sharedInstance().isDebugMode()?View.VISIBLE:View.GONE);
			
			TextView tv_DEVELOPER_SECTION = (TextView)findViewById(R.id.tv_DEVELOPER_SECTION);
			// Opens DeveloperPage on top of this screen without finishing it.
			tv_DEVELOPER_SECTION.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent();
					intent.setClass(Settings.this, DeveloperPage.class);
					startActivity(intent);
				}
			});
			
			ret = true;
		} while(false);

		return ret;
	}

	@Override
	protected void deinit()
	{

	}
	
	@Override
	protected boolean setViewsClickListener( int[] ViewIds)
	{
		// Only acts when the footer bar exists. Each known button id gets a listener for its
		// navigation method; other ids, including IDBTN_SETTINGS, are skipped. Always returns
		// true.
		LinearLayout footer = (LinearLayout)findViewById( R.id.llFooterbar);
		
		if( footer != null ) {
			View basicView = null;
			for( int i = 0; i < ViewIds.length; i++ ) {
				switch (ViewIds[i]) {
				case R.id.IDBTN_LIVE:
					basicView = footer.findViewById(R.id.IDBTN_LIVE);
					basicView.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							onLiveBtnClicked();
						}
					}
					);
					break;
				case R.id.IDBTN_LOGS:
					basicView = footer.findViewById(R.id.IDBTN_LOGS);
					basicView.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							onLogsBtnClicked();
						}
					}
					);
					break;
				case R.id.IDBTN_PLAYBACK:
					basicView = footer.findViewById(R.id.IDBTN_PLAYBACK);
					basicView.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							onPlaybackBtnClicked();
						}
					}
					);
					break;
				default:
					break;
				}
			}
			
			// The logs layout area also opens the logs screen; if that view is absent, the
			// resulting exception is printed and ignored.
			try {
				basicView = footer.findViewById(R.id.IDLAYOUT_LOGS);
				basicView.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						onLogsBtnClicked();
					}
				}
				);
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}

		return true;
	}

	/**
	 * Each navigation method forwards the incoming "QNNVRDataSource" extra unchanged and finishes
	 * this activity, so Settings does not stay on the back stack.
	 */
	private void onLiveBtnClicked()
	{
		Intent intent = new Intent();
		intent.putExtra("QNNVRDataSource", this.getIntent().getSerializableExtra("QNNVRDataSource"));
		intent.setClass(this, ChannelListOverview.class);
		startActivity(intent);
		finish();
	}
	
	private void onLogsBtnClicked()
	{
		Intent intent = new Intent();
		intent.putExtra("QNNVRDataSource", this.getIntent().getSerializableExtra("QNNVRDataSource"));
		intent.setClass(this, Logs.class);
		startActivity(intent);
		finish();
	}
	
	private void onPlaybackBtnClicked()
	{
		Intent intent = new Intent();
		intent.putExtra("QNNVRDataSource", this.getIntent().getSerializableExtra("QNNVRDataSource"));
		// The playback range covers the last 24 hours: start is now minus 3600*24 = 86400 seconds
		// and end is now, both converted by Playback.
		long playbackStartTime = Playback.transferDateTimeToGMTSeconds(new Date())-(3600*24);
		long playbackEndTime = Playback.transferDateTimeToGMTSeconds(new Date());
		intent.putExtra("PlaybackStartTime", playbackStartTime);
		intent.putExtra("PlaybackEndTime", playbackEndTime);
		intent.setClass(this, PlaybackSettings.class);
		startActivity(intent);
		finish();
	}
	
	/**
	 * Adds the Silence, Ring and Vibration items in that order; Vibration is left out when the
	 * device reports no vibrator.
	 */
	private boolean initAlertSoundListSpinner()
	{
		boolean ret = false;
		Spinner spinner = (Spinner) findViewById(R.id.IDSPINNER_ALERT_SOUND);
		if (spinner != null) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item);
			int strId = 0;
			for (int i = 0; i < 3; i++) {
				switch (i) {
				case 0:
					strId = R.string.Silence;
					break;
				case 1:
					strId = R.string.Ring;
					break;
				case 2:
					strId = R.string.Vibration;
					try
					{
						Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
						if( !vibrator.hasVibrator() ) {
							// continue skips the add below, so the list then has only two items.
							continue;
						}
					}
					catch(Exception ex)
					{
					}
					
					break;
				default:
					break;

				}
				adapter.add(getResources().getString(strId));
			}
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
			spinner.setPromptId(R.string.AlertSound);
			// Falls back to item 0 when the saved ordinal is past the end of the list, e.g.
			// ordinal 2 on a device without a vibrator, where only 2 items exist.
			spinner.setSelection( VMobileAppSettings.getAlertType().ordinal()<spinner.getAdapter().getCount() ? VMobileAppSettings.getAlertType().ordinal() : 0);
			spinner.setOnItemSelectedListener(this);
			ret = true;
		}

		return ret;
	}

	private boolean initVedioDisplayMode()
	{
		boolean ret = false;

		Spinner spinner = (Spinner) findViewById(R.id.IDSPINNER_VIDEO_DISPLAY_MODE);
		if (spinner != null) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
			
			PreDefine.videoMode list[] = videoMode.values();
			
			for(videoMode mode : list)
			{
				adapter.add( mode.toString(this));
			}
			
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setOnItemSelectedListener(this);
			spinner.setAdapter(adapter);
			// Preselects the item whose position equals the stored DisplayType ordinal.
			spinner.setSelection( VMobileAppSettings.getDisplay().ordinal());
			
			ret = true;
		}

		return ret;
	}

	private boolean initVideoLimitation()
	{
		boolean ret = false;

		Spinner spinner = (Spinner) findViewById(R.id.IDSPINNER_VIDEO_LIMITATION);
		if (spinner != null) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
			
			// Item order defines the mapping used in onItemSelected and below: position 0 means no
			// limitation, position 1 means limited.
			String[] items = {getString(R.string.UHD_Video), getString(R.string.Full_HD_Video)};
			
			for(String item : items)
			{
				adapter.add( item);
			}
			
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setOnItemSelectedListener(this);
			spinner.setAdapter(adapter);
			spinner.setSelection( VMobileAppSettings.isEnableVideoLimitation()?1:0);
			
			ret = true;
		}

		return ret;
	}
	
	private boolean initLiveSequenceTimeIntervalListSpinner()
	{
		boolean ret = false;
		Spinner spinner = (Spinner) findViewById(R.id.IDSPINNER_LIVE_SEQUENCE_TIME_INTERVAL);
		if (spinner != null) {
			String seconds = getResources().getString(R.string.Seconds);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
			for (int i = 0; i < SequenceIntervals.length; i++) {
				// Each label is the number followed by the localized seconds text, e.g. 15 and
				// then the Seconds string.
				String str = String.format(Locale.getDefault(), "%d %s", SequenceIntervals[i], seconds);
				adapter.add(str);
			}
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setOnItemSelectedListener(this);
			spinner.setAdapter(adapter);
			spinner.setPromptId(R.string.TimeInterval);
			
			// Finds the position whose millisecond value equals the stored interval, e.g. a stored
			// 60000 ms selects position 3.
			int i;
			for (i = 0; i < SequenceIntervals.length; i++) {
				if( VMobileAppSettings.getSequencialTimeInterval() == SequenceIntervals[i]*1000 ) {
					break;
				}
			}
			spinner.setSelection(i);
			ret = true;
		}

		return ret;
	}
	
	/**
	 * Returns the selected item id of the spinner with the given view id, or Long.MIN_VALUE when
	 * the id is 0 or no such spinner exists.
	 */
	private long getSpinnerSelectedItemIndex(int spinnerId)
	{
		long ret = Long.MIN_VALUE;
		if (spinnerId != 0) {
			Spinner spinner = (Spinner) findViewById(spinnerId);
			if (spinner != null) {
				ret = spinner.getSelectedItemId();
			}
		}

		return ret;
	}
	
	@Override
	public void onBackPressed()
	{
		// With the footer shown, Back goes to the live channel overview; this activity is finished
		// either way.
		if( enableFooterBtn) 
		{
			onLiveBtnClicked();
		}
		
		finish();
	}
	
	private boolean mIsAlertSpinnerFirstCall = true;	// skips the selection callback fired once during initialization

	/**
	 * Each switch is set from its stored value before its listener is attached, so that setChecked
	 * call does not trigger a save. Every later toggle writes the new value and saves at once.
	 */
	public void setCheckBoxListener() {
		fps = (SwitchCompat) findViewById(R.id.video_fps);
		fps.setChecked(VMobileAppSettings.showMoreInformation());
		fps.setOnCheckedChangeListener(new OnCheckedChangeListener() {
		    public void onCheckedChanged(CompoundButton buttonView,
		        boolean isChecked) {
		 
		        if (isChecked) {
		        	VMobileAppSettings.setShowMoreInformation(true);
		        	QNNVRDataService.sharedInstance().saveAppSettings();
		        } else {
		        	VMobileAppSettings.setShowMoreInformation(false);
		        	QNNVRDataService.sharedInstance().saveAppSettings();
		        }
		        
		    }
		});
		
		svrName = (SwitchCompat) findViewById(R.id.svrName);
		svrName.setChecked(VMobileAppSettings.showServerName());
		svrName.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				
				if (isChecked) {
					VMobileAppSettings.setShowServerName(true);
					QNNVRDataService.sharedInstance().saveAppSettings();
				} else {
					VMobileAppSettings.setShowServerName(false);
					QNNVRDataService.sharedInstance().saveAppSettings();
				}
				
			}
		});
		
		// Turning audio on also shows a performance warning with a single OK button; the value is
		// saved whether it is turned on or off.
		SwitchCompat ckbxEnableAudio = (SwitchCompat) findViewById(R.id.ckbox_EnableAudio);
		ckbxEnableAudio.setChecked(VMobileAppSettings.isEnableAudio());
		ckbxEnableAudio.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				VMobileAppSettings.setEnableAudio(isChecked);
				
				if(isChecked) {
					AlertDialog.Builder builder = new AlertDialog.Builder(Settings.this, R.style.CustomAlertDialogStyle);
					builder.setMessage(getResources().getString(R.string.Warning_Audio_Performance))
						.setNegativeButton(getResources().getString(android.R.string.ok), null);
					builder.show();
				}
				QNNVRDataService.sharedInstance().saveAppSettings();
			}
		});
		
		SwitchCompat ckbxEnableHWDecode = (SwitchCompat) findViewById(R.id.ckbox_EnableHWDecode);
		ckbxEnableHWDecode.setChecked(VMobileAppSettings.isEnableHWDecode());
		ckbxEnableHWDecode.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				VMobileAppSettings.setEnableHWDecode(isChecked);
				QNNVRDataService.sharedInstance().saveAppSettings();
			}
		});
	}
}
