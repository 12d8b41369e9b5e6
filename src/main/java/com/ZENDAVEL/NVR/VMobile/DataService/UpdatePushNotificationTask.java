package com.ZENDAVEL.NVR.VMobile.DataService;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Xml;

import com.ZENDAVEL.android.util.AndroidUtil;

import org.xmlpull.v1.XmlPullParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;

/**
 * Pairs this device with an NVR for push notifications, or reads the pairing back:
 * GET /cgi-bin/notify_device.cgi?cmd=&lt;cmd&gt;&amp;device_id=&lt;pair id&gt;&amp;reg_id=&lt;registration id&gt;[&amp;enable=0|1],
 * answered by &lt;QDocRoot&gt;&lt;device_id&gt;..&lt;/device_id&gt;&lt;enable&gt;0|1&lt;/enable&gt;&lt;/QDocRoot&gt;.
 * The pair id names this device for this one NVR (the device's identify id and the NVR's save-file
 * name), so it outlives a new registration id and tells the NVRs' pushes apart. The answer sets
 * the NVR's pair id and push status (0 unknown or failed, 1 disabled, 2 enabled). The callback
 * always runs on the UI thread, also when nothing could be sent.
 */
public class UpdatePushNotificationTask extends AsyncTask<Void, Void, Void> {

	public interface UpdatePushNotificationTaskInterface {
		void notifyPushNotificationTaskUpdate(QNNVRInformation nvr, UpdatePushNotificationTask task);
	}

	static final String TAG = "UpdatePushNotification";

	private QNNVRInformation mNVRInfo = null;
	private String mCmd = "";
	private UpdatePushNotificationTaskInterface mCallback = null;
	/** The choice to send: 1 disable, 2 enable; 0 sends the NVR's own status (unknown enables). */
	public long nEnabled = 0L;

	public UpdatePushNotificationTask(QNNVRInformation nvr, String cmd,
			UpdatePushNotificationTaskInterface callback) {
		mNVRInfo = nvr;
		mCmd = cmd;
		mCallback = callback;
	}

	public String getCmd() {
		return mCmd;
	}

	@Override
	protected Void doInBackground(Void... params) {
		if ("get_device_list".equals(mCmd)) {
			get_device_list(mNVRInfo);
		} else {
			long enabled = (nEnabled != 0L) ? nEnabled
					: (mNVRInfo.getStatusGCM() == QNNVRInformation.statusGCM_DISABLED ? 1L : 2L);
			sendCommand(mNVRInfo, mCmd, enabled);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		notifyCallback();
	}

	@Override
	protected void onCancelled() {
		notifyCallback();
	}

	private void notifyCallback() {
		try {
			if (mCallback != null) {
				mCallback.notifyPushNotificationTaskUpdate(mNVRInfo, this);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Reads the NVR's push status for this device. Synchronous. */
	public static boolean get_device_list(QNNVRInformation nvr) {
		return sendCommand(nvr, "get_device_list", 0L);
	}

	/** Sends the registration id again with the NVR's current status. Synchronous. */
	public static boolean update_device_list(QNNVRInformation nvr) {
		return sendCommand(nvr, "update_device_list",
				nvr.getStatusGCM() == QNNVRInformation.statusGCM_DISABLED ? 1L : 2L);
	}

	/**
	 * One request; enabled is 1 (disable) or 2 (enable), 0 sends no choice. Without a
	 * registration id, or when the NVR gives no usable answer, the status becomes 0.
	 */
	static boolean sendCommand(QNNVRInformation nvr, String cmd, long enabled) {
		if (nvr == null) {
			return false;
		}
		QNNVRDataService service = QNNVRDataService.sharedInstance();
		String regId = service.getRegistrationId();
		if (regId.isEmpty()) {
			service.registerGCMId(false);
			regId = service.getRegistrationId();
		}
		if (regId.isEmpty()) {
			nvr.setStatusGCM(QNNVRInformation.statusGCM_UNKNOWN);
			return false;
		}

		String reply = null;
		HttpURLConnection urlConn = null;
		try {
			String strURL = (nvr.isUsingSSL() ? "https" : "http") + "://" + nvr.getNVRIPAddress() + ":"
					+ nvr.getNVRPort() + "/cgi-bin/notify_device.cgi?cmd=" + Uri.encode(cmd)
					+ "&device_id=" + Uri.encode(pairIdOf(nvr)) + "&reg_id=" + Uri.encode(regId);
			if (enabled != 0L) {
				strURL += "&enable=" + (enabled == 2L ? "1" : "0");
			}
			urlConn = AndroidUtil.getHttpURLConnection(nvr.getSaveFileName(), strURL);
			urlConn.setRequestProperty("Authorization",
					AndroidUtil.getB64Auth(nvr.getUserName(), nvr.getPassword()));
			if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				StringBuilder sb = new StringBuilder();
				BufferedReader br = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
				String line;
				while ((line = br.readLine()) != null) {
					sb.append(line);
				}
				br.close();
				reply = sb.toString();
			}
		} catch (Exception e) {
			Log.e(TAG, cmd + " failed: " + e.getMessage());
		} finally {
			if (urlConn != null) {
				urlConn.disconnect();
			}
		}
		return applyReply(nvr, reply);
	}

	/** The id under which the NVR keeps this device. */
	static String pairIdOf(QNNVRInformation nvr) {
		String identifyId = QNNVRDataService.sharedInstance().getPropertyIdentifyId();
		return (identifyId == null ? "" : identifyId) + "_" + nvr.getSaveFileName();
	}

	/** Takes the pair id and the status from the NVR's answer; a missing or bad answer gives 0. */
	static boolean applyReply(QNNVRInformation nvr, String reply) {
		String deviceId = null;
		String enable = null;
		if (reply != null) {
			try {
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(new StringReader(reply));
				String tag = null;
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
					if (event == XmlPullParser.START_TAG) {
						tag = parser.getName();
					} else if (event == XmlPullParser.END_TAG) {
						tag = null;
					} else if (event == XmlPullParser.TEXT && tag != null) {
						if (tag.equals("device_id")) {
							deviceId = parser.getText().trim();
						} else if (tag.equals("enable")) {
							enable = parser.getText().trim();
						}
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "Bad answer: " + reply);
				enable = null;
			}
		}
		if ("1".equals(enable) || "0".equals(enable)) {
			nvr.setStatusGCM("1".equals(enable) ? QNNVRInformation.statusGCM_ENABLED
					: QNNVRInformation.statusGCM_DISABLED);
			// setPairId saves the NVR, so an NVR still being added gets its pair id once it is saved
			if (deviceId != null && deviceId.length() > 0
					&& QNNVRDataService.sharedInstance().getSavedNVRSet().contains(nvr)) {
				nvr.setPairId(deviceId);
			}
			return true;
		}
		nvr.setStatusGCM(QNNVRInformation.statusGCM_UNKNOWN);
		return false;
	}
}
