package com.ZENDAVEL.NVR.VMobile.DataService;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Saves an edited NVR in the background (its old file was removed because its address or port
 * changed) and reports on the UI thread: "" when saved, else the NVR's save-file name.
 */
public class SaveNVRInformationTask extends AsyncTask<Void, Void, String> {
	public interface SaveNVRInformationTaskInterface {
		void notifySavedNVRInformation(String strNVR);
	}

	private Context mContext = null;
	private QNNVRInformation mNVR = null;
	private SaveNVRInformationTaskInterface delegate = null;

	public SaveNVRInformationTask(Context ctx, QNNVRInformation nvr, SaveNVRInformationTaskInterface callback) {
		mContext = ctx;
		mNVR = nvr;
		delegate = callback;
	}

	@Override
	protected String doInBackground(Void... params) {
		if (mNVR == null || mNVR.saveSelf()) {
			return "";
		}
		return mNVR.getSaveFileName();
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		try {
			if (delegate != null)
				delegate.notifySavedNVRInformation(result);
		} catch (Exception e) {
		}
	}
}
