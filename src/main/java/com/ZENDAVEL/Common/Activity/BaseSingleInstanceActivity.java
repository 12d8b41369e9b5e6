/*
 * Launches the app's real first screen through the subclass's startFirstActivity, then finishes
 * itself at once, so it never stays open as a screen.
 */
package com.ZENDAVEL.Common.Activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public abstract class BaseSingleInstanceActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.e("Tom", "startFirstActivity  BaseSingleInstanceActivity");
		startFirstActivity();
		finish();
	}

	public abstract void startFirstActivity();
}
