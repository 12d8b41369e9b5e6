/*
 * Builds the NVR list once in the constructor from the data service's saved set, then edits a
 * profile handed in later through setProfile. getView rebuilds each row's check boxes from
 * scratch. Every open toggle and every tick ends with notifyDataSetChanged, so counts and check
 * marks are redrawn from the profile.
 */
package com.ZENDAVEL.VMobile.Data;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ZENDAVEL.Common.Function.CommFunc;
import com.ZENDAVEL.NVR.VMobile.DataService.QNNVRChannelInformation;
import com.ZENDAVEL.NVR.VMobile.DataService.QNNVRDataService;
import com.ZENDAVEL.NVR.VMobile.DataService.QNNVRInformation;
import com.ZENDAVEL.NVR.VMobile.DataService.QNNVRProfile;
import com.ZENDAVEL.NVR.VMobile.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Lists every saved NVR, sorted. A row opened with its imgOpen button shows the NVR's channels
 * with check boxes; ticking one adds it to the profile being edited, unticking removes it.
 */
public class ProfileAddBigListAdapter extends BaseAdapter {

	private Context mContext = null;
	private LayoutInflater mInflater = null;
	private ArrayList<QNNVRInformation> listNVR = new ArrayList<QNNVRInformation>();
	private QNNVRProfile mProfile = null;
	// save-file names of the NVRs whose rows are open
	private Set<String> mOpenNVRs = new HashSet<String>();

	public ProfileAddBigListAdapter(Activity context, String profileName) {

		mContext = context;

		mInflater = LayoutInflater.from(context);
		initDataSource();
	}

	private void initDataSource() {
		for (QNNVRInformation nvr : QNNVRDataService.sharedInstance().getSavedNVRSet()) {
			listNVR.add(nvr);
		}
		// Uses QNNVRInformation's natural order, so that class's compareTo sets the row order.
		Collections.sort(listNVR);
	}

	/** The profile whose channels the check boxes show and change. */
	public void setProfile(QNNVRProfile profile) {
		mProfile = profile;
		notifyDataSetChanged();
	}

	/**
	 * Linear scan using equals that returns the first matching position, or -1. It also returns -1
	 * while no profile has been set.
	 */
	private int indexInProfile(QNNVRChannelInformation ch) {
		for (int i = 0; mProfile != null && i < mProfile.channelCount(); i++) {
			if (ch.equals(mProfile.getChannel(i)))
				return i;
		}
		return -1;
	}

	@Override
	public int getCount() { return listNVR.size(); }

	@Override
	public Object getItem(int position) { return position; }

	@Override
	public long getItemId(int position) { return position; }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if(convertView == null) {
			convertView = mInflater.inflate(R.layout.add_profile_list_detail, parent, false);
		}

		final QNNVRInformation nvr = listNVR.get(position);
		boolean isOpen = mOpenNVRs.contains(nvr.getSaveFileName());
		((ImageView) convertView.findViewById(R.id.imgNVR)).setImageResource(CommFunc.GetNVRIcon(nvr.getNVRModelName()));
		((TextView) convertView.findViewById(R.id.tvNVRName)).setText(nvr.getNVRName());
		((TextView) convertView.findViewById(R.id.tvNVRIP)).setText(nvr.getNVRIPAddress());

		// for open click button
		View v = convertView.findViewById(R.id.imgOpen);
		if(v != null) {
			((Button) v).setText(isOpen ? R.string.profile_hide_channels : R.string.profile_show_channels);
			// The position is stored as text on the button and read back at click time, so a
			// recycled row acts on the NVR it is currently showing.
			v.setTag(String.valueOf(position));
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The click opens or closes the row, then redraws the list.
					String key = listNVR.get(Integer.parseInt((String) v.getTag())).getSaveFileName();
					// Set.remove returns false when the key was absent, so this single branch
					// closes an open row or else opens it. Keying by save-file name keeps the open
					// state with the NVR rather than with a recycled view.
					if (!mOpenNVRs.remove(key))
						mOpenNVRs.add(key);
					notifyDataSetChanged();
				}
			});
		}

		// one check box per channel of an open row
		int checkedCount = 0;
		LinearLayout llChannels = (LinearLayout) convertView.findViewById(R.id.llChannels);
		// A recycled view still holds the previous row's check boxes, so they are cleared before
		// new ones are added.
		llChannels.removeAllViews();
		llChannels.setVisibility(isOpen ? View.VISIBLE : View.GONE);
		for (int i = 0; i < nvr.channelCount(); i++) {
			final QNNVRChannelInformation ch = nvr.getChannel(i);
			// Checked channels are counted even for closed rows, so the count text stays right: 3
			// of 8 channels in the profile shows "3/8".
			boolean isChecked = indexInProfile(ch) >= 0;
			if (isChecked)
				checkedCount++;
			if (!isOpen)
				continue;
			CheckBox checkBox = new CheckBox(mContext);
			checkBox.setText(ch.getChannelName());
			// The state is set before the listener is attached, so filling the row does not fire
			// onCheckedChanged and add or remove a channel.
			checkBox.setChecked(isChecked);
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
					// Before setProfile is called, a tick changes only the box and nothing is
					// stored.
					if (mProfile == null)
						return;
					if (checked)
						mProfile.addChannel(ch);
					else
						mProfile.removeChannelAtIndex(indexInProfile(ch));
					notifyDataSetChanged();
				}
			});
			llChannels.addView(checkBox);
		}
		((TextView) convertView.findViewById(R.id.tvChannelCount)).setText(checkedCount + "/" + nvr.channelCount());

		return convertView;
	}
}
