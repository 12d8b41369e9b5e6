// Stand-in for Google Analytics v2's Tracker (outside code that can't be had here): the app only
// holds one, so it has no members and records nothing.
package com.google.analytics.tracking.android;

public class Tracker {
}
