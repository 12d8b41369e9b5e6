/*
 * Fetches multi-stream information from an NVR over HTTP or HTTPS on a background thread, parses
 * the XML reply into the NVR's channel records and reports back on the UI thread. With a channel,
 * the request carries a ch parameter and resets only that channel's stream data; with just an NVR,
 * every channel is requested and reset. doInBackground builds the URL, adds an Authorization
 * header from the NVR's user name and password, reads the whole body and passes it to parseResult,
 * whose handler writes into the same NVR object. onPostExecute then hands that object to the
 * callback, whether or not the request succeeded.
 */
package com.ZENDAVEL.NVR.VMobile.DataService;

import android.os.AsyncTask;
import android.util.Log;

import com.ZENDAVEL.android.util.AndroidUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class GetStreamInfoTask extends AsyncTask<Void, Void, Void> {
	
	/**
	 * Receives the NVR object on the UI thread after every run, including failed requests, so the
	 * receiver cannot assume the stream data is fresh.
	 */
	public interface GetStreamInfoCallback
	{
		public void notifyGetStreamInfoFinshed(QNNVRInformation nvrInfo);
	}
	
	private String TAG = "GetStreamInfoTask";
	private QNNVRInformation mNVRInfo;
	private QNNVRChannelInformation mChannelInfo = null;
	private GetStreamInfoCallback callback = null;
	/**
	 * Kept as a field so the disconnect step after the response can reach it; it stays null if
	 * building the URL throws.
	 */
	URLConnection urlConn = null; 
	
	/**
	 * Takes the NVR from the channel, so channel.getNVR() must be non-null before the task runs.
	 */
	public GetStreamInfoTask(QNNVRChannelInformation channel, GetStreamInfoCallback d)
	{
		mNVRInfo = channel.getNVR();
		mChannelInfo = channel;
		mChannelInfo = channel;
		callback = d;
	}
	
	/**
	 * mChannelInfo stays null, which makes doInBackground request and reset stream data for every
	 * channel.
	 */
	public GetStreamInfoTask(QNNVRInformation nvr, GetStreamInfoCallback d)
	{
		mNVRInfo = nvr;
		callback = d;
	}
	
	@Override
	protected Void doInBackground(Void... arg0) {
		String strURL = "";
		try
		{
			strURL = String.format("%s://%s:%d/cgi-bin/getmultistreaminfo.cgi", (mNVRInfo.isUsingSSL())?("https"):("http"), mNVRInfo.getNVRIPAddress(), mNVRInfo.getNVRPort());
			if(mChannelInfo != null)
				strURL += "?ch=" + mChannelInfo.getChIdx();
			Log.i("GetStreamInfoTask", strURL);
			int nResponseCode;
			  URL link = new URL(strURL);
			      
			urlConn = link.openConnection();
			  
		  urlConn.setConnectTimeout(30000);
		  urlConn.setReadTimeout(30000);
		  
		  urlConn.setRequestProperty("Authorization", 
				  AndroidUtil.getB64Auth(mNVRInfo.getUserName(), mNVRInfo.getPassword()));
	
	    	// The cast follows the scheme: http is treated as HttpURLConnection and anything else
	    	// as HttpsURLConnection; a failed cast is caught by the outer handler.
	    	if (urlConn.getURL().getProtocol().compareTo("http") == 0)
			{
	    		nResponseCode = ((HttpURLConnection)urlConn).getResponseCode();
			}
	    	else
	    	{
	    		HostnameVerifier hostnameVerifier = new HostnameVerifier() {
	 				
	 				@Override
	 				public boolean verify(String hostname, SSLSession session) {
	 					return true;
	 				}
	 			};
	 			((HttpsURLConnection)urlConn).setHostnameVerifier(hostnameVerifier);
	    		 nResponseCode = ((HttpsURLConnection)urlConn).getResponseCode();
	    	  }
	   	
	      // Any other status skips the reset and the parse, so the stream data already on the
	      // channel or NVR is left unchanged.
	      if (nResponseCode == 200) 
			{
				try {
					Log.d(TAG, strURL);
					// The reset happens before the body is read, so if reading or parsing fails
					// the channel or NVR ends up with no stream information rather than the old
					// values.
					if(mChannelInfo != null)
						mChannelInfo.resetStreamInformation();
					else
						mNVRInfo.resetAllChannelStreamInfomation();
					BufferedReader br = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
					String strLine = null;
					String result = "";
					// readLine drops line terminators, so the lines are joined with no separator
					// before parsing.
					while((strLine = br.readLine()) != null)
					{
						result += strLine;
					}
					if (!parseResult( result))
					{
						Log.d("GetStreamInfoTask", "parseStream Error");
					}
				}
		        catch(OutOfMemoryError e)
		        {
		        	// An out-of-memory error while building the response string is caught so that
		        	// the task still finishes and the callback still fires.
		        	Log.d("GetStreamInfoTask", "parseStream: Out Of Memory Error");
		               System.gc();
		        }
				catch (Exception e) {
					e.printStackTrace();
				}
			}
	      // Reached only when nothing above threw; the scheme test matches the cast used when the
	      // request was sent.
	      if( urlConn != null && urlConn.getURL() != null )
	      {
	       if (urlConn.getURL().getProtocol().compareTo("https") == 0)
	           ((HttpsURLConnection)urlConn).disconnect();
	       else
	           ((HttpURLConnection)urlConn).disconnect();
	      }
		} catch (Exception e) {
			Log.d(TAG, strURL);
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Builds a new SAX parser for each call and routes its content events to a
	 * StreamInfomationParseHandler bound to mNVRInfo; it returns true once parsing completes, and
	 * any setup or parse error is thrown to doInBackground's catch.
	 */
	public boolean parseResult( String content ) throws ParserConfigurationException, SAXException, IOException{
		/* Get a SAXParser from the SAXPArserFactory. */
        SAXParserFactory spf = SAXParserFactory.newInstance();
        SAXParser sp = spf.newSAXParser();

        /* Get the XMLReader of the SAXParser we created. */
        XMLReader xr = sp.getXMLReader();
        /* Do not resolve external entities from the response. */
        xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
        xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        /* Create a new ContentHandler and apply it to the XML-Reader*/
        StreamInfomationParseHandler streamInfomationHandler = new StreamInfomationParseHandler(mNVRInfo);
        xr.setContentHandler(streamInfomationHandler);

        /* Parse the xml-data from the response. */
        xr.parse(new InputSource(new StringReader(content)));
        /* Parsing has finished. */
       return true;
	}
	
	/**
	 * Runs on the UI thread after doInBackground; exceptions thrown by the callback are logged and
	 * not rethrown.
	 */
	@Override
    protected void onPostExecute(Void result) 
    {
    	super.onPostExecute(result);
    	try
    	{
    		if(callback != null)
    			callback.notifyGetStreamInfoFinshed(mNVRInfo);
    	}
    	catch(Exception e)
    	{
    		Log.e(TAG, "notifyGetStreamInfoFinshed failed", e);
    	}
    	
    }
	
}
