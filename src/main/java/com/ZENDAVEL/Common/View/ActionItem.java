package com.ZENDAVEL.Common.View;

import android.graphics.drawable.Drawable;

/**
 * One entry of a QuickAction menu: the id reported on a tap, its title and an optional icon.
 */
public class ActionItem {

	private int mActionId = -1;
	private String mTitle = null;
	private Drawable mIcon = null;

	public ActionItem(int actionId, String title, Drawable icon) {
		mActionId = actionId;
		mTitle = title;
		mIcon = icon;
	}

	public int getActionId() {
		return mActionId;
	}

	public String getTitle() {
		return mTitle;
	}

	public Drawable getIcon() {
		return mIcon;
	}
}
