/*
 * Holds the state a client keeps while talking to one NVR: a copy of its NVRInfo and
 * NVRChannelInfo, a Base64 credential built from its user name and password, and BaseThread worker
 * handles, some single and some kept one slot per channel. Setting the NVRInfo sizes every
 * per-channel array through setChannelCount, so the channel-indexed setters do nothing until a
 * nonzero count has been set. Each stop method flags its worker with setUserAbort(true) and clears
 * the slot, and release() runs all of them before dropping the data. Status integers use the
 * STATUS_ constants, and -1 is returned for an out-of-range channel.
 */
package com.ZENDAVEL.VMobile.Data;

import com.ZENDAVEL.Common.Thread.BaseThread;

import org.apache.commons.codec.binary.Base64;

public class NVRNodeInfo {
	/**
	 * Values kept in mNVRInfoThreadStatus and mChannelBitmapThreadStatusArray. The class itself
	 * only ever writes STATUS_IDLE; the other values come from callers through setNVRInfoStatus
	 * and setChannelBitmapStatus.
	 */
	public static final int STATUS_IDLE = 0;
	public static final int STATUS_QUERY = 1;
	public static final int STATUS_FINISHED = 2;
	
	private String mReceiverAction = null;
	/**
	 * Base64 text of "user:password" with no scheme prefix, written by setNVRInfo.
	 */
	private String mHttpAuth = null;
	private NVRInfo mNVRInfo = null;
	private NVRChannelInfo mNVRChannelInfo = null;
	private BaseThread mNVRInfoThread = null;
	private int mNVRInfoThreadStatus = STATUS_IDLE;
	/**
	 * Bounds every channel-indexed getter and setter. setChannelCount reallocates the per-channel
	 * arrays to this length.
	 */
	private int mChannelCount = 0;
	private BaseThread[] mChannelBitmapThreadArray = null;
	/**
	 * Parallel to mChannelBitmapThreadArray: index i holds the STATUS_ value of channel i's bitmap
	 * worker.
	 */
	private int[] mChannelBitmapThreadStatusArray = null;
	private BaseThread[] mChannelSerialBitmapThreadArray = null;
	private BaseThread[] mChannelPTZCapabilityThreadArray = null;
	private BaseThread mChannelStatusThread = null;
	private BaseThread mEventLogThread = null;
	private BaseThread mEventLogCountThread = null;
	private BaseThread mManualRecordThread = null;
	private BaseThread mPTZCtrlThread = null;
	private BaseThread mClientNotificationThread = null;
	private BaseThread[] mPTZPresetTableThreadArray = null;
	private BaseThread mPTZPresetCtrlThread = null;
	private BaseThread[] mPlaybackSessionThreadArray = null;
	private BaseThread[] mPlaybackCtrlThreadArray = null;
	private BaseThread[] mPlaybackSerialBitmapThreadArray = null;
		
	/**
	 * Leaves every field null or zero, including mNVRChannelInfo. setNVRChannelInfo must therefore
	 * supply one before setNVRInfo is given a non-null NVRInfo.
	 */
	public NVRNodeInfo() {
		release();
	}
	
	public NVRNodeInfo(String recevierAction, NVRInfo nvrInfo) {
		// release() runs first so that this constructor starts from the same empty state as the
		// no-argument one.
		release();
		setRecevierAction(recevierAction);
		// The channel info has to exist before setNVRInfo runs, because setNVRInfo passes the
		// channel count to it. Swapping these two lines would throw a NullPointerException.
		mNVRChannelInfo = new NVRChannelInfo();
		setNVRInfo(nvrInfo);
	}
	
	/**
	 * Resets every field. Each thread group is stopped before its array is nulled, because the
	 * stop-all methods walk the arrays and do nothing once they are null. The channel count is
	 * reset to zero as well.
	 */
	public void release() {
		mReceiverAction = null;
		mHttpAuth = null;
		// Every data object held here was built by this class with new, so these release() calls
		// never touch an object a caller passed in.
		if (mNVRInfo != null)
			mNVRInfo.release();
		mNVRInfo = null;
		if (mNVRChannelInfo != null)
			mNVRChannelInfo.release();
		mNVRChannelInfo = null;
		stopNVRInfoThread();
		// The NVR info status returns to idle only after the worker has been flagged, so a later
		// query starts from STATUS_IDLE.
		mNVRInfoThreadStatus = STATUS_IDLE;
		stopAllChannelBitmapThread();
		mChannelBitmapThreadArray = null;
		mChannelBitmapThreadStatusArray = null;
		stopAllChannelSerialBitmapThread();
		mChannelSerialBitmapThreadArray = null;
		stopAllChannelPTZCapabilityThread();
		mChannelPTZCapabilityThreadArray = null;
		stopChannelStatusThread();
		stopEventLogThread();
		stopEventLogCountThread();
		stopManualRecordThread();
		stopPTZCtrlThread();
		stopClientNotificationThread();
		stopAllPTZPresetTableThread();
		mPTZPresetTableThreadArray = null;
		stopPTZPresetCtrlThread();
		stopAllPlaybackSessionThread();
		mPlaybackSessionThreadArray = null;
		stopAllPlaybackCtrlThread();
		mPlaybackCtrlThreadArray = null;
		stopAllPlaybackSerialBitmapThread();
		mPlaybackSerialBitmapThreadArray = null;
		// Zeroed last. The channel-indexed getters test against this count, so with zero they
		// return null or -1 and never index the nulled arrays.
		mChannelCount = 0;
	}
	
	public void setRecevierAction(String recevierAction) {
		mReceiverAction = recevierAction;
	}
	
	public String getRecevierAction() {
		return mReceiverAction;
	}

	public void setNVRInfo(NVRInfo nvrInfo) {
		if (mNVRInfo != null)
			mNVRInfo.release();
		mNVRInfo = null;
		if (nvrInfo != null) {
			// Stores a new NVRInfo built from the argument, not the argument itself.
			mNVRInfo = new NVRInfo(nvrInfo);
			// Resizes every per-channel thread slot and the channel info to the recorder's channel
			// count. Workers still held in the old arrays are dropped without setUserAbort, so
			// stop them first if they must end.
			setChannelCount(nvrInfo.getChannelCount());
			mNVRChannelInfo.setChannelCount(nvrInfo.getChannelCount());
			// For user "admin" and password "1234" this gives "admin:1234", which encodes to
			// YWRtaW46MTIzNA==. getBytes() uses the platform default charset.
			String authFormat = String.format("%s:%s", nvrInfo.getUserName(), nvrInfo.getPassword());
			byte[] byteAuth = Base64.encodeBase64(authFormat.getBytes());
			// If encoding yields null, setHttpAuth is skipped and the previous mHttpAuth is kept.
			if (byteAuth != null) {
				String auth = new String(byteAuth);
				setHttpAuth(auth);
			}
		}
	}
	
	public NVRInfo getNVRInfo() {
		return mNVRInfo;
	}
	
	public void setHttpAuth(String httpAuth) {
		mHttpAuth = httpAuth;
	}
	
	public String getHttpAuth() {
		return mHttpAuth;
	}
	
	public void setNVRChannelInfo(NVRChannelInfo nvrChannelInfo) {
		if (mNVRChannelInfo != null)
			mNVRChannelInfo.release();
		mNVRChannelInfo = null;
		// A null argument leaves the channel info null. After that, a non-null setNVRInfo call
		// needs a new channel info to be set first.
		if (nvrChannelInfo != null)
			mNVRChannelInfo = new NVRChannelInfo(nvrChannelInfo);
	}
	
	public NVRChannelInfo getNVRChannelInfo() {
		return mNVRChannelInfo;
	}
	
	public int getNVRInfoStatus() {
		return mNVRInfoThreadStatus;
	}
	
	public void setNVRInfoStatus(int status) {
		mNVRInfoThreadStatus = status;
	}

	/**
	 * The handle is returned as Thread, which works because BaseThread is a Thread subtype. To
	 * abort the worker, use stopNVRInfoThread, which needs the stored BaseThread reference.
	 */
	public Thread getNVRInfoThread() {
		return mNVRInfoThread;
	}
	
	public void setNVRInfoThread(BaseThread nvrInfoThread) {
		mNVRInfoThread = nvrInfoThread;
	}
	
	/**
	 * Only flags the worker with setUserAbort(true) and forgets it; the thread is not waited for.
	 * The status is left unchanged here, and release() resets it separately.
	 */
	public void stopNVRInfoThread() {
		if (mNVRInfoThread != null) {
			mNVRInfoThread.setUserAbort(true);
			mNVRInfoThread = null;
		}
	}
	
	public int getChannelCount() {
		return mChannelCount;
	}
	
	/**
	 * A count of zero nulls every per-channel array. Any other count allocates fresh arrays of
	 * that length with empty slots and idle bitmap statuses. In both cases the single-thread slots
	 * are cleared. For example, 4 channels give slots 0 to 3, and index 4 then makes the getters
	 * return null.
	 */
	public void setChannelCount(int channelCount) {
		mChannelCount = channelCount;
		if (channelCount == 0) {
			mChannelBitmapThreadArray = null;
			mChannelBitmapThreadStatusArray = null;
			mChannelSerialBitmapThreadArray = null;
			mChannelPTZCapabilityThreadArray = null;
			mChannelStatusThread = null;
			mEventLogThread = null;
			mEventLogCountThread = null;
			mManualRecordThread = null;
			mPTZCtrlThread = null;
			mClientNotificationThread = null;
			mPTZPresetTableThreadArray = null;
			mPTZPresetCtrlThread = null;
			mPlaybackSessionThreadArray = null;
			mPlaybackCtrlThreadArray = null;
			mPlaybackSerialBitmapThreadArray = null;
		} else {
			mChannelBitmapThreadArray = new BaseThread[channelCount];
			mChannelBitmapThreadStatusArray = new int[channelCount];
			// These loops restate Java's array defaults, null and 0; the 0 is STATUS_IDLE.
			for (int i = 0 ; i < channelCount ; i++) {
				mChannelBitmapThreadArray[i] = null;
				mChannelBitmapThreadStatusArray[i] = STATUS_IDLE;
			}
			mChannelSerialBitmapThreadArray = new BaseThread[channelCount];
			mChannelPTZCapabilityThreadArray = new BaseThread[channelCount];
			for (int i = 0 ; i < channelCount ; i++) {
				mChannelSerialBitmapThreadArray[i] = null;
				mChannelPTZCapabilityThreadArray[i] = null;
			}
			mChannelStatusThread = null;
			mEventLogThread = null;
			mEventLogCountThread = null;
			mManualRecordThread = null;
			mPTZCtrlThread = null;
			mClientNotificationThread = null;
			// Only the bitmap, serial bitmap, PTZ capability, PTZ preset table and the three
			// playback groups are per-channel. The other workers stay in single slots.
			mPTZPresetTableThreadArray = new BaseThread[channelCount];
			mPTZPresetCtrlThread = null;
			mPlaybackSessionThreadArray = new BaseThread[channelCount];
			mPlaybackCtrlThreadArray = new BaseThread[channelCount];
			mPlaybackSerialBitmapThreadArray = new BaseThread[channelCount];
		}
	}
	
	/**
	 * Returns -1, a value no STATUS_ constant uses, for a channel outside 0 to mChannelCount-1.
	 * With 4 channels, both index 4 and index -1 give -1.
	 */
	public int getChannelBitmapStatus(int channelIndex) {
		if (channelIndex >= 0 && channelIndex < mChannelCount)
			return mChannelBitmapThreadStatusArray[channelIndex];
		return -1;
	}
	
	/**
	 * Indexes out of range are ignored without any error.
	 */
	public void setChannelBitmapStatus(int channelIndex, int status) {
		if (channelIndex >= 0 && channelIndex < mChannelCount)
			mChannelBitmapThreadStatusArray[channelIndex] = status;
	}
	
	public Thread getChannelBitmapThread(int channelIndex) {
		if (channelIndex >= 0 && channelIndex < mChannelCount)
			return mChannelBitmapThreadArray[channelIndex];
		return null;
	}
	
	public void setChannelBitmapThread(int channelIndex, BaseThread channelBitmapThread) {
		if (channelIndex >= 0 && channelIndex < mChannelCount)
			mChannelBitmapThreadArray[channelIndex] = channelBitmapThread;
	}
	
	/**
	 * The bound here is the array length rather than mChannelCount, so the method works whenever
	 * the array exists. The status drops to STATUS_IDLE even when the slot holds no worker.
	 */
	public void stopChannelBitmapThread(int channelIndex) {
		if (mChannelBitmapThreadArray != null) {
			int count = mChannelBitmapThreadArray.length;
			if (channelIndex >= 0 && channelIndex < count) {
				mChannelBitmapThreadStatusArray[channelIndex] = STATUS_IDLE;
				if (mChannelBitmapThreadArray[channelIndex] != null) {
					mChannelBitmapThreadArray[channelIndex].setUserAbort(true);
					mChannelBitmapThreadArray[channelIndex] = null;
				}
			}
		}
	}
	
	/**
	 * Visits every slot, so every channel's bitmap status ends at STATUS_IDLE whether or not a
	 * worker ran there.
	 */
	public void stopAllChannelBitmapThread() {
		if (mChannelBitmapThreadArray != null) {
			int count = mChannelBitmapThreadArray.length;
			for (int i = 0 ; i < count ; i++) {
				stopChannelBitmapThread(i);
			}
		}
	}
	
	/**
	 * Uses the same range rule as the bitmap getter: null for any channel outside 0 to
	 * mChannelCount-1.
	 */
	public Thread getChannelSerialBitmapThread(int channelIndex) {
		if (channelIndex >= 0 && channelIndex < mChannelCount)
			return mChannelSerialBitmapThreadArray[channelIndex];
		return null;
	}
	
	public void setChannelSerialBitmapThread(int channelIndex, BaseThread channelSerialBitmapThread) {
		if (channelIndex >= 0 && channelIndex < mChannelCount)
			mChannelSerialBitmapThreadArray[channelIndex] = channelSerialBitmapThread;
	}
	
	/**
	 * Unlike the bitmap stop, there is no status to reset here; the slot is only flagged and
	 * cleared.
	 */
	public void stopChannelSerialBitmapThread(int channelIndex) {
		if (mChannelSerialBitmapThreadArray != null) {
			int count = mChannelSerialBitmapThreadArray.length;
			if (channelIndex >= 0 && channelIndex < count) {
				if (mChannelSerialBitmapThreadArray[channelIndex] != null) {
					mChannelSerialBitmapThreadArray[channelIndex].setUserAbort(true);
					mChannelSerialBitmapThreadArray[channelIndex] = null;
				}
			}
		}
	}
	
	public void stopAllChannelSerialBitmapThread() {
		if (mChannelSerialBitmapThreadArray != null) {
			int count = mChannelSerialBitmapThreadArray.length;
			for (int i = 0 ; i < count ; i++) {
				stopChannelSerialBitmapThread(i);
			}
		}
	}
	
	public Thread getChannelPTZCapabilityThread(int channelIndex) {
		if (channelIndex >= 0 && channelIndex < mChannelCount)
			return mChannelPTZCapabilityThreadArray[channelIndex];
		return null;
	}
	
	public void setChannelPTZCapabilityThread(int channelIndex, BaseThread channelPTZCapabilityThread) {
		if (channelIndex >= 0 && channelIndex < mChannelCount)
			mChannelPTZCapabilityThreadArray[channelIndex] = channelPTZCapabilityThread;
	}
	
	/**
	 * Stops only the given channel's worker; the PTZ capability workers of other channels keep
	 * running.
	 */
	public void stopChannelPTZCapabilityThread(int channelIndex) {
		if (mChannelPTZCapabilityThreadArray != null) {
			int count = mChannelPTZCapabilityThreadArray.length;
			if (channelIndex >= 0 && channelIndex < count) {
				if (mChannelPTZCapabilityThreadArray[channelIndex] != null) {
					mChannelPTZCapabilityThreadArray[channelIndex].setUserAbort(true);
					mChannelPTZCapabilityThreadArray[channelIndex] = null;					
				}
			}
		}
	}
	
	public void stopAllChannelPTZCapabilityThread() {
		if (mChannelPTZCapabilityThreadArray != null) {
			int count = mChannelPTZCapabilityThreadArray.length;
			for (int i = 0 ; i < count ; i++) {
				stopChannelPTZCapabilityThread(i);
			}
		}
	}
	
	public Thread getChannelStatusThread() {
		return mChannelStatusThread;
	}
	
	public void setChannelStatusThread(BaseThread channelStatusThread) {
		mChannelStatusThread = channelStatusThread;
	}
	
	/**
	 * The single-slot workers share one pattern: the setter stores the reference, and the stop
	 * method flags it with setUserAbort(true) and then clears the slot, even if it was already
	 * null.
	 */
	public void stopChannelStatusThread() {
		if (mChannelStatusThread != null)
			mChannelStatusThread.setUserAbort(true);
		mChannelStatusThread = null;
	}
	
	public Thread getEventLogThread() {
		return mEventLogThread;
	}
	
	public void setEventLogThread(BaseThread eventLogThread) {
		mEventLogThread = eventLogThread;
	}
	
	public void stopEventLogThread() {
		if (mEventLogThread != null)
			mEventLogThread.setUserAbort(true);
		mEventLogThread = null;
	}
	
	public Thread getEventLogCountThread() {
		return mEventLogCountThread;
	}
	
	public void setEventLogCountThread(BaseThread eventLogCountThread) {
		mEventLogCountThread = eventLogCountThread;
	}
	
	public void stopEventLogCountThread() {
		if (mEventLogCountThread != null)
			mEventLogCountThread.setUserAbort(true);
		mEventLogCountThread = null;
	}
	
	public Thread getManualRecordThread() {
		return mManualRecordThread;
	}
	
	public void setManualRecordThread(BaseThread manualRecordThread) {
		mManualRecordThread = manualRecordThread;
	}
	
	public void stopManualRecordThread() {
		if (mManualRecordThread != null)
			mManualRecordThread.setUserAbort(true);
		mManualRecordThread = null;
	}
	
	public Thread getPTZCtrlThread() {
		return mPTZCtrlThread;
	}
	
	public void setPTZCtrlThread(BaseThread ptzCtrlThread) {
		mPTZCtrlThread = ptzCtrlThread;
	}
	
	public void stopPTZCtrlThread() {
		if (mPTZCtrlThread != null)
			mPTZCtrlThread.setUserAbort(true);
		mPTZCtrlThread = null;
	}
	
	public Thread getClientNotificationThread() {
		return mClientNotificationThread;
	}
	
	public void setClientNotificationThread(BaseThread clientNotificationThread) {
		mClientNotificationThread = clientNotificationThread;
	}
	
	public void stopClientNotificationThread() {
		if (mClientNotificationThread != null)
			mClientNotificationThread.setUserAbort(true);
		mClientNotificationThread = null;
	}
	
	public Thread getPTZPresetTableThread(int channelIndex) {
		if (channelIndex >= 0 && channelIndex < mChannelCount)
			return mPTZPresetTableThreadArray[channelIndex];
		return null;
	}
	
	public void setPTZPresetTableThread(int channelIndex, BaseThread ptzPresetTableThread) {
		if (channelIndex >= 0 && channelIndex < mChannelCount)
			mPTZPresetTableThreadArray[channelIndex] = ptzPresetTableThread;		
	}
	
	/**
	 * The null check on the array and the bounds check sit in one condition, so a call made after
	 * setChannelCount(0) or with a bad index does nothing.
	 */
	public void stopPTZPresetTableThread(int channelIndex) {
		if (mPTZPresetTableThreadArray != null && channelIndex >= 0 && channelIndex < mPTZPresetTableThreadArray.length) {
			if (mPTZPresetTableThreadArray[channelIndex] != null) {
				mPTZPresetTableThreadArray[channelIndex].setUserAbort(true);
				mPTZPresetTableThreadArray[channelIndex] = null;
			}
		}
	}
	
	public void stopAllPTZPresetTableThread() {
		if (mPTZPresetTableThreadArray != null) {
			int count = mPTZPresetTableThreadArray.length;
			for (int i = 0 ; i < count ; i++)
				stopPTZPresetTableThread(i);
		}
	}
	
	public Thread getPTZPresetCtrlThread() {
		return mPTZPresetCtrlThread;
	}
	
	public void setPTZPresetCtrlThread(BaseThread ptzPresetCtrlThread) {
		mPTZPresetCtrlThread = ptzPresetCtrlThread;
	}
	
	public void stopPTZPresetCtrlThread() {
		if (mPTZPresetCtrlThread != null)
			mPTZPresetCtrlThread.setUserAbort(true);
		mPTZPresetCtrlThread = null;
	}
	
	public Thread getPlaybackSessionThread(int channelIndex) {
		if (channelIndex >= 0 && channelIndex < mChannelCount)
			return mPlaybackSessionThreadArray[channelIndex];
		return null;
	}
	
	public void setPlaybackSessionThread(int channelIndex, BaseThread playbackSessionThread) {
		if (channelIndex >= 0 && channelIndex < mChannelCount)
			mPlaybackSessionThreadArray[channelIndex] = playbackSessionThread;
	}
	
	/**
	 * Aborts only the given channel's playback session worker and leaves the other channels'
	 * sessions alone.
	 */
	public void stopPlaybackSessionThread(int channelIndex) {
		if (mPlaybackSessionThreadArray != null && channelIndex >= 0 && channelIndex < mPlaybackSessionThreadArray.length) {
			if (mPlaybackSessionThreadArray[channelIndex] != null) {
				mPlaybackSessionThreadArray[channelIndex].setUserAbort(true);
				mPlaybackSessionThreadArray[channelIndex] = null;
			}
		}
	}
	
	public void stopAllPlaybackSessionThread() {
		if (mPlaybackSessionThreadArray != null) {
			int count = mPlaybackSessionThreadArray.length;
			for (int i = 0 ; i < count ; i++)
				stopPlaybackSessionThread(i);
		}
	}
	
	public Thread getPlaybackCtrlThread(int channelIndex) {
		if (channelIndex >= 0 && channelIndex < mChannelCount)
			return mPlaybackCtrlThreadArray[channelIndex];
		return null;
	}
	
	public void setPlaybackCtrlThread(int channelIndex, BaseThread playbackCtrlThread) {
		if (channelIndex >= 0 && channelIndex < mChannelCount)
			mPlaybackCtrlThreadArray[channelIndex] = playbackCtrlThread;		
	}
	
	/**
	 * Follows the same null-and-bounds rule as the other per-channel stops; an empty slot is
	 * skipped.
	 */
	public void stopPlaybackCtrlThread(int channelIndex) {
		if (mPlaybackCtrlThreadArray != null && channelIndex >= 0 && channelIndex < mPlaybackCtrlThreadArray.length) {
			if (mPlaybackCtrlThreadArray[channelIndex] != null) {
				mPlaybackCtrlThreadArray[channelIndex].setUserAbort(true);
				mPlaybackCtrlThreadArray[channelIndex] = null;
			}
		}
	}
	
	public void stopAllPlaybackCtrlThread() {
		if (mPlaybackCtrlThreadArray != null) {
			int count = mPlaybackCtrlThreadArray.length;
			for (int i = 0 ; i < count ; i++)
				stopPlaybackCtrlThread(i);
		}
	}
	
	public Thread getPlaybackSerialBitmapThread(int channelIndex) {
		if (channelIndex >= 0 && channelIndex < mChannelCount)
			return mPlaybackSerialBitmapThreadArray[channelIndex];
		return null;
	}
	
	public void setPlaybackSerialBitmapThread(int channelIndex, BaseThread playbackSerialBitmapThread) {
		if (channelIndex >= 0 && channelIndex < mChannelCount)
			mPlaybackSerialBitmapThreadArray[channelIndex] = playbackSerialBitmapThread;
	}
	
	public void stopPlaybackSerialBitmapThread(int channelIndex) {
		if (mPlaybackSerialBitmapThreadArray != null && channelIndex >= 0 && channelIndex < mPlaybackSerialBitmapThreadArray.length) {
			if (mPlaybackSerialBitmapThreadArray[channelIndex] != null) {
				mPlaybackSerialBitmapThreadArray[channelIndex].setUserAbort(true);
				mPlaybackSerialBitmapThreadArray[channelIndex] = null;
			}
		}
	}
	
	/**
	 * release() calls this before nulling the array. Once the array is null, the call does
	 * nothing.
	 */
	public void stopAllPlaybackSerialBitmapThread() {
		if (mPlaybackSerialBitmapThreadArray != null) {
			int count = mPlaybackSerialBitmapThreadArray.length;
			for (int i = 0 ; i < count ; i++)
				stopPlaybackSerialBitmapThread(i);
		}		
	}
}
