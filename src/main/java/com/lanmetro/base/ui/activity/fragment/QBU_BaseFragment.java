/*
 * Gives fragments a fixed lifecycle. The subclass supplies the layout, init and deinit around the
 * view's life, and do* hooks that run before the framework defaults. It also supplies the strings
 * that become the host's action bar title on every resume.
 */
package com.lanmetro.base.ui.activity.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

/**
 * Fragment base: inflates getIdFragmentContentLayout, hands the inflated root to init, forwards the
 * option-menu and configuration callbacks to the do* hooks and sets the host's action bar title.
 */
public abstract class QBU_BaseFragment extends Fragment {
	private View mFragmentView = null;

	protected abstract int getIdFragmentContentLayout();

	protected abstract boolean hasFragmentOptionsMenu();

	protected abstract boolean init(ViewGroup containerView);

	protected abstract void deinit();

	public abstract String getActionBarTitleString();

	public abstract String getActionBarSubtitleString();

	protected abstract void doConfigurationChanged(Configuration newConfig);

	protected abstract void doCreateOptionsMenu(Menu menu, MenuInflater inflater);

	protected abstract void doPrepareOptionsMenu(Menu menu);

	public abstract boolean doOptionsItemSelected(MenuItem item);

	/** The host calls this on back; true means the fragment consumed it. */
	public boolean processBackPressed() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only with true does the framework call onCreateOptionsMenu and onPrepareOptionsMenu
		// below; with false the do*Menu hooks never run.
		setHasOptionsMenu(hasFragmentOptionsMenu());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		mFragmentView = inflater.inflate(getIdFragmentContentLayout(), container, false);
		// init's boolean result is ignored: the view is returned whether or not init succeeded.
		init((ViewGroup) mFragmentView);
		return mFragmentView;
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshActionBarTitle();
	}

	@Override
	public void onDestroyView() {
		// deinit runs before the superclass tears the view down, so the subclass can still reach
		// the views it set up in init.
		deinit();
		super.onDestroyView();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		doConfigurationChanged(newConfig);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		doCreateOptionsMenu(menu, inflater);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		doPrepareOptionsMenu(menu);
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The subclass hook sees the item first; only when it returns false is the framework
		// default asked.
		return doOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}

	public View getFragmentView() {
		return mFragmentView;
	}

	public void refreshActionBarTitle() {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(getActionBarTitleString());
			String subtitle = getActionBarSubtitleString();
			// An empty subtitle is passed as null, so no subtitle line is shown.
			actionBar.setSubtitle((subtitle == null || subtitle.isEmpty()) ? null : subtitle);
		}
	}

	public void setActionBarDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
		}
	}

	private ActionBar getSupportActionBar() {
		// Outside an AppCompatActivity, or before attach when getActivity is null, this yields
		// null and the action bar calls above do nothing.
		if (getActivity() instanceof AppCompatActivity)
			return ((AppCompatActivity) getActivity()).getSupportActionBar();
		return null;
	}
}
