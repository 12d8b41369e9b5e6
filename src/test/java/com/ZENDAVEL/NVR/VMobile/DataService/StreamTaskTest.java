/*
 * Tests the app's stream tasks against a local com.sun HttpServer that writes given byte chunks
 * with pauses between them, so frames and text headers reach the client cut across reads. The test
 * class is itself the callback target of GetSingleViewStreamTask and GetQLiveChannelViewTask: each
 * callback appends a short string to events, and the server records each request path in requests,
 * so tests wait on and assert those two lists. Frames are built with the frame, jpeg and h264
 * helpers of FFMpegDecoderTest. The stream-list test runs against NvrStandIn instead. After each
 * test the task is cancelled, the server stopped and TestHost settled.
 */
package com.ZENDAVEL.NVR.VMobile.DataService;

import static com.ZENDAVEL.VMobile.Decoder.FFMpegDecoderTest.frame;
import static com.ZENDAVEL.VMobile.Decoder.FFMpegDecoderTest.h264;
import static com.ZENDAVEL.VMobile.Decoder.FFMpegDecoderTest.jpeg;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.ZENDAVEL.NVR.VMobile.TestHost;

import nvrstandin.NvrStandIn;

@RunWith(RobolectricTestRunner.class)
public class StreamTaskTest implements GetSingleViewStreamTask.GetSingleViewStreamInterface,
        GetQLiveChannelViewTask.GetQLiveInterface {

    /**
     * The server's handler and the tasks' callbacks write to these lists while the test thread
     * reads them, hence the synchronized wrappers.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Index 0 is when the server began the response, and index 1 when it began writing the last
     * chunk. The QLive test divides its byte count by their difference to get a reference bit
     * rate.
     */
    private final long[] writeTimes = new long[2];
    private HttpServer server;
    private AsyncTask<Void, Void, Void> task;
    /**
     * The bps passed to the most recent notifyGetQLiveFrame.
     */
    private double lastBps;

    /** Serves the chunks one by one (one HTTP chunk each, 100 ms apart) to every request. */
    private QNNVRChannelInformation serve(final byte[]... chunks) throws Exception {
        // Port 0 lets the system pick a free port, which is read back into the NVR's port below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/cgi-bin/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            // A response length of 0 makes the server use chunked transfer encoding, so each
            // flushed write goes out as its own chunk.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            try {
                writeTimes[0] = System.currentTimeMillis();
                for (byte[] chunk : chunks) {
                    writeTimes[1] = System.currentTimeMillis();
                    out.write(chunk);
                    out.flush();
                    // The pause gives the client time to read each chunk before the next one is
                    // written.
                    Thread.sleep(100);
                }
                // Keeps the connection open for 2 s after the last chunk while the test checks
                // events. An interrupt, or a client that closed, ends up in the catch.
                Thread.sleep(2000);
            } catch (Exception e) {
                // the client went away
            }
            exchange.close();
        });
        server.start();
        QNNVRInformation nvr = new QNNVRInformation();
        nvr.setNVRIPAddress("127.0.0.1");
        nvr.setNVROriPort(server.getAddress().getPort());
        nvr.setUserName("admin");
        nvr.setSaveFileName("stream-test-nvr");
        // Channel 0, which the expected request paths carry as ch=0.
        QNNVRChannelInformation ch = new QNNVRChannelInformation(0, "Cam1", nvr);
        nvr.addChannel(ch);
        ch.setChannelMonitorPermission(true);
        ch.setChannelPlaybackPermission(true);
        return ch;
    }

    @After
    public void stop() {
        // The task is cancelled with interrupt, then the server is stopped with no delay.
        if (task != null) task.cancel(true);
        if (server != null) server.stop(0);
        TestHost.settle();
    }

    private void waitForEvents(final int count) {
        // Polls for up to 15000 ms until at least count events exist; the callers then assert the
        // exact leading events.
        TestHost.waitFor(() -> events.size() >= count, 15000);
    }

    /**
     * Concatenates the arrays in order, so several frames, or a frame's tail plus the next frame,
     * can go out as one chunk.
     */
    private static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }

    @Test
    public void liveFramesSplitAcrossReadsAreDecodedByTheirFourCC() throws Exception {
        // The qIVG frame is sent cut at bytes 20 and 70, and its tail shares the third chunk with
        // the whole q264 frame. The reader must join one frame from three reads and split two
        // frames out of one read.
        byte[] mjpeg = frame("qIVG", 1, 40, 30, 0, new byte[8], jpeg(40, 30));
        byte[] idr = frame("q264", 0x0101, 64, 48, 0, new byte[0], h264(64, 48, 90, 1).get(0));
        QNNVRChannelInformation ch = serve(Arrays.copyOf(mjpeg, 20),
                join(Arrays.copyOfRange(mjpeg, 20, 70)), join(Arrays.copyOfRange(mjpeg, 70, mjpeg.length), idr));
        task = new GetSingleViewStreamTask(RuntimeEnvironment.getApplication(), ch, false, true, this)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        waitForEvents(3);
        assertEquals("/cgi-bin/getstream.cgi?ch=0&stream_id=0&audio=0&utc=1", requests.get(0));
        // The first callback carries a null bitmap, recorded as connecting, before any decoded
        // frame.
        assertEquals(Arrays.asList("connecting", "40x30 MJPEG", "64x49 H.264"), events.subList(0, 3));
    }

    @Test
    public void liveFrameAfterAnEmptyFrameIsStillShown() throws Exception {
        // A qIVG frame with no payload, followed in the same chunk by a real 40x30 JPEG frame; the
        // test passes once the second frame is shown.
        byte[] empty = frame("qIVG", 1, 40, 30, 0, new byte[0], new byte[0]);
        QNNVRChannelInformation ch = serve(join(empty, frame("qIVG", 1, 40, 30, 0, new byte[0], jpeg(40, 30))));
        task = new GetSingleViewStreamTask(RuntimeEnvironment.getApplication(), ch, false, true, this)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        TestHost.waitFor(() -> events.contains("40x30 MJPEG"), 15000);
        // The result of waitFor is not checked; this assert, printing all events, is what fails.
        assertTrue(events.toString(), events.contains("40x30 MJPEG"));
    }

    @Test
    public void profileChannelsPlayTheStreamChosenInTheProfile() throws Exception {
        // An empty chunk: only the request path matters here.
        QNNVRChannelInformation ch = serve(new byte[0]);
        QNNVRProfile profile = new QNNVRProfile("Lobby");
        // Channel 5 is added first, so ch is the profile's second entry (index 1), which
        // setChannelStream(1, 2) addresses; the request must then carry stream_id=2.
        profile.addChannel(new QNNVRChannelInformation(5, "Other", ch.getNVR()));
        profile.addChannel(ch);
        profile.setChannelStream(1, 2);
        QNNVRDataService.sharedInstance().setContext(RuntimeEnvironment.getApplication());
        QNNVRDataService.sharedInstance().setCurrentProfile(profile);
        // The activity's intent names the profile by its save-file name under QNNVRDataSource, and
        // this activity, not the application, is the task's context.
        Intent intent = new Intent().putExtra("QNNVRDataSource", profile.getSaveFileName());
        Activity live = Robolectric.buildActivity(Activity.class, intent).get();
        task = new GetSingleViewStreamTask(live, ch, false, true, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        TestHost.waitFor(() -> !requests.isEmpty(), 15000);
        assertTrue(requests.get(0), requests.get(0).contains("stream_id=2&"));
    }

    @Test
    public void tooBigFramesAndRepeatedDecodeErrorsAreReported() throws Exception {
        // A 2560x1440 q264 frame header with 100 filler bytes goes out alone first. Then come
        // eight chunks of five 50-byte q265 frames each.
        byte[] big = frame("q264", 1, 2560, 1440, 0, new byte[0], new byte[100]);
        byte[] h265 = frame("q265", 1, 32, 32, 0, new byte[0], new byte[50]);
        byte[][] chunks = new byte[9][];
        chunks[0] = big;
        for (int i = 1; i < chunks.length; i++) chunks[i] = join(h265, h265, h265, h265, h265);
        task = new GetSingleViewStreamTask(RuntimeEnvironment.getApplication(), serve(chunks), false, true, this)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        TestHost.waitFor(() -> events.contains("decodeError"), 15000);
        // The LinkedHashSet keeps only the first occurrence of each event, in order, so the assert
        // checks which kinds came and in what order, not how many decode errors came.
        assertEquals(Arrays.asList("connecting", "tooBig", "decodeError"), new ArrayList<String>(new java.util.LinkedHashSet<String>(events)));

        // LiveView then moves the channel to its next stream, and at last to QLive (-1)
        QNNVRChannelInformation ch = new QNNVRChannelInformation(0, "", null);
        // Stream infos with ids 0, 1 and 2 and fourCCs q264, q265 and qIVG.
        String[] fccs = {"q264", "q265", "qIVG"};
        for (int id = 0; id < fccs.length; id++) {
            QNNVRStreamInformation info = new QNNVRStreamInformation();
            info.id = id;
            info.FCC = fccs[id];
            ch.addStreamInfo(info);
        }
        // The first step lands on id 2, passing over id 1, and the next one on -1.
        ch.setNextStream();
        assertEquals(2, ch.getPlayedSteamId());
        ch.setNextStream();
        assertEquals(-1, ch.getPlayedSteamId());
    }

    @Test
    public void playbackSkipsItsPrefixShowsTheFrameTimeAndEndsOnAnEmptyFrame() throws Exception {
        // Frame times are built in UTC so the expected text does not depend on the machine's time
        // zone.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        long time = utc.parse("2024-05-06 07:08:09").getTime();
        byte[] first = frame("qIVG", 1, 40, 30, time, new byte[0], jpeg(40, 30));
        // The reply starts with the text prefix "\n0\n" and the frame cut after 30 bytes. The rest
        // of the frame comes in the second chunk and an empty qIVG frame in the third, which must
        // produce the end event.
        QNNVRChannelInformation ch = serve(join("\n0\n".getBytes(), Arrays.copyOf(first, 30)),
                Arrays.copyOfRange(first, 30, first.length), frame("qIVG", 1, 40, 30, time, new byte[0], new byte[0]));
        // S1 is passed to the task and reappears as session=S1 in the qplay.cgi request asserted
        // below.
        task = new GetSingleViewStreamTask(RuntimeEnvironment.getApplication(), ch, "S1", false, true, this)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        final List<String> expected = Arrays.asList("2024-05-06 07:08:09 40x30", "end");
        assertTrue(events.toString(), TestHost.waitFor(() -> events.containsAll(expected), 15000));
        assertEquals("/cgi-bin/qplay.cgi?cmd=get&session=S1", requests.get(0));
    }

    @Test
    public void qliveHeadersSplitInsideTheirLinesStillGiveEveryFrame() throws Exception {
        byte[] jpg = jpeg(48, 32);
        // Each QLive frame here is four text lines (the name, a time, 0 and the JPEG length)
        // followed by the JPEG bytes, and three such frames are sent back to back.
        byte[] head = ("Cam1\n2024-01-01 00:00:00\n0\n" + jpg.length + "\n").getBytes();
        byte[] frames = join(head, jpg, head, jpg, head, jpg);
        int half = frames.length / 2;
        // The cuts fall 9 bytes into the first header, 3 bytes into the first JPEG, at the middle,
        // and 5 bytes before the end, so both header lines and images are split mid-way.
        QNNVRChannelInformation ch = serve(join("\n0\n".getBytes(), Arrays.copyOf(head, 9)),
                Arrays.copyOfRange(frames, 9, head.length + 3), Arrays.copyOfRange(frames, head.length + 3, half),
                Arrays.copyOfRange(frames, half, frames.length - 5), Arrays.copyOfRange(frames, frames.length - 5, frames.length));
        // The three ints reappear as ch=0, frames=0 and resolution=1 in the request.
        task = new GetQLiveChannelViewTask(RuntimeEnvironment.getApplication(), ch.getNVR(), 0, 0, 1, this)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        waitForEvents(3);
        assertTrue(requests.get(0), requests.get(0).startsWith("/cgi-bin/qlive.cgi?ch=0&frames=0&resolution=1&_t="));
        assertEquals(Arrays.asList("48x32 MJPEG", "48x32 MJPEG", "48x32 MJPEG"), events.subList(0, 3));
        assertNotNull(ch.getPreview());
        // every byte counts once: the rate is the bytes read over the time they took
        double bps = 8.0 * (frames.length) / ((writeTimes[1] - writeTimes[0]) / 1000.0);
        assertTrue(lastBps + " vs " + bps, lastBps < bps * 1.4);
    }

    @Test
    public void streamListsOfTheNVRAreReadPerChannel() throws Exception {
        // The NvrStandIn server takes its channels and streams from the sample properties file and
        // a free port.
        NvrStandIn standIn = NvrStandIn.start(new File("stubs/nvrstandin/sample-nvr.properties"), 0);
        try {
            QNNVRInformation nvr = new QNNVRInformation();
            nvr.setNVRIPAddress("127.0.0.1");
            nvr.setNVROriPort(standIn.getPort());
            nvr.setUserName("admin");
            nvr.setPassword("admin");
            for (int i = 0; i < 2; i++) nvr.addChannel(new QNNVRChannelInformation(i, "", nvr));
            // With Runnable::run as executor, the task's background work runs on this thread
            // before the call returns.
            new GetStreamInfoTask(nvr, null).executeOnExecutor(Runnable::run);
            // Reading channel 1 a second time must not add entries: the expected list still has
            // three streams per channel.
            new GetStreamInfoTask(nvr.getChannel(1), null).executeOnExecutor(Runnable::run);   // read again
            List<String> streams = new ArrayList<String>();
            for (int i = 0; i < 2; i++)
                for (QNNVRStreamInformation info : nvr.getChannel(i).getStreamInfoList())
                    streams.add(i + ":" + info.id + " " + info.FCC + " " + info.getResolution());
            // Each channel lists a stream with id -1 before its numbered streams.
            assertEquals(Arrays.asList("0:-1 Low bandwidth Full HD", "0:0 qIVG VGA", "0:1 qIVG CIF",
                    "1:-1 Low bandwidth Full HD", "1:0 q264 HD", "1:1 qIVG CIF"), streams);
        } finally {
            standIn.stop();
        }
    }

    @Test
    public void ptzPresetTableAndCapabilityRepliesAreParsed() throws Exception {
        // four presets: a name ended early by a NUL byte, a name after it, one not set, one cut off by the end
        QNNVRChannelInformation ch = serve("004054761007465024F6B--094142\n".getBytes());
        new GetChannelPTZPresetTableTask(ch).executeOnExecutor(Runnable::run);
        List<String> presets = new ArrayList<String>();
        for (NVRPresetInfo preset : ch.getPresetInfoArray())
            presets.add(preset.getNum() + " " + preset.getName() + " " + preset.isValid());
        assertEquals(Arrays.asList("0 Ga true", "1 Ok true", "2 -- false", "3 AB true"), presets);

        // The first server is stopped before serve replaces it. requests keeps both servers'
        // paths, so the capability request is the second entry.
        server.stop(0);
        ch = serve("271\r\n".getBytes());
        new GetChannelPTZCapabilityTask(ch, null).executeOnExecutor(Runnable::run);
        assertEquals("/cgi-bin/ptz.cgi?ch=0&command=16", requests.get(1));
        // The reply's decimal 271 equals 0x10F.
        assertEquals(0x10F, ch.getPTZCapbility());
    }

    // the callbacks of both tasks, written down as events

    @Override
    public boolean notifyGetQLiveFrame(QNNVRChannelInformation ch, Bitmap bmp, float fps, String format, double bps) {
        // Keeps the rate for the QLive bit-rate check; the result of add on the list is returned.
        lastBps = bps;
        return events.add(bmp.getWidth() + "x" + bmp.getHeight() + " " + format);
    }

    @Override
    public void notifyChannelImgae(Bitmap bmp, QNNVRChannelInformation ch, float fps, String codec, double bps) {
        // A null bitmap is recorded as connecting; the live tests expect it as their first event.
        events.add(bmp == null ? "connecting" : bmp.getWidth() + "x" + bmp.getHeight() + " " + codec);
    }

    @Override
    public void notifyStreamBitmap(Bitmap bmp, String time, QNNVRChannelInformation ch, float fps, String codec, double bps) {
        // Playback frames are recorded by their time text and size.
        events.add(time + " " + bmp.getWidth() + "x" + bmp.getHeight());
    }

    @Override public void notifyError(QNNVRChannelInformation ch, GetSingleViewStreamTask task) { events.add("error"); }
    @Override public void notifyDecodeError(QNNVRChannelInformation ch) { events.add("decodeError"); }
    @Override public void notifyStreamEnd(GetSingleViewStreamTask task, boolean isCanceld) { events.add("end"); }
    @Override public void notifyImageTooBig(QNNVRChannelInformation ch) { events.add("tooBig"); }
    /**
     * Progress and the QLive end are not recorded.
     */
    @Override public void notifyStreamProgress(QNNVRChannelInformation ch, int progress) { }
    @Override public void notifyQLiveStreamEnd(GetQLiveChannelViewTask task, boolean isCanceled) { }
}
