package com.ZENDAVEL.NVR.VMobile;

import android.app.IntentService;
import android.content.Intent;

import com.ZENDAVEL.NVR.VMobile.DataService.QNNVRDataService;

/**
 * Started once a new push registration id is stored: sends it to every saved NVR that supports
 * push (newer than 5.1), keeping each NVR's push choice, on its own worker thread.
 */
public class QVRService extends IntentService {

	public QVRService() {
		super("QVRService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		QNNVRDataService service = QNNVRDataService.sharedInstance();
		if (service.getContext() == null) {
			service.setContext(getApplicationContext());
			service.SyncNVRList();
		}
		service.UpdateGCMInfo(false);
	}
}
