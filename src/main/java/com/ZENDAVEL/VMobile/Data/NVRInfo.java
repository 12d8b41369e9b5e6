/*
 * Holds connection settings for one recorder: id, name, IP, port, credentials, SSL flag, DDNS and
 * other addresses, MAC and session id. It also holds per-channel names and monitor and playback
 * permission bytes. setChannelCount sizes the three channel arrays together and sets each
 * permission to 1; the indexed accessors then read and write slots and return null or 0 for bad
 * indexes. equals compares IP, port, user name and password, and only when both sides pass
 * isInfoValid.
 */
package com.ZENDAVEL.VMobile.Data;

import com.ZENDAVEL.Common.Function.StrFunc;

public class NVRInfo
{
	private int mId;
	private String mServerName;
	private String mModelName = null;
	private String mIPAddr;
	private String mDDNS;
	/**
	 * Set back to 80 by release and changed only by setPort with a value from 1 to 65535.
	 */
	private int mPort;
	private String mUserName;
	private String mPassword;
	private boolean mUseSSL = false;
	private String mMacAddr = null;
	private byte[] mRawMacAddr = null;
	private int mChannelCount;
	private String[] mChannelNameArray;
	private byte[] mChannelMonitorPermissionArray;
	private byte[] mChannelPlaybackPermissionArray;
	private String mSid;
	/**
	 * These address fields are written only through setAddressInfo.
	 */
	private String mCloudNAS,exIP,localIP;
	public boolean isAutoSearched = false;
	
	public NVRInfo()
	{
		release();	
	}
	
	public NVRInfo(NVRInfo info)
	{
		release();
		if(info != null)
			duplicate(info);
		
	}
	
	/**
	 * Resets id, name, IP, user, password and the channel count and arrays, and puts the port back
	 * to 80. The SSL flag, model, DDNS, MAC, sid and the other address fields keep their values.
	 */
	public void release()
	{
		mId = 0;
		mServerName = null;
		mIPAddr = null;
		mPort = 80;
		mUserName = null;
		mPassword = null;
		mChannelCount = 0;
		if(mChannelNameArray != null)
			mChannelNameArray = null;
		if(mChannelMonitorPermissionArray != null)
			mChannelMonitorPermissionArray = null;
		if(mChannelPlaybackPermissionArray != null)
			mChannelPlaybackPermissionArray = null;
		
	}
	
	public boolean duplicate(NVRInfo info)
	{
		if(info == null)
			return false;
		
		setId( info.getId() );
		setServerName( info.getServerName() );
		setIPAddr( info.getIPAddr() );
		setPort( info.getPort() );
		setUserName( info.getUserName() );
		setPassword( info.getPassword() );
		setUseSSL( info.getUseSSL() );
		// Need to duplicate the DDNS name.
		if(info.isDDNSEnable() == true)
			setDDNS(info.getDDNS());
		// setAddressInfo skips null arguments, so addresses that are null on the source leave this
		// object's values in place.
		setAddressInfo(info.getLocalIPAddress(), info.getMyCloudNASAddress(), info.getDDNS(), info.getExternalIPAddress());
		
		// Model name, MAC values, sid and isAutoSearched are not copied.
		int count = info.getChannelCount();
		setChannelCount(count);
		for(int i=0; i<mChannelCount; i++)
		{
			setChannelName(i, info.getChannelName(i));
			setChannelMonitorPermission(i, info.getChannelMonitorPermission(i));
			setChannelPlaybackPermission(i, info.getChannelPlaybackPermission(i));
			
		}
		
		return true;
	}	
	
	public void setMacAddr( String macAddr){
		this.mMacAddr = macAddr;
	}
	
	public void setRawMacAddr( byte[] rawMacAddr){
		this.mRawMacAddr = rawMacAddr;
	}
	
	public byte[] getRawMacAddr(){
		return mRawMacAddr; 
	}
	
	public String getMacAddr( ){
		return this.mMacAddr;
	}
	
	public void setId(int id)
	{
		mId = id;
	}
	
	public int getId()
	{
		return mId;
	}
	
	public void setServerName(String serverName)
	{
		mServerName = serverName;
	}
	
	public String getServerName()
	{
		return mServerName;
	}
	
	public String getModelName()
	{
		// A null or empty model gives a fixed placeholder text instead of null.
		if( mModelName == null || mModelName.equalsIgnoreCase("") )
			return "missing Model info";
		else
			return mModelName;
	}
	
	public void setModelName(String modelName)
	{
		mModelName = modelName;
	}
	
	public void setIPAddr(String ipAddr)
	{	    
		mIPAddr = ipAddr; 
		
	}
	
	public String getIPAddr()
	{
		return mIPAddr;
	}
	
	/**
	 * An out-of-range port, such as 0 or 70000, returns false and keeps the previous port.
	 */
	public boolean setPort(int port)
	{
		boolean result = true;
		if(port < 1 || port > 65535)
			result = false;
		else
			mPort = port;
		
		return result;
	}
	
	public int getPort()
	{
		return mPort;
	}
	
	public void setUserName(String userName)
	{
		mUserName = userName; 
	}
	
	public String getUserName()
	{
		return mUserName;
	}
	
	public void setPassword(String password)
	{
		mPassword = password;
	}
	
	public String getPassword()
	{
		return mPassword;
	}
	
	public void setUseSSL(Boolean UseSSL)
	{
		mUseSSL = UseSSL;
	}
	
	public Boolean getUseSSL()
	{
		return mUseSSL;
	}
	
	public void setDDNS(String DDNS)
	{
		mDDNS = DDNS;
	}
	
	public String getDDNS()
	{
		return mDDNS;
	}
	
	
	public void setSid(String sid)
	{
		mSid = sid;
	}
	
	public String getSid()
	{
		return mSid;
	}

	/**
	 * Each null argument leaves its field unchanged. The DDNS argument writes the same field as
	 * setDDNS.
	 */
	public void setAddressInfo(String vlocalIPAddr,String vCloudNASAddr,String vDDNSAddr,String vExIPAddr){
		if(vCloudNASAddr != null)
			this.mCloudNAS = vCloudNASAddr;
		if(vDDNSAddr != null)
			this.mDDNS = vDDNSAddr;
		if(vExIPAddr != null)
			this.exIP = vExIPAddr;
		if(vlocalIPAddr != null)
			this.localIP = vlocalIPAddr;
	}

	public String getMyCloudNASAddress(){
		return this.mCloudNAS;
	}
	
	public String getExternalIPAddress(){
		return this.exIP;
	}
	
	public String getLocalIPAddress(){
		return this.localIP;
	}
	
	/**
	 * True only for a non-null DDNS name that is not empty.
	 */
	public boolean isDDNSEnable(){
		if(mDDNS != null && !mDDNS.equalsIgnoreCase("")) 
			return true;
		else
			return false;
	}
	
	public void setChannelCount(int count)
	{
		if(count < 0)
			return;
		
		mChannelCount = count;
		// A count of 0 leaves all three arrays null, which the accessors detect through the
		// name-array null check.
		mChannelNameArray = (count==0)?null:new String[count];
		mChannelMonitorPermissionArray = (count==0)?null:new byte[count];
		mChannelPlaybackPermissionArray = (count==0)?null:new byte[count];
		for(int i=0; i<count; i++)
		{
			mChannelNameArray[i] = null;
			mChannelMonitorPermissionArray[i] = 1;
			mChannelPlaybackPermissionArray[i] = 1;
			
		}
		
	}
	
	public int getChannelCount()
	{
		return mChannelCount;
	}	
	
	public void setChannelName(int index, String name)
	{
		// Checking mChannelNameArray stands in for all three arrays, because setChannelCount
		// always makes them null or allocates them together.
		if(mChannelNameArray != null && index >= 0 && index < mChannelCount)
			mChannelNameArray[index] = name;
	}
	
	public String getChannelName(int index)
	{
		return (mChannelNameArray == null || index < 0 || index >= mChannelCount)?null:mChannelNameArray[index];
	}
	
	public void setChannelMonitorPermission(int index, byte permission)
	{
		if(mChannelNameArray != null && index >= 0 && index < mChannelCount)
			mChannelMonitorPermissionArray[index] = permission;
	}
	
	public byte getChannelMonitorPermission(int index)
	{
		return (mChannelNameArray == null || index < 0 || index >= mChannelCount)?0:mChannelMonitorPermissionArray[index];
	}

	public void setChannelPlaybackPermission(int index, byte permission)
	{
		if(mChannelNameArray != null && index >= 0 && index < mChannelCount)
			mChannelPlaybackPermissionArray[index] = permission;
	}
	
	public byte getChannelPlaybackPermission(int index)
	{
		return (mChannelNameArray == null || index < 0 || index >= mChannelCount)?0:mChannelPlaybackPermissionArray[index];
	}
	
	public boolean isInfoValid()
	{
		// Valid when StrFunc.isEmpty reports neither the IP nor the user name as empty and the
		// port lies from 1 to 65535. For example, an IP with port 80 and a user name passes, and
		// the same with port 0 fails.
		return (StrFunc.isEmpty(mIPAddr) || 
				mPort < 1 || mPort > 65535 ||
				StrFunc.isEmpty(mUserName)) ? false : true;
	}
	
	public boolean equals(NVRInfo info)
	{
		if(info == null)
			return false;
		
		// If either side fails isInfoValid, the result is false even when the fields match.
		// Password is compared null-safely, so two null passwords are equal.
		if(info.isInfoValid() && isInfoValid())
			return mIPAddr.equals(info.getIPAddr()) && 
				   mPort == info.getPort() &&
				   mUserName.equals(info.getUserName()) &&
				   (mPassword == null ? info.getPassword() == null : mPassword.equals(info.getPassword()));
		
		return false;
	}
}
