/*
 * Feeds a list of NVR channel entries, each a server plus a channel index, into rows built from
 * the channel_info layout. getView reuses or inflates a row and hands it to resetConvertView,
 * which rewrites every field in the row. That method shows the delete and drag handles, writes the
 * server name and a numbered channel name, tags the delete button with the entry, and picks a
 * thumbnail. The thumbnail comes from the channel info that the service controller returns, and
 * the default drawable is used when no bitmap is available.
 */
package com.ZENDAVEL.VMobile.Data;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ZENDAVEL.NVR.VMobile.Application.MobileNVRApplication;
import com.ZENDAVEL.NVR.VMobile.R;
import com.ZENDAVEL.VMobile.Service.NVRServiceController;

import java.util.ArrayList;

public class ProfileAddChannelListAdapter extends BaseAdapter 
{
	private LayoutInflater	mInflater = null;

	/**
	 * Held by reference. The caller changes this same list and then calls invalidate.
	 */
	private ArrayList<NVRChannelIndexInfo> mNVRChannelIndexInfoList=null;
	protected MobileNVRApplication mApplication = null;
	protected NVRProfile mNVRProfile = null;
	protected NVRServiceController mNVRServiceCtrl = null;	
	protected Context context;
	public ProfileAddChannelListAdapter( Context context, ArrayList<NVRChannelIndexInfo> lst, MobileNVRApplication app) {
		mInflater = LayoutInflater.from(context);
		mNVRChannelIndexInfoList = lst;
		mApplication = app;
		
		this.context = context;
		// The profile and the service controller are fetched once here, so the application must
		// already hold them.
		mNVRProfile = mApplication.getNVRProfile();
		mNVRServiceCtrl = mApplication.getNVRServiceController();
	}
	
	public void invalidate()
	{
		notifyDataSetChanged();
	}

	public int getCount() {
		// A null list counts as empty, so the list view shows no rows.
		return mNVRChannelIndexInfoList == null ? 0 : mNVRChannelIndexInfoList.size();
	}

	/**
	 * Returns the position, not the entry. A caller that needs the entry must index the list
	 * itself.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return (long) position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is not cleared here because resetConvertView overwrites its text, tag and
		// image.
		if (convertView==null)
			convertView = mInflater.inflate(R.layout.channel_info, null);

		resetConvertView(position, convertView);
		return convertView;
	}
	
	private void resetConvertView(int position, View convertView) 
	{
		if (convertView==null || mNVRChannelIndexInfoList==null)
			return;
		
		int nSize=0, nChannelIndex=0;
		nSize = mNVRChannelIndexInfoList.size();
		if (nSize==0)
			return;
		
		// The position must lie inside the list, because get throws otherwise.
		NVRChannelIndexInfo nvrChannelIndexInfo = mNVRChannelIndexInfoList.get(position);
		if ( nvrChannelIndexInfo ==null)
			return; 
		NVRInfo nvrInfo = nvrChannelIndexInfo.getNVRInfo();
		if ( nvrInfo ==null)
			return;
		nChannelIndex = nvrChannelIndexInfo.getChannelIndex();

		  		 // 1) show the delete button and the drag handle
		 View v0 = convertView.findViewById(R.id.IDIMAGEBTN_DELETE);
		 if ( v0!=null )
			 v0.setVisibility(View.VISIBLE);
		 v0 = convertView.findViewById(R.id.IDIMAGE_DRAG_DROP);
		 if ( v0!=null )
			 v0.setVisibility(View.VISIBLE);
	
		 // 2) Set the Channel LIST            
		 TextView cname = (TextView) convertView.findViewById(R.id.IDTEXT_SERVER_NAME);
		 if (cname!=null)
		 {		
        	cname.setText( nvrInfo.getServerName() );
		 }	
         
		 
 		 cname = (TextView) convertView.findViewById(R.id.IDTEXT_CHANNEL_NAME);
		 if (cname!=null)
		 {		
			 // The channel index is zero-based but is shown one-based, so index 2 with channel
			 // name "Lobby" becomes "3. Lobby".
			 String ChannelNameCountString = String.valueOf(nChannelIndex+1) + ". " + nvrInfo.getChannelName(nChannelIndex);
        	cname.setText( ChannelNameCountString );
		 }	
         
		 
		 View delBtn = convertView.findViewById(R.id.IDIMAGEBTN_DELETE);
		 if (delBtn !=null)
		 {
			delBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
				}
			});
			// The tag carries the entry so that a click handler can tell which channel the row
			// stands for.
			delBtn.setTag(nvrChannelIndexInfo);
		 }
		 
		 ImageView img = (ImageView) convertView.findViewById(R.id.IDIMAGE_CHANNEL);
		 if ( img!=null )
		 {
			 // The channel info is looked up for each row, keyed by the application's receiver
			 // action and this server.
			 NVRChannelInfo nvrChannelInfo = mNVRServiceCtrl.getNVRChannelInfo(mApplication.getReceiverAction(), nvrInfo);
			 if ( nvrChannelInfo !=null )
			 {
				 Bitmap bmp = nvrChannelInfo.getChannelBitmap(nChannelIndex);
				 // The default image is used when the channel has no bitmap yet.
				 if ( bmp==null )
					img.setImageResource(R.drawable.default_channel);
				 else
					img.setImageBitmap(bmp);
			 }
			 else
				 img.setImageResource(R.drawable.default_channel);
		 }
	}
}
