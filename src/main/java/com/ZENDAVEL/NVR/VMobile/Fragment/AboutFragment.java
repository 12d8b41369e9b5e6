/*
 * Customizes the shared about screen from the base library: it supplies the tutorial fragment, the
 * requirement page file, an extra disclaimer block and the logo. It also turns taps on the version
 * label into a hidden switch for debug mode, with init registering this fragment as the label's
 * listener and onClick counting the taps.
 */
package com.ZENDAVEL.NVR.VMobile.Fragment;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.ZENDAVEL.NVR.VMobile.DataService.QNNVRDataService;
import com.ZENDAVEL.NVR.VMobile.R;
import com.lanmetro.base.ui.activity.about.QBU_AboutFragment;

public class AboutFragment extends QBU_AboutFragment
{
	/**
	 * Static, so taps add up across every instance of this fragment while the process lives.
	 */
	private static int nClickCounter = 0;
	
    @Override
    protected Fragment getTutorialFragment() 
    {
    	return new TutorialFragment();
    }

	@Override
	protected Class<?> getTutorialClass()
	{
		return 	null;
	}
    
	@Override
	protected String getRequirementFileName()
	{
		return "requirement.html";
	}
	
	@Override
	protected String getDisclaimerAppendString()
	{
		StringBuilder strBld = new StringBuilder();
		strBld.append("External Libraries<BR>");
		strBld.append("ffmpeg<BR>This software uses code of FFmpeg licensed under the LGPLv2.1.");
		return strBld.toString();
		
	}

	@Override
	protected int getLogoId() 
	{
		return R.drawable.actionbar_icon;
	}
	
    @Override
    public void onClick(View v) 
    {
        super.onClick(v);
        if(v.getId() == R.id.qbu_IDTV_Version)
        {
        	nClickCounter++;
        	// Greater than 7 means the eighth tap is the first to enable debug mode; every later
        	// tap enables it again and shows the toast again.
        	if(nClickCounter > 7)
        	{
        		QNNVRDataService.sharedInstance().setDebugMode(true);
	            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.EnterDebugMode), Toast.LENGTH_LONG).show();
        	}
        }
    }
    
	@Override
	protected boolean init(ViewGroup containerView)
	{
		super.init(containerView);
        View tvVersion =  containerView.findViewById(R.id.qbu_IDTV_Version);
        // Without this registration onClick is never called for the version label, so the counter
        // never moves.
        tvVersion.setOnClickListener(this);
        
		return true;
	}

	@Override
	public String getActionBarSubtitleString()
	{
		return super.getActionBarSubtitleString();
	}
	
}
