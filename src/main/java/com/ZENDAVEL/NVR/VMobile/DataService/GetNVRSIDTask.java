/*
 * Background task that asks GetNVRBaseTask.getNVRSid for a session id, stores it on the NVR, and
 * hands it to the callback on the UI thread.
 */
package com.ZENDAVEL.NVR.VMobile.DataService;

import java.util.Map;

public class GetNVRSIDTask extends GetNVRBaseTask {
	public interface GetNVRSIDInterface {
		public void notifyGetSID(QNNVRInformation nvr, String sid);
	}

	private GetNVRSIDInterface delegate = null;

	String sid = null;

	public GetNVRSIDTask(QNNVRInformation nvr, GetNVRSIDInterface callback) {
		mNVR = nvr;
		delegate = callback;
	}

	@Override
	protected Void doInBackground(Void... arg0) {

		String authSid = GetNVRBaseTask.getNVRSid(mNVR);
		// An empty result (no authSid) leaves sid null, so no callback fires.
		if (authSid.length() == 0) {
			return null;
		}

		sid = authSid;
		mNVR.setSid(sid);

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		try {
			// Exceptions thrown by the callback are swallowed.
			if (delegate != null && sid != null)
				delegate.notifyGetSID(mNVR, sid);
		} catch (Exception e) {
		}
	}
}
