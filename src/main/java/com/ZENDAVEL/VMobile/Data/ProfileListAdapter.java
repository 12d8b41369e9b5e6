/*
 * Lists profiles for choosing and editing. The constructor gathers the all-camera profile and the
 * usable profile files, then sorts them. getView draws each profile as a name, a line with server
 * and channel counts, and a first snapshot. A row's edit area opens ProfileAddBigList with that
 * profile's save-file name.
 */
package com.ZENDAVEL.VMobile.Data;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ZENDAVEL.NVR.VMobile.Activity.ChannelListOverview;
import com.ZENDAVEL.NVR.VMobile.Activity.ProfileAddBigList;
import com.ZENDAVEL.NVR.VMobile.DataService.QNNVRDataService;
import com.ZENDAVEL.NVR.VMobile.DataService.QNNVRProfile;
import com.ZENDAVEL.NVR.VMobile.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class ProfileListAdapter  extends BaseAdapter{

	
	private Activity mParent = null;
	private LayoutInflater mInflater = null;
	
	private ArrayList<QNNVRProfile> profileList = new ArrayList< QNNVRProfile >();
	
	public ProfileListAdapter(Activity parnet)
	{
		mParent = parnet;
		mInflater = LayoutInflater.from(parnet);
		
		// Any exception, such as a null directory or file list, is caught and printed; profiles
		// added before it stay and the rest are skipped.
		try
		{
			
			QNNVRProfile allcameraProfile = QNNVRDataService.sharedInstance().getAllCameraProfile();
			if( ( allcameraProfile != null )&&( allcameraProfile.getNVRSet().size() > 0))
			{
				profileList.add(allcameraProfile);
			}
			
			File profiledataDir = mParent.getExternalFilesDir("profile");
			for( File profileFile : profiledataDir.listFiles() )
			{
				if( profileFile.equals("_ALLCAMERA_") )
					continue;
				
				QNNVRProfile profile = QNNVRProfile.readFromFile(profileFile.getAbsoluteFile());
				// Files that give no profile, hold no channels or carry the reserved all-camera
				// name are dropped, so the all-camera profile is listed at most once.
				if( ( profile != null )&&( profile.channelCount() > 0 )&&!profile.getProfileName().equals("_ALLCAMERA_"))
				{
					profileList.add(profile);
				}	
			}
			
			// Sorting uses QNNVRProfile's natural order, so the all-camera profile is not
			// necessarily first.
			Collections.sort(profileList);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
	}

	@Override
	public int getCount()
	{
		return profileList.size();
	}

	@Override
	public QNNVRProfile getItem(int position)
	{
		return profileList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if( convertView == null )
		{
			convertView = mInflater.inflate(R.layout.profile_list_item, parent, false);
		}
		
		QNNVRProfile profile = profileList.get(position);
		
		String profileName = "";
		
		TextView textView = (TextView)convertView.findViewById(R.id.IDTEXT_PROFILE_NAME);
		if(textView != null )
		{
			profileName = profile.getProfileName();
			// The reserved name is replaced by the localized all-cameras label.
			if( profileName.equals("_ALLCAMERA_") )
			{
				textView.setText(R.string.allcameras);
			}else
			{
				textView.setText(profileName);
				if( QNNVRDataService.sharedInstance().isDebugMode() )
				{
					//Do nothing
				}
			}
		}
		
		textView = (TextView)convertView.findViewById(R.id.IDTEXT_PROFILE_CONTENT);
		String strServer = "";
		String strChannel = "";
		if( textView != null )
		{
			String profDescription ="";
			int serverCount = profile.nvrCount();
			
			if( serverCount < 2 )
			{
				strServer = String.format(mParent.getResources().getString(R.string.nServer), serverCount);
			}else
			{
				strServer = String.format(mParent.getResources().getString(R.string.nServer), serverCount);
			}
			
			int channelCount = profile.channelCount();
			// Counts below 2, including 0, use the oneChannel text and higher counts use nChannel;
			// the server and channel parts are then joined with one space.
			if( channelCount < 2 )
			{
				strChannel = String.format(mParent.getResources().getString(R.string.oneChannel), channelCount);
			}else
			{
				strChannel = String.format(mParent.getResources().getString(R.string.nChannel), channelCount);
			}
			
			profDescription += strServer;
			profDescription +=" ";
			profDescription += strChannel;
			textView.setText(profDescription);
		}
		
		
		ImageView imageView = (ImageView)convertView.findViewById(R.id.IDIMAGE_PROFILE);
		// Asks the profile for one snapshot and shows the first element.
		Bitmap snapshot[] = profile.datasrcSnapshot(1);
		// When this is null, the image view is cleared.
		if( snapshot != null )
		{
			imageView.setImageBitmap(snapshot[0]);
		}
		else
		{
			imageView.setImageBitmap(null);
		}
		
		LinearLayout editLayout = (LinearLayout)convertView.findViewById(R.id.IDLINEAR_EDIT);
		// profileName is filled only when the name view exists; without that view it stays empty
		// and the edit area shows even for the all-camera profile.
		editLayout.setVisibility( profileName.equals("_ALLCAMERA_") ? View.GONE : View.VISIBLE);
		editLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mParent, ProfileAddBigList.class);
				
				// The flag is static, so it stays set on the class for whichever
				// ChannelListOverview reads it next.
				ChannelListOverview.shouldCheckRestoreLiveview = true;
				
				// The editor receives only the save-file name under the key "QNNVRDataSource", not
				// the profile object.
				intent.putExtra("QNNVRDataSource", profile.getSaveFileName() );
				mParent.startActivity(intent);				
			}
		});
		
		return convertView;
	}

}
