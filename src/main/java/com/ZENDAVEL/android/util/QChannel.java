/*
 * Holds the streams one channel offers and which of them is played. Streams are unique by id, and
 * setStreamId accepts only ids whose code is qIVG, qMP4, q264 or qv6k. mobileAvailableStreamId
 * ranks every stream by codec and resolution to pick the cheapest. findSpeedStream returns a list
 * position, which mobileAvailableStreamId turns back into a stream id.
 */
package com.ZENDAVEL.android.util;

import java.util.ArrayList;

public class QChannel {
	private ArrayList<QStreamInformation> streamInfoList = new ArrayList<QStreamInformation>();
	/**
	 * Starts at 0 and changes only through setStreamId, so getStreamEncoder looks for id 0 until a
	 * stream is chosen.
	 */
	private int playedSteamId = 0;
	public int no ;
	public String serverIP="";
	 
	public boolean addStreamInfo(QStreamInformation streamInfo){
		for (QStreamInformation qsinfo : streamInfoList) {
			// A stream whose id is already listed is rejected with false and the list is left as
			// it is.
			if( qsinfo.id == streamInfo.id ){
				return false;
			}
		}
		this.streamInfoList.add(streamInfo);
		return true;
	}
	public ArrayList<QStreamInformation> getStreamInfoList() {
		return streamInfoList;
	}

	public int getPlayedSteamId() {
		return playedSteamId;
	}
	/**
	 * Looks up the stream whose id is playedSteamId. qv6k and unlisted codes read "Other".
	 */
	public String getStreamEncoder(){
		for( QStreamInformation qsi : streamInfoList ){
			if( qsi.id != playedSteamId ) continue;
			if( qsi.FCC.equalsIgnoreCase("qIVG") ){
				return "MJPG";
			}
			else if( qsi.FCC.equalsIgnoreCase("qMP4") ){
				return "MPEG4";
			}
			else if( qsi.FCC.equalsIgnoreCase("q264") ){
				return "H.264";
			}
		}
		return "Other";
	}
	
	public boolean setStreamId(int playedSteamId) {
		for (QStreamInformation qStreamInfo:streamInfoList) {
			if( qStreamInfo.id == playedSteamId && (
					qStreamInfo.FCC.equalsIgnoreCase("qIVG")
					||
					qStreamInfo.FCC.equalsIgnoreCase("qMP4")
					||
					qStreamInfo.FCC.equalsIgnoreCase("q264")
					||
					qStreamInfo.FCC.equalsIgnoreCase("qv6k"))){
					//Support modes
				this.playedSteamId = playedSteamId;
				return true;
			}
		}
		// An unknown id, or one with an unsupported code, leaves the played id unchanged.
		return false;
	}
	public boolean isMultiStreamChannel(){
		return streamInfoList.size()>1?true:false;
	}
	
	public Boolean isMobileAvailable(){

		for( QStreamInformation qinfo:streamInfoList ){
			if( qinfo.FCC.equalsIgnoreCase("qIVG")
					||
				qinfo.FCC.equalsIgnoreCase("qMP4")
				|| 
				qinfo.FCC.equalsIgnoreCase("q264")
				||
				qinfo.FCC.equalsIgnoreCase("qv6k")){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Rank is the codec weight times Resolution, and the lowest wins. For example, q264 at 3 gives
	 * 3 and qMP4 at 1 gives 2, so qMP4 is chosen. Returns that stream's id, 0 for no stream.
	 */
	public int mobileAvailableStreamId(){
		int streamrank[] = new int[streamInfoList.size()];
		int idx = 0;
		for( QStreamInformation qinfo: streamInfoList){
			if( qinfo.FCC.equalsIgnoreCase("q264") ){
				streamrank[idx] = 1;
			}
			else if( qinfo.FCC.equalsIgnoreCase("qMP4") ){
				streamrank[idx] = 2;
			}
			else if( qinfo.FCC.equalsIgnoreCase("qIVG")){
				streamrank[idx] = 3;
			}
			else if(qinfo.FCC.equalsIgnoreCase("qv6k")){
				streamrank[idx] = 4;
			}
			else{
				streamrank[idx] = 5;
			}
			// Resolution defaults to 10, so an unset q264 stream ranks 10 and an unset qIVG stream
			// ranks 30.
			streamrank[idx] *= qinfo.Resolution;
			idx++;
		}
		
		return streamInfoList.isEmpty() ? 0 : streamInfoList.get(findSpeedStream(streamrank)).id;
	}
	public int findSpeedStream(int[] streamRankArray){
		int idx = 0;
		int resultId = 0;
		int lowestRank = streamRankArray != null && streamRankArray.length !=0 ?
						streamRankArray[idx] : 0;
		for (int rank:streamRankArray) {
			// Strict comparison keeps the first of equal ranks: for [30, 2, 2] the result is 1,
			// and an empty array gives 0.
			if( rank < lowestRank ){
				lowestRank = rank;
				resultId = idx;
			}
			idx++;
		}
		return resultId;
	}
	
}
