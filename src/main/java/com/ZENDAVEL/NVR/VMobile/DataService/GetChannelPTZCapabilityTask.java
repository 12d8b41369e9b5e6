package com.ZENDAVEL.NVR.VMobile.DataService;

import android.os.AsyncTask;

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

/**
 * Asks the NVR for a channel's PTZ capability (ptz.cgi command=16). The reply is a decimal
 * integer ended by '\r'; its bits are 0x01 pan, 0x02 tilt, 0x04 zoom, 0x08 focus, 0x10 preset,
 * 0x20 home, 0x40 set position, 0x100 continuous, 0x200 continuous-X. The callback runs on the
 * UI thread.
 */
public class GetChannelPTZCapabilityTask extends AsyncTask<Void, Void, Void> {

	private static final String TAG = "GetChannelPTZCapabilityTask";

	protected int mStrIndex = 0;
	private QNNVRChannelInformation mChannelInformation = null;
	private GetChannelPTZCapabilityInterface delegate = null;

	public interface GetChannelPTZCapabilityInterface {
		void notifyChannelPTZCapability(QNNVRChannelInformation ch);
	}

	public GetChannelPTZCapabilityTask(QNNVRChannelInformation channelInfo, GetChannelPTZCapabilityInterface cb) {
		mChannelInformation = channelInfo;
		delegate = cb;
	}

	@Override
	protected Void doInBackground(Void... params) {
		HttpClient hc = AndroidUtil.getNewHttpClient(mChannelInformation.getNVR().getSaveFileName(), mChannelInformation.getNVR().getNVRPort());
		String httphead = mChannelInformation.getNVR().isUsingSSL() ? "https":"http";
		String url = httphead + "://" + mChannelInformation.getNVR().getNVRIPAddress() + "/cgi-bin/ptz.cgi?ch=" + mChannelInformation.getChIdx() + "&command=16";
		if ((mChannelInformation.getNVR().getNVRIPAddress().startsWith("[") && mChannelInformation.getNVR().getNVRIPAddress().endsWith("]")) || url.matches("^((http[s]?):\\/)?\\/?([^:\\/\\s]+)((\\/\\w+)*\\/)([\\w\\-\\.]+[^#?\\s]+)(.*)?(#[\\w\\-]+)?$")){
			HttpGet httpget = new HttpGet(url);
			httpget.setHeader("Authorization", AndroidUtil.getB64Auth(mChannelInformation.getNVR().getUserName() , mChannelInformation.getNVR().getPassword()));
			HttpContext context = new BasicHttpContext();
			try {
				HttpResponse response = hc.execute(httpget, context);
				HttpEntity entity = response.getEntity();
				if (entity != null){
					DataInputStream in = new DataInputStream(entity.getContent());
					try {
						ByteArrayOutputStream buffer = new ByteArrayOutputStream();
						int i;
						while ((i = in.read()) != -1) {
							buffer.write(i);
						}
						parseAChannelPTZCapability(buffer.toByteArray());
					} finally {
						in.close();
					}
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}catch(IllegalStateException e) {
				e.printStackTrace();
			}catch(IllegalArgumentException  e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * The capability runs from mStrIndex to the first '\r'. A reply without '\r', a non-numeric
	 * value or a negative value leaves the stored capability unchanged and gives false.
	 */
	protected boolean parseAChannelPTZCapability(byte[] byteBuf) {
		boolean rtnVal = false;
		if (byteBuf != null && byteBuf.length > 0) {
			String buf = new String(byteBuf);
			try {
				int endIdx = buf.indexOf('\r', mStrIndex);
				int iCapability = Integer.parseInt(buf.substring(mStrIndex, endIdx).trim());
				if (iCapability >= 0) {
					mChannelInformation.setPTZCapbility(iCapability);
					rtnVal = true;
				}
			} catch (StringIndexOutOfBoundsException e) {
				e.printStackTrace();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return rtnVal;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		try{
			if (delegate != null)
				delegate.notifyChannelPTZCapability(mChannelInformation);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
