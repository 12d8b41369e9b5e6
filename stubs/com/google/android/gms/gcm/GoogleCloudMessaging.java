// Stand-in for Google Play services' GoogleCloudMessaging (outside code that can't be had here):
// only the members the app calls. register() makes a registration id itself the first time and
// then gives the same one, as the real service does for one install (nothing is sent anywhere);
// getMessageType() reads a push intent as the real service delivers it: action
// com.google.android.c2dm.intent.RECEIVE, the sender's data as string extras and, for anything
// but a plain message, a "message_type" extra.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private static GoogleCloudMessaging sInstance;
    private static String sRegistrationId;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleCloudMessaging();
        }
        return sInstance;
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No sender id");
        }
        synchronized (GoogleCloudMessaging.class) {
            if (sRegistrationId == null) {
                sRegistrationId = "standin-" + UUID.randomUUID().toString().replace("-", "");
            }
            return sRegistrationId;
        }
    }

    public String getMessageType(Intent intent) {
        if (intent == null || !"com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
            return null;
        }
        String type = intent.getStringExtra("message_type");
        return type == null ? MESSAGE_TYPE_MESSAGE : type;
    }
}
