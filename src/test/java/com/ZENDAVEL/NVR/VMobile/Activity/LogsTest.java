/*
 * Robolectric tests that start an NvrStandIn server from in-code properties and register a
 * matching QNNVRInformation with the shared QNNVRDataService. They then drive the Logs screen, the
 * log-count badge on footers, the log and notification parsers and the application's alert. setUp
 * gives the server four log entries and the client three channels, with Garage lacking playback
 * permission. tearDown removes the NVR, stops log queries, sets the alert back to silent and
 * destroys every opened Logs screen and the bound service. The data service is a process-wide
 * singleton, so its profile, listener, log count and alert type must be restored after each test,
 * as tearDown and the finally blocks do.
 */
package com.ZENDAVEL.NVR.VMobile.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.SAXParserFactory;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.Settings.System;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import com.ZENDAVEL.NVR.VMobile.R;
import com.ZENDAVEL.NVR.VMobile.TestHost;
import com.ZENDAVEL.NVR.VMobile.Application.MobileNVRApplication;
import com.ZENDAVEL.NVR.VMobile.DataService.GetNVRNotificationTask;
import com.ZENDAVEL.NVR.VMobile.DataService.NVREventLogParserHandler;
import com.ZENDAVEL.NVR.VMobile.DataService.QNNVRChannelInformation;
import com.ZENDAVEL.NVR.VMobile.DataService.QNNVRDataService;
import com.ZENDAVEL.NVR.VMobile.DataService.QNNVRInformation;
import com.ZENDAVEL.NVR.VMobile.DataService.QNNVRProfile;
import com.ZENDAVEL.NVR.VMobile.DataService.QNVMobileAppSettings.AlertType;
import com.ZENDAVEL.VMobile.Data.NVREventLogInfo;
import com.ZENDAVEL.VMobile.Service.NVRService;

import nvrstandin.NvrStandIn;

/** Event logs of the stand-in NVR, opening a log, the log count badge and the alert. */
@RunWith(RobolectricTestRunner.class)
public class LogsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final QNNVRDataService ds = QNNVRDataService.sharedInstance();
    private NvrStandIn standIn;
    private QNNVRInformation nvr;
    /**
     * Every Logs controller created by openLogs is kept here so tearDown can destroy the ones a
     * test did not close itself.
     */
    private final List<ActivityController<Logs>> screens = new ArrayList<ActivityController<Logs>>();
    /**
     * Bound only by theAlertFollowsTheAlertSoundSetting and null in the other tests, hence the
     * null check in tearDown.
     */
    private ServiceController<NVRService> service;

    @Before
    public void setUp() throws Exception {
        // Gives the shadowed StatFs figures for the external storage directory, so StatFs queries
        // on it return these values instead of nothing.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        Properties p = new Properties();
        // Flat key/value pairs that the loop below copies two at a time, so the array length must
        // stay even or kv[i + 1] runs past the end. The first field of each log value is an offset
        // in minutes: -90 falls outside the default 30-minute window, which is why only three rows
        // show at first.
        String[] kv = {"nvr.name", "Standin-NVR", "nvr.model", "SNVR", "nvr.firmware", "5.1.0",
                "account.user", "admin", "account.password", "admin",
                "channel.0.name", "Door", "channel.1.name", "Garage", "channel.1.playback", "0", "channel.2.name", "Yard",
                "log.1", "-25, alarm, 1, 2, Alarm in garage", "log.2", "-15, connection, 0, 1, Camera lost",
                "log.3", "-5, motion, 2, 4, Motion in yard", "log.4", "-90, motion, 0, 4, Old motion"};
        for (int i = 0; i < kv.length; i += 2) p.setProperty(kv[i], kv[i + 1]);
        // Each of the three channels gets one stream. channel.1.playback set to 0 matches the
        // client-side permission given to Garage below.
        for (int c = 0; c < 3; c++) p.setProperty("channel." + c + ".stream.0", "0, jpeg, 320x240");
        // Port 0 lets the server take any free port, which is read back with getPort when the NVR
        // is built.
        standIn = NvrStandIn.start(p, 0);

        ds.setContext(app);
        // Stopping queries first keeps a query left running on the shared service from feeding
        // this test's list.
        ds.stopQueryLogs();
        nvr = new QNNVRInformation();
        // The save file name is the key that openLogs passes as the QNNVRDataSource extra.
        nvr.setSaveFileName("logs-test-nvr");
        nvr.setNVRName("Standin-NVR");
        nvr.setNVRVersionCode("5.1.0");
        nvr.setNVRIPAddress("127.0.0.1");
        nvr.setNVROriPort(standIn.getPort());
        nvr.setUserName("admin");
        nvr.setPassword("admin");
        String[] names = {"Door", "Garage", "Yard"};
        for (int c = 0; c < 3; c++) {
            QNNVRChannelInformation ch = new QNNVRChannelInformation(c, names[c], nvr);
            // Only index 1 (Garage) lacks playback, which the tap tests rely on for the
            // no-permission dialog.
            ch.setChannelPlaybackPermission(c != 1);
            nvr.addChannel(ch);
        }
        ds.AddNVR(nvr);
    }

    @After
    public void tearDown() {
        ds.RemoveNVR(nvr);
        ds.stopQueryLogs();
        // The alert type is a shared app setting, so resetting it to silent keeps a later test
        // from vibrating or ringing.
        ds.getAppSettings().setAlertType(AlertType.silent);
        standIn.stop();
        for (ActivityController<Logs> screen : screens)
            screen.destroy();   // its receiver of log updates would outlive the test
        if (service != null)
            service.destroy();
        TestHost.settle();
    }

    /**
     * Starts Logs with the QNNVRDataSource extra naming either an NVR's or a profile's save file
     * name, runs it through setup, records the controller for tearDown and returns the activity.
     */
    private Logs openLogs(String dataSource) {
        Intent intent = new Intent(app, Logs.class).putExtra("QNNVRDataSource", dataSource);
        screens.add(Robolectric.buildActivity(Logs.class, intent).setup());
        return screens.get(screens.size() - 1).get();
    }

    /**
     * Polls for up to 10 s until the list is visible and its adapter holds exactly rows entries;
     * otherwise the test fails with the expected count in the message.
     */
    private static void waitForRows(final ListView list, final int rows) {
        assertTrue("list never showed " + rows + " logs", TestHost.waitFor(() ->
                list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == rows, 10000));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Opens Logs on the NVR, checks the default window and one row's fields, widens the window
     * through the search dialog and checks that refresh keeps it, then checks which screen the
     * service's listener holds as screens close.
     */
    @Test
    public void logsListTheDefaultWindowAndTheSearchWindowChangesIt() {
        Logs logs = openLogs(nvr.getSaveFileName());
        ListView list = (ListView) logs.findViewById(R.id.IDLIST_INFO);
        waitForRows(list, 3);   // 30 minutes: not the log of 90 minutes ago
        // Passing a null convertView inflates a fresh row. Position 2 holds the -5 minute entry,
        // so the rows run oldest first: Garage (-25), Camera lost (-15), Motion in yard (-5).
        View row = list.getAdapter().getView(2, null, list);
        assertEquals("Standin-NVR", text(row, R.id.IDTEXT_SERVER_NAME));
        assertEquals("Motion in yard", text(row, R.id.IDTEXT_LOG_INFO));
        assertEquals("Information", text(row, R.id.IDTEXT_LOG_TYPE));
        // Only the pattern is checked, since the server's times are relative to the moment the
        // test runs.
        assertTrue(text(row, R.id.IDTEXT_LOG_TIME).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

        logs.onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The search dialog offers six windows. Picking position 2 (2 hours) brings in the
        // 90-minute-old entry, giving 4 rows.
        assertEquals(6, dialog.getListView().getAdapter().getCount());
        dialog.getListView().performItemClick(null, 2, 2);   // 2 hours
        waitForRows(list, 4);

        // Refresh must keep the chosen 2-hour window; falling back to the default would leave 3
        // rows.
        logs.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
        waitForRows(list, 4);

        Logs next = openLogs(nvr.getSaveFileName());   // a screen opened next registers before this one is destroyed
        screens.remove(0).destroy();
        // Destroying the older screen must not clear the listener that the newer screen registered
        // afterwards.
        assertSame(next, ds.mLogCounterListener);
        screens.remove(0).destroy();
        assertNull(ds.mLogCounterListener);   // the service holds no closed screen
    }

    @Test
    public void openingALogFollowsItsLevelAndThePlaybackPermission() throws Exception {
        Logs logs = openLogs(nvr.getSaveFileName());
        ListView list = (ListView) logs.findViewById(R.id.IDLIST_INFO);
        waitForRows(list, 3);

        list.performItemClick(null, 0, 0);   // Garage: no playback permission
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message of a support AlertDialog is read from the view with android.R.id.message.
        assertEquals(app.getString(R.string.NoPermissionToPlayback),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.dismiss();

        list.performItemClick(null, 1, 1);   // level 1: the message only
        assertEquals("Camera lost", ShadowToast.getTextOfLatestToast());
        // A level-1 entry only shows its message as a toast and starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());

        list.performItemClick(null, 2, 2);   // Yard, level 4: playback around the event
        Intent playback = shadowOf(app).getNextStartedActivity();
        assertEquals(Playback.class.getName(), playback.getComponent().getClassName());
        assertEquals(2, playback.getIntExtra("PlaybackChannelIndex", -1));
        NVREventLogInfo log = ds.getArrayLogEvents()[2];
        // The expected window is computed in seconds from the entry's own date string, parsed with
        // the pattern the row shows. An event at second t gives a start of t - 30 and an end of t
        // + 30.
        long t = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(log.getDateTime()).getTime() / 1000;
        assertEquals(t - 30, playback.getLongExtra("PlaybackStartTime", 0));
        assertEquals(t + 30, playback.getLongExtra("PlaybackEndTime", 0));
    }

    @Test
    public void aProfileOpensTheLogsOwnChannelAndIgnoresUnknownCameras() {
        QNNVRProfile profile = new QNNVRProfile("Mixed");
        // Had the Door entry's channel index 0 been read as position 0 of the profile, it would
        // land on Garage and show the no-permission dialog instead of the toast.
        profile.addChannel(nvr.getChannel(1));   // Garage (no playback) first, Door second
        profile.addChannel(nvr.getChannel(0));
        ds.setCurrentProfile(profile);
        try {
            Logs logs = openLogs(profile.getSaveFileName());
            ListView list = (ListView) logs.findViewById(R.id.IDLIST_INFO);
            waitForRows(list, 2);   // Yard's log is filtered out
            list.performItemClick(null, 1, 1);   // Door's level-1 log: checked on Door, not on row 0 of the profile
            assertEquals("Camera lost", ShadowToast.getTextOfLatestToast());

            // Row 1 is the Door entry. Setting its level to 4 on the shared object reroutes the
            // same tap to playback.
            NVREventLogInfo door = ds.getArrayLogEvents()[1];
            door.setLevel("4");
            list.performItemClick(null, 1, 1);
            // The intent carries Door's position in the profile (1), not its NVR index 0.
            assertEquals(1, shadowOf(app).getNextStartedActivity().getIntExtra("PlaybackChannelIndex", -1));

            // camera 0 (index -1) or a camera the NVR lacks: the tap does nothing
            for (int camera : new int[] {-1, 7}) {
                door.setChannelIndex(camera);
                // Resetting dialogs makes getLatestDialog report only what this tap shows.
                ShadowDialog.reset();
                list.performItemClick(null, 1, 1);
                assertNull(shadowOf(app).getNextStartedActivity());
                assertNull(ShadowDialog.getLatestDialog());
            }
        } finally {
            // The current profile lives on the shared service, so it is cleared even when an
            // assertion fails.
            ds.setCurrentProfile(null);
        }
    }

    /**
     * Starts the periodic log query and then feeds answers straight to notifyFinsishQueryLogs to
     * trace the count. Each change must reach an open footer badge and, above zero, ring the
     * vibrate alert. A screen created later must show the current count, and opening Logs must
     * reset it.
     */
    @Test
    public void newLogsCountOnTheFooterBadgeRingTheAlertAndOpeningLogsClearsThem() {
        ds.starQueryNotifyAndLogs(nvr, 1800, false);
        // Waits for the first answer to be stored before reading the count.
        assertTrue(TestHost.waitFor(() -> ds.getArrayLogEvents() != null, 10000));
        assertEquals(0, ds.getLogCount());   // the first answer only sets the base: 3 logs, last seq 4
        // Vibrate is chosen before the first increase, so the update below triggers a vibration
        // that can be checked.
        ds.getAppSettings().setAlertType(AlertType.vibrate);
        PlaybackSettings screen = Robolectric.buildActivity(PlaybackSettings.class, new Intent(app, PlaybackSettings.class)
                .putExtra("QNNVRDataSource", nvr.getSaveFileName())).setup().get();
        TextView badge = (TextView) screen.findViewById(R.id.IDTEXT_LOGS_COUNT);
        // At count 0 the badge is hidden rather than showing 0.
        assertEquals(View.INVISIBLE, badge.getVisibility());

        ds.notifyFinsishQueryLogs(nvr, 5, "6", null);   // 2 more logs: the open screen's badge and the alert
        assertEquals(2, ds.getLogCount());
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("2", badge.getText().toString());
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        // Running totals: 0 at base, 2 after the first update, unchanged by this repeat and by the
        // empty sequence below.
        ds.notifyFinsishQueryLogs(nvr, 5, "6", null);   // nothing new
        ds.notifyFinsishQueryLogs(nvr, 5, "", null);    // no max_seq_num: ignored
        ds.notifyFinsishQueryLogs(nvr, 4, "9", null);   // 3 new, 4 old left the window: the smaller, 1
        // 2 + 1 = 3 after the (4, "9") answer; the (6, "9") answer below adds 2, giving 5.
        assertEquals(3, ds.getLogCount());
        ds.notifyFinsishQueryLogs(nvr, 6, "9", null);   // same seq, count grew by 2
        assertEquals(5, ds.getLogCount());

        Settings.enableFooterBtn = true;
        Settings settings = Robolectric.buildActivity(Settings.class,
                new Intent(app, Settings.class).putExtra("QNNVRDataSource", nvr.getSaveFileName())).setup().get();
        // Settings is created after all the updates, so its badge must read the service's current
        // count of 5 when it is built.
        badge = (TextView) settings.findViewById(R.id.IDTEXT_LOGS_COUNT);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("5", badge.getText().toString());

        // Clearing queued starts makes the next read return the activity started by the footer
        // click.
        shadowOf(app).clearNextStartedActivities();
        screen.findViewById(R.id.IDBTN_LOGS).performClick();   // the footer of PlaybackSettings opens Logs
        // Only create and start are run, which already zero the count. The controller is still
        // added to screens so tearDown destroys it.
        screens.add(Robolectric.buildActivity(Logs.class, shadowOf(app).getNextStartedActivity()).create().start());
        assertEquals(0, ds.getLogCount());
    }

    @Test
    public void logParsingKeepsOneEntryPerSeqAndFiltersCameras() throws Exception {
        // Four info elements with seq 10, 11, an empty seq, and 10 again, built by info below.
        String xml = "<?xml version=\"1.0\"?><log><num>4</num><max_seq_num>12</max_seq_num>"
                + info(1, "10") + info(3, "11") + info(1, "") + info(2, "10") + "</log>";
        NVREventLogParserHandler all = parse(xml, null);
        // getLogNum reports the <num> element (4), not the number of entries kept.
        assertEquals(4, all.getLogNum());
        assertEquals("12", all.getMaxSeg());
        NVREventLogInfo[] logs = all.arrayEventLogs();
        assertEquals(2, logs.length);   // no seq dropped, seq 10 replaced by the later one
        // Cameras in the XML are numbered from 1 and become indexes from 0: camera 3 becomes index
        // 2. logs[1] is the later seq-10 entry (camera 2, index 1), which replaced camera 1's.
        assertEquals(2, logs[0].getChannelIndex());   // camera 3 -> index 2
        assertEquals(1, logs[1].getChannelIndex());
        // With the filter {0, 1}, the index-2 entry is dropped, leaving only index 1.
        NVREventLogInfo[] filtered = parse(xml, new int[] {0, 1}).arrayEventLogs();
        assertEquals(1, filtered.length);
        assertEquals(1, filtered[0].getChannelIndex());
    }

    /** A reply without max_seq_num, from a server that gives only that: its logs are still listed. */
    @Test
    public void aReplyWithoutMaxSeqNumStillListsItsLogs() throws Exception {
        // Binding to port 0 on loopback lets the OS pick a free port, which is read back through
        // getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path gets the same reply: one entry with seq 3 and no max_seq_num element.
        server.createContext("/", ex -> {
            byte[] b = ("<?xml version=\"1.0\"?><log><num>1</num>" + info(1, "3") + "</log>").getBytes("UTF-8");
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
        try {
            // Repointing the NVR's port sends the Logs query to this server instead of NvrStandIn.
            nvr.setNVROriPort(server.getAddress().getPort());
            waitForRows((ListView) openLogs(nvr.getSaveFileName()).findViewById(R.id.IDLIST_INFO), 1);
        } finally {
            server.stop(0);
        }
    }

    /**
     * Builds one info element with fixed fields. camera is the 1-based XML number, and seq may be
     * empty to give an entry without a sequence number.
     */
    private static String info(int camera, String seq) {
        return "<info><event_ID>e</event_ID><type>motion</type><camera>" + camera + "</camera><level>4</level>"
                + "<date_time>2024-01-31 13:05:09</date_time><msg>m</msg><seq_num>" + seq + "</seq_num></info>";
    }

    /**
     * The filter array goes to the handler's constructor; with null, entries from every camera are
     * kept, as the first parse shows.
     */
    private static NVREventLogParserHandler parse(String xml, int[] filter) throws Exception {
        NVREventLogParserHandler handler = new NVREventLogParserHandler(filter);
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.newSAXParser().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")), handler);
        return handler;
    }

    /**
     * Calls the private parseClientNotification through reflection with raw chunks, checking its
     * return value and the message passed to the listener.
     */
    @Test
    public void notifyParsingReadsTheReturnCodeAndStopsOnAChunkWithoutOne() throws Exception {
        // A one-element array lets the anonymous listener hand the message back to the test.
        final String[] got = new String[1];
        GetNVRNotificationTask task = new GetNVRNotificationTask(nvr, new GetNVRNotificationTask.NVRNotifyInterface() {
            public void NotifyNVRMessage(QNNVRInformation n, String msg) { got[0] = msg; }
            public void NotifyDisconnect(QNNVRInformation n) { }
        });
        Method parse = GetNVRNotificationTask.class.getDeclaredMethod("parseClientNotification", byte[].class);
        parse.setAccessible(true);
        // A chunk that starts with a 200 return code returns true, and the line after it ("2")
        // goes to NotifyNVRMessage.
        assertTrue((Boolean) parse.invoke(task, "200 OK\r\n2\n".getBytes()));
        assertEquals("2", got[0]);
        // A chunk without a return code returns false.
        assertFalse((Boolean) parse.invoke(task, "keepalive!".getBytes()));
    }

    /**
     * Runs the application's alert for each alert type: silent shows nothing, vibrate shows a
     * toast and vibrates until stopped, ringtone plays the default notification sound in a loop.
     */
    @Test
    public void theAlertFollowsTheAlertSoundSetting() {
        // Kept in the field so tearDown destroys the binding even if an assertion fails.
        service = TestHost.bindNVRService();
        MobileNVRApplication application = (MobileNVRApplication) app;
        application.init(app);
        TestHost.waitFor(() -> false, 300);   // the alert thread starts its looper
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        final MediaPlayer[] player = new MediaPlayer[1];
        // Captures the MediaPlayer the application creates, so its state can be checked.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = mp);
        // Registers the default notification URI with a 2000 ms duration and no preparation delay,
        // so the shadow player can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, System.DEFAULT_NOTIFICATION_URI),
                new ShadowMediaPlayer.MediaInfo(2000, 0));

        ds.getAppSettings().setAlertType(AlertType.silent);
        application.doAlertSoundNotify(true);
        assertNull(ShadowToast.getLatestToast());

        ds.getAppSettings().setAlertType(AlertType.vibrate);
        application.doAlertSoundNotify(true);
        assertEquals(app.getString(R.string.Alert_Sound_Trigger), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(vibrator).isVibrating());
        application.doAlertSoundNotify(false);
        // Stopping happens off the test thread, so the test waits up to 2 s for vibration to end.
        assertTrue(TestHost.waitFor(() -> !shadowOf(vibrator).isVibrating(), 2000));

        application.enableAlertSoundNotify(true);   // as the thread does 5 s after an alert
        ds.getAppSettings().setAlertType(AlertType.ringtone);
        application.doAlertSoundNotify(true);
        assertNotNull(player[0]);
        assertTrue(player[0].isPlaying());
        assertTrue(player[0].isLooping());
        // deinit is called here rather than in tearDown, so it is skipped if an assertion above
        // fails.
        application.deinit(app);
    }
}
