package com.lanmetro.base.ui.activity.base;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * Base of the AppCompat screens: preLoadLayout, then the content layout, the action bar, and
 * initControl. Up in the action bar acts as Back.
 */
public abstract class QBU_Base extends AppCompatActivity {

    protected ActionBar mActionBar = null;

    protected abstract int getIdContentLayout();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preLoadLayout();
        setContentView(getIdContentLayout());
        mActionBar = getSupportActionBar();
        initControl();
    }

    /** Called before the content layout is set. */
    protected boolean preLoadLayout() {
        return true;
    }

    /** Called once the content layout and the action bar are there. */
    protected boolean initControl() {
        return true;
    }

    public void setActionBarDisplayHomeAsUpEnabled(boolean enabled) {
        if (mActionBar != null)
            mActionBar.setDisplayHomeAsUpEnabled(enabled);
    }

    /** Sends the user's feedback; screens that offer feedback override it. */
    public void DoFeedback(Context context) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
