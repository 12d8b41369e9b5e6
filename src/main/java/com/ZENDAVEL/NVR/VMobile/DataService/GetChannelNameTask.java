/*
 * Fetches the server name and channel names from the NVR's getparam.cgi in the background, then
 * writes them into the shared QNNVRInformation when the task completes. Reply lines have the form
 * key=value. Every line after the server_name line is taken, in order, as a channel name and
 * applied by index through getChannel(i), after which the delegate is notified.
 */
package com.ZENDAVEL.NVR.VMobile.DataService;

import android.os.AsyncTask;

import com.ZENDAVEL.android.util.AndroidUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class GetChannelNameTask extends AsyncTask<String, Void, Void> {
	private QNNVRInformation mNVRInfo = null;
	private ChannelNameInterface delegate = null;
	private ArrayList<String> names = new ArrayList<String>();
	/**
	 * Starts as the stored name, so a failed fetch writes the existing name back.
	 */
	private String serverName = "";

	public GetChannelNameTask(QNNVRInformation info,
			ChannelNameInterface callback) {
		mNVRInfo = info;
		delegate = callback;
		serverName = info.getNVRName();
	}

	@Override
	protected Void doInBackground(String... arg0) {
		HttpClient hc = AndroidUtil.getNewHttpClient(mNVRInfo.getSaveFileName(),
				mNVRInfo.getNVRPort());
		String httphead = mNVRInfo.isUsingSSL() ? "https" : "http";
		String addr = mNVRInfo.getNVRIPAddress();
		// The URL carries no port; getNVRPort is passed only to getNewHttpClient.
		String url = httphead + "://" + addr
				+ "/cgi-bin/getparam.cgi?server_name=&channel_names=";
		// A bracketed IPv6 address skips the pattern check. Any other URL that does not match the
		// pattern fetches nothing, which leaves names empty.
		if ((addr.startsWith("[") && addr.endsWith("]"))
				|| url.matches("^((http[s]?):\\/)?\\/?([^:\\/\\s]+)((\\/\\w+)*\\/)([\\w\\-\\.]+[^#?\\s]+)(.*)?(#[\\w\\-]+)?$")) {
			HttpGet httpget = new HttpGet(url);
			httpget.setHeader(
					"Authorization",
					AndroidUtil.getB64Auth(mNVRInfo.getUserName(),
							mNVRInfo.getPassword()));
			HttpContext context = new BasicHttpContext();
			try {
				HttpResponse response = hc.execute(httpget, context);
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					BufferedReader br = new BufferedReader(
							new InputStreamReader(entity.getContent()));
					String line = "";
					boolean isBegan = false;
					try {
					while ((line = br.readLine()) != null) {
						if (line.startsWith("server_name")) {
							isBegan = true;
							serverName = line.substring(line.indexOf("=") + 1);
						} else {
							if (isBegan) {
								String name = "";
								// With no '=', indexOf gives -1, so any non-empty line becomes the
								// name in full. A line such as "a=" fails the length check and
								// yields an empty name.
								if (line.length() >= line.indexOf("=") + 2) {
									name = line.substring(line.indexOf("=") + 1);
								}
								// Empty names are still added, so list positions stay aligned with
								// channel indices.
								names.add(name);
							}
						}
					}
					} finally {
						br.close();
					}
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		try {
			// Runs even without a delegate; channel names are applied only when a delegate is set.
			mNVRInfo.setNVRName(serverName);
			if (delegate != null) {
				for (int i = 0; i < names.size(); i++) {
					QNNVRChannelInformation channelInformation = mNVRInfo
							.getChannel(i);
					// A name with no matching channel (null) is skipped.
					if (channelInformation != null) {
						channelInformation.setChannelName(names.get(i));
					}
				}
				delegate.updateChannelName(mNVRInfo);
			}
		} catch (Exception e) {
		}
	}

	public interface ChannelNameInterface {

		public void updateChannelName(QNNVRInformation info);

	}
}
