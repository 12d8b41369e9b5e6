/*
 * Fetches extended per-channel status as XML from qstatusex.cgi?group=Channel, writes it into the
 * NVR's channel objects, then notifies the delegate on the UI thread. doInBackground joins all
 * response lines and passes them to ParseResult. ParseResult walks the XML with a pull parser and
 * two pieces of state: currentChannel, set by a chN start tag, and currentKey, set by any other
 * start tag. Text is stored as a status entry only while both are set. onPostExecute calls the
 * delegate whether or not the request succeeded.
 */
package com.ZENDAVEL.NVR.VMobile.DataService;

import android.os.AsyncTask;
import android.util.Log;
import android.util.Xml;

import com.ZENDAVEL.Common.Function.StrFunc;
import com.ZENDAVEL.android.util.AndroidUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.xmlpull.v1.XmlPullParser;

public class GetChannelStatusEXTask extends AsyncTask<String, Void, Void> {
	private static final String TAG = "GetChannelStatusEXTask";
	private QNNVRInformation mNVR = null;
	private ChannelStatusExInterface delegate = null;
	/**
	 * Created in the constructor and reused; ParseResult creates it again if it is null.
	 */
	private XmlPullParser parser = null;
	/**
	 * Channel element currently open, or null outside one or when getChannel found no channel for
	 * the index.
	 */
	private QNNVRChannelInformation currentChannel = null;
	/**
	 * Name of the innermost non-channel tag currently open; empty after any such tag closes.
	 */
	private String currentKey = "";

	public interface ChannelStatusExInterface {
		void NotifyNVRChannelStatusEx(QNNVRInformation nvr);
	}

	public GetChannelStatusEXTask(QNNVRInformation nvr, ChannelStatusExInterface cs) {
		mNVR = nvr;
		delegate = cs;
		parser = Xml.newPullParser();
	}

	@Override
	protected Void doInBackground(String... params) {
		HttpClient hc = AndroidUtil.getNewHttpClient(mNVR.getSaveFileName(), mNVR.getNVRPort());
		String httphead = mNVR.isUsingSSL() ? "https":"http";
		String addr = mNVR.getNVRIPAddress();
		String url = httphead + "://" + addr + "/cgi-bin/qstatusex.cgi?group=Channel";

		// The same address/URL gate used by the other status tasks: if it fails, ParseResult is
		// not called and only the delegate runs.
		if ((addr.startsWith("[") && addr.endsWith("]")) || url.matches("^((http[s]?):\\/)?\\/?([^:\\/\\s]+)((\\/\\w+)*\\/)([\\w\\-\\.]+[^#?\\s]+)(.*)?(#[\\w\\-]+)?$")){
			HttpGet httpget = new HttpGet(url);
			httpget.setHeader("Authorization", AndroidUtil.getB64Auth(mNVR.getUserName() , mNVR.getPassword()));
			HttpContext context = new BasicHttpContext();
			HttpResponse response;
			try {
				response = hc.execute(httpget, context);  
				HttpEntity entity = response.getEntity(); 
				if (entity != null){
					BufferedReader br = new BufferedReader(new InputStreamReader( entity.getContent() ) );
					String result = "";
					for (String aline = br.readLine(); (aline != null); aline = br.readLine()){
						// readLine drops line terminators, so lines are joined with no separator
						// between them.
						result += aline;
					}
					br.close();
					ParseResult(result);
					return null;
				}
			} catch (ClientProtocolException ex) {
				Log.d(TAG, "GetChannelStatusEX failed", ex);
			} catch (IOException ex) {
				Log.d(TAG, "GetChannelStatusEX failed", ex);
			}catch(IllegalStateException ex) {
				Log.d(TAG, "GetChannelStatusEX failed", ex);
			}catch(IllegalArgumentException ex) {
				Log.d(TAG, "GetChannelStatusEX failed", ex);
			}catch(Exception ex) {
				Log.d(TAG, "GetChannelStatusEX failed", ex);
			}
		}
		return null;
	}

	private void ParseResult(String content) {
		if (content==null || content.length() == 0) return;
		try{
			if (parser == null) 
				parser = Xml.newPullParser();

			parser.setInput(new StringReader ( content ));
			for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()){
				switch (eventType){
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					String tagName = parser.getName();
					// A tag counts as a channel when it starts with "ch" and StrFunc.isNumeric
					// accepts the rest. For example, "ch3" selects getChannel(3).
					if (tagName.startsWith("ch") && StrFunc.isNumeric(tagName.substring(tagName.indexOf("ch")+2))){
						int chIdx = Integer.parseInt(tagName.substring(tagName.indexOf("ch")+2));
						currentChannel = mNVR.getChannel(chIdx);
						if (currentChannel != null){
							// Clearing the old extended status first means keys missing from this
							// reply do not keep stale values.
							currentChannel.resetStatusEx();
						}
					}else{
						currentKey = tagName;
					}
					break;
				case XmlPullParser.END_TAG:
					tagName = parser.getName();
					if (tagName.startsWith("ch") && StrFunc.isNumeric(tagName.substring(tagName.indexOf("ch")+2))){
						// Closing a non-channel tag clears the key, so text after it, such as
						// whitespace between elements, is not stored under the previous key.
						currentChannel = null;
					}else{
						currentKey = "";
					}
					break;
				case XmlPullParser.TEXT:
					// Text inside a key tag that is not within a known channel is dropped.
					if (currentChannel != null && currentKey.length() > 0){
						currentChannel.setStatusEx(currentKey, parser.getText());
					}
					break;
				}
			}
		}catch(Exception ex){
			// Any parse error ends the walk; values already set on channels stay as they are.
			Log.d(TAG, ex==null ? "" : ex.getMessage());
		}
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		try{
			// Runs on the UI thread after doInBackground, even after a failed request. Exceptions
			// thrown by the delegate are swallowed.
			if (delegate != null)
				delegate.NotifyNVRChannelStatusEx(mNVR);
		}catch(Exception e){
			
		}
	}
}
