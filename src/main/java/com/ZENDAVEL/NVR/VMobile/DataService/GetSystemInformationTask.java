/*
 * Asks an NVR's getparam.cgi for server name, system version, model name and channel names, then
 * reports the outcome to a delegate on the UI thread. doInBackground stores the HTTP status in
 * nStatusCode and, on 200, scans the name=value lines into names, serverName, modelName, version
 * and loginSuccess. onPostExecute reads those fields only after doInBackground has returned. A
 * status of -1 (no response) or 404 is reported as an unusable address and 401 as an
 * authentication failure. Any other status is reported as a system-info result, and channels and
 * names are copied into the NVR only when loginSuccess was set.
 */
package com.ZENDAVEL.NVR.VMobile.DataService;

import android.os.AsyncTask;
import android.util.Log;

import com.ZENDAVEL.android.util.AndroidUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

public class GetSystemInformationTask extends AsyncTask<Void, Void, Void> {
	private QNNVRInformation mNVRInfo = null;
	
	/**
	 * At most one of these methods is called per run, and none is called when the task was
	 * cancelled or no delegate was given.
	 */
	public interface GetSystemInformationInterface {
		public void notifyAuthFailure(GetSystemInformationTask task);
		public void notifySystemInfo(QNNVRInformation nvr, boolean isSuccess);
		public void notifyAddressNotWork(QNNVRInformation nvr);
	}

	private GetSystemInformationInterface delegate = null;
	
	public GetSystemInformationTask(QNNVRInformation info, GetSystemInformationInterface callback)
	{
		mNVRInfo = info;
		delegate = callback;
	}
	
	/**
	 * Channel names in reply order; each list index becomes the channel index given to
	 * QNNVRChannelInformation.
	 */
	private ArrayList<String> names = new ArrayList<String>();
	private String serverName = "";
	private String modelName = "";
	/**
	 * Kept when the reply has no system_version value of two or more characters.
	 */
	private String version = "4.0";
	
	/**
	 * Becomes true only when at least one line arrives between server_name and model_name, so a
	 * 200 reply without such lines reports isSuccess false.
	 */
	private Boolean loginSuccess = false;
	
	@Override
	protected Void doInBackground(Void... params) {
		try
		{
			// Reset so that an exception before any response arrives, such as a refused
			// connection, is reported through notifyAddressNotWork.
			nStatusCode = -1;
			String httphead = mNVRInfo.isUsingSSL() ? "https" : "http";
			String addr = mNVRInfo.getNVRIPAddress();
			// Uses the label OriNVRIP in the log when the current IP index has no login method
			// name.
			Log.e("Current Connect Method", (QNNVRInformation.getLoginMethodName(mNVRInfo.getCurrIPIndex()).length() > 0 ? QNNVRInformation.getLoginMethodName(mNVRInfo.getCurrIPIndex()): "OriNVRIP") + " : " + addr + ":" + mNVRInfo.getNVRPort());
			// The reply is read as name=value lines with these keys, which the loop below picks
			// out.
			String strURL = httphead+"://"+addr+":"+mNVRInfo.getNVRPort()+"/cgi-bin/getparam.cgi?server_name=&system_version=&model_name=&channel_names=&ss_host=";
			HttpURLConnection urlConn = AndroidUtil.getHttpURLConnection(mNVRInfo.getSaveFileName(), strURL);
			urlConn.setRequestProperty("Authorization", 
					AndroidUtil.getB64Auth(mNVRInfo.getUserName(), mNVRInfo.getPassword()));
	      nStatusCode = urlConn.getResponseCode();
	   	
	      if (nStatusCode == 200) 
			{
	    	  
	    	   String  strLine = null;
	    	   BufferedReader br = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
	    	   try {
	    	   // isBegan covers the lines from server_name up to model_name; channel names are
	    	   // read only inside that block and system_version only outside it.
	    	   boolean isBegan = false;
	           while((strLine = br.readLine()) != null)
	           {
	        	   if(strLine.startsWith("server_name"))
	        	   {
	        		   isBegan = true;
	        		   // Everything after the first '=' is kept, so "server_name=A=B" yields
	        		   // "A=B".
	        		   serverName = strLine.substring(strLine.indexOf("=")+1);
	        		   continue;
	        	   }
	        	   if(isBegan == true )
	        	   {
	        		   if(strLine.startsWith("model_name="))
	        		   {
	        			   isBegan = false;
	        			   // Only values of two or more characters are taken: for "model_name=A"
	        			   // the length 12 is not greater than 10 + 2, so modelName stays "".
	        			   if(strLine.length() > strLine.indexOf("=") + 2)
	        				   modelName = strLine.substring(strLine.indexOf("=")+1);
	        			   continue;
	        		   }
	        		   
	        		   // "ch0.name=Front" adds "Front"; because this test uses >=, "ch0.name=A"
	        		   // still adds "A", while "ch0.name=" adds an empty string, so the channel
	        		   // numbering is kept.
	        		   if(strLine.startsWith("ch") && strLine.indexOf(".name=") != -1)
	        		   {
	        			   String name = "";
	        			   if(strLine.length() >= strLine.indexOf("=") + 2)
	        				   name = strLine.substring(strLine.indexOf("=")+1);
	        			   names.add(name);
	        		   }
	        		   // Any line inside the block sets this flag, even one that is not a channel
	        		   // name.
	        		   loginSuccess = true;
	        	   }
	        	   else
	        	   {
	        		   if(strLine.startsWith("system_version="))
	        		   {
	        			   // Same two-character minimum: "system_version=5" leaves version at
	        			   // "4.0".
	        			   if(strLine.length() > strLine.indexOf("=") + 2)
	        				   version = strLine.substring(strLine.indexOf("=")+1);
	        			   continue;
	        		   }
	        	   }
	           }
	    	   } finally {
	    		   // Runs even if reading throws; that exception then reaches the outer catch with
	    		   // nStatusCode still 200.
	    		   br.close();
	    		   urlConn.disconnect();
	    	   }
			}
	      
	      // For codes other than 200 this is where the connection is released; after a 200 it
	      // repeats the disconnect done in the finally block.
	      if( urlConn != null && urlConn.getURL() != null )
	      {
	       if (urlConn.getURL().getProtocol().compareTo("https") == 0)
	           ((HttpsURLConnection)urlConn).disconnect();
	       else
	           urlConn.disconnect();
	      }
		
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * -1 means no HTTP status was obtained; it is written on the background thread and read in
	 * onPostExecute.
	 */
	private int nStatusCode = -1;
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		
		if(nStatusCode == -1 || nStatusCode == 404)
		{
			if(delegate != null && !this.isCancelled())
	  			delegate.notifyAddressNotWork(mNVRInfo);
		}
		else if(nStatusCode == 401)
		{
			if(delegate != null && !this.isCancelled())
	  			delegate.notifyAuthFailure(this);
		}
		else 
		{
			// Any other status, such as 403 or 500, lands here and reaches notifySystemInfo with
			// isSuccess false unless a 200 body set loginSuccess.
			if(delegate != null && !this.isCancelled())
	  		{
				if(loginSuccess == true)
				{
					{
						// Channel i gets names.get(i), so the order of the reply decides channel
						// numbering.
						for(int i=0; i < names.size(); i++)
						{
							QNNVRChannelInformation channelInformation = new QNNVRChannelInformation(i,names.get(i), mNVRInfo);
							mNVRInfo.addChannel(channelInformation);
						}
					    mNVRInfo.setNVRName(serverName);
					    mNVRInfo.setNVRModelName(modelName);
					    mNVRInfo.setNVRVersionCode(version);
					}
				}
  				try
  				{
  					// Exceptions from the delegate are swallowed without logging.
  					delegate.notifySystemInfo(mNVRInfo, loginSuccess);
  				}
  				catch(Exception e)
  				{
  					
  				}
	  		}
		}
    	
		
	}
	
}
