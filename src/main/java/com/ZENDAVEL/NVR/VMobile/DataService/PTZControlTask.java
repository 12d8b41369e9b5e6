/*
 * Sends one PTZ command for a channel to the NVR's ptz.cgi with an HttpGet and reads the reply
 * body to its end. The two-argument constructor puts only command=cmd in the URL. The
 * three-argument one puts arg into command and cmd into arg. The request is sent only when the
 * address is bracketed or the URL matches the pattern. Failures are printed, and the task reports
 * nothing back to its caller.
 */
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

public class PTZControlTask extends AsyncTask<Void, Void, Void>{

	private QNNVRChannelInformation mCh;
	private int ctrlCmd;
	/**
	 * -1 means no argument and selects the command-only URL, so an argument of -1 cannot be sent.
	 */
	private int ctrlArg = -1;
	
	public PTZControlTask(QNNVRChannelInformation ch, int cmd)
	{
		mCh = ch;
		ctrlCmd = cmd;
		ctrlArg = -1;
	}
	
	public PTZControlTask(QNNVRChannelInformation ch, int arg, int cmd)
	{
		mCh = ch;
		ctrlCmd = cmd;
		ctrlArg = arg;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		// The port goes to the client here; the URL strings below carry only the address.
		HttpClient hc = AndroidUtil.getNewHttpClient(mCh.getNVR().getSaveFileName(), mCh.getNVR().getNVRPort());
		String httphead = (mCh.getNVR().isUsingSSL()) ? ("https") : ("http");
		String addr = mCh.getNVR().getNVRIPAddress();
		String url;
		// Example: channel index 1 with cmd 5 gives ".../ptz.cgi?ch=1&command=5"; with arg 3 and
		// cmd 5 it gives ".../ptz.cgi?ch=1&command=3&arg=5".
		if(ctrlArg == -1)
		  url = httphead+"://"+mCh.getNVR().getNVRIPAddress()+"/cgi-bin/ptz.cgi?ch="+mCh.getChIdx() + "&command="+ctrlCmd;
		else
		  url = httphead+"://"+mCh.getNVR().getNVRIPAddress()+"/cgi-bin/ptz.cgi?ch="+mCh.getChIdx() + "&command="+ctrlArg+"&arg="+ctrlCmd;
		// && binds tighter than ||, so a bracketed address skips the regex; any other URL must
		// match it, and when neither holds no request is sent.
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
			          int ch;

			          // The body is read byte by byte until end of stream, and the finally block
			          // closes the stream even if a read throws.
			          DataInputStream in = new DataInputStream(entity.getContent());
			          ByteArrayOutputStream input = new ByteArrayOutputStream();
			          try {
			            while ((ch = in.read()) != -1) {
			              input.write(ch);
			            }
			          } finally {
			            in.close();
			          }
		        }
			} catch (ClientProtocolException e) {
				// Each failure is only printed, so the caller gets no signal that the command
				// failed.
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
