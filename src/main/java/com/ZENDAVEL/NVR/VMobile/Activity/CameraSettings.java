/*
 * Builds a scrollable list of camera rows for one NVR chosen from the application's profile.
 * onCreate first fetches the shared application, profile and service controller through
 * initDataSource, then lays out the rows in initGUI, which relies on those fields. Each row shows
 * a channel name, the server name, a channel snapshot when one exists, and a settings button that
 * pops up a three-entry menu. Analytics tracking starts in onStart and stops in onStop.
 */
package com.ZENDAVEL.NVR.VMobile.Activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ZENDAVEL.Common.View.ActionItem;
import com.ZENDAVEL.Common.View.QuickAction;
import com.ZENDAVEL.NVR.VMobile.Application.MobileNVRApplication;
import com.ZENDAVEL.NVR.VMobile.R;
import com.ZENDAVEL.VMobile.Data.NVRChannelInfo;
import com.ZENDAVEL.VMobile.Data.NVRInfo;
import com.ZENDAVEL.VMobile.Data.NVRProfile;
import com.ZENDAVEL.VMobile.Service.NVRServiceController;
import com.google.analytics.tracking.android.EasyTracker;

public class CameraSettings extends Activity {
	
	/**
	 * Intent extra key for the index into the profile's NVR list; when the extra is absent,
	 * initGUI falls back to index 0.
	 */
	public final static String editNVRInfoIdx = "editNVRInfoIdx";
	
	protected MobileNVRApplication mApplication = null;
	protected NVRProfile mNVRProfile = null;
	protected NVRServiceController mNVRServiceCtrl = null;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    	setContentView(R.layout.camera_setting);
        // finish() alone does not stop onCreate, so the return is needed to skip initGUI, which
        // would dereference the null profile or controller.
        if(!initDataSource())
        {
        	finish();
        	return;
        }	  
        initGUI();
    }
	
	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();	
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Checks the application, profile and controller in that order and stops at the first null, so
	 * any later fields stay null and the result is false.
	 */
	protected boolean initDataSource()
	{
		boolean ret = true;
		mApplication = (MobileNVRApplication)getApplication();
		if(mApplication == null)
			ret = false;	
		else
		{
			mNVRProfile = mApplication.getNVRProfile();
			if(mNVRProfile == null)
				ret = false;
			else
			{
				mNVRServiceCtrl = mApplication.getNVRServiceController();
				if(mNVRServiceCtrl == null)
					ret = false;
			}
		}	
		return ret;
	}
	private void initGUI(){	
		ImageButton imgbtnQuit = (ImageButton)findViewById(R.id.imgbtnLeft);
		imgbtnQuit.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}
			
		});
		ImageButton imgbtnUpdate = (ImageButton)findViewById(R.id.imgbtnRight);
		imgbtnUpdate.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
			}
			
		});
		
		Intent intent = getIntent();
		// For example, an intent carrying 2 shows the third NVR in the profile, while an intent
		// without the extra shows the first.
		int nvrInfoIdx = intent.getIntExtra(editNVRInfoIdx, 0);
		NVRInfo nvrInfo = mNVRProfile.getNVRInfoFromList(nvrInfoIdx);
		// If the index has no NVR entry, the container is left empty and only the header buttons
		// work.
		if(nvrInfo != null){
			LinearLayout llCameraDetailContainer = (LinearLayout)findViewById(R.id.llCameraInfoContainer);
			llCameraDetailContainer.setDividerDrawable(getResources().getDrawable(android.R.drawable.divider_horizontal_dark));
			LayoutInflater inflate = (LayoutInflater)getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
			for(int i = 0; i < nvrInfo.getChannelCount(); i++){
				RelativeLayout rlDetailView = (RelativeLayout)inflate.inflate(R.layout.camerasetting_detail, null);
				TextView tvCameraName = (TextView)rlDetailView.findViewById(R.id.tvCameraName);
				tvCameraName.setText(nvrInfo.getChannelName(i));
				TextView tvServerName = (TextView)rlDetailView.findViewById(R.id.tvServerName);
				tvServerName.setText(nvrInfo.getServerName());
				ImageView imgCameraView = (ImageView)rlDetailView.findViewById(R.id.imgCameraView);
				// Channel info is fetched for the whole NVR, and the snapshot is picked by channel
				// position i; a null info or bitmap leaves the layout's default image in place.
				NVRChannelInfo nvrChannelInfo = mNVRServiceCtrl.getNVRChannelInfo(mApplication.getReceiverAction(), nvrInfo);
				if(nvrChannelInfo != null){
					Bitmap bmp = nvrChannelInfo.getChannelBitmap(i);
					if(bmp != null){
						imgCameraView.setImageBitmap(bmp);
					}
				}
				
				ImageButton imgSettings = (ImageButton)rlDetailView.findViewById(R.id.imgbtnSettings);
				imgSettings.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						QuickAction mQuickAction = new QuickAction(CameraSettings.this, 1);
						String[] strMenuItemName = {getResources().getString(R.string.Camera_Settings), getResources().getString(R.string.Recording_Settings), getResources().getString(R.string.Log_Settings)};
						for(int i = 0; i < strMenuItemName.length; i++){
							// Action ids 0, 1 and 2 match the array positions, so an item
							// listener's actionId would map to camera, recording and log settings
							// in that order.
							mQuickAction.addActionItem(new ActionItem(i, strMenuItemName[i], null));
						}
						mQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener(){

							@Override
							public void onItemClick(QuickAction source, int pos,
									int actionId) {
								
							}
							
						});
						mQuickAction.show(v);
					}
					
				});
				
				// Rows are appended in channel order, so the on-screen position matches the
				// channel index used for the name and the bitmap.
				llCameraDetailContainer.addView(rlDetailView);
			}
		}
	}
}
