/*
 * Java side of a native video and audio decoder, shared through one lazily created instance.
 * decode and decodeAudio remember the last channel and codec. They call the native open only when
 * the codec differs from the saved one, and otherwise feed the frame to the decoder already open.
 * The static lookups turn four-character codes into enum values, and getCurrentCodecName reports
 * the saved video codec as a family name.
 */
package com.ZENDAVEL.VMobile.ffmpeg;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Iterator;

public class FFMpegDecoder {
    // Used to load the 'ffmpeg-test-jni' native library.
    static {
        System.loadLibrary("ffmpeg-test-jni");
    }
    public static final String TAG = "FFMpegDecoder";
    private static FFMpegDecoder ffmpegDecoder = null;
    private Codec savedCodec = Codec.unknown;
	private AudioCodec savedAudioCodec = AudioCodec.unknown;
	/**
	 * Shared by decode and decodeAudio: whichever sees a new channel first records it, so the
	 * other then sees no change and keeps its saved codec.
	 */
	private int		savedChIdx = -1;
    private ArrayList<FFMPEGInterface> listenerArray = new ArrayList<FFMPEGInterface>();
    
    /**
     * The native side is opened with codec.ordinal(), so reordering these constants changes the
     * value it receives.
     */
    public enum Codec {qIVG, wIVG, qMP4, wMP4, q264, w264, unknown}
    public enum AudioCodec {G711, A711, G726 ,PCM, unknown}
    
	public interface FFMPEGInterface {
		public void unsupportCodec(String FourccCode);
	}
    
	private FFMpegDecoder() {
	}
	public static FFMpegDecoder sharedDecoder() {
		if (ffmpegDecoder == null) {
			ffmpegDecoder = new FFMpegDecoder();
		}
		return ffmpegDecoder;
	}
    
    public Bitmap decode(Codec codec, int width, int height, byte[] Frame, int chIdx) {
		// A fresh ARGB_8888 bitmap is made for each frame and returned only when the native decode
		// reports 1; otherwise, or on OutOfMemoryError, the result is null.
		Bitmap bm = null;
		Bitmap retBM = null;

		// Example: after channel 2 used w264, any frame for channel 3 resets the saved codec to
		// unknown, so that frame's codec is opened before it is decoded.
		if( savedChIdx != chIdx )
		{
			savedCodec = Codec.unknown;
			savedChIdx = chIdx;
		}
		try {
			if (codec != savedCodec) {
				savedCodec = codec;
				if (codec != Codec.unknown) {
					FFMpegOpen(codec.ordinal(), width, height);
					bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
					if( JNIDecode(Frame, Frame.length, bm) == 1 )
						retBM = bm;					
				}
			} else {

				if (codec != Codec.unknown) {
					bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
					if( JNIDecode(Frame, Frame.length, bm) == 1 )
						retBM = bm;					
				}
			}			
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		return retBM;
    }

	public boolean decodeAudio(AudioCodec codec, byte[] inData, int chIdx, int sample_len, int bits_per_sample, int channel){
		boolean success = false;
		// A channel switch resets only the audio codec, forcing a reopen sized by this packet's
		// length.
		if( savedChIdx != chIdx )
		{
			savedAudioCodec = AudioCodec.unknown;
			savedChIdx = chIdx;
		}
		
		try{
			if( codec != savedAudioCodec ){
				savedAudioCodec = codec;
				if( codec != AudioCodec.unknown ){
					if( getAudioCodec(codec) != -1 ){
						// The mapped audio value decides whether to open and is the codec value the
						// native side is opened with.
						FFMpegOpenAudio( getAudioCodec(codec), inData.length, sample_len, bits_per_sample, channel );
						
						if( JNIDecodeAudio(inData, inData.length,sample_len) == 1 ){
							success = true;
						}
					}
				}
			}
			else{
				if( codec != AudioCodec.unknown ){
					if( JNIDecodeAudio(inData, inData.length,sample_len) == 1 ){
						success = true;
					}
				}
			}
			
		}catch (OutOfMemoryError e){
			e.printStackTrace();
		}
		return success;
	}
	
    private void notifyListener(String FourccCode) {
    	Iterator<FFMPEGInterface> iterator = listenerArray.iterator();
    	FFMPEGInterface listener;
    	while(iterator.hasNext()) {
    		listener = iterator.next();
    		listener.unsupportCodec(FourccCode);
    	}
    }
    
    public void addListener(FFMPEGInterface ffmpegInterface) {
    	listenerArray.add(ffmpegInterface);
    }
    
    public void removeListener(FFMPEGInterface ffmpegInterface) {
    	listenerArray.remove(ffmpegInterface);
    }
    
	/**
	 * Matches the code case-insensitively against the constant names; an unmatched code gives
	 * unknown.
	 */
	public static Codec getCodec(String FourccCode) {
		
		for (Codec codec : Codec.values()) {
			if (FourccCode.equalsIgnoreCase(codec.name())) {
				return codec;
			}
		}
		return Codec.unknown;		
	}
	
	public static AudioCodec getAudioCodec(String FourCCode){
		for (AudioCodec codec : AudioCodec.values()) {
			if (FourCCode.equalsIgnoreCase(codec.name())) {
				return codec;
			}
		}
		return AudioCodec.unknown;		
	}
	
	public String getCurrentCodecName()
	{
		String ret = "Other";
		
		switch (savedCodec) {
		case qIVG:
		case wIVG:
			ret = "MJPG";
			break;				
		case qMP4:
		case wMP4:
			ret = "MPEG4";
			break;
		case q264:
		case w264:
			ret = "H.264";
			break;		
		default:
			break;
		}
		
		return ret;
	}
	
	public void setCurrCodec(String FourccCode)
	{
		// Sets the saved codec directly, so if the next decode on the same channel uses this codec
		// it skips the native open.
		this.savedCodec = FFMpegDecoder.getCodec(FourccCode);
	}
	
	private int getAudioCodec(AudioCodec codec){
		int ret = -1;
		switch( codec ){
			case G711:
			case A711:
				ret = 1;
				break;
			case G726:
				ret = 0;
				break;
			case PCM:
				ret = 2;
				break;
			default:
				return -1;
		}
		return ret;
	}
	
	private native static void FFMpegOpen(int codec, int width, int height);
	private native static void FFMpegOpenAudio(int codec, int buffer_size, int sample_len, int bits_per_sample,int channel);
	private native static int JNIDecode(byte[] Frame, int frameLen, Bitmap b);
	private native static int JNIDecodeAudio(byte[] Frame, int frameLen, int sample_len);
}
