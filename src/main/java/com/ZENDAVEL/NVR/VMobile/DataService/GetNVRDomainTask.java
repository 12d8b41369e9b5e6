/*
 * Asks the NVR file-manager CGI for its domain/IP list using the session id, and copies each
 * top-level JSON name/value pair into mNVR through setLoginMethod. doInBackground reads the sid
 * after keepNVRSid(mNVR), sends the authorized GET, buffers the whole body in memory and passes it
 * to parseDomain. onPostExecute then notifies the callback, whatever the outcome.
 */
package com.ZENDAVEL.NVR.VMobile.DataService;

import android.util.JsonReader;
import android.util.JsonToken;

import com.ZENDAVEL.android.util.AndroidUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class GetNVRDomainTask extends GetNVRBaseTask {
	private QNNVRInformation mNVR = null;
	private GetNVRDomainInterface mCallback = null;
	private JsonReader reader;

	public GetNVRDomainTask(QNNVRInformation nvr, GetNVRDomainInterface delegate) {
		super();
		mNVR = nvr;
		mCallback = delegate;
	}

	@Override
	protected Void doInBackground(Void... params) {

		// The sid is read only after keepNVRSid(mNVR) runs, so whatever that call leaves in mNVR
		// is what goes into the query string.
		keepNVRSid(mNVR);
		String sid = mNVR.getSid();

		HttpClient hc = AndroidUtil.getNewHttpClient(mNVR.getSaveFileName(),
				mNVR.getNVRPort());
		String httphead = "http";
		if (mNVR.isUsingSSL()) {
			httphead = "https";
		}
		String url = httphead + "://" + mNVR.getNVRIPAddress()
				+ "/cgi-bin/filemanager/utilRequest.cgi?func=get_domain_ip_list&sid="
				+ sid;

		boolean valid = false;
		if ((mNVR.getNVRIPAddress().startsWith("[") && mNVR
				.getNVRIPAddress().endsWith("]"))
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

					// The body is copied byte by byte into memory. The network stream is closed in
					// the finally block even if a read throws, and parsing works only on the copy.
					DataInputStream in = new DataInputStream(entity.getContent());
					ByteArrayOutputStream input = new ByteArrayOutputStream();
					int ch;
					try {
						while ((ch = in.read()) != -1) {
							input.write(ch);
						}
					} finally {
						in.close();
					}
					parseDomain(new InputStreamReader(new ByteArrayInputStream(
							input.toByteArray())));

				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}

		}

		return null;
	}

	private void parseDomain(Reader data) {
		try {
			reader = new JsonReader(data);
			if (reader != null) {
				reader.beginObject();
				while (reader.hasNext()) {
					JsonToken token = reader.peek();
					if (token.equals(JsonToken.NAME)) {
						String name = reader.nextName();
						JsonToken value = reader.peek();
						// Unless auto-detect is on, names containing "port" in any case are
						// skipped; "httpPort": 8080 is ignored, while with auto-detect it is
						// stored as "8080". A skipped value, or one that is neither string nor
						// number, is not consumed here, so the next pass peeks a non-NAME token
						// and skips it.
						if (mNVR.isAutoDetect() || !name.toLowerCase().contains("port")) {
							if (value == JsonToken.STRING) {
								mNVR.setLoginMethod(name, reader.nextString());
							} else if (value == JsonToken.NUMBER) {
								// nextInt throws on a non-integer number such as 1.5, and that
								// ends the loop through the catch below.
								mNVR.setLoginMethod(name, String.valueOf(reader.nextInt()));
							}
						}
					} else {
						reader.skipValue();
					}
				}
				reader.endObject();
			}
		} catch (Exception e) {
		}
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		try {
			if (mCallback != null) {
				mCallback.notifyGetNVRDomain(mNVR);
			}
		} catch (Exception e) {
		}
	}

	public interface GetNVRDomainInterface {
		void notifyGetNVRDomain(QNNVRInformation mNVR);
	}
}
