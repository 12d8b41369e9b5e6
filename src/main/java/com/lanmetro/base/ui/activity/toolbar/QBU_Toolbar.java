package com.lanmetro.base.ui.activity.toolbar;

import android.support.v4.app.Fragment;

import com.lanmetro.base.ui.activity.base.QBU_Base;

/**
 * A QBU_Base screen whose main container holds fragments.
 */
public abstract class QBU_Toolbar extends QBU_Base {

    /** Feedback from a fragment's menu (the caller passes its page number); sends the feedback mail. */
    public void showFeedbackFragment(int fromPage) {
        DoFeedback(this);
    }

    /** Shows the fragment in place of the screen's content, optionally on the back stack. */
    public void replaceFragmentToMainContainer(Fragment fragment, boolean addToBackStack) {
        android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(android.R.id.content, fragment);
        if (addToBackStack)
            transaction.addToBackStack(null);
        transaction.commit();
    }
}
