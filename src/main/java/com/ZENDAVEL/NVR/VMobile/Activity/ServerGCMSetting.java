/*
 * Shows a list of saved NVRs whose version is newer than 5.1 and lets the user turn push
 * notifications on or off for each one. When the screen opens, a loading dialog is shown and a
 * background task syncs the NVR list, registers for a push id and fetches push status. Its
 * completion builds GCMServerlListAdapter from the saved NVR set. Each switch tap starts an
 * UpdatePushNotificationTask on a shared thread pool. The task's callback,
 * notifyPushNotificationTaskUpdate, rebuilds the adapter and dismisses whichever loading dialog
 * the waittingDialog field currently holds.
 */
package com.ZENDAVEL.NVR.VMobile.Activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ZENDAVEL.Common.Function.CommFunc;
import com.ZENDAVEL.NVR.VMobile.DataService.QNNVRDataService;
import com.ZENDAVEL.NVR.VMobile.DataService.QNNVRInformation;
import com.ZENDAVEL.NVR.VMobile.DataService.UpdatePushNotificationTask;
import com.ZENDAVEL.NVR.VMobile.R;
import com.lanmetro.base.ui.activity.base.QBU_Base;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements the push-task callback so that every finished toggle reloads the whole list from the
 * data service.
 */
public class ServerGCMSetting extends QBU_Base implements UpdatePushNotificationTask.UpdatePushNotificationTaskInterface {

    /**
     * A static cached pool shared by all instances, so each toggle task starts at once instead of
     * waiting behind other AsyncTasks on the default serial executor.
     */
    private static ExecutorService FULL_TASK_EXECUTOR = Executors.newCachedThreadPool();
    protected ListView mNVRList;
    /**
     * Reassigned on every switch tap, so dismissing it in the callback closes the dialog that
     * belongs to the latest tap.
     */
    private ProgressDialog waittingDialog;

    @Override
    protected int getIdContentLayout() {
        return R.layout.main_gcm_server;
    }

    @Override
    protected boolean initControl() {
        mActionBar.setTitle(getResources().getString(R.string.Push_Notification));

        waittingDialog = new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
        waittingDialog.setMessage(getResources().getString(R.string.Loading));
        waittingDialog.setCancelable(false);
        waittingDialog.setCanceledOnTouchOutside(false);
        // Cancel during the initial load leaves the screen through onBackPressed, which just
        // finishes the activity.
        waittingDialog.setButton(ProgressDialog.BUTTON_NEUTRAL, getResources().getText(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ServerGCMSetting.this.onBackPressed();
            }
        });
        waittingDialog.show();

        mNVRList = (ListView) findViewById(R.id.IDLIST_SERVER);
        // Order matters: onPreExecute syncs the NVR list on the UI thread, doInBackground
        // registers and then fetches push info, and onPostExecute builds the adapter last, so the
        // rows read statuses that were already fetched.
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                QNNVRDataService.sharedInstance().registerGCMId(false);

                // Push info is requested only when registration produced a non-empty registration
                // id.
                if (!"".equals(QNNVRDataService.sharedInstance().getRegistrationId())) {
                    QNNVRDataService.sharedInstance().GetGCMInfo(false);
                }

                return null;
            }

            @Override
            protected void onPreExecute() {
                QNNVRDataService.sharedInstance().SyncNVRList();
            }

            @Override
            protected void onPostExecute(Object o) {
                // A new adapter re-reads and re-filters the saved NVR set, which picks up the
                // statuses just fetched.
                mNVRList.setAdapter(new GCMServerlListAdapter(ServerGCMSetting.this));
                if (waittingDialog.isShowing())
                    waittingDialog.dismiss();
            }
        }.execute(null, null, null);
        setActionBarDisplayHomeAsUpEnabled(true);
        return true;
    }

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
        finish();
    }

    @Override
    public void notifyPushNotificationTaskUpdate(QNNVRInformation pNVRInfo, UpdatePushNotificationTask pTask) {
        // Rebuilding the adapter, rather than calling invalidate, is what makes the rows show the
        // status the task just wrote.
        mNVRList.setAdapter(new GCMServerlListAdapter(ServerGCMSetting.this));
        if (waittingDialog.isShowing())
            waittingDialog.dismiss();
    }

    /**
     * Takes a snapshot of the qualifying NVRs when it is built; later changes to the saved set
     * appear only when a new adapter is created.
     */
    private class GCMServerlListAdapter extends BaseAdapter {
        private ArrayList<QNNVRInformation> listNVR = new ArrayList();
        private LayoutInflater mInflater = null;


        public GCMServerlListAdapter(Context pContext) {
            mInflater = LayoutInflater.from(pContext);

            // NVRs for which versionNewerThan("5.1") is false are left out of the list entirely
            // rather than shown greyed out.
            Iterator<QNNVRInformation> qnInfo = QNNVRDataService.sharedInstance().getSavedNVRSet().iterator();
            while (qnInfo.hasNext()) {
                QNNVRInformation nvrInfo = qnInfo.next();
                if (nvrInfo.versionNewerThan("5.1")) {
                    listNVR.add(nvrInfo);
                }
            }
        }

        /**
         * Only redraws the current snapshot; it does not re-read the saved NVR set.
         */
        public void invalidate() {
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return listNVR.size();
        }

        @Override
        public Serializable getItem(int position) {
            return listNVR.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            // The original text colors are captured from the freshly inflated view, so a recycled
            // row that was greyed out can get them back.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_gcm_server, parent, false);
                holder = new ViewHolder();
                holder.serverIcon = (ImageView) convertView.findViewById(R.id.imgNVR);
                holder.serverName = (TextView) convertView.findViewById(R.id.tvNVRName);
                holder.serverIP = (TextView) convertView.findViewById(R.id.tvNVRIP);
                holder.switchGCM = (SwitchCompat) convertView.findViewById(R.id.switchNVR);
                holder.btnInfo = (ImageButton) convertView.findViewById(R.id.imgbtnInfo);
                holder.nameColors = holder.serverName.getTextColors();
                holder.ipColors = holder.serverIP.getTextColors();
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final QNNVRInformation nvr = listNVR.get(position);
            if (nvr != null) {
                // GCM status: 0 = unavailable, 1 = disabled, 2 = enabled
                int nSwitchVisibility = nvr.getStatusGCM() != 0L ? View.VISIBLE : View.GONE;
                // The row's content is refreshed on every bind, because convertView may have held
                // a different NVR before.
                holder.serverIcon.setImageResource(CommFunc.GetNVRIcon(nvr.getNVRModelName()));
                holder.serverName.setText(nvr.getNVRName());
                holder.serverIP.setText(nvr.getNVRIPAddress());
                // Example: status 2 shows a checked switch, status 1 an unchecked one, and status
                // 0 hides the switch.
                holder.switchGCM.setChecked((nvr.getStatusGCM() == 2L));
                holder.switchGCM.setVisibility(nSwitchVisibility);
                // The info button appears exactly when the switch is hidden.
                holder.btnInfo.setVisibility(nSwitchVisibility == View.VISIBLE ? View.GONE : View.VISIBLE);
                // Unavailable rows are dimmed, and tapping either the row or its info button shows
                // a toast.
                if(nSwitchVisibility == View.GONE){
                    holder.serverIcon.setImageAlpha(50);
                    holder.btnInfo.setImageAlpha(200);
                    holder.serverName.setTextColor(Color.LTGRAY);
                    holder.serverIP.setTextColor(Color.LTGRAY);
                    View.OnClickListener warrningInfoListener=new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Toast.makeText(ServerGCMSetting.this,"Without login QCloud",Toast.LENGTH_LONG).show();
                        }
                    };
                    convertView.setOnClickListener(warrningInfoListener);
                    holder.btnInfo.setOnClickListener(warrningInfoListener);
                } else {
                    // This branch resets the dimming and clears the row listener, because a
                    // recycled view may still carry the warning listener from an unavailable NVR.
                    holder.serverIcon.setImageAlpha(255);
                    holder.serverName.setTextColor(holder.nameColors);
                    holder.serverIP.setTextColor(holder.ipColors);
                    convertView.setOnClickListener(null);
                    convertView.setClickable(false);
                }

                // A new listener is attached on every bind, so it captures the NVR currently at
                // this position.
                holder.switchGCM.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The task uses the "update_device_list" action and reports back to this
                        // activity.
                        final UpdatePushNotificationTask updatePushNotificationTask = new UpdatePushNotificationTask(nvr, "update_device_list", ServerGCMSetting.this);
                        waittingDialog = new ProgressDialog(ServerGCMSetting.this, ProgressDialog.THEME_HOLO_LIGHT);
                        waittingDialog.setMessage(ServerGCMSetting.this.getResources().getString(R.string.Loading));
                        waittingDialog.setCancelable(false);
                        waittingDialog.setCanceledOnTouchOutside(false);
                        waittingDialog.setButton(ProgressDialog.BUTTON_NEUTRAL, ServerGCMSetting.this.getResources().getText(android.R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel asks the task to stop and allows it to interrupt its
                                // thread. In that case the list is not rebuilt by the callback.
                                updatePushNotificationTask.cancel(true);
                            }
                        });
                        waittingDialog.show();

                        // By the time onClick runs, the switch has already toggled, so isChecked
                        // gives the new state. Checked sends 2 and unchecked sends 1.
                        updatePushNotificationTask.nEnabled = ((SwitchCompat)v).isChecked() ? 2L : 1L;
                        updatePushNotificationTask.executeOnExecutor(FULL_TASK_EXECUTOR);
                    }
                });
            }

            return convertView;
        }

    }

    /**
     * Caches a row's child views and original text colors in the view's tag, so rebinding a
     * recycled view skips findViewById.
     */
    static class ViewHolder {
        int position;
        ImageView serverIcon;
        TextView serverName;
        TextView serverIP;
        SwitchCompat switchGCM;
        ImageButton btnInfo;
        ColorStateList nameColors;
        ColorStateList ipColors;
    }
}
