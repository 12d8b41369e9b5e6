/*
 * Contract for a data source: a server-mode flag, saving itself, its NVR set, and indexed channel
 * access used for snapshots.
 */
package com.ZENDAVEL.NVR.VMobile.DataService;

import android.graphics.Bitmap;

import java.util.Set;

public interface QNNVRDataSourceInterface 
{
	public boolean isSingleServer();	
	public boolean saveSelf();
	public Set<QNNVRInformation> getNVRSet();
	public int channelCount();
	public QNNVRChannelInformation getChannel(int channelIdx);
	public Bitmap[] datasrcSnapshot(int needCount);
}
