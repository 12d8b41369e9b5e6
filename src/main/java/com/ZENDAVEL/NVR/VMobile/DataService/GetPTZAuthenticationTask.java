/*
 * Fetches the authentication parameters for the stored user name and applies four per-channel
 * permission strings to the NVR's channels: monitor, audio, playback and PTZ. In each string,
 * character i maps to getChannel(i), with '0' meaning denied and any other character meaning
 * allowed. The whole reply is handled in doInBackground, and onPostExecute then notifies the
 * callback whether or not the request succeeded.
 */
package com.ZENDAVEL.NVR.VMobile.DataService;

import android.net.Uri;
import android.os.AsyncTask;

import com.ZENDAVEL.android.util.AndroidUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class GetPTZAuthenticationTask extends AsyncTask<Void, Void, Void> {
	private QNNVRInformation mNVRInfo = null;
	private GetPTZAuthenticationInterface mCallback;

	public GetPTZAuthenticationTask(QNNVRInformation nvr,
			GetPTZAuthenticationInterface callback) {
		super();
		mNVRInfo = nvr;
		mCallback = callback;
	}

	@Override
	protected Void doInBackground(Void... params) {

		HttpClient hc = AndroidUtil.getNewHttpClient(mNVRInfo.getSaveFileName(),
				mNVRInfo.getNVRPort());
		String httphead = "http";
		if (mNVRInfo.isUsingSSL()) {
			httphead = "https";
		}
		// The user name is URL-encoded, so characters such as '&' or spaces cannot break the query
		// string.
		String url = httphead + "://" + mNVRInfo.getNVRIPAddress()
				+ "/cgi-bin/param.cgi?action=list&group=User.Authentication&username=" + Uri.encode(mNVRInfo.getUserName());

		boolean valid = false;
		if ((mNVRInfo.getNVRIPAddress().startsWith("[") && mNVRInfo
				.getNVRIPAddress().endsWith("]"))
				|| url.matches("^((http[s]?):\\/)?\\/?([^:\\/\\s]+)((\\/\\w+)*\\/)([\\w\\-\\.]+[^#?\\s]+)(.*)?(#[\\w\\-]+)?$")) {
			valid = true;
		}
		if (valid) {
			HttpGet httpget = new HttpGet(url);
			httpget.setHeader(
					"Authorization",
					AndroidUtil.getB64Auth(mNVRInfo.getUserName(),
							mNVRInfo.getPassword()));
			HttpContext context = new BasicHttpContext();
			HttpResponse response;
			// Any exception, whether from the request or from a line without "</", silently ends
			// the whole read. Tags applied before it keep their values.
			try {
				response = hc.execute(httpget, context);
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					BufferedReader br = new BufferedReader(
							new InputStreamReader(entity.getContent()));
					try {
					String line;
					while ((line = br.readLine()) != null) {
						// "<monitor_auth>101</monitor_auth>" sets channel 0 allowed, channel 1
						// denied and channel 2 allowed.
						if (line.startsWith("<monitor_auth>")) {
							String permission = line.substring(
									"<monitor_auth>".length(), line
											.indexOf("</"));
							// A string longer than channelCount is ignored completely. A shorter
							// one updates only the first channels and leaves the others unchanged.
							if (permission.length() <= mNVRInfo
									.channelCount()) {
								for (int i = 0; i < permission.length(); i++) {
									QNNVRChannelInformation channelInformation = mNVRInfo
											.getChannel(i);

									channelInformation
											.setChannelMonitorPermission(permission
													.charAt(i) == '0' ? false
													: true);
								}
							}
						}
						// The same per-character rule applies to audio permission.
						if (line.startsWith("<audio_auth>")) {
							String permission = line.substring(
									"<audio_auth>".length(), line.indexOf("</"));
							if (permission.length() <= mNVRInfo.channelCount()) {
								for (int i = 0; i < permission.length(); i++) {
									QNNVRChannelInformation channelInformation = mNVRInfo
											.getChannel(i);

									channelInformation
											.setAudioPermission(permission
													.charAt(i) == '0' ? false
													: true);
								}
							}
						}
						// The same per-character rule applies to playback permission.
						if (line.startsWith("<playback_auth>")) {
							String permission = line.substring("<playback_auth>".length(), line.indexOf("</"));
							if (permission.length() <= mNVRInfo.channelCount()) {
								for (int i = 0; i < permission.length(); i++) {
									QNNVRChannelInformation channelInformation = mNVRInfo
											.getChannel(i);
									channelInformation
											.setChannelPlaybackPermission(permission
													.charAt(i) == '0' ? false
													: true);

								}
							}
						}

						// The same per-character rule applies to PTZ control.
						if (line.startsWith("<ptz_auth>")) {
							String permission = line.substring("<ptz_auth>".length(), line.indexOf("</"));
							if (permission.length() <= mNVRInfo
									.channelCount()) {
								for (int i = 0; i < permission.length(); i++) {
									QNNVRChannelInformation channelInformation = mNVRInfo.getChannel(i);
									channelInformation.setPTZAuthentication(permission.charAt(i) == '0' ? false
											: true);
								}
							}
						}
					}
					} finally {
						// The reader is closed even when a line throws.
						br.close();
					}
				}
			} catch (Exception e) {
			}
		}

		return null;

	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		try {
			if (mCallback != null) {
				mCallback.notifyGetPTZAuthentication(mNVRInfo);
			}
		} catch (Exception e) {
		}
	}

	public interface GetPTZAuthenticationInterface {
		void notifyGetPTZAuthentication(QNNVRInformation NVRInfo);
	}

}
