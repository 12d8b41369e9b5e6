/*
 * Streams live MJPEG frames from one NVR channel through qlive.cgi and gives each decoded bitmap,
 * with frame rate and bit rate, to a delegate. doInBackground sets up the HTTPS socket factory,
 * opens the connection and, on HTTP 200, hands off to parseStream. parseStream reads a return-code
 * line, then repeats a cycle of header lines and a length-prefixed JPEG until the stream ends, the
 * task is cancelled or the delegate declines a frame. mBmp keeps the latest decoded frame so the
 * two broadcast receivers can answer snapshot requests. The receivers are registered only by the
 * Context constructor and removed in onPostExecute or onCancelled.
 */
package com.ZENDAVEL.NVR.VMobile.DataService;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.ZENDAVEL.android.util.AndroidUtil;
import com.lanmetro.util.HttpRequestSSLUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.util.Calendar;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

public class GetQLiveChannelViewTask extends GetNVRBaseTask {
		
	/**
	 * Size of each socket read in parseStream; static, so it is shared by all instances.
	 */
	static int nBufferSize = 4096;
	private int nStreamid = 0;
	
	public interface GetQLiveInterface {
		public boolean notifyGetQLiveFrame(QNNVRChannelInformation chInfo, Bitmap bmp, float fps, String szFormat, double bps) throws Exception;
		public void notifyQLiveStreamEnd(GetQLiveChannelViewTask the, boolean isCanceled);
	}
	
	private int mIdx = 0;
	
	private QNNVRDataSourceInterface mDataSrc;
	/**
	 * Sent as the frames parameter; a value of 1 also makes doInBackground wait 3 seconds before
	 * connecting.
	 */
	private int mFrameCount = 1;
	private GetQLiveInterface delegate = null;
	private Context mContext = null;
	private Bitmap mBmp = null;
	private QNNVRChannelInformation mChannelInfo = null;
	/**
	 * Reset before each request and set true only when the delegate declines a frame.
	 */
	public boolean bGotFrame = false;
	
	URLConnection urlConn = null;
    /**
     * Together with the following fields, this forms a measuring window of up to 30 s. recordTime
     * is the window start, dataSizeCount counts bytes and fpsFrameCount counts delivered frames
     * plus one.
     */
    private long currentTime = 0;
    private long recordTime = 0;
    private double bps = 0.0;
    private long dataSizeCount = 0;
    private long fpsFrameCount = 1;

    /**
     * On "SetSnapshot", stores the last decoded frame as the channel snapshot and then broadcasts
     * "SaveSnapshot". mBmp is null until a frame has been decoded.
     */
    private BroadcastReceiver setSnapshotReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("DevLog", "Got 'SetSnapshot' message");
			mChannelInfo.setSnapshot(mBmp);
			Log.d("DevLog", "Broadcasting 'SaveSnapshot' message");
			Intent intentSave = new Intent("SaveSnapshot");
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(intentSave);
		}
	};

    /**
     * Same as the receiver above, but answers "SetShareSnapshot" and broadcasts "ShareSnapshot".
     */
    private BroadcastReceiver shareSnapshotReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("DevLog", "Got 'SetShareSnapshot' message");
			mChannelInfo.setSnapshot(mBmp);
			Log.d("DevLog", "Broadcasting 'shareSnapshot' message");
			Intent intentShare = new Intent("ShareSnapshot");
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(intentShare);			
		}
	};

	/**
	 * Registers both receivers with the local broadcast manager. They stay registered until
	 * onPostExecute or onCancelled runs.
	 */
	public GetQLiveChannelViewTask(Context context, QNNVRDataSourceInterface dataSrc, int nChIdx, int FrameCount, int Streamid, GetQLiveInterface callback) {
		mDataSrc = dataSrc;
		mIdx = nChIdx;
		mFrameCount = FrameCount;
		delegate = callback;
		nStreamid = Streamid;
		mContext = context;
		mChannelInfo = mDataSrc.getChannel(nChIdx);
		LocalBroadcastManager.getInstance(mContext).registerReceiver(setSnapshotReceiver, new IntentFilter("SetSnapshot"));
		LocalBroadcastManager.getInstance(mContext).registerReceiver(shareSnapshotReceiver, new IntentFilter("SetShareSnapshot"));
	}
	
	/**
	 * Without a Context no receivers are registered, and nStreamid stays 0, so the request asks
	 * for resolution=0.
	 */
	public GetQLiveChannelViewTask(QNNVRDataSourceInterface dataSrc, int nChIdx, int FrameCount, GetQLiveInterface callback) {
		mDataSrc = dataSrc;
		mIdx = nChIdx;
		mFrameCount = FrameCount;
		mChannelInfo = mDataSrc.getChannel(nChIdx);
		delegate = callback;
	}
	
	public QNNVRChannelInformation getChannelInfo() {
		return mChannelInfo;
	}

    /**
     * Returns true when the stream ends normally or is cancelled. It returns false on a non-zero
     * return code, a bad length line, a declined frame or a decoding error.
     */
    protected synchronized boolean parseStream(QNNVRChannelInformation chInfo) throws Exception, OutOfMemoryError{
    	InputStream in = urlConn.getInputStream();
   		byte[] bs = new byte[nBufferSize];
   		String strCameraName = "";
		String strTime = "";
		int datasize = 0;
		String strStatus = "";
 
		currentTime = Calendar.getInstance().getTimeInMillis();
   		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPurgeable = true;
		options.inPreferQualityOverSpeed = false;
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		ByteArrayOutputStream info = new ByteArrayOutputStream();
		byte[] nCH = new byte[1];
		String strReturn = "";
		boolean bPreviewSaved = false;
		// read the return code line
		while(true){
			// Reads one byte at a time so that no frame data is consumed past the return-code
			// line. Blank lines before it are skipped, and the loop ends after the first non-empty
			// line.
			if (strReturn.length() == 0 && in.read(nCH, 0, 1) != -1 && !isCancelled()){
				if (nCH[0] == '\n'){
					if (strReturn.length() > 0)
						break;
					strReturn = new String(info.toByteArray(), "UTF-8");
				} else 
					info.write(nCH);
			} else 
				break;
		}
		// Only the code "0" starts frame parsing; any other code is logged below and returns
		// false.
		if (strReturn.equals("0")){
			info.flush();
			info.close();
			ByteArrayOutputStream info1 = new ByteArrayOutputStream();
			while(true){
				byte[] bufferSocket = new byte[nBufferSize];
				int nCount = 0;
				if ((nCount = in.read(bufferSocket, 0, bufferSocket.length)) == -1 || isCancelled())
					break;
				dataSizeCount += nCount;
				currentTime = Calendar.getInstance().getTimeInMillis();

                // The first read starts the window; after 30000 ms the window restarts with its
                // counts cleared. Example: 500000 bytes in 2000 ms gives 4000000 bits / 2.0 s =
                // 2000000 bps. The currentTime > recordTime test avoids dividing by zero.
                if (recordTime == 0) 
					recordTime = currentTime;
		        else if (currentTime-recordTime > 30000){
		        	recordTime = currentTime;
		        	dataSizeCount = 0;
		        	fpsFrameCount = 1;
		        }  
				if (currentTime > recordTime)
					bps = (double)(dataSizeCount*8L)/((double)(currentTime-recordTime)/1000.0);
					
				int position = 0;
				int nLength = nCount;
				// One read can hold the end of one JPEG and the headers of the next, so position
				// walks through the chunk, switching between header mode (datasize 0) and data
				// mode.
				while (position < nLength && !isCancelled()) {
					if (datasize==0) {
						// header lines: camera name, time, status, then the JPEG length
						for (int count=position; count<nLength && datasize==0 && !isCancelled(); count++){
							if(bufferSocket[count]==0xA){
								String reStr = new String(info1.toByteArray(), "UTF-8");
								info1.flush();
								info1.close();
								info1 = new ByteArrayOutputStream();
								if (!reStr.isEmpty()) {
									if (strCameraName.isEmpty()) strCameraName = reStr;
									else if (strTime.isEmpty()) strTime = reStr;
									else if (strStatus.isEmpty()) strStatus = reStr;
									else if (datasize==0) {
										// Moves position past this newline, so the JPEG bytes are
										// taken from the very next byte of the chunk.
										position = count+1;
										try {
											datasize = Integer.parseInt(reStr);
											frame.flush();
											frame.close();
											frame = new ByteArrayOutputStream();
											strCameraName = "";
											strTime = "";
											break;
										} catch(Exception e) {
											e.printStackTrace();
											Log.d("QLive", "CH=" + chInfo.getChannelName() + " [jpeg image length]:" + reStr + " (" + position + ")");
											in.close();
											return false;
										}
									}
								}
							} else
								info1.write(bufferSocket, count, 1);
						}
						// A header line not ended in this read stays in info1; the rest of it comes
						// with the next read.
						if (datasize == 0)
							position = nLength;
					} else if (datasize > 0){
						// Copies the smaller of the bytes still needed and the bytes left in the
						// chunk. Example: with datasize 10000, 6000 already held and 3000 left in
						// the chunk, it copies 3000 and waits for the next read.
						int nNeedSize = datasize - frame.size();
						frame.write(bufferSocket, position, ((nNeedSize<(nLength-position))?nNeedSize:(nLength - position)));
						position += ((nNeedSize<(nLength-position))?nNeedSize:(nLength - position)) ;
						if(frame.size() == datasize) {
							byte[] bmpArray = frame.toByteArray();
	            			if (bmpArray != null) {
								if (delegate == null || isCancelled()) {
									in.close();
									return false;
								}
								// Only the first complete JPEG of each parseStream call is stored
								// as the channel preview, as raw bytes.
								if (bPreviewSaved == false){
									chInfo.setPreview(bmpArray);
									bPreviewSaved=true;
								}
	        					try {
									currentTime = Calendar.getInstance().getTimeInMillis();
			            			try {
							            if (recordTime == 0) 
											recordTime = currentTime;
							            else if (currentTime-recordTime > 30000){
								            recordTime = currentTime;
								            dataSizeCount = 0;
								            fpsFrameCount = 1;
								        }  
									    if (currentTime > recordTime)
									        bps = (double)(dataSizeCount*8L)/((double)(currentTime-recordTime)/1000.0);
			            			} catch(Exception ex) {};
							        // Average milliseconds per frame since the window start.
							        // Example: 2000 ms with fpsFrameCount 20 gives 100 ms,
							        // reported as 10 fps. The rate is capped at 60, which also
							        // covers an interval of 0, where float division gives
							        // infinity.
							        long interval = (Calendar.getInstance().getTimeInMillis()-recordTime)/fpsFrameCount;
	            					mBmp = BitmapFactory.decodeByteArray(bmpArray, 0, bmpArray.length, options);
	            					// A false return from the delegate stops the stream.
	            					if (!delegate.notifyGetQLiveFrame(chInfo, mBmp, ((1000f/interval)<60f)?1000f/interval:60f, "MJPEG", bps)) {
                                        bGotFrame = true;
	            						in.close();
	            						return false;
	            					}
	                        	} catch(OutOfMemoryError e2) {
	                        		e2.printStackTrace();
	                        		System.gc();
	                        		in.close();
	                        		return false;
	                        	} catch(Exception e2) {
	                        		e2.printStackTrace();
	                        		in.close();
	                        		return false;
	                        	}
	        					// Counted only after the frame has been delivered successfully.
	        					++fpsFrameCount;
                            }
							frame.flush();
							frame.close();
							// Returns to header mode for the next frame; any bytes left in the
							// chunk are read as headers.
							datasize = 0;
							strCameraName = "";
							strTime = "";
							strStatus = "";
						}
					}
				}
			}
			in.close();
			return true;
		}
		if (!isCancelled()) 
			Log.d("QLive", "CH=" + chInfo.getChannelName() + " [Return Code]:" + strReturn);
		return false;
    }
	
	@Override
	protected Void doInBackground(Void... params) {
		try {
	       // The wait ignores interruption. A cancel during the wait is caught by the check that
	       // follows it.
	       if (mFrameCount == 1) 
	    	   Thread.sleep(3000);
		} catch (InterruptedException e1) { 
		}
        if (isCancelled()) return null;

        QNNVRChannelInformation chInfo = mDataSrc.getChannel(mIdx);
        // Skips the request when the channel has no monitor permission or is not supported.
        if (chInfo.getMonitorPermission() == false || chInfo.isSupported() == false) return null;
		String strURL = "";
        try {
            // Sets the process-wide default socket factory, which affects every HttpsURLConnection
            // opened afterwards. A failure here is only logged and the request still goes ahead.
            SSLContext sc = SSLContext.getInstance("SSL");
            TrustManager tm = new HttpRequestSSLUtil(QNNVRDataService.sharedInstance().getContext(), chInfo.getNVR().getSaveFileName(), chInfo.getNVR().isSSLcertificate());
            sc.init(null, new TrustManager[]{tm}, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
			e.printStackTrace();
		}
		try{
			// The _t millisecond value makes each request URL distinct, and the stream id is sent
			// as the resolution parameter.
			strURL = String.format("%s://%s:%d/cgi-bin/qlive.cgi?ch=%d&frames=%d&resolution=%d&_t=%d", 
					((chInfo.getNVR().isUsingSSL()==true) ? "https" : "http"), chInfo.getNVR().getNVRIPAddress(), chInfo.getNVR().getNVRPort(), 
					chInfo.getChIdx(), mFrameCount, nStreamid,System.currentTimeMillis());
			Log.e("NVRIP", strURL);
			// Disconnects any connection already held in urlConn before replacing it.
			if (urlConn != null && urlConn.getURL() != null) {
				if (urlConn.getURL().getProtocol().compareTo("https")==0)
					((HttpsURLConnection)urlConn).disconnect();
				else
					((HttpURLConnection)urlConn).disconnect();
			}
			URL link = new URL(strURL);
			urlConn = link.openConnection();
			urlConn.setConnectTimeout(10000);
			// If no data arrives for 30 s, the read throws, ending parseStream through the
			// Exception handler below.
			urlConn.setReadTimeout(30000);	 
			urlConn.setRequestProperty("Authorization", AndroidUtil.getB64Auth(chInfo.getNVR().getUserName(), chInfo.getNVR().getPassword()));
            urlConn.addRequestProperty("Cache-Control", "no-cache");
            urlConn.setRequestProperty("Content-Encoding", "identity");
            urlConn.setRequestProperty("Accept-Encoding", "identity");
			int nResponseCode = 0;
			bGotFrame = false;
			// The HTTPS branch installs a hostname verifier that returns true for every host
			// before reading the response code.
			if(urlConn.getURL().getProtocol().compareTo("http")==0){
				nResponseCode = ((HttpURLConnection)urlConn).getResponseCode();
			} else {
		        HostnameVerifier allHostsValid = new HostnameVerifier() {
		            @Override
		            public boolean verify( String hostname, SSLSession session ) {
		                return true;
		            }
		        };
               ((HttpsURLConnection)urlConn).setHostnameVerifier(allHostsValid);
               nResponseCode = ((HttpsURLConnection)urlConn).getResponseCode();
			}
			try{
				// Any other status skips parsing and goes straight to disconnecting.
				if (nResponseCode == 200) {
					if (!parseStream(chInfo)) 
						Log.d("QLive", "parseStream Error");
				}
            } catch(OutOfMemoryError e2) {
            	Log.d("QLive", "parseStream: Out Of Memory Error");
            	System.gc();
            } catch(Exception e2) {
            	e2.printStackTrace();
            }
            if (urlConn != null && urlConn.getURL() != null) {
            	if (urlConn.getURL().getProtocol().compareTo("https")==0)
            		((HttpsURLConnection)urlConn).disconnect();
            	else
            		((HttpURLConnection)urlConn).disconnect();
            }
		}catch(Exception e){
			Log.d("QLive Error", strURL);
			e.printStackTrace();
		}
		return null;
	}
	
    /**
     * Runs on the UI thread after an uncancelled run. It unregisters the receivers, drops the
     * connection and reports the end of the stream with the cancellation flag.
     */
    @Override
    protected void onPostExecute(Void result) 
    {
    	super.onPostExecute(result);

    	try {
    		if (mContext != null) {
    			LocalBroadcastManager.getInstance(mContext).unregisterReceiver(setSnapshotReceiver);
    			LocalBroadcastManager.getInstance(mContext).unregisterReceiver(shareSnapshotReceiver);
    		}

    		if (urlConn != null && urlConn.getURL() != null) {
    			if (urlConn.getURL().getProtocol().compareTo("https")==0)
    				((HttpsURLConnection)urlConn).disconnect();
    			else
    				((HttpURLConnection)urlConn).disconnect();
    		}

    		if (delegate != null)
    			delegate.notifyQLiveStreamEnd(this, isCancelled());
    	} catch (Exception e) {
    		e.printStackTrace();
    	};
    }

    /**
     * AsyncTask calls this instead of onPostExecute after cancellation, so notifyQLiveStreamEnd is
     * not called here. Disconnecting can also unblock a read still waiting in parseStream.
     */
    @Override
    protected void onCancelled() {
    	try {
    		if (urlConn != null && urlConn.getURL() != null) {
    			if (urlConn.getURL().getProtocol().compareTo("https")==0)
    				((HttpsURLConnection)urlConn).disconnect();
    			else
    				((HttpURLConnection)urlConn).disconnect();
    		}
    		System.gc();
    	} catch (Exception e) {};
    	if (mContext != null) {
    		LocalBroadcastManager.getInstance(mContext).unregisterReceiver(setSnapshotReceiver);
    		LocalBroadcastManager.getInstance(mContext).unregisterReceiver(shareSnapshotReceiver);
    	}
    	super.onCancelled();
    }
}
