/*
 * Sets up the first-run tutorial on the QBU_Tutorial base. It names NVRListActivity as the start
 * page and decides first-run mode through the base's overload that takes the application context.
 */
package com.ZENDAVEL.NVR.VMobile.Activity;

import com.ZENDAVEL.NVR.VMobile.R;
import com.lanmetro.base.ui.activity.tutorial.QBU_Tutorial;

public class WelcomeTeaching extends QBU_Tutorial {

	@Override
	protected Class<?> getStartPageClass() {
		return NVRListActivity.class;
	}

	@Override
	protected boolean isFirstTimeRunMode() {
		return isFirstTimeRunMode( this.getApplicationContext());
	}

	@Override
	protected boolean addTutorialPages() {
		// Five pages are added in order, each pairing a step image with a title string and a tip
		// string.
		AddPage( R.drawable.step_1, R.string.title_0, R.string.tips_0);
		AddPage( R.drawable.step_2, R.string.title_1, R.string.tips_1);
		AddPage( R.drawable.step_3, R.string.title_2, R.string.tips_2);
		AddPage( R.drawable.step_4, R.string.title_3, R.string.tips_3);
		AddPage( R.drawable.step_5, R.string.title_4, R.string.tips_4);
		
		return true;
	}
}
