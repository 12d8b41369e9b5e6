/*
 * Checks over HTTP whether an NVR channel has no connection address configured. The only request
 * is made by isChannelNotSetted, which fetches the channel's Channel.Connection parameter group
 * through param.cgi. It returns true only when the body contains neither "ipaddress" nor
 * "wan_ipaddress". handleThreadMessage does nothing, so the check runs only when
 * isChannelNotSetted is called directly or by a subclass.
 */
package com.ZENDAVEL.VMobile.Service;

import android.os.Message;
import android.util.Log;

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

public class QueryNVRChannelSetStatusThread extends SvrThread
{

	public QueryNVRChannelSetStatusThread(NVRNodeInfo nvrInfo)
	{
		super(nvrInfo);
	}
	
	/**
	 * Returns false for null arguments, a rejected URL, a missing body, or a body that names an
	 * address.
	 */
	protected boolean isChannelNotSetted(NVRNodeInfo nvrNodeInfo, NVRInfo nvrInfo, int channelIdx)
	{		
		if (nvrNodeInfo == null || nvrInfo == null)
			return false;
		
		byte[] byteBuf = null;
			
		HttpClient hc = AndroidUtil.getNewHttpClient(nvrInfo.getPort());
		
		String httphead = "http";
		if (nvrInfo.getUseSSL())
			httphead = "https";
	
		String addr = StaticStatusSaver.sharedSaver().getAccessAddr(nvrInfo.getIPAddr(), nvrInfo.getPort());
		if (addr == null)
			addr = nvrInfo.getIPAddr();
		
		Log.e("Evan", "addr= " + addr);
			
		String strUrl = httphead + "://" + addr + "/cgi-bin/param.cgi?action=list&group=Channel.Connection&channel_id=" + channelIdx;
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
	            
	            byteBuf = buffer.toByteArray();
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
		
		// byteBuf stays null when no body arrived or the request threw; new String then throws
		// NullPointerException, which is caught below, so the result is false.
		try
		{
			String str = new String(byteBuf);
			// a channel without an address is not set
			if (str.indexOf("ipaddress") == -1)
			{
				if (str.indexOf("wan_ipaddress") == -1)
					return true;
			}
		}
		catch(NullPointerException ex)
		{
			// no response body
		}
	
		return false;	
	}


	/**
	 * Every message, MSG_THREAD_RUN included, is ignored, so posting to this thread starts no
	 * query.
	 */
	@Override
	protected void handleThreadMessage(Message msg)
	{
	}
}
