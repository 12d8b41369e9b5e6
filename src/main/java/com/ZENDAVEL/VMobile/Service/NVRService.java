package com.ZENDAVEL.VMobile.Service;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.ZENDAVEL.Common.Function.BmpFunc;
import com.ZENDAVEL.NVR.VMobile.R;
import com.ZENDAVEL.VMobile.Data.ChannelInformation;
import com.ZENDAVEL.VMobile.Data.MultiStreamManager;
import com.ZENDAVEL.VMobile.Data.NVRChannelInfo;
import com.ZENDAVEL.VMobile.Data.NVRInfo;
import com.ZENDAVEL.VMobile.Data.NVRNodeInfo;
import com.ZENDAVEL.VMobile.Data.SelectionStreamUserDefault;
import com.ZENDAVEL.VMobile.Data.StaticStatusSaver;
import com.ZENDAVEL.android.util.AndroidUtil;
import com.ZENDAVEL.android.util.QChannel;
import com.ZENDAVEL.android.util.XmlParseHandler;

import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Holds two separate stores: mNVRNodeInfoList for per-device worker state, and ChannelInfoList for
 * multistream channel data filled by AddStreamInfoTask; deleteNVRInfo is the method that removes a
 * device from both.
 */
public class NVRService extends Service {
    
	/**
	 * Passed by value into each new live serial bitmap thread when it is created, so changing it
	 * later affects only threads started afterwards.
	 */
	public boolean					isSingleView				= true;
	
	/**
	 * Parse handler shared between AddStreamInfoTask and the channel list builders; each task
	 * constructor replaces it, onPostExecute overwrites it with the task's own result, and it is
	 * set back to null when parsing yielded no channels.
	 */
	private XmlParseHandler			chHandler					= null;
	/**
	 * Set to true in onPostExecute once a fetch produced at least one channel.
	 */
	private boolean					hasParseStreamInfo			= false;
	/**
	 * Used as a plain string prefix for "streamInfo.xml", so the value given to setFilepath must
	 * already end with a path separator.
	 */
	private String					filerootPath				= null;
	/**
	 * Created lazily on the first successful fetch, so it is null until then; deleteNVRInfo and
	 * isMultiStreamChannel test for null, and removeChannelInfo catches the resulting
	 * NullPointerException.
	 */
	private ArrayList<ChannelInformation> ChannelInfoList			= null;

	/**
	 * A single binder instance, so every client that binds receives the same LocalBinder and
	 * reaches the same service object.
	 */
	private final IBinder	mBinder							= new LocalBinder();
	
	/**
	 * Created in a field initializer, so it is bound to the looper of the thread that constructs
	 * the service, which for an Android service is the main thread; queryInfoRunnable therefore
	 * runs there.
	 */
	private Handler mQueryLogHandler = new Handler();
	/**
	 * Records are matched by receiver action string plus NVRInfo.equals; addNVRInfo refuses to add
	 * a second record for a pair already present.
	 */
	private ArrayList<NVRNodeInfo>	mNVRNodeInfoList				= new ArrayList<NVRNodeInfo>();

	@Override
	public void onCreate() {
	}

	@Override
	public void onDestroy() {
		// Removed before the records are released so the polling Runnable cannot start new count
		// threads on records that are being torn down.
		mQueryLogHandler.removeCallbacks(queryInfoRunnable);
		deleteAllNVRNodeInfoList();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}	
	
	@Override
	public boolean onUnbind(Intent intent) {		
		return super.onUnbind(intent);
	}
	
	/**
	 * getService has package access, so only classes in this package can turn the binder back into
	 * the service instance.
	 */
	public class LocalBinder extends Binder {
		NVRService getService() {
            return NVRService.this;
        }
    }
	
	/**
	 * stopSelf only requests the stop; while clients remain bound Android keeps the service alive,
	 * and the cleanup happens in onDestroy once it is actually destroyed.
	 */
	public void stopAllService() {
		stopSelf();
	}
	
	/**
	 * Linear search returning the first record whose action equals receiverAction and whose stored
	 * NVRInfo equals nvrInfo; a null or empty action or a null nvrInfo returns null without
	 * searching. Two screens registering the same NVRInfo under different actions get two separate
	 * records, each with its own threads.
	 */
	private NVRNodeInfo findNVRNodeInfo(String receiverAction, NVRInfo nvrInfo) {

		if (receiverAction == null 
			|| receiverAction.length() <= 0 
			|| nvrInfo == null) {
			
			return null;
		}
		
		final int count = mNVRNodeInfoList.size();
		NVRNodeInfo nvrNodeInfoItem = null;
		for (int i = 0; i < count; i++) {
			nvrNodeInfoItem = mNVRNodeInfoList.get(i);
			// Null entries are skipped rather than compared, so a null slot never ends the search
			// early.
			if (nvrNodeInfoItem == null) {
				continue;
			}

			if (receiverAction.equals(nvrNodeInfoItem.getRecevierAction()) 
				&& nvrInfo.equals(nvrNodeInfoItem.getNVRInfo())) {		
				return nvrNodeInfoItem;
			}
		} // end for

		return null;
	}
	
	/**
	 * Matches by reference identity, not equals, so only the exact record object passed in is
	 * removed; release runs on it before removal, and the method stops after the first hit.
	 */
	private void deleteNVRNodeInfoFromList(NVRNodeInfo nvrNodeInfo) {
		
		if (nvrNodeInfo != null) {
			
			final int nSize = mNVRNodeInfoList.size();
			NVRNodeInfo nvrNodeInfoItem = null;
			for (int i = 0; i < nSize; i++) {
				nvrNodeInfoItem = mNVRNodeInfoList.get(i);
				if (nvrNodeInfo == nvrNodeInfoItem) {
					nvrNodeInfo.release();
					mNVRNodeInfoList.remove(i);
					return;
				}
			} // end for
		}
	}
	
	private void deleteAllNVRNodeInfoList() {
		
		// Walks backwards because each deletion shrinks the list; going forward from a size of 3,
		// removing index 0 would shift the old second item to index 0 and the next step at index 1
		// would skip it.
		for (int i = mNVRNodeInfoList.size() - 1; i >= 0; i--) {
			deleteNVRNodeInfoFromList(mNVRNodeInfoList.get(i));
		} // end for
	}

	/**
	 * Returns true only when a new record was created. If the pair already exists, only the id is
	 * copied from the new nvrInfo into the stored one, false is returned, and no new fetch starts;
	 * otherwise the info is validated, the record is added, the device is noted in
	 * StaticStatusSaver and a multistream fetch begins.
	 */
	public boolean addNVRInfo(String receiverAction, NVRInfo nvrInfo) {
		
		NVRNodeInfo nvrNodeInfoItem = findNVRNodeInfo(receiverAction, nvrInfo);
		if (nvrNodeInfoItem != null) {
			// The existing record keeps its own NVRInfo object; only its id changes, so later
			// getNVRInfo calls still return the originally stored instance.
			nvrNodeInfoItem.getNVRInfo().setId(nvrInfo.getId());
			return false;
		} else {
			// Validation only runs for new entries; isInfoValid is not checked when an existing
			// record is found above.
			if (receiverAction == null
					|| receiverAction.length() <= 0 
					|| nvrInfo == null 
					|| nvrInfo.isInfoValid() == false) {
				
					return false;
			}			
		}
		
		NVRNodeInfo newNVRNodeInfo = new NVRNodeInfo(receiverAction, nvrInfo);
		mNVRNodeInfoList.add(newNVRNodeInfo);
		// The device is registered with the shared saver before the task starts; the task later
		// asks the same saver for an access address and reports failures to it.
		StaticStatusSaver.sharedSaver().accessNVR(newNVRNodeInfo.getNVRInfo());
		
		// Task arguments by index: 0 IP address, 1 port as a decimal string (parsed back with
		// Integer.parseInt), 2 user name, 3 password, 4 DDNS name when DDNS is enabled, otherwise
		// the IP again.
		AddStreamInfoTask task = new AddStreamInfoTask(newNVRNodeInfo.getNVRInfo().getUseSSL());
		task.execute(  newNVRNodeInfo.getNVRInfo().getIPAddr(), 	"" + newNVRNodeInfo.getNVRInfo().getPort(),
				newNVRNodeInfo.getNVRInfo().getUserName(), newNVRNodeInfo.getNVRInfo().getPassword(),
				newNVRNodeInfo.getNVRInfo().isDDNSEnable() ? newNVRNodeInfo.getNVRInfo().getDDNS() : newNVRNodeInfo.getNVRInfo().getIPAddr());
		return true;
	}
	
	/**
	 * Returns false only when no record matches; once the record is released and removed it
	 * returns true, including when no channel list exists yet.
	 */
	public boolean deleteNVRInfo(String receiverAction, NVRInfo nvrInfo) {
		
		NVRNodeInfo nvrNodeInfoItem = findNVRNodeInfo(receiverAction, nvrInfo);
		if (nvrNodeInfoItem == null) {
			return false;
		}
		
		deleteNVRNodeInfoFromList(nvrNodeInfoItem);
		
		if(ChannelInfoList == null) return true;
		Boolean bFinished = false;
		// After each removal the scan restarts, because removing inside a for-each and continuing
		// would throw ConcurrentModificationException. For [A(ip1), B(ip2), C(ip1)] pass one
		// removes A, pass two removes C, and pass three finds no match and ends the loop.
		while(!bFinished && ChannelInfoList.size() > 0){
			bFinished = true;
			for(ChannelInformation  cf: ChannelInfoList){
				if(cf.isEqual(nvrInfo.getIPAddr())){
					ChannelInfoList.remove(cf);
					bFinished = false;
					break;
				}
			}
		}
		return true;
	}
	
	/**
	 * Acts on the record's info status: IDLE starts a query thread, FINISHED reports success to
	 * the receiver immediately without querying again, QUERY does nothing because a query is
	 * already running. Any found record returns true, whatever its status.
	 */
	public boolean queryNVRInfo(String receiverAction, NVRInfo nvrInfo) {
		
		NVRNodeInfo nvrNodeInfoItem = findNVRNodeInfo(receiverAction, nvrInfo);
		if (nvrNodeInfoItem == null) {
			return false;
		}

		switch (nvrNodeInfoItem.getNVRInfoStatus()) {
						
			case NVRNodeInfo.STATUS_IDLE: {
				QueryNVRInfoThread queryNVRInfoThread = new QueryNVRInfoThread(this, nvrNodeInfoItem);
				if (queryNVRInfoThread == null) {
					return false;
				}

				// The status is set to QUERY before start, so a repeated call lands in the QUERY
				// case instead of starting a second thread.
				nvrNodeInfoItem.setNVRInfoStatus(NVRNodeInfo.STATUS_QUERY);
				nvrNodeInfoItem.setNVRInfoThread(queryNVRInfoThread);
				queryNVRInfoThread.start();
				
				break;
			} // end case 0

			case NVRNodeInfo.STATUS_FINISHED: {
				
				NVRServiceController.sendBroadcastNotify (
						this, 
						nvrNodeInfoItem.getRecevierAction ( ),
						NVRServiceController.ID_NVR_INFO, 
						NVRServiceController.RETURN_CODE_SUCC );
				break;
			} // end case 2

			case NVRNodeInfo.STATUS_QUERY: {
				
				break;
			} // end case 1
	
		} // end switch
		
		return true;
	}
	
	/**
	 * Only a record in QUERY state is changed: its thread is stopped, it goes back to IDLE and the
	 * receiver gets a user-abort notice. IDLE or FINISHED records are left alone and the call
	 * still returns true.
	 */
	public boolean stopToQueryNVRInfo(String receiverAction, NVRInfo nvrInfo) {
		
		NVRNodeInfo nvrNodeInfoItem = findNVRNodeInfo(receiverAction, nvrInfo);
		if (nvrNodeInfoItem == null) {
			return false;
		}
		
		if (nvrNodeInfoItem.getNVRInfoStatus() == NVRNodeInfo.STATUS_QUERY) {
			nvrNodeInfoItem.stopNVRInfoThread();
			nvrNodeInfoItem.setNVRInfoStatus(NVRNodeInfo.STATUS_IDLE);
			
			NVRServiceController.sendBroadcastNotify (
					this, 
					nvrNodeInfoItem.getRecevierAction ( ),
					NVRServiceController.ID_NVR_INFO, 
					NVRServiceController.RETURN_CODE_USER_ABORT );
		}
		
		return true;
	}
	
	/**
	 * Forces every record of this action back to IDLE, including FINISHED ones, so the next
	 * queryNVRInfo queries the device again instead of replaying the cached success.
	 * receiverAction must not be null, because equals is called on it.
	 */
	public boolean resetToQueryAllNVRInfo(String receiverAction) {
		
		NVRNodeInfo nvrNodeInfoItem = null;
		final int count = mNVRNodeInfoList.size();
		for (int i = 0; i < count; i++) {
			nvrNodeInfoItem = mNVRNodeInfoList.get(i);
			if (nvrNodeInfoItem == null 
				|| receiverAction.equals(nvrNodeInfoItem.getRecevierAction()) == false ) {
				
				continue;
			}
			
			nvrNodeInfoItem.stopNVRInfoThread();
			nvrNodeInfoItem.setNVRInfoStatus(NVRNodeInfo.STATUS_IDLE);
			
		} // end for
		
		return true;
	}
	
	public final NVRInfo getNVRInfo(String receiverAction, NVRInfo nvrInfo) {
		
		// The value returned is the stored NVRInfo, not the argument, so it carries the id last
		// copied in by addNVRInfo.
		NVRNodeInfo nvrNodeInfoItem = findNVRNodeInfo(receiverAction, nvrInfo);
		if (nvrNodeInfoItem == null) {
			return null;
		}
		
		return nvrNodeInfoItem.getNVRInfo();
	}
	
	public final NVRChannelInfo getNVRChannelInfo(String receiverAction, NVRInfo nvrInfo) {
		
		NVRNodeInfo nvrNodeInfoItem = findNVRNodeInfo(receiverAction, nvrInfo);
		if (nvrNodeInfoItem == null) {
			return null;
		}
		
		return nvrNodeInfoItem.getNVRChannelInfo();
	}
	
	/*------------------------------Channel Bitmap------------------------------*/

	public boolean needToQueryNVRChannelBitmap(String receiverAction, NVRInfo nvrInfo, int channelIndex) {
		
		// Returns true only for a valid channel whose bitmap status is neither FINISHED nor QUERY,
		// so IDLE or any other status value means a fetch is needed. A missing record, zero
		// channels, an index outside 0 to count-1 (for 4 channels, index 4 is rejected) or missing
		// channel info all return false.
		boolean bRet = false;
		
		NVRNodeInfo nvrNodeInfoItem = findNVRNodeInfo(receiverAction, nvrInfo);
		if (nvrNodeInfoItem == null) {
			return bRet;
		}
		
		final int channelCount = nvrNodeInfoItem.getChannelCount();
		if (channelCount == 0) {
			return bRet;
		}
		
		if (channelIndex < 0 || channelIndex >= channelCount) {
			return bRet;
		}
		
		NVRChannelInfo nvrChannelInfo = nvrNodeInfoItem.getNVRChannelInfo();
		if (nvrChannelInfo == null) {
			return bRet;
		}

		switch (nvrNodeInfoItem.getChannelBitmapStatus(channelIndex)) {
			case NVRNodeInfo.STATUS_FINISHED:
			case NVRNodeInfo.STATUS_QUERY: {
				break;
			}
			
			default: {
				bRet = true;
				break;
			}

		}
		
		return bRet;
	}
	
	public boolean nowQueryNVRChannelBitmap(String receiverAction,  NVRInfo nvrInfo, int channelIndex) {

		// True only while the channel's bitmap status is QUERY; every validation failure and every
		// other status return false.
		boolean bRet = false;
		
		NVRNodeInfo nvrNodeInfoItem = findNVRNodeInfo(receiverAction, nvrInfo);
		if (nvrNodeInfoItem == null) {
			return bRet;
		}
		
		final int channelCount = nvrNodeInfoItem.getChannelCount();
		if (channelCount == 0) {
			return bRet;
		}
		
		if (channelIndex < 0 || channelIndex >= channelCount) {
			return bRet;
		}
		
		NVRChannelInfo nvrChannelInfo = nvrNodeInfoItem.getNVRChannelInfo();
		if (nvrChannelInfo == null) {
			return bRet;
		}
		
		switch (nvrNodeInfoItem.getChannelBitmapStatus(channelIndex)) {
				
			case NVRNodeInfo.STATUS_QUERY: {
				bRet = true;
				break;
			}
			
			default: {
				break;
			}
		}
		
		return bRet;
	}	
	
	public boolean queryNVRChannelBitmap(String receiverAction, NVRInfo nvrInfo, int channelIndex) {
		
		// IDLE starts a snapshot thread and marks the channel QUERY; FINISHED reports success for
		// this channel at once; QUERY or any other status does nothing. Any request that passes
		// validation returns true, whatever the status.
		boolean bRet = false;
		
		NVRNodeInfo nvrNodeInfoItem = findNVRNodeInfo(receiverAction, nvrInfo);
		if (nvrNodeInfoItem == null) {
			return bRet;
		}
		
		final int channelCount = nvrNodeInfoItem.getChannelCount();
		if (channelCount == 0) {
			return bRet;
		}
		
		if (channelIndex < 0 || channelIndex >= channelCount) {
			return bRet;
		}
		
		NVRChannelInfo nvrChannelInfo = nvrNodeInfoItem.getNVRChannelInfo();
		if (nvrChannelInfo == null) {
			return bRet;
		}
		
		switch (nvrNodeInfoItem.getChannelBitmapStatus(channelIndex)) {
		
			case NVRNodeInfo.STATUS_IDLE: {
				QueryNVRChannelBitmapThread queryChannelBitmapThread = new QueryNVRChannelBitmapThread(this, nvrNodeInfoItem, channelIndex);
				if (queryChannelBitmapThread == null) {
					return bRet;
				}
				
				nvrNodeInfoItem.setChannelBitmapStatus(channelIndex, NVRNodeInfo.STATUS_QUERY);
				nvrNodeInfoItem.setChannelBitmapThread(channelIndex, queryChannelBitmapThread);
				queryChannelBitmapThread.start();
				
				break;
			} // end case 0

			case NVRNodeInfo.STATUS_FINISHED: {
				
				// The id in the notice comes from the caller's nvrInfo argument, not from the
				// stored record.
				NVRServiceController.sendBroadcastNotify (
						this, 
						nvrNodeInfoItem.getRecevierAction ( ), 
						NVRServiceController.ID_NVR_CHANNEL_BITMAP,
						NVRServiceController.RETURN_CODE_SUCC, 
						channelIndex, 
						nvrInfo.getId ( ) );
				
				break;
			} // end case 2

		} // end switch		
		
		bRet = true;
		
		return bRet;
	}
	
	public boolean loadNVRChannelBitmap(String receiverAction, NVRInfo nvrInfo, int channelIndex) {
		
		// Reads a cached snapshot from the app's private files directory into the channel info.
		// For a host named host, port 80, channel 2 named Door, the file is
		// "host-80-Channel[2]-Door.bmp"; the channel name comes from the caller's nvrInfo.
		boolean bRet = false;
		
		NVRNodeInfo nvrNodeInfoItem = findNVRNodeInfo(receiverAction, nvrInfo);
		if (nvrNodeInfoItem == null) {
			return bRet;
		}
		
		final int channelCount = nvrNodeInfoItem.getChannelCount();
		if (channelCount == 0) {
			return bRet;
		}
		
		if (channelIndex < 0 || channelIndex >= channelCount) {
			return bRet;
		}
		
		NVRChannelInfo nvrChannelInfo = nvrNodeInfoItem.getNVRChannelInfo();
		if (nvrChannelInfo == null) {
			return bRet;
		}
		
		String bmpFile =
				nvrInfo.getIPAddr() + "-" + nvrInfo.getPort() + "-Channel[" + channelIndex + "]-" + nvrInfo.getChannelName(channelIndex) + ".bmp";
		try 
		{	
            // BitmapFactory.decodeFile returns null rather than throwing when the file is missing
            // or cannot be decoded, and that null is stored as is; the default drawable is used
            // only when an exception is thrown.
            Bitmap bitmap = BitmapFactory.decodeFile(getFileStreamPath(bmpFile).getAbsolutePath());
            nvrChannelInfo.setChannelBitmap(channelIndex, bitmap);
        } catch (final Exception e) {
            Bitmap noBitmap = BmpFunc.loadPictureResource(this, R.drawable.default_channel);
        	nvrChannelInfo.setChannelBitmap(channelIndex, noBitmap); 
        } catch (final OutOfMemoryError OME){
            OME.printStackTrace();
        }

		bRet = true;		
		return bRet;
	}
	
	public boolean stopToQueryNVRChannelBitmap(String receiverAction, NVRInfo nvrInfo, int channelIndex) {
		
		boolean bRet = false;
		
		NVRNodeInfo nvrNodeInfoItem = findNVRNodeInfo(receiverAction, nvrInfo);
		if (nvrNodeInfoItem == null) {
			return bRet;
		}
		
		final int channelCount = nvrNodeInfoItem.getChannelCount();
		if (channelCount == 0) {
			return bRet;
		}
		
		if (channelIndex < 0 || channelIndex >= channelCount) {
			return bRet;
		}
		
		// Unlike the other per-channel stop methods, this one does not require channel info to
		// exist before stopping the thread.
		nvrNodeInfoItem.stopChannelBitmapThread(channelIndex);
		bRet = true;

		return bRet;
	}
	
	public boolean stopToQueryAllNVRChannelBitmap(String receiverAction) {
		
		NVRNodeInfo nvrNodeInfoItem = null;
		final int count = mNVRNodeInfoList.size();
		for (int i = 0; i < count; i++) {
			nvrNodeInfoItem = mNVRNodeInfoList.get(i);
			if (nvrNodeInfoItem == null 
				|| receiverAction.equals(nvrNodeInfoItem.getRecevierAction()) == false) {
				
				continue;
			}
			
			// Stops the snapshot threads of every record registered under this action, not only
			// one device's.
			nvrNodeInfoItem.stopAllChannelBitmapThread();
		} // end for		
		
		return true;
	}
	
	/**
	 * Stops all snapshot threads for the action's records and clears each channel bitmap to null.
	 * It returns false at the first record without channel info, so any later records are left
	 * untouched.
	 */
	public boolean resetToQueryAllNVRChannelBitmap(String receiverAction) {
		
		NVRNodeInfo nvrNodeInfoItem = null;
		final int count = mNVRNodeInfoList.size();
		for (int i = 0; i < count; i++) {
			nvrNodeInfoItem = mNVRNodeInfoList.get(i);
			if (nvrNodeInfoItem == null 
				|| receiverAction.equals(nvrNodeInfoItem.getRecevierAction()) == false) {
				
				continue;
			}
			
			nvrNodeInfoItem.stopAllChannelBitmapThread();
			
			NVRChannelInfo nvrChannelInfo = nvrNodeInfoItem.getNVRChannelInfo();
			if (nvrChannelInfo == null) {
				return false;
			}
			
			final int channelCount = nvrNodeInfoItem.getChannelCount();
			
			for (int j = 0; j < channelCount; j++) {
				nvrChannelInfo.setChannelBitmap(j, null);
			}
			
		} // end for
		
		return true;
	}
	
	/*------------------------------Channel Serial Bitmap------------------------------*/
	
	public boolean nowQueryNVRChannelSerialBitmap(String receiverAction,  NVRInfo nvrInfo, int channelIndex, boolean bsSubStream) {

		// True only when the channel already has a serial bitmap thread whose isResolutionCIF
		// matches bsSubStream; a thread running for the other stream type gives false.
		boolean bRet = false;
		
		NVRNodeInfo nvrNodeInfoItem = findNVRNodeInfo(receiverAction, nvrInfo);
		if (nvrNodeInfoItem == null) {
			return bRet;
		}
		
		final int channelCount = nvrNodeInfoItem.getChannelCount();
		if (channelCount == 0) {
			return bRet;
		}
		
		if (channelIndex < 0 || channelIndex >= channelCount) {
			return bRet;
		}
		
		NVRChannelInfo nvrChannelInfo = nvrNodeInfoItem.getNVRChannelInfo();
		if (nvrChannelInfo == null) {
			return bRet;
		}
		
		// Check for threads
		QueryNVRChannelSerialBitmapThread queryChannelSerialBitmapThread = (QueryNVRChannelSerialBitmapThread)nvrNodeInfoItem.getChannelSerialBitmapThread(channelIndex);		
		if (queryChannelSerialBitmapThread != null ){
			if (queryChannelSerialBitmapThread.isResolutionCIF() == bsSubStream) {
					// same thread
					bRet = true ;
			}
		}	
		
		return bRet;
	}	
	
	public boolean queryNVRChannelSerialBitmap(String receiverAction, NVRInfo nvrInfo, int channelIndex, boolean bsSubStream) {
		
		// Reuses a running thread for the same stream type. Otherwise any existing thread for the
		// channel is stopped, a stream index is chosen and a new thread is started and stored in
		// the channel's serial bitmap slot.
		boolean bRet = false;
		
		NVRNodeInfo nvrNodeInfoItem = findNVRNodeInfo(receiverAction, nvrInfo);
		if (nvrNodeInfoItem == null) {
			return bRet;
		}
		
		final int channelCount = nvrNodeInfoItem.getChannelCount();
		if (channelCount == 0) {
			return bRet;
		}
		
		if (channelIndex < 0 || channelIndex >= channelCount) {
			return bRet;
		}
		
		NVRChannelInfo nvrChannelInfo = nvrNodeInfoItem.getNVRChannelInfo();
		if (nvrChannelInfo == null) {
			return bRet;
		}
		
		// Check for threads
		QueryNVRChannelSerialBitmapThread queryChannelSerialBitmapThread = (QueryNVRChannelSerialBitmapThread)nvrNodeInfoItem.getChannelSerialBitmapThread(channelIndex);
		if (queryChannelSerialBitmapThread != null && queryChannelSerialBitmapThread.isResolutionCIF() == bsSubStream) {
			bRet = true;
			return bRet;			
		}
		// Stopping first means a thread for the other stream type is not left running when the
		// slot is overwritten below.
		stopToQueryNVRChannelSerialBitmap(receiverAction, nvrInfo, channelIndex);
		
		int selectedStreamIdx = SelectionStreamUserDefault.sharedInstance().getSavedSteamIdx(nvrInfo, channelIndex);
		// -1 means no saved user choice for this channel, so the stream index falls back to the
		// one MultiStreamManager reports for the device's IP.
		if (selectedStreamIdx == -1){
			selectedStreamIdx = MultiStreamManager.sharedManager().getChannelStreamIndex(nvrInfo.getIPAddr(), channelIndex);
		}

		queryChannelSerialBitmapThread = new QueryNVRChannelSerialBitmapThread(this, nvrNodeInfoItem, channelIndex, bsSubStream, isSingleView, selectedStreamIdx);
		if (queryChannelSerialBitmapThread == null) {
			return bRet;
		}

		nvrNodeInfoItem.setChannelSerialBitmapThread(channelIndex, queryChannelSerialBitmapThread);
		queryChannelSerialBitmapThread.start();

		bRet = true;		
		return bRet;
	}
	
	public boolean stopToQueryNVRChannelSerialBitmap(String receiverAction, NVRInfo nvrInfo, int channelIndex) {
		
		boolean bRet = false;
		
		NVRNodeInfo nvrNodeInfoItem = findNVRNodeInfo(receiverAction, nvrInfo);
		if (nvrNodeInfoItem == null) {
			return bRet;
		}
		
		final int channelCount = nvrNodeInfoItem.getChannelCount();
		if (channelCount == 0) {
			return bRet;
		}
		
		if (channelIndex < 0 || channelIndex >= channelCount) {
			return bRet;
		}
		
		NVRChannelInfo nvrChannelInfo = nvrNodeInfoItem.getNVRChannelInfo();
		if (nvrChannelInfo == null) {
			return bRet;
		}
		
		// Validation matches the query method, so an out-of-range index never reaches the record.
		nvrNodeInfoItem.stopChannelSerialBitmapThread(channelIndex);
		bRet = true;

		return bRet;
	}
	
	public boolean stopToQueryAllNVRChannelSerialBitmap(String receiverAction) {
		
		NVRNodeInfo nvrNodeInfoItem = null;
		final int count = mNVRNodeInfoList.size();
		for (int i = 0; i < count; i++) {
			nvrNodeInfoItem = mNVRNodeInfoList.get(i);
			if (nvrNodeInfoItem == null 
				|| receiverAction.equals(nvrNodeInfoItem.getRecevierAction()) == false) {
				
				continue;
			}
			
			// Stops serial bitmap threads on every record of the action.
			nvrNodeInfoItem.stopAllChannelSerialBitmapThread();
		} // end for		
		
		return true;
	}
	
	/*------------------------------Channel PTZ Capability------------------------------*/
	
	public boolean queryNVRChannelPTZCapability(String receiverAction, NVRInfo nvrInfo, int channelIndex) {
		
		boolean bRet = false;
		
		// Starts a capability thread only if the channel has none; an existing thread, finished or
		// not, makes the call return true without starting another.
		final NVRNodeInfo nvrNodeInfoItem = findNVRNodeInfo(receiverAction, nvrInfo);
		if (nvrNodeInfoItem == null) {
			return bRet;
		}
		
		final int channelCount = nvrNodeInfoItem.getChannelCount();
		if (channelCount == 0) {
			return bRet;
		}
		
		if (channelIndex < 0 || channelIndex >= channelCount) {
			return bRet;
		}
		
		NVRChannelInfo nvrChannelInfo = nvrNodeInfoItem.getNVRChannelInfo();
		if (nvrChannelInfo == null) {
			return bRet;
		}
		
		// Check for threads
		if (nvrNodeInfoItem.getChannelPTZCapabilityThread(channelIndex) != null) {
			bRet = true;
			return bRet;			
		}

		QueryNVRChannelPTZCapabilityThread queryChannelPTZCapabilityThread = new QueryNVRChannelPTZCapabilityThread(this, nvrNodeInfoItem, channelIndex);
		if (queryChannelPTZCapabilityThread == null) {
			return bRet;
		}

		nvrNodeInfoItem.setChannelPTZCapabilityThread(channelIndex, queryChannelPTZCapabilityThread);
		queryChannelPTZCapabilityThread.start();
		
		bRet = true;		
		return bRet;
	}
	
	public boolean stopToQueryNVRChannelPTZCapability(String receiverAction, NVRInfo nvrInfo, int channelIndex) {
		
		boolean bRet = false;
		
		NVRNodeInfo nvrNodeInfoItem = findNVRNodeInfo(receiverAction, nvrInfo);
		if (nvrNodeInfoItem == null) {
			return bRet;
		}
		
		final int channelCount = nvrNodeInfoItem.getChannelCount();
		if (channelCount == 0) {
			return bRet;
		}
		
		if (channelIndex < 0 || channelIndex >= channelCount) {
			return bRet;
		}
		
		NVRChannelInfo nvrChannelInfo = nvrNodeInfoItem.getNVRChannelInfo();
		if (nvrChannelInfo == null) {
			return bRet;
		}
		
		// The thread is stopped through the record; the record's other per-channel slots are not
		// touched here.
		nvrNodeInfoItem.stopChannelPTZCapabilityThread(channelIndex);
		
		bRet = true;

		return bRet;
	}
	
	public boolean stopToQueryAllNVRChannelPTZCapability(String receiverAction) {
		
		NVRNodeInfo nvrNodeInfoItem = null;
		final int count = mNVRNodeInfoList.size();
		for (int i = 0; i < count; i++) {
			nvrNodeInfoItem = mNVRNodeInfoList.get(i);
			if (nvrNodeInfoItem == null 
				|| receiverAction.equals(nvrNodeInfoItem.getRecevierAction()) == false) {
				
				continue;
			}
			
			nvrNodeInfoItem.stopAllChannelPTZCapabilityThread();
		} // end for		
		
		return true;
	}	
	
	/*------------------------------Channel Status------------------------------*/
	
	public boolean queryNVRChannelStatus(String receiverAction, NVRInfo nvrInfo) {

		// One status thread per record covers the whole device, so this method takes no channel
		// index; an existing thread is reused.
		boolean bRet = false;
		
		NVRNodeInfo nvrNodeInfoItem = findNVRNodeInfo(receiverAction, nvrInfo);
		if (nvrNodeInfoItem == null) {
			return bRet;
		}
		
		NVRChannelInfo nvrChannelInfo = nvrNodeInfoItem.getNVRChannelInfo();
		if (nvrChannelInfo == null) {
			return bRet;
		}

		if (nvrNodeInfoItem.getChannelStatusThread() != null) {
			bRet = true;
			return bRet;
		}

		QueryNVRChannelStatusThread queryChannelStatusThread = new QueryNVRChannelStatusThread(this, nvrNodeInfoItem);
		if (queryChannelStatusThread == null) {
			return bRet;
		}

		nvrNodeInfoItem.setChannelStatusThread(queryChannelStatusThread);
		queryChannelStatusThread.start();
		
		bRet = true;
		return bRet;
	}
	
	public boolean stopToQueryNVRChannelStatus(String receiverAction, NVRInfo nvrInfo) {
		
		boolean bRet = false;
		
		NVRNodeInfo nvrNodeInfoItem = findNVRNodeInfo(receiverAction, nvrInfo);
		if (nvrNodeInfoItem == null) {
			return bRet;
		}
		
		// Channel info is not required here, unlike the status query.
		nvrNodeInfoItem.stopChannelStatusThread();
		bRet = true;
		
		return bRet;
	}
	
	public boolean stopToQueryAllNVRChannelStatus(String receiverAction) {
		
		NVRNodeInfo nvrNodeInfoItem = null;
		final int count = mNVRNodeInfoList.size();
		for (int i = 0; i < count; i++) {
			nvrNodeInfoItem = mNVRNodeInfoList.get(i);
			if (nvrNodeInfoItem == null 
				|| receiverAction.equals(nvrNodeInfoItem.getRecevierAction()) == false) {
				
				continue;
			}
			
			nvrNodeInfoItem.stopChannelStatusThread();
		} // end for		
		
		return true;
	}
	
	/*------------------------------Event Log------------------------------*/

	public boolean resetNVREventLog(String receiverAction, NVRInfo nvrInfo) {

		// Clears the event log data held in the channel info; a running event log thread is not
		// stopped.
		boolean bRet = false;
		
		NVRNodeInfo nvrNodeInfoItem = findNVRNodeInfo(receiverAction, nvrInfo);
		if (nvrNodeInfoItem == null) {
			return bRet;
		}
			
		NVRChannelInfo nvrChannelInfo = nvrNodeInfoItem.getNVRChannelInfo();
		if (nvrChannelInfo == null) {
			return bRet;
		}
		
		nvrChannelInfo.resetEventLogInfo();

		bRet = true;
		
		return bRet;
	}
	
	public boolean queryNVREventLog(String receiverAction, NVRInfo nvrInfo, int minutes) {

		// A minutes value of 0 is rejected, but any other value, negative included, is passed on.
		// If a log thread is already running, true is returned without resetting, so the earlier
		// results stay and the new minutes value is not applied.
		boolean bRet = false;
		
		if (minutes == 0) {
			return bRet;
		}
		
		NVRNodeInfo nvrNodeInfoItem = findNVRNodeInfo(receiverAction, nvrInfo);
		if (nvrNodeInfoItem == null) {
			return bRet;
		}
			
		NVRChannelInfo nvrChannelInfo = nvrNodeInfoItem.getNVRChannelInfo();
		if (nvrChannelInfo == null) {
			return bRet;
		}

		if (nvrNodeInfoItem.getEventLogThread() != null) {
			bRet = true;
			return bRet;
		}

		// The old log data is cleared before the new thread starts, so its results are not mixed
		// with those of the previous query.
		nvrChannelInfo.resetEventLogInfo();
		
		QueryNVREventLogThread queryEventLogThread = new QueryNVREventLogThread(this, nvrNodeInfoItem, minutes);

		nvrNodeInfoItem.setEventLogThread(queryEventLogThread);
		queryEventLogThread.start();
		
		bRet = true;		
		return bRet;
	}
	
	public boolean stopToQueryNVREventLog(String receiverAction, NVRInfo nvrInfo) {
		
		boolean bRet = false;
		
		NVRNodeInfo nvrNodeInfoItem = findNVRNodeInfo(receiverAction, nvrInfo);
		if (nvrNodeInfoItem == null) {
			return bRet;
		}
		
		NVRChannelInfo nvrChannelInfo = nvrNodeInfoItem.getNVRChannelInfo();
		if (nvrChannelInfo == null) {
			return bRet;
		}
		
		// Only this record's event log thread is stopped; the collected log data remains until the
		// next reset or query.
		nvrNodeInfoItem.stopEventLogThread();
		
		bRet = true;

		return bRet;
	}

	public boolean resetNVREventLogCountTime(String receiverAction, NVRInfo nvrInfo) {

		boolean bRet = false;
		
		// Returns false when the record has no count thread; otherwise the thread's own query time
		// is reset through resetQueryEventLogTime.
		NVRNodeInfo nvrNodeInfoItem = findNVRNodeInfo(receiverAction, nvrInfo);
		if (nvrNodeInfoItem == null) {
			return bRet;
		}
			
		QueryNVREventLogCountThread queryEventLogCountThread = (QueryNVREventLogCountThread)nvrNodeInfoItem.getEventLogCountThread();
		if (queryEventLogCountThread == null) {
			return bRet;
		}

		queryEventLogCountThread.resetQueryEventLogTime();

		bRet = true;
		
		return bRet;
	}
	
	public boolean queryNVREventLogCount(String receiverAction, NVRInfo nvrInfo) {

		// Polls every registered record, not only the given one; the first round runs 10000 ms (10
		// s) after the call, and the method always returns true.
		boolean bRet = true;
		
		mQueryLogHandler.postDelayed(queryInfoRunnable, 10000);
		return bRet;
	}
	
	// Starts an event log count query for every NVR, then reschedules itself
	private Runnable queryInfoRunnable = new Runnable(){

		@Override
		public void run() {
			// Runs on the main thread. For each record, queryLogCount repeats the lookup with that
			// record's own action and info, which returns the first record equal to it, and starts
			// a count thread only if that record holds none.
			for (NVRNodeInfo nvrNodeInfoItem : mNVRNodeInfoList) {
				NVRInfo nvrInfoItem = nvrNodeInfoItem.getNVRInfo();
				queryLogCount(nvrNodeInfoItem.getRecevierAction(), nvrInfoItem);
			}
			// Reposts itself every 10 s until stopToQueryNVREventLogCount or onDestroy removes it
			// from the handler.
			mQueryLogHandler.postDelayed(queryInfoRunnable, 10000);
		}
		
	};
	
	/**
	 * A record that still holds a count thread gets no new one on this tick, so each record has at
	 * most one count thread at a time.
	 */
	private void queryLogCount(String receiverAction, NVRInfo nvrInfo) {

		NVRNodeInfo nvrNodeInfoItem = findNVRNodeInfo(receiverAction, nvrInfo);
		if (nvrNodeInfoItem == null) {
			return;
		}
			
		NVRChannelInfo nvrChannelInfo = nvrNodeInfoItem.getNVRChannelInfo();
		if (nvrChannelInfo == null) {
			return;
		}

		if (nvrNodeInfoItem.getEventLogCountThread() != null) {
			return;
		}
		QueryNVREventLogCountThread queryEventLogCountThread = new  QueryNVREventLogCountThread(this, nvrNodeInfoItem);

		nvrNodeInfoItem.setEventLogCountThread(queryEventLogCountThread);
		queryEventLogCountThread.start();
	}
	
	public boolean stopToQueryNVREventLogCount(String receiverAction, NVRInfo nvrInfo) {
		
		boolean bRet = false;
		
		// The periodic Runnable is removed for all records before the lookup, even when the lookup
		// then fails; other records' existing count threads keep running, but no new ones are
		// started.
		mQueryLogHandler.removeCallbacks(queryInfoRunnable);
		
		NVRNodeInfo nvrNodeInfoItem = findNVRNodeInfo(receiverAction, nvrInfo);
		if (nvrNodeInfoItem == null) {
			return bRet;
		}
		
		NVRChannelInfo nvrChannelInfo = nvrNodeInfoItem.getNVRChannelInfo();
		if (nvrChannelInfo == null) {
			return bRet;
		}
				
		nvrNodeInfoItem.stopEventLogCountThread();
		
		bRet = true;

		return bRet;
	}
	
	/*------------------------------PTZ Control------------------------------*/
	
	public boolean startNVRPTZCtrl(String receiverAction, NVRInfo nvrInfo, int channelIndex, int ptzCmd) {
		
		// One PTZ control thread per record is created lazily and started once; every call,
		// including the first, then adds the channel and command to it. There is no channel range
		// check here.
		boolean bRet = false;
		
		NVRNodeInfo nvrNodeInfoItem = findNVRNodeInfo(receiverAction, nvrInfo);
		if (nvrNodeInfoItem == null) {
			return bRet;
		}
		
		PTZCtrlThread ptzCtrlThread = (PTZCtrlThread)nvrNodeInfoItem.getPTZCtrlThread();
		if (ptzCtrlThread == null) {

			ptzCtrlThread = new PTZCtrlThread(this, nvrNodeInfoItem);
			if (ptzCtrlThread == null) {
				return bRet;
			}

			nvrNodeInfoItem.setPTZCtrlThread(ptzCtrlThread);
			ptzCtrlThread.start();
		}
		
		ptzCtrlThread.add(channelIndex, ptzCmd);
		
		bRet = true;
		
		return bRet;
	}
	
	public boolean stopNVRPTZCtrl(String receiverAction, NVRInfo nvrInfo) {
		
		boolean bRet = false;
		
		NVRNodeInfo nvrNodeInfoItem = findNVRNodeInfo(receiverAction, nvrInfo);
		if (nvrNodeInfoItem == null) {
			return bRet;
		}

		// Stops this record's control thread; the next startNVRPTZCtrl call creates a new thread
		// only if the stored slot reads null again.
		nvrNodeInfoItem.stopPTZCtrlThread();
		
		bRet = true;
		return bRet;
	}
	
	public boolean stopAllNVRPTZCtrl(String receiverAction) {
		
		NVRNodeInfo nvrNodeInfoItem = null;
		final int count = mNVRNodeInfoList.size();
		for (int i = 0; i < count; i++) {
			nvrNodeInfoItem = mNVRNodeInfoList.get(i);
			if (nvrNodeInfoItem == null 
				|| receiverAction.equals(nvrNodeInfoItem.getRecevierAction()) == false) {
				
				continue;
			}
			
			// Stops the PTZ control thread of every record registered under the action.
			nvrNodeInfoItem.stopPTZCtrlThread();
		} // end for		
		
		return true;
	}
	
	/*------------------------------PTZ Preset Table------------------------------*/
	
	public boolean queryNVRPTZPresetTable(String receiverAction, NVRInfo nvrInfo, int channelIndex) {

		// Per-channel preset table fetch: an existing thread for the channel makes the call return
		// true without restarting. Unlike the bitmap methods, channelIndex is not range-checked
		// here.
		boolean bRet = false;
		
		NVRNodeInfo nvrNodeInfoItem = findNVRNodeInfo(receiverAction, nvrInfo);
		if (nvrNodeInfoItem == null) {
			return bRet;
		}
		
		NVRChannelInfo nvrChannelInfo = nvrNodeInfoItem.getNVRChannelInfo();
		if (nvrChannelInfo == null) {
			return bRet;
		}

		QueryNVRChannelPTZPresetTableThread queryPTZPresetTableThread = (QueryNVRChannelPTZPresetTableThread)nvrNodeInfoItem.getPTZPresetTableThread(channelIndex);
		if (queryPTZPresetTableThread != null) {
			bRet = true;
			return bRet;			
		}

		queryPTZPresetTableThread = new QueryNVRChannelPTZPresetTableThread(this, nvrNodeInfoItem, channelIndex);
		if (queryPTZPresetTableThread == null) {
			return bRet;
		}

		nvrNodeInfoItem.setPTZPresetTableThread(channelIndex, queryPTZPresetTableThread);
		queryPTZPresetTableThread.start();
		
		bRet = true;		
		return bRet;
	}
	
	public boolean stopToQueryNVRPTZPresetTable(String receiverAction, NVRInfo nvrInfo, int channelIndex) {
		
		boolean bRet = false;

		NVRNodeInfo nvrNodeInfoItem = findNVRNodeInfo(receiverAction, nvrInfo);
		if (nvrNodeInfoItem == null) {
			return bRet;
		}
		
		NVRChannelInfo nvrChannelInfo = nvrNodeInfoItem.getNVRChannelInfo();
		if (nvrChannelInfo == null) {
			return bRet;
		}
		
		// Stops the preset table thread for one channel only; other channels keep theirs.
		nvrNodeInfoItem.stopPTZPresetTableThread(channelIndex);
		
		bRet = true;

		return bRet;
	}
	
	public boolean stopToQueryAllNVRPTZPresetTable(String receiverAction) {
		
		NVRNodeInfo nvrNodeInfoItem = null;
		final int count = mNVRNodeInfoList.size();
		for (int i = 0; i < count; i++) {
			nvrNodeInfoItem = mNVRNodeInfoList.get(i);
			if (nvrNodeInfoItem == null 
				|| receiverAction.equals(nvrNodeInfoItem.getRecevierAction()) == false) {
				
				continue;
			}
			
			// Stops every channel's preset table thread on each record of the action.
			nvrNodeInfoItem.stopAllPTZPresetTableThread();
		} // end for		
		
		return true;
	}
	
	/*------------------------------PTZ Preset Control------------------------------*/
	
	public boolean startNVRPTZPresetCtrl(String receiverAction, NVRInfo nvrInfo, int channelIndex, int presetNo) {
		
		// Same lazy single-thread pattern as PTZ control: the first call creates and starts the
		// record's preset control thread, and every call adds the channel and preset number to it.
		boolean bRet = false;
		
		NVRNodeInfo nvrNodeInfoItem = findNVRNodeInfo(receiverAction, nvrInfo);
		if (nvrNodeInfoItem == null) {
			return bRet;
		}
		
		PTZPresetCtrlThread ptzPresetCtrlThread = (PTZPresetCtrlThread)nvrNodeInfoItem.getPTZPresetCtrlThread();
		if (ptzPresetCtrlThread == null) {

			ptzPresetCtrlThread = new PTZPresetCtrlThread(this, nvrNodeInfoItem);
			if (ptzPresetCtrlThread == null) {
				return bRet;
			}

			nvrNodeInfoItem.setPTZPresetCtrlThread(ptzPresetCtrlThread);
			ptzPresetCtrlThread.start();
		}
		
		ptzPresetCtrlThread.add(channelIndex, presetNo);
		
		bRet = true;
		
		return bRet;
	}
	
	public boolean stopNVRPTZPresetCtrl(String receiverAction, NVRInfo nvrInfo) {
		
		boolean bRet = false;
		
		NVRNodeInfo nvrNodeInfoItem = findNVRNodeInfo(receiverAction, nvrInfo);
		if (nvrNodeInfoItem == null) {
			return bRet;
		}

		// Stops this record's preset control thread.
		nvrNodeInfoItem.stopPTZPresetCtrlThread();
		
		bRet = true;
		return bRet;
	}
	
	public boolean stopAllNVRPTZPresetCtrl(String receiverAction) {
		
		NVRNodeInfo nvrNodeInfoItem = null;
		final int count = mNVRNodeInfoList.size();
		for (int i = 0; i < count; i++) {
			nvrNodeInfoItem = mNVRNodeInfoList.get(i);
			if (nvrNodeInfoItem == null 
				|| receiverAction.equals(nvrNodeInfoItem.getRecevierAction()) == false) {
				
				continue;
			}
			
			// Stops the preset control thread on each record registered under the action.
			nvrNodeInfoItem.stopPTZPresetCtrlThread();
		} // end for		
		
		return true;
	}
	
	/*------------------------------Client Notification------------------------------*/

	public boolean queryNVRClientNotification(String receiverAction, NVRInfo nvrInfo) {

		// One notification thread per record; an existing one is kept and the call returns true.
		boolean bRet = false;
		
		NVRNodeInfo nvrNodeInfoItem = findNVRNodeInfo(receiverAction, nvrInfo);
		if (nvrNodeInfoItem == null) {
			return bRet;
		}
		
		QueryNVRClientNotificationThread queryNVRClientNotificationThread = (QueryNVRClientNotificationThread)nvrNodeInfoItem.getClientNotificationThread();
		if (queryNVRClientNotificationThread != null) {
			bRet = true;
			return bRet;
		}

        queryNVRClientNotificationThread = new QueryNVRClientNotificationThread(this, nvrNodeInfoItem);
		if (queryNVRClientNotificationThread == null) {
			return bRet;
		}
		
		nvrNodeInfoItem.setClientNotificationThread(queryNVRClientNotificationThread);
		queryNVRClientNotificationThread.start();
		
		bRet = true;
		
		return bRet;
	}
	
	public boolean stopToQueryNVRClientNotification(String receiverAction, NVRInfo nvrInfo) {
		
		// Instead of a stop call on the record, this sets the abort flag on the thread and clears
		// the slot itself, without waiting, so a later query creates a fresh thread even while the
		// old one is still ending.
		boolean bRet = true;

		NVRNodeInfo nvrNodeInfoItem = findNVRNodeInfo(receiverAction, nvrInfo);
		if (nvrNodeInfoItem == null) {
			bRet = false;
			return bRet;
		}
		// The stored thread must be a SvrThread or a subclass of it, or this cast throws
		// ClassCastException.
		SvrThread sv_ClientNotificationThread = (SvrThread)nvrNodeInfoItem.getClientNotificationThread();
		if(sv_ClientNotificationThread != null){
			sv_ClientNotificationThread.setUserAbort(true);
		}
		
		nvrNodeInfoItem.setClientNotificationThread(null);
		return bRet;
	}	
	
	/*------------------------------Playback Session------------------------------*/
	
	public boolean queryNVRPlaybackSession(String receiverAction, NVRInfo nvrInfo, int channelIndex, int recordingType, String startTime, String endTime) {

		// Unlike most query methods, this always replaces the channel's session thread: an
		// existing one is stopped and a new one is started for the given recording type and time
		// range.
		boolean bRet = false;
		
		NVRNodeInfo nvrNodeInfoItem = findNVRNodeInfo(receiverAction, nvrInfo);
		if (nvrNodeInfoItem == null) {
			return bRet;
		}
		
		NVRChannelInfo nvrChannelInfo = nvrNodeInfoItem.getNVRChannelInfo();
		if (nvrChannelInfo == null) {
			return bRet;
		}

		QueryNVRChannelPlaybackSessionThread query_playbackSessionThread = (QueryNVRChannelPlaybackSessionThread)nvrNodeInfoItem.getPlaybackSessionThread(channelIndex);
		if (query_playbackSessionThread != null) 
			nvrNodeInfoItem.stopPlaybackSessionThread(channelIndex);//If thread is not null, it will cause playback channel to keep loading.

		query_playbackSessionThread = new QueryNVRChannelPlaybackSessionThread(this, nvrNodeInfoItem, channelIndex, recordingType, startTime, endTime);
		if (query_playbackSessionThread == null) {
			return bRet;
		}

		nvrNodeInfoItem.setPlaybackSessionThread(channelIndex, query_playbackSessionThread);
		query_playbackSessionThread.start();
		
		bRet = true;		
		return bRet;
	}

	//Alarmlog event
	public boolean queryNVRPlaybackSession(String receiverAction, NVRInfo nvrInfo, int channelIndex, String eventID, String seqNum, String eventTime) {

		// Event-based variant: it identifies the recording by event id, sequence number and event
		// time instead of a time range, with the same stop-then-replace handling.
		boolean bRet = false;
		
		NVRNodeInfo nvrNodeInfoItem = findNVRNodeInfo(receiverAction, nvrInfo);
		if (nvrNodeInfoItem == null) {
			return bRet;
		}
		
		NVRChannelInfo nvrChannelInfo = nvrNodeInfoItem.getNVRChannelInfo();
		if (nvrChannelInfo == null) {
			return bRet;
		}

		QueryNVRChannelPlaybackSessionThread query_playbackSessionThread = (QueryNVRChannelPlaybackSessionThread)nvrNodeInfoItem.getPlaybackSessionThread(channelIndex);
		if (query_playbackSessionThread != null) 
			nvrNodeInfoItem.stopPlaybackSessionThread(channelIndex);//If thread is not null, it will cause playback channel to keep loading.

		query_playbackSessionThread = new QueryNVRChannelPlaybackSessionThread(this, nvrNodeInfoItem, channelIndex, eventID, seqNum, eventTime);
		if (query_playbackSessionThread == null) {
			return bRet;
		}

		nvrNodeInfoItem.setPlaybackSessionThread(channelIndex, query_playbackSessionThread);
		query_playbackSessionThread.start();
		
		bRet = true;		
		return bRet;
	}
	
	
	public boolean stopToQueryNVRPlaybackSession(String receiverAction, NVRInfo nvrInfo, int channelIndex) {
		
		boolean bRet = false;
		
		NVRNodeInfo nvrNodeInfoItem = findNVRNodeInfo(receiverAction, nvrInfo);
		if (nvrNodeInfoItem == null) {
			return bRet;
		}
		
		NVRChannelInfo nvrChannelInfo = nvrNodeInfoItem.getNVRChannelInfo();
		if (nvrChannelInfo == null) {
			return bRet;
		}
		
		// Stops the channel's session thread; any playback control thread for the channel is left
		// running.
		nvrNodeInfoItem.stopPlaybackSessionThread(channelIndex);
		
		bRet = true;

		return bRet;
	}
	
	/*------------------------------Playback Control------------------------------*/
	
	public boolean startNVRPlaybackCtrl(String receiverAction, NVRInfo nvrInfo, int channelIndex, String sessionID, String command, String param) {
		
		// Per-channel playback control thread, created and started on first use, with each command
		// then added to it together with its session id and parameter. The record must exist, but
		// no channel info check is made.
		boolean bRet = false;
		
		NVRNodeInfo nvrNodeInfoItem = findNVRNodeInfo(receiverAction, nvrInfo);
		if (nvrNodeInfoItem == null) {
			return bRet;
		}
		
		PlaybackCtrlThread playbackCtrlThread = (PlaybackCtrlThread)nvrNodeInfoItem.getPlaybackCtrlThread(channelIndex);
		if (playbackCtrlThread == null) {

			playbackCtrlThread = new PlaybackCtrlThread(this, nvrNodeInfoItem);
			
			nvrNodeInfoItem.setPlaybackCtrlThread(channelIndex, playbackCtrlThread);
			playbackCtrlThread.start();
		}
		
		playbackCtrlThread.add(sessionID, command, param);
		
		bRet = true;		
		return bRet;
	}

	
	public boolean stopNVRPlaybackCtrl(String receiverAction, NVRInfo nvrInfo, int channelIndex) {
		
		boolean bRet = false;
		
		NVRNodeInfo nvrNodeInfoItem = findNVRNodeInfo(receiverAction, nvrInfo);
		if (nvrNodeInfoItem == null) {
			return bRet;
		}

		// Stops only this channel's playback control thread.
		nvrNodeInfoItem.stopPlaybackCtrlThread(channelIndex);
		bRet = true;
		
		return bRet;
	}
	
	/*------------------------------Channel Playback Serial Bitmap------------------------------*/
	
	public boolean queryNVRChannelPlaybackSerialBitmap(String receiverAction, NVRInfo nvrInfo, int channelIndex, String sessionID) {
		
		// Always restarts: any existing playback serial bitmap thread for the channel is stopped,
		// and a new one built with the session id is stored through setPlaybackSerialBitmapThread,
		// a different slot from the one the live serial bitmap methods use.
		boolean bRet = false;
		
		NVRNodeInfo nvrNodeInfoItem = findNVRNodeInfo(receiverAction, nvrInfo);
		if (nvrNodeInfoItem == null) {
			return bRet;
		}
		
		NVRChannelInfo nvrChannelInfo = nvrNodeInfoItem.getNVRChannelInfo();
		if (nvrChannelInfo == null) {
			return bRet;
		}

		if (nvrNodeInfoItem.getPlaybackSerialBitmapThread(channelIndex) != null) {
			nvrNodeInfoItem.stopPlaybackSerialBitmapThread(channelIndex);
		}

		QueryNVRChannelSerialBitmapThread queryPlaybackSerialBitmapThread = new QueryNVRChannelSerialBitmapThread(this, nvrNodeInfoItem, channelIndex, sessionID);
		if (queryPlaybackSerialBitmapThread == null) {
			return bRet;
		}

		nvrNodeInfoItem.setPlaybackSerialBitmapThread(channelIndex, queryPlaybackSerialBitmapThread);
		queryPlaybackSerialBitmapThread.start();
		
		bRet = true;		
		return bRet;
	}

	
	public boolean stopToQueryNVRChannelPlaybackSerialBitmap(String receiverAction, NVRInfo nvrInfo, int channelIndex) {
		
		boolean bRet = false;
		
		NVRNodeInfo nvrNodeInfoItem = findNVRNodeInfo(receiverAction, nvrInfo);
		if (nvrNodeInfoItem == null) {
			return bRet;
		}
		
		NVRChannelInfo nvrChannelInfo = nvrNodeInfoItem.getNVRChannelInfo();
		if (nvrChannelInfo == null) {
			return bRet;
		}
		
		// Stops the channel's playback serial bitmap thread through the playback slot.
		nvrNodeInfoItem.stopPlaybackSerialBitmapThread(channelIndex);
		
		bRet = true;

		return bRet;
	}

	
	public  void  setIsSingleView( boolean IsSingleView)
	{
        
		// Affects only serial bitmap threads created after this call.
		this.isSingleView = IsSingleView;
		
	}
	
	public  boolean IsSingleView()
	{
		return isSingleView;
	}

    /**
     * Returns the channel from the first entry whose IP matches. An entry is appended on each
     * successful fetch, so if the same device was added under two actions, only the first copy is
     * consulted.
     */
    public QChannel getChannelInfo(String nvrIP, int idx){
		for(ChannelInformation chInfo : ChannelInfoList){
			if(chInfo.isEqual(nvrIP)){
				return  chInfo.getChannel(idx);
			}
		}
		return null;
	}

    /**
     * Must be set before any fetch runs, because both writing and parsing streamInfo.xml build the
     * path from it.
     */
    public void setFilepath(String filepath){
		filerootPath = filepath;
	}
    
    /**
     * Appends every channel group the current handler parsed, after setting each channel's stream
     * id to its mobileAvailableStreamId and tagging it with the server IP; chHandler must be
     * non-null, which onPostExecute checks before calling.
     */
    private void addToChannelInfoList(String serverIP){
		if(ChannelInfoList == null)
			ChannelInfoList = new ArrayList<ChannelInformation>();
		for(ChannelInformation chInformation : chHandler.getAvailableChannels()){
			for (QChannel ch : chInformation.getChannelList()) {
				ch.setStreamId(ch.mobileAvailableStreamId());
				ch.serverIP = serverIP;
			}
			ChannelInfoList.add(chInformation);
		}	
	}
    
    /**
     * Same as addToChannelInfoList except that channels are not tagged with a server IP.
     */
    private void initChannelInfoList(){
		if(ChannelInfoList == null)
			ChannelInfoList = new ArrayList<ChannelInformation>();
		for(ChannelInformation chInformation : chHandler.getAvailableChannels()){
			for (QChannel ch : chInformation.getChannelList()) {
				ch.setStreamId(ch.mobileAvailableStreamId());
			}
			ChannelInfoList.add(chInformation);
		}	
	}
    
    /**
     * A negative index gives false. Otherwise the first entry matching the IP decides: the result
     * is that of setStreamId, or false if the channel is null; no matching entry also gives false.
     */
    public Boolean setCurrStreamId(String nvrIP, int chIdx, int streamId){
		if(chIdx >= 0){
			for(ChannelInformation chInfo : ChannelInfoList){
				if(chInfo.isEqual(nvrIP)){
					QChannel ch = chInfo.getChannel(chIdx);
					return ch != null && ch.setStreamId(streamId);
				}
			}
		}
    	return false;
	}
    
	/**
	 * Returns false for a null list, a negative index, no matching IP or a null channel; only the
	 * first entry whose IP matches is checked.
	 */
	public boolean isMultiStreamChannel(String nvrIP, int chIdx) {
		boolean ret = false;
		if(ChannelInfoList == null)
			return ret;
		if(chIdx >= 0){
			for(ChannelInformation chInfo : ChannelInfoList){
				if(chInfo.isEqual(nvrIP)){
					QChannel ch = chInfo.getChannel(chIdx);
					ret = ch != null && ch.isMultiStreamChannel();
					return ret;
				}
			}
			// Reached only when the index is non-negative and no entry matches the IP.
			Log.e("Orin", "null ch 2");
		}
		return ret;
	}
	
	/**
	 * Removes the channel at idx from the first entry whose IP matches; a NullPointerException,
	 * such as a list not yet created, is caught and printed.
	 */
	public void removeChannelInfo(String nvrIP, int idx){
		try {
			for(ChannelInformation chInfo : ChannelInfoList){
					if(chInfo.isEqual(nvrIP)){
						chInfo.removeChannelAtIndex(idx);
						return;
					}
				}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Empties the list but keeps the list object, so later appends reuse it; node records and
	 * their threads are not affected.
	 */
	public void resetChannelInfo(){
		Log.e("Lysa", "NVRService  --  resetChannelInfo()");
		if(ChannelInfoList != null){
			ChannelInfoList.clear();
		}
	}
	
	/**
	 * Same effect as the no-argument version.
	 */
	public void resetChannelInfo(Activity mContext){
		Log.e("Lysa", "NVRService  --  resetChannelInfo(Activity mContext)");
		if(ChannelInfoList != null){
			ChannelInfoList.clear();
		}
	}
	
    /**
     * Fetches one device's multistream info in the background and turns it into channel entries on
     * the main thread. Arguments are in the order addNVRInfo passes them; on a network failure the
     * fetch repeats while StaticStatusSaver still returns an access address.
     */
    private class AddStreamInfoTask extends AsyncTask<String, Void, Void> {
		/**
		 * Set only after the built URL passes the pattern check; onPostExecute uses it to tag the
		 * parsed channels.
		 */
		String serverIP = "";
		Boolean SSL = false;
		/**
		 * The task's own parse result, filled by parseStreamInfo; it stays null if parsing never
		 * runs.
		 */
		XmlParseHandler handler = null;
    	public AddStreamInfoTask(Boolean useSSL){
    		SSL = useSSL;
    		// Creating a task replaces the handler left in the service field by any earlier
    		// one. parseStreamInfo fills the task's own handler, which onPostExecute then
    		// stores in the field.
    		chHandler = new XmlParseHandler();
    	}
		@Override
		protected Void doInBackground(String... params) {
			// Each pass builds a new HTTP client and shuts it down at the end. For example, the
			// first pass fails with an IOException, accessFail is recorded for that address, and
			// the loop runs again as long as getAccessAddr still returns an address, ending on
			// success or once it returns null.
			boolean access = true;
			do {				
			 	access = true;
			 	// The port string must be numeric; a NumberFormatException here is not caught by
			 	// any handler below.
			 	HttpClient hc = AndroidUtil.getNewHttpClient(Integer.parseInt(params[1]));
			 	String httphead;
	    		if (SSL) {
	    			httphead = "https";
	    		} else {
	    			httphead= "http";
	    		}	    		
	    		// An address from the saver is preferred, and the raw IP is used when it has none.
	    		String addr = StaticStatusSaver.sharedSaver().getAccessAddr(params[0], Integer.parseInt(params[1]));
	    		if (addr == null) {
	    			addr = params[0];
	    		}
	    		if(addr == null) return null;
			 	HttpGet httpget = null;
			 	String url = httphead + "://" + addr +  "/cgi-bin/getmultistreaminfo.cgi?";
			 	String URL_REGEX = "^((http[s]?):\\/)?\\/?([^:\\/\\s]+)((\\/\\w+)*\\/)([\\w\\-\\.]+[^#?\\s]+)(.*)?(#[\\w\\-]+)?$";
			 	
			 	// If the built URL does not match the pattern, the task ends without any request.
			 	// In that case serverIP stays empty and onPostExecute finds no parsed channels.
			 	if(url.matches(URL_REGEX)){
			 		httpget = new HttpGet(url);
			 		// The Authorization header value is built by AndroidUtil.getB64Auth from the
			 		// user name and password.
			 		String auth = AndroidUtil.getB64Auth(params[2], params[3]);
			 		httpget.setHeader("Authorization", auth);
			 		serverIP = params[0];
			 	} else {
			 		return null;
			 	}
			 	
			 	
				HttpResponse response;
				HttpContext localContext = new  BasicHttpContext();
				try {			
					response = hc.execute(httpget, localContext);

					HttpEntity entity=response.getEntity();
					// A reply without an entity writes and parses nothing and leaves access true,
					// so the loop ends and onPostExecute sees a null handler.
					if(entity != null){
						 DataInputStream is = new DataInputStream(entity.getContent());
						BufferedWriter writer = null;
						try {

						String line;
						Boolean bdocbegin = false;
						
						// Opened with append false, so each pass truncates the file before
						// writing, and nothing from an earlier attempt carries over.
						FileWriter fstream = new FileWriter(filerootPath + "streamInfo.xml", false);
					    writer = new BufferedWriter(fstream);
						// Copies the server reply line by line into streamInfo.xml. Nothing is
						// kept until a line containing "<?xml" appears. At that point the root
						// element, the nvr_addr element and an opening channels tag are written. After that, only lines
						// starting with "<" are kept, and the declaration, return and nvr wrapper
						// lines are dropped.
						while ((line = is.readLine()) != null) {//Dump server return values
							if(line.contains("<?xml")){
								bdocbegin = true;
								writer.write("<Information>");
								writer.newLine();
								writer.write("<nvr_addr>" + addr + "</nvr_addr>");
								writer.newLine();
								writer.write("<channels>");
								writer.newLine();
							}
							// For reply lines "<?xml ...?>", "<return>", "<nvr>", "<channel
							// .../>", "</nvr>", only the channel line is copied after the three
							// header lines. The test is a substring match, so any line containing
							// "<nvr" or "<return" anywhere, for example "<nvr_name>", is also
							// dropped.
							if(bdocbegin && !line.contains("<?xml") && !line.contains("<return") && !line.contains("</return") && !line.contains("<nvr") && !line.contains("</nvr") && line.startsWith("<")){
								writer.write(line);
								writer.newLine();
							}
						 	
						}
						// The closing channels and root tags are written only if the declaration line was
						// seen. Otherwise the file is truncated to empty, because the writer
						// opened with append set to false.
						if(bdocbegin){ 
							writer.newLine();
							writer.write("</channels>");
							writer.newLine();
							writer.write("</Information>");
						}
						} finally {
							// The nested finally makes sure the input stream is closed even if
							// closing the writer throws.
							try {
								if (writer != null) writer.close();
							} finally {
								is.close();
							}
						}
						
						// Parsing runs only after the writer is closed, so the parser reads the
						// fully flushed file.
						parseStreamInfo(); //Parse values from XML file
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					access = false;
					StaticStatusSaver.sharedSaver().accessFail(params[0], Integer.parseInt(params[1]),addr);
				} catch (IOException e) {
					e.printStackTrace();
					access = false;
					StaticStatusSaver.sharedSaver().accessFail(params[0], Integer.parseInt(params[1]),addr);
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
				} catch (SAXException e) {
					e.printStackTrace();
				}
				// Runs after every pass, failed or not, so each retry starts with a new client.
				hc.getConnectionManager().shutdown();
				
			}while(!access && StaticStatusSaver.sharedSaver().getAccessAddr(params[0], Integer.parseInt(params[1])) != null);
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Runs on the main thread and overwrites whatever a later task's constructor put in
			// the shared field with this task's result.
			chHandler = handler;
			// Channels are appended only when the handler found at least one; otherwise the shared
			// handler is cleared and the list is not touched.
			if(chHandler != null && chHandler.getAvailableChannels().size() > 0){
				hasParseStreamInfo = true;
				addToChannelInfoList(serverIP);
			} else {
				chHandler = null;
			}
		}
		
		/**
		 * Parses the streamInfo.xml written above with a SAX reader into a new XmlParseHandler
		 * held by the task.
		 */
		public void parseStreamInfo() throws ParserConfigurationException, SAXException, IOException{
			SAXParserFactory spf = SAXParserFactory.newInstance();  
	        SAXParser sp = spf.newSAXParser();  
	        XMLReader xr = sp.getXMLReader();  
	        // Do not resolve external entities from the server response
	        try {
	        	xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        	xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        } catch (SAXException e) {
	        	e.printStackTrace();
	        }
	        // The handler is assigned before parsing, so when a SAXException stops the parse, the
	        // handler keeps whatever was read so far and onPostExecute still uses it if it holds
	        // channels.
	        handler = new XmlParseHandler();
	        InputStream is = null;
	        is = _getUserConfigFile(is, filerootPath + "streamInfo.xml");
	        
	        xr.setContentHandler(handler);  
       
	        try {
	        	// The stream is closed in finally whether parsing succeeds or throws.
	        	xr.parse(new InputSource(is));
	        } finally {
	        	if (is != null) {
	        		is.close();
	        	}
	        }
		}
		
		/**
		 * Returns a new stream for the file, or the stream passed in (null from parseStreamInfo)
		 * when the file is not found.
		 */
		private InputStream _getUserConfigFile(InputStream is, String UserConfigFile){
			try {
				is = new FileInputStream(new File(UserConfigFile));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			return is;
		}
		
	}

}
