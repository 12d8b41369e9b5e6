/*
 * Reads the NVR's System parameter list over URLConnection and records the model's version code
 * and MAC address on mNVRInfo. nCode carries the outcome to the callback in onPostExecute. It
 * stays 200 on success, becomes the HTTP status on a non-200 reply, or becomes -1 if connecting
 * throws. A failure while reading the body leaves nCode at 200.
 */
package com.ZENDAVEL.NVR.VMobile.DataService;

import android.util.Log;

import com.ZENDAVEL.android.util.AndroidUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class GetNVRVersionInfo extends GetNVRBaseTask {
	private QNNVRInformation mNVRInfo = null;
	private GetNVRVersionInterface mCallback;
	int nCode = 200;

	public GetNVRVersionInfo(QNNVRInformation nvr,
			GetNVRVersionInterface callback) {
		super();
		mNVRInfo = nvr;
		mCallback = callback;
	}

	@Override
	protected Void doInBackground(Void... params) {
		String httpheadString = "http";
		if (mNVRInfo.isUsingSSL())
			httpheadString = "https";
		// Unlike the HttpClient tasks, this URL names the port explicitly.
		String strURL = httpheadString + "://" + mNVRInfo.getNVRIPAddress()
				+ ":" + mNVRInfo.getNVRPort()
				+ "/cgi-bin/param.cgi?group=System&action=list";

		URLConnection urlConn;
		try {
			URL link = new URL(strURL);
			urlConn = link.openConnection();
			// The connect timeout is ten seconds and the read timeout fifty seconds.
			urlConn.setConnectTimeout(10000);
			urlConn.setReadTimeout(50000);
			
			urlConn.setRequestProperty(
					"Authorization",
					AndroidUtil.getB64Auth(mNVRInfo.getUserName(),
							mNVRInfo.getPassword()));

			if (link.getProtocol().compareTo("http") == 0) {
				HttpURLConnection hConn = (HttpURLConnection) urlConn;
				// getResponseCode sends the request; the body is read afterwards from the same
				// connection.
				nCode = hConn.getResponseCode();
			} else {
				HostnameVerifier allHostsValid = new HostnameVerifier() {
					@Override
					public boolean verify(String hostname, SSLSession session) {
						return true;
					}
				};
				((HttpsURLConnection) urlConn)
						.setHostnameVerifier(allHostsValid);

				HttpsURLConnection hsConn = (HttpsURLConnection) urlConn;
				nCode = hsConn.getResponseCode();
			}

			// A non-200 status skips parsing, and the callback still receives that status.
			if (nCode != 200)
				return null;
		} catch (Exception e) {
			Log.e("NVR Version", "Error");
			nCode = -1;
			return null;
		}

		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(
					urlConn.getInputStream()));

			String line;
			while ((line = br.readLine()) != null) {
				// The tag must start the line, and its value runs up to the first "</":
				// "<system_version>4.1.2</system_version>" gives "4.1.2". A line with no "</"
				// throws, and that ends parsing.
				if (line.startsWith("<system_version>")) {
					String system_version = line.substring("<system_version>"
							.length(), line.indexOf("</"));
					if (system_version.length() > 0) {
						mNVRInfo.setNVRVersionCode(system_version);
						Log.e("NVR Version", system_version);
					}
				}
				if (line.startsWith("<mac_address>")) {
					String mac_address = line.substring("<mac_address>".length(), line.indexOf("</"));
					if (mac_address.length() > 0) {
						mNVRInfo.setNVRMac(mac_address);
					}
				}
			}
		} catch (Exception ex) {
			return null;
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (Exception e) {
				}
			}
			((HttpURLConnection) urlConn).disconnect();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		try {
			if (mCallback != null) {
				mCallback.notifyVerionUpdate(mNVRInfo, nCode);
			}
		} catch (Exception e) {
		}
	}

	public interface GetNVRVersionInterface {
		void notifyVerionUpdate(QNNVRInformation NVRInfo, int nCode);
	}
}
