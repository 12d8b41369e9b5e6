/*
 * Fetches one preview frame for a single NVR channel, stores it as that channel's bitmap and then
 * posts MSG_THREAD_QUIT. doRun reuses a bitmap already stored for the channel. Failing that, it
 * stores a not-set placeholder when the inherited isChannelNotSetted check returns true; otherwise
 * it calls queryAChannelFrame. That method downloads one frame from qlive.cgi and hands the bytes
 * to parseAChannelFrame. The parser walks a newline-separated text header with the inherited
 * cursor mStrIndex and decodes the JPEG that follows it into a Bitmap. Unless the user aborted, a
 * failure stores a fault placeholder, the result is broadcast, and the channel's bitmap status is
 * set to finished.
 */
package com.ZENDAVEL.VMobile.Service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Message;
import android.util.Log;

import com.ZENDAVEL.Common.Function.BmpFunc;
import com.ZENDAVEL.NVR.VMobile.R;
import com.ZENDAVEL.VMobile.Data.NVRChannelInfo;
import com.ZENDAVEL.VMobile.Data.NVRInfo;
import com.ZENDAVEL.VMobile.Data.NVRNodeInfo;
import com.ZENDAVEL.VMobile.Data.StaticStatusSaver;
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

public class QueryNVRChannelBitmapThread extends QueryNVRChannelSetStatusThread
{
    public static final String TAG = "Rowan-Modify";
    private static final boolean localLOGD = true;
    
    private Context mContext = null;
	/**
	 * The one channel this instance serves; it is fixed at construction, so each channel needs its
	 * own instance.
	 */
	private int  mChannelIndex = 0;
	
	public QueryNVRChannelBitmapThread(Context context, NVRNodeInfo nvrnodeinfo, int channelIndex)
	{
		super(nvrnodeinfo);

		mContext = context;
		mChannelIndex = channelIndex;
	}

        
    /**
     * Query Camera Channel live video via API:  http(s)://<NVR_IP>:yyyy/cgi-bin/qlive.cgi?ch=0&frames=1
     */
    private boolean queryAChannelFrame(int channelIndex)
    {
    	// Returns true only when parseAChannelFrame stored a bitmap. A missing entity or a caught
    	// request error leaves byteBuf null, which the parser turns into false.
    	NVRInfo nvrinfo = mNVRNodeInfo.getNVRInfo();
    	NVRChannelInfo nvrChannelInfo = mNVRNodeInfo.getNVRChannelInfo();

        byte[] byteBuf = null;
        
    	boolean rtnVal = true;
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
        
        Log.e("Rowan", "addr= "+ addr);
 
        // Channel Control via API: http(s)://ip:port/cgi-bin/qlive.cgi?ch=0&frames=1
        String url = httphead + "://" + addr + "/cgi-bin/qlive.cgi?ch=" + channelIndex + "&frames=1";
        
        ByteArrayOutputStream input = new ByteArrayOutputStream();
        
        // Make sure the file name or path name has been encode.
        if (!url.matches("^((http[s]?):\\/)?\\/?([^:\\/\\s]+)((\\/\\w+)*\\/)([\\w\\-\\.]+[^#?\\s]+)(.*)?(#[\\w\\-]+)?$")) 
        {
            // malformed url.
            rtnVal = false;
        }
        else 
        {
	        HttpGet  httpget  = new HttpGet(url);
		    HttpContext context = new BasicHttpContext();
		    
		    httpget.setHeader("Authorization", AndroidUtil.getB64Auth(nvrinfo.getUserName(), nvrinfo.getPassword()));
	        
			try 
			{
				HttpResponse response = hc.execute(httpget, context);
		        HttpEntity entity = response.getEntity();
				if (entity != null) 
	            {
					DataInputStream in = new DataInputStream(entity.getContent());
					
	            	int ch;
	            	
            		while ((ch = in.read()) != -1)
	            	{
	            		input.write(ch);
	            	}
            		
            		// The whole body is buffered before parsing because the declared image size is
            		// checked against the total byte count.
            		byteBuf = input.toByteArray();
	            }
			}
			catch (ClientProtocolException e) {
				e.printStackTrace();
			} 
			catch (IOException e) {
				e.printStackTrace();
			} 
			catch (IllegalStateException e) {
				e.printStackTrace();
			} 
			catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			hc.getConnectionManager().shutdown();
        }
               
        if(rtnVal != false)
        {
        	rtnVal = parseAChannelFrame(channelIndex, byteBuf, nvrChannelInfo);
        }
        
        
        return rtnVal;
    }
    
    
	// Expected response:
	// 0\n<channel_name>\n<width>\n<height>\n<size>\n[jpeg image]
    private boolean parseAChannelFrame(int channelIndex, byte[] byteBuf, NVRChannelInfo nvrChannelInfo)
	{
		boolean rtnVal = true;
		
		// Resets the inherited cursor so each parse starts at the beginning of the buffer.
		mStrIndex = 0;
		
		if (byteBuf == null || byteBuf.length <= 0) 
		{
			rtnVal = false;
		}
		
        if (isUserAborted()) 
        {
        	rtnVal = false;
        }
        
        if (!rtnVal)
        {
        	return rtnVal;
        }
        
        // success is only reported once the bitmap has been set
        rtnVal = false;
                
        int parsingStartIndex;
    
        // The bytes become a String only so newlines can be found. Character positions equal byte
        // positions while header characters are single bytes in the default charset, and
        // decodeBytes corrects for a multi-byte channel name.
        String str = new String(byteBuf);             
        
        int startIndex_1 = str.indexOf(("0\n"), mStrIndex);
        int startIndex_2 = str.indexOf(("-1\n"), mStrIndex);
        
        if (startIndex_1 == -1)
        {
        	rtnVal = false;
        	return rtnVal;
        }
        
        // A "-1\n" that comes before the first "0\n" is taken as an error reply and rejected; one
        // that comes later, such as inside the image bytes, is ignored.
        if (startIndex_2 >= 0)
        {
        	if (startIndex_2 < startIndex_1)
        	{
        		rtnVal = false;
        		return rtnVal;
        	}
        }
        parsingStartIndex = startIndex_1 + ("0\n").length();
        mStrIndex = parsingStartIndex; 
        
        // get channel name
        int endIndex = str.indexOf(("\n"), mStrIndex);
        // extra bytes taken by multi-byte characters in the channel name
        int decodeBytes = 0;
        if (endIndex != -1)
        {
        	String tmp = null;
        	
        	//Get the channel name
            tmp = str.substring(mStrIndex, endIndex);
            
            // For example, a name containing one two-byte character gives decodeBytes 1, which
            // moves the image offset and the size check by one byte.
            if (tmp != null)
            	decodeBytes = tmp.getBytes().length - tmp.length();

        	mStrIndex = endIndex;
        }
        
        if (mStrIndex == -1) 
        {
        	rtnVal = false;
        	return rtnVal;
        }
        
        mStrIndex += "\n".length();
        
        // get channel width
        endIndex = str.indexOf(("\n"), mStrIndex);
        mStrIndex = endIndex;
        
        if (mStrIndex == -1) 
        {
        	rtnVal = false;
        	return rtnVal;
        }
        
        mStrIndex += "\n".length();
        
        // get channel height
        endIndex = str.indexOf(("\n"), mStrIndex);
        mStrIndex = endIndex;
        
        if (mStrIndex == -1) 
        {
        	rtnVal = false;
        	return rtnVal;
        }

        mStrIndex += "\n".length();
        
        // get the jpeg image size
        endIndex = str.indexOf(("\n"), mStrIndex);
        
        // If the size line is empty or has no newline after it, nothing is decoded and false is
        // returned.
        if(endIndex > mStrIndex)
        {
	        String sizeStr = str.substring(mStrIndex, endIndex);
	        
	        // Worked example: for the body 0\nCam\n640\n480\n5\n followed by five image bytes, the
	        // buffer is 21 bytes, the size line ends at index 15 and decodeBytes is 0. So 21 - 15
	        // - 0 - 1 = 5 matches the declared size, and the image is decoded from offset 16.
	        int tmpSizeReal2 = byteBuf.length - endIndex - decodeBytes - 1;
        
	        // A mismatch returns false, because rtnVal has been false since the reset above.
	        if(tmpSizeReal2 != Integer.parseInt(sizeStr)) 
	        	return rtnVal;	        
	        
	        if (isUserAborted()) 
	        {
	        	rtnVal = false;
	        	return rtnVal;
	        }
	        
	        // get the jpeg image
	        Bitmap bmp = BitmapFactory.decodeByteArray(byteBuf, endIndex + decodeBytes + 1, Integer.parseInt(sizeStr));
	        
	        if (isUserAborted()) 
	        {
	        	rtnVal = false;
	        	return rtnVal;
	        }
	        
	        // BitmapFactory returns null for bytes it cannot decode, which leaves the result
	        // false.
	        if (bmp != null)        
	        {
	        	nvrChannelInfo.setChannelBitmap(channelIndex, bmp);
	        	rtnVal = true;
	        }
        }
        
        return rtnVal;
	}
    
protected void doRun() 
{
	
	NVRChannelInfo nvrChannelInfo = mNVRNodeInfo.getNVRChannelInfo();
	
	int channelCount = mNVRNodeInfo.getChannelCount();
	int channelIndex = mChannelIndex;
	
	boolean rtnVal = false;
	
    NVRInfo nvrinfo = mNVRNodeInfo.getNVRInfo();

    // With no NVR info, or a channel index at or past the channel count, no bitmap is set and
    // nothing is broadcast, but the status update and quit below still run.
    if (nvrinfo != null && channelIndex < channelCount)
    {
    	Bitmap lastBmp = null;
    	
    	// first to check Channel Set Status
        lastBmp = nvrChannelInfo.getChannelBitmap(channelIndex);     
        
        // A bitmap already stored for the channel counts as success, so no request is made.
        if (lastBmp != null)
        	rtnVal = true;
        else if (isChannelNotSetted(mNVRNodeInfo, nvrinfo, channelIndex)) 
        {
    		lastBmp = BmpFunc.loadPictureResource(mContext, R.drawable.not_set_channel);
    		nvrChannelInfo.setChannelBitmap(channelIndex, lastBmp);
            
        	rtnVal = true;
        }
        else
        	rtnVal = queryAChannelFrame(channelIndex);         
    
        if (!isUserAborted()) 
        {
    	    // After a failure the channel gets the fault image before the broadcast, so the
    	    // receiver finds that image rather than a missing bitmap.
    	    if (!rtnVal) 
    	    {
    	        // the data channel is faulty
	        	lastBmp = BmpFunc.loadPictureResource(mContext, R.drawable.fault_channel);
	        	nvrChannelInfo.setChannelBitmap(channelIndex, lastBmp);
    	    }
    	    
        	NVRServiceController.sendBroadcastNotify(mContext, 
        			mNVRNodeInfo.getRecevierAction(),
        			NVRServiceController.ID_NVR_CHANNEL_BITMAP,
                    rtnVal ? NVRServiceController.RETURN_CODE_SUCC : NVRServiceController.RETURN_CODE_FAIL, // success
                    channelIndex, 
                    nvrinfo.getId());
        }
    }
	
	// Skipped on abort, so an aborted query neither marks the channel finished nor posts
	// MSG_THREAD_QUIT from here.
	if (!isUserAborted()) 
	{
	    mNVRNodeInfo.setChannelBitmapStatus(mChannelIndex, NVRNodeInfo.STATUS_FINISHED);
	    sendEmptyMessage(MSG_THREAD_QUIT);        	    		    	
	}
}


    @Override
    protected void handleThreadMessage(Message msg) {
        switch(msg.what)
        {
        case MSG_THREAD_RUN:
            doRun();
            break;
        }
    }
}
