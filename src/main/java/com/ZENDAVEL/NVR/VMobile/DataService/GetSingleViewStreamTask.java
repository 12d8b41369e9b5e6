/*
 * Streams one NVR channel as an AsyncTask, either live from getstream.cgi or, when built with a
 * session, as playback from qplay.cgi, and turns the byte stream into Bitmaps reported through
 * GetSingleViewStreamInterface. doInBackground connects and calls parseStream, which splits the
 * body into frames made of a 56-byte header plus payload. Video frames are queued in listFrames,
 * and audio frames are decoded on the reading thread when audio is on. A second thread running
 * DecodeRunnable drains the queue, decodes with the hardware decoder or FFMpegDecoder, and sends
 * each bitmap with frame rate and bit rate to the callback. listFrames is locked on its own
 * monitor; bCanceledThread, set when doInBackground returns, ends the decode thread, which then
 * closes its decoders.
 */
package com.ZENDAVEL.NVR.VMobile.DataService;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.ZENDAVEL.NVR.VMobile.R;
import com.ZENDAVEL.VMobile.Data.NVREventLogInfo;
import com.ZENDAVEL.VMobile.Decoder.FFMpegDecoder;
import com.ZENDAVEL.VMobile.Decoder.HWDecoder;
import com.ZENDAVEL.android.util.AndroidUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

@SuppressWarnings("deprecation")
public class GetSingleViewStreamTask extends AsyncTask<Void, Void, Void> implements HWDecoder.HWDecoderInterface {
	public final static String TAG = "GetSingleViewStreamTask";
	private boolean enableAudio = false;
	private boolean enableVideoLimitation = true;
	/**
	 * Opened in doInBackground and read by parseStream; disconnected when doInBackground finishes.
	 */
	URLConnection urlConn = null;
	private boolean bCanceledThread = false;
	/**
	 * Taken from the app settings at construction; oversized frames in decodeFrame or
	 * notifyUnSupported turn it off for the rest of the task, after which FFMpegDecoder is used.
	 */
	private boolean bHWDecodeEnable = QNNVRDataService.sharedInstance().getAppSettings().isEnableHWDecode();
	/**
	 * True when the device model name starts with TAS; such devices get a smaller frame queue and
	 * software decoding above 1080p for codecs other than q265.
	 */
	private boolean bIsTAS = Build.MODEL.startsWith("TAS");
	private HWDecoder HWVideoDecoder = null;
	private FFMpegDecoder ffmpegVideoDecoder = null, ffmpegAudioDecoder = null;
	/**
	 * Queue from the reading thread (parseStream) to the decode thread; every access locks the
	 * list itself.
	 */
	ArrayList<MediaFrameHeader> listFrames = new ArrayList<MediaFrameHeader>();
	private Thread mThread = null;
	/**
	 * When more than mMAX_FRAME_COUNT frames wait, the queue is dropped. mErrorCount counts
	 * consecutive failed video decodes.
	 */
	private int mMAX_FRAME_COUNT = 10, mErrorCount = 0;
	private BitmapFactory.Options options  = new BitmapFactory.Options();
	/**
	 * isPlayback is set only by the session constructor. isGotFrame turns true at the first header
	 * whose first byte is non-zero; after that, zero bytes in the FourCC are accepted.
	 * waitForKeyFrame drops video until a frame with the lowest flag bit set arrives.
	 */
	private boolean isPlayback = false, isGotFrame = false, waitForKeyFrame = false;
	/**
	 * Rate bookkeeping for a window of up to 30 s starting at recordTime: dataSizeCount is bytes
	 * received and fpsFrameCount is frames decoded in that window.
	 */
	private long currentTime=0, recordTime=0, dataSizeCount=0,fpsFrameCount=1, progressCount=0;
	private double bps = 0;
	private QNNVRChannelInformation mChannelInformation;
	private Context mContext = null;
	/**
	 * Last decoded bitmap, null until a frame decodes; stored as the channel snapshot when the
	 * stream ends and on snapshot broadcasts.
	 */
	private Bitmap mBmp = null;
	/**
	 * Either flag being true stops onPostExecute from sending notifyStreamEnd; bPlaybackEnd means
	 * it was already sent for a zero-size playback frame.
	 */
	private boolean bError = false, bPlaybackEnd = false;
	private GetSingleViewStreamInterface callbackInterface;
	private NVREventLogInfo mEventLogInfo;
	private String mSession;
	/**
	 * HTTP status of the request, -1 until a response is read.
	 */
	private int nResponseCode = -1;

	/**
	 * Bitmaps and rates arrive from the decode thread; errors come from doInBackground's thread,
	 * and notifyStreamEnd comes from there or from onPostExecute.
	 */
	public interface GetSingleViewStreamInterface {
		/**
		 * Live view only: the frame rate is capped at 60, and codecName may end with the
		 * hardware-decode label. A null bitmap with zero rates is sent once the server answers
		 * 200.
		 */
		public void notifyChannelImgae(
									   Bitmap bitmap,
									   QNNVRChannelInformation channel,
									   float fFrameRate,
									   String codecName,
									   double bitPerSecond);

		/**
		 * Sent for a non-200 reply, a connection failure or an unreadable frame size. In live view
		 * it is also sent for a header whose first byte is zero before any frame arrived.
		 */
		public void notifyError(QNNVRChannelInformation channel, GetSingleViewStreamTask task) throws Exception;

		public void notifyStreamBitmap(
									   Bitmap bitmap,
									   String strDateTime,
									   QNNVRChannelInformation channel,
									   float fFrameRate,
									   String codecName,
									   double bitPerSecond);
		/**
		 * Sent for each failed video decode once 30 consecutive failures have been counted.
		 */
		public void notifyDecodeError(QNNVRChannelInformation channel);

		public void notifyStreamEnd(GetSingleViewStreamTask task, boolean isCanceld);

		public void notifyStreamProgress(QNNVRChannelInformation channel, int progress);

		/**
		 * Sent when a non-MJPEG frame exceeds 1920 in either dimension while video limitation is
		 * on; that frame is dropped.
		 */
		public void notifyImageTooBig(QNNVRChannelInformation channel);
	}

	/**
	 * On a SetSnapshot broadcast, stores the last decoded bitmap (possibly null) in the channel
	 * and answers with SaveSnapshot.
	 */
	private BroadcastReceiver setSnapshotReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.e("Quinn", "Got 'SetSnapshot' message");
			mChannelInformation.setSnapshot(mBmp);
			Log.e("Quinn", "Broadcasting 'SaveSnapshot' message");
			Intent intentSave = new Intent("SaveSnapshot");
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(intentSave);
		}
	};

	/**
	 * Same as setSnapshotReceiver, but triggered by SetShareSnapshot and answered with
	 * ShareSnapshot.
	 */
	private BroadcastReceiver shareSnapshotReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.e("Quinn", "Got 'SetShareSnapshot' message");
			mChannelInformation.setSnapshot(mBmp);
			Log.e("Quinn", "Broadcasting 'shareSnapshot' message");
			Intent intentShare = new Intent("ShareSnapshot");
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(intentShare);
		}
	};

	/**
	 * Playback constructor: the session picks the recording on qplay.cgi. The receivers registered
	 * here stay registered until onPostExecute or onCancelled runs.
	 */
	public GetSingleViewStreamTask(Context ctx, QNNVRChannelInformation ch, String session, boolean audio, boolean videoLimitation,
						  GetSingleViewStreamInterface callback){
		mChannelInformation = ch;
		mSession = session;
		enableAudio = audio;
		mContext = ctx;
		callbackInterface = callback;
		isPlayback = true;
		mContext = ctx;
		enableVideoLimitation = videoLimitation;

		LocalBroadcastManager.getInstance(mContext)
				.registerReceiver(setSnapshotReceiver,
						new IntentFilter("SetSnapshot"));

		LocalBroadcastManager.getInstance(mContext)
				.registerReceiver(shareSnapshotReceiver,
						new IntentFilter("SetShareSnapshot"));


	}

	/**
	 * Live-view constructor; isPlayback stays false, so doInBackground requests getstream.cgi.
	 */
	public GetSingleViewStreamTask(Context ctx, QNNVRChannelInformation ch, boolean audio, boolean videoLimitation,
					      GetSingleViewStreamInterface callback) {
		mChannelInformation = ch;
		enableAudio = audio;
		callbackInterface = callback;
		mContext = ctx;
		enableVideoLimitation = videoLimitation;

		LocalBroadcastManager.getInstance(mContext)
				.registerReceiver(setSnapshotReceiver,
						new IntentFilter("SetSnapshot"));

		LocalBroadcastManager.getInstance(mContext)
				.registerReceiver(shareSnapshotReceiver,
						new IntentFilter("SetShareSnapshot"));
	}
	
	public int getResponseCode(){
		return nResponseCode;
	}
	
	public QNNVRChannelInformation getChannelInformation() {
		return mChannelInformation;
	}
	/**
	 * Empties the queue and makes parseStream discard video until a frame with the lowest flag bit
	 * set arrives.
	 */
	public void CleanFrameBuffer() {
		synchronized (listFrames) {
			listFrames.clear();
			waitForKeyFrame = true;
			
		}
	}
	@Override
	protected Void doInBackground(Void... params) {
		
		// Uses the event log entry's NVR when one is set, otherwise the channel's.
		QNNVRInformation nvr;
		if(mEventLogInfo == null){
			nvr = mChannelInformation.getNVR();
		} else {
			nvr = mEventLogInfo.getNVR();
		}
		
		String httphead = (nvr.isUsingSSL()) ? "https" : "http";
		String addr = nvr.getNVRIPAddress();
		
		// Audio is requested only if the caller asked for it and the channel allows it.
		enableAudio = enableAudio && mChannelInformation.getAudioPermission();
		
		String strURL ;
		// A missing permission returns before connecting; bError stays false, so onPostExecute
		// still reports notifyStreamEnd.
		if(!isPlayback){
			if(!mChannelInformation.getMonitorPermission()){
				return null;
			}					
			// For channel 2, stream 1 and audio on, the query becomes
			// ch=2&stream_id=1&audio=1&utc=1.
			strURL = String.format(
				"%s://%s:%d/cgi-bin/getstream.cgi?ch=%d&stream_id=%d&audio=%d&utc=1",
				httphead, 
				addr, 
				nvr.getNVRPort(), 
				mChannelInformation.getChIdx(),
				getPlayedStreamId(),
				enableAudio ? 1 : 0);
		
		} else{
			if(!mChannelInformation.getPlaybackPermission()){
				return null;
			}
			strURL = String.format(
				"%s://%s:%d/cgi-bin/qplay.cgi?cmd=get&session=%s",
				httphead, 
				addr, 
				nvr.getNVRPort(), 
				mSession );
		}
		
		try {
		   
		    URL link = new URL(strURL);
		        
		    urlConn = link.openConnection();
	        // A read stalled for 50 s throws inside parseStream and is caught around that call,
	        // ending the stream.
	        urlConn.setConnectTimeout(10*1000);
	        urlConn.setReadTimeout(50*1000);
	        
		    urlConn.setRequestProperty("Authorization", AndroidUtil.getB64Auth(nvr.getUserName(),nvr.getPassword()));
	   	    urlConn.addRequestProperty("Cache-Control", "no-cache");
	   	    urlConn.setRequestProperty("Content-Encoding","identity"); 
	   	    urlConn.setRequestProperty("Accept-Encoding","identity"); 
	   	    
	   	    nResponseCode = -1;
	   	    // The exact scheme http is cast to HttpURLConnection; any other scheme takes the HTTPS
	   	    // branch.
	   	    if(urlConn.getURL().getProtocol().compareTo("http")==0){
	   	    	nResponseCode = ((HttpURLConnection)urlConn).getResponseCode();
	   	    }else{
	   	    	HostnameVerifier hostnameVerifier = new HostnameVerifier() {
					public boolean verify(String hostname, SSLSession session) {
						return true;
					}
	   	    	};
	   	    	((HttpsURLConnection)urlConn).setHostnameVerifier(hostnameVerifier);
	   	    	nResponseCode = ((HttpsURLConnection)urlConn).getResponseCode();
	   	    }
	   	    // Only a 200 reply is parsed; any other code sets bError and reports notifyError.
	   	    if(nResponseCode == 200){

				try {
					if(!isPlayback){
						callbackInterface.notifyChannelImgae(null, mChannelInformation, 0.0f, "", 0);
					}
					// Blocks until the stream closes, the task is cancelled, or a frame error
					// stops parsing.
					parseStream();
					if( mBmp != null ) {
						mChannelInformation.setSnapshot(mBmp);
					}
				} catch (OutOfMemoryError e) {
					// Running out of memory while parsing ends the stream without an error
					// callback.
					Log.d(TAG, "parseStream: Out Of Memory Error");
					System.gc();
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (!isCancelled())
	   			Log.e(TAG, "stream end : " + strURL);
				
	   		}else{
	   			bError = true;
	   			if (callbackInterface != null) {
	   				callbackInterface.notifyError(mChannelInformation, this);
	   			}
	   		}			  		    
		} catch (Exception e) {
			
			// Connection failures, and exceptions thrown by notifyError above, land here;
			// notifyError is tried again and its own failure is ignored.
			Log.e(TAG, "Link error : " + strURL);
			try{
				if (callbackInterface != null)
					callbackInterface.notifyError(mChannelInformation, this);
			}catch(Exception e1){
			}
		}	
	
		// Covers both schemes, since HttpsURLConnection extends HttpURLConnection.
		if (urlConn instanceof HttpURLConnection) {
			((HttpURLConnection) urlConn).disconnect();
		}
		// Unless cancelled, waits 3 s before returning. The decode thread keeps draining the queue
		// meanwhile, because bCanceledThread is set only after the wait.
		if(!isCancelled()){
			try {
				Thread.sleep(3* 1000);
			} catch (InterruptedException e) {

			}
		}
		bCanceledThread = true;	   	
	   	return null;
	}

	/**
	 * The stream LiveView chose: for a profile it is kept in the profile under the channel's
	 * index there (QNNVRProfile.setChannelStream), otherwise in the channel.
	 */
	private int getPlayedStreamId() {
		// Any failure falls through to the channel's own stream id: a context that is not an
		// Activity, a missing extra, a data source that is not a profile, or a channel not found
		// in it.
		try {
			QNNVRDataSource ds = QNNVRDataService.sharedInstance().getDatasourceFromFileName(
					(String) ((Activity) mContext).getIntent().getSerializableExtra(QNNVRDataSource.EXTRA_FIELD_NAME));
			for (int i = 0; ds instanceof QNNVRProfile && i < ds.channelCount(); i++) {
				if (mChannelInformation.equals(ds.getChannel(i))) {
					return ((QNNVRProfile) ds).getChannelStream(i);
				}
			}
		} catch (Exception e) {
		}
		return mChannelInformation.getPlayedSteamId();
	}

	/**
	 * Copies source into an array 64 bytes longer; the tail is zero because new Java arrays are
	 * zero-filled. Example: a 56-byte header plus a 1000-byte payload becomes 1120 bytes.
	 */
	byte[] AppendByteArray(byte[] source) {
		byte[] appendData = new byte[source.length + 64];
		System.arraycopy(source, 0, appendData, 0, source.length);
		return appendData;
	}

	/**
	 * Reads the body in chunks of up to 4096 bytes and rebuilds frames that span chunk boundaries:
	 * frame collects the 56-byte header, then frameSize payload bytes, and a complete frame is
	 * queued or decoded before being replaced. Returns on end of stream, on cancellation or on an
	 * unparsable frame size; other parse exceptions propagate to doInBackground.
	 */
	private void parseStream() throws Exception, OutOfMemoryError {
	
		// Header field end offsets; dwFrameDataSize (56) is the header length. Some of these
		// locals hide same-named fields at the end of the class, with equal values.
		int dwFlagsBit = 8;
		final int dwWidthBit = 12, dwHeightBit = 16, llTimestampBit = 24,
				szOSDTextBit = 48, dwReserved = 52, dwFrameDataSize = 56;
		
		try {
            // The decode thread is started once per task, before any data is read.
            if (mThread == null){
                mThread = new Thread(DecodeRunnable);
                mThread.start();
            }
        } catch (Exception e) {
            return;
        } catch (OutOfMemoryError e){
        	Log.d(TAG, "parseStream: Out Of Memory Error");
        	return;
        }

        String _dwFlags = "";
		String _dwWidth = "";
		String _dwHeight = "";
		String _llTimestamp = "";
		String _szOSD = "";
		String _dwReserved = "";
		String _dwFrameDataSize = "";
		// Payload length from the current header; 0 while the header is still incomplete.
		int frameSize = 0;

        if (urlConn == null) {
            return;
        }

		InputStream in = urlConn.getInputStream();
		
		byte[] bufferSocket = new byte[4096];
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		ByteArrayOutputStream currentSocketData = new ByteArrayOutputStream();
		String FourccCode = "";
		if (isPlayback) {
			// Playback stream starts with 3 bytes that are skipped
			byte[] buffer = new byte[3];
			in.read(buffer);
		}

		while (true) {
			int nCount = in.read(bufferSocket);

			/* Check whether the input stream closed. */
			if ( nCount == -1) {
				break;
			}
			
			if(isCancelled()) {
				return;
			}

			dataSizeCount+=nCount;
			currentTime = Calendar.getInstance().getTimeInMillis();
			
			// Starts a new window on the first chunk and when the window passes 30 s; the chunk
			// counted just before such a reset is not carried into the new window.
			if(recordTime==0){
				recordTime= currentTime;
			}else if(currentTime-recordTime > 30*1000){
				recordTime= currentTime;
				dataSizeCount=0;
				fpsFrameCount= 1;
			}
			// Skipped when no time has passed since the window began, which keeps the old bps
			// instead of dividing by zero. Example: 375000 bytes over 3000 ms give 8*375000/3 =
			// 1000000 bps.
			if (currentTime > recordTime) {
				bps = 8*dataSizeCount/((double)(currentTime - recordTime)/1000);
			}
			
			int position = 0;
			// currentSocketData holds the same nCount bytes as bufferSocket, so nLength equals
			// nCount and the writes below read bufferSocket directly.
			currentSocketData.write(bufferSocket,0,nCount);
			int nLength = currentSocketData.size();
			while (position < nLength) {
				// First tops the header up to 56 bytes, then, once frameSize is known, tops the
				// payload up to 56 + frameSize. Each write takes the smaller of what is needed and
				// what is left in the chunk.
				if (frameSize != 0 || frame.size() < dwFrameDataSize) {
					if (frameSize == 0 && frame.size() < dwFrameDataSize) {
						int nNeedSize = dwFrameDataSize - frame.size();
						frame.write(	
								bufferSocket,
								position, 
								( nNeedSize < nLength - position ) ? nNeedSize : nLength - position);
						position += (( nNeedSize < nLength - position ) ? nNeedSize : nLength - position);
					}		
					
					if (frameSize != 0) {
						// Example: frameSize 1000 with frame.size() 356 (300 payload bytes held)
						// needs 1000 - 356 + 56 = 700 more.
						int nNeedSize = frameSize - frame.size() + dwFrameDataSize;
						frame.write(	
							bufferSocket, 
							position, 
							( nNeedSize < nLength - position ) ? nNeedSize : nLength - position);
						position += (( nNeedSize < nLength - position ) ? nNeedSize : nLength - position);
					}
				}
				
				// Multi-byte fields are built by prepending each byte's binary digits, so the
				// lowest offset becomes the least significant byte. Example: size bytes 10 00 00
				// 00 in hex give binary 10000, which is 16.
				if (frame.size() == dwFrameDataSize) {
					_dwFlags = "";
					_dwWidth = "";
					_dwHeight = "";
					_llTimestamp = "";
					_szOSD = "";
					_dwReserved = "";
					_dwFrameDataSize = "";	
					FourccCode = "";
					ByteArrayInputStream tempBuffer = new ByteArrayInputStream(frame.toByteArray());
					for (int i = 0; i < dwFrameDataSize; i++) {
						int oneByte = tempBuffer.read();
						// A zero first byte before any frame breaks off parsing and leaves the
						// size string empty, so parseInt below fails.
						if (i < FourccCodeRange) { // 0-3
							if( oneByte != 0x00 || isGotFrame) {
								isGotFrame = true;
								FourccCode = FourccCode + String.format("%c", oneByte);
							} else { // NUL before any frame was received: invalid header
								if (!isPlayback)
									callbackInterface.notifyError(mChannelInformation, this);
								break;
							}
						} else if (i >= FourccCodeRange && i < dwFlagsBit) { // 4-7
							_dwFlags = AndroidUtil.get8bitBinary(oneByte) + _dwFlags;
						} else if (i >= dwFlagsBit && i < dwWidthBit) { // 8-11
												
							String strBinaryAll = AndroidUtil.get8bitBinary(oneByte);
							_dwWidth = strBinaryAll + _dwWidth;
							
						} else if (i >= dwWidthBit && i < dwHeightBit) { // 12-15
							String strBinaryAll = AndroidUtil.get8bitBinary(oneByte);
							_dwHeight = strBinaryAll + _dwHeight;					
						} else if (i >= dwHeightBit && i < llTimestampBit) { // 16-23
							String strBinaryAll = AndroidUtil.get8bitBinary(oneByte);
							_llTimestamp = strBinaryAll + _llTimestamp;					
						} else if (i >= llTimestampBit && i < szOSDTextBit) { // 24-47
							// The OSD text keeps all 24 raw characters, zero bytes included.
							_szOSD += String.format("%c", oneByte);
						} else if (i >= szOSDTextBit && i < dwReserved) { // 48-51
							String strBinaryAll = AndroidUtil.get8bitBinary(oneByte);
							_dwReserved = strBinaryAll + _dwReserved;					
						} else if (i >= dwReserved && i < dwFrameDataSize) { // 52-55
							String strBinaryAll = AndroidUtil.get8bitBinary(oneByte);
							_dwFrameDataSize = strBinaryAll + _dwFrameDataSize;
						}
					}

					// An empty size string, or one whose top bit is set and so exceeds int, throws
					// here; the error is reported, bError is set and parsing stops.
					try{
    					frameSize = Integer.parseInt( _dwFrameDataSize, 2);
					}catch(Exception e){
						Log.e(TAG, "Error with Frame size=" + _dwFrameDataSize);
						callbackInterface.notifyError(mChannelInformation, this);
    					bError = true;
    					return;
    				}
					
    				// A zero-size frame ends playback: notifyStreamEnd is sent and the rest of the
    				// chunk is skipped. In live view, a header-only frame is simply discarded.
    				if (frameSize == 0 && isPlayback) {
    					bPlaybackEnd = true;
    					Log.e(TAG, "notifyStreamEnd");
    					callbackInterface.notifyStreamEnd(this, isCancelled());
    					break;
    				} else if (frameSize == 0) {
    					frame.reset();
    				}
	
				
				}
					
				if(frame.size() == dwFrameDataSize+frameSize && frameSize != 0) {
					
					synchronized (this.listFrames) {
						if(isCancelled()){
							return;
						}
						// With the default limit of 10, once 11 or more frames are waiting the
						// queue is emptied and video is dropped until the next flagged frame.
						if (listFrames.size() > mMAX_FRAME_COUNT) {
							listFrames.clear();
							waitForKeyFrame = true;
							if (mChannelInformation != null) {
								Log.d(TAG,
										"Channel : " +
												(mChannelInformation.getChIdx() + 1) +
												" Frame Queue is Full, Clean It (" +
												mMAX_FRAME_COUNT + ")");
							}
						}
					}

					// The frame that clears the wait is itself queued, since the flag is cleared
					// before the check below.
					if (waitForKeyFrame && Integer.parseInt( _dwFlags, 2 ) % 2 == 1){
						waitForKeyFrame = false;
					}
					
					// These parses throw when a 32-bit field has its top bit set (64-bit for the
					// timestamp), ending parsing through doInBackground's catch.
					MediaFrameHeader videoFrame = new MediaFrameHeader();
					videoFrame.szFCC = FourccCode;
					videoFrame.dwFlags = Integer.parseInt( _dwFlags, 2 );
					videoFrame.dwWidth = Integer.parseInt( _dwWidth, 2 );
					videoFrame.dwHeight = Integer.parseInt( _dwHeight, 2 );
					videoFrame.llTime = Long.parseLong( _llTimestamp, 2 );
					videoFrame.dwReserved = Integer.parseInt( _dwReserved, 2 );
					videoFrame.dwFrameSize = frameSize;
					videoFrame.szOSD = _szOSD;

					// FrameData holds header and payload together, followed by 64 zero bytes.
					videoFrame.FrameData = AppendByteArray(frame.toByteArray());

					// On TAS the limit becomes 1 for qIVG and 5 otherwise, taking effect at the
					// next overflow check.
					if (bIsTAS) {
						mMAX_FRAME_COUNT = (videoFrame.szFCC.compareToIgnoreCase("qIVG")==0) ? 1 : 5;
					}
					
					// Frames with non-zero area are video and are queued unless a flagged frame is
					// awaited. Zero-area frames are audio; they are decoded here only when audio
					// is enabled and are otherwise dropped.
					if(!waitForKeyFrame && videoFrame.dwWidth*videoFrame.dwHeight > 0){
							synchronized (this.listFrames) {
								listFrames.add(videoFrame);
							}
					} else if(videoFrame.dwFrameSize == 0) {		
						return;
					} else if(videoFrame.dwWidth*videoFrame.dwHeight == 0 && enableAudio){		
						decodeFrame(videoFrame);
					}
					frame.flush();
					
					frame.close();
					// A fresh buffer and frameSize 0 put the loop back into header mode.
					frame = new ByteArrayOutputStream();
					frameSize = 0;

				}

			}
			currentSocketData.flush();

			currentSocketData.close();
			currentSocketData = new ByteArrayOutputStream();
		}
	}

	/**
	 * Turns frames with non-zero area into a Bitmap sent with rates to the callback, and passes
	 * other frames to the audio decoder. Runs on the decode thread for video and on the reading
	 * thread for audio; a null frame or an empty FourCC is ignored.
	 */
	private void decodeFrame(MediaFrameHeader frame) {
		if (frame == null) {
			return;
		}

		if (frame.szFCC.isEmpty()){
			return;
		}

		String FourccCode = frame.szFCC;
		if (frame.dwWidth*frame.dwHeight > 0){
			byte[] byArrayFrame = frame.FrameData;
			
			Bitmap bmp = null;
			
			if( isCancelled()){
				return;
			}
			
			// With limitation on, only MJPEG (qIVG) may exceed 1920 in either dimension.
			if( (FourccCode.equalsIgnoreCase("qIVG") == false) && 
				(enableVideoLimitation) && 
				(frame.dwWidth > 1920 || frame.dwHeight > 1920)){
				if (callbackInterface != null) {
					callbackInterface.notifyImageTooBig(mChannelInformation);
				}
				return;
			}
			
			String CodecName = getCodecName(FourccCode);
			try {	
				// The switch to software decoding lasts for the rest of the task, so later small
				// frames also use FFMpegDecoder.
				if( frame.dwWidth > 4096 || frame.dwHeight > 2160 ||
					(bIsTAS && !FourccCode.equalsIgnoreCase("q265") && (frame.dwWidth > 1920 || frame.dwHeight > 1080)) )
					bHWDecodeEnable = false; // very large frames, and non-H.265 above 1080p on TAS, use software decoding
				// Hardware decoding needs a MIME type for the FourCC; the decoder is created once,
				// with this task as its notifyUnSupported target.
				if(bHWDecodeEnable && (HWDecoder.GetMIMEType(FourccCode).length()>0) ) {
					//USE HW Decoder					
					if(HWVideoDecoder == null){
						Log.d(TAG, "USE HW Decoder");
						HWVideoDecoder = new HWDecoder(this);
					}
					bmp = HWVideoDecoder.DecodeVideo(frame);
					CodecName += " " + mContext.getString(R.string.HWDecode);
				} else {				
					if( ffmpegVideoDecoder == null ){
						ffmpegVideoDecoder = new FFMpegDecoder();
					}
					// Exceptions and memory errors from either decoder leave bmp null, which
					// counts as a failure below.
					bmp = ffmpegVideoDecoder.DecodeVideo(frame.dwWidth, frame.dwHeight, byArrayFrame);				
				}
			} catch (OutOfMemoryError e){
			}catch (Exception e) {
			}
			
			if(isCancelled()){
				return;
			}
			
			if ( bmp != null) {
				mErrorCount = 0;			
				// Holds milliseconds per frame despite the name. Example: 2000 ms over 50 frames
				// gives 40 ms, reported as 1000/40 = 25 fps; a result of 0 makes the division
				// infinite, which is capped at 60.
				long secondsPerFrame = (Calendar.getInstance().getTimeInMillis() - recordTime)/fpsFrameCount;
				
				mBmp = bmp;
				
				if (!isPlayback){
					callbackInterface.notifyChannelImgae(
							bmp,
							mChannelInformation,
							(1000f/(secondsPerFrame)>60 ? 60 : 1000f/(secondsPerFrame)),
							CodecName,
							bps);
				} else {
					// Subtracting the default zone's offset cancels the shift that the local-zone
					// formatter applies, so the text shows llTime, read as milliseconds, as UTC
					// wall-clock time.
					callbackInterface.notifyStreamBitmap(
							bmp,
							dateFormat.format(new Date( ( frame.llTime - TimeZone.getDefault().getOffset(frame.llTime) ))),
							mChannelInformation,
							(1000f/(secondsPerFrame)>60 ? 60 : 1000f/(secondsPerFrame)),
							CodecName,
							bps);			
				}
			} else {		
				// Failures 1 to 30 only raise the count; from the 31st consecutive failure on,
				// each one reports notifyDecodeError. Any success resets the count to 0.
				if( mErrorCount >= 30 ) {
					Log.d(TAG, "notifyDecodeError : " + mErrorCount);
					try {					
						callbackInterface.notifyDecodeError(mChannelInformation);
					} catch( Exception e ) {
						e.printStackTrace();
					}
				} else {
					Log.d(TAG, "Error Count = " + mErrorCount);
					mErrorCount++;
				}
			}		
		}else{			
			try {
				byte[] byArrayFrame = frame.FrameData;
				if(isCancelled()){
					return;
				}
				// Audio uses its own FFMpegDecoder instance, created on first use; its exceptions
				// are ignored.
				if( ffmpegAudioDecoder == null ) {
					ffmpegAudioDecoder = new FFMpegDecoder();
				}
				ffmpegAudioDecoder.DecodeAudio(byArrayFrame);
			} catch (Exception e) {
			}	
		}
	}
	/**
	 * Decode thread body: takes the oldest queued frame, or sleeps 10 ms when none is waiting. An
	 * interrupt during the sleep is caught and the loop goes on, so only bCanceledThread ends it;
	 * then both FFmpeg decoders are closed and cleared.
	 */
	private Runnable DecodeRunnable = new Runnable() {

        public void run() {
			try {
                try{
                	while (!bCanceledThread) {
						MediaFrameHeader videoFrame = null;
                        try {
                                synchronized (listFrames) {
									if (!listFrames.isEmpty())
                                        videoFrame = listFrames.remove(0);
                                }
								if (videoFrame == null && !bCanceledThread) {
                                        Thread.sleep(10);
                                        continue;
                                }

								decodeFrame(videoFrame);
								// Counts every decode attempt, successful or not; the rate window
								// resets it to 1.
								fpsFrameCount++;
                        }catch(Exception e){
                        }
                }
				} catch (Exception e) {
				}
				if (ffmpegVideoDecoder != null) {
					ffmpegVideoDecoder.Close();
					ffmpegVideoDecoder = null;
				}
				if (ffmpegAudioDecoder != null) {
					ffmpegAudioDecoder.Close();
					ffmpegAudioDecoder = null;
				}

			} catch (Exception e) {
			}
		}

	}; 
	
	/**
	 * Stops the decode thread, reports the stream end unless an error or playback end was already
	 * reported, and unregisters the snapshot receivers.
	 */
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// Recorded before mThread is cleared, so the blocks at the end close the decoders only
		// when no decode thread was started.
		boolean bDecodeThreadRunning = mThread != null;
		if (mThread != null){
			bCanceledThread = true;
			mThread.interrupt();
			mThread = null;
		}

		if (callbackInterface != null &&
				bError == false &&
				bPlaybackEnd == false) {
			callbackInterface.notifyStreamEnd(this, isCancelled());
		} else if (callbackInterface != null &&
				bError == false &&
				bPlaybackEnd == true){
			try{
				Log.d(TAG, "playback end already notified");
			}catch (Exception e){
				e.printStackTrace();
			}
		}

		if (mContext != null) {
			LocalBroadcastManager.getInstance(mContext).unregisterReceiver(setSnapshotReceiver);
			LocalBroadcastManager.getInstance(mContext).unregisterReceiver(shareSnapshotReceiver);
		}

		// the decode thread closes its decoders itself when it exits
		if (!bDecodeThreadRunning && ffmpegVideoDecoder != null) {
			ffmpegVideoDecoder.Close();
			ffmpegVideoDecoder = null;
		}
		if (!bDecodeThreadRunning && ffmpegAudioDecoder != null) {
			ffmpegAudioDecoder.Close();
			ffmpegAudioDecoder = null;
		}
	}
	
	/**
	 * Formats playback timestamps for notifyStreamBitmap.
	 */
	final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
	/**
	 * Header byte offsets: FourCC 0-3, flags 4-7, width 8-11, height 12-15, timestamp 16-23, OSD
	 * text 24-47, reserved 48-51, payload size 52-55. Each constant marks where its field ends.
	 */
	final int   FourccCodeRange = 4, dwFlagsBit = 8, dwWidthBit = 12, dwHeightBit = 16, llTimestampBit = 24,
	 szOSDTextBit = 48, dwReservedBit = 52, dwFrameDataSizeBit = 56;	
	
	/**
	 * Runs instead of onPostExecute after cancellation. It interrupts the decode thread without
	 * setting bCanceledThread; the decode loop ends when doInBackground returns and sets it.
	 */
	@Override
	protected void onCancelled() {
		if (mContext != null) {
			LocalBroadcastManager.getInstance(mContext).unregisterReceiver(setSnapshotReceiver);
			LocalBroadcastManager.getInstance(mContext).unregisterReceiver(shareSnapshotReceiver);
		}

		boolean bDecodeThreadRunning = mThread != null;
		if (mThread != null && !mThread.isInterrupted()){
			mThread.interrupt();
			mThread = null;
		}
		// the decode thread closes its decoders itself when it exits
		if (!bDecodeThreadRunning && ffmpegVideoDecoder != null) {
			ffmpegVideoDecoder.Close();
			ffmpegVideoDecoder = null;
		}
		if (!bDecodeThreadRunning && ffmpegAudioDecoder != null) {
			ffmpegAudioDecoder.Close();
			ffmpegAudioDecoder = null;
		}
		super.onCancelled();
	}
	
	/**
	 * Maps a FourCC to a display name, ignoring case, so Q264 and w264 both give H.264; unknown
	 * codes give Other.
	 */
	public static String getCodecName(String FourccCode) {
		if (FourccCode.equalsIgnoreCase("qIVG")|| FourccCode.equalsIgnoreCase("wIVG") ) {
			return "MJPEG";
		} else if (FourccCode.equalsIgnoreCase("qMP4") || FourccCode.equalsIgnoreCase("wMP4")) {
			return "MPEG4";
		} else if (FourccCode.equalsIgnoreCase("q264")|| FourccCode.equalsIgnoreCase("w264") ) {
			return "H.264";
		} else if (FourccCode.equalsIgnoreCase("qxPG") ) {
			return "MxPG";
		} else if (FourccCode.equalsIgnoreCase("q265") ) {
			return "H.265";
    } else if (FourccCode.equalsIgnoreCase("qv6k") ) {
      return "Vivotek";
		} else {
			return "Other";
		} 
	}
	/**
	 * HWDecoder callback: later frames use FFMpegDecoder, and the failure count restarts at 0, so
	 * hardware failures do not count toward the 30-failure limit.
	 */
	@Override
	public void notifyUnSupported() {
		Log.d(TAG, "HWDecode no support switch to SWDEcode");
		mErrorCount = 0;
		bHWDecodeEnable = false;
		if(HWVideoDecoder != null) {
			HWVideoDecoder = null;
		}
		
	}
	/**
	 * When the task is collected, stops a still-referenced decode thread and closes any remaining
	 * FFmpeg decoders.
	 */
	@Override
	protected void finalize() throws Throwable {
		if (mThread != null){
			bCanceledThread = true;
			mThread.interrupt();
			mThread = null;
		}
		
		if (ffmpegVideoDecoder != null) {
			ffmpegVideoDecoder.Close();
			ffmpegVideoDecoder = null;
		}
		if (ffmpegAudioDecoder != null) {
			ffmpegAudioDecoder.Close();
			ffmpegAudioDecoder = null;
		}
		
		try{
			System.gc();
		}catch(Exception e){
			e.printStackTrace();
		}
		super.finalize();
	}
}
