/*
 * Feeds FFMpegDecoder buffers in the NVR's frame format and checks the output. frame() and
 * padded() build the buffer, jpeg() and h264() make real payloads with ImageIO and jcodec, and
 * pcm() packs the 16-bit little-endian bytes the audio test expects. Video comes back as Bitmaps.
 * Audio is caught through ShadowAudioTrack's listener, so the test sees the bytes written to each
 * AudioTrack. The last test closes the decoder from a second thread while the main thread decodes.
 */
package com.ZENDAVEL.VMobile.Decoder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class FFMpegDecoderTest {

    /** A frame as the NVR sends it: 56-byte little-endian header, extra header, data. */
    public static byte[] frame(String fcc, int flags, int w, int h, long time, byte[] ext, byte[] data) {
        // For example, a 12-byte extra header and 1000 data bytes give 1068 bytes, and the last
        // header int is 1012.
        ByteBuffer b = ByteBuffer.allocate(56 + ext.length + data.length).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put(Arrays.copyOf(fcc.getBytes(), 4)).putInt(flags).putInt(w).putInt(h).putLong(time);
        // The OSD field ends at byte 48; after it come the extra header's length and the length of
        // extra header plus data.
        b.put(Arrays.copyOf("OSD".getBytes(), 24)).putInt(ext.length).putInt(ext.length + data.length);
        return b.put(ext).put(data).array();
    }

    /** The buffer GetSingleViewStreamTask hands to the decoder: the frame and 64 zero bytes. */
    static byte[] padded(byte[] frame) {
        return Arrays.copyOf(frame, frame.length + 64);
    }

    public static byte[] jpeg(int w, int h) throws Exception {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** Encodes n frames of one flat colour (IDR first, then P frames) with jcodec's encoder. */
    public static List<byte[]> h264(int w, int h, int luma, int n) {
        H264Encoder encoder = H264Encoder.createH264Encoder();
        Picture picture = Picture.create(w, h, ColorSpace.YUV420J);
        // jcodec stores samples as value minus 128, so luma 200 is written as 72; the chroma
        // planes stay 0, the middle value, which makes the picture grey.
        Arrays.fill(picture.getPlaneData(0), (byte) (luma - 128));
        List<byte[]> frames = new ArrayList<byte[]>();
        for (int i = 0; i < n; i++) {
            ByteBuffer out = encoder.encodeFrame(picture, ByteBuffer.allocate(w * h * 3)).getData();
            byte[] bytes = new byte[out.remaining()];
            out.get(bytes);
            frames.add(bytes);
        }
        return frames;
    }

    @Test
    public void jpegFramesDecodeAfterTheExtraHeaderWhateverTheSizesSay() throws Exception {
        FFMpegDecoder decoder = new FFMpegDecoder();
        for (String fcc : new String[] {"qIVG", "wIVG"}) {
            // Arguments and header both say 1 by 1, yet the result is expected to be 40 by 30, so
            // the size comes from the JPEG, which lies after the 12-byte extra header.
            Bitmap bmp = decoder.DecodeVideo(1, 1, padded(frame(fcc, 1, 1, 1, 0, new byte[12], jpeg(40, 30))));
            assertEquals(40, bmp.getWidth());
            assertEquals(30, bmp.getHeight());
        }
    }

    @Test
    public void h264KeepsItsStateAcrossFramesAndRestartsAfterClose() {
        List<byte[]> stream = h264(64, 48, 200, 3);
        FFMpegDecoder decoder = new FFMpegDecoder();
        for (int i = 0; i < 3; i++) {
            // Only frame 0 is flagged as a key frame; frames 1 and 2 decode only because the
            // decoder keeps the state it built from frame 0.
            Bitmap bmp = decoder.DecodeVideo(64, 48, padded(frame("q264", i == 0 ? 1 : 0, 64, 48, 0, new byte[4], stream.get(i))));
            assertNotNull("frame " + i, bmp);
            assertEquals(64, bmp.getWidth());
            assertEquals(49, bmp.getHeight());   // one row taller, as the other decoders give it
            int pixel = bmp.getPixel(10, 10);
            // 214 is (200 - 16) * 255 / 219, about 214.2, with the range stretched to 0..255; blue
            // matches red because the chroma is neutral.
            assertEquals(214, Color.red(pixel), 6);   // luma 200 of a 16..235 range
            assertEquals(214, Color.blue(pixel), 6);
        }
        // a P frame means nothing to a decoder that saw no key frame
        decoder.Close();
        decoder.Close();
        assertNull(new FFMpegDecoder().DecodeVideo(64, 48, padded(frame("w264", 0, 64, 48, 0, new byte[0], stream.get(1)))));
        // The closed decoder starts over from the IDR frame, here under a w264 FourCC with no
        // extra header.
        assertNotNull(decoder.DecodeVideo(64, 48, padded(frame("w264", 1, 64, 48, 0, new byte[0], stream.get(0)))));
    }

    @Test
    public void otherCodecsBrokenDataAndCutFramesGiveNull() throws Exception {
        FFMpegDecoder decoder = new FFMpegDecoder();
        byte[] jpeg = jpeg(16, 16);
        // The q265 and qMP4 FourCCs give null even with a valid JPEG as payload.
        assertNull(decoder.DecodeVideo(16, 16, padded(frame("q265", 1, 16, 16, 0, new byte[0], jpeg))));
        assertNull(decoder.DecodeVideo(16, 16, padded(frame("qMP4", 1, 16, 16, 0, new byte[0], jpeg))));
        assertNull(decoder.DecodeVideo(16, 16, padded(frame("q264", 1, 16, 16, 0, new byte[0], new byte[] {0, 0, 0, 1, 0x65, 1, 2}))));
        byte[] cut = frame("qIVG", 1, 16, 16, 0, new byte[0], jpeg);
        // Cut by 10 bytes and left unpadded, the buffer is shorter than the sizes its header
        // states.
        assertNull(decoder.DecodeVideo(16, 16, Arrays.copyOf(cut, cut.length - 10)));
        assertNull(decoder.DecodeVideo(16, 16, new byte[20]));
    }

    @Test
    public void g711AndPcmAudioIsPlayedAsSixteenBitPcm() {
        final List<byte[]> played = new ArrayList<byte[]>();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data));
        byte[] info = {0x40, 0x1F, 0, 0, 8, 0, 1, 0};   // 8000 Hz, 8 bits, 1 channel
        FFMpegDecoder decoder = new FFMpegDecoder();

        // The G711 bytes 0xFF, 0x00 and 0x80 are expected as the mu-law samples 0, -32124 and
        // 32124; the A711 bytes below are expected as 8, -8 and 32256.
        assertTrue(decoder.DecodeAudio(padded(frame("G711", 0, 0, 0, 0, info, new byte[] {(byte) 0xFF, 0x00, (byte) 0x80}))));
        assertTrue(decoder.DecodeAudio(padded(frame("A711", 0, 0, 0, 0, info, new byte[] {(byte) 0xD5, 0x55, (byte) 0xAA}))));
        byte[] pcm16 = {0x34, 0x12, (byte) 0xCC, (byte) 0xED};
        // At 16 bits the payload is played unchanged: the samples 0x1234 and 0xEDCC, that is 4660
        // and -4660.
        info[4] = 16;
        assertTrue(decoder.DecodeAudio(padded(frame("PCM", 0, 0, 0, 0, info, pcm16))));
        // G726 returns false and plays nothing, so only three arrays are expected.
        assertFalse(decoder.DecodeAudio(padded(frame("G726", 0, 0, 0, 0, info, pcm16))));

        assertEquals(3, played.size());
        assertArrayEquals(pcm(0, -32124, 32124), played.get(0));
        assertArrayEquals(pcm(8, -8, 32256), played.get(1));
        assertArrayEquals(pcm16, played.get(2));
        decoder.Close();
        decoder.Close();
    }

    @Test
    public void closeFromAnotherThreadWhileDecodingIsSafe() throws Exception {
        final List<byte[]> stream = h264(64, 48, 100, 30);
        final FFMpegDecoder decoder = new FFMpegDecoder();
        final Throwable[] failure = new Throwable[1];
        Thread closer = new Thread(() -> {
            try {
                for (int i = 0; i < 50; i++) {
                    decoder.Close();
                    Thread.sleep(1);
                }
            } catch (Throwable t) {
                // An exception on another thread does not fail the test by itself, so it is kept
                // here and asserted after join, which also makes the write visible.
                failure[0] = t;
            }
        });
        closer.start();
        byte[] info = {0x40, 0x1F, 0, 0, 16, 0, 1, 0};
        for (int i = 0; i < stream.size(); i++) {
            // The results are ignored, since a Close can land between any two calls.
            decoder.DecodeVideo(64, 48, padded(frame("q264", 1, 64, 48, 0, new byte[0], stream.get(i))));
            decoder.DecodeAudio(padded(frame("PCM", 0, 0, 0, 0, info, new byte[64])));
        }
        closer.join();
        assertNull(failure[0]);
        assertNotNull(decoder.DecodeVideo(64, 48, padded(frame("q264", 1, 64, 48, 0, new byte[0], stream.get(0)))));
    }

    private static byte[] pcm(int... samples) {
        // For example, -32124 is 0x8284 in 16 bits, so it is written as 0x84 and then 0x82.
        byte[] out = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; i++) {
            out[i * 2] = (byte) samples[i];
            out[i * 2 + 1] = (byte) (samples[i] >> 8);
        }
        return out;
    }
}
