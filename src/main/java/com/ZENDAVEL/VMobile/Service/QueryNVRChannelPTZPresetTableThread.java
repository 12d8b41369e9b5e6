/*
 * Fetches one channel's PTZ preset table from an NVR in a single run and rebuilds the channel's
 * preset list from it. MSG_THREAD_RUN leads to doRun, which calls queryAChannelPTZPresetTable to
 * send the ptz.cgi request with command=15. The body is then parsed as fixed-width text fields
 * pulled by readField, which advances the shared offset mStrIndex. Unless aborted, doRun
 * broadcasts ID_NVR_CHANNEL_PTZ_PRESET_TABLE with success or failure. It then clears this thread's
 * preset-table slot in the node and quits, without rescheduling.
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

public class QueryNVRChannelPTZPresetTableThread extends SvrThread
{
	private Context mContext = null;
	private int mChannelIndex = 0;
	
	public QueryNVRChannelPTZPresetTableThread(Context context, NVRNodeInfo nvrInfo, int channelIdx)
	{
		super(nvrInfo);
		mContext = context;
		mChannelIndex = channelIdx;
	}
	
	public int getChannelIndex()
	{
		return mChannelIndex;
	}

	/**
	 * Returns true only when a body arrived and its preset count parsed; request and I/O
	 * exceptions are caught and leave false.
	 */
	private boolean queryAChannelPTZPresetTable(int channelIdx)
	{		
		NVRInfo nvrInfo = mNVRNodeInfo.getNVRInfo();
		NVRChannelInfo channelInfo = mNVRNodeInfo.getNVRChannelInfo();
		boolean rtnVal = false;
			
		HttpClient hc = AndroidUtil.getNewHttpClient(nvrInfo.getPort());
		
		String httphead = "http";
		if (nvrInfo.getUseSSL())
			httphead = "https";
	
		String addr = StaticStatusSaver.sharedSaver().getAccessAddr(nvrInfo.getIPAddr(), nvrInfo.getPort());
		if (addr == null)
			addr = nvrInfo.getIPAddr();
		
		Log.e("Evan", "addr= " + addr);
			
		String strUrl = httphead + "://" + addr + "/cgi-bin/ptz.cgi?ch=" + channelIdx + "&command=15";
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
	            rtnVal = parseAChannelPTZPresetTable(channelIdx, cmd, channelInfo);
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
	 * Layout is a three-digit preset count followed, per preset, by a two-character field: "xx",
	 * "--", or a decimal name length followed by that many two-hex-digit character codes.
	 */
	private boolean parseAChannelPTZPresetTable(int idxChannel, byte[] byteBuf, NVRChannelInfo channelInfo)
	{	
		boolean rtnVal = false;
		
		if (byteBuf != null && byteBuf.length > 0)
		{
			if(isUserAborted())
				return rtnVal;
			
			String buf = new String(byteBuf);
			Log.e("Evan", "ptz reset" + buf);
			
			// three characters: number of presets
			String strTemp = readField(buf, 3);
			if (strTemp == null)
				return rtnVal;

			try
			{
				int iPresetCount = Integer.parseInt(strTemp);
				String name;
				boolean bSetted;
				// The old list is cleared before the loop, so a body cut short leaves a partial
				// list yet still returns true; a non-numeric count or length throws
				// NumberFormatException, caught below, possibly after the list was cleared.
				channelInfo.getChannelPTZPresetInfo(idxChannel).clear();
				for(int idx = 0; idx < iPresetCount; idx++)
				{
					// two characters: "xx", "--" (not set) or the name length
					strTemp = readField(buf, 2);
					if (strTemp == null)
						break;
					
					bSetted = true;
					// "xx" marks a set preset without name text, and the marker itself is stored
					// as the name.
					if (strTemp.equalsIgnoreCase("xx"))
					{
						name = strTemp;
					}
					else if (strTemp.equalsIgnoreCase("--"))
					{
						bSetted = false;
						name = strTemp;
					}
					else
					{
						// For example, "03" followed by "414243" yields a three-character name.
						int iNameLength = Integer.parseInt(strTemp);
						name = "";
						// each name character is two hex digits
						for(int i = 0; i < iNameLength; i++)
						{
							strTemp = readField(buf, 2);
							if (strTemp == null)
								break;
							
							// Each hex pair becomes one character code, so "41" gives 'A'; a
							// buffer that runs out stops the name early and keeps what was read.
							name += String.format("%c", Integer.valueOf(strTemp, 16));
						}
					}
						
					channelInfo.addChannelPTZPresetInfo(idxChannel, idx, name, bSetted);
				}	
				rtnVal = true;
			}
			catch (IllegalArgumentException ex)
			{
				ex.printStackTrace();
			}
		}
		return rtnVal;
	}

	/**
	 * Returns the next length characters at mStrIndex and advances the offset by length; for
	 * example, at offset 0 of "002xx" a length of 3 gives "002" and leaves the offset at 3.
	 */
	private String readField(String buf, int length)
	{
		// Null when the offset is negative or fewer than length characters remain, for example
		// length 2 at offset 9 of a 10-character buffer; the offset is not moved then.
		if (mStrIndex < 0 || mStrIndex > buf.length() - length)
			return null;
		String field = buf.substring(mStrIndex, mStrIndex + length);
		mStrIndex += length;
		return field;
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
			boolean rtnVal = queryAChannelPTZPresetTable(mChannelIndex);
			if (!isUserAborted())
			{
				// Sent after every run that was not aborted, with RETURN_CODE_SUCC or
				// RETURN_CODE_FAIL depending on the parse result.
				NVRServiceController.sendBroadcastNotify(mContext, mNVRNodeInfo.getRecevierAction(), 
						NVRServiceController.ID_NVR_CHANNEL_PTZ_PRESET_TABLE, rtnVal ? NVRServiceController.RETURN_CODE_SUCC : NVRServiceController.RETURN_CODE_FAIL, mChannelIndex, nvrInfo.getId());
			}
		}
			
		if(!isUserAborted())
		{	
			mNVRNodeInfo.setPTZPresetTableThread(mChannelIndex, null);
			this.sendEmptyMessage(MSG_THREAD_QUIT);
		}
	}
}
