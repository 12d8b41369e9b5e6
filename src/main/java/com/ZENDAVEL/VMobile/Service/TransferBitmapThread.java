/*
 * Decodes encoded frame bytes into a Bitmap on this low-priority worker, stores it on the node's
 * channel info, then broadcasts that the channel's live or playback image changed.
 * addTransferBitmap keeps only the latest frame and posts MSG_THREAD_RUN. handleThreadMessage then
 * runs doRun, which takes and clears that frame under the object's lock. Frames added faster than
 * they are decoded therefore replace each other, and leftover run messages find no frame and
 * return.
 */
package com.ZENDAVEL.VMobile.Service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Message;

import com.ZENDAVEL.Common.Function.StrFunc;
import com.ZENDAVEL.VMobile.Data.NVRChannelInfo;
import com.ZENDAVEL.VMobile.Data.NVRNodeInfo;

public class TransferBitmapThread extends SvrThread
{
	private Context				mContext		= null;
	private int					mChannelIndex	= 0;
	/**
	 * When true the live bitmap, timestamp, status and notify id are used; when false the playback
	 * ones are used.
	 */
	private boolean				mLiveVideo		= false;
	private byte[]				mBmpBuf			= null;
	private String				mTimestamp		= null;
	private String 				mStatus			= null;
	
	public TransferBitmapThread(Context			vContext,
								NVRNodeInfo		vVRNodeInfo,
								int				viChInx,
								boolean			vbIsLiveVideo)
	{
		super(vVRNodeInfo);
		mContext		= vContext;
		mChannelIndex 	= viChInx;	
		mLiveVideo		= vbIsLiveVideo;
	}
	
	public void	addTransferBitmap(byte[] vbMpBuf, String vsTimestamp, String vsStatus)
	{
		synchronized(this)
		{
			mBmpBuf			= vbMpBuf;
			mTimestamp		= vsTimestamp;
			mStatus			= vsStatus;
		
			// A null buffer still clears any pending frame but posts no run.
			if(vbMpBuf != null)
				sendEmptyMessage(MSG_THREAD_RUN);
		}
	}
	
	private void doRun()
	{
		NVRChannelInfo	channelInfo = mNVRNodeInfo.getNVRChannelInfo();
		byte[]			bmpBuf;
		String			strTimestamp;
		String			strStatus;
		Bitmap			bm;
		
		if(isUserAborted())
			return;
		
		synchronized(this)
		{
			if(mBmpBuf == null)
				return;
			
			bmpBuf			= mBmpBuf;
			strTimestamp	= mTimestamp;
			strStatus		= mStatus;
			// Clearing under the lock lets the decode run outside it while addTransferBitmap
			// stores the next frame.
			mBmpBuf			= null;
			mTimestamp		= null;
			mStatus			= null;
		}
		
		if(isUserAborted())
			return;
		
		try
		{
			// decodeByteArray returns null for bytes it cannot decode; that result and a caught
			// OutOfMemoryError both end the run without touching the channel info.
			bm = BitmapFactory.decodeByteArray(bmpBuf, 0, bmpBuf.length);
		}
		catch (OutOfMemoryError e)
		{
			e.printStackTrace();
			bm = null;
		}
		
		if(isUserAborted() || bm == null)
			return;
		
		if(mLiveVideo)
		{
			try
			{
				channelInfo.setChannelBitmap(mChannelIndex, bm);
				channelInfo.setChannelBitmapTimestamp(mChannelIndex, strTimestamp);
				channelInfo.setChannelStatus(mChannelIndex, StrFunc.toInt(strStatus, 16, 0));
				NVRServiceController.sendBroadcastNotify(	mContext,
															mNVRNodeInfo.getRecevierAction(),
															NVRServiceController.ID_NVR_CHANNEL_SERIAL_BITMAP,
															NVRServiceController.RETURN_CODE_SUCC,
															mChannelIndex,
															mNVRNodeInfo.getNVRInfo().getId());
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			channelInfo.setChannelPlaybackBitmap(mChannelIndex, bm);
			channelInfo.setChannelPlaybackBitmapTimestamp(mChannelIndex, strTimestamp);
			NVRServiceController.sendBroadcastNotify(	mContext,
														mNVRNodeInfo.getRecevierAction(),
														NVRServiceController.ID_NVR_CHANNEL_PLAYBACK_SERIAL_BITMAP,
														NVRServiceController.RETURN_CODE_SUCC,
														mChannelIndex,
														mNVRNodeInfo.getNVRInfo().getId());
		}
	}
	
	@Override
	protected void handleThreadMessage(Message msg)
	{
        switch(msg.what)
        {
        case MSG_THREAD_RUN:
        	doRun();
        	break;
        }
	}
}
