/*
 * A screen for a single NVR's push setting, working in one of two modes chosen from the intent
 * extras. If the "QNNVRDataSource" file name resolves to a saved NVR, the switch stays hidden
 * while a "get_device_list" task fetches its status. The task's callback then shows the switch or
 * disables it. Otherwise a new QNNVRInformation is built from the connection extras and the switch
 * is usable at once. Leaving the screen through onBackPressed returns the status chosen.
 */
package com.ZENDAVEL.NVR.VMobile.Activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.SwitchCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.ZENDAVEL.NVR.VMobile.DataService.QNNVRDataService;
import com.ZENDAVEL.NVR.VMobile.DataService.QNNVRInformation;
import com.ZENDAVEL.NVR.VMobile.DataService.UpdatePushNotificationTask;
import com.ZENDAVEL.NVR.VMobile.R;
import com.lanmetro.base.ui.activity.base.QBU_Base;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ServerGCMSwitchPage extends QBU_Base implements UpdatePushNotificationTask.UpdatePushNotificationTaskInterface {
    /**
     * A static cached pool shared across instances, so the status query is not queued behind other
     * AsyncTasks.
     */
    private static ExecutorService FULL_TASK_EXECUTOR = Executors.newCachedThreadPool();
    protected SwitchCompat switchGCM;
    protected ProgressDialog waittingDialog;
    protected QNNVRInformation mNVRInfo;
    /** Result extra (long): the push status chosen, for an NVR not saved yet. */
    public static final String EXTRA_STATUS_GCM = "QNNVRDataSourceStatusGCM";

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bResult;
        switch (item.getItemId()) {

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
    public void onBackPressed() {
        // GCM status: 1 = disabled, 2 = enabled
        if (switchGCM.isEnabled())
            mNVRInfo.setStatusGCM(switchGCM.isChecked() ? 2L : 1L);
        // In add mode the NVR built from the extras is a copy, so the choice goes back to NewServer.
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_STATUS_GCM, mNVRInfo.getStatusGCM()));
        finish();
    }

    @Override
    protected int getIdContentLayout() {
        return R.layout.main_server_edit_gcm;
    }

    @Override
    protected boolean initControl() {
        mActionBar.setTitle(getResources().getString(R.string.Push_Service));
        switchGCM = (SwitchCompat) findViewById(R.id.switchGCM);
        // The dialog is shown before the mode is known. Cancel goes through onBackPressed, so even
        // an aborted load returns a result.
        waittingDialog = new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
        waittingDialog.setMessage(getResources().getString(R.string.Loading));
        waittingDialog.setCancelable(false);
        waittingDialog.setCanceledOnTouchOutside(false);
        waittingDialog.setButton(ProgressDialog.BUTTON_NEUTRAL, getResources().getText(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ServerGCMSwitchPage.this.onBackPressed();
            }
        });
        waittingDialog.show();
        try {
            // Edit mode: the switch stays hidden until the task's callback reports a status.
            mNVRInfo = (QNNVRInformation) QNNVRDataService.sharedInstance().getDatasourceFromFileName((String) getIntent().getSerializableExtra("QNNVRDataSource"));
            switchGCM.setVisibility(View.GONE);
        } catch (Exception e) {
            mNVRInfo = null;
        }
        if (mNVRInfo == null) {
            mNVRInfo = new QNNVRInformation();
            mNVRInfo.setNVRIPAddress((String) getIntent().getSerializableExtra("QNNVRDataSourceIPAdress"));
            // The port extra must be a numeric string; a missing or non-numeric value makes
            // Integer.valueOf throw here.
            mNVRInfo.setNVROriPort(Integer.valueOf((String) getIntent().getSerializableExtra("QNNVRDataSourcePort")));
            mNVRInfo.setUserName((String) getIntent().getSerializableExtra("QNNVRDataSourceAccount"));
            mNVRInfo.setPassword(getIntent().getStringExtra("QNNVRDataSourcePassword"));
            mNVRInfo.setUsingSSL(getIntent().getBooleanExtra("QNNVRDataSourceSSL", false));

            switchGCM.setVisibility(View.VISIBLE);
            // A new NVR needs no status query, so the loading dialog is closed right away.
            switchGCM.setEnabled(true);
            if (waittingDialog.isShowing())
                waittingDialog.dismiss();
        } else {
            UpdatePushNotificationTask getPushNotificationTask = new UpdatePushNotificationTask(mNVRInfo, "get_device_list", this);
            getPushNotificationTask.executeOnExecutor(FULL_TASK_EXECUTOR);
        }
        setActionBarDisplayHomeAsUpEnabled(true);
        return true;
    }

    @Override
    public void notifyPushNotificationTaskUpdate(QNNVRInformation pNVRInfo, UpdatePushNotificationTask pTask) {
        switchGCM.setVisibility(View.VISIBLE);
        if (waittingDialog.isShowing())
            waittingDialog.dismiss();
        // Status 0 disables the switch, which also stops onBackPressed from overwriting the
        // status.
        if (pNVRInfo.getStatusGCM() == 0L) {
            switchGCM.setEnabled(false);
            Toast.makeText(this, getString(R.string.Paire_error), Toast.LENGTH_LONG).show();
        } else {
            switchGCM.setChecked((pNVRInfo.getStatusGCM() == 2L) ? true : false);
            switchGCM.setEnabled(true);
        }
    }
}
