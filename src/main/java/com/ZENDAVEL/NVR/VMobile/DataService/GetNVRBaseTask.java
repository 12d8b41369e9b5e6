/*
 * Session-id helpers for an NVR's authLogin and authLogout CGIs, plus a base AsyncTask that holds
 * an NVR. getNVRSid logs in with the user name and Base64 password and stores the returned authSid
 * on the NVR. keepNVRSid checks the stored sid and calls getNVRSid when there is none or the
 * server does not confirm it. LogoutNVRSid ends the session and clears the sid on HTTP 200. All
 * three read their XML replies through ParseResult, which flattens the document into a tag-to-text
 * map. They block on network I/O, so they belong off the UI thread.
 */
package com.ZENDAVEL.NVR.VMobile.DataService;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.xmlpull.v1.XmlPullParser;

public class GetNVRBaseTask extends AsyncTask<Void, Void, Void> {
	// Interface part
	public interface GetNVRInfoInterface {

		void notifyUpdate(QNNVRInformation info);

	}

	protected QNNVRInformation mNVR = null;

	/**
	 * Leaves mNVR null.
	 */
	public GetNVRBaseTask() {

	}

	public GetNVRBaseTask(QNNVRInformation ptzaction) {
		mNVR = ptzaction;
	}

	// Static function
	public static String getNVRSid(QNNVRInformation nvr) {
		
		if (nvr==null)
			return "";
		
		Map<String, String> mapResult = new HashMap<String, String>();
		String strURL = "";
		try {
			// The old sid is cleared first, so a failed login leaves it empty and the method
			// returns "".
			if(nvr.getSid().length() > 0){
				nvr.setSid("");
			}
			// The password is Base64-encoded with URL_SAFE and NO_WRAP, then URI-encoded, and sent
			// with the user name as query parameters.
			strURL = String.format("%s://%s:%d/cgi-bin/authLogin.cgi?serviceKey=1&user=%s&pwd=%s",
					nvr.isUsingSSL() ? "https" : "http", nvr.getNVRIPAddress(),
					nvr.getNVRPort(), Uri.encode(nvr.getUserName()),
					Uri.encode(Base64.encodeToString(nvr.getPassword().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP)));

			URL link = null;
			link = new URL(strURL);
			URLConnection urlConn = link.openConnection();
			int nCode = 0;
			// Connect timeout is 10 s and read timeout 50 s. Exceeding either throws, which the
			// outer catch logs.
			urlConn.setConnectTimeout(10000); // 10 sec.
			urlConn.setReadTimeout(50000);
			if (link.getProtocol().compareTo("http") == 0) {

				nCode = ((HttpURLConnection) urlConn).getResponseCode();
			} else {
				HostnameVerifier allHostsValid = new HostnameVerifier() {
					public boolean verify(String hostname, SSLSession session) {
						return true;
					}
				};

				((HttpsURLConnection) urlConn)
						.setHostnameVerifier(allHostsValid);
				nCode = ((HttpsURLConnection) urlConn).getResponseCode();
			}
			// Only an HTTP 200 reply body is read; any other status leaves the map empty and the
			// sid cleared.
			if (nCode == HttpURLConnection.HTTP_OK) {

				try {
					BufferedReader br = new BufferedReader(
							new InputStreamReader(urlConn.getInputStream()));
					String result = "";
					for (String aline = br.readLine(); (aline != null); aline = br
							.readLine()) {
						result += aline;
					}
					br.close();

					mapResult = ParseResult(result);
					// The sid is stored only if authSid is present and non-empty.
					if (mapResult.containsKey("authSid")) {
						if (mapResult.get("authSid").length() > 0) {
							nvr.setSid(mapResult.get("authSid"));
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}

			}
		} catch (Exception ex) {

			Log.e("Exception", "authLogin request failed");
		}

		// If authSid is absent but other tags were parsed, the server's authMessageRet is logged
		// instead.
		if (mapResult.containsKey("authSid")) {
			Log.d("SID", "NVR:" + nvr.getNVRName() + " SID received");
		} else if (mapResult.size() > 0) {

			Log.d("SID", "NVR:" + nvr.getNVRName() + " authMessageRet:"
					+ mapResult.get("authMessageRet"));
		}

		// Returns the sid now stored on the NVR, "" when login did not succeed.
		return nvr.getSid();
	}

	public static void keepNVRSid(QNNVRInformation nvr) {
		Map<String, String> mapResult = new HashMap<String, String>();
		boolean bKeepaLive = false;
		boolean bReNewSid = false;
		
		if (nvr==null)
			return;
		
		// With no stored sid, this is a fresh login.
		if (nvr.getSid().length() == 0) {
			// no sid yet
			getNVRSid(nvr);
		} else {
			try {

				String strURL = String.format(
						"%s://%s:%d/cgi-bin/authLogin.cgi?sid=%s",
						nvr.isUsingSSL() ? "https" : "http",
						nvr.getNVRIPAddress(), nvr.getNVRPort(), nvr.getSid());

				URL link = null;
				link = new URL(strURL);
				URLConnection urlConn = link.openConnection();
				int nCode = 0;
				urlConn.setConnectTimeout(10000); // 10 sec.
				urlConn.setReadTimeout(50000);
				if (link.getProtocol().compareTo("http") == 0) {

					nCode = ((HttpURLConnection) urlConn).getResponseCode();
				} else {
					HostnameVerifier allHostsValid = new HostnameVerifier() {
						public boolean verify(String hostname, SSLSession session) {
							return true;
						}
					};

					((HttpsURLConnection) urlConn)
							.setHostnameVerifier(allHostsValid);
					nCode = ((HttpsURLConnection) urlConn).getResponseCode();
				}
				if (nCode == HttpURLConnection.HTTP_OK) {
					BufferedReader br = null;

					br = new BufferedReader(new InputStreamReader(
							urlConn.getInputStream()));
					String result = "";
					for (String aline = br.readLine(); (aline != null); aline = br
							.readLine()) {
						result += aline;
					}
					br.close();
					mapResult = ParseResult(result);
					// authPassed equal to "1" keeps the sid. A missing or other value marks it for
					// renewal.
					if (mapResult.containsKey("authPassed") && mapResult.get("authPassed").compareTo("1") == 0) {
						bKeepaLive = true;
						Log.d("SID", "Keep NVR:" + nvr.getNVRName()
								+ " SID valid");
					} else {
						bReNewSid = true;
					}
				}
			} catch (Exception ex) {

			}

			// After a non-200 reply or an exception, neither flag is set: the failure is logged
			// but no new login is attempted.
			if (!bKeepaLive) {
				Log.e("SID", "Keep NVR :" + nvr.getNVRName() + " Failed!");
				if (bReNewSid) {
					getNVRSid(nvr);
				}
			}

		}
	}

	public static void LogoutNVRSid(QNNVRInformation nvr) {
		// Returns at once with nothing to log out. The sid is cleared only when the server replies
		// 200; otherwise it stays stored.
		if (nvr==null || nvr.getSid().length() == 0) 
			return;

		try {
			String strURL = String.format(
					"%s://%s:%d/cgi-bin/authLogout.cgi?logout=1&sid=%s",
					nvr.isUsingSSL() ? "https" : "http",
					nvr.getNVRIPAddress(), nvr.getNVRPort(),
					Uri.encode(nvr.getSid()));

			URL link = null;
			link = new URL(strURL);
			URLConnection urlConn = link.openConnection();
			int nCode = 0;
			urlConn.setConnectTimeout(10000); // 10 sec.
			urlConn.setReadTimeout(50000);
			if (link.getProtocol().compareTo("http") == 0) {
				nCode = ((HttpURLConnection) urlConn).getResponseCode();
			} else {
				HostnameVerifier allHostsValid = new HostnameVerifier() {
					public boolean verify(String hostname, SSLSession session) {
						return true;
					}
				};

				((HttpsURLConnection) urlConn).setHostnameVerifier(allHostsValid);
				nCode = ((HttpsURLConnection) urlConn).getResponseCode();
			}
			if (nCode == HttpURLConnection.HTTP_OK) {

				Log.d("SID", "Logout NVR:" + nvr.getNVRName());
				nvr.setSid("");
			}
			((HttpURLConnection) urlConn).disconnect();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Each text event is stored under the innermost open tag's name, and later values overwrite
	 * earlier ones. Text after a closing tag goes under "". Example:
	 * "<r><authSid>ab</authSid></r>" gives {"authSid":"ab"}.
	 */
	static protected Map<String, String> ParseResult(String content) {
		Map<String, String> mapResult = new HashMap<String, String>();
		String currentKey = "";
		if (content == null || content.length() == 0)
			return mapResult;
		try {

			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(content));
			for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser
					.next()) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					String tagName = parser.getName();
					currentKey = tagName;

					break;
				case XmlPullParser.END_TAG:
					currentKey = "";

					break;
				case XmlPullParser.TEXT:
					mapResult.put(currentKey, parser.getText());
					break;
				}
			}
		} catch (Exception ex) {
			// On a parse error, the entries collected so far are returned.
			ex.printStackTrace();
		}
		return mapResult;
	}

	/**
	 * Does no work and returns at once.
	 */
	@Override
	protected Void doInBackground(Void... params) {

		return null;
	}
}
