package com.ZENDAVEL.NVR.VMobile.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import java.util.Arrays;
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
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
import org.robolectric.shadows.ShadowStatFs;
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
 * The live view, against the stand-in NVR (sample data: Front-Door JPEG 640x480 and
 * 320x240, Garage H.264 960x540 and JPEG 352x240, Backyard JPEG 640x360, Storage not set up).
 * It is opened as ChannelListOverview opens it (data source file name and the channel's index in
 * the data source as a string), after the login and refresh tasks of the hub and the channel
 * list have filled the data service.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {
    /**
     * Runs a task's work on the calling thread, so executeOnExecutor returns with the request
     * done; what the task posts to the main looper still needs an idle.
     */
    static final Executor NOW = Runnable::run;
    /**
     * The data service is one shared instance for all tests; close removes each test's NVR from it
     * again.
     */
    static final QNNVRDataService DS = QNNVRDataService.sharedInstance();
    /**
     * Slot indexes 0 to 2 map to the first three cells of a page; cell() looks up cells through
     * this array.
     */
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
        // keyValues holds key and value pairs that override the file's values or add new ones; a
        // later pair overrides an earlier pair with the same key.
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
        // The remaining tasks run in this order; each finishes on this thread, and the idle below
        // runs what they posted.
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
        // The channel index travels as a string, as ChannelListOverview sends it, and the data
        // source is the save file name.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LiveView.class)
                .putExtra("QNNVRDataSource", nvr.getSaveFileName())
                .putExtra("QNNVRChannelInformation", Integer.toString(dsIndex));
        // setup() takes the activity through create, start and resume; the idle then runs what
        // those steps posted.
        ActivityController<LiveView> c = Robolectric.buildActivity(LiveView.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    /** Leaves the live view; its stream tasks end (and drop their snapshot receivers) before the next test. */
    static void close(ActivityController<LiveView> c, NvrStandIn standIn, QNNVRInformation nvr) {
        // c is null when restart closes before a view has been opened.
        if (c != null)
            c.pause();
        // The pause comes first, so the view's streams stop while the server is still up; settle
        // then waits for them to end before the activity is stopped and destroyed.
        standIn.stop();
        TestHost.settle();
        if (c != null)
            c.stop().destroy();
        DS.RemoveNVR(nvr);
    }

    /** A private field (the page shown, the bitmap a cell draws, the stand-in's PTZ state). */
    @SuppressWarnings("unchecked")
    static <T> T field(Object o, String name) {
        // Looks only at fields declared by the object's own class, not by a superclass. A missing
        // name fails the test as an AssertionError, and because the cast to T is unchecked, a
        // wrong T fails only where the caller uses the value.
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
        // Each page view is tagged with its page number, so the shown page is found by the tag
        // equal to currentPage. cell returns null while the pager has not built that page.
        View page = live.findViewById(R.id.pagerLiveView).findViewWithTag(page(live));
        return page == null ? null : (QVideoSurfaceView) page.findViewById(SLOTS[slot]).findViewById(R.id.IDIMAGE_CHANNEL);
    }

    static Bitmap shown(LiveView live, int slot) {
        QVideoSurfaceView v = cell(live, slot);
        // mBitmap is the last frame the cell drew, and null before the first one.
        return v == null ? null : (Bitmap) field(v, "mBitmap");
    }

    static void waitForWidth(LiveView live, int slot, int width) {
        // Only a picture of the expected width counts, so a frame left from an earlier stream of
        // another width does not pass. On failure, the message gives the size shown.
        boolean ok = TestHost.waitFor(() -> shown(live, slot) != null && shown(live, slot).getWidth() == width, 15000);
        assertTrue("no " + width + " wide picture in cell " + slot + ": " + (shown(live, slot) == null ? null : shown(live, slot).getWidth() + "x" + shown(live, slot).getHeight()), ok);
    }

    /** Opens the More menu and taps one of its items. */
    static void more(LiveView live, int item) {
        // The More menu opens a dialog whose items are views, so they are found in the latest
        // dialog.
        shadowOf(live).clickMenuItem(R.id.action_more);
        View button = ShadowDialog.getLatestDialog().findViewById(item);
        // Checked first, so a test fails here when the item is disabled instead of later for a
        // missing effect.
        assertTrue("More item disabled", button.isEnabled());
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Where snapshots go, emptied: the external storage outlives a test. */
    static File snapshotDir() {
        // Snapshots go to DCIM/Vmobile on public external storage.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Vmobile");
        File[] old = dir.listFiles();
        // listFiles gives null while the directory does not exist. Each file left over from an
        // earlier test is deleted, so the count starts at zero.
        for (int i = 0; old != null && i < old.length; i++)
            old[i].delete();
        return dir;
    }

    static String title(LiveView live) {
        // String.valueOf turns a null title into "null" instead of throwing.
        return String.valueOf(live.getSupportActionBar().getTitle());
    }

    /** Picks a view mode (0 = one channel .. 6 = nine) in the view mode dialog of the More menu. */
    static Dialog viewMode(LiveView live, int id) {
        more(live, R.id.action_viewmode);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // An id of 0 only opens the dialog and returns it, for settings inside it such as the
        // carousel switch.
        if (id != 0)
            dialog.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Before
    public void setUp() throws Exception {
        // Registers 100000 blocks each of total, free and available space for external storage
        // through Robolectric's StatFs shadow.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        // Front-Door gets record status 5 and event trigger 3, which the status icon test reads.
        standIn = standIn("channel.0.record_status", "5", "channel.0.event_trigger", "3");
        nvr = login(standIn, "live-test-nvr");
    }

    @After
    public void tearDown() {
        close(controller, standIn, nvr);
        // The app settings live in the shared data service, so values a test sets would carry over
        // into the next test.
        DS.getAppSettings().setEnableAudio(false);
        DS.getAppSettings().setSequencialTimeInterval(10000);
    }

    @Test
    public void openingAChannelShowsItsJpegStream() {
        controller = open(nvr, 0);
        live = controller.get();
        assertEquals("Front-Door", title(live));
        // Single view has one page per channel, four in all, Storage included.
        assertEquals(4, ((LiveViewPager) live.findViewById(R.id.pagerLiveView)).getAdapter().getCount());
        waitForWidth(live, 0, 640);
        assertEquals(480, shown(live, 0).getHeight());
    }

    @Test
    public void swipingToTheNextPageShowsTheNextChannelsH264Stream() {
        controller = open(nvr, 0);
        live = controller.get();
        waitForWidth(live, 0, 640);
        ((LiveViewPager) live.findViewById(R.id.pagerLiveView)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Garage", title(live));
        waitForWidth(live, 0, 960);
        assertEquals(541, shown(live, 0).getHeight());   // decoded H.264 pictures are one row higher
    }

    @Test
    public void viewModesLayOutThePagesAndStreamSeveralChannelsThroughQLive() {
        controller = open(nvr, 0);
        live = controller.get();
        LiveViewPager pager = live.findViewById(R.id.pagerLiveView);
        int[] ids = {R.id.ll_viewmode2, R.id.ll_viewmode3, R.id.ll_viewmode6, R.id.ll_viewmode8, R.id.ll_viewmode9,
                R.id.ll_singleview, R.id.ll_viewmode4};
        // Page counts for four channels: 2 or 3 cells need two pages, 6, 8 or 9 cells need one,
        // single view needs four, and 4 cells need one. The loop ends on 4 cells for the picture
        // checks.
        int[] pages = {2, 2, 1, 1, 1, 4, 1};
        for (int i = 0; i < ids.length; i++) {
            viewMode(live, ids[i]);
            assertEquals(pages[i], pager.getAdapter().getCount());
            // Multi-cell modes title the screen Live(page/pages); single view shows the channel's
            // name.
            assertEquals(ids[i] == R.id.ll_singleview ? "Front-Door" : "Live(1/" + pages[i] + ")", title(live));
        }
        // four cells: streams of the 4-cell priority (resolution 1) from qlive.cgi; Storage is not set up
        waitForWidth(live, 0, 320);
        // Garage shows its 352-wide JPEG here, not the 960-wide H.264 stream, and Backyard shows
        // its 640-wide picture.
        waitForWidth(live, 1, 352);
        waitForWidth(live, 2, 640);
        // The status container is hidden while several cells are shown.
        assertEquals(View.INVISIBLE, live.findViewById(R.id.IDRELATIVE_STATUS_CONTAINER).getVisibility());
    }

    @Test
    public void carouselTurnsThePageAtTheSetInterval() {
        // An interval of 2000 ms. The timer runs on the main looper, so idleFor moves it without
        // real waiting: at 1900 ms the title is still Front-Door, at 2000 ms Garage and at 4000 ms
        // Backyard.
        DS.getAppSettings().setSequencialTimeInterval(2000);
        controller = open(nvr, 0);
        live = controller.get();
        Dialog dialog = viewMode(live, 0);
        ((SwitchCompat) dialog.findViewById(R.id.switchCarousel)).setChecked(true);
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertEquals("Front-Door", title(live));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("Garage", title(live));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals("Backyard", title(live));
    }

    @Test
    public void pauseKeepsThePictureUntilResumed() throws Exception {
        controller = open(nvr, 0);
        live = controller.get();
        waitForWidth(live, 0, 640);
        more(live, R.id.action_pause);
        View play = live.findViewById(R.id.IDBTN_SCREEN_PLAY);
        assertEquals(View.VISIBLE, play.getVisibility());
        Bitmap still = shown(live, 0);
        Thread.sleep(1000);   // five frames come in meanwhile
        assertSame(still, shown(live, 0));
        play.performClick();
        // Tapping play hides the button again and lets new frames replace the still.
        assertEquals(View.GONE, play.getVisibility());
        assertTrue(TestHost.waitFor(() -> shown(live, 0) != still, 10000));
    }

    @Test
    public void videoKeepsComingAfterPauseAndResumeWithoutStop() {
        controller = open(nvr, 0);
        live = controller.get();
        waitForWidth(live, 0, 640);
        controller.pause();   // e.g. the share chooser opens over the live view and closes again
        TestHost.settle();    // the stopped streams have ended
        Bitmap still = shown(live, 0);
        // After resume, the cell only gets another bitmap if new streams start and deliver a
        // frame.
        controller.resume();
        assertTrue("the picture stays frozen", TestHost.waitFor(() -> shown(live, 0) != still, 10000));
    }

    @Test
    public void choosingAnotherStreamPlaysIt() {
        controller = open(nvr, 0);
        live = controller.get();
        waitForWidth(live, 0, 640);
        more(live, R.id.action_video_compression);
        ListView rows = ShadowDialog.getLatestDialog().findViewById(R.id.lv_Stream);
        assertEquals(3, rows.getAdapter().getCount());   // VGA, CIF, low bandwidth
        // Row 1 is the CIF stream, Front-Door's 320x240 JPEG, labelled with its codec in brackets.
        assertEquals("CIF[MJEPG]", rows.getAdapter().getItem(1));
        rows.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The played stream id is the index of the chosen row, and the cell then shows 320-wide
        // frames.
        assertEquals(1, nvr.getChannel(0).getPlayedSteamId());
        waitForWidth(live, 0, 320);
    }

    @Test
    public void fullScreenHidesTheBarsAndShowBarBringsThemBack() {
        controller = open(nvr, 0);
        live = controller.get();
        View footer = live.findViewById(R.id.IDLINEAR_FOOTER_CONTAINER), showBar = live.findViewById(R.id.IDBTN_SHOW_BAR);
        more(live, R.id.action_fullscreen);
        // Full screen hides both the action bar and the footer and shows the Show Bar button in
        // their place.
        assertTrue(!live.getSupportActionBar().isShowing() && footer.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, showBar.getVisibility());
        showBar.performClick();
        shadowOf(Looper.getMainLooper()).idle();   // the action bar slides back in
        assertTrue(live.getSupportActionBar().isShowing() && footer.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, showBar.getVisibility());
    }

    @Test
    public void doubleTapOnACellShowsThatChannelAlone() {
        controller = open(nvr, 0);
        live = controller.get();
        viewMode(live, R.id.ll_viewmode4);
        waitForWidth(live, 1, 352);
        QVideoSurfaceView garage = cell(live, 1);
        // Four events at point (20, 20) with event times t, t+60, t+120 and t+180 ms make down,
        // up, down, up: a double tap on Garage's cell.
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++)
            garage.onTouchEvent(MotionEvent.obtain(t, t + 60 * i, actions[i], 20, 20, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // View mode 0 is single view, on the tapped channel.
        assertEquals(0, live.getViewMode());
        assertEquals("Garage", title(live));
        // Garage's single page plays its H.264 stream again, 960 wide.
        waitForWidth(live, 0, 960);
    }

    @Test
    public void snapshotIsSavedToAFile() {
        // The external storage state is set to mounted before the snapshot is saved to DCIM.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        controller = open(nvr, 0);
        live = controller.get();
        waitForWidth(live, 0, 640);
        File dir = snapshotDir();
        more(live, R.id.action_snapshot);
        boolean one = TestHost.waitFor(() -> dir.list() != null && dir.list().length == 1, 10000);
        assertTrue("files: " + Arrays.toString(dir.list()), one);
        // The name holds the channel number counted from 1 in two digits, eight date digits and
        // six time digits, e.g. live-channel01-…jpg for Front-Door.
        assertTrue(dir.list()[0].matches("live-channel01-\\d{8}-\\d{6}\\.jpg"));
        assertEquals(640, BitmapFactory.decodeFile(dir.listFiles()[0].getPath()).getWidth());
        assertEquals(live.getString(R.string.Save_Bitmap_Succ), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void snapshotIsSharedThroughTheChooser() throws Exception {
        // FileProvider keeps the paths it resolved in a static map: drop those of an earlier test's files
        LiveViewTest.<java.util.Map<?, ?>>field(new android.support.v4.content.FileProvider(), "sCache").clear();
        controller = open(nvr, 0);
        live = controller.get();
        waitForWidth(live, 0, 640);
        more(live, R.id.action_share);
        // Sharing starts a chooser that wraps an ACTION_SEND carrying the picture as a content
        // Uri.
        Intent chooser = TestHost.nextStartedActivity(5000);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The first 41 characters are the content scheme, the app's provider authority and the
        // SHARE path.
        assertEquals("content://com.ZENDAVEL.NVR.VMobile/SHARE/", uri.toString().substring(0, 41));
        // Reading the Uri back through the content resolver shows that the provider serves the
        // 640-wide snapshot.
        try (InputStream in = live.getContentResolver().openInputStream(uri)) {
            assertEquals(640, BitmapFactory.decodeStream(in).getWidth());
        }
    }

    @Test
    public void statusIconsFollowTheNvrStatus() {
        controller = open(nvr, 0);
        live = controller.get();
        // record status 5 (schedule 4, alarm recording 1), event trigger 3 (motion 1, alarm 1 2),
        // PTZ capability 0x3F, a camera with audio
        int[] on = {R.id.IDIMAGE_STATUS_SCHEDULE, R.id.IDIMAGE_STATUS_ALARM_RECORDING, R.id.IDIMAGE_STATUS_MOTION,
                R.id.IDIMAGE_STATUS_ALARM_1, R.id.IDIMAGE_STATUS_PTZ, R.id.IDIMAGE_STATUS_INAUDIO};
        int[] off = {R.id.IDIMAGE_STATUS_MANUAL, R.id.IDIMAGE_STATUS_ALARM_2, R.id.IDIMAGE_STATUS_ALARM_3,
                R.id.IDIMAGE_STATUS_CONTINUOUS_PTZ};
        // The PTZ icon shows only after the capability reply, so the test waits for it before it
        // checks all the icons.
        assertTrue(TestHost.waitFor(() -> live.findViewById(R.id.IDIMAGE_STATUS_PTZ).getVisibility() == View.VISIBLE, 10000));
        for (int id : on)
            assertEquals(View.VISIBLE, live.findViewById(id).getVisibility());
        for (int id : off)
            assertEquals(View.GONE, live.findViewById(id).getVisibility());
    }

    // ---- PTZ: Front-Door has PTZ bits 0x3F and the presets Entrance, Parking, (not set), Gate

    /** Starts the stand-in again with changed data for channel 0 and logs in anew. */
    void restart(String... keyValues) throws Exception {
        // Closes without a controller, since no view is open yet, then logs in again under the
        // same file name.
        close(null, standIn, nvr);
        standIn = standIn(keyValues);
        nvr = login(standIn, "live-test-nvr");
    }

    /** Opens channel 0 and waits until the live view has asked for its PTZ capability. */
    void openPtz(int capability) {
        controller = open(nvr, 0);
        live = controller.get();
        // The capability comes from a request the live view makes after opening; the idle below
        // runs what the reply posted.
        assertTrue(TestHost.waitFor(() -> nvr.getChannel(0).getPTZCapbility() == capability, 10000));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The stand-in's PTZ state of channel 0: pan, tilt, zoom, focus, the running move and the preset. */
    String ptz() {
        Object p = LiveViewTest.<Object[]>field(standIn, "ptz")[0];
        synchronized (p) {
            // Pan, tilt and focus are printed whole, zoom with one decimal, then the running move
            // and the preset, e.g. "0 5 1.0 0 -1 " after an up.
            return String.format("%.0f %.0f %.1f %.0f %d %s", (Double) field(p, "pan"), (Double) field(p, "tilt"),
                    (Double) field(p, "zoom"), (Double) field(p, "focus"), (Integer) field(p, "moving"), field(p, "preset"));
        }
    }

    void waitForPtz(String state) {
        assertTrue(ptz() + " is not " + state, TestHost.waitFor(() -> ptz().equals(state), 10000));
    }

    static final int[] PTZ_BUTTONS = {R.id.IDBTN_PTZ_UP, R.id.IDBTN_PTZ_LEFT, R.id.IDBTN_ZOOM_IN, R.id.IDBTN_FOCUS_FAR,
            R.id.IDBTN_PTZ_DOWN, R.id.IDBTN_PTZ_RIGHT, R.id.IDBTN_ZOOM_OUT, R.id.IDBTN_FOCUS_NEAR};

    @Test
    public void ptzPanelShowsOnlyTheButtonsTheCapabilityAllows() throws Exception {
        restart("channel.0.ptz_capability", "0x6");   // tilt and zoom
        openPtz(6);
        more(live, R.id.action_PTZ);
        // In PTZ_BUTTONS order (up, left, zoom in, focus far, down, right, zoom out, focus near),
        // tilt and zoom allow only up, zoom in, down and zoom out; the rest are INVISIBLE.
        boolean[] shown = {true, false, true, false, true, false, true, false};
        for (int i = 0; i < PTZ_BUTTONS.length; i++)
            assertEquals("button " + i, shown[i] ? View.VISIBLE : View.INVISIBLE, live.findViewById(PTZ_BUTTONS[i]).getVisibility());
    }

    @Test
    public void eachPtzButtonSendsItsCommand() {
        openPtz(0x3F);
        more(live, R.id.action_PTZ);
        // up 0, left 2, zoom in 8, focus 10, down 1, right 3, zoom out 9, focus 11
        String[] states = {"0 5 1.0 0", "-5 5 1.0 0", "-5 5 1.5 0", "-5 5 1.5 1", "-5 0 1.5 1", "0 0 1.5 1", "0 0 1.0 1", "0 0 1.0 0"};
        // Each click changes the state left by the one before: up sets tilt 5, left pan -5, zoom
        // in 1.0 to 1.5, focus far 0 to 1, and the next four undo these in turn. -1 means no move
        // is running.
        for (int i = 0; i < PTZ_BUTTONS.length; i++) {
            live.findViewById(PTZ_BUTTONS[i]).performClick();
            waitForPtz(states[i] + " -1 ");
        }
    }

    @Test
    public void continuousPtzMovesFromPressToRelease() throws Exception {
        // 0x10F is the four lowest PTZ bits plus 0x100; with it the right button is expected to
        // move the camera for as long as it is pressed.
        restart("channel.0.ptz_capability", "0x10F");
        openPtz(0x10F);
        more(live, R.id.action_PTZ);
        View right = live.findViewById(R.id.IDBTN_PTZ_RIGHT);
        long t = SystemClock.uptimeMillis();
        right.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertTrue(TestHost.waitFor(() -> ptz().endsWith(" 3 "), 10000));   // command 23, arg 3
        // Half a second of real time lets the pan grow before the release.
        Thread.sleep(500);
        right.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 5, 5, 0));
        assertTrue(TestHost.waitFor(() -> ptz().endsWith(" -1 "), 10000));   // command 24
        assertTrue(ptz(), ptz().matches("[1-9]\\d* 0 .*"));   // moved right while pressed
    }

    @Test
    public void presetListShowsTheNvrsPresetsAndATapGoesThere() {
        openPtz(0x3F);
        // The presets arrive from the NVR after opening: four in the sample data, with the third
        // unnamed and listed as Preset 3.
        assertTrue(TestHost.waitFor(() -> nvr.getChannel(0).getPresetInfoArray().length == 4, 15000));
        more(live, R.id.action_preset);
        AlertDialog presets = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter rows = presets.getListView().getAdapter();
        assertEquals(Arrays.asList("Entrance", "Parking", "Preset 3", "Gate"),
                Arrays.asList(rows.getItem(0), rows.getItem(1), rows.getItem(2), rows.getItem(3)));
        presets.getListView().performItemClick(null, 3, 3);
        waitForPtz("-69 21 1.0 0 -1 Gate");   // command 12, arg 3
    }

    @Test
    public void noPtzPermissionOrCapabilityShowsNoPtzControls() throws Exception {
        // ptz 0 takes Front-Door's PTZ permission away; Garage keeps its permission but has no PTZ
        // bits.
        restart("channel.0.ptz", "0");
        controller = open(nvr, 0);
        live = controller.get();
        for (int page = 0; page < 2; page++) {   // Front-Door: no permission; Garage: no PTZ bits
            ((LiveViewPager) live.findViewById(R.id.pagerLiveView)).setCurrentItem(page);
            TestHost.waitFor(() -> false, 500);   // the capability reply, where one is asked
            shadowOf(Looper.getMainLooper()).idle();
            // The menu is opened anew on each page, because the enabled state of its items is read
            // per channel.
            shadowOf(live).clickMenuItem(R.id.action_more);
            Dialog menu = ShadowDialog.getLatestDialog();
            assertFalse(menu.findViewById(R.id.action_PTZ).isEnabled());
            assertFalse(menu.findViewById(R.id.action_preset).isEnabled());
            menu.dismiss();
            assertEquals(View.GONE, live.findViewById(R.id.IDIMAGE_STATUS_PTZ).getVisibility());
            for (int id : PTZ_BUTTONS)
                assertEquals(View.INVISIBLE, live.findViewById(id).getVisibility());
        }
    }

    @Test
    public void audioOnPlaysTheChannelsSound() {
        DS.getAppSettings().setEnableAudio(true);
        List<byte[]> played = Collections.synchronizedList(new ArrayList<byte[]>());
        // Robolectric's AudioTrack shadow passes every write to this listener. The list is
        // synchronized because the listener may be called off the test thread while the test reads
        // its size.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data));
        controller = open(nvr, 0);
        live = controller.get();
        waitForWidth(live, 0, 640);
        // At least two buffers show that sound keeps coming after the first write.
        assertTrue("no sound played", TestHost.waitFor(() -> played.size() >= 2, 10000));
    }
}
