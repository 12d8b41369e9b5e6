package com.ZENDAVEL.NVR.VMobile.DataService;

import java.io.Serializable;

/**
 * Where a channel sits in the live view: the page of the current view mode and the slot (cell)
 * on that page. Serializable because QNNVRChannelInformation keeps it and is saved with the
 * data source.
 */
public class ViewTag implements Serializable {
	private static final long serialVersionUID = 3251046627015237521L;
	private int mPage = 0;
	private int mIndex = 0;

	public ViewTag(int page, int index) {
		mPage = page;
		mIndex = index;
	}

	public int getViwemodePage() {
		return mPage;
	}

	public int getIndex() {
		return mIndex;
	}
}
