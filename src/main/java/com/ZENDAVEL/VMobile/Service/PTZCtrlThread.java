/*
 * Queues pan/tilt/zoom commands and sends each one as an HTTP GET to the recorder's ptz.cgi, one
 * per run of the SvrThread message loop. add appends a channel and command pair under the object
 * lock and posts MSG_THREAD_RUN. Each run takes the oldest pair, drops it if the channel index is
 * out of range, sends it otherwise, and posts another run while pairs remain. The two lists are
 * parallel and are only changed together inside synchronized blocks.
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
import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class PTZCtrlThread extends SvrThread {
	private Context mContext = null;
	/**
	 * Entries at the same index in the two lists form one command, and they are served first in,
	 * first out.
	 */
	private ArrayList<Integer> mChannelIndexArray = null;
	private ArrayList<Integer> mPTZCtrlCmdArray = null;
	
	public PTZCtrlThread(Context context, NVRNodeInfo nvrNodeInfo) {
		super(nvrNodeInfo);
		mContext = context;
		mChannelIndexArray = new ArrayList<Integer>();
		mPTZCtrlCmdArray = new ArrayList<Integer>();
	}
	
	public void add(int channelIndex, int ptzCtrlCmd)
	{
		synchronized (this) {
			mChannelIndexArray.add(channelIndex);
			mPTZCtrlCmdArray.add(ptzCtrlCmd);
			// Each add posts its own run, so several runs can be pending at once; a run that finds
			// the queue empty returns early.
			this.sendEmptyMessage(MSG_THREAD_RUN, REPEAT_DELAY_TIME); //add this to make sure it'll handle the msg even it notify during the doRun process.
		}
	}
	
	/**
	 * Builds the URL from the SSL flag, a mapped access address and the channel and command. It
	 * sends the request with an auth header made from the stored credentials, reads the reply only
	 * to log it, and always shuts the client down.
	 */
	private boolean doPTZCtrl(int channelIndex, int ptzCtrlCmd) {
		boolean querySucc = false;
		
		NVRInfo nvrInfo = mNVRNodeInfo.getNVRInfo(); 
		
		HttpClient hc = AndroidUtil.getNewHttpClient(nvrInfo.getPort());
		String httphead = "http";
		if (nvrInfo.getUseSSL())
			httphead = "https";
		
		// getAccessAddr gives a mapped address or null; on null the raw IP is used. For example,
		// channel 2 and command 5 give a URL ending in /cgi-bin/ptz.cgi?ch=2&command=5.
		String addr = StaticStatusSaver.sharedSaver().getAccessAddr(nvrInfo.getIPAddr(), nvrInfo.getPort());
		if (addr == null)
			addr = nvrInfo.getIPAddr();

		String url = httphead + "://" + addr + "/cgi-bin/ptz.cgi?ch=" + channelIndex + "&command=" + ptzCtrlCmd;
		// A URL that does not match this pattern is not sent, but the client is still shut down
		// below.
		if (!url.matches("^((http[s]?):\\/)?\\/?([^:\\/\\s]+)((\\/\\w+)*\\/)([\\w\\-\\.]+[^#?\\s]+)(.*)?(#[\\w\\-]+)?$"))
		{
			querySucc = false;
		}
		else
		{
			HttpGet httpget = new HttpGet(url);
			httpget.setHeader("Authorization", AndroidUtil.getB64Auth(nvrInfo.getUserName(), nvrInfo.getPassword()));
			HttpContext localContext = new BasicHttpContext();
	
			try {
				HttpResponse response = hc.execute(httpget, localContext);
				HttpEntity entity = response.getEntity();
				if (entity != null) 
				{
					DataInputStream in = new DataInputStream(entity.getContent());
					ByteArrayOutputStream input = new ByteArrayOutputStream();
					int ch;
					// Reads one byte at a time until read returns -1 at the end of the stream.
					while ( (ch = in.read()) != -1) 
					{
						input.write(ch);
					}
					in.close();
					String s = new String(input.toByteArray());
					Log.e("DevTag", "ptz ctrl" + s);
				}
				else
					querySucc = false;
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				querySucc = false;
			} catch (IOException e) {
				e.printStackTrace();
				querySucc = false;
			} catch (IllegalStateException e) {
				e.printStackTrace();
				querySucc = false;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				querySucc = false;
			}
		}
		// Every call uses its own HttpClient, so it is shut down on every path to release its
		// connections.
		hc.getConnectionManager().shutdown();
		return querySucc;
	}
	public void doRun() {
		int channelIndex;
		int ptzCtrlCmd;
		NVRChannelInfo nvrChannelInfo = mNVRNodeInfo.getNVRChannelInfo();
		// With no channel info, or after a user abort, nothing is taken from the queue and pending
		// commands stay queued.
		if (nvrChannelInfo != null && !isUserAborted()) {
			// Get channelIndex
			synchronized (this) {
				if (mChannelIndexArray.size() <= 0) return;
				channelIndex = mChannelIndexArray.get(0);
				mChannelIndexArray.remove(0);
				ptzCtrlCmd = mPTZCtrlCmdArray.get(0);
				mPTZCtrlCmdArray.remove(0);
			}
			if (!isUserAborted()) {
				// Indexes outside 0 to count-1 are dropped without a request; with 4 channels,
				// only 0 to 3 are sent.
				if (channelIndex < 0 || channelIndex >= nvrChannelInfo.getChannelCount()) {
				}
				else
				{
					if (doPTZCtrl(channelIndex, ptzCtrlCmd)) {
					}
				}
				// schedule the next queued command, if any
				if (!isUserAborted()) {
					// Only one further run is posted here, and only if commands remain, so the
					// queue drains one command per message.
					synchronized (this) {
						if (mChannelIndexArray.size() > 0) {
							this.sendEmptyMessage(MSG_THREAD_RUN, REPEAT_DELAY_TIME);
						}
					}
				}
			}
		}
	}
	/**
	 * Only MSG_THREAD_RUN is handled; other message codes are ignored.
	 */
	@Override
	protected void handleThreadMessage(Message msg) {
		switch (msg.what) {
		case MSG_THREAD_RUN:
			doRun();
			break;
		}
	}
}
