/*
 * Polls an NVR over HTTP for per-channel status on a worker driven by SvrThread messages. Each
 * MSG_THREAD_RUN runs doRun, which fetches the whole q_status.cgi reply with queryChannel and
 * decodes it in parseChannelStatus into the node's NVRChannelInfo and NVRInfo. doRun then
 * broadcasts success and posts MSG_THREAD_RUN again after DEFAULT_CHANNEL_STATUS_MILLISECONDS, so
 * polling repeats until the user aborts or the node loses its NVRInfo. Parsing walks the reply
 * text with the mStrIndex cursor, which is reset to 0 at the start of every parse.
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

public class QueryNVRChannelStatusThread extends SvrThread {
	/**
	 * Used only as the context handed to NVRServiceController broadcasts.
	 */
	private Context mContext = null;

	public QueryNVRChannelStatusThread(Context context, NVRNodeInfo nvrNodeInfo) {
		super(nvrNodeInfo);
		mContext = context;
	}

	/**
	 * A null body from queryChannel makes parseChannelStatus return false, so every network
	 * failure reports as an unsuccessful poll.
	 */
	private boolean queryChannelStatus() {
		NVRChannelInfo nvrChannelInfo = mNVRNodeInfo.getNVRChannelInfo();
		byte[] byteBuf = queryChannel();

		return parseChannelStatus(byteBuf, nvrChannelInfo);
	}

	private byte[] queryChannel() {

		NVRInfo nvrInfo = mNVRNodeInfo.getNVRInfo();
		// A fresh client is built for each query and its connection manager is shut down before
		// returning, so no connection outlives one poll.
		HttpClient hc = AndroidUtil.getNewHttpClient(nvrInfo.getPort());
		HttpGet httpget;
		HttpContext localContext;
		byte[] rtnVal = null;

		String httphead = nvrInfo.getUseSSL() ? "https" : "http";
		// An access address recorded in the shared StaticStatusSaver takes priority, and the NVR's
		// configured IP is used only when none is recorded.
		String addr = StaticStatusSaver.sharedSaver().getAccessAddr(nvrInfo.getIPAddr(), nvrInfo.getPort());
		if (addr == null)
			addr = nvrInfo.getIPAddr();
		Log.e("DevLog", "addr= " + addr);
		String url = httphead + "://" + addr + "/cgi-bin/q_status.cgi?user=" + nvrInfo.getUserName();

		// A URL that fails this pattern returns null before any request is sent, which the parser
		// treats as a failed poll.
		if (url.matches("^((http[s]?):\\/)?\\/?([^:\\/\\s]+)((\\/\\w+)*\\/)([\\w\\-\\.]+[^#?\\s]+)(.*)?(#[\\w\\-]+)?$") == false) {
			return rtnVal;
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
			int ch;
			// Without an entity rtnVal stays null; otherwise the whole body is read one byte at a
			// time into memory with no size limit.
			if (entity != null) {

				// Stream content out
				DataInputStream in = new DataInputStream(entity.getContent());
				ByteArrayOutputStream input;
				input = new ByteArrayOutputStream();
				while ((ch = in.read()) != -1) {
					input.write(ch);
				}
				rtnVal = input.toByteArray();
			}
		} catch (ClientProtocolException e) {
			// Exceptions are printed and swallowed; rtnVal is assigned only after the full read,
			// so any failure here yields null.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		hc.getConnectionManager().shutdown();
		return rtnVal;
	}

	/**
	 * Expects two header lines, a three-digit channel count, then runs of one hex digit per
	 * channel, then one channel name per line; for count n the runs sit at offsets [0,n) record,
	 * [n,2n) manual record, [2n,3n) skipped, [3n,4n) event trigger and [4n,5n) monitor permission
	 * after the count.
	 */
	private boolean parseChannelStatus(byte[] byteBuf, NVRChannelInfo nvrChannelInfo) {
		String str;
		String buf;
		int channelCount;
		int i;
		boolean rtnVal;
		NVRInfo nvrInfo;

		rtnVal = false;
		mStrIndex = 0;

		if (byteBuf == null) {
			return rtnVal;
		}

		if (byteBuf.length <= 0) {
			return rtnVal;
		}

		// Checked before parsing so an aborted thread writes nothing into shared channel state.
		if (isUserAborted()) {
			return rtnVal;

		}
		try {

			str = new String(byteBuf);

			// Skip the first header line
			if ((mStrIndex = str.indexOf("\n", mStrIndex)) == -1) {
				// A reply without two full header lines fails before anything is parsed.
				return rtnVal;
			} else
				mStrIndex += "\n".length();

			// Skip the second header line
			if ((mStrIndex = str.indexOf("\n", mStrIndex)) == -1) {
				return rtnVal;
			} else
				mStrIndex += "\n".length();

			// parse camera number
			if ((channelCount = nvrChannelInfo.getChannelCount()) != Integer.parseInt(buf = str.substring(mStrIndex, mStrIndex + 3))) {
				// Reached when the three decimal characters after the headers, such as "016"
				// giving 16, differ from the count NVRChannelInfo already holds; nothing has been
				// written yet.
				return rtnVal;
			} else
				mStrIndex += 3;

			// parse channel status record
			if ((buf = str.substring(mStrIndex, mStrIndex + channelCount)) == null || buf.length() < channelCount) {
				return rtnVal;
			}

			for (i = 0; i < channelCount; i++) {
				// Each status is a single hex digit, 0 to F giving 0 to 15; a non-hex character
				// throws NumberFormatException and leaves the earlier channels already updated.
				nvrChannelInfo.setChannelRecordStatus(i, Byte.valueOf(buf.substring(i, i + 1), 16));
			}
			mStrIndex += channelCount;

			// parse channel manual record status
			if ((buf = str.substring(mStrIndex, mStrIndex + channelCount)) == null || buf.length() < channelCount) {
				return rtnVal;
			}

			for (i = 0; i < channelCount; i++) {
				nvrChannelInfo.setChannelManualRecordStatus(i, Byte.valueOf(buf.substring(i, i + 1), 16));
			}
			mStrIndex += channelCount;

			// parse channel event trigger status
			mStrIndex += channelCount;
			if ((buf = str.substring(mStrIndex, mStrIndex + channelCount)) == null || buf.length() < channelCount) {
				return rtnVal;
			}

			for (i = 0; i < channelCount; i++) {
				nvrChannelInfo.setChannelEventTrigger(i, Byte.valueOf(buf.substring(i, i + 1), 16));
			}
			mStrIndex += channelCount;

			// parse channel monitor permission
			nvrInfo = mNVRNodeInfo.getNVRInfo();
			if ((buf = str.substring(mStrIndex, mStrIndex + channelCount)) == null || buf.length() < channelCount) {
				return rtnVal;
			}

			for (i = 0; i < channelCount; i++) {
				nvrInfo.setChannelMonitorPermission(i, Byte.valueOf(buf.substring(i, i + 1), 16));
			}
			// The rest of the status line after the permission run is then discarded so the cursor
			// lands on the first channel name.
			mStrIndex += channelCount;

			// parser channel name
			if ((mStrIndex = str.indexOf("\n", mStrIndex)) == -1) {
				return rtnVal;
			} else
				mStrIndex += "\n".length();

			int endIndex = 0;
			// Each pass takes the text up to the next newline as the name of channel i and moves
			// the cursor past that newline.
			for (i = 0; i < channelCount; i++, mStrIndex = endIndex + "\n".length()) {
				endIndex = str.indexOf("\n", mStrIndex);
				// An empty line or a missing newline ends the name list early, and the parse still
				// succeeds; a final name with no trailing newline is never read.
				if (mStrIndex >= endIndex || endIndex == -1)
					break;
				if ((buf = str.substring(mStrIndex, endIndex)) == null)
					continue;

				// The comparison ignores case, so a name that changes only in case is neither
				// stored nor announced; a real change is stored and broadcast with the channel
				// index and NVR id.
				if (buf.equalsIgnoreCase(nvrInfo.getChannelName(i)) == false) {
					nvrInfo.setChannelName(i, buf);
					NVRServiceController.sendBroadcastNotify(mContext, mNVRNodeInfo.getRecevierAction(), NVRServiceController.ID_NVR_CHANNEL_NAME_CHANGED, NVRServiceController.RETURN_CODE_SUCC, i, nvrInfo.getId());
				}
			}
		} catch (NumberFormatException e) {
			// A short reply makes substring throw IndexOutOfBoundsException; either exception
			// gives false while keeping every field written before the failure.
			e.printStackTrace();
			return rtnVal;
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
			return rtnVal;
		}

		rtnVal = true;
		return rtnVal;
	}

	/**
	 * One polling step, which reschedules itself unless the user aborted or NVRInfo is gone.
	 */
	private void doRun() {
		NVRInfo nvrInfo = mNVRNodeInfo.getNVRInfo();
		boolean rtnVal;

		// Without NVRInfo the thread detaches from the node and asks itself to quit, and it skips
		// both when the user already aborted.
		if (nvrInfo == null) {
			if (isUserAborted() == false) {
				mNVRNodeInfo.setChannelStatusThread(null);
				sendEmptyMessage(MSG_THREAD_QUIT);
			}
			return;
		}

		rtnVal = queryChannelStatus();
		// An abort during the query ends the cycle with no broadcast and no reschedule, which
		// stops polling.
		if (isUserAborted() == true) {
			return;
		}

		if (rtnVal == true) {
			// Only success is broadcast, with -1 in the argument slot that name-change notices
			// fill with a channel index.
			NVRServiceController.sendBroadcastNotify(mContext, mNVRNodeInfo.getRecevierAction(), NVRServiceController.ID_NVR_CHANNEL_STATUS, NVRServiceController.RETURN_CODE_SUCC, -1, nvrInfo.getId());
		}

		// Rescheduled whatever the result, so a failed poll retries after the same delay.
		sendEmptyMessage(MSG_THREAD_RUN, PreDefine.DEFAULT_CHANNEL_STATUS_MILLISECONDS);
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
