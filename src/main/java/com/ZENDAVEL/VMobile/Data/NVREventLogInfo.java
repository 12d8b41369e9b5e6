/*
 * Carries one event-log entry (id, type, channel, level, time text, message and sequence number)
 * plus the NVR it belongs to. Every field is stored exactly as the caller set it, with no parsing
 * or checks. The class is Serializable, so an entry can be written and read with Java
 * serialization.
 */
package com.ZENDAVEL.VMobile.Data;

import com.ZENDAVEL.NVR.VMobile.DataService.QNNVRInformation;

import java.io.Serializable;

public class NVREventLogInfo implements Serializable 
{
	/**
	 * Changing this value makes entries serialized earlier fail to deserialize.
	 */
	private static final long serialVersionUID = 8787928820271275512L;
	private QNNVRInformation mNVR;
	
	//member 
	private String mEventId = null;
	private String mType = null;
	/**
	 * -1 marks an entry whose channel has not been set.
	 */
	private int mChannelIndex = -1;
	private String mLevel = null;
	private String mDateTime = null;
	private String mMsg = null;
	private String mSeqNum = null;
	
	
	//function
	public NVREventLogInfo()
	{
		mEventId = null;
		mType = null;
		mChannelIndex = -1;
		mLevel = null;
		mDateTime = null;
		mMsg = null;
		mSeqNum = null;
	}
	
	
	/**
	 * Resets every log field to its starting value but keeps mNVR, so the entry still points at
	 * its NVR after release.
	 */
	public void release()
	{
		mEventId = null;
		mType = null;
		mChannelIndex = -1;
		mLevel = null;
		mDateTime = null;
		mMsg = null;
		mSeqNum = null;
	}
	
	
	public void setEventId( String eventId )
	{
		mEventId = eventId;
	}
	
	
	public String getEventId()
	{
		return mEventId;
	}
	
	
	public void setType( String strType )
	{
		mType = strType;
	}
	
	
	public String getType()
	{
		return mType;
	}
	
	
	public void setChannelIndex( int index )
	{
		mChannelIndex = index;
	}
	
	
	public int getChannelIndex()
	{
		return mChannelIndex;
	}

	
	public void setLevel( String strLevel )
	{
		mLevel = strLevel;
	}
	
	
	public String getLevel()
	{
		return mLevel;
	}
	
	
	public void setDateTime( String strDT )
	{
		mDateTime = strDT;
	}
	
	
	public String getDateTime()
	{
		return mDateTime;
	}
	
	
	public void setMsg( String strMsg )
	{
		mMsg = strMsg;
	}
	
	
	public String getMsg()
	{
		return mMsg;
	}
	
	
	public void setSeqNum( String strSeqNum )
	{
		mSeqNum = strSeqNum;
	}
	
	
	public String getSeqNum()
	{
		return mSeqNum;
	}
    
	
	public QNNVRInformation getNVR()
	{
		return mNVR;
	}
	
	
	public void setNVR(QNNVRInformation nvr)
	{
		mNVR = nvr;
	}
}
