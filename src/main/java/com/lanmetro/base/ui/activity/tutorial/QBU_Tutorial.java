/*
 * Shows a one-time tutorial before the start page. A preferences flag decides whether it runs; the
 * subclass's addTutorialPages fills the page list through AddPage. Finishing the last page or
 * choosing Skip clears the flag and opens the start page.
 */
package com.lanmetro.base.ui.activity.tutorial;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.lanmetro.base.ui.R;

/**
 * The tutorial shown on the first run: the pages added by addTutorialPages, then the start page.
 * Once the tutorial has been finished or skipped, later runs go straight to the start page.
 */
public abstract class QBU_Tutorial extends AppCompatActivity {

    private static final String PREFERENCES_NAME = "qbu_tutorial";
    private static final String KEY_FIRST_TIME_RUN = "first_time_run";

    /**
     * Filled by AddPage while addTutorialPages runs, before bindPages hands the list to the pager.
     */
    private final List<QBU_TutorialFragment.TutorialPageInfo> mPages = new ArrayList<QBU_TutorialFragment.TutorialPageInfo>();

    protected abstract Class<?> getStartPageClass();

    protected abstract boolean addTutorialPages();

    protected boolean isFirstTimeRunMode() {
        return isFirstTimeRunMode(this);
    }

    protected boolean isFirstTimeRunMode(Context context) {
        // Defaults to true while the key has never been written, so a fresh install shows the
        // tutorial.
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getBoolean(KEY_FIRST_TIME_RUN, true);
    }

    protected void AddPage(int drawableResId, int titleResId, int tipsResId) {
        // AddPage takes the drawable first, while TutorialPageInfo takes the title first, so the
        // arguments are reordered here.
        mPages.add(new QBU_TutorialFragment.TutorialPageInfo(titleResId, drawableResId, tipsResId));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returns before setContentView, so a later run shows nothing and only launches the start
        // page.
        if (!isFirstTimeRunMode()) {
            goToStartPage();
            return;
        }
        setContentView(R.layout.qbu_activity_tutorial);
        addTutorialPages();
        QBU_TutorialFragment.bindPages(findViewById(android.R.id.content), mPages, new Runnable() {
            @Override
            public void run() {
                finishTutorial();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.qbu_menu_tutorial, menu);
        // the menu is shared with the About page, whose feedback item has no use here
        menu.findItem(R.id.qbu_action_feedback).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.qbu_action_skip) {
            finishTutorial();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void finishTutorial() {
        // commit writes synchronously, so the flag is stored before this activity finishes.
        getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_FIRST_TIME_RUN, false).commit();
        goToStartPage();
    }

    private void goToStartPage() {
        startActivity(new Intent(this, getStartPageClass()));
        // finish drops the tutorial from the back stack, so Back from the start page does not
        // return to it.
        finish();
    }
}
