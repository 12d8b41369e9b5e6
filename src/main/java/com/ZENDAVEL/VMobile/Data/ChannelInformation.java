/*
 * Groups the channels one server reports under that server's address, addressing each channel by
 * its position in the list.
 */
package com.ZENDAVEL.VMobile.Data;

import com.ZENDAVEL.android.util.QChannel;

import java.util.ArrayList;

public class ChannelInformation 
{
	private ArrayList<QChannel> ChannelList = new ArrayList<QChannel>();;
	private String mAddr;
	
	public ChannelInformation(String server_addr){
		mAddr=server_addr;
	}
	
	/**
	 * Compares case-insensitively; a null argument throws NullPointerException, while a null
	 * stored address simply compares unequal.
	 */
	public boolean isEqual(String server_addr) {
		return server_addr.equalsIgnoreCase(mAddr);
	}
	
	public void addChannel(QChannel channel) {
		ChannelList.add(channel);
	}
	
	/**
	 * Returns the live list, so caller changes affect this object.
	 */
	public ArrayList<QChannel> getChannelList(){
		return ChannelList;
	}
	
	/**
	 * An out-of-range position returns null instead of throwing.
	 */
	public QChannel getChannel(int channel_id) {
		if(channel_id >= 0 && channel_id < ChannelList.size()){
			return ChannelList.get(channel_id);
		}
		return null;
	}
	
	public boolean removeChannelAtIndex(int channel_id) {
		boolean ret=false;
		if(channel_id >= 0 && channel_id < ChannelList.size()){
			ChannelList.remove(channel_id);
			ret=true;
		}
		return ret;
	}
	
	public String getAddr(){
		return mAddr;
	}
}
