/*
 * Builds an nvrlog_xml.cgi request from the NVR's address, SSL flag and seconds window, sends it
 * with basic credentials on a background thread, and parses a 200 reply with
 * NVREventLogParserHandler, which applies the channel filter. The parse fills the count, max
 * sequence and log array, which onPostExecute then passes to the delegate. AsyncTask runs
 * onPostExecute after doInBackground ends, so these fields are complete when they are read.
 */
package com.ZENDAVEL.NVR.VMobile.DataService;

import android.os.AsyncTask;

import com.ZENDAVEL.VMobile.Data.NVREventLogInfo;
import com.ZENDAVEL.android.util.AndroidUtil;

import java.io.IOException;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * Reads the event logs of one NVR for the last querySeconds seconds (nvrlog_xml.cgi) and hands
 * them to the delegate on the UI thread. A failed query reports no logs, a count of 0 and an
 * empty MAXSeq.
 */
public class QueryLogTask extends AsyncTask<Void, Void, Void> {
	private QNNVRInformation mNVR = null;
	private int mQuerySeconds = 0;
	private int[] mChannelFilter = null;
	private QueryLogInterface delegate = null;

	/**
	 * The result fields keep these defaults unless a parse finishes, because parseEventLogs
	 * assigns them only after parse returns; the array can also stay null after a parse.
	 */
	private int mLogCount = 0;
	private String mMAXSeq = "";
	private NVREventLogInfo[] mArrayLogEvents = null;

	public interface QueryLogInterface {
		void notifyFinsishQueryLogs(QNNVRInformation nvr, int logCount, String MAXSeq, NVREventLogInfo[] arrayLogEvents);
	}

	public QueryLogTask(QNNVRInformation nvr, int querySeconds, QueryLogInterface ql) {
		this(nvr, querySeconds, null, ql);
	}

	/**
	 * channelFilter holds the NVR's 0-based channel indexes to keep; null keeps every log.
	 */
	public QueryLogTask(QNNVRInformation nvr, int querySeconds, int[] channelFilter, QueryLogInterface ql) {
		mNVR = nvr;
		mQuerySeconds = querySeconds;
		mChannelFilter = channelFilter;
		delegate = ql;
	}

	@Override
	protected Void doInBackground(Void... params) {
		HttpClient hc = AndroidUtil.getNewHttpClient(mNVR.getSaveFileName(), mNVR.getNVRPort());
		String httphead = mNVR.isUsingSSL() ? "https" : "http";
		String addr = mNVR.getNVRIPAddress();
		String url = httphead + "://" + addr + "/cgi-bin/nvrlog_xml.cgi?sec=" + mQuerySeconds + "&type=12";

		// A bracketed IPv6 address skips the URL pattern check. Any other address must make the
		// URL match the pattern, or nothing is sent and the defaults are reported.
		if ((addr.startsWith("[") && addr.endsWith("]")) || url.matches("^((http[s]?):\\/)?\\/?([^:\\/\\s]+)((\\/\\w+)*\\/)([\\w\\-\\.]+[^#?\\s]+)(.*)?(#[\\w\\-]+)?$")) {
			HttpGet httpget = new HttpGet(url);
			httpget.setHeader("Authorization", AndroidUtil.getB64Auth(mNVR.getUserName(), mNVR.getPassword()));
			HttpContext context = new BasicHttpContext();
			try {
				HttpResponse response = hc.execute(httpget, context);
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					try {
						// Only a 200 reply is parsed; other statuses leave the defaults.
						if (response.getStatusLine().getStatusCode() == 200) {
							parseEventLogs(entity);
						}
					} finally {
						// Runs even when parsing throws, so the rest of the body is read and its
						// stream is released.
						entity.consumeContent();
					}
				}
			} catch (ClientProtocolException ex) {
			} catch (IOException ex) {
			} catch (IllegalStateException ex) {
			} catch (IllegalArgumentException ex) {
			} catch (Exception ex) {
			}
		}
		return null;
	}

	private void parseEventLogs(HttpEntity entity) throws Exception {
		NVREventLogParserHandler handler = new NVREventLogParserHandler(mChannelFilter);
		// The handler matches on the local name, which a parser only reports with namespaces on.
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		SAXParser parser = factory.newSAXParser();
		parser.parse(entity.getContent(), handler);

		mLogCount = handler.getLogNum();
		// A missing max sequence becomes "" so the delegate never gets null; a present one is
		// trimmed.
		mMAXSeq = (handler.getMaxSeg() == null) ? "" : handler.getMaxSeg().trim();
		mArrayLogEvents = handler.arrayEventLogs();
		if (mArrayLogEvents != null) {
			// Each parsed log is tied to this NVR before it reaches the delegate.
			for (NVREventLogInfo log : mArrayLogEvents) {
				log.setNVR(mNVR);
			}
		}
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		try {
			// With a null delegate the result is dropped; exceptions thrown by the delegate are
			// printed and not rethrown.
			if (delegate != null)
				delegate.notifyFinsishQueryLogs(mNVR, mLogCount, mMAXSeq, mArrayLogEvents);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
