/*
 * Supplies the pages of the first-run tutorial and names NVRListActivity as the activity to start
 * after it; the base class asks getTutorialPageInfo for each page by id.
 */
package com.ZENDAVEL.NVR.VMobile.Fragment;

import com.ZENDAVEL.NVR.VMobile.Activity.NVRListActivity;
import com.ZENDAVEL.NVR.VMobile.R;
import com.lanmetro.base.ui.activity.tutorial.QBU_TutorialFragment;

public class TutorialFragment extends QBU_TutorialFragment 
{
	
	@Override
	protected Class<?> getStartPageClass()
	{
		return NVRListActivity.class;
	}
	
	@Override
	protected com.lanmetro.base.ui.activity.tutorial.QBU_TutorialFragment.TutorialPageInfo getTutorialPageInfo(int pageId) 
	{
            // Ids 0 to 4 each map to a title, an image and a tip; any other id falls through the
            // switch and returns null. The image number is one above the id, so page 2 uses
            // title_2, step_3 and tips_2.
            TutorialPageInfo pageInfo = null;

            switch (pageId)
            {
	            case 0:
	                pageInfo = new TutorialPageInfo(R.string.title_0, R.drawable.step_1, R.string.tips_0);
	                break;
	            case 1:
	                pageInfo = new TutorialPageInfo(R.string.title_1, R.drawable.step_2, R.string.tips_1);
	                break;
	            case 2:
	                pageInfo = new TutorialPageInfo(R.string.title_2, R.drawable.step_3, R.string.tips_2);
	                break;
	            case 3:
	                pageInfo = new TutorialPageInfo(R.string.title_3, R.drawable.step_4, R.string.tips_3);
	                break;
	            case 4:
	            	pageInfo = new TutorialPageInfo(R.string.title_4, R.drawable.step_5, R.string.tips_4);
	            	break;
            }
            
            return pageInfo;
    }
	
}
