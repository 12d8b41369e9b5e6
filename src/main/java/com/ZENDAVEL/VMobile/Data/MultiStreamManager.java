/*
 * Keeps one process-wide ChannelInformation per server address and uses it to look up a channel's
 * streams and to read or set the stream it plays. Adding info for an address already held replaces
 * the old entry. Lookups match addresses case-insensitively and use only the first match.
 */
package com.ZENDAVEL.VMobile.Data;

import com.ZENDAVEL.android.util.QChannel;
import com.ZENDAVEL.android.util.QStreamInformation;

import java.util.ArrayList;

public class MultiStreamManager {
	
	private static MultiStreamManager manager = null;
	private ArrayList<ChannelInformation> ChannelList = new ArrayList<ChannelInformation>();
	
	private MultiStreamManager() {
	}
	
	/**
	 * Created on the first call and shared afterwards.
	 */
	public static MultiStreamManager sharedManager() {
		if (manager == null) {
			manager = new MultiStreamManager();
		}
		return manager;
	}

	/**
	 * Breaking right after the removal matters: continuing the for-each over a modified list would
	 * throw ConcurrentModificationException. The new entry always goes to the end.
	 */
	public boolean addNVRChannelInfomation(ChannelInformation channel_info) {
		for (ChannelInformation info : ChannelList) {
			if (info.isEqual(channel_info.getAddr())) {
				ChannelList.remove(info);
				break ;
			}
		}
		ChannelList.add(channel_info);
		
		return true;
	}
	
	/**
	 * Two or more streams count as multi-stream; one stream or an unknown server or channel gives
	 * false.
	 */
	public boolean isMultiStreamChannel(String server_addr, int channel_id){	
		ArrayList<QStreamInformation> streamInfo = getMultiStreaminfo(server_addr, channel_id);
		if(streamInfo!=null){
			return streamInfo.size() >= 2;
		}
		return false;
		
	}
	
	/**
	 * An unknown channel index makes getChannel return null, and the resulting exception is caught
	 * so the method returns null.
	 */
	public ArrayList<QStreamInformation> getMultiStreaminfo(String server_addr, int channelId){
		for (ChannelInformation channelInfo : ChannelList) {
			if (channelInfo.isEqual(server_addr)) {
				try{
					QChannel channel = channelInfo.getChannel(channelId);
					return channel.getStreamInfoList();
				}catch(NullPointerException e){
					e.printStackTrace();
				}
				break;
			}
		}
		return null;
	}
	
	/**
	 * Returns false when the server or channel is unknown, otherwise whatever the channel reports.
	 */
	public boolean setChannelStreamIndex(String server_addr, int channelId, int streamIndex){
		for (ChannelInformation channelInfo : ChannelList) {
			if (channelInfo.isEqual(server_addr)) {
				QChannel channel = channelInfo.getChannel(channelId);
				if (channel == null) {
					return false;
				}
				return channel.setStreamId(streamIndex);
			}
		}
		return false;
	}
	
	/**
	 * Returns 0 for an unknown server or channel, which callers cannot tell apart from stream 0.
	 */
	public int getChannelStreamIndex(String server_addr, int channelId){
		try{
			for (ChannelInformation channelInfo : ChannelList) {
				if (channelInfo.isEqual(server_addr)) {
					QChannel channel = channelInfo.getChannel(channelId);
					return channel.getPlayedSteamId();
				}
			}
		}catch(NullPointerException e){
			e.printStackTrace();
		}
		return 0;
	}
	
}
