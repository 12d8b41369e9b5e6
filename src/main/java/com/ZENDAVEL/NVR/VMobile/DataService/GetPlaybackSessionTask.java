/*
 * Asks an NVR to open a playback session and hands the returned session id to a callback. One
 * constructor builds a time-range query (query_type=2) for a channel, stream, start and end time.
 * The other builds an event query (query_type=1) from an event log entry. doInBackground builds
 * the URL, sends a GET with an Authorization header from AndroidUtil.getB64Auth, reads the whole
 * body and parses it into mSessionId. onPostExecute then passes mSessionId to mCallback on the UI
 * thread.
 */
package com.ZENDAVEL.NVR.VMobile.DataService;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.ZENDAVEL.VMobile.Data.NVREventLogInfo;
import com.ZENDAVEL.android.util.AndroidUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class GetPlaybackSessionTask extends AsyncTask<Void, Void, Void> {

	public static final String PLAYBACK_QUERY_ERROR = "PlaybackQueryError";
	
	public interface GetSessionInterface {
		public void notifySession(QNNVRChannelInformation chInfo, String szSessionID);
	}
	public GetSessionInterface mCallback;
	
	private QNNVRChannelInformation mChannelInformation;
	/**
	 * Passed to the time-range query only; the event query always sends alarm_only=0.
	 */
	private int mRecordingType;						// sent as alarm_only
	private String startTime;
	private String endTime;
	private int mDataType;							// sent as data_type
	private boolean eventTrigger = false;
	private NVREventLogInfo mEventLogInfo;			// event log, if event trigger
	private int mStreamId = 0;

	private String mSessionId;
	
	/**
	 * The time-range form leaves eventTrigger false, so doInBackground reads the NVR from chInfo.
	 */
	public GetPlaybackSessionTask(QNNVRChannelInformation chInfo, int RecordingType, String startTime, String endTime, int DataType, int streamId, GetSessionInterface callbck){
		mChannelInformation = chInfo;
		mRecordingType = RecordingType;
		this.startTime = startTime;
		this.endTime  = endTime;
		mStreamId = streamId;
		mDataType = DataType;
		mCallback = callbck;
	}

	/**
	 * The event form never sets mChannelInformation, so notifySession receives null for the
	 * channel. endTime and mStreamId are not used on this path.
	 */
	public GetPlaybackSessionTask(NVREventLogInfo nvrEventLogInfo, String startTime, int DataType, GetSessionInterface callbck){
		eventTrigger = true;
		mEventLogInfo = nvrEventLogInfo;
		this.startTime = startTime;
		mDataType = DataType;
		mCallback = callbck;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
    	QNNVRInformation NVRInformation;
 		if (eventTrigger) 	NVRInformation = mEventLogInfo.getNVR();
    	else 				NVRInformation = mChannelInformation.getNVR();
		HttpClient client 	= AndroidUtil.getNewHttpClient(NVRInformation.getSaveFileName(), NVRInformation.getNVRPort());

		String URIHead = "http";
		if (NVRInformation.isUsingSSL())
			URIHead += "s";

		int recordingType = 0;
		int chIdx = 0;
		
        String addr = NVRInformation.getNVRIPAddress();

        String strURL = "";
		if (eventTrigger) {
			chIdx 		  = mEventLogInfo.getChannelIndex();
			strURL = URIHead + "://" + addr + "/cgi-bin/qplay.cgi?cmd=open&query_type=1&event_id="	+ mEventLogInfo.getEventId() + 
						   "&seq_num=" + mEventLogInfo.getSeqNum() +
						   "&event_time=" + startTime +
						   "&ch=" + chIdx + 
						   "&data_type=" + mDataType +
						   "&alarm_only=0";
		} else {
			recordingType = mRecordingType;
			chIdx = mChannelInformation.getChIdx();
			strURL = URIHead + "://" + addr
				   + "/cgi-bin/qplay.cgi?cmd=open&ignore_tmp=0" 
			       + "&query_type=2" 
				   + "&ch=" + chIdx
				   + "&start_time=" + startTime
				   + "&end_time=" + endTime
				   + "&data_type=" + mDataType
				   + "&alarm_only=" + recordingType
				   + "&stream=" + mStreamId;
		}
        Log.d("Playback", strURL);
		// Bracketed addresses (IPv6 literals) skip the pattern check. For any other address, a URL
		// that fails the pattern returns before any request, leaving mSessionId null.
		if (!(addr.startsWith("[") && addr.endsWith("]")) && !strURL.matches("^((http[s]?):\\/)?\\/?([^:\\/\\s]+)((\\/\\w+)*\\/)([\\w\\-\\.]+[^#?\\s]+)(.*)?(#[\\w\\-]+)?$"))
			return null;
		
        HttpGet httpget = new HttpGet(strURL);
        httpget.setHeader("Authorization", AndroidUtil.getB64Auth(NVRInformation.getUserName(), NVRInformation.getPassword()));
        HttpContext localContext = new BasicHttpContext();
		try {
			HttpResponse response = client.execute(httpget, localContext);
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				// Reads the body one byte at a time until read() returns -1, so the whole response
				// is buffered before parsing.
				DataInputStream is = new DataInputStream(entity.getContent());
				ByteArrayOutputStream inBuffer = new ByteArrayOutputStream();
				int b;
		   		b = is.read();
				while (b != -1){
					inBuffer.write(b);
					b = is.read();
				}
				is.close();
				
				// A non-numeric first line makes parseInt throw NumberFormatException, which is
				// caught as IllegalArgumentException below and leaves mSessionId null.
				mSessionId = parseAChannelPlaybackSessionId(inBuffer.toByteArray());
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} finally {
			// Runs on success and on every caught exception, so the client's connections are
			// released either way.
			client.getConnectionManager().shutdown();
		}
		return null;
	}

	/**
	 * The expected body is one leading character, a numeric code line, then the session id line.
	 * Example: "X0\nabc12\n" becomes "0\nabc12\n" after the skip; the first newline is at 1, so
	 * the code is 0; the next line spans 2..7, giving "abc12". A negative code, an empty first
	 * line or a session line without a trailing newline all return null.
	 */
	private String parseAChannelPlaybackSessionId(byte[] byteBuf){
		String session = null;
		if (byteBuf != null && byteBuf.length > 0 ) {
			String str = new String(byteBuf);
			str = str.substring(1); 				// skip the first character
			int mStrIndex = 0;
			int nextStrIndex = str.indexOf("\n",mStrIndex);
			// Requires a non-empty first line, since its newline must come after index 0.
			if (nextStrIndex > mStrIndex) {
				String strTemp = str.substring(mStrIndex,nextStrIndex);
				int errCount = Integer.parseInt(strTemp);
				if (errCount < 0){
					// Playback query error: the code goes into the caller's intent, where Playback reads it
					Intent intent 	= (mCallback instanceof android.app.Activity) ? ((android.app.Activity) mCallback).getIntent() : new Intent();
					intent.putExtra(PLAYBACK_QUERY_ERROR, Integer.parseInt(strTemp));
				} else{
					// Finds the same newline as nextStrIndex, the end of the code line.
					mStrIndex = str.indexOf("\n",mStrIndex);	// skip the first line
					if(mStrIndex != -1){
						mStrIndex += "\n".length(); 			// skip the newline character
						nextStrIndex = str.indexOf("\n", mStrIndex);
						if (nextStrIndex > mStrIndex) {
							strTemp = str.substring(mStrIndex,nextStrIndex);
							if( strTemp != null && strTemp.length() > 0 ){
								session = strTemp;
							}
						}
					}
				}
			}			
		}
		return session;
	}
	
    /**
     * Runs on the UI thread after doInBackground. Exceptions from the callback are logged, not
     * propagated.
     */
    @Override
    protected void onPostExecute(Void result) 
    {		
    	super.onPostExecute(result);
    	
        try {
            if (mCallback != null)
            	mCallback.notifySession(mChannelInformation, mSessionId);
        } catch (Exception e) {
            Log.e("Playback", "notifySession failed", e);
        };
    }
}
