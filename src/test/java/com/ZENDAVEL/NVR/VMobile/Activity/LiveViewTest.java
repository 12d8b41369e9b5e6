package com.ZENDAVEL.NVR.VMobile.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executor;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.ZENDAVEL.Common.View.LiveViewPager;
import com.ZENDAVEL.Common.View.QVideoSurfaceView;
import com.ZENDAVEL.NVR.VMobile.R;
import com.ZENDAVEL.NVR.VMobile.TestHost;
import com.ZENDAVEL.NVR.VMobile.DataService.GetChannelStatusEXTask;
import com.ZENDAVEL.NVR.VMobile.DataService.GetNVRCapabilityTask;
import com.ZENDAVEL.NVR.VMobile.DataService.GetPTZAuthenticationTask;
import com.ZENDAVEL.NVR.VMobile.DataService.GetStreamInfoTask;
import com.ZENDAVEL.NVR.VMobile.DataService.GetSystemInformationTask;
import com.ZENDAVEL.NVR.VMobile.DataService.QNNVRDataService;
import com.ZENDAVEL.NVR.VMobile.DataService.QNNVRInformation;

import nvrstandin.NvrStandIn;

/**
 * Job 6, the live view, against the stand-in NVR (sample data: Front-Door JPEG 640x480 and
 * 320x240, Garage H.264 1280x720 and JPEG 352x240, Backyard JPEG 640x360, Storage not set up).
 * It is opened as ChannelListOverview opens it (data source file name and the channel's index in
 * the data source as a string), after the login and refresh tasks of the hub and the channel
 * list have filled the data service.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {
    static final Executor NOW = Runnable::run;
    static final QNNVRDataService DS = QNNVRDataService.sharedInstance();
    static final int[] SLOTS = {R.id.IDRELATIVE_CHANNEL_1, R.id.IDRELATIVE_CHANNEL_2, R.id.IDRELATIVE_CHANNEL_3};

    NvrStandIn standIn;
    QNNVRInformation nvr;
    ActivityController<LiveView> controller;
    LiveView live;

    /** The sample data file, with some keys changed or added. */
    static NvrStandIn standIn(String... keyValues) throws Exception {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream("stubs/nvrstandin/sample-nvr.properties")) {
            p.load(new InputStreamReader(in, "UTF-8"));
        }
        for (int i = 0; i < keyValues.length; i += 2)
            p.setProperty(keyValues[i], keyValues[i + 1]);
        return NvrStandIn.start(p, 0);
    }

    /** Logs in as the hub does, refreshes as the channel list does; the NVR joins the data service. */
    static QNNVRInformation login(NvrStandIn standIn, String file) {
        DS.setContext(RuntimeEnvironment.getApplication());
        QNNVRInformation nvr = new QNNVRInformation();
        nvr.setSaveFileName(file);
        nvr.setNVRIPAddress("127.0.0.1");
        nvr.setNVROriPort(standIn.getPort());
        nvr.setUserName("admin");
        nvr.setPassword("admin");
        new GetSystemInformationTask(nvr, new GetSystemInformationTask.GetSystemInformationInterface() {
            public void notifyAuthFailure(GetSystemInformationTask task) {
            }

            public void notifySystemInfo(QNNVRInformation info, boolean isSuccess) {
            }

            public void notifyAddressNotWork(QNNVRInformation info) {
            }
        }).executeOnExecutor(NOW);
        shadowOf(Looper.getMainLooper()).idle();   // the channels are added on the main thread
        new GetPTZAuthenticationTask(nvr, null).executeOnExecutor(NOW);
        new GetChannelStatusEXTask(nvr, null).executeOnExecutor(NOW, new String[0]);
        new GetStreamInfoTask(nvr, null).executeOnExecutor(NOW);
        new GetNVRCapabilityTask(nvr, null).executeOnExecutor(NOW);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("login to the stand-in failed", nvr.channelCount() > 0 && nvr.getChannel(0).getMonitorPermission());
        DS.AddNVR(nvr);
        return nvr;
    }

    static ActivityController<LiveView> open(QNNVRInformation nvr, int dsIndex) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LiveView.class)
                .putExtra("QNNVRDataSource", nvr.getSaveFileName())
                .putExtra("QNNVRChannelInformation", Integer.toString(dsIndex));
        ActivityController<LiveView> c = Robolectric.buildActivity(LiveView.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    static void close(ActivityController<LiveView> c, NvrStandIn standIn, QNNVRInformation nvr) {
        if (c != null)
            c.pause().stop().destroy();
        DS.RemoveNVR(nvr);
        standIn.stop();
    }

    /** A private field (the page shown, the bitmap a cell draws, the stand-in's PTZ state). */
    @SuppressWarnings("unchecked")
    static <T> T field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(o);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static int page(LiveView live) {
        return LiveViewTest.<Integer>field(live, "currentPage");
    }

    /** The picture cell of a slot on the shown page. */
    static QVideoSurfaceView cell(LiveView live, int slot) {
        View page = live.findViewById(R.id.pagerLiveView).findViewWithTag(page(live));
        return page == null ? null : (QVideoSurfaceView) page.findViewById(SLOTS[slot]).findViewById(R.id.IDIMAGE_CHANNEL);
    }

    static Bitmap shown(LiveView live, int slot) {
        QVideoSurfaceView v = cell(live, slot);
        return v == null ? null : (Bitmap) field(v, "mBitmap");
    }

    static void waitForWidth(LiveView live, int slot, int width) {
        assertTrue("no " + width + " wide picture in cell " + slot, TestHost.waitFor(() ->
                shown(live, slot) != null && shown(live, slot).getWidth() == width, 15000));
    }

    /** Opens the More menu and taps one of its items. */
    static void more(LiveView live, int item) {
        shadowOf(live).clickMenuItem(R.id.action_more);
        View button = ShadowDialog.getLatestDialog().findViewById(item);
        assertTrue("More item disabled", button.isEnabled());
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String title(LiveView live) {
        return String.valueOf(live.getSupportActionBar().getTitle());
    }

    /** Picks a view mode (0 = one channel .. 6 = nine) in the view mode dialog of the More menu. */
    static Dialog viewMode(LiveView live, int id) {
        more(live, R.id.action_viewmode);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (id != 0)
            dialog.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Before
    public void setUp() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        standIn = standIn("channel.0.record_status", "5", "channel.0.event_trigger", "3");
        nvr = login(standIn, "live-test-nvr");
    }

    @After
    public void tearDown() {
        close(controller, standIn, nvr);
        DS.getAppSettings().setEnableAudio(false);
        DS.getAppSettings().setSequencialTimeInterval(10000);
    }

    @Test
    public void openingAChannelShowsItsJpegStream() {
        controller = open(nvr, 0);
        live = controller.get();
        assertEquals("Front-Door", title(live));
        waitForWidth(live, 0, 640);
        assertEquals(480, shown(live, 0).getHeight());
    }
}
