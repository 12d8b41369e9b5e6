/*
 * Screen for editing the channel list of a temporary profile. The profile is loaded from the id in
 * the "datasourceTemp" intent extra, and each channel is shown as a row with its server name,
 * channel name, preview image, delete button and drag handle. The inner adapter keeps no data of
 * its own and reads mEditProfile directly, so every delete or drag changes the profile first and
 * then calls invalidate to redraw. Row delete buttons route through onClick to onDeleteBtnClicked,
 * and drags arrive in drop(). Back saves the temporary profile and closes the screen.
 */
package com.ZENDAVEL.NVR.VMobile.Activity;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ZENDAVEL.Common.View.ListViewDragDrop;
import com.ZENDAVEL.NVR.VMobile.DataService.GetChannelNameTask;
import com.ZENDAVEL.NVR.VMobile.DataService.QNNVRChannelInformation;
import com.ZENDAVEL.NVR.VMobile.DataService.QNNVRDataService;
import com.ZENDAVEL.NVR.VMobile.DataService.QNNVRInformation;
import com.ZENDAVEL.NVR.VMobile.DataService.QNNVRProfile;
import com.ZENDAVEL.NVR.VMobile.R;

public class EditChannelList extends BaseActivity implements
        AdapterView.OnItemClickListener,
        ListViewDragDrop.DropListener, GetChannelNameTask.ChannelNameInterface {
    public static final String TAG = "EditChannelList";
    /**
     * Dialog id for the reset confirmation built in onCreateDialog.
     */
    private static final int DIALOG_RESET_CHANNEL_LIST = 0;

    private ListViewDragDrop mChannelListView = null;
    private ChannelListAdapter mChannelListAdapter = null;
    private QNNVRProfile mEditProfile = null;

    @Override
    public void onClick(View v) {
        // Only delete buttons reach this method, because resetConvertView sets this activity as
        // their click listener.
        switch (v.getId()) {
            case R.id.IDIMAGEBTN_DELETE:
                onDeleteBtnClicked(v);
                break;
        }
    }

    /**
     * Tapping a row does nothing. Rows are changed only through their delete buttons and by
     * dragging.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_edit_channellist, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected AppCompatDialog onCreateDialog(int id) {
        AppCompatDialog dialog = null;
        switch (id) {
            // Reset confirmation. Its Reset button calls resetChannelList, which only redraws the
            // list from the current profile.
            case DIALOG_RESET_CHANNEL_LIST:
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomAlertDialogStyle);
                dialog = builder
                        .setMessage(R.string.Reset_Channel_List)
                        .setPositiveButton(R.string.Reset,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog,
                                            int whichButton) {
                                        resetChannelList();
                                    }
                                })
                        .setNegativeButton(R.string.Cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog,
                                            int whichButton) {
                                    }
                                }).create();
                break;
        }

        return dialog;
    }

    @Override
    protected boolean init() {
        boolean bResult = false;
        // The profile must be loaded before the adapter is attached, since getCount reads
        // mEditProfile. The title is set, and true returned, only when the list setup succeeds.
        if (super.init()) {
            String strProfileID = getIntent().getStringExtra("datasourceTemp");
            mEditProfile = QNNVRProfile.LoadTempProfile(strProfileID);
            addContentView(R.layout.list_view_drag_drop, 0, 0);
            if (initChannelList()) {
                mActionBar.setTitle(mEditProfile.getProfileName());
                bResult = true;
            }
        }

        return bResult;
    }

    @Override
    protected void deinit() {
        // Detaches the adapter before dropping the references, so the list stops calling back into
        // it.
        if (mChannelListView != null) {
            mChannelListView.setAdapter(null);
        }
        mChannelListView = null;
        mChannelListAdapter = null;
    }

    private boolean initChannelList() {
        mChannelListAdapter = new ChannelListAdapter(this);
        if (mChannelListAdapter == null) {
            return false;
        }

        mChannelListView = (ListViewDragDrop) findViewById(R.id.IDLIST_INFO);
        if (mChannelListView == null) {
            return false;
        }

        // The drag handle id and the drop listener let the list report reorders to drop(from, to).
        mChannelListView.setOnItemClickListener(this);
        mChannelListView.setDragViewId(R.id.IDIMAGE_DRAG_DROP);
        mChannelListView.setDropListener(this);
        mChannelListView.setAdapter(mChannelListAdapter);

        return true;
    }

    private int findIndexFromChannelIndexInfoList(
            QNNVRChannelInformation nvrChannelIndexInfo) {
        // Linear search using equals(). It returns -1 when the channel is not found or the profile
        // has no channels.
        int iResult = -1;

        QNNVRChannelInformation tmpNVRChannelInfo = null;
        int cameraCount = mEditProfile.channelCount();
        for (int index = 0; index < cameraCount; index++) {
            tmpNVRChannelInfo = mEditProfile.getChannel(index);
            if (tmpNVRChannelInfo != null
                    && tmpNVRChannelInfo.equals(nvrChannelIndexInfo)) {
                iResult = index;
                break;
            }
        }

        return iResult;
    }

    private void queryNextChannelBitmap(boolean removeHead) {
        mChannelListAdapter.invalidate();
    }

    private void resetChannelList() {
        mChannelListAdapter.invalidate();
    }

    @Override
    public void onBackPressed() {
        // The temporary profile is saved before the data service is notified and its current
        // profile is cleared.
        mEditProfile.SaveTempFile();
        QNNVRDataService.sharedInstance().datasourceChanged(false);
        QNNVRDataService.sharedInstance().setCurrentProfile(null);
        Log.d(TAG, "Saved Channel Count : " + mEditProfile.channelCount());
        finish();
    }

    private void onDeleteBtnClicked(View v) {
        // The row's tag holds its channel object, set in resetConvertView. The index is looked up
        // again because positions shift after deletes and drags.
        QNNVRChannelInformation nvrChannelIndexInfo = (QNNVRChannelInformation) v.getTag();
        if (nvrChannelIndexInfo != null) {
            int iIndex = findIndexFromChannelIndexInfoList(nvrChannelIndexInfo);
            if (iIndex != -1) {
                // The last remaining channel can't be deleted from this screen; a toast is shown
                // instead.
                if (mEditProfile.channelCount() == 1) {
                    Toast.makeText(this,
                            getResources().getString(R.string.NoChannelWarning),
                            Toast.LENGTH_SHORT).show();
                } else {
                    mEditProfile.removeChannelAtIndex(iIndex);

                    boolean queryNext = false;
                    // Re-attaching the adapter and notifying it makes the list rebuild its rows
                    // from the changed profile.
                    mChannelListView.setAdapter(mChannelListAdapter);
                    mChannelListAdapter.invalidate();
                    if (queryNext) {
                        // query bitmap for missing channel.
                        queryNextChannelBitmap(false);
                    }
                }
            }
        }
    }

    @Override
    public void drop(int from, int to) {
        int channelCount = mEditProfile.channelCount();
        // Ignores no-op drops and any out-of-range index. With 4 channels, from 0 to 3 removes
        // index 0, leaving 3 channels, then inserts at 3, which puts it at the end. From 3 to 0
        // moves the last channel to the front and shifts the others down by one.
        if ((channelCount >= 0) && (from != to) && (from >= 0)
                && (from < channelCount) && (to >= 0) && (to < channelCount)) {
            final QNNVRChannelInformation nvrChannelIndexInfo = mEditProfile.getChannel(from);
            if (nvrChannelIndexInfo != null) {
                mEditProfile.removeChannelAtIndex(from);
                mEditProfile.insertChannel(to, nvrChannelIndexInfo);
                mChannelListView.setAdapter(mChannelListAdapter);
                mChannelListAdapter.invalidate();
            }
        }
    }

    /**
     * Adapter with no data of its own: count and row contents come from mEditProfile, so
     * invalidate must follow every change to the profile.
     */
    private class ChannelListAdapter extends BaseAdapter {
        private LayoutInflater mInflater = null;

        public ChannelListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        public void invalidate() {
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mEditProfile.channelCount();
        }

        @Override
        public Object getItem(int position) {
            // Items and ids are simply the row positions.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, and resetConvertView refills them for the new position.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.channel_info, parent,
                        false);
            }
            resetConvertView(position, convertView);
            return convertView;
        }

        private void resetConvertView(int position, View convertView) {
            if (convertView != null) {

                int channelCount = mEditProfile.channelCount();
                // With no channels nothing is bound.
                if (channelCount > 0) {
                    QNNVRChannelInformation nvrChannelIndexInfo = mEditProfile.getChannel(position);

                    View v = convertView.findViewById(R.id.IDIMAGEBTN_DELETE);
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    v = convertView.findViewById(R.id.IDIMAGE_DRAG_DROP);
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }

                    TextView tv = (TextView) convertView
                            .findViewById(R.id.IDTEXT_SERVER_NAME);
                    if (tv != null) {
                        // The server name comes from the channel's owning NVR. It is empty when
                        // the channel is null.
                        tv.setText(nvrChannelIndexInfo != null ? nvrChannelIndexInfo.getNVR().getNVRName() : "");
                    }

                    tv = (TextView) convertView
                            .findViewById(R.id.IDTEXT_CHANNEL_NAME);
                    if (tv != null) {
                        String channelname = nvrChannelIndexInfo != null ? nvrChannelIndexInfo.getChannelName() : "";
                        tv.setText(channelname);
                    }

                    v = convertView.findViewById(R.id.IDIMAGEBTN_DELETE);
                    if (v != null) {
                        v.setOnClickListener(EditChannelList.this);
                        // The tag gives onDeleteBtnClicked the channel shown in this row.
                        v.setTag(nvrChannelIndexInfo);
                    }

                    ImageView imageView = (ImageView) convertView
                            .findViewById(R.id.IDIMAGE_CHANNEL);
                    if (imageView != null && nvrChannelIndexInfo != null) {
                        // Image priority: a channel that is not settable gets the not-set icon;
                        // otherwise an unsupported one gets the fault icon; otherwise its preview
                        // bitmap is shown, or the default icon when it has none.
                        if (!nvrChannelIndexInfo.isSettingable()) {
                            imageView
                                    .setImageResource(R.drawable.not_set_channel);
                        } else if (!nvrChannelIndexInfo.isSupported()) {
                            imageView
                                    .setImageResource(R.drawable.fault_channel);
                        } else {
                            Bitmap bitmap = nvrChannelIndexInfo
                                    .getPreview(true);
                            if (bitmap != null) {
                                imageView.setImageBitmap(bitmap);
                            } else {
                                imageView
                                        .setImageResource(R.drawable.default_channel);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void updateChannelName(QNNVRInformation nvr) {
    }
}
