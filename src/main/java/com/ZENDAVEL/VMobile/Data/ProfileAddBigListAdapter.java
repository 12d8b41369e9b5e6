package com.ZENDAVEL.VMobile.Data;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ZENDAVEL.NVR.VMobile.DataService.QNNVRDataService;
import com.ZENDAVEL.NVR.VMobile.DataService.QNNVRInformation;
import com.ZENDAVEL.NVR.VMobile.R;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Lists every saved NVR, sorted.
 */
public class ProfileAddBigListAdapter extends BaseAdapter {

	private Context mContext = null;
	private LayoutInflater mInflater = null;
	private ArrayList<QNNVRInformation> listNVR = new ArrayList<QNNVRInformation>();

	public ProfileAddBigListAdapter(Activity context, String profileName) {

		mContext = context;

		mInflater = LayoutInflater.from(context);
		initDataSource();
	}

	/**
	 * Copies the saved NVR set once, at construction. Later changes to the set do not appear until
	 * a new adapter is made. Sorting requires QNNVRInformation to be Comparable.
	 */
	private void initDataSource() {
		for (QNNVRInformation nvr : QNNVRDataService.sharedInstance().getSavedNVRSet()) {
			listNVR.add(nvr);
		}
		Collections.sort(listNVR);
	}

	@Override
	public int getCount() { return listNVR.size(); }

	/**
	 * Returns the boxed position, not the NVR.
	 */
	@Override
	public Object getItem(int position) { return position; }

	@Override
	public long getItemId(int position) { return position; }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if(convertView == null) {
			convertView = mInflater.inflate(R.layout.add_profile_list_detail, parent, false);
		}

		// for open click button
		View v = convertView.findViewById(R.id.imgOpen);
		// The tag holds the row position as a string. Because rows are recycled, the tag and
		// listener are replaced on every bind.
		if(v != null) {
			v.setTag(String.valueOf(position));
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The click only redraws the list.
					notifyDataSetChanged();
				}
			});
		}
		
		return convertView;
	}
}
