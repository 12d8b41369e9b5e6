/*
 * Streams one NVR channel over HTTP on a worker thread, turns what arrives into JPEG bytes and
 * hands them to a TransferBitmapThread. Messages drive the work: MSG_THREAD_RUN creates and starts
 * the transfer thread and posts MSG_THREAD_SERIAL_FRAME, whose handler opens a stream and stays in
 * a reconnect loop until the user aborts, and MSG_THREAD_QUIT stops the transfer thread and saves
 * the last decoded image. There are three request paths. Live single view reads the binary
 * getstream.cgi format, other live views read the text-headed qlive.cgi format, and playback reads
 * qplay.cgi in the binary format after a three-byte prefix. Each time a stream ends without an
 * abort, a failure broadcast goes out before the request is repeated, and live views also get the
 * fault bitmap.
 */
package com.ZENDAVEL.VMobile.Service;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Message;
import android.util.Log;

import com.ZENDAVEL.Common.Function.BmpFunc;
import com.ZENDAVEL.NVR.VMobile.R;
import com.ZENDAVEL.VMobile.Data.NVRChannelInfo;
import com.ZENDAVEL.VMobile.Data.NVRInfo;
import com.ZENDAVEL.VMobile.Data.NVRNodeInfo;
import com.ZENDAVEL.VMobile.Data.PreDefine;
import com.ZENDAVEL.VMobile.Data.StaticStatusSaver;
import com.ZENDAVEL.VMobile.ffmpeg.FFMpegDecoder;
import com.ZENDAVEL.android.util.AndroidUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * Adds streaming to the status thread it extends, using that class's message loop, abort flag
 * (isUserAborted), mNVRNodeInfo and isChannelNotSetted.
 */
public class QueryNVRChannelSerialBitmapThread extends QueryNVRChannelSetStatusThread {

	private Context mContext = null;
	private TransferBitmapThread mTransferBitmapThread = null;
	private int mChannelIndex = 0;
	private String mSessionId = null;
	/**
	 * Chooses live (true) or playback (false) for every request, failure broadcast and quit step;
	 * each constructor overwrites this initial value.
	 */
	private boolean mLiveVideo = true;
	/**
	 * Only reported through isResolutionCIF; request building here does not read it.
	 */
	private boolean mResolutionCIF = false;
	/**
	 * When true, live streaming goes to getstream.cgi and each decoded frame is also written to
	 * the snapshot file; only the live constructor sets it.
	 */
	private boolean isSingleView = false;
	/**
	 * Sent as stream_id in the single-view request; stays 0 for playback.
	 */
	private int StreamId = 0;

	/**
	 * Posted by doRun, then re-posted by doSerialFrame after
	 * PreDefine.DEFAULT_RETRY_SERIAL_BITMAP_PERIOD while not aborted.
	 */
	private static final int MSG_THREAD_SERIAL_FRAME    = 100;

	private static final int MAX_RESPONSE_LEN	= 1024;
	private static final int PARSE_HTTP_RETURN	= 0;
	private static final int PARSE_RETURN_CODE	= 1;
	private static final int PARSE_CHANNEL_NAME	= 2;
	private static final int PARSE_TIMESTAMP	= 3;
	private static final int PARSE_STATUS		= 4;
	private static final int PARSE_MJPEG_SIZE	= 5;
	private static final int PARSE_MJPEG_CONTENT= 6;
	private static final int PARSE_FINISHED		= 7;
	
	/**
	 * Read from the "setConfig" preferences at construction; when false, parseStream drops audio
	 * payloads without decoding them.
	 */
	private Boolean enableAudio = false;

	private SharedPreferences settingConfig ;
	/**
	 * Minimum buffer for 4000 Hz mono 16-bit PCM, used to size track; doQuit releases track.
	 */
	private int bufSize = AudioTrack.getMinBufferSize(4000,AudioFormat.CHANNEL_CONFIGURATION_MONO,AudioFormat.ENCODING_PCM_16BIT);
	private AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, 4000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufSize, AudioTrack.MODE_STATIC);

	/**
	 * Playback constructor: the session id goes into the qplay.cgi request, and isSingleView stays
	 * false, so doSerialFrame always takes the non-single path and its playback branch.
	 */
	public QueryNVRChannelSerialBitmapThread(final Context context, final NVRNodeInfo nvrNodeInfo, final int channelIndex, String sessionId) {
		super(nvrNodeInfo);
		mContext = context;
		mChannelIndex = channelIndex;
		mSessionId = sessionId;
		mLiveVideo = false;
		mResolutionCIF =false;
		settingConfig = mContext.getSharedPreferences("setConfig", Context.MODE_PRIVATE);
		enableAudio = settingConfig.getBoolean("enableAudio", false);
		
	}
	
	/**
	 * Live constructor: isSingle picks the getstream.cgi path and streamId picks the stream it
	 * requests.
	 */
	public QueryNVRChannelSerialBitmapThread(final Context context, final NVRNodeInfo nvrNodeInfo, final int channelIndex, final boolean CIF,final boolean isSingle , final int streamId) {
		super(nvrNodeInfo);
		mContext = context;
		mChannelIndex = channelIndex;
		mSessionId = null;
		mLiveVideo = true;
		mResolutionCIF = CIF;
		isSingleView = isSingle;
		StreamId =streamId;
		
		settingConfig = mContext.getSharedPreferences("setConfig", Context.MODE_PRIVATE);
		enableAudio = settingConfig.getBoolean("enableAudio", false);
	}
	
	/**
	 * Starts the thread at once. doRun must call this before the first MSG_THREAD_SERIAL_FRAME,
	 * because both stream parsers call addTransferBitmap on mTransferBitmapThread directly.
	 */
	public void setTransferBitmapThread(TransferBitmapThread thread) {
		mTransferBitmapThread = thread;
		if ( mTransferBitmapThread != null )
			mTransferBitmapThread.start();
	}
	
	/**
	 * The abort flag is set before the all-null entry is queued, so whatever takes that entry
	 * already sees the abort; does nothing if no thread was set.
	 */
	public void stopTransferBitmapThread() {
		if ( mTransferBitmapThread != null ) {
			mTransferBitmapThread.setUserAbort(true);
			mTransferBitmapThread.addTransferBitmap(null, null, null);
		}
	}
	
	/**
	 * JPEG bytes of the last frame decoded in parseStream, which doQuit writes to a private file;
	 * the qlive.cgi path never sets it, so it stays null there.
	 */
	byte[] currentByteArray;

	public boolean isResolutionCIF() {
		return mResolutionCIF;
	}
	
	/**
	 * Single view repeatedly requests getstream.cgi and parses the body in the binary format,
	 * returning only when aborted or when the NVR or channel info is null; other views go to the
	 * no-argument overload.
	 */
	private void querySerialChannelSerialFrame (Boolean isSingle)
	{ 
		if(isSingle)
		{
			final NVRInfo nvrInfo = mNVRNodeInfo.getNVRInfo();
			final NVRChannelInfo nvrChannelInfo = mNVRNodeInfo.getNVRChannelInfo();
			final int channelIndex = mChannelIndex;
			do
			{
				if ( nvrInfo == null || nvrChannelInfo == null )
					break;
	
				HttpClient hc = AndroidUtil.getNewHttpClient(nvrInfo.getPort());
				
				HttpResponse response;
				
				String httphead;
				
				if(nvrInfo.getUseSSL())
				{
					httphead = "https";
					
				}else
				{
					httphead = "http";
				}
				
				String addr = StaticStatusSaver.sharedSaver().getAccessAddr(nvrInfo.getIPAddr(),nvrInfo.getPort());
				
				if(addr == null){
					addr = nvrInfo.getIPAddr();
				}
				
				Log.e("Dev","stream_id= stream_id="+StreamId);
				
				HttpGet httpget; 
				
				// audio=0 and utc=1 are fixed, and the body is parsed with no prefix skipped.
				httpget = new HttpGet(httphead + "://" + addr + "/cgi-bin/getstream.cgi" + "?ch=" + channelIndex + "&stream_id="+ StreamId+ "&audio=0&utc=1");
				
				httpget.setHeader( "Authorization", "Basic " + mNVRNodeInfo.getHttpAuth());
				
				HttpContext context = new BasicHttpContext();
				
				try {
					response = hc.execute(httpget, context);
																
					// Blocks until the body ends, a size field fails to parse or the user aborts;
					// IO errors are printed and reach the same failure handling below.
					parseStream(response.getEntity(), false);
					
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				hc.getConnectionManager().shutdown();
				// Any return from parseStream without an abort counts as a failure: live shows the
				// fault bitmap and broadcasts RETURN_CODE_FAIL, then the do-while reconnects with
				// no delay.
				if ( !isUserAborted() ) {
					if (mLiveVideo) {
						Bitmap bmp = BmpFunc.loadPictureResource(mContext, R.drawable.fault_channel);
						nvrChannelInfo.setChannelBitmap(mChannelIndex, bmp);
						NVRServiceController.sendBroadcastNotify(mContext, mNVRNodeInfo.getRecevierAction(), 
								NVRServiceController.ID_NVR_CHANNEL_SERIAL_BITMAP, 
								NVRServiceController.RETURN_CODE_FAIL,
								mChannelIndex, 
								mNVRNodeInfo.getNVRInfo().getId());
					}
					else
						NVRServiceController.sendBroadcastNotify(mContext, mNVRNodeInfo.getRecevierAction(), 
								NVRServiceController.ID_NVR_CHANNEL_PLAYBACK_SERIAL_BITMAP, 
								NVRServiceController.RETURN_CODE_FAIL, 
								mChannelIndex, 
								mNVRNodeInfo.getNVRInfo().getId());
				}
			
			}
			while(!isUserAborted());
		}
		else
		{
			querySerialChannelSerialFrame();
		}
	}
	
	/**
	 * Reads the binary stream one byte at a time as records, each a 56-byte header followed by a
	 * payload of the size the header gives. Video payloads are decoded to a Bitmap, recompressed
	 * to JPEG and queued on mTransferBitmapThread, and audio payloads are decoded only when
	 * enableAudio is set. Returns at end of stream, on abort, or when the size field cannot be
	 * parsed; a null entity returns at once.
	 */
	private void parseStream(HttpEntity entity, boolean playback) throws IllegalStateException, IOException {
		// Formats in the device's default time zone, which the timestamp arithmetic below
		// compensates for.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		String dwFlags = "";
		String dwWidth = "";
		String dwHeight = "";
		String llTimestamp = "";
		String szOSDText = "";
		String dwReserved = "";
		// Payload length taken from header bytes 52-55.
		int datasize = 0;
		
		int ch = 0;
		// Bytes read so far in the current header or payload; reset to 0 at each boundary.
		int count = 0;
		byte[] byFrameData = null;


		Boolean isFrame = false;
		boolean isAudio = false;
		Boolean isHeader = true;
		String Header = "";

		
		// Set only while a frame passes the key-frame test and cleared after each decode.
		Boolean isMP4keyFrame = false;      
		
		ByteArrayOutputStream Frame = new ByteArrayOutputStream();
		String dwFrameDataSize = "";
		String FourccCode = "";
		
		boolean pbSkip = playback;
		// Values 0 and 1 are consumed by incrementing, and the third byte clears pbSkip, so
		// exactly three bytes are skipped.
		int skipByte = 0;
		
		if ( entity != null ) 
		{
			DataInputStream in = new DataInputStream(entity.getContent());
			while (true)
			{
				ch = in.read();
				
				// -1 marks end of stream; any partial record is dropped.
				if (ch == -1) {
					break;
				}
				
				// Abort is checked once per byte, so a read that blocks delays stopping until the
				// next byte or end of stream.
				if (isUserAborted()) {
					break;
				}
			
				// playback stream starts with three bytes to skip
				if (pbSkip)
				{
					if (skipByte != 2) { ++skipByte; continue; }
					else { pbSkip = false; continue; }
				}

				// Header layout by byte offset: 0-3 four-character code, 4-7 flags, 8-11 width,
				// 12-15 height, 16-23 timestamp, 24-47 OSD text, 48-51 reserved, 52-55 payload
				// size.
				if (isHeader) {

					if (count < 4) {
							FourccCode += String.format("%c",ch);
					} else if (count >= 4 && count < 8) {
						// The unpadded binary text of each byte is prepended, and the result is
						// later read as a decimal number. Flag bytes 1,0,0,0 give "0001", which
						// parses to 1, the key-frame value tested below; any other pattern gives a
						// different number.
						dwFlags = Integer.toBinaryString(ch) + dwFlags;
					} else if (count >= 8 && count < 12) {
						// Each byte's binary text is prepended, so the first byte read ends up
						// rightmost: these little-endian fields become most-significant-first
						// strings that are parsed base 2 later.
						String bin = AndroidUtil.get8bitBinary(ch);
						dwWidth = bin + dwWidth;
					} else if (count >= 12 && count < 16) {
						String bin = AndroidUtil.get8bitBinary(ch);
						dwHeight = bin + dwHeight;
					} else if (count >= 16 && count < 24) {
						String bin = AndroidUtil.get8bitBinary(ch);
						llTimestamp = bin + llTimestamp;
					} else if (count >= 24 && count < 48) {
						szOSDText += ch ;
					} else if (count >= 48 && count < 52) {
						String bin = AndroidUtil.get8bitBinary(ch);
						dwReserved = bin + dwReserved;
					} else if (count >= 52 && count < 56) {
						String bin = AndroidUtil.get8bitBinary(ch);
						dwFrameDataSize = bin + dwFrameDataSize;
					}

					Header += "(" + ch + ")";

				} else if (isFrame || isAudio) {
					
					Frame.write(ch);

				}

				// count is incremented before the boundary checks, so after the k-th payload byte
				// it equals k.
				count++;
						
				// Header complete: switch to payload mode and choose audio or video from the
				// four-character code.
				if (isHeader == true && count == 56) {
					
					try
					{
						Log.e("Dev-Modify","FourccCode: "+FourccCode);
						// Parse the framesize
						datasize = Integer.parseInt(dwFrameDataSize, 2);
					} catch (NumberFormatException e) {
						// Leaving the read loop here ends the whole stream, not just this record,
						// and the caller reports a failure.
						break;
					}
					
					isHeader = false;
					count = 0;
					// Codes in this list mark audio payloads; every other code is treated as
					// video.
					if (FourccCode.equalsIgnoreCase("G726") || FourccCode.equalsIgnoreCase("Q726") ||
						FourccCode.equalsIgnoreCase("F729") ||
						FourccCode.equalsIgnoreCase("FAAC") ||
						FourccCode.equalsIgnoreCase("0AAC") ||
						FourccCode.equalsIgnoreCase("G711") ||
						FourccCode.equalsIgnoreCase("A711") ||
						FourccCode.equalsIgnoreCase("PCM") ||
						FourccCode.startsWith("PCM"))
					{
						isAudio = true;
					}
					else
					{ 
						isFrame = true; 
					}
				}
				
				// Checked in the same pass that completes the header, so a zero-size payload
				// finishes at once with count 0 and nothing written.
				if (isHeader == false && count == datasize) {
					isHeader = true;
					count = 0;
				
					if (isFrame) {
						
						// leaving this block still resets the frame buffer below
						parseFrame:
						if (datasize>=60)
						{							
							// qV6K payloads carry the real codec in bytes 4-7, and the datasize >=
							// 60 guard ensures those bytes exist: jpeg maps to qIVG, mp4v to qMP4
							// and anything else to q264, and the new code picks the decoder below.
							if (FourccCode.equalsIgnoreCase("qV6K"))
							{
								String realCodec = "";
								byte[] frame = Frame.toByteArray();
								for (int i=4;i<8;++i) realCodec += String.format("%c", frame[i]);
								if (realCodec.equalsIgnoreCase("jpeg")) FourccCode = "qIVG";
								else if (realCodec.equalsIgnoreCase("mp4v")) FourccCode = "qMP4";
								else FourccCode = "q264";
								
								if (FourccCode.equalsIgnoreCase("qV6K"))
								{
									FFMpegDecoder.sharedDecoder().setCurrCodec(realCodec);
									break parseFrame;
								}
							}							
							
							// Parse it only when the key frame is get!!
							if ( (FourccCode.equalsIgnoreCase("qMP4") || FourccCode.equalsIgnoreCase("q264") || 
									FourccCode.equalsIgnoreCase("wMP4") || FourccCode.equalsIgnoreCase("w264")) && isMP4keyFrame == false )
								if (Integer.parseInt(dwFlags)!=1) break parseFrame;
									else isMP4keyFrame = true;
						
							byFrameData = null;
							
							// reserved counts leading payload bytes to drop before decoding. 0
							// keeps the whole payload, and reserved 12 on a 1000-byte payload
							// passes bytes 12-999; a value at or above the payload length leaves
							// byFrameData null.
							int reserved = Integer.parseInt(dwReserved, 2);
							Log.e("Dev-Modify", "reserved:"+reserved);
							if (reserved == 0)
								byFrameData = Frame.toByteArray();
							else if (reserved > 0 && reserved < Frame.toByteArray().length) {
								byte[] tmpArray = new byte[Frame.toByteArray().length-reserved];
								byFrameData = Arrays.copyOfRange(Frame.toByteArray(), reserved, Frame.toByteArray().length);
							}
							
							// Width and height are the header fields parsed base 2; the channel
							// index goes to the shared decoder with them.
							Bitmap bmp = FFMpegDecoder.sharedDecoder().decode(FFMpegDecoder.getCodec(FourccCode), Integer
									.parseInt(dwWidth, 2), Integer.parseInt(dwHeight,2), byFrameData,mChannelIndex);						
							
							// Clearing this makes the key-frame test run again for the next frame,
							// so for qMP4, q264, wMP4 and w264 only frames whose flags parse to 1
							// reach the decoder.
							isMP4keyFrame = false;
					
							if (bmp!= null)
							{
								 // Recompressed at quality 100; these bytes, not the Bitmap, are
								 // what the transfer thread and doQuit receive.
								 ByteArrayOutputStream out = new ByteArrayOutputStream();
								 bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
								 Log.e("Dev-Modify", "BMP");
								// take the snapshot
								if(isSingleView)
								{
									final NVRInfo nvrInfo = mNVRNodeInfo.getNVRInfo();
			
									FileOutputStream out0 = null;
			
									
									 // Overwrites one file per NVR address and channel in the
									 // app's external "snapshot" directory on every decoded frame;
									 // failures are printed and streaming goes on.
									 try {
										
										//[NVR_IP]_ch11
										out0= new FileOutputStream(mContext.getExternalFilesDir("snapshot").getAbsolutePath() + "/"+"["+nvrInfo.getIPAddr()+"]"+"_ch"+mChannelIndex+".jpg");
										
											  bmp.compress(Bitmap.CompressFormat.JPEG, 100, out0);
									 } catch (Exception e) {
										 e.printStackTrace();
									 } finally {
									     try{
									         out0.flush();
									         out0.close();
									     } catch(Throwable t) {}
									 }
								
									
								}
								byte[] byArray = out.toByteArray();
								// Kept so that doQuit can save the most recent image.
								currentByteArray = out.toByteArray(); 
								// The header timestamp is read as milliseconds, and subtracting
								// the zone's raw offset cancels the offset SimpleDateFormat adds,
								// so the text shows UTC wall time, ignoring daylight saving. In a
								// +8 h zone a timestamp of 0 becomes Date(-28800000), which
								// formats as 1970-01-01 00:00:00. The status passed is always "0".
								mTransferBitmapThread.addTransferBitmap(
										byArray, 
										sdf.format(new Date(Long.parseLong(llTimestamp, 2)-TimeZone.getDefault().getRawOffset())), 
										"0");
							}
						}
						Frame.flush();
						Frame.close();
						Frame = new ByteArrayOutputStream();
						isFrame = false;
					}
					else
					{
						// Audio payloads begin with an 8-byte info block: bytes 0-3 are the sample
						// rate in little-endian binary, 4-5 the bits per sample and 6-7 the
						// channel count. With audio disabled or fewer than 8 bytes, the payload is
						// dropped.
						if (enableAudio && Frame.size() >= 8) {
							try
							{
								byte[] AudioInfo = Frame.toByteArray();
								String sampleRate = "";
								String bitPerSample = "";
								String audioChNum = "";
								for (int i=0;i<4;++i)
								{
									String bin = AndroidUtil.get8bitBinary(AudioInfo[i]);
									sampleRate = bin + sampleRate;
								}
								// These two fields are built from the decimal text of each byte,
								// the later byte first: bytes 16,0 give "016", which parses to 16,
								// and channel bytes 1,0 give "01", which is 1.
								for (int i=4;i<6;++i)
								{
									String bin = new Integer(AudioInfo[i]).toString();
									bitPerSample = bin + bitPerSample;
								}
								for (int i=6;i<8;++i)
								{
									String bin = new Integer(AudioInfo[i]).toString();
									audioChNum = bin + audioChNum;
								}
								Log.e("Dev-Modify", "sampleRate= "+Integer.parseInt(sampleRate, 2));			
								Log.e("Dev-Modify", "bitPerSample= "+bitPerSample);
								Log.e("Dev-Modify", "audioChNum= "+audioChNum);
								// Everything after the 8-byte info block is the encoded audio
								// handed to the decoder.
								byte[] AudioData = new byte[AudioInfo.length-8];
								for (int i=0;i<AudioData.length;++i)
									AudioData[i] = AudioInfo[i+8];
								
								FFMpegDecoder.sharedDecoder().decodeAudio(FFMpegDecoder.getAudioCodec(FourccCode), AudioData, mChannelIndex, 
											Integer.parseInt(sampleRate, 2), Integer.parseInt(bitPerSample), Integer.parseInt(audioChNum));
							}
							catch (IllegalArgumentException e)
							{
								// NumberFormatException is an IllegalArgumentException, so
								// unparsable info fields drop only this audio payload.
								e.printStackTrace();
							}
						}
						
						Frame.flush();
						Frame.close();
						Frame = new ByteArrayOutputStream();
						isAudio = false;
					}
					// The field strings are built by prepending or appending, so they must be
					// cleared before the next header.
					dwFrameDataSize = "";	
					FourccCode = "";
					dwFlags = "";
					dwWidth = "";
					dwHeight = "";
					llTimestamp = "";
					szOSDText = "";
					dwReserved = "";
					Header = "";
				}
			}
		}

	}

	
	
	/**
	 * Reconnect loop for live non-single views, which parse the qlive.cgi text-headed stream
	 * inline, and for playback, which passes qplay.cgi to parseStream. It exits only when the NVR
	 * or channel info is null or the user has aborted.
	 */
	private void querySerialChannelSerialFrame () {
		final NVRInfo nvrInfo = mNVRNodeInfo.getNVRInfo();
		final NVRChannelInfo nvrChannelInfo = mNVRNodeInfo.getNVRChannelInfo();
		final int channelIndex = mChannelIndex;
ReQuerySerialFrame:
		while (true) {
			if ( nvrInfo == null || nvrChannelInfo == null )
				break;
			if ( mLiveVideo ) {
				HttpClient hc = AndroidUtil.getNewHttpClient(nvrInfo.getPort());
	
				HttpResponse response;
				
				String httphead;
				if(nvrInfo.getUseSSL())
				{
					httphead = "https";
					
				}else
				{
					httphead = "http";
				}
				
				String addr = StaticStatusSaver.sharedSaver().getAccessAddr(nvrInfo.getIPAddr(),nvrInfo.getPort());
				
				if(addr == null){
					addr = nvrInfo.getIPAddr();
				}
				
				Log.e("Dev","addr= "+addr);
				
				HttpGet httpget; 

				// The body has one leading byte, then a header of newline-terminated lines and
				// that many payload bytes per record. The first header has five lines (return
				// code, channel name, time, status, payload size), and later headers drop the
				// return line.
				httpget = new HttpGet(httphead + "://" + addr + "/cgi-bin/qlive.cgi" + "?ch=" + channelIndex + "&frames=0");
				httpget.setHeader( "Authorization", "Basic " + mNVRNodeInfo.getHttpAuth());
				HttpContext context = new BasicHttpContext();
				try {
					response = hc.execute(httpget, context);
						
					HttpEntity entity = response.getEntity();
					if (entity != null) {
						DataInputStream in = new DataInputStream(
								entity.getContent());
						
						
						int ch = 0;
						int count = 0;
						
						Boolean isFrame = false;
						Boolean isHeader = true;
						
						String reStr = "";
	
						ByteArrayOutputStream Frame = new ByteArrayOutputStream();
						
						int datasize = 0;
						
						// True until the first header is complete; selects the five-line header
						// that includes the return line.
						Boolean isInit = true ;
	
						
						// Each flag marks one header line already consumed, so successive newlines
						// fill the fields in order; all flags are cleared once the size line is
						// read.
						Boolean hasRet = false;
						Boolean hasName = false;
						Boolean hasTime = false;
						Boolean hasStatus = false;
						Boolean hasFrameSize = false;
	
						
						String timestamp = "";
						String status = "";
						
						String channelName = "";
						
						while (true) {
							
							ch = in.read();
							if (ch == -1) {
								break;
							}
							
							if (isUserAborted()) {
								break;
							}
							
							if (isHeader) {
								if (isInit) {
									// The first byte of the response is logged and otherwise
									// skipped.
									if (count == 0)
									{
										Log.e("Dev-Modify", "unkown code="+ch);
									}
									else if (count > 0) {
	
										String character = String.format("%c", ch);
										reStr += character;
	
										// reStr still holds the newline when checked, so the
										// stored lines keep it unless it is cut off; the return
										// line is only logged.
										if (character.equals("\n") && hasRet == false) {
	
											Log.d("Dev-Modify", "ret=" + reStr);
											reStr = "";
											hasRet = true;
	
										} else if (character.equals("\n") && hasName == false) {
	
											Log.d("Dev-Modify", "chName=" + reStr);
											
											if ( reStr.endsWith("\n") ) {
												reStr = reStr.substring(0,reStr.length()-1);
											}
											
											channelName = reStr;
											reStr = "";
											hasName = true;
	
										} else if (character.equals("\n") && hasTime == false) {
	
											Log.d("Dev-Modify", "time=" + reStr);
	
											timestamp = reStr;
											
											reStr = "";
											hasTime = true;
										} else if (character.equals("\n") && hasStatus == false) {
	
											Log.d("Dev-Modify", "status=" + reStr);
											
											//Mask the \r (remove it.).
											status = reStr.substring(0,reStr.length()-1);
											reStr = "";
											hasStatus = true;
	
										} else if (character.equals("\n")
												&& hasFrameSize == false) {
	
											// The size line is cut at its newline and parsed as
											// decimal. A negative size leaves the read loop, which
											// the caller treats as a failed stream, and a parse
											// error goes to the catch-all around the request.
											datasize = Integer.parseInt(reStr.substring(0,reStr.indexOf("\n")));
											if (datasize < 0) {
												break;
											}
											reStr = "";
											// count is set to 0 here and incremented at the bottom
											// of the loop, so after the k-th payload byte is
											// written it equals k.
											isHeader = false;
	
											hasRet = false;
											hasName = false;
											hasTime = false;
											hasStatus = false;
											hasFrameSize = false;
											isInit =false;
											count = 0;
										}
	
									}
	
								} else {
	
									
									// Later headers have no return line, and their channel name is
									// only logged, so channelName never gets a new value after the
									// first record.
									String character = String.format("%c", ch);
									reStr += character;
	
									if (character.equals("\n") && hasName == false) {
	
										Log.d("Dev-Modify", "chName=" + reStr);
										
										reStr = "";
										hasName = true;
	
									} else if (character.equals("\n") && hasTime == false) {
	
										Log.d("Dev-Modify", "time=" + reStr);
										timestamp = reStr;
										reStr = "";
										hasTime = true;
									} else if (character.equals("\n") && hasStatus == false) {
	
										Log.d("Dev-Modify", "status=" + reStr);
										status = reStr.substring(0,reStr.length()-1);
										reStr = "";
										hasStatus = true;
									} else if (character.equals("\n")
											&& hasFrameSize == false) {
	
										datasize = Integer.parseInt(reStr.substring(0,reStr.indexOf("\n")));
	
										Log.d("Dev-Modify", "size=" + datasize);
										if (datasize < 0) {
											break;
										}
										
	
										reStr = "";
										isHeader = false;
	
										hasRet = false;
										hasName = false;
										hasTime = false;
										hasStatus = false;
										hasFrameSize = false;
										count = 0;
	
									}
	
								}
	
							} else
							{
									
									Frame.write(ch);

									if (count == datasize )
									{
										
										byte [] bmpArray = Frame.toByteArray();
										
										// Payload bytes are queued as they are, without decoding,
										// with this header's time and status.
										mTransferBitmapThread.addTransferBitmap(bmpArray, timestamp, status);
										
										// channelName becomes null after the first frame, so the
										// stored channel name is updated at most once per
										// connection.
										if ( mLiveVideo && channelName != null && 
												!channelName.equals(nvrInfo.getChannelName(channelIndex)) ) {
											nvrInfo.setChannelName(channelIndex, channelName);
										}
										
										channelName = null;
										timestamp = null;
										status = null;
										
										count = 0;
										
										isHeader = true;
										
										Frame.flush();
										Frame.close();
										
										Frame = new ByteArrayOutputStream();
									}
								
							}
							
							count++;
						}
					}

				} 
				catch (Exception e) {
				}
				// Reached on end of stream, negative size, abort or any exception, since the catch
				// above absorbs them all.
				hc.getConnectionManager().shutdown();

			}
			else 
			{
				HttpClient hc = AndroidUtil.getNewHttpClient(nvrInfo.getPort());
				// Playback only: 3-second connect and read timeouts, so a stalled session fails
				// and is requested again instead of blocking.
				HttpConnectionParams.setConnectionTimeout(hc.getParams(), 3000);
				HttpConnectionParams.setSoTimeout(hc.getParams()    , 3000);
				HttpResponse response;
				String addr = StaticStatusSaver.sharedSaver().getAccessAddr(nvrInfo.getIPAddr(),nvrInfo.getPort());
				if(addr == null){
					addr = nvrInfo.getIPAddr();
				}
				Log.e("Dev","addr= "+addr);
				String httphead;
				if(nvrInfo.getUseSSL())
				{
					httphead = "https";
					
				}else
				{
					httphead = "http";
				}

				// Uses the session id from the playback constructor; the body is the binary format
				// with a three-byte prefix, hence parseStream(..., true).
				HttpGet httpget = new HttpGet(httphead + "://" + addr + "/cgi-bin/qplay.cgi?cmd=get&session="+mSessionId);
				httpget.setHeader( "Authorization", "Basic " + mNVRNodeInfo.getHttpAuth());
				HttpContext context = new BasicHttpContext();
	            try {
	            	response = hc.execute(httpget, context);
					Log.e("Dev","PLAYBACK START");	            	
	            	parseStream(response.getEntity(),true);

	            } catch (final SocketTimeoutException e) {
	            	Log.e("Dev","PLAYBACK FAIL");
	            	e.printStackTrace();
	            } catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				hc.getConnectionManager().shutdown();

			}
			// Every pass that ends without an abort reports failure, and the loop then sends a new
			// request with no delay.
			if ( !isUserAborted() ) {
				if (mLiveVideo) {
					Bitmap bmp = BmpFunc.loadPictureResource(mContext, R.drawable.fault_channel);
					nvrChannelInfo.setChannelBitmap(mChannelIndex, bmp);
					NVRServiceController.sendBroadcastNotify(mContext, mNVRNodeInfo.getRecevierAction(), 
							NVRServiceController.ID_NVR_CHANNEL_SERIAL_BITMAP, 
							NVRServiceController.RETURN_CODE_FAIL,
							mChannelIndex, 
							mNVRNodeInfo.getNVRInfo().getId());
				}
				else
					NVRServiceController.sendBroadcastNotify(mContext, mNVRNodeInfo.getRecevierAction(), 
							NVRServiceController.ID_NVR_CHANNEL_PLAYBACK_SERIAL_BITMAP, 
							NVRServiceController.RETURN_CODE_FAIL, 
							mChannelIndex, 
							mNVRNodeInfo.getNVRInfo().getId());
			}
			if ( isUserAborted() ) {
				break ReQuerySerialFrame;
			}
		}
	}

	/**
	 * Returns a copy of recvBuf from offset to its end, so a 10-byte buffer with offset 3 gives 7
	 * bytes; returns null when the buffer is null or empty or its length is not above offset.
	 */
	private byte[] offsetRecvBuf(final byte[] recvBuf, final int offset) {
		if ( recvBuf == null || recvBuf.length <= 0 || recvBuf.length <= offset ) {
			return null;
		}
		byte[] newRecvBuf = new byte[recvBuf.length - offset];
		if ( newRecvBuf == null )
			return null;
		System.arraycopy(recvBuf, offset, newRecvBuf, 0, recvBuf.length - offset);
		return newRecvBuf;
	}
	
	
	
	/**
	 * The transfer thread must exist and be running before the first frame message, because the
	 * parsers queue on it.
	 */
	private void doRun() {
		setTransferBitmapThread(new TransferBitmapThread(mContext, mNVRNodeInfo, mChannelIndex, mLiveVideo));
		if ( !isUserAborted() ) {
			sendEmptyMessage(MSG_THREAD_SERIAL_FRAME);
		}
	}
	
	/**
	 * A live channel that isChannelNotSetted reports gets the not-set bitmap, no timestamp, status
	 * 1 and a success broadcast instead of a request. Otherwise the streaming call blocks in its
	 * reconnect loop, so the re-post below only fires after the not-set case or when the NVR or
	 * channel info was null.
	 */
	private void doSerialFrame() {
		final NVRInfo nvrInfo = mNVRNodeInfo.getNVRInfo();
		final NVRChannelInfo nvrChannelInfo = mNVRNodeInfo.getNVRChannelInfo();
		final int channelIndex = mChannelIndex;
		if ( mLiveVideo && isChannelNotSetted(mNVRNodeInfo, nvrInfo, channelIndex) ) {
			Bitmap bmp = BmpFunc.loadPictureResource(mContext, R.drawable.not_set_channel);
			nvrChannelInfo.setChannelBitmap(channelIndex, bmp);
			nvrChannelInfo.setChannelBitmapTimestamp(channelIndex, null);
			nvrChannelInfo.setChannelStatus(channelIndex, 1);
			NVRServiceController.sendBroadcastNotify(mContext, mNVRNodeInfo.getRecevierAction(), 
					NVRServiceController.ID_NVR_CHANNEL_SERIAL_BITMAP, 
					NVRServiceController.RETURN_CODE_SUCC,
					mChannelIndex, 
					mNVRNodeInfo.getNVRInfo().getId());
		} else {
			querySerialChannelSerialFrame(isSingleView);
		}
		if ( !isUserAborted() ) {
			sendEmptyMessage(MSG_THREAD_SERIAL_FRAME, PreDefine.DEFAULT_RETRY_SERIAL_BITMAP_PERIOD);
		}
	}

 
	/**
	 * Stops the transfer thread and releases track, then, for live views, saves the last JPEG to a
	 * private file named from IP, port, channel index and channel name and broadcasts
	 * ID_NVR_CHANNEL_NEW_ICON_SAVED. The node's reference to this thread is cleared only when
	 * isUserAborted() is false.
	 */
	private void doQuit() {
		stopTransferBitmapThread();
		track.release();
		if ( mLiveVideo ) {
			final NVRInfo nvrInfo = mNVRNodeInfo.getNVRInfo();
			final NVRChannelInfo nvrChannelInfo = mNVRNodeInfo.getNVRChannelInfo();
			final int channelIndex = mChannelIndex;
			String bmpFileName = nvrInfo.getIPAddr()+"-"+nvrInfo.getPort()+"-Channel["+mChannelIndex+"]-"+nvrInfo.getChannelName(channelIndex)+".bmp";
			try {
				if ( currentByteArray != null ) {
					// MODE_PRIVATE replaces any earlier file with the same name.
					FileOutputStream fos = mContext.openFileOutput(bmpFileName, Context.MODE_PRIVATE);
					fos.write(currentByteArray);
					fos.close();
					
					// Because this flag is the constant false, the broadcast below always carries
					// RETURN_CODE_FAIL.
					boolean isChannelConnected = false;
					NVRServiceController.sendBroadcastNotify(mContext, mNVRNodeInfo.getRecevierAction(), 
							NVRServiceController.ID_NVR_CHANNEL_NEW_ICON_SAVED, 
							isChannelConnected ? NVRServiceController.RETURN_CODE_SUCC : NVRServiceController.RETURN_CODE_FAIL,
							channelIndex, 
							nvrInfo.getId());
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		if ( !isUserAborted() ) {
			if ( mLiveVideo ) {
				mNVRNodeInfo.setChannelSerialBitmapThread(mChannelIndex, null);
			}
			else {
				mNVRNodeInfo.setPlaybackSerialBitmapThread(mChannelIndex, null);
			}
		}
	}

	/**
	 * MSG_THREAD_RUN and MSG_THREAD_QUIT come from the superclass; other message codes are
	 * ignored.
	 */
	@Override
	protected void handleThreadMessage(Message msg) {
		switch ( msg.what ) {
		case MSG_THREAD_RUN:
			doRun();
			break;

		case MSG_THREAD_SERIAL_FRAME:
			doSerialFrame();
			break;
			
		case MSG_THREAD_QUIT:
			doQuit();
			break;
		}
	}

	public static final String TAG = "Dev-Modify";
}
