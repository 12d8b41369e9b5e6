package com.ZENDAVEL.NVR.VMobile.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import android.app.Application;
import android.content.Intent;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.ZENDAVEL.NVR.VMobile.R;
import com.ZENDAVEL.NVR.VMobile.TestHost;
import com.ZENDAVEL.NVR.VMobile.DataService.QNNVRChannelInformation;
import com.ZENDAVEL.NVR.VMobile.DataService.QNNVRDataService;
import com.ZENDAVEL.NVR.VMobile.DataService.QNNVRInformation;

import nvrstandin.NvrStandIn;

/** Job 8: PlaybackSettings and Playback against the stand-in NVR's recordings. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final QNNVRDataService ds = QNNVRDataService.sharedInstance();
    /** The qplay.cgi requests the stand-in got, in order. */
    private final List<String> qplay = Collections.synchronizedList(new ArrayList<String>());
    private PrintStream err;
    private NvrStandIn standIn;
    private QNNVRInformation nvr;

    @Before
    public void setUp() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        standIn = standIn("5.1.0");
        nvr = new QNNVRInformation();   // as a login to the sample NVR leaves it
        nvr.setSaveFileName("playback-test-nvr");
        nvr.setNVRName("Standin-NVR");
        nvr.setNVRVersionCode("5.1.0");
        nvr.setNVRIPAddress("127.0.0.1");
        nvr.setNVROriPort(standIn.getPort());
        nvr.setUserName("admin");
        nvr.setPassword("admin");
        String[] names = {"Front-Door", "Garage", "Backyard", "Storage"};
        for (int c = 0; c < names.length; c++) {
            QNNVRChannelInformation ch = new QNNVRChannelInformation(c, names[c], nvr);
            ch.setChannelMonitorPermission(true);
            ch.setChannelPlaybackPermission(c != 2);
            nvr.addChannel(ch);
        }
        ds.setContext(app);
        ds.AddNVR(nvr);
    }

    @After
    public void tearDown() {
        ds.RemoveNVR(nvr);
        standIn.stop();
        if (err != null)
            System.setErr(err);
    }

    /** The sample NVR with the given firmware; its qplay.cgi requests are collected. */
    private NvrStandIn standIn(String firmware) throws Exception {
        Properties p = new Properties();
        InputStreamReader in = new InputStreamReader(new FileInputStream("stubs/nvrstandin/sample-nvr.properties"),
                StandardCharsets.UTF_8);
        p.load(in);
        in.close();
        p.setProperty("nvr.firmware", firmware);
        NvrStandIn s = NvrStandIn.start(p, 0);
        Field verbose = NvrStandIn.class.getDeclaredField("verbose");
        verbose.setAccessible(true);
        verbose.set(s, true);
        if (err == null) {
            err = System.err;
            System.setErr(new PrintStream(new OutputStream() {
                private final ByteArrayOutputStream line = new ByteArrayOutputStream();

                public synchronized void write(int b) {
                    err.write(b);
                    if (b != '\n') {
                        line.write(b);
                        return;
                    }
                    String s = line.toString();
                    line.reset();
                    if (s.startsWith("GET /cgi-bin/qplay.cgi?"))
                        qplay.add(s.substring(23));
                }
            }, true));
        }
        return s;
    }

    /** PlaybackSettings as the channel list opens it: the last 24 hours. */
    private PlaybackSettings openSettings(Intent extra) {
        long now = System.currentTimeMillis() / 1000;
        Intent intent = new Intent(app, PlaybackSettings.class).putExtra("QNNVRDataSource", nvr.getSaveFileName())
                .putExtra("PlaybackStartTime", now - 86400).putExtra("PlaybackEndTime", now);
        if (extra != null)
            intent.putExtras(extra);
        return Robolectric.buildActivity(PlaybackSettings.class, intent).setup().get();
    }

    @Test
    public void explore() {
        PlaybackSettings settings = openSettings(null);
        Spinner channel = (Spinner) settings.findViewById(R.id.IDSPINNER_CHANNEL);
        assertEquals(4, channel.getCount());
        settings.findViewById(R.id.IDBTN_PLAY).performClick();
        Intent started = TestHost.nextStartedActivity(10000);
        if (started == null) { android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog(); System.out.println("DIALOG " + (d == null ? null : ((TextView) d.findViewById(android.R.id.message)).getText()));
          try { org.apache.http.client.methods.HttpGet g = new org.apache.http.client.methods.HttpGet("http://127.0.0.1/cgi-bin/qplay.cgi?cmd=searchfile&ch=0"); g.setHeader("Authorization", com.ZENDAVEL.android.util.AndroidUtil.getB64Auth("admin","admin"));
            System.out.println("RESP " + com.ZENDAVEL.android.util.AndroidUtil.getNewHttpClient(nvr.getSaveFileName(), nvr.getNVRPort()).execute(g).getStatusLine()); } catch (Throwable t) { t.printStackTrace(System.out); } }
        assertEquals(Playback.class.getName(), started.getComponent().getClassName());
        Playback playback = Robolectric.buildActivity(Playback.class, started).setup().get();
        final TextView time = (TextView) playback.findViewById(R.id.IDTEXT_PLAYBACK_TIME);
        assertTrue(TestHost.waitFor(() -> time.getText().length() > 0, 10000));
        SeekBar seek = (SeekBar) playback.findViewById(R.id.IDSEEKBAR_PLAYBACK);
        System.out.println("TIME " + time.getText() + " progress " + seek.getProgress() + "/" + seek.getMax() + " " + qplay);
        playback.onBackPressed();
        TestHost.waitFor(() -> false, 1000);
        System.out.println("REQ " + qplay);
    }
}
