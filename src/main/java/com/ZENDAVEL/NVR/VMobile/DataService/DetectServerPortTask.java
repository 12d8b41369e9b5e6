/*
 * Probes several candidate URLs for one NVR in parallel and reports the first one that is usable.
 * prepareNVRLoginMethod, or AddDetectURL directly, registers one unstarted thread per URL in
 * mMapThread. doInBackground starts the threads and polls until a winner is stored in
 * urlSuccessConnect, until every thread has removed its entry, or until the task is cancelled.
 * Each probe ends in the synchronized ResponseCode. For authLogin.cgi URLs it reads the NVREnabled
 * flag and checks the stored credentials through checkLogin before it accepts the URL. A
 * certificate error is recorded as a handshake failure instead, and onPostExecute passes whichever
 * result was reached to the delegate.
 */
package com.ZENDAVEL.NVR.VMobile.DataService;

import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.util.Xml;

import com.lanmetro.util.HttpRequestSSLUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

import org.xmlpull.v1.XmlPullParser;

public class DetectServerPortTask extends GetNVRBaseTask {

	/**
	 * When this is null, checkLogin is skipped, so no authLogin.cgi URL can be accepted.
	 */
	private QNNVRInformation mNVR = null;
	/**
	 * The first accepted URL; once it is set, later responses are ignored. The polling loop reads
	 * it without taking a lock.
	 */
	private URL urlSuccessConnect;
	private DetectServerPortInterface delegate;
	/**
	 * Pending probe threads keyed by URL, guarded by the map's own monitor. Each entry is removed
	 * when its probe reports, so the map's size is the number of probes still outstanding.
	 */
	private Map<URL, Thread> mMapThread;
	/**
	 * Set when the accepted URL came from a certificate failure; it selects
	 * notifySSLHandshakeFailure in onPostExecute.
	 */
	private boolean mSSLHandshakeFailure = false;
	private boolean mUseProityLogin = false;
	/**
	 * NVREnabled flag from the winning authLogin.cgi reply; it stays true when the winner is any
	 * other URL.
	 */
	private boolean mNVREnabled = true;

	public DetectServerPortTask(DetectServerPortInterface callback) {
		super();
		this.urlSuccessConnect = null;
		delegate = callback;
		mMapThread = new HashMap<URL, Thread>();
	}

	public boolean isUseProityLogin() {
		return mUseProityLogin;
	}

	public void setLoginNVR(QNNVRInformation nvr) {
		mNVR = nvr;
	}

	/**
	 * Synchronized on the task, so only one probe at a time can set urlSuccessConnect. With code
	 * 200, a non-authLogin URL is accepted outright, while an authLogin URL is accepted only if
	 * checkLogin succeeds. Code -2 means a certificate failure and is accepted as a handshake
	 * failure. Every call, accepted or not, removes link from mMapThread, which is what lets the
	 * count in doInBackground reach zero.
	 */
	private synchronized void ResponseCode(URL link, int code,
			URLConnection urlConn) {
		if (code == 200 && urlSuccessConnect == null && !isCancelled()) {
			boolean bCheckPasswordSuccess = false;
			boolean bNVREnabled = true;
			try {
				if (urlConn != null
						&& urlConn.getURL().getFile()
								.endsWith("authLogin.cgi")) {
					// This first reply body is read only to find NVREnabled; the credential check
					// makes a separate request.
					BufferedReader br = new BufferedReader(
							new InputStreamReader(urlConn.getInputStream()));
					String result = "";
					String line = "";
					while ((line = br.readLine()) != null) {
						result += line;
					}
					br.close();
					// isNVR returns true when the flag is absent or the XML cannot be parsed.
					bNVREnabled = this.isNVR(result);
				}
				if (mNVR != null
						&& urlConn.getURL().getFile()
								.endsWith("authLogin.cgi")) {
					bCheckPasswordSuccess = this.checkLogin(link);

				}
				if (urlConn.getURL().getFile().endsWith("authLogin.cgi")
						&& bCheckPasswordSuccess) {
					urlSuccessConnect = link;
					mNVREnabled = bNVREnabled;
				} else if (!urlConn.getURL().getFile()
						.endsWith("authLogin.cgi")) {
					urlSuccessConnect = link;
				}
			} catch (Exception e) {
				// An exception leaves urlSuccessConnect unchanged, but the thread entry is still
				// removed below.
				e.printStackTrace();
			}

		} else if (code == -2 && urlSuccessConnect == null && !isCancelled()) {
			urlSuccessConnect = link;
			mSSLHandshakeFailure = true;
		}
		synchronized (mMapThread) {
			if (mMapThread.containsKey(link)) {
				mMapThread.remove(link);
			}
		}
	}

	/**
	 * Wraps a probe of link in an unstarted thread. A URL that is already in the map is ignored,
	 * and threads run only when doInBackground starts them, so every URL must be added before the
	 * task executes.
	 */
	public void AddDetectURL(final URL link) {
		Runnable DetectRunnable = new Runnable() {
			@Override
			public void run() {
				// -1 means no response; ResponseCode accepts nothing for it and only removes the
				// entry.
				int nCode = -1;
				URLConnection urlConn = null;
				try {
					urlConn = link.openConnection();
					// every request is given 20 sec timeout.
					urlConn.setConnectTimeout(20 * 1000);
					// every request wait for 40 sec.
					urlConn.setReadTimeout(40 * 1000);
					if (link.getProtocol().compareTo("http") == 0) {
						nCode = ((HttpURLConnection) urlConn)
								.getResponseCode();
					} else {
						// Create all-trusting host name verifier
						HostnameVerifier allHostsValid = new HostnameVerifier() {
							public boolean verify(String hostname,
									SSLSession session) {
								return true;
							}
						};
						Log.e("Link", link.toString());
						// Set the all-trusting host verifier
						((HttpsURLConnection) urlConn)
								.setHostnameVerifier(allHostsValid);

						nCode = ((HttpsURLConnection) urlConn).getResponseCode();
					}
					// On a 404 from authLogin.cgi, a fixed image path on the same host and port is
					// tried instead. If the image returns 200, ResponseCode sees urlConn's file
					// ending in mult-usr.jpg and accepts the original link without a credential
					// check.
					if (nCode == 404
							&& link.getFile().endsWith("authLogin.cgi")) {
						String strURL = link
								.toString()
								.replace("/cgi-bin/authLogin.cgi",
										"/v3_menu/images/mult-usr.jpg");
						URL url = new URL(strURL);
						urlConn = url.openConnection();
						// every request is given 10 sec timeout.
						urlConn.setConnectTimeout(10 * 1000);
						// every request wait for 50 sec.
						urlConn.setReadTimeout(50 * 1000);
						if (url.getProtocol().compareTo("http") == 0) {
							nCode = ((HttpURLConnection) urlConn)
									.getResponseCode();
						} else {
							// Create all-trusting host name verifier
							HostnameVerifier allHostsValid = new HostnameVerifier() {
								public boolean verify(String hostname,
										SSLSession session) {
									return true;
								}
							};
							// Set the all-trusting host verifier
							((HttpsURLConnection) urlConn)
									.setHostnameVerifier(allHostsValid);

							nCode = ((HttpsURLConnection) urlConn)
									.getResponseCode();
						}
					}
				} catch (Exception e) {
					// Only a cause whose message contains "CertificateException:" counts as a
					// handshake failure. It reports code -2 and returns early, so the generic
					// report below is not sent a second time.
					if ((e != null) && (e.getCause() != null)
							&& (e.getCause().getMessage() != null)
							&& e.getCause().getMessage()
									.contains("CertificateException:")) {
						// Uses the same monitor as ResponseCode, so this block cannot interleave
						// with another probe's result.
						synchronized (DetectServerPortTask.this) {
							if (urlSuccessConnect == null) {
								mSSLHandshakeFailure = true;
							}
							if (!isCancelled()) {
								ResponseCode(link, -2, urlConn);
							}
						}
						return ;
					}
					// Other failures report -1 so that the map entry is still removed.
					nCode = -1;
					urlConn = null;
				}
				if (!isCancelled()) {
					ResponseCode(link, nCode, urlConn);
				}
			}
		};
		synchronized (mMapThread) {
			if (!mMapThread.containsKey(link)) {
				Thread thread = new Thread(DetectRunnable);
				mMapThread.put(link, thread);
			}
		}
	}

	/**
	 * Sets up SSL when the NVR uses it, then queues the candidate URLs. With bUseProityLogin and a
	 * non-null proity URL, only that URL is probed. Otherwise authLogin.cgi is queued on the
	 * current address and port, on the original address and port, and on each non-empty
	 * login-method host paired with every login port. For example, 2 non-empty hosts and 3 ports
	 * queue 6 URLs in addition to the first 2.
	 */
	public void prepareNVRLoginMethod(QNNVRInformation nvr, boolean bUseProityLogin) {
		try {
			this.setLoginNVR(nvr);
			// install the NVR trust manager for https connections
			if (nvr.isUsingSSL()) {
				SSLContext sc = SSLContext.getInstance("SSL");
				HttpRequestSSLUtil tm = new HttpRequestSSLUtil(QNNVRDataService.sharedInstance().getContext(),
						nvr.getSaveFileName(), nvr.isSSLcertificate()) ;
				sc.init(null, new TrustManager[]{tm}, new SecureRandom());
			    // Replaces the process-wide default socket factory, so every later
			    // HttpsURLConnection is affected, not just this task's.
			    HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
			    Log.i("prepareNVRLoginMethod", "isSSLcertificate:" + nvr.isSSLcertificate());
			}
		} catch (Exception e) {
			// An SSL setup failure is only logged; URL queuing below still runs.
			e.printStackTrace();
		}

		try {
			if (bUseProityLogin && nvr.getProityLoginURL() != null) {
				mUseProityLogin = true;
				AddDetectURL(nvr.getProityLoginURL());
			} else {
				String strURLMethod = "";
				strURLMethod = String.format("%s://%s:%d/cgi-bin/authLogin.cgi",
						nvr.isUsingSSL() ? "https" : "http", nvr.getNVRIPAddress(),
						nvr.getNVRPort());
				mUseProityLogin = false;
				AddDetectURL(new URL(strURLMethod));
				strURLMethod = String.format("%s://%s:%d/cgi-bin/authLogin.cgi",
						nvr.isUsingSSL() ? "https" : "http", nvr.getOriNVRIPAddress(),
						nvr.getNVROriPort());
				AddDetectURL(new URL(strURLMethod));
				for (int i = 0; i < QNNVRInformation.strLoginMethods.length; i++) {
					String strLoginMethod = nvr
							.getLoginMethod(QNNVRInformation.strLoginMethods[i]);
					if (strLoginMethod != null && strLoginMethod.length() > 0) {
						for (int j = 0; j < QNNVRInformation.strLoginPorts.length; j++) {
							String strLoginPort = nvr
									.getLoginMethod(QNNVRInformation.strLoginPorts[j]);
							strURLMethod = String
									.format("%s://%s:%d/cgi-bin/authLogin.cgi",
											nvr.isUsingSSL() ? "https" : "http",
											strLoginMethod,
											Integer.parseInt(strLoginPort));
							AddDetectURL(new URL(strURLMethod));
						}
					}
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts every queued thread while holding the map lock, then polls once per millisecond. The
	 * count is taken before any thread starts, so an empty map returns at once. Interruptions and
	 * other exceptions end the wait silently.
	 */
	@Override
	protected Void doInBackground(Void... arg0) {
		try {
			int nThreadCount;
			synchronized (mMapThread) {
				nThreadCount = mMapThread.size();
				Iterator<Map.Entry<URL, Thread>> it = mMapThread.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<URL, Thread> pair = it.next();
					Thread thread = pair.getValue();
					if (thread != null) {
						thread.start();
					}
				}
			}
			while (nThreadCount != 0 && urlSuccessConnect == null
					&& !isCancelled()) {
				synchronized (mMapThread) {
					nThreadCount = mMapThread.size();
				}
				Thread.sleep(1);
			}
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Requests authLogin.cgi again on link's protocol, host and port, with the user name and the
	 * password. The password is Base64-encoded (URL-safe, without line wrapping) and then
	 * URI-encoded. The check succeeds on a non-empty authSid or on need_2sv equal to "1", so an
	 * account waiting for two-step verification still counts as valid. Non-200 replies and errors
	 * return false.
	 */
	protected boolean checkLogin(URL link) {
		String strURL = "";
		boolean results = false;
		Map<String, String> mapResult = new HashMap<String, String>();
		if (mNVR == null) {
			return results;
		} 
		try {
			strURL = String.format("%s://%s:%d/cgi-bin/authLogin.cgi?serviceKey=1&user=%s&pwd=%s",
					link.getProtocol(), link.getHost(), link.getPort(),
					Uri.encode(mNVR.getUserName()),
					Uri.encode(Base64.encodeToString(mNVR.getPassword()
							.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP)));
			URL linkAuth = new URL(strURL);
			URLConnection urlConn = linkAuth.openConnection();
			// every request is given 10 sec timeout.
			urlConn.setConnectTimeout(10 * 1000);
			// every request wait for 50 sec.
			urlConn.setReadTimeout(50 * 1000);
			if (linkAuth.getProtocol().compareTo("http") == 0) {
				int nCode = ((HttpURLConnection) urlConn).getResponseCode();
				if (nCode == 200) {
					try {
						BufferedReader br = new BufferedReader(
								new InputStreamReader(urlConn.getInputStream()));
						String result = "";
						String line = "";

						while ((line = br.readLine()) != null) {
							result += line;
						}
						br.close();
						mapResult = this.ParseResult(result);
						if (mapResult.containsKey("authSid")
								&& mapResult.get("authSid").length() > 0) {
							results = true;
						} else if (mapResult.containsKey("need_2sv")
								&& mapResult.get("need_2sv").compareTo("1") == 0) {
							results = true;
						} 
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				// Create all-trusting host name verifier
				HostnameVerifier allHostsValid = new HostnameVerifier() {
					public boolean verify(String hostname, SSLSession session) {
						return true;
					}
				};
				// Set the all-trusting host verifier
				((HttpsURLConnection) urlConn).setHostnameVerifier(allHostsValid);

				int nCode = ((HttpsURLConnection) urlConn).getResponseCode();
				if (nCode == 200) {
					try {
						BufferedReader br = new BufferedReader(
								new InputStreamReader(urlConn.getInputStream()));
						String result = "";
						String line = "";

						while ((line = br.readLine()) != null) {
							result += line;
						}
						br.close();
						mapResult = this.ParseResult(result);
						if (mapResult.containsKey("authSid")
								&& mapResult.get("authSid").length() > 0) {
							results = true;
						} else if (mapResult.containsKey("need_2sv")
								&& mapResult.get("need_2sv").compareTo("1") == 0) {
							results = true;
						} 
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}
		} catch (Exception e) {
			Log.e("Exception", String.valueOf(link));
		}
		return results;
	}

	@Override
	protected void onPostExecute(Void result) {
		// A cancelled task, or one with no delegate, notifies no one. Otherwise exactly one
		// callback runs, and notifyConnectionPort receives null when no probe succeeded.
		super.onPostExecute(result);
		try {
			if (delegate != null && !isCancelled()) {
				if (mSSLHandshakeFailure) {
					delegate.notifySSLHandshakeFailure(urlSuccessConnect);
				} else {
					delegate.notifyConnectionPort(urlSuccessConnect, mNVREnabled, this);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// check NVR
	private boolean isNVR(String content) {
		// Pull-parses the reply and returns the last NVREnabled text as a boolean: "1" gives true,
		// and anything else gives false. A missing element or malformed XML leaves the default
		// true.
		boolean NVREnabled = true;
		try {
			int eventType = -1;
			String currentKey = "";
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(content));
			eventType = parser.getEventType();
			// while has not reached the end of document
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.END_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					String tagName = parser.getName();
					currentKey = tagName;
					break;
				case XmlPullParser.END_TAG:
					// Cleared at each end tag, so whitespace text after a closing tag is not taken
					// as the flag's value.
					currentKey = "";
					break;
				case XmlPullParser.TEXT:
					if (currentKey.equals("NVREnabled")) {
						if (parser.getText().compareTo("1") == 0) {
							NVREnabled = true;
						} else {
							NVREnabled = false;
						}
						Log.e("NVREnabled", "Value : " + NVREnabled);
					} 
					break;
				}
				// jump to the next event
				eventType = parser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return NVREnabled;
	}
	
	/**
	 * Sends the same request as checkLogin but returns the authSid value. It returns an empty
	 * string when mNVR is null, on a non-200 reply, when authSid is missing or empty, or on any
	 * error; need_2sv is not considered here.
	 */
	public String getSid(URL link) {
		String strURL = "";
		String sid = "";
		Map<String, String> mapResult = new HashMap<String, String>();
		if (mNVR == null) {
			return sid;
		} 
		try {
			strURL = String.format("%s://%s:%d/cgi-bin/authLogin.cgi?serviceKey=1&user=%s&pwd=%s",
					link.getProtocol(), link.getHost(), link.getPort(),
					Uri.encode(mNVR.getUserName()),
					Uri.encode(Base64.encodeToString(mNVR.getPassword()
							.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP)));
			URL linkAuth = new URL(strURL);
			URLConnection urlConn = linkAuth.openConnection();
			// every request is given 10 sec timeout.
			urlConn.setConnectTimeout(10 * 1000);
			// every request wait for 50 sec.
			urlConn.setReadTimeout(50 * 1000);
			if (linkAuth.getProtocol().compareTo("http") == 0) {
				int nCode = ((HttpURLConnection) urlConn).getResponseCode();
				if (nCode == 200) {
					try {
						BufferedReader br = new BufferedReader(
								new InputStreamReader(urlConn.getInputStream()));
						String result = "";
						String line = "";

						while ((line = br.readLine()) != null) {
							result += line;
						}
						br.close();
						mapResult = this.ParseResult(result);
						if (mapResult.containsKey("authSid")
								&& mapResult.get("authSid").length() > 0) {
							sid = mapResult.get("authSid");
						} 
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				// Create all-trusting host name verifier
				HostnameVerifier allHostsValid = new HostnameVerifier() {
					public boolean verify(String hostname, SSLSession session) {
						return true;
					}
				};
				// Set the all-trusting host verifier
				((HttpsURLConnection) urlConn).setHostnameVerifier(allHostsValid);

				int nCode = ((HttpsURLConnection) urlConn).getResponseCode();
				if (nCode == 200) {
					try {
						BufferedReader br = new BufferedReader(
								new InputStreamReader(urlConn.getInputStream()));
						String result = "";
						String line = "";

						while ((line = br.readLine()) != null) {
							result += line;
						}
						br.close();
						mapResult = this.ParseResult(result);
						if (mapResult.containsKey("authSid")
								&& mapResult.get("authSid").length() > 0) {
							sid = mapResult.get("authSid");
						} 
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}
		} catch (Exception e) {
			Log.e("Exception", String.valueOf(link));
		}
		return sid;
	}
	
	/**
	 * onPostExecute calls one of these two methods, depending on mSSLHandshakeFailure.
	 */
	public interface DetectServerPortInterface {
		void notifyConnectionPort(URL urlConnect, boolean bNVREnabled, DetectServerPortTask task);

		void notifySSLHandshakeFailure(URL urlConnect);
	}

}
