/*
 * Fetches the camera capability group from the NVR on a background thread, turns the XML reply
 * into per-channel capability key/value pairs, and then tells the callback on the UI thread.
 * doInBackground builds the URL, sends a GET with an Authorization header built from the stored
 * user name and password, joins the reply into one string and hands it to ParseResult. ParseResult
 * walks pull-parser events, and the fields currentChannel and currentKey carry state from one
 * event to the next. onPostExecute calls the delegate whether or not anything was fetched or
 * parsed.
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

public class GetNVRCapabilityTask extends AsyncTask<Void, Void, Void> {
	private String TAG = "GetNVRCapabilityTask";
	private QNNVRInformation mNVR = null;
	private QNNVRChannelInformation currentChannel = null;
	private String currentKey = "";
	private XmlPullParser parser = Xml.newPullParser();
	private GetNVRCapabilityInterface delegate=null;	
	
	public GetNVRCapabilityTask(QNNVRInformation nvr, GetNVRCapabilityInterface callback) {
		super();
		mNVR = nvr;
		delegate=callback;
	}

	@Override
	protected Void doInBackground(Void... params) {
		HttpClient hc = AndroidUtil.getNewHttpClient(mNVR.getSaveFileName(),
				mNVR.getNVRPort());
		String httphead = "http";
		if (mNVR.isUsingSSL()) {
			httphead = "https";
		}
		// The URL carries no port; the port is passed only to getNewHttpClient.
		String url = httphead + "://" + mNVR.getNVRIPAddress() + "/cgi-bin/qcapabilities.cgi?group=Camera";

		boolean valid = false;
		// The address passes if it is bracketed, as IPv6 literals are written in URLs, or if the
		// whole URL matches the pattern; otherwise no request is sent and only the callback runs.
		if ((mNVR.getNVRIPAddress().startsWith("[") && mNVR
				.getNVRIPAddress().endsWith("]"))
				|| url.matches("^((http[s]?):\\/)?\\/?([^:\\/\\s]+)((\\/\\w+)*\\/)([\\w\\-\\.]+[^#?\\s]+)(.*)?(#[\\w\\-]+)?$")) {
			valid = true;
		}
		if (valid) {
			Log.i(TAG, url);
			HttpGet httpget = new HttpGet(url);
			httpget.setHeader(
					"Authorization",
					AndroidUtil.getB64Auth(mNVR.getUserName(),
							mNVR.getPassword()));
			HttpContext context = new BasicHttpContext();
			HttpResponse response;
			try {
				response = hc.execute(httpget, context);
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					try (BufferedReader br = new BufferedReader(
							new InputStreamReader(entity.getContent()))) {
					String line;
					String result = "";
					while ((line = br.readLine()) != null) {
						// Lines are joined with no separator and empty lines are dropped, so
						// "<a>\n\n<b>" becomes "<a><b>"; text that spans lines is run together.
						if (line.length() != 0) {
							result += line;
						}
					}
					ParseResult(result);
					}
				}
			} catch (ClientProtocolException e) {
			} catch (IOException | IllegalStateException | IllegalArgumentException e) {
			} catch (Exception e) {
			}
		}

		return null;
	}

	// Each <chN> element selects channel N; its child elements are stored as capability key/value pairs.
	private void ParseResult(String content) {
		if(content==null || content.length()==0)
			return;
		String elementname = "";
		String val = "";
		int chId = 0;
		int eventType;

		try {
			if (parser == null)
				parser = Xml.newPullParser();
			parser.setInput(new StringReader(content));
			eventType = parser.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					elementname = parser.getName();
					// startsWith("ch") makes indexOf("ch") zero, so the remainder is everything
					// after the first two characters: "ch3" gives "3" and selects channel 3. A tag
					// whose remainder StrFunc.isNumeric rejects is stored as a key instead.
					if ( elementname.startsWith("ch") && StrFunc.isNumeric(elementname.substring(elementname.indexOf("ch") + 2))) {
						chId = Integer.parseInt(elementname.substring(elementname.indexOf("ch") + 2));
						currentChannel = mNVR.getChannel(chId);
						// Old capabilities are cleared when a channel opens. If getChannel returns
						// null, every value inside that element is skipped.
						if(currentChannel!=null)
							currentChannel.resetCapability();
					} else {
						currentKey = elementname;
					}
					break;
				case XmlPullParser.END_TAG:
					elementname = parser.getName();
					if ( elementname.startsWith("ch") && StrFunc.isNumeric(elementname.substring(elementname.indexOf("ch") + 2))) {
						currentChannel = null;
					}else {
						// Clearing the key on any other end tag stops text that sits between
						// sibling elements from being stored under the previous key.
						currentKey = "";
					}
					break;
				case XmlPullParser.TEXT:
					// Text is stored only while both a channel and a key are set. A nested key
					// element replaces the outer key, and closing it leaves no key for the outer
					// element's remaining text.
					if (currentChannel != null && currentKey.length() > 0) {
						val = parser.getText();
						currentChannel.setCapability(currentKey, val);
						Log.i(TAG,"CH="+ currentChannel.getChIdx()+ " Key=" + currentKey + " Value=" + val);
						
					}
					break;
				}
				eventType = parser.next();
			}

		} catch (Exception e) {
			// A parse error ends parsing, and any capabilities stored up to that point stay on the
			// channels.
			Log.d(TAG,e == null ? "" : e.getMessage());
		}
	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		try {
			if (delegate != null) {
				delegate.notifyGetNVRCapability(mNVR);
			}
		} catch (Exception e) {
		}
	}

	public interface GetNVRCapabilityInterface {
		void notifyGetNVRCapability(QNNVRInformation mNVR);
	}
}
