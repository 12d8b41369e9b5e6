/*
 * Polls an NVR over HTTP for one channel's PTZ capability number and stores it in the node's
 * shared channel info. A MSG_THREAD_RUN message drives doRun, which sends the ptz.cgi request,
 * parses the body and writes the value through setChannelPTZCapability. Each run that is not
 * aborted queues another MSG_THREAD_RUN after PreDefine.DEFAULT_PTZ_CAPABILITY_MILLISECONDS, so
 * the query repeats until the thread is aborted or the channel check fails. A successful run also
 * broadcasts ID_NVR_CHANNEL_PTZ_CAPABILITY. When the check fails, the thread clears its slot in
 * the node and quits.
 */
package com.ZENDAVEL.VMobile.Service;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.ZENDAVEL.VMobile.Data.NVRChannelInfo;
import com.ZENDAVEL.VMobile.Data.NVRInfo;
import com.ZENDAVEL.VMobile.Data.NVRNodeInfo;
import com.ZENDAVEL.VMobile.Data.PreDefine;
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

public class QueryNVRChannelPTZCapabilityThread extends SvrThread
{
	private Context mContext = null;
	/**
	 * Channel to query, fixed at construction; doRun checks it against the node's current channel
	 * count on every run.
	 */
	int mChannelIndex = 0;
	public QueryNVRChannelPTZCapabilityThread(Context context, NVRNodeInfo nvrInfo, int channelIdx)
	{
		super(nvrInfo);
		mContext = context;
		mChannelIndex = channelIdx;
	}
	
	private boolean queryAChannelPTZCapability(int channelIdx)
	{
		NVRInfo nvrInfo = mNVRNodeInfo.getNVRInfo();
		NVRChannelInfo channelInfo = mNVRNodeInfo.getNVRChannelInfo();
		
		HttpClient hc = AndroidUtil.getNewHttpClient(nvrInfo.getPort());
		
		String httphead = "http";
		if (nvrInfo.getUseSSL())
			httphead = "https";
	
		// A known access address for this IP and port replaces the raw IP in the URL; when the
		// saver has none, the NVR's own IP is used.
		String addr = StaticStatusSaver.sharedSaver().getAccessAddr(nvrInfo.getIPAddr(), nvrInfo.getPort());
		if (addr == null)
			addr = nvrInfo.getIPAddr();
		
		Log.e("Evan", "addr= " + addr);
			
		String strUrl = httphead + "://" + addr + "/cgi-bin/ptz.cgi?ch=" + channelIdx + "&command=16";
		// The assembled URL must match this pattern; otherwise the method returns false without
		// sending a request.
		if (!strUrl.matches("^((http[s]?):\\/)?\\/?([^:\\/\\s]+)((\\/\\w+)*\\/)([\\w\\-\\.]+[^#?\\s]+)(.*)?(#[\\w\\-]+)?$"))
			return false;
	
		HttpGet httpget = new HttpGet(strUrl);
		httpget.setHeader("Authorization", AndroidUtil.getB64Auth(nvrInfo.getUserName(), nvrInfo.getPassword()));
		HttpContext localContext = new BasicHttpContext();
		boolean rtnVal = false;
	 
		try 
		{
			// The whole body is read a byte at a time until end of stream, then parsed; a
			// non-numeric value throws NumberFormatException, which the IllegalArgumentException
			// handler below catches, so the result stays false.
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
	            rtnVal = parseAChannelPTZCapability(channelIdx, cmd, channelInfo);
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
		// Runs after a response or any caught exception, so connections are released on every path
		// past the URL check.
		hc.getConnectionManager().shutdown();
	
		return rtnVal;
	}
	
	/**
	 * Reads the text from the shared offset mStrIndex up to the next carriage return as a decimal
	 * capability; for example "5\r\n" read from offset 0 yields 5. A missing '\r' makes indexOf
	 * return -1, so substring throws and the method returns false; negative values are not stored.
	 */
	private boolean parseAChannelPTZCapability(int idxChannel, byte[] byteBuf, NVRChannelInfo channelInfo)
	{
		boolean rtnVal = false;
		
		if (byteBuf != null && byteBuf.length > 0)
		{
			// Abort is checked before writing into the shared channel info, so an aborted thread
			// leaves the stored capability untouched.
			if(isUserAborted())
				return rtnVal;
			
			String buf = new String(byteBuf);
			try
			{
				int endIdx = buf.indexOf('\r', mStrIndex);
				String strCapability = buf.substring(mStrIndex, endIdx);
				int iCapability = Integer.parseInt(strCapability);
				if (iCapability >= 0)
				{
					channelInfo.setChannelPTZCapability(idxChannel, iCapability);
					rtnVal = true;
				}
			}
			catch(StringIndexOutOfBoundsException ex)
			{
				ex.printStackTrace();
			}
		}
		
		return rtnVal;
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

	private void doRun() 
	{
		int iChannels = mNVRNodeInfo.getChannelCount();
		NVRInfo nvrInfo = mNVRNodeInfo.getNVRInfo();
		
		if (nvrInfo != null && mChannelIndex >= 0 && mChannelIndex < iChannels)
		{
			boolean rtnVal = queryAChannelPTZCapability(mChannelIndex);
			
			if (!isUserAborted())
			{
				// A failed query broadcasts nothing but still schedules the next attempt.
				if ( rtnVal)
				{
					NVRServiceController.sendBroadcastNotify(mContext, mNVRNodeInfo.getRecevierAction(), 
							NVRServiceController.ID_NVR_CHANNEL_PTZ_CAPABILITY, NVRServiceController.RETURN_CODE_SUCC, mChannelIndex, nvrInfo.getId());
				}
				// query again after one minute
				this.sendEmptyMessage(MSG_THREAD_RUN, PreDefine.DEFAULT_PTZ_CAPABILITY_MILLISECONDS);
				return;
			}
		}
			
		// Reached only when the NVR info is missing or the channel index is out of range; both the
		// slot clearing and the quit are skipped after an abort.
		if(!isUserAborted())
		{
			mNVRNodeInfo.setChannelPTZCapabilityThread(mChannelIndex, null);
			this.sendEmptyMessage(MSG_THREAD_QUIT);
		}

	}
}
