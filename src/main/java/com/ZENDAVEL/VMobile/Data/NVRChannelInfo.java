/*
 * Holds per-channel runtime state for a recorder with a set number of channels. The state covers
 * live and playback bitmaps and their timestamps, PTZ capability values and flags, PTZ preset
 * lists, status, record, manual-record and event-trigger bytes, and playback session ids, plus
 * event-log fields that do not depend on any channel. setChannelCount has to run before any
 * per-channel accessor, because it allocates every per-channel array at that size; the
 * constructors only call release, which leaves those arrays null. Per-channel accessors take a
 * zero-based channel index, and most of them check it against getChannelCount and return a default
 * when it is out of range. Several accessors lock on the array they touch.
 */
package com.ZENDAVEL.VMobile.Data;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class NVRChannelInfo
{
	
	/**
	 * Number of channels; setChannelCount sizes every per-channel array and the preset list to
	 * this value.
	 */
	private int mCount;
	private Bitmap[] mBitmapArray;
	private int mPTZCapabilityArray[];
	private boolean[] mPTZCapabilitySettingArray;
	/**
	 * One preset list per channel, so position i in the outer list belongs to channel i.
	 */
	private ArrayList<ArrayList<NVRPresetInfo>> mPresetInfoArrayArray;
	private String[] mTimestampArray = null;
	private int[] mStatusArray = null;
	private byte[] mRecordStatusArray;
	private byte[] mManualRecordStatusArray;
	private byte[] mEventTriggerArray;
	/**
	 * The event-log fields are independent of channel count and are not resized by
	 * setChannelCount.
	 */
	private int mEventLogInfoContentCount = 0;
	private String mEventLogInfoContent = null;
	private int mEventLogInfoCount = 0;
	private String [] mPlaybackSessionIdArray = null;
	private Bitmap [] mPlaybackBitmapArray;
	private String[] mPlaybackTimestampArray = null;
		
	public NVRChannelInfo()
	{
		// After this the count is 0, so every range-checked accessor returns its default until
		// setChannelCount runs.
		release();	
	}
	
	public NVRChannelInfo(NVRChannelInfo channelInfo)
	{
		release();
		if(channelInfo != null)
			duplicate(channelInfo);
		
	}
	
	/**
	 * Resets the count, most per-channel arrays and all three event-log fields to zero or null;
	 * mBitmapArray is left as it is. setChannelCount calls this before it reallocates.
	 */
	public void release()
	{
		mCount = 0;
		mPTZCapabilityArray = null;
		mPTZCapabilitySettingArray = null;
		mPresetInfoArrayArray = null;
		mTimestampArray = null;
		mStatusArray = null;
		mRecordStatusArray = null;
		mManualRecordStatusArray = null;
		mEventTriggerArray = null;
        mEventLogInfoContentCount = 0;
        mEventLogInfoContent = null;
        mEventLogInfoCount = 0;
        mPlaybackSessionIdArray = null;
        mPlaybackBitmapArray = null;
        mPlaybackTimestampArray = null;
        
	}
	
	/**
	 * Resizes this object to the source's channel count, which discards all current per-channel
	 * data. It then copies, for each channel, only the bitmap reference, PTZ capability, PTZ
	 * setting and record status. Presets, timestamps, status, manual record, event trigger,
	 * playback data and event-log fields stay at the defaults that setChannelCount gives them.
	 * Returns false only for a null source.
	 */
	public boolean duplicate(NVRChannelInfo channelInfo)
	{
		if(channelInfo == null)
			return false;
		
		int count = channelInfo.getChannelCount();
		setChannelCount(count);
		for(int i=0; i<count; i++)
		{
			setChannelBitmap(i, channelInfo.getChannelBitmap(i));
			setChannelPTZCapability(i, channelInfo.getChannelPTZCapability(i));
			setPTZCapabilitySetting(i, channelInfo.getPTZCapabilitySetting(i));
			setChannelRecordStatus(i, channelInfo.getChannelRecordStatus(i));
			
		}
		
		
		return true;
	}
	
	/**
	 * A negative count is ignored and keeps the current state. Any other count drops all
	 * per-channel data and reallocates it. For 3, each array gets 3 slots holding null, 0 or
	 * false, and the preset list gets 3 empty lists, so indexes 0 to 2 become valid.
	 */
	public void setChannelCount(int intCount)
	{
		if(intCount < 0)
			return;
		
		release();
		mCount = intCount;
		mBitmapArray = new Bitmap[mCount];
		mPTZCapabilityArray = new int[mCount];
		mPTZCapabilitySettingArray = new boolean[mCount];
		mPresetInfoArrayArray = new ArrayList<ArrayList<NVRPresetInfo>>();
		if(mPresetInfoArrayArray != null)
		{
			for(int i=0; i<mCount; i++)
			{
				mPresetInfoArrayArray.add(new ArrayList<NVRPresetInfo>()); 
			}
		}
		mTimestampArray = new String[mCount];
		mStatusArray = new int[mCount];
		mRecordStatusArray = new byte[mCount];
		mManualRecordStatusArray = new byte[mCount];
		mEventTriggerArray = new byte[mCount];
		mPlaybackSessionIdArray = new String[mCount];
		mPlaybackBitmapArray = new Bitmap[mCount];
	    mPlaybackTimestampArray = new String[mCount];

	}
	
	public int getChannelCount()
	{
		return mCount;
	}
	
	public boolean setChannelBitmap(int intIndex, Bitmap bmp)
	{

		synchronized(mBitmapArray)
		{
			if(intIndex < 0 || intIndex >= getChannelCount())
				return false;
			
			mBitmapArray[intIndex] = bmp;
			
		}
		return true;
	}
	
	/**
	 * Unlike the setter, this does no range check: intIndex must lie in 0 to getChannelCount()-1,
	 * or the array access throws.
	 */
	public Bitmap getChannelBitmap(int intIndex)
	{
		synchronized(mBitmapArray)
		{
			return mBitmapArray[intIndex];
		}
	}
	
	
	public boolean setChannelPTZCapability(int intIndex, int PTZCapability)
	{
		synchronized(mPTZCapabilityArray)
		{
			if(intIndex < 0 || intIndex >= getChannelCount())
				return true;

			mPTZCapabilityArray[intIndex] = PTZCapability;
			
		}
		return true;
	}
	
	/**
	 * An out-of-range index gives 0, the same value as a channel whose capability was never set.
	 */
	public int getChannelPTZCapability(int intIndex)
	{
		synchronized(mPTZCapabilityArray)
		{
			if(intIndex < 0 || intIndex >= getChannelCount())
				return 0;
	
			return mPTZCapabilityArray[intIndex];
			
		}
	
	}
	
	public boolean setPTZCapabilitySetting(int intIndex, boolean ptzCapabilitySetting)
	{
		if(intIndex < 0 || intIndex >= getChannelCount())
			return false;

		mPTZCapabilitySettingArray[intIndex] = ptzCapabilitySetting;
			
		return true;
	}
	
	
	public boolean getPTZCapabilitySetting(int intIndex)
	{
		if(intIndex < 0 || intIndex >= getChannelCount())
			return false;
	
		return mPTZCapabilitySettingArray[intIndex];
	
	}
	
	/**
	 * Empties the channel's list but keeps the same list object, so a list obtained earlier from
	 * getChannelPTZPresetInfo(int) is seen empty too.
	 */
	public void resetChannelPTZPresetInfo(int intIndex)
	{
		synchronized(mPresetInfoArrayArray)
		{
			if(intIndex < 0 || intIndex >= getChannelCount())
				return;
			
			ArrayList<NVRPresetInfo> mPresetInfoArray = mPresetInfoArrayArray.get(intIndex);
			if(mPresetInfoArray != null)
				mPresetInfoArray.clear();

		}
	}
	
	public int getChannelPTZPresetInfoCount(int intIndex)
	{
		int intCount = 0;
		synchronized(mPresetInfoArrayArray)
		{
			if(intIndex < 0 || intIndex >= getChannelCount())
				return intCount;
			
			ArrayList<NVRPresetInfo> mPresetInfoArray = mPresetInfoArrayArray.get(intIndex);
			if(mPresetInfoArray != null)
				intCount = mPresetInfoArray.size();

		}
		return intCount;
	}
	
	/**
	 * Appends a new preset built from number, name and valid flag, so presets keep insertion order
	 * and a repeated number is added again, not replaced.
	 */
	public boolean addChannelPTZPresetInfo(int intIndex, int intNum, String strName, boolean valid)
	{
		synchronized(mPresetInfoArrayArray)
		{
			if(intIndex < 0 || intIndex >= getChannelCount())
				return true;
			
			ArrayList<NVRPresetInfo> mPresetInfoArray = mPresetInfoArrayArray.get(intIndex);
			if(mPresetInfoArray == null)
				return false;
			
			NVRPresetInfo  item = new NVRPresetInfo();
			if(item == null)
				return false;

			item.setNum(intNum);
			item.setName(strName);
			item.setValid(valid);
			mPresetInfoArray.add(item);

		}
		return true;
	}
	
	/**
	 * intPreset is a position in the channel's list in insertion order, not a preset number;
	 * ArrayList.get throws when it lies outside 0 to size-1.
	 */
	public NVRPresetInfo getChannelPTZPresetInfo(int intIndex, int intPreset)
	{
		NVRPresetInfo  item = null;
		synchronized(mPresetInfoArrayArray)
		{
			if(intIndex < 0 || intIndex >= getChannelCount())
				return item;
			
			ArrayList<NVRPresetInfo> mPresetInfoArray = mPresetInfoArrayArray.get(intIndex);
			if(mPresetInfoArray != null)
				item = mPresetInfoArray.get(intPreset);

		}
		
		return item;		
	}
	
	/**
	 * Returns the stored list itself, not a copy, so the caller's changes alter this object's
	 * presets; returns null for a bad index.
	 */
	public ArrayList<NVRPresetInfo> getChannelPTZPresetInfo(int intIndex)
	{		
		synchronized(mPresetInfoArrayArray)
		{
			if(intIndex < 0 || intIndex >= getChannelCount())
				return null;
			
			return mPresetInfoArrayArray.get(intIndex);			
		}
	}
	
	public boolean setChannelBitmapTimestamp(int intIndex, String bitmapTimestamp)
	{
		if(intIndex < 0 || intIndex >= getChannelCount())
			return false;

		mTimestampArray[intIndex] = null;
		mTimestampArray[intIndex] = bitmapTimestamp;

		return true;
	}
	
	public String getChannelBitmapTimestamp(int intIndex)
	{
		if(intIndex < 0 || intIndex >= getChannelCount())
			return null;

		return mTimestampArray[intIndex];
	}
	
	public boolean setChannelStatus(int intIndex, int status)
	{
		if(intIndex < 0 || intIndex >= getChannelCount())
			return false;

		mStatusArray[intIndex] = status;

		return true;
	}
	
	public int getChannelStatus(int intIndex)
	{
		// Besides the count check, this also checks against the status array's own length before
		// reading it.
		if(intIndex < 0 || intIndex >= getChannelCount() || intIndex > mStatusArray.length -1)
			return 0;

		return mStatusArray[intIndex];
	}
	
	public boolean setChannelRecordStatus(int intIndex, byte byteRecordStatus)
	{
		if(intIndex < 0 || intIndex >= getChannelCount())
			return false;

		mRecordStatusArray[intIndex] = byteRecordStatus;
		
		return true;
	}
	
	public byte getChannelRecordStatus(int intIndex)
	{
		if(intIndex < 0 || intIndex >= getChannelCount())
			return 0;

		return mRecordStatusArray[intIndex];
	}
	
	public boolean setChannelManualRecordStatus(int intIndex, byte byteRecordStatus)
	{
		if(intIndex < 0 || intIndex >= getChannelCount())
			return false;
		
		mManualRecordStatusArray[intIndex] = byteRecordStatus;		
		
		return true;
	}
	
	public byte getChannelManualRecordStatus(int intIndex)
	{
		if(intIndex < 0 || intIndex >= getChannelCount())
			return 0;
		
		return mManualRecordStatusArray[intIndex];
	}

	public boolean setChannelEventTrigger(int intIndex, byte eventTrigger)
	{
		if(intIndex < 0 || intIndex >= getChannelCount())
			return false;
		
		mEventTriggerArray[intIndex] = eventTrigger;		
		
		return true;
	}
	
	public byte getChannelEventTrigger(int intIndex)
	{
		if(intIndex < 0 || intIndex >= getChannelCount())
			return 0;
		
		return mEventTriggerArray[intIndex];
	}
	
	/**
	 * Clears only the content and its count; mEventLogInfoCount keeps its value.
	 */
	public void resetEventLogInfo()
	{
		mEventLogInfoContentCount = 0;
		mEventLogInfoContent = null;
	}
	
	public int getEventLogInfoContentCount()
	{
		return mEventLogInfoContentCount;
	}
	
	public void setEventLogInfoContentCount(int intCount)
	{
		mEventLogInfoContentCount = intCount;
	}
	
	public String getEventLogInfoContent()
	{
		return mEventLogInfoContent;
	}
	
	public void setEventLogInfoContent(String strContent)
	{
		mEventLogInfoContent = strContent;
	}
	
	public int getEventLogInfoCount()
	{
		return mEventLogInfoCount;
	}
	
	public void setEventLogInfoCount(int intCount)
	{
		mEventLogInfoCount = intCount;
	}
	
	public boolean setChannelPlaybackSessionId(int intIndex, String sessionId)
	{
		synchronized(mPlaybackSessionIdArray)
		{
			if(intIndex < 0 || intIndex >= getChannelCount())
				return false;
			
			mPlaybackSessionIdArray[intIndex] = sessionId;		
			
			
		}
		return true;
	}
	
	public String getChannelPlaybackSessionId(int intIndex)
	{
		synchronized(mPlaybackSessionIdArray)
		{
			if(intIndex < 0 || intIndex >= getChannelCount())
				return null;

			return mPlaybackSessionIdArray[intIndex];
			
		}
	}
	
	
	public boolean setChannelPlaybackBitmap(int intIndex, Bitmap bmp)
	{
		synchronized(mPlaybackBitmapArray)
		{
			if(intIndex < 0 || intIndex >= getChannelCount())
				return false;

			if(mPlaybackBitmapArray == null)
				return false;
			
			mPlaybackBitmapArray[intIndex] = bmp;		
			
			
		}
		return true;
	}
	
	public Bitmap getChannelPlaybackBitmap(int intIndex)
	{
		synchronized(mPlaybackBitmapArray)
		{
			if(intIndex < 0 || intIndex >= getChannelCount())
				return null;

			if(mPlaybackBitmapArray == null)
				return null;
			
			return mPlaybackBitmapArray[intIndex];
			
		}
	}
	
	
	public boolean setChannelPlaybackBitmapTimestamp(int intIndex, String bitmapTimestamp)
	{
		if(intIndex < 0 || intIndex >= getChannelCount())
			return false;

		mPlaybackTimestampArray[intIndex] = null;
		mPlaybackTimestampArray[intIndex] = bitmapTimestamp;

		return true;
	}
	
	public String getChannelPlaybackBitmapTimestamp(int intIndex)
	{
		if(intIndex < 0 || intIndex >= getChannelCount())
			return null;

		return mPlaybackTimestampArray[intIndex];
	}
		

}
