/*
 * Opens a playback session on an NVR for one channel and stores the session id the NVR returns.
 * The constructor chosen fixes the query mode: by event (event id, sequence number and event time)
 * or by time range (start, end and recording type). MSG_THREAD_RUN leads to doRun, which calls
 * queryAChannelPlaybackSessionId to send a qplay.cgi open request. The body is read as a status
 * line followed by a session-id line. Unless aborted, doRun broadcasts
 * ID_NVR_CHANNEL_PLAYBACK_SESSION_ID with success or failure, then clears this thread's playback
 * slot in the node and quits.
 */
package com.ZENDAVEL.VMobile.Service;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.ZENDAVEL.VMobile.Data.NVRChannelInfo;
import com.ZENDAVEL.VMobile.Data.NVRInfo;
import com.ZENDAVEL.VMobile.Data.NVRNodeInfo;
import com.ZENDAVEL.VMobile.Data.StaticStatusSaver;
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

public class QueryNVRChannelPlaybackSessionThread extends SvrThread
{
	private Context mContext = null;
	/**
	 * Set only by the constructors: true selects the event query, false the time-range query.
	 */
	private boolean mSessionByEvent = false;
	private int mChannelIndex = 0;
	private String mStartTime = null;
	private String mEndTime = null;
	private int mRecordingType = 0;
	private String mEventId = null;
	private String mSeqNum = null;
	private String mEventTime = null;
	
	//getting playback session by event
	public QueryNVRChannelPlaybackSessionThread(Context context, NVRNodeInfo nvrInfo, int channelIdx, String eventId, String seqNum, String eventTime)
	{
		super(nvrInfo);
		mContext = context;
		mChannelIndex = channelIdx;
		mEventId = eventId;
		mSeqNum = seqNum;
		mEventTime = eventTime;
		
		mSessionByEvent = true;
	}
	
	//getting playback session by time range
	public QueryNVRChannelPlaybackSessionThread(Context context, NVRNodeInfo nvrInfo, int channelIdx, int recordingType, String startTime, String endTime)
	{
		super(nvrInfo);
		mContext = context;
		mChannelIndex = channelIdx;
		mStartTime = startTime;
		mEndTime = endTime;
		mRecordingType = recordingType;
		
		mSessionByEvent = false;
	}
	
	public int getChannelIndex()
	{
		return mChannelIndex;
	}

	private boolean queryAChannelPlaybackSessionId()
	{
		NVRInfo nvrInfo = mNVRNodeInfo.getNVRInfo();
		NVRChannelInfo channelInfo = mNVRNodeInfo.getNVRChannelInfo();
		boolean rtnVal = false;
		
		// The stored id is cleared before the request, so any failure later in this method leaves
		// the channel with a null session id.
		channelInfo.setChannelPlaybackSessionId(mChannelIndex, null);
		
		HttpClient hc = AndroidUtil.getNewHttpClient(nvrInfo.getPort());
		
		String httphead = "http";
		if (nvrInfo.getUseSSL())
			httphead = "https";
	
		String addr = StaticStatusSaver.sharedSaver().getAccessAddr(nvrInfo.getIPAddr(), nvrInfo.getPort());
		if (addr == null)
			addr = nvrInfo.getIPAddr();
		
		Log.e("Evan", "addr= " + addr);
			
		
		String strUrl = null;
		if (mSessionByEvent)
		{
			//query_type 1: specified event
			strUrl = httphead + "://" + addr + "/cgi-bin/qplay.cgi?cmd=open&query_type=1&event_id=" + mEventId
					+ "&seq_num=" + mSeqNum + "&event_time=" + mEventTime + "&ch=" + mChannelIndex
					+ "&data_type=1&alarm_only=0";
		}
		else
		{
			//query_type 2: within a specified time range
			strUrl = httphead + "://" + addr + "/cgi-bin/qplay.cgi?cmd=open&query_type=2&ch=" + mChannelIndex
					+ "&start_time=" + mStartTime + "&end_time=" + mEndTime + "&data_type=1&alarm_only="
					+ mRecordingType;
		}
		
		// The assembled URL must match this pattern; otherwise the method returns false without
		// sending a request.
		if (!strUrl.matches("^((http[s]?):\\/)?\\/?([^:\\/\\s]+)((\\/\\w+)*\\/)([\\w\\-\\.]+[^#?\\s]+)(.*)?(#[\\w\\-]+)?$"))
			return false;

		HttpGet httpget = new HttpGet(strUrl);
		httpget.setHeader("Authorization", AndroidUtil.getB64Auth(nvrInfo.getUserName(), nvrInfo.getPassword()));
		HttpContext localContext = new BasicHttpContext();
	 
		try 
		{
			HttpResponse response = hc.execute(httpget, localContext);
			HttpEntity entity = response.getEntity();
			if (entity != null) 
			{
				DataInputStream instream = new DataInputStream(entity.getContent());
				
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				
				int i;
	            while ( (i = instream.read()) != -1)
	                buffer.write(i);
	            
	            byte[] cmd = buffer.toByteArray();
	            rtnVal = parseAChannelPlaybackSessionId(cmd, channelInfo);
	            
			}
		}
		catch (ClientProtocolException ex) 
		{
			ex.printStackTrace();
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
		catch (IllegalStateException ex)
		{
			ex.printStackTrace();
		}
		catch (IllegalArgumentException ex)
		{
			ex.printStackTrace();
		}
		hc.getConnectionManager().shutdown();
	
		return rtnVal;
	}
	
	
	/**
	 * Resets mStrIndex to 0 and drops the body's first character; for example, a remainder of
	 * "0\nS1\n" gives status 0 and session id "S1", which is stored for the channel.
	 */
	private boolean parseAChannelPlaybackSessionId(byte[] byteBuf, NVRChannelInfo channelInfo)
	{
		int iSuccess = -1;
		mStrIndex = 0;
		boolean rtnVal = false;
		if (byteBuf != null && byteBuf.length > 0)
		{
			if(isUserAborted())
				return rtnVal;
			
			String str = new String(byteBuf);
			
			// skip the first character of the response
			str = str.substring(1);
			int endIdx = str.indexOf("\n", mStrIndex);
			// endIdx <= mStrIndex rejects both a missing newline (-1) and an empty status line.
			if (endIdx <= mStrIndex)
				return rtnVal;
			
			String strTemp = str.substring(mStrIndex, endIdx);
			
			// A non-numeric status throws NumberFormatException, which the caller's
			// IllegalArgumentException handler catches; a negative status returns false with the
			// id still null.
			iSuccess = Integer.parseInt(strTemp);
			if (iSuccess >= 0)
			{
				// Finds the newline that ended the status line, and the next step moves past it to
				// the start of the session-id line; in the example above, the offset goes from 1
				// to 2.
				mStrIndex = str.indexOf("\n", mStrIndex);
				if (mStrIndex == -1)
					return rtnVal;
				
				mStrIndex += "\n".length(); 
				
				endIdx = str.indexOf("\n", mStrIndex);
				// The session-id line must also end with a newline and be non-empty, or the method
				// returns false.
				if (endIdx <= mStrIndex)
					return rtnVal;
				strTemp = str.substring(mStrIndex, endIdx);
				if (strTemp != null && strTemp.length() > 0)
				{
					channelInfo.setChannelPlaybackSessionId(mChannelIndex, strTemp);
					rtnVal = true;
				}
			}
		}
		return rtnVal;
	}
	
	
	protected void doRun()
	{
		int iChannels = mNVRNodeInfo.getChannelCount();
		NVRInfo nvrInfo = mNVRNodeInfo.getNVRInfo();
		
		if (mChannelIndex >= 0 && mChannelIndex < iChannels && nvrInfo != null)
		{
			boolean rtnVal = queryAChannelPlaybackSessionId();
			if (!isUserAborted())
			{
				NVRServiceController.sendBroadcastNotify(mContext, mNVRNodeInfo.getRecevierAction(), 
						NVRServiceController.ID_NVR_CHANNEL_PLAYBACK_SESSION_ID, rtnVal ? NVRServiceController.RETURN_CODE_SUCC : NVRServiceController.RETURN_CODE_FAIL, mChannelIndex, nvrInfo.getId());
			}
		}
	
			
		if(!isUserAborted())
		{
			// Runs after every non-aborted run, including a failed channel check, so this thread
			// never repeats.
			mNVRNodeInfo.setPlaybackSessionThread(mChannelIndex, null);
			this.sendEmptyMessage(MSG_THREAD_QUIT);
		}
	}

	@Override
	protected void handleThreadMessage(Message msg)
	{
		switch(msg.what)
		{
		case MSG_THREAD_RUN:
		{
			doRun();
		}
		break;
		}
	}
}
