// Stand-in for Google Analytics v2's GoogleAnalytics (outside code that can't be had here):
// only the members the app calls; it records nothing.
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics {

    private static final GoogleAnalytics sInstance = new GoogleAnalytics();

    public static GoogleAnalytics getInstance(Context context) {
        return sInstance;
    }

    public Tracker getTracker(String trackingId) {
        return new Tracker();
    }
}
