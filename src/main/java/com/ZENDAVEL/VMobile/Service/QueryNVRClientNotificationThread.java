/*
 * Polls an NVR's notify.cgi endpoint and turns the reply into a return code of 1 or 2 kept in
 * mReturnCode. Each MSG_THREAD_RUN runs doRun, which calls queryClientNotification to fetch the
 * body and feed it to parseClientNotification in 10-byte blocks. doRun then broadcasts mReturnCode
 * on success and reschedules itself after DEFAULT_CLIENT_NOTIFICATION_PERIOD. Each block is parsed
 * on its own, so a code counts only when "OK" (in one of three casings) and a following "1\n" or
 * "2\n" fall in the same block.
 */
package com.ZENDAVEL.VMobile.Service;

import android.content.Context;
import android.os.Message;
import android.util.Log;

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

public class QueryNVRClientNotificationThread extends SvrThread {
	private Context mContext = null;
	/**
	 * Last parsed code; it starts at 0 and is never reset between polls, so a poll that parses
	 * nothing broadcasts the earlier code.
	 */
	int mReturnCode = 0;

	private final static int MAX_RESPONSE_LEN = 1024;
	/**
	 * Block size for parsing; bytes left after the last full 10-byte block are never parsed.
	 */
	private final static int CLIENT_NOTIFICATION_RESPONSE_LEN = 10;

	/**
	 * Parse stages advance in this order: find the OK marker, then the return code, then finished.
	 */
	private final static int PARSE_NOTIFY_HTTP_RETURN = 0;
	private final static int PARSE_NOTIFY_RETURN_CODE = 1;
	private final static int PARSE_NOTIFY_FINISHED = 2;

	public QueryNVRClientNotificationThread(Context context, NVRNodeInfo nvrNodeInfo) {
		super(nvrNodeInfo);
		mContext = context;
	}

	private boolean queryClientNotification() {
		boolean rtnVal = false;
		NVRInfo nvrInfo = mNVRNodeInfo.getNVRInfo();
		HttpClient hc;

		if (nvrInfo == null)
			return rtnVal;

		hc = AndroidUtil.getNewHttpClient(nvrInfo.getPort());
		String httphead = nvrInfo.getUseSSL() ? "https" : "http";
		String addr = StaticStatusSaver.sharedSaver().getAccessAddr(nvrInfo.getIPAddr(), nvrInfo.getPort());
		if (addr == null)
			addr = nvrInfo.getIPAddr();
		Log.e("DevLog", "addr= " + addr);
		String url = httphead + "://" + addr + "/cgi-bin/notify.cgi";

		if (url.matches("^((http[s]?):\\/)?\\/?([^:\\/\\s]+)((\\/\\w+)*\\/)([\\w\\-\\.]+[^#?\\s]+)(.*)?(#[\\w\\-]+)?$") == false) {
			return rtnVal;
		}

		HttpGet httpget = new HttpGet(url);
		httpget.setHeader("Authorization", AndroidUtil.getB64Auth(nvrInfo.getUserName(), nvrInfo.getPassword()));
		HttpContext localContext = new BasicHttpContext();

		try {
			HttpResponse response = hc.execute(httpget, localContext);
			// Get hold of the response entity
			HttpEntity entity = response.getEntity();
			// If the response does not enclose an entity, there is no need
			// to worry about connection release
			int ch, len = 0;
			ByteArrayOutputStream input;
			input = new ByteArrayOutputStream();
			if (entity != null) {
				// Stream content out
				DataInputStream in = new DataInputStream(entity.getContent());
				// For a 25-byte body, blocks ending at bytes 10 and 20 are parsed and the last 5
				// bytes are dropped.
				int responseLen = CLIENT_NOTIFICATION_RESPONSE_LEN;
				while ((ch = in.read()) != -1) {
					if (len < responseLen) {
						input.write(ch);
						len++;
					}

					if (len >= responseLen) {
						// Its boolean result is ignored; the only lasting effect of a block is any
						// change to mReturnCode.
						parseClientNotification(input.toByteArray());
						len = 0;
						input.flush();
						input.close();
						input = new ByteArrayOutputStream();
					}
				}
			}
		} catch (ClientProtocolException e) {
			// Request and I/O failures return false, so doRun skips the broadcast but still
			// reschedules.
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} finally {
			hc.getConnectionManager().shutdown();
		}
		// Reports success whenever the user did not abort and the request did not end in an I/O
		// error. When no return code was parsed, mReturnCode keeps its earlier value.
		if (isUserAborted() == false)
			return true;
		else
			return false;
	}

	/**
	 * Returns true only when both stages complete within recv, for example "HTTP OK\n1\n" finds OK
	 * at index 5, keeps "\n1\n" and sets mReturnCode to 1. The outer loop appends recv once, and
	 * its second pass finds no input and stops with isErr set, so nothing carries over between
	 * calls.
	 */
	private boolean parseClientNotification(byte[] recv) {
		byte[] byteRecv = recv;
		byte[] byteBuf = null;
		String str;
		byte[] recvBuf = null;
		boolean isErr = false;
		int recvSize = 0;
		int parseStage, preParseStage;
		int recvBufSize = 0;
		int foundIndex = -1; // index of "OK"

		parseStage = preParseStage = 0; // Nothing received

		while (isUserAborted() == false && parseStage != PARSE_NOTIFY_FINISHED && isErr == false) {
			// Append the received data to recvBuf
			recvSize = (byteRecv == null ? 0 : byteRecv.length);

			if (recvSize == 0) {
				isErr = true;
				break;
			}

			// Sized to hold the bytes already buffered plus the new ones.
			byteBuf = new byte[recvBufSize + recvSize];
			if (byteBuf == null) {
				isErr = true;
				break;
			}
			if (recvBufSize == 0) {
				recvBuf = byteBuf;
			} else {
				System.arraycopy(recvBuf, 0, byteBuf, 0, recvBufSize);
				recvBuf = byteBuf;
			}
			System.arraycopy(byteRecv, 0, recvBuf, recvBufSize, recvSize);
			// Cleared so that the next outer pass sees no input and ends the loop.
			byteRecv = null;
			recvBufSize += recvSize;

			// Repeats while a stage advanced, so one block can go through every stage in a single
			// call.
			do {
				preParseStage = parseStage;
				switch (parseStage) {
				case PARSE_NOTIFY_HTTP_RETURN:
					str = new String(recvBuf);
					// The casings are tried in the order OK, Ok, ok, and the first casing found
					// wins even if another casing occurs earlier.
					foundIndex = str.indexOf("OK");
					if (foundIndex == -1)
						foundIndex = str.indexOf("Ok");
					if (foundIndex == -1)
						foundIndex = str.indexOf("ok");

					if (foundIndex != -1) {
						// Drops everything through the marker; when the marker ends the block
						// nothing is left, offsetRecvBuf returns null and parsing fails.
						recvBuf = offsetRecvBuf(recvBuf, foundIndex + "OK".length());
						if (recvBuf == null) {
							isErr = true;
						} else {
							recvBufSize = recvBuf.length;
							++parseStage;
						}
					}
					break;
				case PARSE_NOTIFY_RETURN_CODE:
					str = new String(recvBuf);
					int index1, index2;
					// "1\n" wins whenever present, even after a "2\n"; with neither the stage does
					// not advance and the inner loop ends.
					index1 = str.indexOf("1\n");
					index2 = str.indexOf("2\n");
					if (index1 == -1 && index2 == -1)
						break;

					if (index1 != -1)
						mReturnCode = 1;
					else if (index2 != -1)
						mReturnCode = 2;
					++parseStage;
					break;
				default:
					break;
				}
			} while (isUserAborted() == false && isErr == false && recvBuf != null && preParseStage != parseStage && parseStage != PARSE_NOTIFY_FINISHED);
		}

		if (isUserAborted() == true) {
			return false;
		}

		if (isErr == false && parseStage == PARSE_NOTIFY_FINISHED) {
			return true;
		}
		return false;
	}

	/**
	 * Returns a copy of the bytes from offset onward, or null when none remain: length 10 with
	 * offset 7 gives 3 bytes, offset 10 gives null.
	 */
	private byte[] offsetRecvBuf(byte[] recvBuf, int offset) {
		byte[] buf = null;
		if (recvBuf == null || recvBuf.length <= 0 || recvBuf.length <= offset) {
			return null;
		}

		buf = new byte[recvBuf.length - offset];
		if (buf == null) {
			return null;
		}
		System.arraycopy(recvBuf, offset, buf, 0, recvBuf.length - offset);
		return buf;
	}

	private void doRun() {
		NVRInfo nvrInfo = mNVRNodeInfo.getNVRInfo();
		boolean rtnVal;

		// Without NVRInfo the thread clears the node's channel status thread reference and asks
		// itself to quit, unless already aborted.
		if (nvrInfo == null) {
			if (isUserAborted() == false) {
				mNVRNodeInfo.setChannelStatusThread(null);
				sendEmptyMessage(MSG_THREAD_QUIT);
			}
			return;
		}

		rtnVal = queryClientNotification();
		if (isUserAborted() == true) {
			return;
		}

		// The parsed code travels as the notification argument next to the NVR id.
		if (rtnVal == true) {
			NVRServiceController.sendBroadcastNotify(mContext, mNVRNodeInfo.getRecevierAction(), NVRServiceController.ID_NVR_CLIENT_NOTIFICATION, NVRServiceController.RETURN_CODE_SUCC, mReturnCode, nvrInfo.getId());
		}

		// Rescheduled whatever the result, so polling continues after failures.
		sendEmptyMessage(MSG_THREAD_RUN, PreDefine.DEFAULT_CLIENT_NOTIFICATION_PERIOD);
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
