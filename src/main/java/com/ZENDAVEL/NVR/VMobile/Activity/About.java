package com.ZENDAVEL.NVR.VMobile.Activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.FragmentManager;

import com.ZENDAVEL.NVR.VMobile.Fragment.AboutFragment;
import com.ZENDAVEL.NVR.VMobile.R;
import com.lanmetro.base.ui.activity.base.QBU_Base;
import com.lanmetro.debugtools.DebugLog;
import com.lanmetro.debugtools.LogReporter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Hosts AboutFragment. Back first closes the fragment's web page, then the tutorial opened from
 * it, then the screen.
 */
public class About extends QBU_Base {
	private AboutFragment mAboutFragment = null;

	@Override
	protected int getIdContentLayout() {
		return R.layout.about_frame;
	}

	@Override
	protected boolean initControl() {
		mAboutFragment = new AboutFragment();
		getSupportFragmentManager().beginTransaction().replace(R.id.about_container, mAboutFragment).commit();
		return true;
	}

	@Override
	public void onBackPressed() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		if (fragmentManager.getBackStackEntryCount() > 0) {
			fragmentManager.popBackStack();
			setActionBarDisplayHomeAsUpEnabled(false);
		} else if (mAboutFragment == null || !mAboutFragment.processBackPressed()) {
			finish();
		}
	}

	@Override
	public void DoFeedback(Context context) {
		DoFeedback((Activity) context);
	}

	/**
	 * Starts a mail chooser with a support mail: app, version, device and Android version in the
	 * text, and the zipped log attached when there is one.
	 */
	public static void DoFeedback(Activity activity) {
		try {
			PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			String strAppName = activity.getString(R.string.app_name);
			String strColon = activity.getString(R.string.qbu_colon);
			String strVersion = activity.getString(R.string.qbu_version);
			String strTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());

			String strSubject = String.format("%s [%s]\n", activity.getString(R.string.qbu_app_issue_report, strAppName), strTime);
			String strContent = String.format("[%s %s %s %s]\n", strAppName, strVersion, strColon, pInfo.versionName);
			strContent += String.format("[%s %s %s %s]\n", activity.getString(R.string.qbu_device_information), strColon, Build.BRAND, Build.MODEL);
			strContent += String.format("[Android %s %s %s]\n", strVersion, strColon, Build.VERSION.RELEASE);
			strContent += String.format("\n- %s -\n\n\n", activity.getString(R.string.qbu_mail_more_text));

			Intent mailIntent = new Intent(Intent.ACTION_SEND);
			mailIntent.setType("text/plain");
			mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@mail.example" });
			mailIntent.putExtra(Intent.EXTRA_SUBJECT, strSubject);
			mailIntent.putExtra(Intent.EXTRA_TEXT, strContent);
			try {
				Uri uriLogger = LogReporter.zipLogger(activity);
				mailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				mailIntent.putExtra(Intent.EXTRA_STREAM, uriLogger);
			} catch (Exception e) {
				DebugLog.log(e);
			}
			activity.startActivity(Intent.createChooser(mailIntent, activity.getString(R.string.qbu_send_mail)));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
