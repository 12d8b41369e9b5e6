// Stand-in for Google Analytics v2's EasyTracker (outside code that can't be had here):
// only the members the app calls; it records nothing.
package com.google.analytics.tracking.android;

import android.app.Activity;

public class EasyTracker {

    private static final EasyTracker sInstance = new EasyTracker();

    public static EasyTracker getInstance() {
        return sInstance;
    }

    public void activityStart(Activity activity) {
    }

    public void activityStop(Activity activity) {
    }
}
