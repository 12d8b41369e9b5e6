/*
 * Serializable base for an NVR data source that keeps a save timestamp and the last live-view
 * monitor layout, and builds preview snapshots. Subclasses supply channelCount and getChannel,
 * which datasrcSnapshot walks in index order to collect previews.
 */
package com.ZENDAVEL.NVR.VMobile.DataService;

import android.graphics.Bitmap;

import java.io.Serializable;
import java.util.Date;

public abstract class QNNVRDataSource implements Serializable,QNNVRDataSourceInterface
{
	private static final long serialVersionUID = 6592615123265843478L;
	
	public static final String EXTRA_FIELD_IP = "QNNVRDataSourceIPAdress";
	public static final String EXTRA_FIELD_PORT = "QNNVRDataSourcePort";
	public static final String EXTRA_FIELD_ACCOUNT = "QNNVRDataSourceAccount";
	public static final String EXTRA_FIELD_PASSWORD = "QNNVRDataSourcePassword";
	public static final String EXTRA_FIELD_SSL = "QNNVRDataSourceSSL";
	public static final String EXTRA_FIELD_NAME = "QNNVRDataSource";
	
	protected Date savedDate;
	protected LiveViewMonitorStateSaver liveviewstateSaver=new LiveViewMonitorStateSaver();

	public class LiveViewMonitorStateSaver implements Serializable
	{
		private static final long serialVersionUID = 1L;
		public int 		viewmode=0; 
		public int 		start_channel_index=0;
		public int		streammode=0; 
		public boolean	isSequecialMode=false;
	}
	
	public boolean isSingleServer()
	{
		return false;
	}
	
	public String getSaveFileName()
	{
		return "";
	}
	
	public Date getSavedDate()
	{
		// A missing date is reported as the epoch, new Date(0), instead of null, so callers can
		// compare dates without a null check.
		if(savedDate==null)
		{
			return new Date(0);
		}
		return savedDate;
	}

	public void setSavedDate(Date date)
	{
		savedDate=date;
	}

	public void setLiveViewMonitorState(int viewmode, int start_channel_index, boolean isSequecialMode, int inStreamMode)
	{
		// Recreates the holder when it is null so the assignments below cannot throw.
		if(liveviewstateSaver==null)
			liveviewstateSaver=new LiveViewMonitorStateSaver();
			
		liveviewstateSaver.viewmode=viewmode;
		liveviewstateSaver.start_channel_index=start_channel_index;
		liveviewstateSaver.isSequecialMode=isSequecialMode;
		liveviewstateSaver.streammode=inStreamMode;
	}

	public LiveViewMonitorStateSaver getLiveViewMonitorStateSaver()
	{
		return liveviewstateSaver;
	}
	
	/*
	 * Collects up to needCount channel previews; returns null when none is available.
	 */
	public Bitmap[] datasrcSnapshot(int needCount)
	{
		Bitmap[] channelSnapshot=null;
		
		if(needCount>0)
		{
			Bitmap 	previewBitmap=null;
			// Sized needCount up front, so slots that are not filled stay null: with needCount 4
			// and two previews found, slots 2 and 3 are null.
			channelSnapshot=new Bitmap[needCount];
			
			boolean bitmapPicked=false;			
			int currentBitmapCount=0;
			for(int i=0;i<channelCount();i++)
			{
				QNNVRChannelInformation ch=getChannel(i);				
				
				previewBitmap=null;
				// An exception or OutOfMemoryError from one channel is logged and that channel is
				// skipped, so the snapshot continues.
				try
				{
					previewBitmap=ch.getPreview();
				}catch(Exception e)
				{
					e.printStackTrace();
				}
				catch(OutOfMemoryError e)
				{
					e.printStackTrace();
				}
				
				if(previewBitmap!=null)
				{
					channelSnapshot[currentBitmapCount++]=previewBitmap;
					
					bitmapPicked=true;						
					// Stops once the array is full, so the index never passes needCount.
					if(currentBitmapCount==needCount)
						break;
				}					
			}
			
			// With no preview found the result is null, not an all-null array; needCount of zero
			// or less also yields null.
			if(!bitmapPicked)
			{
				channelSnapshot=null;
			}
		}		
		return channelSnapshot;		 
	}
}
