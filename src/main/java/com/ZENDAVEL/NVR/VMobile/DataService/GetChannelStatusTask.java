/*
 * Polls q_status.cgi for the NVR's user and copies each channel's record, manual-record,
 * event-type and event-trigger states from the third response line into the NVR object. It then
 * calls the delegate's updateChannelStatus on the UI thread. That line is read as a 3-character
 * prefix followed by blocks of channelCount characters, one hex digit per channel.
 */
package com.ZENDAVEL.NVR.VMobile.DataService;

import android.net.Uri;
import android.os.AsyncTask;

import com.ZENDAVEL.android.util.AndroidUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class GetChannelStatusTask extends AsyncTask<Void, Void, Void> {
	private QNNVRInformation mNVRInfo = null;
	private ChannelStatusInterface delegate = null;
	public interface ChannelStatusInterface{
		void updateChannelStatus(QNNVRInformation nvr);
		void updateNotifyStatus(QNNVRInformation nvr);
	}
	
	public GetChannelStatusTask(QNNVRInformation nvr, ChannelStatusInterface cs){
		mNVRInfo = nvr;
		delegate = cs;
	}

	@Override
	protected Void doInBackground(Void... params) {
		HttpClient hc = AndroidUtil.getNewHttpClient(mNVRInfo.getSaveFileName(), mNVRInfo.getNVRPort());
		String httphead = mNVRInfo.isUsingSSL() ? "https":"http";
		String addr = mNVRInfo.getNVRIPAddress();
		// The user name is URI-encoded before going into the query string.
		String url = httphead + "://" + addr + "/cgi-bin/q_status.cgi?user=" + Uri.encode(mNVRInfo.getUserName());

		if ((addr.startsWith("[") && addr.endsWith("]")) || url.matches("^((http[s]?):\\/)?\\/?([^:\\/\\s]+)((\\/\\w+)*\\/)([\\w\\-\\.]+[^#?\\s]+)(.*)?(#[\\w\\-]+)?$")){
			HttpGet httpget = new HttpGet(url);
			httpget.setHeader("Authorization", AndroidUtil.getB64Auth(mNVRInfo.getUserName() , mNVRInfo.getPassword()));
			HttpContext context = new BasicHttpContext();
			HttpResponse response;
			try {
				response = hc.execute(httpget, context);  
				HttpEntity entity = response.getEntity(); 
				if (entity != null){
					BufferedReader br = new BufferedReader(new InputStreamReader( entity.getContent() ) );
					try {
					int lineNum = 0;
					for (String aline = br.readLine(); (aline != null); aline = br.readLine(), lineNum++) {
						// the third line carries the per-channel status fields
						if (lineNum==2) {
							// With channelCount 4, the record block is characters 3..6, manual
							// 7..10, event type 11..14, trigger 15..18, and the rest from 19. A
							// line shorter than 19 throws before any channel is set, and the empty
							// catch swallows it.
							if (aline.length()>7){
								String RecordStatus = aline.substring(3, mNVRInfo.channelCount() + 3);
								String ManualRecordStatus = aline.substring(mNVRInfo.channelCount() + 3, mNVRInfo.channelCount() * 2 + 3);
								String EventType = aline.substring(mNVRInfo.channelCount() * 2 + 3, mNVRInfo.channelCount() * 3 + 3);
								String EventTrigger = aline.substring(mNVRInfo.channelCount() * 3 + 3, mNVRInfo.channelCount() * 4 + 3);
								String AlarmReset= aline.substring(mNVRInfo.channelCount() * 4 + 3);

								for (int i = 0 ; i < mNVRInfo.channelCount() ; ++i) {
									// One hex digit per channel, so each value is 0–15; 'a' gives
									// 10.
									mNVRInfo.setChannelRecordStatus(i, Integer.parseInt(RecordStatus.substring(i, i+1), 0x10));
									mNVRInfo.setChannelManualRecordStatus(i, Integer.parseInt(ManualRecordStatus.substring(i, i+1), 0x10));
									mNVRInfo.setChannelEventType(i, Integer.parseInt(EventType.substring(i, i+1), 0x10));
									mNVRInfo.setChannelEventTrigger(i, Integer.parseInt(EventTrigger.substring(i, i+1), 0x10));
								}
							}
							// Reading stops after the third line whether or not it was long enough
							// to parse.
							break;
						}
					}
					} finally {
						br.close();
					}
				}
			} catch (ClientProtocolException ex) {
			} catch (IOException ex) {
			}catch(IllegalStateException ex) {
			}catch(IllegalArgumentException ex) {
			}catch(Exception ex) {
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		try{
			// Called on the UI thread after every run, including failed or skipped requests.
			if (delegate != null)
				delegate.updateChannelStatus(mNVRInfo);
		}catch(Exception e){
			
		}
	}
}
