package com.ZENDAVEL.NVR.APPLICATION;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives a push (com.google.android.c2dm.intent.RECEIVE) and hands it, with a wake lock held,
 * to GcmIntentService, which releases the lock with completeWakefulIntent.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ComponentName comp = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
		startWakefulService(context, intent.setComponent(comp));
		if (isOrderedBroadcast())
			setResultCode(Activity.RESULT_OK);
	}
}
