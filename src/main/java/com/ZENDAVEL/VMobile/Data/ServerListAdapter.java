/*
 * Builds the rows of a server list from a private, sorted copy of the NVR entries held by the
 * shared QNNVRDataService. The constructor merges the saved NVRs with the NVRs that have no
 * cameras, and getCount, getItem and getView all read that copy. Later changes to the service's
 * sets therefore appear only in a new adapter. Each row shows name, address and user, a snapshot
 * or model icon, and an edit area that opens NewServer for that entry.
 */
package com.ZENDAVEL.VMobile.Data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ZENDAVEL.Common.Function.CommFunc;
import com.ZENDAVEL.NVR.VMobile.Activity.ChannelListOverview;
import com.ZENDAVEL.NVR.VMobile.Activity.NewServer;
import com.ZENDAVEL.NVR.VMobile.DataService.QNNVRDataService;
import com.ZENDAVEL.NVR.VMobile.DataService.QNNVRInformation;
import com.ZENDAVEL.NVR.VMobile.R;

import java.util.ArrayList;
import java.util.Collections;

public class ServerListAdapter extends BaseAdapter {
	protected String[] dataArray = null;	
	private Context mContext = null;
	private LayoutInflater mInflater = null;
	/**
	 * Filled once in the constructor; every position passed to getItem or getView indexes into
	 * this list.
	 */
	private ArrayList<QNNVRInformation> listNVR = new ArrayList<QNNVRInformation>();

	public ServerListAdapter(Activity context)
	{			
		this.mContext = context;
		this.mInflater = LayoutInflater.from(context);	
		
		for (QNNVRInformation nvr : QNNVRDataService.sharedInstance().getSavedNVRSet()) {
			listNVR.add(nvr);
		}
		for (QNNVRInformation nvr : QNNVRDataService.sharedInstance().getNoCameraNVRSet()) {
			listNVR.add(nvr);
		}
		// Relies on QNNVRInformation being Comparable; sorting after the merge puts entries from
		// both sets into one ordering.
		Collections.sort(listNVR);
		
	}

	@Override
	public int getCount() {
		return listNVR.size();
	}

	@Override
	public QNNVRInformation getItem(int position) {
		return listNVR.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Reuses a recycled row when one is given; the setters below overwrite each text and image
		// field, so values from the row's previous position do not remain.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.server_list_item, parent, false);
		}
		final QNNVRInformation nvr = listNVR.get(position);

		TextView serverNameView = (TextView)convertView.findViewById(R.id.IDTEXT_SERVER_NAME);
		if(serverNameView != null)
		{
			String serverName = nvr.getNVRName();
			serverNameView.setText(serverName);
			if(QNNVRDataService.sharedInstance().isDebugMode()){
			}
		}
		TextView serverContentView = (TextView)convertView.findViewById(R.id.IDTEXT_SERVER_CONTENT);
		if(serverContentView != null)
		{
			serverContentView.setText("(" + nvr.getOriNVRIPAddress() + ")");
		}

		TextView userNameView = (TextView)convertView.findViewById(R.id.IDTEXT_USER_NAME);
		if(userNameView != null) {
			userNameView.setVisibility(View.VISIBLE);
			userNameView.setText(nvr.getUserName());
		}
		
		final ImageView imageView = (ImageView)convertView.findViewById(R.id.IDIMAGE_SERVER);
		// Uses the first bitmap from datasrcSnapshot(1) as the thumbnail; when the array or its
		// first element is null, it falls back to the icon chosen by the model name.
		Bitmap[] bmpSrc = nvr.datasrcSnapshot(1);
		if( (bmpSrc != null) && (bmpSrc[0] != null ))
		{
			imageView.setImageBitmap(bmpSrc[0]);
		}
		else
		{
			imageView.setImageResource(CommFunc.GetNVRIcon(nvr.getNVRModelName()));
		}
		
		LinearLayout linearEdit = (LinearLayout) convertView.findViewById(R.id.IDLINEAR_EDIT);
		linearEdit.setVisibility(View.VISIBLE);
		linearEdit.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View v) {
				Intent intAddServer = new Intent();
				intAddServer.setClass(mContext, NewServer.class);
				// These static flags are set before startActivity so the edit screen can read them
				// when it is created; the entry is identified by its save file name under the
				// "QNNVRDataSource" extra.
				NewServer.isEditMode = true;
				ChannelListOverview.shouldCheckRestoreLiveview = true;
				intAddServer.putExtra("QNNVRDataSource", nvr.getSaveFileName()); 
				mContext.startActivity(intAddServer);
				
			}
		});
		
		return convertView;
	}
		

}
