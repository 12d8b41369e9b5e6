/*
 * Polls an NVR's event log endpoint for an entry count using a sec value that grows by 10 on every
 * poll. doRun adds 10 to mSeconds, queryEventLogCount requests nvrlog_xml.cgi with it, and
 * parseEventLogCount stores the num tag in NVRChannelInfo and the shared LogCounter. After a
 * request failure the query marks that address failed in StaticStatusSaver and retries while the
 * saver still offers an access address. resetQueryEventLogTime returns mSeconds and the stored
 * count to zero, and each cycle broadcasts success and reschedules after
 * DEFAULT_EVENT_LOG_COUNT_PERIOD.
 */
package com.ZENDAVEL.VMobile.Service;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.ZENDAVEL.VMobile.Data.NVRChannelInfo;
import com.ZENDAVEL.VMobile.Data.NVRInfo;
import com.ZENDAVEL.VMobile.Data.NVRNodeInfo;
import com.ZENDAVEL.VMobile.Data.PreDefine;
import com.ZENDAVEL.VMobile.Data.StaticStatusSaver;
import com.ZENDAVEL.android.util.AndroidUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class QueryNVREventLogCountThread extends SvrThread {
	private Context mContext = null;
	/**
	 * Value sent as sec: 0 after construction or reset, then 10, 20, 30 on successive polls.
	 */
	private int mSeconds = 0;
	private final static int MAX_RESPONSE_LEN = 1024;

	public QueryNVREventLogCountThread(Context context, NVRNodeInfo nvrNodeInfo) {
		super(nvrNodeInfo);
		mContext = context;
		resetQueryEventLogTime();
	}

	/**
	 * Zeroes both mSeconds and the stored count, so the next poll starts again at sec=10.
	 */
	public void resetQueryEventLogTime() {
		mSeconds = 0;
		NVRChannelInfo nvrChannelInfo = mNVRNodeInfo.getNVRChannelInfo();
		if (nvrChannelInfo != null) {
			nvrChannelInfo.setEventLogInfoCount(0);
		}
	}

	/**
	 * Needs a non-null NVRInfo, which doRun checks before calling.
	 */
	private boolean queryEventLogCount() {
		NVRInfo nvrInfo = mNVRNodeInfo.getNVRInfo();
		NVRChannelInfo nvrChannelInfo = mNVRNodeInfo.getNVRChannelInfo();
		boolean rtnVal = false;

		HttpClient hc = AndroidUtil.getNewHttpClient(nvrInfo.getPort());
		HttpGet httpget;
		HttpContext localContext;

		String httphead;
		String addr;
		String url;
		boolean access = true;
		// The URL is rebuilt on each pass because the access address can change after accessFail;
		// the loop repeats only after a request or I/O failure and only while getAccessAddr still
		// returns an address.
		do {
			access = true;
			httphead = nvrInfo.getUseSSL() ? "https" : "http";
			addr = StaticStatusSaver.sharedSaver().getAccessAddr(nvrInfo.getIPAddr(), nvrInfo.getPort());
			if (addr == null) {
				addr = nvrInfo.getIPAddr();
			}
			Log.e("DevLog", "addr= " + addr);
			url = httphead + "://" + addr + "/cgi-bin/nvrlog_xml.cgi?sec=" + mSeconds + "&type=12";

			if (url.matches("^((http[s]?):\\/)?\\/?([^:\\/\\s]+)((\\/\\w+)*\\/)([\\w\\-\\.]+[^#?\\s]+)(.*)?(#[\\w\\-]+)?$") == false) {
				rtnVal = false;
				break;
			}

			httpget = new HttpGet(url);
			httpget.setHeader("Authorization", AndroidUtil.getB64Auth(nvrInfo.getUserName(), nvrInfo.getPassword()));
			localContext = new BasicHttpContext();

			try {
				HttpResponse response = hc.execute(httpget, localContext);
				// Get hold of the response entity
				HttpEntity entity = response.getEntity();
				// If the response does not enclose an entity, there is no need
				// to worry about connection release
				int ch, len = 0;
				ByteArrayOutputStream input;
				byte[] result;

				input = new ByteArrayOutputStream();
				if (entity != null) {
					// Stream content out
					DataInputStream in = new DataInputStream(entity.getContent());

					while ((ch = in.read()) != -1) {
						if (len < MAX_RESPONSE_LEN) {
							input.write(ch);

							// ByteArrayOutputStream.flush does not empty the buffer, so each
							// 1024-byte parse sees everything read so far rather than just the
							// last window.
							if (++len == MAX_RESPONSE_LEN) {
								result = input.toByteArray();
								rtnVal = parseEventLogCount(nvrChannelInfo, result);
								len = 0;
								input.flush();
							}
						}
					}
					// This final parse over the complete body decides rtnVal, and it runs even
					// when the body is shorter than one window.
					result = input.toByteArray();
					rtnVal = parseEventLogCount(nvrChannelInfo, result);
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				access = false;
				// Marks this address failed so the loop condition can decide whether another
				// address is available.
				StaticStatusSaver.sharedSaver().accessFail(nvrInfo.getIPAddr(), nvrInfo.getPort(), addr);
			} catch (IOException e) {
				e.printStackTrace();
				access = false;
				StaticStatusSaver.sharedSaver().accessFail(nvrInfo.getIPAddr(), nvrInfo.getPort(), addr);
			} catch (IllegalStateException e) {
				// Parse errors end up here too, since NumberFormatException from
				// parseEventLogCount is an IllegalArgumentException, and they do not trigger a
				// retry.
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		} while (access == false && StaticStatusSaver.sharedSaver().getAccessAddr(nvrInfo.getIPAddr(), nvrInfo.getPort()) != null);
		hc.getConnectionManager().shutdown();

		return rtnVal;
	}

	/**
	 * Returns true only when a num value is found and mSeconds is non-zero; a reply whose num is 7
	 * stores 7 in NVRChannelInfo and in LogCounter.
	 */
	private boolean parseEventLogCount(NVRChannelInfo nvrChannelInfo, byte[] byteRecv) {
		String str = new String(byteRecv);
		boolean rtnVal = false;
		String buf;

		buf = getTagValue(str, "num");

		if (buf == null)
			return rtnVal;

		if (mSeconds == 0) {
			return rtnVal;
		}

		// A non-numeric num throws NumberFormatException out of this method.
		nvrChannelInfo.setEventLogInfoCount(Integer.valueOf(buf));
		LogCounter.sharedCounter().setCount(Integer.valueOf(buf));

		if (mNVRNodeInfo != null && mNVRNodeInfo.getNVRInfo() != null) {
		}

		rtnVal = true;
		return rtnVal;
	}

	private void doRun() {
		NVRInfo nvrInfo = mNVRNodeInfo.getNVRInfo();
		boolean rtnVal;

		if (nvrInfo == null) {
			if (isUserAborted() == false) {
				mNVRNodeInfo.setEventLogCountThread(null);
				sendEmptyMessage(MSG_THREAD_QUIT);
			}
			return;
		}

		// Incremented before the query, so the first request after a reset sends sec=10.
		mSeconds += 10;
		rtnVal = queryEventLogCount();
		if (isUserAborted() == true) {
			return;
		}

		if (rtnVal == true && mSeconds != 0) {
			NVRServiceController.sendBroadcastNotify(mContext, mNVRNodeInfo.getRecevierAction(), NVRServiceController.ID_NVR_EVENT_LOG_COUNT, (rtnVal == true ? NVRServiceController.RETURN_CODE_SUCC : NVRServiceController.RETURN_CODE_FAIL), -1, nvrInfo.getId());
		}

		// Rescheduled whatever the result, so failed polls retry with a larger sec.
		sendEmptyMessage(MSG_THREAD_RUN, PreDefine.DEFAULT_EVENT_LOG_COUNT_PERIOD);
	}

	@Override
	protected void handleThreadMessage(Message msg) {
		switch (msg.what) {
		case MSG_THREAD_RUN:
			doRun();
			break;
		default:
			break;
		}
	}
}
