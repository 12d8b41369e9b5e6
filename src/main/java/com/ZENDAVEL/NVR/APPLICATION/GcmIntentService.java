package com.ZENDAVEL.NVR.APPLICATION;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.ZENDAVEL.NVR.VMobile.DataService.QNNVRDataService;
import com.ZENDAVEL.NVR.VMobile.DataService.QNNVRInformation;
import com.ZENDAVEL.NVR.VMobile.R;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class GcmIntentService extends IntentService {
    public static final int NOTIFICATION_ID = 1;
    NotificationCompat.Builder builder;
	public static final String TAG = "GCM";
    
    public GcmIntentService() {
        super("GcmIntentService");
    }

    private NotificationManager mNotificationManager;
    

    @Override
    protected void onHandleIntent(Intent intent) {
    	// The whole body sits inside a catch-all, so any exception ends handling silently.
    	if (intent != null) try {
    		// A process started only to deliver this message may not have set a context yet, so
    		// the application context is set here before the data service is used.
    		if( QNNVRDataService.sharedInstance().getContext() == null)
    			QNNVRDataService.sharedInstance().setContext(this.getApplicationContext());
            Bundle extras = intent.getExtras();
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
            // The getMessageType() intent parameter must be the intent you received
            // in your BroadcastReceiver.
            String messageType = gcm.getMessageType(intent);

            // An empty extras bundle skips all work and goes straight to releasing the wake lock.
            if (!extras.isEmpty()) {
            	// The list is resynced for every message with extras, whatever its type.
            	QNNVRDataService.sharedInstance().SyncNVRList();
            	if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
            		try {
                        String msgBody = intent.getStringExtra("message");
                        String pairId = intent.getStringExtra("pair_id");
                        String URI = null;
                        // Without both fields no NVR can be matched, so the wake lock is released
                        // here and handling returns early.
                        if( msgBody == null || pairId == null ){
                        	GcmBroadcastReceiver.completeWakefulIntent(intent);
                        	return;
                        }
                        else{
                        	Set<QNNVRInformation> nvrs = QNNVRDataService.sharedInstance().getSavedNVRSet();
							Iterator<QNNVRInformation> iter = nvrs.iterator();
							QNNVRInformation nvr = null;

							// Only NVRs for which versionNewerThan("5.1") is true are checked. The
							// first one whose pair id equals the message's gets the notification,
							// and the loop then stops.
							while( iter.hasNext() ){
								nvr = iter.next();
								if( nvr.versionNewerThan("5.1") ){
									try {
										if( nvr.getPairId() != null &&
											nvr.getPairId().compareTo(pairId) == 0){
											String time = intent.getStringExtra("time");
											String channels = intent.getStringExtra("ch");
											if( channels != null ){
												URI = "vmobile://" +
												Uri.encode(nvr.getNVRMac() == null ? pairId : nvr.getNVRMac()) +
												"/LIVE?ch=" + channels + "&time=" + time;
											}
                        					// With a null URI, sendNotification posts nothing.
                        					sendNotification(nvr.getNVRName(), msgBody, URI);
                        					break;
										}
									} catch(Exception e){
										
									}
								}
							}
                        }
                    } catch (Exception e) {
                    }
            		
                }

            	Log.i(TAG, "Recived:" + extras.toString());
            }
            // Releases the wake lock that GcmBroadcastReceiver took for this intent.
            GcmBroadcastReceiver.completeWakefulIntent(intent);
        } catch (Exception e) {
        }
    }

    // Put the message into a notification and post it.
    private void sendNotification(String NVR, String msg, String customURL) {
    	// A notification is only posted when there is a link to open.
    	if( customURL != null ) {
			// The same NVR name and text give the same id, so a repeat replaces the earlier
			// notification and different texts stack. The id is also the PendingIntent request
			// code, which keeps each notification's intent apart.
			int notificationId = (NVR + msg).hashCode();

            mNotificationManager = (NotificationManager)
                    this.getSystemService(Context.NOTIFICATION_SERVICE);

			Intent notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(customURL));
			// CLEAR_TOP with SINGLE_TOP lets an existing activity on top of the task receive the
			// link instead of a new copy being stacked.
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent intent = PendingIntent.getActivity(this, notificationId, notificationIntent, 0);

			NotificationCompat.Builder mBuilder =
					new NotificationCompat.Builder(this)
							.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.gcm))
                    .setSmallIcon(R.drawable.gcm)
							.setContentTitle(NVR)
							.setContentText(msg)
							.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
							.setContentText(msg)
							.setContentIntent(intent);

			Notification notification = mBuilder.build();
			// Default sound and lights are added on top of the builder's settings, and auto-cancel
			// removes the notification when it is tapped.
			notification.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;
			notification.flags |= Notification.FLAG_AUTO_CANCEL;

			mNotificationManager.notify(notificationId, notification);
			//Send popup message
			final String strToast = NVR + " : " + msg;
			try {
				ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
				List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();

				// A toast is shown only while a process whose name starts with
				// com.ZENDAVEL.NVR.VMobile is in the foreground. It is posted to the main looper
				// because this method runs on the IntentService worker thread.
				for (int i = 0; i< procInfos.size(); i++) {
					if (procInfos.get(i).importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
							procInfos.get(i).processName.startsWith("com.ZENDAVEL.NVR.VMobile")) {
						Handler h = new Handler(Looper.getMainLooper());
						h.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getApplicationContext(), strToast, Toast.LENGTH_LONG).show();
							}
						});
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    }

}
