/*
 * Sends preset-recall requests for camera channels to an NVR over HTTP, one at a time on the
 * worker inherited from SvrThread. Callers queue a channel and preset with add, which also
 * schedules MSG_THREAD_RUN. handleThreadMessage then calls doRun, which dequeues one pair, sends
 * the request through doPTZPresetCtrl and broadcasts the result for that channel. The two index
 * lists form one queue shared between the caller's thread and the worker, guarded by synchronizing
 * on this. doRun reschedules itself while entries remain.
 */
package com.ZENDAVEL.VMobile.Service;

import android.content.Context;
import android.os.Message;

import com.ZENDAVEL.VMobile.Data.NVRChannelInfo;
import com.ZENDAVEL.VMobile.Data.NVRInfo;
import com.ZENDAVEL.VMobile.Data.NVRNodeInfo;
import com.ZENDAVEL.VMobile.Data.StaticStatusSaver;
import com.ZENDAVEL.android.util.AndroidUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class PTZPresetCtrlThread extends SvrThread
{
	private Context mContext = null;
	/**
	 * Channel and preset indexes are kept in two parallel lists, and entry i of each belongs to
	 * the same request. They stay aligned because both are appended in add and removed in doRun
	 * under the same lock.
	 */
	private ArrayList<Integer> mChannelIndexArray = null;
	private ArrayList<Integer> mPresetIndexArray = null;
	
	public PTZPresetCtrlThread(Context context, NVRNodeInfo nvrnodeinfo)
	{
		super(nvrnodeinfo);
		
		mContext = context;
		mChannelIndexArray = new ArrayList<Integer>();
		mPresetIndexArray = new ArrayList<Integer>();		
	}
	
	/**
	 * Every call schedules a run, so several runs may be pending for one queue; a run that finds
	 * the queue empty simply returns.
	 */
	public void add(int channelIndex, int presetIndex)
	{
		synchronized(this)
		{
			mChannelIndexArray.add(channelIndex);
			mPresetIndexArray.add(presetIndex);
			
			sendEmptyMessage(MSG_THREAD_RUN, REPEAT_DELAY_TIME);	
		}				
	}
	
    /**
     * Returns true only when the first line of the NVR's response parses to 0. A null NVRInfo, an
     * abort, a URL rejected by the pattern check, a missing entity or any caught request error
     * gives false.
     */
    private boolean doPTZPresetCtrl(int channelIndex, int presetIndex)
    {
        // Preset Control via API: 
    	// http(s)://ip:port/cgi-bin/ptz.cgi?ch=[channel]&command=[command]&arg=[preset_index]
    	//
    	// [output]
		// 0: Success
    
    
    	NVRInfo nvrinfo = mNVRNodeInfo.getNVRInfo();
    	boolean rtnVal = true;
    	
    	
        if (nvrinfo == null) 
        	rtnVal = false;
            
        if (isUserAborted()) 
        	rtnVal = false;
 
        if (rtnVal == true)
        {        
	        HttpClient hc =  AndroidUtil.getNewHttpClient(nvrinfo.getPort());
	        String httphead;
	        
	        // httpd using SSL ?
	        if (nvrinfo.getUseSSL()) httphead = "https"; else httphead = "http";
	        
	        // use the access address if one is known
	        String addr = StaticStatusSaver.sharedSaver().getAccessAddr(nvrinfo.getIPAddr(), nvrinfo.getPort());
	        if(addr == null)
	        	addr = nvrinfo.getIPAddr();
	        
	        String url = httphead + "://" + addr + "/cgi-bin/ptz.cgi?ch=" + channelIndex + "&command=" + "12" + "&arg=" + presetIndex;            
	
	        // Make sure the file name or path name has been encode.
	        if (!url.matches("^((http[s]?):\\/)?\\/?([^:\\/\\s]+)((\\/\\w+)*\\/)([\\w\\-\\.]+[^#?\\s]+)(.*)?(#[\\w\\-]+)?$")) 
	        	rtnVal = false;
	
	        if (rtnVal == true)
	        {
	    		HttpGet  httpget  = new HttpGet(url);
	    		HttpContext context = new BasicHttpContext();		
	    		
	    		httpget.setHeader("Authorization", AndroidUtil.getB64Auth(nvrinfo.getUserName(), nvrinfo.getPassword()));

				rtnVal = false;    			

				try {
					HttpResponse response = hc.execute(httpget, context);
					HttpEntity entity = response.getEntity();
									
					if (entity != null) 
		            {  
						
						BufferedReader br = new BufferedReader(new InputStreamReader(entity.getContent()));
						String line = br.readLine(); 
						
						int result = Integer.parseInt(line);
						if(result == 0)
		            	{
		            		rtnVal = true;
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
				}
				// Each call creates its own client and shuts down its connection manager here,
				// whether the request succeeded or not.
				hc.getConnectionManager().shutdown();
								
	        }
    	}
        
        return rtnVal;
    }


	public void doRun()
	{
		NVRChannelInfo nvrchanInfo = mNVRNodeInfo.getNVRChannelInfo();		
		NVRInfo nvrinfo = mNVRNodeInfo.getNVRInfo();
		
		// Returning before the dequeue leaves queued entries untouched when there is no NVR info
		// or the user aborted.
		if (nvrinfo == null) return;
		if (isUserAborted()) return;
		
		int channelIndex = -1;         
        int presetIndex = -1;                
        
        synchronized(this)
        {
        	if (mChannelIndexArray.size() <= 0) return;
        	// get a channel index and delete it from the list
        	channelIndex = mChannelIndexArray.get(0);
        	mChannelIndexArray.remove(0);
        	
        	// get the preset index and delete it from the list
        	presetIndex = mPresetIndexArray.get(0);
        	mPresetIndexArray.remove(0);
        }
                
		if (!isUserAborted())
		{			    	    		
    		// A channel index outside the NVR's channel count is removed from the queue without a
    		// request or a broadcast.
    		if ((channelIndex >= 0) && (channelIndex < nvrchanInfo.getChannelCount())) 
    		{
    			int rtvVal = NVRServiceController.RETURN_CODE_FAIL;
    			boolean rtv = doPTZPresetCtrl(channelIndex, presetIndex);
    			if(rtv == true)
    				rtvVal = NVRServiceController.RETURN_CODE_SUCC;
    			else
    				rtvVal = NVRServiceController.RETURN_CODE_FAIL;
    		
    			//notify to GUI channel preset control process is done
    			if (!isUserAborted()) {                         
    				// The broadcast carries the channel index, so the receiver can match the
    				// result to the channel whose preset was requested.
    				NVRServiceController.sendBroadcastNotify(mContext,
    						mNVRNodeInfo.getRecevierAction(),
    						NVRServiceController.ID_NVR_CHANNEL_PTZ_PRESET, 
    						rtvVal, 
    						channelIndex, 
    						nvrinfo.getId());
    			}
    		}
            
            if (!isUserAborted()) {
                synchronized(this) {
                    // Reschedules only while entries remain, which drains the queue at one request
                    // per run.
                    if (mChannelIndexArray.size() > 0)
                        sendEmptyMessage(MSG_THREAD_RUN, REPEAT_DELAY_TIME);
                }
            }
		}
	}


	@Override
    protected void handleThreadMessage(Message msg) 
	{		
		switch(msg.what)
		{
		case MSG_THREAD_RUN:
			doRun();
			break;
		}		
	}
}
