/*
 * Sends playback control commands for NVR playback sessions over HTTP, one per run of the worker
 * inherited from SvrThread. add appends a session id, command and parameter string to three
 * parallel lists and schedules MSG_THREAD_RUN. handleThreadMessage then runs doRun, which takes
 * the oldest triple under the same lock and passes it to doPlaybackCtrl. doPlaybackCtrl builds the
 * qplay.cgi URL, sends it with basic authorization and broadcasts success or failure together with
 * a numeric code for the command. doRun reschedules itself while entries remain, so queued
 * commands are sent in the order they were added.
 */
package com.ZENDAVEL.VMobile.Service;

import android.content.Context;
import android.os.Message;
import android.util.Log;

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

public class PlaybackCtrlThread extends SvrThread 
{
    private Context mContext = null;
	/**
	 * The three lists act as one FIFO queue, where index i of each describes the same request.
	 * They stay aligned because add appends to all three and doRun removes index 0 from all three
	 * inside one synchronized block.
	 */
	private ArrayList<String> mSessionIdArray = null;
    private ArrayList<String> mPlaybackCtrlCmdArray = null;
    private ArrayList<String> mPlaybackCtrlParamArray = null;
    	
	public PlaybackCtrlThread(Context context, NVRNodeInfo nvrnodeinfo) 
	{
		super(nvrnodeinfo);

		mContext = context;
		mSessionIdArray = new ArrayList<String>();		    			
		mPlaybackCtrlCmdArray = new ArrayList<String>();
		mPlaybackCtrlParamArray = new ArrayList<String>();
	}  
	
    public void add(String sessionid, String playbackCtrlCmd, String playbackCtrlParam) 
    {
        synchronized(this)
        {
	        mSessionIdArray.add(sessionid);
	        
	        // A null parameter is stored as an empty string, which doPlaybackCtrl treats as having
	        // no extra parameters and leaves out of the URL.
	        if(playbackCtrlParam == null)
        		playbackCtrlParam = "";
	        
	        mPlaybackCtrlCmdArray.add(playbackCtrlCmd);
            mPlaybackCtrlParamArray.add(playbackCtrlParam);
	        
	        // Each add schedules a run; extra runs after the queue drains stop at the size check
	        // in doRun.
	        sendEmptyMessage(MSG_THREAD_RUN, REPEAT_DELAY_TIME);
        }
    }
    
    /**
     * Playback Control via API: http(s)://ip:port/cgi-bin/qplay.cgi?cmd=[close/next/prev/play/pause/speed/seek]&session=[session_id]&[param_cnt=?]
     */
    private boolean doPlaybackCtrl(String sessionid, String playbackCtrlCmd, String playbackCtrlParam)
    {
    	
    	// Relies on doRun having already returned when getNVRInfo gives null, since nvrinfo is
    	// used directly below.
    	NVRInfo nvrinfo = mNVRNodeInfo.getNVRInfo();
    			
        boolean rtnVal;
        HttpClient hc =  AndroidUtil.getNewHttpClient(nvrinfo.getPort());
        String httphead;
        
        // httpd using SSL ?
        if (nvrinfo.getUseSSL()) 
            httphead = "https";
        else 
            httphead = "http";
        
        // use the access address if one is known
        String addr = StaticStatusSaver.sharedSaver().getAccessAddr(nvrinfo.getIPAddr(), nvrinfo.getPort());
        if(addr == null)
        	addr = nvrinfo.getIPAddr();
        Log.e("Rowan", "pb speed addr= "+ addr);

        String url;
            
        if(playbackCtrlParam != null && playbackCtrlParam.length() > 0)
        {
        	// Playback Control via API: 
        	// http(s)://ip:port/cgi-bin/qplay.cgi?cmd=[close/next/prev/play/pause/speed/seek]&session=[session_id]&[param_cnt=?]
        	url = httphead + "://" + addr + "/cgi-bin/qplay.cgi?cmd=" + playbackCtrlCmd + "&session=" + sessionid + "&" + playbackCtrlParam;
        	Log.e("Rowan", "pb speed url= "+ url);
        }
        else
        {
        	// Playback Control via API: 
        	// http(s)://ip:port/cgi-bin/qplay.cgi?cmd=[close/next/prev/play/pause/speed/seek]&session=[session_id]
        	url = httphead + "://" + addr + "/cgi-bin/qplay.cgi?cmd=" + playbackCtrlCmd + "&session=" + sessionid;
        }	                   	                    

        // Make sure the file name or path name has been encode.
        if (!url.matches("^((http[s]?):\\/)?\\/?([^:\\/\\s]+)((\\/\\w+)*\\/)([\\w\\-\\.]+[^#?\\s]+)(.*)?(#[\\w\\-]+)?$")) 
        {
        	// A URL rejected by the pattern returns false without sending a request and without
        	// any broadcast.
        	rtnVal = false;            
        	hc.getConnectionManager().shutdown();
        }
        else 
        {
	        HttpGet  httpget  = new HttpGet(url);
		    HttpContext context = new BasicHttpContext();
	        
		    httpget.setHeader("Authorization", AndroidUtil.getB64Auth(nvrinfo.getUserName(), nvrinfo.getPassword()));
	        
		    rtnVal = false;
		    DataInputStream in = null;
			try {
				HttpResponse response = hc.execute(httpget, context);
		        HttpEntity entity = response.getEntity();
				if (entity != null) 
	            {
					in = new DataInputStream(entity.getContent());
					
                	// The body is read byte by byte into a buffer and logged, but its content
                	// never affects the result.
                	ByteArrayOutputStream input=new ByteArrayOutputStream();
                	
                	int ch;  
                	
            		while (( ch = in.read()) != -1) 
	            	{  
	            		input.write(ch);
	            		Log.e("Rowan", "pb speed rtv= " + ch);
	            	}
	            }
				// Reached only when execute and the body read finish without an exception, so any
				// HTTP response counts as success, whatever its status or body.
				rtnVal = true;
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// The client is shut down in finally after the stream is closed, on both the
				// success and the error path.
				hc.getConnectionManager().shutdown();
			}
			
        	// Success is reported when the request completed. Request errors above are printed
        	// and reported as failure.

	        if (!isUserAborted()) 
	        {
	        	// Maps the command name, ignoring case, to a code for the receiver: close 1, next
	        	// 2, prev 3, play 4, pause 5, speed 6, seek 7. A null, empty or unrecognised
	        	// command stays 0.
	        	int controlID = 0;
	        	if(playbackCtrlCmd != null && playbackCtrlCmd.length() > 0)
	        	{
		        	if(playbackCtrlCmd.equalsIgnoreCase("close"))
		        	{
		        		controlID = 1;
		        	}
		        	else if(playbackCtrlCmd.equalsIgnoreCase("next"))
		        	{
		        		controlID = 2;
		        	}
		        	else if(playbackCtrlCmd.equalsIgnoreCase("prev"))
		        	{
		        		controlID = 3;
		        	}
		        	else if(playbackCtrlCmd.equalsIgnoreCase("play"))
		        	{
		        		controlID = 4;
		        	}
		        	else if(playbackCtrlCmd.equalsIgnoreCase("pause"))
		        	{
		        		controlID = 5;
		        	}
		        	else if(playbackCtrlCmd.equalsIgnoreCase("speed"))
		        	{
		        		controlID = 6;
		        	}
		        	else if(playbackCtrlCmd.equalsIgnoreCase("seek"))
		        	{
		        		controlID = 7;
		        	}
	        	}

	            // Sent only when the user has not aborted, with the command code where a channel
	            // index would go.
	            NVRServiceController.sendBroadcastNotify(mContext,
	            		mNVRNodeInfo.getRecevierAction(),
	            		NVRServiceController.ID_NVR_CHANNEL_PLAYBACK_CONTROL,
	                    rtnVal ? NVRServiceController.RETURN_CODE_SUCC : NVRServiceController.RETURN_CODE_FAIL, // success
	                    controlID,
	                    nvrinfo.getId());
	        }
        }

        return rtnVal;        
    }

    private void doRun() {
 
    	NVRInfo nvrinfo = mNVRNodeInfo.getNVRInfo();
    	
    	if (nvrinfo == null) 
        	return;
        if (isUserAborted()) 
        	return;
        
        String sessionid = null, playbackCtrlCmd = null, playbackCtrlParam = null;

        synchronized(this)
        {
        	// An empty queue here means a surplus scheduled run, so the method returns without
        	// doing anything.
        	if (mSessionIdArray.size() <= 0) return;
        	// take the next queued request
        	sessionid = mSessionIdArray.get(0);
        	mSessionIdArray.remove(0);
        	
        	playbackCtrlCmd  = mPlaybackCtrlCmdArray.get(0);
        	mPlaybackCtrlCmdArray.remove(0);
        	
        	playbackCtrlParam = mPlaybackCtrlParamArray.get(0);
        	mPlaybackCtrlParamArray.remove(0);
        }

        if (!isUserAborted()) 
        {       	        	
        	// An entry with a null or empty session id is dequeued but dropped without a request
        	// or broadcast, and doRun does not use the boolean that doPlaybackCtrl returns.
        	if (sessionid != null && sessionid.length() > 0) 
        	{         	                
                doPlaybackCtrl(sessionid, playbackCtrlCmd, playbackCtrlParam);
            }

            if (!isUserAborted()) 
            {
                synchronized(this)
                {
	                // Schedules one more run only while requests remain.
	                if (mSessionIdArray.size() > 0) 
	                	sendEmptyMessage(MSG_THREAD_RUN, REPEAT_DELAY_TIME);
                }
            }
        }
    }


    @Override
    protected void handleThreadMessage(Message msg) {
    	
        switch(msg.what)
        {
        case MSG_THREAD_RUN:
        	
            doRun();
            break;
        default:
            break;
        }
    }
}
