/*
 * Holds open a GET on notify.cgi and reads the reply as a stream until it ends or the task is
 * cancelled. Each ten-byte chunk goes to parseClientNotification, which looks for an "OK" marker
 * followed by a "1\n" or "2\n" return code and reports the code through NotifyNVRMessage from the
 * worker thread. When doInBackground finishes, the finally block aborts the request and shuts down
 * the connection manager. onPostExecute then reports NotifyDisconnect, unless the task was
 * cancelled.
 */
package com.ZENDAVEL.NVR.VMobile.DataService;

import android.os.AsyncTask;
import android.util.Log;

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

public class GetNVRNotificationTask extends AsyncTask<Void, Void, Void> {
	/**
	 * Parser states, advanced only in order by parse++ from HTTP return to return code to
	 * finished.
	 */
	private static final int PARSE_NOTIFY_HTTP_RETURN = 0;
	private static final int PARSE_NOTIFY_RETURN_CODE = 1;
	private static final int PARSE_NOTIFY_FINISHED = 2;

	/**
	 * Fixed chunk size; each chunk is parsed on its own.
	 */
	private static final int CLIENT_NOTIFICATION_RESPONSE_LEN = 10;

	private NVRNotifyInterface delegate = null;
	private QNNVRInformation mNVR = null;
	/**
	 * Holds the last code found (1 or 2); it keeps its value across chunks and is never reset.
	 */
	private int mReturnCode = 0;

	public GetNVRNotificationTask(QNNVRInformation nvr,
			NVRNotifyInterface delegate) {
		super();
		mNVR = nvr;
		this.delegate = delegate;
	}

	public final QNNVRInformation GetNVR() {
		return mNVR;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// Fires when the stream ends or any caught error ends the read, but not after
		// cancellation.
		if (delegate != null && !isCancelled())
			delegate.NotifyDisconnect(mNVR);
	}

	@Override
	protected Void doInBackground(Void... params) {
		HttpClient hc = AndroidUtil.getNewHttpClient(mNVR.getSaveFileName(),
				mNVR.getNVRPort());
		String httphead = "http";
		if (mNVR.isUsingSSL()) {
			httphead = "https";
		}
		String addr = mNVR.getNVRIPAddress();
		String url = httphead + "://" + addr + "/cgi-bin/notify.cgi";
		boolean valid = false;
		if ((addr.startsWith("[") && addr.endsWith("]"))
				|| url.matches("^((http[s]?):\\/)?\\/?([^:\\/\\s]+)((\\/\\w+)*\\/)([\\w\\-\\.]+[^#?\\s]+)(.*)?(#[\\w\\-]+)?$")) {
			valid = true;
		}

		if (valid) {
			HttpGet httpget = new HttpGet(url);
			httpget.setHeader(
					"Authorization",
					AndroidUtil.getB64Auth(mNVR.getUserName(),
							mNVR.getPassword()));
			HttpContext context = new BasicHttpContext();
			HttpResponse response;
			try {
				response = hc.execute(httpget, context);
				HttpEntity entity = response.getEntity();
				if (entity != null) {

					DataInputStream in = new DataInputStream(entity.getContent());
					ByteArrayOutputStream input = new ByteArrayOutputStream();
					int byteLen = 0;

					int ch;
					// The cancel check runs once per byte. Bytes left over when the stream ends,
					// fewer than ten, are never parsed.
					while ((ch = in.read()) != -1) {
						if (isCancelled())
							break;
						if(byteLen < CLIENT_NOTIFICATION_RESPONSE_LEN){
							input.write(ch);
							byteLen ++;
						}							

						if (byteLen >= CLIENT_NOTIFICATION_RESPONSE_LEN){
							// The result is ignored and no state carries between chunks, so a
							// marker split across two chunks, such as "...O" then "K1\n", is never
							// matched.
							parseClientNotification(input.toByteArray());
							byteLen = 0;
							input.flush();
							input.close();
							input = new ByteArrayOutputStream();
						}
					}

				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} finally {
				// This runs on every path, including cancellation and errors, so the held
				// connection is always released.
				httpget.abort();
				hc.getConnectionManager().shutdown();
			}

		}

		return null;
	}

	// return true if get notification finished
	private boolean parseClientNotification(byte[] clientNotification) {
		byte[] byteRecv = clientNotification;
		byte[] recvBuf = null;
		int recvBufSize = 0;
		int parse = PARSE_NOTIFY_HTTP_RETURN;
		int prevParse;
		boolean error = false;

		while (parse != PARSE_NOTIFY_FINISHED && !error) {
			// byteRecv is nulled after its first copy, so a second pass of this loop sees size
			// zero and ends with error. The method returns true only if both markers are found in
			// the one chunk.
			int recvSize = (byteRecv == null ? 0 : byteRecv.length);
			if (recvSize == 0) {
				error = true;
				break;
			}
			byte[] byteBuf = new byte[recvBufSize + recvSize];
			if (recvBufSize == 0)
				recvBuf = byteBuf;
			else {
				System.arraycopy(recvBuf, 0, byteBuf, 0, recvBufSize);
				recvBuf = byteBuf;
			}
			System.arraycopy(byteRecv, 0, recvBuf, recvBufSize, recvSize);
			byteRecv = null;
			recvBufSize += recvSize;

			do {
				prevParse = parse;
				switch (parse) {
				case PARSE_NOTIFY_HTTP_RETURN:
					String str = new String(recvBuf);
					// The variants are tried in priority order rather than by position: in
					// "ok...OK" the later "OK" wins.
					int index = str.indexOf("OK");
					if (index == -1) {
						index = str.indexOf("Ok");
					}
					if (index == -1) {
						index = str.indexOf("ok");
					}

					if (index != -1) {
						// Bytes up to and including the marker are dropped. In "xxxxxxxxOK", index
						// 8 plus 2 equals the length 10, so offsetRecvBuf returns null and the
						// chunk fails.
						recvBuf = offsetRecvBuf(recvBuf, index
								+ "OK".length());
						if (recvBuf == null)
							error = true;
						else
							recvBufSize = recvBuf.length;
						parse++;
					}
					break;
				case PARSE_NOTIFY_RETURN_CODE:
					str = new String(recvBuf);
					int find1 = str.indexOf("1\n");
					int find2 = str.indexOf("2\n");
					if (find1 != -1 || find2 != -1) {
						// "1\n" takes precedence over "2\n" when both appear, whatever their
						// order.
						if (find1 != -1)
							mReturnCode = 1;
						else if (find2 != -1)
							mReturnCode = 2;

						Log.e("Notify", mNVR.getNVRIPAddress() + " notify return code: "
								+ mReturnCode);

						parse++;
						// This callback runs on the background thread, unlike NotifyDisconnect,
						// and receives the code as "1" or "2".
						if (delegate != null && !isCancelled())
							delegate.NotifyNVRMessage(mNVR,
									Integer.toString(mReturnCode));
						break;
					}
					break;
				}
			} while (!error && recvBuf != null && prevParse != parse
					&& parse != PARSE_NOTIFY_FINISHED);
		}

		return (!error && parse == PARSE_NOTIFY_FINISHED);
	}

	/**
	 * Returns the bytes after the first size bytes, for example 6 of 10 when size is 4. It returns
	 * null when recvBuf is null or empty, or when size is at least its length.
	 */
	private byte[] offsetRecvBuf(byte[] recvBuf, int size) {
		byte[] buf = null;
		if (recvBuf != null && recvBuf.length > 0 && recvBuf.length > size) {
			buf = new byte[recvBuf.length - size];
			System.arraycopy(recvBuf, size, buf, 0, (recvBuf.length - size));
		}
		return buf;
	}
	
	public interface NVRNotifyInterface {
		void NotifyNVRMessage(QNNVRInformation mNVR, String msg);

		void NotifyDisconnect(QNNVRInformation mNVR);
	}
}
