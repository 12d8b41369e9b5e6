// Stand-in NVR (network video recorder, a device that can't be had here): makes the pictures and
// sounds it serves. A picture is drawn per channel at the stream's resolution and shows the channel
// number and name, the time and a status line; it is served as JPEG, or as an H.264 IDR frame
// (org.jcodec's encoder) where the stream's codec says so. Audio is a quiet G.711 mu-law tone.
package nvrstandin;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

final class FrameMaker {

    static final int HEADER_SIZE = 56;

    private FrameMaker() {
    }

    static String timeText(long t) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(t));
    }

    /** A picture of the channel at time t (epoch ms); lines are drawn under the name and time. */
    static BufferedImage draw(NvrData.Channel ch, int w, int h, long t, double pan, double tilt, double zoom,
                              String... lines) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        boolean signal = "connected".equals(ch.status);
        g.setColor(signal ? Color.getHSBColor((ch.index * 0.17f) % 1f, 0.5f, 0.45f) : Color.DARK_GRAY);
        g.fillRect(0, 0, w, h);
        // a scene that the PTZ position moves and scales, and a bar that moves with the time
        g.setColor(new Color(255, 255, 255, 60));
        g.setStroke(new BasicStroke(Math.max(1, h / 240f)));
        int step = (int) Math.max(8, h / 6.0 * zoom);
        int ox = (int) Math.floorMod((long) (-pan * h / 60.0), (long) step);
        int oy = (int) Math.floorMod((long) (tilt * h / 60.0), (long) step);
        for (int x = ox; x < w; x += step) g.drawLine(x, 0, x, h);
        for (int y = oy; y < h; y += step) g.drawLine(0, y, w, y);
        g.setColor(new Color(255, 255, 255, 110));
        g.fillRect((int) ((t / 1000 % 60) * w / 60), 0, Math.max(2, w / 60), h);
        int size = Math.max(10, Math.min(h / 14, w / 24));
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, size));
        String[] all = new String[lines.length + 2];
        all[0] = "CH" + (ch.index + 1) + "  " + ch.name;
        all[1] = timeText(t);
        System.arraycopy(lines, 0, all, 2, lines.length);
        int y = size + size / 2;
        for (String s : all) {
            if (s == null || s.isEmpty()) continue;
            g.setColor(Color.BLACK);
            g.drawString(s, size / 2 + 2, y + 2);
            g.setColor(Color.WHITE);
            g.drawString(s, size / 2, y);
            y += size + size / 3;
        }
        if (!signal) {
            g.setColor(Color.YELLOW);
            g.drawString("notset".equals(ch.status) ? "NOT SET" : "NO SIGNAL", w / 3, h / 2 + size);
        }
        g.dispose();
        return img;
    }

    static byte[] jpeg(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    /** H.264 frames of one connection: every frame is an IDR frame with its SPS and PPS. */
    static final class H264 {
        private final H264Encoder encoder = H264Encoder.createH264Encoder();
        private ByteBuffer buf;

        byte[] encode(BufferedImage img) {
            int w = img.getWidth(), h = img.getHeight();
            Picture pic = Picture.create(w, h, ColorSpace.YUV420J);
            byte[] py = pic.getPlaneData(0), pu = pic.getPlaneData(1), pv = pic.getPlaneData(2);
            int[] rgb = img.getRGB(0, 0, w, h, null, 0, w);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int c = rgb[y * w + x], r = (c >> 16) & 0xFF, gr = (c >> 8) & 0xFF, b = c & 0xFF;
                    py[y * w + x] = (byte) (clip((77 * r + 150 * gr + 29 * b) >> 8) - 128);
                    if ((x & 1) == 0 && (y & 1) == 0) {
                        int i = (y >> 1) * (w >> 1) + (x >> 1);
                        pu[i] = (byte) (clip(((-43 * r - 85 * gr + 128 * b) >> 8) + 128) - 128);
                        pv[i] = (byte) (clip(((128 * r - 107 * gr - 21 * b) >> 8) + 128) - 128);
                    }
                }
            }
            if (buf == null) buf = ByteBuffer.allocate(Math.max(w * h * 3, 1 << 16));
            buf.clear();
            ByteBuffer out = encoder.encodeIDRFrame(pic, buf);
            byte[] data = new byte[out.remaining()];
            out.get(data);
            return data;
        }

        private static int clip(int v) {
            return v < 0 ? 0 : (v > 255 ? 255 : v);
        }
    }

    /**
     * The 56-byte frame header of getstream.cgi and qplay.cgi?cmd=get, all numbers little-endian:
     * FourCC, flags (1 = key frame), width, height, time (ms, local wall-clock written as epoch
     * ms), 24 bytes of OSD text, reserved (payload prefix length, 0 here), payload size.
     */
    static byte[] header(String fcc, int flags, int w, int h, long t, String osd, int size) {
        ByteBuffer b = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        b.put(fcc.getBytes(StandardCharsets.US_ASCII), 0, 4);
        b.putInt(flags).putInt(w).putInt(h);
        b.putLong(t + TimeZone.getDefault().getOffset(t));
        byte[] o = osd.getBytes(StandardCharsets.US_ASCII);
        b.put(o, 0, Math.min(23, o.length));
        b.position(48);
        b.putInt(0).putInt(size);
        return b.array();
    }

    /**
     * An audio payload: sample rate (u32 LE), bits per sample (u16 LE), channels (u16 LE), then
     * G.711 mu-law bytes of a quiet tone whose pitch tells the channel.
     */
    static byte[] audioG711(int channel, long t, int samples) {
        ByteBuffer b = ByteBuffer.allocate(8 + samples).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(8000).putShort((short) 16).putShort((short) 1);
        double f = 300 + 100 * channel;
        long n0 = t * 8;    // sample number at 8000 Hz
        for (int i = 0; i < samples; i++)
            b.put(ulaw((int) (3000 * Math.sin(2 * Math.PI * f * (n0 + i) / 8000.0))));
        return b.array();
    }

    private static byte ulaw(int pcm) {
        int sign = pcm < 0 ? 0x80 : 0;
        if (pcm < 0) pcm = -pcm;
        if (pcm > 32635) pcm = 32635;
        pcm += 0x84;
        int exp = 7;
        for (int mask = 0x4000; (pcm & mask) == 0 && exp > 0; mask >>= 1) exp--;
        int mantissa = (pcm >> (exp + 3)) & 0x0F;
        return (byte) ~(sign | (exp << 4) | mantissa);
    }
}
