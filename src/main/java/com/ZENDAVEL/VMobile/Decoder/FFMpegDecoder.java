package com.ZENDAVEL.VMobile.Decoder;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;

/**
 * Software decoder of one stream task. Each call gets the whole frame buffer: the 56-byte frame
 * header (little-endian: FourCC 0-3, flags 4-7, width 8-11, height 12-15, time 16-23, OSD 24-47,
 * reserved size 48-51, frame data size 52-55), then the frame data, whose first "reserved" bytes
 * are an extra header. The codec is read from the FourCC. The native FFmpeg libraries are not
 * shipped, so the work is done in Java: JPEG (qIVG, wIVG) with BitmapFactory, H.264 (q264, w264)
 * with jcodec, whose decoder keeps its state (parameter sets, reference frames) across calls.
 * Other video codecs give null. Audio (G.711 mu-law "G711", A-law "A711", PCM) is played on an
 * AudioTrack. Close may be called more than once and from another thread; a later call opens a
 * new decoder.
 */
public class FFMpegDecoder {
	public static final String TAG = "FFMpegDecoder";
	public static final int HEADER_SIZE = 56;
	/** The audio data starts with sample rate (4 bytes), bits per sample (2) and channels (2). */
	public static final int AUDIO_INFO_SIZE = 8;

	private H264Decoder h264Decoder = null;
	private byte[][] yuvBuffer = null;
	private String mVideoFourCC = "";
	private AudioTrack audioTrack = null;
	private int audioSampleRate = 0, audioChannels = 0;

	public FFMpegDecoder() {
	}

	public static int readInt(byte[] frame, int offset) {
		return (frame[offset] & 0xFF) | ((frame[offset + 1] & 0xFF) << 8)
				| ((frame[offset + 2] & 0xFF) << 16) | ((frame[offset + 3] & 0xFF) << 24);
	}

	public static String readFourCC(byte[] frame) {
		StringBuilder fcc = new StringBuilder();
		for (int i = 0; i < 4; i++) {
			fcc.append((char) (frame[i] & 0xFF));
		}
		return fcc.toString();
	}

	/**
	 * Returns the picture of one video frame, or null when the frame is incomplete, the codec is
	 * not supported or the data does not decode. H.264 pictures are one row taller than the
	 * picture (the last row repeated), as the other decoders of this app give them; JPEG pictures
	 * keep their size.
	 */
	public Bitmap DecodeVideo(int width, int height, byte[] frame) {
		if (frame == null || frame.length < HEADER_SIZE) {
			return null;
		}
		String fcc = readFourCC(frame);
		int reserved = readInt(frame, 48);
		int frameSize = readInt(frame, 52);
		int offset = HEADER_SIZE + reserved;
		int length = frameSize - reserved;
		if (reserved < 0 || length <= 0 || offset + length > frame.length) {
			return null;
		}
		try {
			if (fcc.equalsIgnoreCase("qIVG") || fcc.equalsIgnoreCase("wIVG")) {
				return BitmapFactory.decodeByteArray(frame, offset, length);
			}
			if (fcc.equalsIgnoreCase("q264") || fcc.equalsIgnoreCase("w264")) {
				return decodeH264(fcc, width, height, Arrays.copyOfRange(frame, offset, offset + length));
			}
		} catch (OutOfMemoryError e) {
			Log.d(TAG, "DecodeVideo: Out Of Memory Error");
		} catch (Exception e) {
			Log.d(TAG, "DecodeVideo " + fcc + ": " + e);
		}
		return null;
	}

	private Bitmap decodeH264(String fcc, int width, int height, byte[] data) {
		H264Decoder decoder;
		byte[][] buffer;
		synchronized (this) {
			// A new codec, or new frame sizes, start a new decoder.
			int bufferWidth = (width + 15) & ~15, bufferHeight = (height + 15) & ~15;
			if (h264Decoder == null || !fcc.equalsIgnoreCase(mVideoFourCC) || yuvBuffer == null
					|| yuvBuffer[0].length != bufferWidth * bufferHeight) {
				releaseVideo();
				h264Decoder = new H264Decoder();
				yuvBuffer = Picture.create(bufferWidth, bufferHeight, ColorSpace.YUV420J).getData();
				mVideoFourCC = fcc;
			}
			decoder = h264Decoder;
			buffer = yuvBuffer;
		}
		Picture picture = decoder.decodeFrame(ByteBuffer.wrap(data), buffer);
		if (picture == null) {
			return null;
		}
		Picture rgb = Picture.create(picture.getWidth(), picture.getHeight(), ColorSpace.RGB);
		ColorUtil.getTransform(picture.getColor(), ColorSpace.RGB).transform(picture, rgb);
		int w = picture.getCroppedWidth(), h = picture.getCroppedHeight();
		int startX = picture.getStartX(), startY = picture.getStartY();
		byte[] rgbData = rgb.getPlaneData(0);
		int stride = rgb.getWidth() * 3;
		int[] pixels = new int[w * (h + 1)];
		for (int y = 0; y < h; y++) {
			int src = (startY + y) * stride + startX * 3;
			for (int x = 0; x < w; x++, src += 3) {
				pixels[y * w + x] = 0xFF000000 | ((rgbData[src] + 128) << 16)
						| ((rgbData[src + 1] + 128) << 8) | (rgbData[src + 2] + 128);
			}
		}
		System.arraycopy(pixels, (h - 1) * w, pixels, h * w, w);
		return Bitmap.createBitmap(pixels, w, h + 1, Bitmap.Config.ARGB_8888);
	}

	/**
	 * Plays one audio frame. Returns false for an incomplete frame or a codec that is not
	 * supported (G726 and others).
	 */
	public boolean DecodeAudio(byte[] frame) {
		if (frame == null || frame.length < HEADER_SIZE + AUDIO_INFO_SIZE) {
			return false;
		}
		String fcc = readFourCC(frame);
		int reserved = readInt(frame, 48);
		int end = Math.min(frame.length, HEADER_SIZE + readInt(frame, 52));
		int sampleRate = readInt(frame, HEADER_SIZE);
		int bits = (frame[HEADER_SIZE + 4] & 0xFF) | ((frame[HEADER_SIZE + 5] & 0xFF) << 8);
		int channels = (frame[HEADER_SIZE + 6] & 0xFF) | ((frame[HEADER_SIZE + 7] & 0xFF) << 8);
		int start = HEADER_SIZE + Math.max(AUDIO_INFO_SIZE, reserved);
		if (end <= start) {
			return false;
		}
		byte[] pcm = decodeAudioSamples(fcc, bits, frame, start, end);
		if (pcm == null) {
			return false;
		}
		return play(pcm, sampleRate > 0 ? sampleRate : 8000, channels == 2 ? 2 : 1);
	}

	/**
	 * Returns 16-bit little-endian PCM, or null for a codec that is not supported.
	 */
	public static byte[] decodeAudioSamples(String fcc, int bits, byte[] data, int start, int end) {
		byte[] pcm;
		if (fcc.equalsIgnoreCase("G711") || fcc.equalsIgnoreCase("A711")) {
			boolean aLaw = fcc.equalsIgnoreCase("A711");
			pcm = new byte[(end - start) * 2];
			for (int i = start; i < end; i++) {
				int sample = aLaw ? aLawToLinear(data[i]) : muLawToLinear(data[i]);
				pcm[(i - start) * 2] = (byte) sample;
				pcm[(i - start) * 2 + 1] = (byte) (sample >> 8);
			}
		} else if (fcc.toUpperCase().startsWith("PCM")) {
			if (bits == 8) {
				pcm = new byte[(end - start) * 2];
				for (int i = start; i < end; i++) {
					pcm[(i - start) * 2 + 1] = (byte) ((data[i] & 0xFF) - 128);
				}
			} else {
				pcm = Arrays.copyOfRange(data, start, start + ((end - start) & ~1));
			}
		} else {
			return null;
		}
		return pcm;
	}

	public static int muLawToLinear(byte code) {
		int u = ~code & 0xFF;
		int t = (((u & 0x0F) << 3) + 0x84) << ((u & 0x70) >> 4);
		return ((u & 0x80) != 0) ? (0x84 - t) : (t - 0x84);
	}

	public static int aLawToLinear(byte code) {
		int a = (code & 0xFF) ^ 0x55;
		int t = (a & 0x0F) << 4;
		int seg = (a & 0x70) >> 4;
		if (seg == 0) {
			t += 8;
		} else if (seg == 1) {
			t += 0x108;
		} else {
			t = (t + 0x108) << (seg - 1);
		}
		return ((a & 0x80) != 0) ? t : -t;
	}

	private boolean play(byte[] pcm, int sampleRate, int channels) {
		AudioTrack track;
		synchronized (this) {
			if (audioTrack == null || audioSampleRate != sampleRate || audioChannels != channels) {
				releaseAudio();
				int channelConfig = (channels == 2) ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
				int bufferSize = Math.max(AudioTrack.getMinBufferSize(sampleRate, channelConfig,
						AudioFormat.ENCODING_PCM_16BIT), sampleRate * channels);
				audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig,
						AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
				audioSampleRate = sampleRate;
				audioChannels = channels;
				audioTrack.play();
			}
			track = audioTrack;
		}
		try {
			// Written outside the lock, so Close does not wait for a blocking write; a write to a
			// released track only returns an error code.
			return track.write(pcm, 0, pcm.length) > 0;
		} catch (Exception e) {
			Log.d(TAG, "DecodeAudio: " + e);
			return false;
		}
	}

	private void releaseAudio() {
		if (audioTrack != null) {
			try {
				audioTrack.stop();
			} catch (Exception e) {
			}
			audioTrack.release();
			audioTrack = null;
		}
	}

	private void releaseVideo() {
		if (h264Decoder != null) {
			// jcodec decodes the slices of a frame on a thread pool of its own that it never
			// ends (jcodec 0.2.5 keeps it in the field "tp").
			try {
				Field pool = H264Decoder.class.getDeclaredField("tp");
				pool.setAccessible(true);
				ExecutorService threads = (ExecutorService) pool.get(h264Decoder);
				if (threads != null) {
					threads.shutdown();
				}
			} catch (Exception e) {
				Log.d(TAG, "Close: " + e);
			}
		}
		h264Decoder = null;
		yuvBuffer = null;
		mVideoFourCC = "";
	}

	public synchronized void Close() {
		releaseVideo();
		releaseAudio();
	}
}
