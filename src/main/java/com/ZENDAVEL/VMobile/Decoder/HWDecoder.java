/*
 * Decodes compressed video frames one at a time with an Android MediaCodec decoder and returns
 * them as an RGB_565 Bitmap. DecodeVideo maps the frame's FourCC to a MIME type, drops the codec
 * when that type or the frame size changes, and sizes a reusable bitmap and byte buffer.
 * DecodeVideoFrame then creates the codec if needed, feeds it the payload and passes semi-planar
 * output to the native NV21ToBitmap. Every successful call returns the same Bitmap instance, so
 * each decode overwrites what the caller received before; unsupported input is reported through
 * notifyUnSupported.
 */
package com.ZENDAVEL.VMobile.Decoder;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import com.ZENDAVEL.NVR.VMobile.DataService.MediaFrameHeader;

import java.nio.ByteBuffer;

public class HWDecoder {
	public static final String TAG = "HWDecoder";
	private MediaCodec codec;
	private HWDecoderInterface callbackInterface = null;
	/**
	 * The output bitmap and its raw buffer are reused across frames and replaced only when the
	 * frame size changes.
	 */
	private Bitmap mBitmap = null;
	private byte[] bytesImage = null;
	private String mMIMEType = "";
	
	static {
        try {
            System.loadLibrary("ffmpeg-soft-jni");
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "WARNING: Could not load native library: " + (e == null? "":e.getMessage()));
        }
    }
	public interface HWDecoderInterface
	{
		public abstract void notifyUnSupported();
	}
	public void Close()
	{	
		if(codec != null){
			codec.stop();
			codec.release();
			codec = null;		
		}
	}
	public HWDecoder(HWDecoderInterface callback)
	{
		callbackInterface = callback;
	}
	public Bitmap DecodeVideo(MediaFrameHeader frame) {
		
		Bitmap outBitmap = null;
		try {			
			// GetMIMEType returns an empty string for any FourCC it does not map, which is
			// reported as unsupported and yields null; a null szFCC throws and ends in the generic
			// catch below.
			if(GetMIMEType(frame.szFCC).length()==0)
			{				
				if(callbackInterface != null)
				{
					callbackInterface.notifyUnSupported();
				}
				return null;
			}
			
			if (mMIMEType.compareTo(GetMIMEType(frame.szFCC)) != 0) {
				// codec is not match
				Close();
				mMIMEType = GetMIMEType(frame.szFCC);
			}

			int dwWidth = frame.dwWidth;
			int dwHeight = frame.dwHeight;		
				
			if(mBitmap == null)
			{
				// The bitmap is one row taller than the frame, and DecodeVideoFrame subtracts that
				// row again for the codec format. The buffer holds 1.5 bytes per pixel: a 640x480
				// frame gives a 640x481 bitmap and 640*481*1.5 = 461,760 bytes.
				mBitmap = Bitmap.createBitmap(dwWidth, dwHeight + 1, Bitmap.Config.RGB_565);
				bytesImage = new byte[(int)(mBitmap.getHeight() * mBitmap.getWidth()*1.5)];
			}
			else
			{
				if(mBitmap.getWidth() != dwWidth || mBitmap.getHeight() != dwHeight+1 )
				{
					mBitmap = Bitmap.createBitmap(dwWidth, dwHeight + 1, Bitmap.Config.RGB_565);
					bytesImage = new byte[(int)(mBitmap.getHeight() * mBitmap.getWidth()*1.5)];
					// A new size also drops the codec, so the next DecodeVideoFrame configures one
					// with the new dimensions.
					if(codec != null){
						codec.stop();
						codec.release();
						codec = null;		
					}
				}
			}
			
			
			synchronized (this) {
				int iResult =  DecodeVideoFrame(frame);
				// Any non-zero result, including the case where no output was ready yet, makes
				// this call return null.
				if(iResult == 0)
				{
					outBitmap = mBitmap;
				}
			}
			
		}
		catch (OutOfMemoryError ex) {
			System.gc();
			Log.d(TAG, "Video: Out Of Memory Error");
		}
		catch (IllegalStateException ise) {
			if (callbackInterface != null) {
				callbackInterface.notifyUnSupported();
			}
		}
		catch(Exception ex){
			Log.d(TAG, "Video: Exception");
			ex.printStackTrace();
			synchronized (this) {
			if (codec != null) {
				codec.stop();
				codec.release();
				codec = null;
			}
			}
		}
	
		return outBitmap;
	}
	public static String GetMIMEType(String FourccCode)
	{
		String MIMETypeString = "";
		{
			// Matching ignores case: "qMP4"/"wMP4" map to MPEG-4 part 2, "q264"/"w264" to AVC,
			// "q265" to HEVC, and anything else to "".
			if (FourccCode.equalsIgnoreCase("qMP4") ||
				FourccCode.equalsIgnoreCase("wMP4") 
				)
			{
				MIMETypeString = "video/mp4v-es";
			}
			else if (FourccCode.equalsIgnoreCase("q264") ||
					 FourccCode.equalsIgnoreCase("w264"))
			{
				MIMETypeString = "video/avc";
			}
			else{
				if (FourccCode.equalsIgnoreCase("q265")){
					MIMETypeString = "video/hevc";
				}
			}
		}
		return MIMETypeString;
	}

	
	private int DecodeVideoFrame(MediaFrameHeader frame) throws Exception {

		if (codec == null) {
			//1.建立AVMediaCodec
			codec = MediaCodec.createDecoderByType(mMIMEType);
			//2.設定AVMediaCodec Format
			MediaFormat mediaFormat = MediaFormat.createVideoFormat(mMIMEType, mBitmap.getWidth(), mBitmap.getHeight()-1);

			//3.設定AVMediaCodec
			codec.configure(mediaFormat, null, null, 0);
			//4.啟動AVMediaCodec
			codec.start();
		}

        // The payload starts dwReserved + 56 bytes into FrameData and is dwFrameSize - dwReserved
        // bytes long; with dwReserved 4 and dwFrameSize 1004 it copies 1000 bytes from offset 60.
        int offset=frame.dwReserved+56;
		int size = frame.dwFrameSize-frame.dwReserved;
		ByteBuffer[] codecInputBuffers  = codec.getInputBuffers();
		
		//5.嘗試讓MediaCodec 請求inputBuffers 空間
		int inputBufIndex = codec.dequeueInputBuffer(-1);
		if (inputBufIndex >= 0) {
			ByteBuffer buffer = codecInputBuffers[inputBufIndex];
			buffer.clear();
			buffer.put(frame.FrameData, offset, size);
			codec.queueInputBuffer(inputBufIndex, 0, size, 1000000, 0);
		}

		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

		//6.讓MediaCodec吐出outputBuffers;
		int outputBufIndex = codec.dequeueOutputBuffer(info, 0);
		if (outputBufIndex >= 0) {
			ByteBuffer buffer[] = codec.getOutputBuffers();
			ByteBuffer outputBuffer = buffer[outputBufIndex];

			outputBuffer.position(info.offset);
			outputBuffer.limit(info.offset + info.size);
			
			if (info.size == 0) {
				Log.d(TAG, "got empty frame");
			}else if (codec.getOutputFormat().getInteger(MediaFormat.KEY_COLOR_FORMAT)
                    != MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar){// only YUV420 semi-planar output is supported
				Log.d(TAG, "Unsupport formate :"+codec.getOutputFormat().getInteger(MediaFormat.KEY_COLOR_FORMAT));
				if (callbackInterface != null) {
					callbackInterface.notifyUnSupported();
				}

				return -1;
			}else {
				try {
					outputBuffer.get(bytesImage, 0, info.size);
					// bytesImage was sized for the whole bitmap; the native converter fills
					// mBitmap in place from it.
					NV21ToBitmap(bytesImage,mBitmap);
				} catch (Exception ex) {
					ex.printStackTrace();
					Log.d(TAG, "Decode error");
					if (callbackInterface != null) {
						callbackInterface.notifyUnSupported();
					}
					return -1;
				}
			}
			if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
				Log.d(TAG, "output EOS");
			}
			
			codec.releaseOutputBuffer(outputBufIndex, true);
			// Takes at most one more ready output and releases it without copying, so only the
			// first output of this call reaches the bitmap.
			outputBufIndex = codec.dequeueOutputBuffer(info, 0);
			if (outputBufIndex >= 0) {
				codec.releaseOutputBuffer(outputBufIndex, false);
			}
		} else {
			return -1;
		}

		return 0;
	}

	private native int NV21ToBitmap(byte[] bytNV21,Bitmap outBitmap);
	@Override  
	protected void finalize() throws Throwable {
	   
	   Close();
	   if(mBitmap != null && mBitmap.isRecycled() == false)
	   {
		   mBitmap = null;
		   System.gc();
	   }
	   Log.e(TAG, "finalize");
	   super.finalize();
	}

}
