/*
 * Fetches an NVR's event log over HTTP or HTTPS on a worker thread, stores it in a private app
 * file, and broadcasts the outcome. On MSG_THREAD_RUN, doRun calls queryEventLog, which builds the
 * request from the access address held by StaticStatusSaver and reads the whole response. It then
 * hands the response to saveEventLog, which replaces the previous file and records the entry count
 * on the channel info. After a run that was not aborted, the thread removes itself from the node
 * info and posts MSG_THREAD_QUIT.
 */
package com.ZENDAVEL.VMobile.Service;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.ZENDAVEL.VMobile.Data.NVRChannelInfo;
import com.ZENDAVEL.VMobile.Data.NVRInfo;
import com.ZENDAVEL.VMobile.Data.NVRNodeInfo;
import com.ZENDAVEL.VMobile.Data.StaticStatusSaver;
import com.ZENDAVEL.android.util.AndroidUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class QueryNVREventLogThread extends SvrThread {
	private Context mContext = null;
	/**
	 * Query window in minutes; it is sent as seconds in the sec parameter, so 30 becomes sec=1800.
	 */
	private int mMinutes = 0;	

	private static final int MAX_RESPONSE_LEN = 1024;
	private static final int EVENT_LOG_QUERY_SECONDS = 60 * 60 * 24;	//1 day
	public static final String EVENT_LOGS_FILE_NAME = "EventLogs";

	public QueryNVREventLogThread(Context context, NVRNodeInfo nvrNodeInfo, int minutes) {
		super(nvrNodeInfo);

		mContext = context;
		mMinutes = minutes;
	}

	/**
	 * Returns false only when the built URL fails the pattern check; otherwise it returns true,
	 * and network failures are reported through accessFail rather than through the result.
	 */
	private boolean queryEventLog() {
		boolean bAccess = true;
		NVRInfo nvrInfo = mNVRNodeInfo.getNVRInfo();
		NVRChannelInfo nvrChannelInfo = mNVRNodeInfo.getNVRChannelInfo();
		// The reset happens once, before the first attempt, not on each retry.
		nvrChannelInfo.resetEventLogInfo();
		byte[] byteRecv;
		HttpClient httpClient;
		String url, httphead;
		String addr;
		// retry with the next access address while one is available
		do {
			bAccess = true;
			httpClient = AndroidUtil.getNewHttpClient(nvrInfo.getPort());			
			if (nvrInfo.getUseSSL()) {
				httphead = "https";
			} else {
				httphead = "http";
			}
			addr = StaticStatusSaver.sharedSaver().getAccessAddr(nvrInfo.getIPAddr(), nvrInfo.getPort());
			// With no address recorded by the saver, the NVR's own IP address is used.
			if(addr == null)
				addr = nvrInfo.getIPAddr();
			Log.e("Morgan", "addr= "+addr);
			url = httphead + "://" + addr +  "/cgi-bin/nvrlog_xml.cgi?sec=" + String.valueOf(mMinutes*60) + "&type=12";
			if (!url.matches("^((http[s]?):\\/)?\\/?([^:\\/\\s]+)((\\/\\w+)*\\/)([\\w\\-\\.]+[^#?\\s]+)(.*)?(#[\\w\\-]+)?$")) {
				return false;
			}
			HttpGet httpget = new HttpGet(url);
			httpget.setHeader("Authorization", AndroidUtil.getB64Auth(nvrInfo.getUserName(),
					nvrInfo.getPassword()));
			HttpContext localContext = new BasicHttpContext();				
			try {
				HttpResponse response = httpClient.execute(httpget, localContext);
				HttpEntity entity = response.getEntity();
				
				if (entity != null) {
					DataInputStream in = new DataInputStream(entity.getContent());
					int ch;
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// Reads one byte at a time until end of stream, keeping the whole body in
					// memory before it is saved.
					while((ch = in.read()) != -1) {
						baos.write(ch);
					}
					byteRecv = baos.toByteArray();
					saveEventLog(nvrChannelInfo, byteRecv);
					baos.flush();
					baos.close();
					ByteArrayOutputStream baosTmp = new ByteArrayOutputStream();
				}
			} catch (ClientProtocolException e) {
				bAccess = false;
				e.printStackTrace();
				StaticStatusSaver.sharedSaver().accessFail(nvrInfo.getIPAddr(), nvrInfo.getPort() ,addr);
			} catch (IOException e) {
				bAccess = false;
				e.printStackTrace();
				StaticStatusSaver.sharedSaver().accessFail(nvrInfo.getIPAddr(), nvrInfo.getPort() ,addr);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			// Each pass builds a new client, so the one used here is shut down before any retry.
			httpClient.getConnectionManager().shutdown();
		}while(!bAccess && (StaticStatusSaver.sharedSaver().getAccessAddr(nvrInfo.getIPAddr(), nvrInfo.getPort()) != null));
		return true;
	}

	/**
	 * Returns true whenever the response had bytes, even with no <log> tag or zero entries. It
	 * returns false for a null or empty response, or when writing fails.
	 */
	private boolean saveEventLog(NVRChannelInfo nvrChannelInfo, byte[] byteRecv) {
		boolean bResult = false;
		boolean bEmpty = true;
		FileOutputStream fosEventLog = null;
		try {

			int recvSize = (byteRecv == null ? 0 : byteRecv.length);

			nvrChannelInfo.setEventLogInfoContentCount(0);
			// The old file is deleted and the count zeroed first, so a response with no entries
			// leaves no file and a count of 0.
			mContext.deleteFile(EVENT_LOGS_FILE_NAME);
			if (recvSize != 0) {
				String oriLogStr = new String(byteRecv);
				bEmpty = false;
				int logStartPos = oriLogStr.indexOf("<log>");
				if (logStartPos != -1) {
					// Keeps everything from the first "<log>" to the end of the response, and that
					// text is what goes into the file.
					String logStr = oriLogStr.substring(logStartPos);
					String num = getTagValue(logStr, "num");
					int logNum = (num == null ? 0 : Integer.valueOf(num));
					//Open the file only if there are log entries.
					if(logNum != 0){
						fosEventLog = mContext.openFileOutput(EVENT_LOGS_FILE_NAME, Context.MODE_PRIVATE);	
						if(fosEventLog != null){
						nvrChannelInfo.setEventLogInfoContentCount(logNum);
						fosEventLog.write(logStr.getBytes());
						}
					}
				}
			}
			if (fosEventLog != null) {
				fosEventLog.flush();
				fosEventLog.close();
			}
			if (!bEmpty) {
				bResult = true;
			}
		}catch (FileNotFoundException fnfe) {
		}catch (IOException iOe) {
		}
		return bResult;
	}



	@Override
	protected void handleThreadMessage(Message msg) {
		switch (msg.what) {
		case MSG_THREAD_RUN: {
			doRun();
		}
		break;
		default: {
		}
		break;
		}
	}

	private void doRun() {
		boolean bResult = false;
		NVRInfo nvrInfo = mNVRNodeInfo.getNVRInfo();
		if (nvrInfo != null) {
			bResult = queryEventLog();
			// On abort the method returns without broadcasting, clearing the thread reference, or
			// sending the quit message.
			if (isUserAborted())
				return;
			if (bResult) {
				NVRServiceController.sendBroadcastNotify(mContext, mNVRNodeInfo.getRecevierAction(),
						NVRServiceController.ID_NVR_EVENT_LOG,
						(bResult ? NVRServiceController.RETURN_CODE_SUCC : NVRServiceController.RETURN_CODE_FAIL),
						-1, nvrInfo.getId());
			}
		}
		if (isUserAborted())
			return;
		// The thread reference is cleared before quitting, so the node no longer points at a
		// finished thread.
		mNVRNodeInfo.setEventLogThread(null);
		sendEmptyMessage(MSG_THREAD_QUIT);
	}
}
