/*
 * Turns an alert on/off request into either a looping notification sound or a repeating short
 * vibration. It runs on a low-priority BaseThread whose message queue does the timing.
 * doAlertSoundNotify is the entry point: on start it shows a toast, starts the chosen output,
 * turns further alerts off and posts a message that turns them back on. Posted messages handled in
 * handleThreadMessage stop the sound, fire each further vibration pulse and restore
 * mAlertSoundEnabled. mStartAlertSound is shared by the sound and vibration paths and records
 * whether either one is active.
 */
package com.ZENDAVEL.VMobile.Service;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Message;
import android.widget.Toast;

import com.ZENDAVEL.Common.Function.CommFunc;
import com.ZENDAVEL.Common.Thread.BaseThread;
import com.ZENDAVEL.NVR.VMobile.R;
import com.ZENDAVEL.VMobile.Data.PreDefine;

import java.io.IOException;

public class AlertSoundThread extends BaseThread
{
	/**
	 * Message codes posted by this class and routed back into its own methods by
	 * handleThreadMessage.
	 */
	private static final int	MSG_STOP_NOTIFICATION_SOUND		= 100;
	private static final int 	MSG_START_VIBRATION		= 101;	
	private static final int 	MSG_RE_ENABLE_ALERT_SOUND		= 102;

	/**
	 * One vibration cycle is 250 ms of vibration plus 750 ms idle, so a pulse is re-armed every
	 * 1000 ms.
	 */
	private static final int	VIBRATE_MINISECONDS		= 250;
	private static final int	VIBRATE_IDLE_MINISECONDS		= 750;
	/**
	 * Also caps vibration: it stops once mVibrateMilliseconds reaches 5000, which is after five
	 * 1000 ms cycles.
	 */
	private static final int	NOTIFICATION_REPEAT_MINISECONDS		= 5000;
	private static final int	RE_ENABLE_ALERT_SOUND_MINISECONDS	= 5000;
	
	private Context				mContext				= null;
	private MediaPlayer			mMediaPlayer			= null;

	/**
	 * Vibration time added up since the vibration started; set back to 0 whenever vibration stops.
	 */
	private int					mVibrateMilliseconds	= 0;
	private boolean				mStartAlertSound		= false;

	/**
	 * Cooldown flag: it is cleared when an alert starts and set again by
	 * MSG_RE_ENABLE_ALERT_SOUND, so a start request made in between is ignored.
	 */
	private boolean				mAlertSoundEnabled      = true;
	
	public AlertSoundThread(Context ctx)
	{
		this.setPriority(Thread.MIN_PRIORITY);
		mContext = ctx;
		mMediaPlayer = null;
		mVibrateMilliseconds = 0;
		mStartAlertSound = false;
		mAlertSoundEnabled = true;
	}

	public void enableAlertSoundNotify(boolean enabled)
	{
		mAlertSoundEnabled = enabled;
	}
	
	public void doAlertSoundNotify(boolean start, int soundType)
	{
		// Compared with mStartAlertSound, so a start while already alerting, or a stop while idle,
		// does nothing.
		if(start != mStartAlertSound)
		{
			if(!start)
			{
				// stop notification
				playNotificationSound(false);
				startVibration(false);
			}
			else if(soundType != PreDefine.ALERT_SOUND_TYPE_SILENCE && mAlertSoundEnabled == true)
			{
				// Cleared before playback is tried, so the cooldown also applies when the sound
				// fails to start.
				mAlertSoundEnabled = false;
				
				Toast.makeText(mContext, mContext.getResources().getString(R.string.Alert_Sound_Trigger), Toast.LENGTH_LONG).show();
				switch(soundType)
				{
					case PreDefine.ALERT_SOUND_TYPE_RING: // notification sound
						playNotificationSound(true);
					break;

					case PreDefine.ALERT_SOUND_TYPE_VIBRATION: // vibration
						startVibration(true);
					break;

					case PreDefine.ALERT_SOUND_TYPE_SILENCE:
					break;
				}
				
				// send message for re-enable alert sound notification and wait few seconds
				sendEmptyMessage(MSG_RE_ENABLE_ALERT_SOUND, RE_ENABLE_ALERT_SOUND_MINISECONDS);
			}
		}
	}

	// start play notification sound or not
	private boolean playNotificationSound(boolean play)
	{
		boolean retCode = true;
		if (play == false)
		{
			// The pending stop message is removed as well, so an old timer cannot stop a later
			// alert early.
			mStartAlertSound = false;
			removeMessages(MSG_STOP_NOTIFICATION_SOUND);
			if (mMediaPlayer != null)
			{
				mMediaPlayer.stop();
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
		}
		else
		{
			// A player is only built when none exists, so a start while playing returns true
			// without restarting the sound.
			if( mMediaPlayer == null )
			{
				Uri alertSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				if (alertSound != null)
				{
					// The local reference is kept because mMediaPlayer is set to null on any
					// failed step, and player is still needed for release below.
					MediaPlayer player = new MediaPlayer();
					mMediaPlayer = player;
					if (mMediaPlayer != null)
					{
						try 
						{
							mMediaPlayer.setDataSource(mContext, alertSound);
						} 
						catch (IllegalArgumentException e) 
						{
							e.printStackTrace();
							mMediaPlayer = null;
							retCode = false;
						} 
						catch (SecurityException e) 
						{
							e.printStackTrace();
							mMediaPlayer = null;
							retCode = false;
						} 
						catch (IllegalStateException e) 
						{
							e.printStackTrace();
							mMediaPlayer = null;
							retCode = false;
						} 
						catch (IOException e) 
						{
							e.printStackTrace();
							mMediaPlayer = null;
							retCode = false;
						}

						if (mMediaPlayer != null)
						{
							// The stream type and looping must be set before prepare, which is why
							// they come ahead of it.
							mMediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);  
							mMediaPlayer.setLooping(true);
							try 
							{
								mMediaPlayer.prepare();
							} 
							catch (IllegalStateException e) 
							{
								e.printStackTrace();
								mMediaPlayer = null;
								retCode = false;
							} 
							catch (IOException e) 
							{
								e.printStackTrace();
								mMediaPlayer = null;
								retCode = false;
							}
						}

						if (mMediaPlayer != null)
						{
							mMediaPlayer.start();
							
							// send message for stop music in NOTIFICATION_REPEAT_MINISECONDS
							sendEmptyMessage(MSG_STOP_NOTIFICATION_SOUND, NOTIFICATION_REPEAT_MINISECONDS);
								
							mStartAlertSound = true;
						}
						else
						{
							player.release();
						}
					}
				}
				else
				{
					retCode = false;
				}
			}
		}
		
		// Returns false only when there is no default notification URI or a setup step threw; the
		// callers in this class ignore the value.
		return retCode;
	}

	// start vibration or not
	private boolean startVibration(boolean vibrated)
	{
		boolean retCode = false;
		// The stop branch is also taken when the limit is reached. A MSG_START_VIBRATION that
		// arrives at 5000 ms therefore ends the cycle instead of starting a sixth pulse.
		if (!vibrated || (mVibrateMilliseconds >= NOTIFICATION_REPEAT_MINISECONDS) )
		{
			mVibrateMilliseconds = 0;
			mStartAlertSound = false;
			removeMessages(MSG_START_VIBRATION);
			retCode = CommFunc.stopVibrate(mContext);
		}
		else
		{
			// For example, calls with 0, 1000, 2000, 3000 and 4000 each add 1000 and vibrate; the
			// next call sees 5000 and stops.
			mVibrateMilliseconds += (VIBRATE_MINISECONDS+VIBRATE_IDLE_MINISECONDS);
			mStartAlertSound = true;
			
			// send message for next vibration after one vibrate and idle period
			sendEmptyMessage(MSG_START_VIBRATION, VIBRATE_MINISECONDS+VIBRATE_IDLE_MINISECONDS);
			retCode = CommFunc.startVibrate(mContext, VIBRATE_MINISECONDS);
		}

		return retCode;
	}
	
	@Override
	protected void handleThreadMessage(Message msg)
	{
		// Each message runs on this thread and calls the same methods that doAlertSoundNotify
		// uses, so the timed stops and re-arms share their state with it.
		switch(msg.what)
		{
			case MSG_STOP_NOTIFICATION_SOUND:
			{
				playNotificationSound(false);
			}
			break;

			case MSG_START_VIBRATION:
			{
				startVibration(true);
			}
			break;

			case MSG_RE_ENABLE_ALERT_SOUND:
			{
				enableAlertSoundNotify(true);
			}
			break;				
		}
	}
}
