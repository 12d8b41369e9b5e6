/*
 * Names one channel by pairing an NVR with a channel position. The pair is valid only when the NVR
 * is valid and the position lies within its channel count. Two pairs compare equal when their NVRs
 * are equal and their positions match.
 */
package com.ZENDAVEL.VMobile.Data;

public class NVRChannelIndexInfo
{
	private NVRInfo mNVRInfo = null;
	private int mChannelIndex = 0;
	
	public NVRChannelIndexInfo()
	{
		release();
	}
	
	public NVRChannelIndexInfo(NVRInfo nvrInfo, int channelIndex)
	{
		mNVRInfo = nvrInfo;
		mChannelIndex = channelIndex;	
	}	
	
	public void release()
	{
		mNVRInfo = null;
		mChannelIndex = 0;
	}

	/**
	 * Shares the source's NVR reference instead of copying the NVR.
	 */
	public boolean duplicate(NVRChannelIndexInfo nvrChannelIndexInfo)
	{
		if(nvrChannelIndexInfo == null)
		{
			return false;
		}
		
		setNVRInfo(nvrChannelIndexInfo.getNVRInfo());
		setChannelIndex(nvrChannelIndexInfo.getChannelIndex());
		
		return true;
	}		
	
	public void setNVRInfo(NVRInfo nvrInfo)
	{
		mNVRInfo = nvrInfo;
	}
	
	public NVRInfo getNVRInfo()
	{
		return mNVRInfo;
	}
	
	/**
	 * Negative values are ignored and the old index kept; only the two-argument constructor can
	 * store a negative one.
	 */
	public void setChannelIndex(int channelIndex)
	{
		if(channelIndex >= 0)
		{
			mChannelIndex = channelIndex;
		}
	}
	
	public int getChannelIndex()
	{	
		return mChannelIndex;
	}
	
	/**
	 * For an NVR with 4 channels, only indexes 0 to 3 pass.
	 */
	public boolean isInfoValid()
	{
		if(mNVRInfo == null || !mNVRInfo.isInfoValid() || mChannelIndex < 0 || mChannelIndex >= mNVRInfo.getChannelCount())
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Overloads rather than overrides equals(Object), so collections that call equals(Object)
	 * never reach it; an invalid receiver returns false even when compared with itself.
	 */
	public boolean equals(NVRChannelIndexInfo nvrChannelIndexInfo)
	{
		if(!isInfoValid() || nvrChannelIndexInfo == null)
		{
			return false;
		}
		
		if(!mNVRInfo.equals(nvrChannelIndexInfo.getNVRInfo()))
		{
			return false;
		}
		
		if(mChannelIndex != nvrChannelIndexInfo.mChannelIndex)
		{
			return false;
		}
		
		return true;
	}	
}
