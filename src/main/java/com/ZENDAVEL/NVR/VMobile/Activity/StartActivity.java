/*
 * Start-up screen that initializes the application and then moves on to the teaching screen.
 * initVariables fetches the application object. doInitProcess registers this activity for service
 * notifications, initializes the application and, until the service-connected notification has
 * arrived, blocks on the base class's wait event, which onBroadcastNotify releases.
 * finishToInitProcess then opens WelcomeTeaching only when the application has loaded a profile.
 */
package com.ZENDAVEL.NVR.VMobile.Activity;

import android.content.Intent;
import android.util.Log;

import com.ZENDAVEL.Common.Activity.BaseStartActivity;
import com.ZENDAVEL.Common.Interface.BroadcastNotifyInterface;
import com.ZENDAVEL.NVR.VMobile.Application.MobileNVRApplication;
import com.ZENDAVEL.NVR.VMobile.R;
import com.ZENDAVEL.VMobile.Data.NVRProfile;
import com.ZENDAVEL.VMobile.Service.NVRServiceController;
import com.google.analytics.tracking.android.EasyTracker;

public class StartActivity extends BaseStartActivity implements
		BroadcastNotifyInterface {

	private MobileNVRApplication mApplication = null;

	/**
	 * Set when the service-connected notification arrives; if it is already set, doInitProcess
	 * skips the wait, so a connection reported during init does not leave it blocked.
	 */
	private boolean mbServiceConnected = false;

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	public int getActivityLayoutResId() {
		Log.e("Ray","getActivityLayoutResId");
		return R.layout.empty;
	}

	@Override
	public int getWaitDialogMessageId(final boolean bLoading) {
		return bLoading ? R.string.Loading : R.string.Saving;
	}

	@Override
	public String getWaitDialogMessageString(final boolean bLoading) {
		return null;
	}

	@Override
	public boolean doInitProcess() {
		// Returns false when initVariables did not obtain the application.
		if (mApplication == null) {
			return false;
		}

		// Registering before init means a connect notification raised during init still reaches
		// onBroadcastNotify.
		mApplication.registerServiceNotify(this);

		mApplication.init(this);

		if (!mbServiceConnected) {
			mInitBaseActivityRunnable.waitEvent();
		}

		return true;
	}

	@Override
	public boolean doDeinitProcess() {
		if (mApplication != null) {
			mApplication.unregisterServiceNotify(this);
			mApplication.deinit(this);
		}
		return true;
	}

	@Override
	public boolean finishToInitProcess() {
		final NVRProfile nvrProfile = mApplication.getNVRProfile();
		// Without a loaded profile, init is reported as failed and no screen opens.
		if (nvrProfile == null) {
			return false;
		}

		final Intent intent = new Intent();
			
			intent.setClass(this, WelcomeTeaching.class);
			startActivity(intent);
			// Finishing keeps this start-up screen off the back stack.
			this.finish();

		return true;
	}

	@Override
	public boolean initVariables() {
		mApplication = (MobileNVRApplication) getApplication();
		return mApplication != null;
	}

	@Override
	public boolean deinitVariables() {
		mApplication = null;
		return true;
	}

	@Override
	public boolean onBroadcastNotify(final int nNotifyType,
			final int nMajorCode, final int nMinorCode, final int nExtraValue1) {
		// Both service notifications are reported as handled, and disconnect needs no action here;
		// any other type returns false.
		switch (nNotifyType) {
		case NVRServiceController.ID_SERVICE_CONNECTED:
			// Service connected: release the waiting init process
			mbServiceConnected = true;
			mInitBaseActivityRunnable.notifyEvent();
			return true;
		case NVRServiceController.ID_SERVICE_DISCONNECTED:
			return true;
		}
		return false;
	}

	@Override
	public void onBackPressed() {
		finish();
	}
}
