/*
 * Developer diagnostics screen: a toolbar switch that leaves developer mode, a switch that turns
 * log recording on or off, a button that clears the recorded log, and a button that opens a
 * support email with device details and the zipped log attached. initControl wires the buttons and
 * the logger switch, and onCreateOptionsMenu wires the developer switch. Both switches confirm
 * through dialogs, and each dialog outcome puts the switch back in line with the stored setting.
 * DoFeedback builds the email text and gets its attachment from getEmailAttachment.
 */
package com.ZENDAVEL.NVR.VMobile.Activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;

import com.ZENDAVEL.NVR.VMobile.DataService.QNNVRDataService;
import com.ZENDAVEL.NVR.VMobile.R;
import com.lanmetro.base.ui.activity.base.QBU_Base;
import com.lanmetro.debugtools.DebugLog;
import com.lanmetro.debugtools.LogReporter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DeveloperPage extends QBU_Base {
	@Override
	protected int getIdContentLayout() {
		// Layout resource for this page's content, handed to the base class through this override.
		return R.layout.developer_frame;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_developer, menu);
		MenuItem switchMenuItem = menu.findItem(R.id.switchDeveloper);
		// The menu item's action view is the switch itself. It starts checked, and its listener
		// reacts only to unchecking.
		final SwitchCompat sw = (SwitchCompat)switchMenuItem.getActionView();
		sw.setChecked(true);
		sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Only the switch-off case is handled. When the dialog callbacks call
				// setChecked(true), the listener fires again with isChecked true and does nothing.
				if(!isChecked) {
					QNNVRDataService.sharedInstance().getAppSettings();
					AlertDialog.Builder builder = new AlertDialog.Builder(DeveloperPage.this, R.style.CustomAlertDialogStyle);
					builder.setMessage(getString(R.string.warrning_close_develop_mode));
					builder.setPositiveButton(getString(R.string.Disable), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							// Disabling clears the debug flag and stops log recording together,
							// then closes the page.
							QNNVRDataService.sharedInstance().setDebugMode(false);
							LogReporter.setLogReorter(getApplicationContext(), false);
							finish();
						}
					});
					builder.setNegativeButton(getString(R.string.NoThanks), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							// Declining re-checks the switch so the toolbar matches developer
							// mode, which is still on.
							sw.setChecked(true);
						}
					});
					builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							// Dismissing the dialog without choosing is treated the same as
							// declining.
							sw.setChecked(true);
						}
					});
					builder.show();
				}
			}
		});

 		// Returning true lets the menu be shown.
 		return true;
	}

	protected Uri getEmailAttachment() {
		Uri uriAttachment = null;
       	try {
       		// Zips the recorded log. Any exception is logged and yields null, and DoFeedback then
       		// sends the mail without an attachment.
       		uriAttachment = LogReporter.zipLogger(this);
		} catch (Exception e) {
			DebugLog.log(e);
		}
		
		return uriAttachment;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bResult = false;

		// Handle item selection
		switch (item.getItemId()) {
		// The Up arrow enabled in initControl acts like Back, which finishes the page.
		case android.R.id.home:
			onBackPressed();
			bResult = true;
			break;
		default:
			bResult = super.onOptionsItemSelected(item);
			break;
		}

		return bResult;
	}

	@Override
	public void DoFeedback(Context mContext) {
		try {
			PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			Resources appR = mContext.getResources();
			CharSequence strAppName;
			// getIdentifier returns 0 when the package has no app_name string resource, so a fixed
			// fallback name is used instead.
			if (appR.getIdentifier("app_name", "string", mContext.getPackageName()) == 0) {
				strAppName = "QNAP Mobile App";
			} else {
				strAppName = appR.getText(appR.getIdentifier("app_name", "string", mContext.getPackageName()));
			}

			// Timestamp for the subject line: year-month-day plus 24-hour time in the default
			// locale.
			SimpleDateFormat formatterSubjectCurrentTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			Date curDate = new Date(System.currentTimeMillis());
			String strSubjectCurrentTime = formatterSubjectCurrentTime.format(curDate);
			Uri strLoggerFile = getEmailAttachment();
			
			String strAppVersionText = String.format("%s %s", strAppName, mContext.getResources().getString(R.string.qbu_version));
			String strIssueReportText = mContext.getResources().getString(R.string.qbu_app_issue_report);
			String strMoreMailText = mContext.getResources().getString(R.string.qbu_mail_more_text);
			String strOSText = String.format("Android %s", mContext.getResources().getString(R.string.qbu_version));
			String strDeviceText = mContext.getResources().getString(R.string.qbu_device_information);
			String strClonText = mContext.getResources().getString(R.string.qbu_colon);

			// The issue-report resource is itself a format string that takes the app name. The
			// bracketed timestamp is appended after it.
			String strSubject = String.format("%s [%s]\n", String.format(strIssueReportText, strAppName), strSubjectCurrentTime);
			String strContent = String.format("[%s %s %s]\n", strAppVersionText, strClonText, pInfo.versionName);
			// The manufacturer is added in parentheses only when it differs from the brand. For
			// example, equal brand and manufacturer give just "BRAND MODEL".
			strContent += String.format("[%s %s %s %s]\n", strDeviceText, strClonText, Build.BRAND, Build.MODEL + (Build.BRAND.compareTo(Build.MANUFACTURER) == 0 ? "" : " (" + Build.MANUFACTURER + ") "));
			strContent += String.format("[%s %s %s]\n", strOSText, strClonText, Build.VERSION.RELEASE);
			strContent += String.format("\n- %s -\n\n\n", strMoreMailText);

			Intent mailIntent = new Intent(android.content.Intent.ACTION_SEND);
			mailIntent.setType("text/plain");
			mailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "support@mail.example" });
			mailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, strSubject);
			mailIntent.putExtra(android.content.Intent.EXTRA_TEXT, strContent);
			
			// The attachment is added only when zipping succeeded. The read-grant flag lets the
			// chosen mail app open the content URI.
			if (strLoggerFile != null) {
				mailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				mailIntent.setType("text/plain");
				mailIntent.putExtra(Intent.EXTRA_STREAM, strLoggerFile);
				Log.i("Sendmail", "Log File:" + strLoggerFile.toString());
			}
			// A chooser lets the user pick the mail app. Any exception during the build is only
			// printed, so the user sees nothing when it fails.
			mContext.startActivity(Intent.createChooser(mailIntent, mContext.getResources().getString(R.string.qbu_send_mail)));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected boolean initControl() {
		setActionBarDisplayHomeAsUpEnabled(true);

		Button btn = (Button) findViewById(R.id.IDBTN_Clean);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(DeveloperPage.this, R.style.CustomAlertDialogStyle);
				builder.setMessage(getString(R.string.message_clean_logger));
				builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// The log file is cleared only after OK. The NoThanks button closes the
						// dialog and does nothing else.
						LogReporter.cleanLoggerFile(DeveloperPage.this);
					}
				});
				builder.setNegativeButton(getString(R.string.NoThanks), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
					}
				});
				builder.show();
			}
		});

		btn = (Button) findViewById(R.id.IDBTN_Send);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Sends the feedback mail using this activity as the context for resources and
				// startActivity.
				DoFeedback(DeveloperPage.this);
			}
		});

		final SwitchCompat switchLogger = (SwitchCompat) findViewById(R.id.switchLogger);
		// The switch's initial state is read from the stored logger setting.
		switchLogger.setChecked(LogReporter.isLogReorterEnabled(getApplicationContext()));
		switchLogger.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Turning logging on asks for confirmation first. Each outcome sets the switch
				// from the stored setting: Enable stores true; NoThanks stores false, so the
				// switch flips back off and the else branch runs and stores false again; cancel
				// restores whatever was stored.
				if(switchLogger.isChecked()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(DeveloperPage.this, R.style.CustomAlertDialogStyle);
					builder.setMessage(getString(R.string.Warrning_logger));
					builder.setPositiveButton(getString(R.string.Enable), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							LogReporter.setLogReorter(getApplicationContext(), true);
							switchLogger.setChecked(LogReporter.isLogReorterEnabled(DeveloperPage.this));
						}
					});
					builder.setNegativeButton(getString(R.string.NoThanks), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							LogReporter.setLogReorter(getApplicationContext(), false);
							switchLogger.setChecked(LogReporter.isLogReorterEnabled(DeveloperPage.this));
						}
					});
					builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							switchLogger.setChecked(LogReporter.isLogReorterEnabled(DeveloperPage.this));
						}
					});
					builder.show();
				} else {
					// Turning logging off takes effect immediately, with no dialog.
					LogReporter.setLogReorter(getApplicationContext(), false);
				}
			}
		});

		return true;
	}

	@Override
	public void onBackPressed() {
		finish();
	}
}
