package com.ZENDAVEL.NVR.VMobile.DataService;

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

/**
 * Moves a channel's camera to one of its presets: ptz.cgi command=12 with the preset's number as
 * arg. presetIndex is the index into the channel's preset array. The NVR answers 0 on success,
 * which no caller reads.
 */
public class PTZPresetControlTask extends AsyncTask<Void, Void, Void> {

	private QNNVRChannelInformation mCh;
	private int mPresetIndex;

	public PTZPresetControlTask(QNNVRChannelInformation ch, int presetIndex)
	{
		mCh = ch;
		mPresetIndex = presetIndex;
	}

	@Override
	protected Void doInBackground(Void... params) {
		NVRPresetInfo[] presets = mCh.getPresetInfoArray();
		int presetNum = (mPresetIndex >= 0 && mPresetIndex < presets.length) ? presets[mPresetIndex].getNum() : mPresetIndex;
		HttpClient hc = AndroidUtil.getNewHttpClient(mCh.getNVR().getSaveFileName(), mCh.getNVR().getNVRPort());
		String httphead = (mCh.getNVR().isUsingSSL()) ? ("https") : ("http");
		String addr = mCh.getNVR().getNVRIPAddress();
		String url = httphead+"://"+addr+"/cgi-bin/ptz.cgi?ch="+mCh.getChIdx() + "&command=12&arg="+presetNum;
		if(addr.startsWith("[") && addr.endsWith("]") || url.matches("^((http[s]?):\\/)?\\/?([^:\\/\\s]+)((\\/\\w+)*\\/)([\\w\\-\\.]+[^#?\\s]+)(.*)?(#[\\w\\-]+)?$"))
		{
			HttpGet httpget = new HttpGet(url);
			httpget.setHeader("Authorization",
					AndroidUtil.getB64Auth(mCh.getNVR().getUserName(), mCh.getNVR().getPassword()));
			HttpContext context = new BasicHttpContext();
			try {
				HttpResponse response = hc.execute(httpget, context);
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					// The first line is the result (0 = success); nothing waits for it.
					BufferedReader br = new BufferedReader(new InputStreamReader(entity.getContent()));
					br.readLine();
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

}
