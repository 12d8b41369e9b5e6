/*
 * Robolectric tests that drive PlaybackSettings (the search form) and Playback (the player)
 * against an NvrStandIn HTTP server loaded from the sample properties file, checking both what the
 * screens show and which cgi-bin requests reached the server. setUp starts the server and
 * registers one NVR record with four channels in the shared data service, and tearDown undoes this
 * in reverse. Requests are captured by swapping System.err for a line splitter that keeps the
 * server's "GET /cgi-bin/" log lines in requests, which count, sent and command then poll. All
 * times are epoch seconds, measured against t0.
 */
package com.ZENDAVEL.NVR.VMobile.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.Spinner;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import com.ZENDAVEL.NVR.VMobile.R;
import com.ZENDAVEL.NVR.VMobile.TestHost;
import com.ZENDAVEL.NVR.VMobile.DataService.GetPlaybackSessionTask;
import com.ZENDAVEL.NVR.VMobile.DataService.QNNVRChannelInformation;
import com.ZENDAVEL.NVR.VMobile.DataService.QNNVRDataService;
import com.ZENDAVEL.NVR.VMobile.DataService.QNNVRInformation;

import nvrstandin.NvrStandIn;

/** PlaybackSettings and Playback against the stand-in NVR's recordings (sample data file). */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Seconds per minute, so an offset such as 240 * MIN is 240 minutes in the seconds the intents
     * and the seek bar use.
     */
    private static final long MIN = 60;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A process-wide singleton, so its state outlives each test; that is why setUp adds the NVR
     * and tearDown removes it.
     */
    private final QNNVRDataService ds = QNNVRDataService.sharedInstance();
    /** The cgi-bin requests the stand-in got, in order ("qplay.cgi?cmd=..."). */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /**
     * The original System.err once the capture is installed; null until the first standIn call,
     * which is how a restarted server in the same test avoids wrapping the capture a second time.
     */
    private PrintStream err;
    private NvrStandIn standIn;
    private long t0;   // seconds: the sample recordings' times count from here
    private QNNVRInformation nvr;
    private ActivityController<Playback> controller;
    private Playback playback;

    @Before
    public void setUp() throws Exception {
        // The server's port is read back with getPort for the NVR record and reused when a test
        // restarts the server.
        standIn = standIn(0);
        // Truncates to the minute in seconds, e.g. 1700000123456 ms / 60000 = 28333335, times 60 =
        // 1700000100 s.
        t0 = System.currentTimeMillis() / 60000 * 60;   // the stand-in counts from the whole minute
        nvr = new QNNVRInformation();   // as a login to the sample NVR leaves it
        nvr.setSaveFileName("playback-test-nvr");
        nvr.setNVRName("Standin-NVR");
        nvr.setNVRVersionCode("5.1.0");
        nvr.setNVRIPAddress("127.0.0.1");
        // Points every app request for this NVR at the server just started.
        nvr.setNVROriPort(standIn.getPort());
        nvr.setUserName("admin");
        nvr.setPassword("admin");
        String[] names = {"Front-Door", "Garage", "Backyard", "Storage"};
        for (int c = 0; c < names.length; c++) {
            QNNVRChannelInformation ch = new QNNVRChannelInformation(c, names[c], nvr);
            ch.setChannelMonitorPermission(true);
            // Only index 2 is refused playback, which aChannelWithoutPlaybackPermissionIsRefused
            // relies on.
            ch.setChannelPlaybackPermission(c != 2);   // Backyard: playback=0
            nvr.addChannel(ch);
        }
        // The context is set before the NVR is added; the intents below name this NVR by its save
        // file name in the QNNVRDataSource extra.
        ds.setContext(app);
        ds.AddNVR(nvr);
    }

    @After
    public void tearDown() {
        // Backing out sends the session's close request, so it must come before standIn.stop() or
        // the close would fail against a stopped server.
        if (playback != null && !playback.isFinishing())
            playback.onBackPressed();
        standIn.stop();
        // Lifecycle calls are needed only when open() or the refused-session test built the
        // activity through the controller.
        if (controller != null)
            controller.pause().stop().destroy();   // its snapshot receivers would outlive the test
        // Keeps this test's record out of the shared service for the next test, whose setUp adds a
        // fresh one.
        ds.RemoveNVR(nvr);
        TestHost.settle();
        // Restores the real stream; JUnit makes a new instance per test, so err starts null again
        // and the next setUp reinstalls the capture.
        System.setErr(err);
    }

    /** The sample NVR on the given port; its requests are collected from its log. */
    private NvrStandIn standIn(int port) throws Exception {
        Properties p = new Properties();
        // Read as UTF-8 explicitly, since Properties.load(InputStream) would assume ISO-8859-1.
        InputStreamReader in = new InputStreamReader(new FileInputStream("stubs/nvrstandin/sample-nvr.properties"),
                StandardCharsets.UTF_8);
        p.load(in);
        in.close();
        NvrStandIn s = NvrStandIn.start(p, port);
        // Reflection turns on the server's verbose log, which is the only source the capture reads
        // requests from.
        Field verbose = NvrStandIn.class.getDeclaredField("verbose");
        verbose.setAccessible(true);
        verbose.set(s, true);
        // If the capture were installed again, err would become the capture itself and its println
        // would feed back into write without end.
        if (err == null) {
            err = System.err;
            System.setErr(new PrintStream(new OutputStream() {
                private final ByteArrayOutputStream line = new ByteArrayOutputStream();

                // Synchronized because server threads and the test thread can write at once; bytes
                // gather until a newline, so a last line without one stays buffered.
                public synchronized void write(int b) {
                    if (b != '\n') {
                        line.write(b);
                        return;
                    }
                    // Decoded with the platform default charset.
                    String s = line.toString();
                    line.reset();
                    // Dropping the 13 characters of "GET /cgi-bin/" leaves e.g.
                    // "qplay.cgi?cmd=open&...", the form every regex below expects; all other
                    // lines go on to the real stream.
                    if (s.startsWith("GET /cgi-bin/"))
                        requests.add(s.substring(13));
                    else
                        err.println(s);
                }
            }, true));
        }
        return s;
    }

    /**
     * String.matches must match the whole request, hence the trailing ".*" in most patterns; the
     * lock is needed because iterating a synchronized list is not itself synchronized while server
     * threads add to it.
     */
    private int count(String regex) {
        synchronized (requests) {
            int n = 0;
            for (String r : requests)
                if (r.matches(regex))
                    n++;
            return n;
        }
    }

    private boolean sent(final String regex) {
        // True once any matching request has arrived, including ones from before the call, so
        // repeated commands use command() with a count baseline instead.
        return TestHost.waitFor(() -> count(regex) > 0, 15000);
    }

    /** PlaybackSettings with the extras its caller sets: the channel list's last 24 hours unless given. */
    private PlaybackSettings openSettings(Intent extras) {
        // Defaults to the 24 hours ending at t0; putExtras overwrites these keys when the caller
        // supplies them.
        Intent intent = new Intent(app, PlaybackSettings.class).putExtra("QNNVRDataSource", nvr.getSaveFileName())
                .putExtra("PlaybackStartTime", t0 - 86400).putExtra("PlaybackEndTime", t0);
        if (extras != null)
            intent.putExtras(extras);
        // setup() carries the activity through create, start, resume and visible before it is
        // returned.
        return Robolectric.buildActivity(PlaybackSettings.class, intent).setup().get();
    }

    /** Play on PlaybackSettings: the Playback intent it starts, or null when it shows a dialog. */
    private Intent search(PlaybackSettings settings) {
        // Clears any earlier dialog so a previous search's answer is not mistaken for this one.
        ShadowDialog.reset();
        settings.findViewById(R.id.IDBTN_PLAY).performClick();
        final Intent[] started = new Intent[1];
        // ProgressDialog is itself an AlertDialog, so the search's progress dialog is excluded or
        // it would end the wait at once; the assignment inside the lambda keeps the intent that
        // getNextStartedActivity hands out only once. Null comes back on a dialog or after 8 s.
        TestHost.waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null
                || ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog), 8000);
        return started[0];
    }

    private static String message() {
        Dialog d = ShadowDialog.getLatestDialog();
        // The standard message view of the most recent dialog; callers make sure it is the search
        // or session answer.
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /** Playback opened from the intent its caller sends, showing frames. */
    private Playback open(Intent intent) {
        controller = Robolectric.buildActivity(Playback.class, intent).setup();
        playback = controller.get();
        // shown() stays 0 until the time label parses, so a positive value means frames with a
        // time have arrived.
        assertTrue("no frames", TestHost.waitFor(() -> shown() > 0, 10000));
        return playback;
    }

    /** Front-Door over the last 24 hours, from PlaybackSettings. */
    private Playback play() {
        return open(search(openSettings(null)));
    }

    /** The time shown under the picture, in seconds (0 while none). */
    private long shown() {
        try {
            String s = ((TextView) playback.findViewById(R.id.IDTEXT_PLAYBACK_TIME)).getText().toString();
            // Parsed in the default time zone, the same one stamp uses; an empty or unparsable
            // label lands in the catch and gives 0.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(s).getTime() / 1000;
        } catch (Exception e) {
            return 0;
        }
    }

    private void assertShows(final long seconds) {
        // Allows 8 s either side because playback keeps running while polling, e.g. t0 - 240 * MIN
        // passes for t0 - 14408 to t0 - 14392.
        assertTrue("shown " + stamp(shown()) + ", not " + stamp(seconds),
                TestHost.waitFor(() -> Math.abs(shown() - seconds) <= 8, 15000));
    }

    private void click(int id) {
        playback.findViewById(id).performClick();
        // Runs the main-looper tasks the click posted so the views reflect it before the next
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int image(int id) {
        // The resource id the button's current drawable came from, compared against the play,
        // pause and quality drawables.
        return shadowOf(((ImageButton) playback.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String stamp(long seconds) {
        // Fourteen digits in local time, the form the requests carry start_time, end_time and
        // seek_time in.
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(seconds * 1000));
    }

    // ------------------------------------------------------------------ PlaybackSettings

    @Test
    public void liveViewsChannelIsPreselectedAndAnotherCanBeChosen() {
        // Index 1 is Garage; this extra is zero-based, unlike the deep link's ch parameter.
        PlaybackSettings settings = openSettings(new Intent().putExtra("PlaybackChannelIndex", 1));
        Spinner server = (Spinner) settings.findViewById(R.id.IDSPINNER_SERVER);
        Spinner channel = (Spinner) settings.findViewById(R.id.IDSPINNER_CHANNEL);
        assertEquals("Standin-NVR", server.getSelectedItem());
        assertEquals(4, channel.getCount());
        assertEquals("Garage", channel.getSelectedItem());
        channel.setSelection(0);
        // Lets the spinner's selection listener run before the search reads the channel.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = search(settings);
        assertEquals(Playback.class.getName(), intent.getComponent().getClassName());
        assertEquals(0, intent.getIntExtra("PlaybackChannelIndex", -1));
        assertEquals(t0 - 86400, intent.getLongExtra("PlaybackStartTime", 0));
        assertEquals(t0, intent.getLongExtra("PlaybackEndTime", 0));
        assertEquals(nvr.getSaveFileName(), intent.getStringExtra("QNNVRDataSource"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)   // texts laid out at their real width
    public void chosenNvrChannelAndTimesShowAtTheirWidth() {
        PlaybackSettings settings = openSettings(null);
        View start = settings.findViewById(R.id.IDTEXT_START_TIME);
        // Widths are zero until layout has happened, so it waits up to 2 s for it first.
        TestHost.waitFor(() -> start.isLaidOut(), 2000);
        for (int id : new int[] { R.id.IDSPINNER_SERVER, R.id.IDSPINNER_CHANNEL, R.id.IDTEXT_START_TIME, R.id.IDTEXT_END_TIME })
            assertTrue(settings.getResources().getResourceEntryName(id), settings.findViewById(id).getWidth() >= 100);
    }

    @Test
    public void theDeepLinksOneBasedChannelIsSearchedAtOnce() {
        long time = t0 - 100 * MIN;   // Garage records from -180 to -60 minutes
        // Extra and link both say 2, yet Garage (index 1) is chosen and searched without a click,
        // since the link's channel counts from 1.
        Intent link = new Intent().putExtra("PlaybackChannelIndex", 2)
                .putExtra("customURL", "vmobile://nvr/PLAYBACK?ch=2&time=" + time)
                .putExtra("PlaybackStartTime", time - 120).putExtra("PlaybackEndTime", time + 180);
        PlaybackSettings settings = openSettings(link);
        assertEquals("Garage", ((Spinner) settings.findViewById(R.id.IDSPINNER_CHANNEL)).getSelectedItem());
        // The search starts by itself, so the test waits for the started activity instead of
        // calling search().
        Intent intent = TestHost.nextStartedActivity(8000);
        assertEquals(1, intent.getIntExtra("PlaybackChannelIndex", -1));
        // The start time comes through from the link's extras unchanged.
        assertEquals(time - 120, intent.getLongExtra("PlaybackStartTime", 0));
    }

    private static void pick(Dialog dialog, Calendar c) {
        // Calendar months are zero-based like DatePicker's, so the fields pass straight through.
        if (dialog instanceof DatePickerDialog)
            ((DatePickerDialog) dialog).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        else
            ((TimePickerDialog) dialog).updateTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
        ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void dateThenTimePickersKeepTheRangeInOrderAndWithin24Hours() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        // Equal start and end count as no range, and the form falls back to the 24 hours ending at
        // end.
        PlaybackSettings settings = openSettings(new Intent().putExtra("PlaybackStartTime", t0).putExtra("PlaybackEndTime", t0));
        assertEquals(f.format(new Date(t0 * 1000)), text(settings, R.id.IDTEXT_END_TIME));   // no range: the last 24 hours
        assertEquals(f.format(new Date((t0 - 86400) * 1000)), text(settings, R.id.IDTEXT_START_TIME));

        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(t0 * 1000);
        // Three days before t0 at 08:00:00.000, so its seconds divide evenly.
        start.add(Calendar.DATE, -3);
        start.set(Calendar.HOUR_OF_DAY, 8);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        settings.findViewById(R.id.IDTEXT_START_TIME_BUTTON).performClick();
        // The same calendar feeds both pickers, setting the date and then the hour and minute.
        pick(ShadowDialog.getLatestDialog(), start);   // the date, then the time picker opens
        pick(ShadowDialog.getLatestDialog(), start);
        long s = start.getTimeInMillis() / 1000;
        assertEquals(f.format(start.getTime()), text(settings, R.id.IDTEXT_START_TIME));
        // Once the start is 3 days back the end follows at start + 86400, e.g. 08:00 gives 08:00
        // the next day.
        assertEquals(f.format(new Date((s + 86400) * 1000)), text(settings, R.id.IDTEXT_END_TIME));   // 3 days: end = start + 24 h

        Calendar end = (Calendar) start.clone();
        // 07:00 on the start's day lies an hour before the 08:00 start, so the start is pulled
        // back to 07:00 the day before.
        end.set(Calendar.HOUR_OF_DAY, 7);   // before the start: start = end - 24 h
        settings.findViewById(R.id.IDTEXT_END_TIME).performClick();
        pick(ShadowDialog.getLatestDialog(), end);
        pick(ShadowDialog.getLatestDialog(), end);
        long e = end.getTimeInMillis() / 1000;
        assertEquals(f.format(new Date((e - 86400) * 1000)), text(settings, R.id.IDTEXT_START_TIME));
        assertEquals(f.format(end.getTime()), text(settings, R.id.IDTEXT_END_TIME));

        assertNull(search(settings));   // nothing recorded 3 days ago
        // The search carries exactly the adjusted range, e - 86400 to e, as 14-digit stamps.
        assertTrue(sent("qplay\\.cgi\\?cmd=searchfile.*&start_time=" + stamp(e - 86400) + "&end_time=" + stamp(e) + "&.*"));
    }

    @Test
    public void alarmOnlyAndTheRecordingSourceGoToTheSearchAndThePlayback() {
        PlaybackSettings settings = openSettings(new Intent().putExtra("PlaybackChannelIndex", 1));   // Garage
        // setUp's firmware "5.1.0" shows the recording source choice; for "5.1" the layout is
        // gone.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.IDLAYOUT_RECORDING_SOURCE).getVisibility());   // firmware 5.1.0
        ((SwitchCompat) settings.findViewById(R.id.SwitchAlarmRecordingOnly)).setChecked(true);
        ((Spinner) settings.findViewById(R.id.RecordingSource_Spinner)).setSelection(1);
        Intent intent = search(settings);
        assertTrue(sent("qplay\\.cgi\\?cmd=searchfile&recording_type=1&stream=1&dis_type=2&ch=1&.*"));
        // Both choices also travel to Playback in the intent, where they become alarm_only=1 and
        // stream=1 on the open.
        assertEquals(1, intent.getIntExtra("PlaybackRecordingType", 0));
        assertEquals(1, intent.getIntExtra("PlaybackRecordingSource", 0));
        open(intent);   // the alarm recording, 97 minutes ago
        assertTrue(sent("qplay\\.cgi\\?cmd=open&.*&ch=1&.*&data_type=1&alarm_only=1&stream=1"));
        assertShows(t0 - 97 * MIN);
    }

    @Test
    public void theSearchSaysWhenThereAreNoFilesOnNewAndOldFirmware() throws Exception {
        PlaybackSettings settings = openSettings(new Intent().putExtra("PlaybackChannelIndex", 3));   // Storage: no recordings
        // Storage has no recordings, so the search answers with the no-files dialog and no
        // Playback starts.
        assertNull(search(settings));
        assertEquals(app.getString(R.string.no_playback_files), message());
        ((Spinner) settings.findViewById(R.id.IDSPINNER_CHANNEL)).setSelection(0);
        ((SwitchCompat) settings.findViewById(R.id.SwitchAlarmRecordingOnly)).setChecked(true);
        // Switching to Front-Door with the alarm switch on still gives a dialog.
        assertNull(search(settings));   // Front-Door has no alarm recording

        nvr.setNVRVersionCode("5.1");   // up to 5.1: rec_file.cgi by day, 1-based channel
        settings = openSettings(new Intent().putExtra("PlaybackChannelIndex", 3));
        // With "5.1" the recording source layout is hidden.
        assertEquals(View.GONE, settings.findViewById(R.id.IDLAYOUT_RECORDING_SOURCE).getVisibility());
        assertNull(search(settings));
        assertEquals(app.getString(R.string.no_playback_files), message());
        ((Spinner) settings.findViewById(R.id.IDSPINNER_CHANNEL)).setSelection(0);
        assertEquals(0, search(settings).getIntExtra("PlaybackChannelIndex", -1));
        // The old request names zero-based index 0 as channel=1 and passes only the first 8 digits
        // (the date) of t0 - 86400.
        assertTrue(sent("rec_file\\.cgi\\?func=2&channel=1&start=" + stamp(t0 - 86400).substring(0, 8) + "&end=.*"));
    }

    @Test
    public void aChannelWithoutPlaybackPermissionIsRefused() {
        PlaybackSettings settings = openSettings(new Intent().putExtra("PlaybackChannelIndex", 2));   // Backyard
        assertNull(search(settings));
        assertEquals(app.getString(R.string.NoPermissionToPlayback), message());
        // Refused before any request, so nothing reached the server.
        assertTrue(requests.isEmpty());
    }

    /** The search replies that a real NVR may give, from a server that answers each with one body. */
    @Test
    public void searchRepliesAreReadByTheirCount() throws Exception {
        // A one-element array lets the handler read the body each case sets.
        final String[] body = new String[1];
        // Port 0 on loopback makes the JDK pick a free port, read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // Every request, whatever its path, gets status 200 and the current body with its
            // exact length.
            byte[] b = body[0].getBytes(StandardCharsets.US_ASCII);
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
        try {
            nvr.setNVROriPort(server.getAddress().getPort());
            PlaybackSettings settings = openSettings(null);
            // Three-element rows first set the firmware version, which then stays for all later
            // rows; the last column names a string resource, or null when Playback should start.
            String[][] cases = {   // reply, then the message, or null when Playback opens
                    {"{\"files\": [], \"count\": \"0\"}", "no_playback_files"},
                    {"{\"count\": 12}", "no_playback_files"},                 // a number, not a string
                    {"{\"result\": {\"count\": \"3\"}, \"count\": \"0\"}", "no_playback_files"},
                    {"{\"result\": {}, \"count\": \"12\"}", null},
                    {"5.1", "0\n", "no_playback_files"},
                    {"5.1", "ERR\n", "No_Playback_Session_Error_Msg"},     // a short line that is no number
                    {"5.1", "\n\n2\n20240101000000 20240101010000\n", null}};
            for (String[] c : cases) {
                if (c.length == 3)
                    nvr.setNVRVersionCode(c[0]);
                // The body is the second-to-last entry for both row lengths.
                body[0] = c[c.length - 2];
                String want = c[c.length - 1];
                Intent intent = search(settings);
                if (want == null)
                    assertEquals(body[0], Playback.class.getName(), intent.getComponent().getClassName());
                else
                    assertEquals(body[0], app.getString(app.getResources().getIdentifier(want, "string", app.getPackageName())), message());
            }
        } finally {
            // In finally so a failed assertion still frees the port, with no delay.
            server.stop(0);
        }
    }

    // ------------------------------------------------------------------ Playback

    @Test
    public void playbackOpensASessionAndPlaysFramesWithTimeAndSeekBar() {
        play();
        // The open asks for channel 0 over the 24 hours ending at t0, with data_type=1 (the
        // high-quality choice, as the HD/low test shows), no alarm filter and stream 0.
        assertTrue(sent("qplay\\.cgi\\?cmd=open&ignore_tmp=0&query_type=2&ch=0&start_time=" + stamp(t0 - 86400)
                + "&end_time=" + stamp(t0) + "&data_type=1&alarm_only=0&stream=0"));
        // Play and get then carry the session id the open returned.
        assertTrue(sent("qplay\\.cgi\\?cmd=play&session=\\w+") && sent("qplay\\.cgi\\?cmd=get&session=\\w+"));
        assertShows(t0 - 240 * MIN);   // the first recording's start
        final SeekBar bar = (SeekBar) playback.findViewById(R.id.IDSEEKBAR_PLAYBACK);
        // The bar counts seconds from the range start: max 86400, and the first recording at -240
        // minutes sits at 86400 - 14400 = 72000.
        assertEquals(86400, bar.getMax());
        final int progress = bar.getProgress();
        assertEquals(86400 - 240 * MIN, progress, 8);
        // Two more seconds of progress shows the bar follows playback.
        assertTrue(TestHost.waitFor(() -> bar.getProgress() >= progress + 2, 10000));
        assertEquals(R.drawable.btn_playback_pause, image(R.id.IDBTN_PLAY_PAUSE));
    }

    @Test
    public void pauseHoldsTheTimeAndKeepsTheSessionAliveUntilPlay() throws Exception {
        play();
        click(R.id.IDBTN_PLAY_PAUSE);
        assertTrue(sent("qplay\\.cgi\\?cmd=pause&session=\\w+"));
        assertEquals(R.drawable.btn_playback_play, image(R.id.IDBTN_PLAY_PAUSE));
        long held = shown();
        // Real time plus ten seconds of looper time gives the app's timers room to send the
        // cmd=live request expected while paused.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(sent("qplay\\.cgi\\?cmd=live&session=\\w+"));
        assertEquals(held, shown());
        click(R.id.IDBTN_PLAY_PAUSE);
        assertTrue(sent("qplay\\.cgi\\?cmd=play&session=\\w+"));
        assertEquals(R.drawable.btn_playback_pause, image(R.id.IDBTN_PLAY_PAUSE));
        assertTrue(TestHost.waitFor(() -> shown() > held, 10000));
        // Less than 8 s ahead of the held time, so play resumes where the pause left it.
        assertTrue(shown() - held < 8);   // on from where it stood, not from the wall clock
    }

    @Test
    public void seekGoesToTheTimeChosenOnTheBar() {
        play();
        SeekBar bar = (SeekBar) playback.findViewById(R.id.IDSEEKBAR_PLAYBACK);
        // 86400 - 3600 = 82800; calling the three listener methods in this order acts out a user's
        // drag.
        int to = (int) (86400 - 60 * MIN);   // an hour ago
        playback.onStartTrackingTouch(bar);
        playback.onProgressChanged(bar, to, true);
        playback.onStopTrackingTouch(bar);
        // The seek time is range start plus progress: t0 - 86400 + 82800 = t0 - 3600.
        assertTrue(sent("qplay\\.cgi\\?cmd=seek&session=\\w+&seek_time=" + stamp(t0 - 60 * MIN)));
        assertShows(t0 - 60 * MIN);
    }

    /** Clicks a button and waits until its command reached the NVR. */
    private void command(int button, String cmd) {
        // The baseline lets an earlier request of the same command not count; the "&" after the
        // command keeps e.g. "play" from matching a longer command name.
        int n = count("qplay\\.cgi\\?cmd=" + cmd + "&.*");
        click(button);
        assertTrue(cmd, TestHost.waitFor(() -> count("qplay\\.cgi\\?cmd=" + cmd + "&.*") > n, 15000));
    }

    @Test
    public void nextAndPreviousGoToTheRecordingsStarts() {
        play();
        command(R.id.IDBTN_PLAY_PAUSE, "pause");   // paused, the position stands still
        command(R.id.IDBTN_NEXT, "next");
        command(R.id.IDBTN_PLAY_PAUSE, "play");
        // Next from the first recording lands on the start of the next one, 110 minutes before t0.
        assertShows(t0 - 110 * MIN);
        command(R.id.IDBTN_PLAY_PAUSE, "pause");
        command(R.id.IDBTN_PREVIOUS, "prev");   // near the start of a recording: the one before
        command(R.id.IDBTN_PLAY_PAUSE, "play");
        // Prev returns to the first recording's start, 240 minutes before t0.
        assertShows(t0 - 240 * MIN);
    }

    @Test
    public void speedCyclesFromOneToFiveTimes() {
        play();
        Activity a = playback;
        for (int i = 1; i <= 5; i++) {
            click(R.id.IDBTN_SPEED);
            // Label and request differ by one: i=1 gives "2x" and speed=1, i=4 gives "5x" and
            // speed=4, i=5 wraps to "1x" and speed=0.
            assertEquals((i % 5 + 1) + "x", text(a, R.id.IDBTN_SPEED));
            assertTrue(sent("qplay\\.cgi\\?cmd=speed&session=\\w+&speed=" + (i % 5)));
        }
    }

    @Test
    public void hdLowClosesTheSessionAndOpensALowOne() {
        play();
        click(R.id.IDBTN_HDLOW);
        assertEquals(R.drawable.btn_lowquality, image(R.id.IDBTN_HDLOW));
        // Switching quality closes the session and opens a new one with data_type=3.
        assertTrue(sent("qplay\\.cgi\\?cmd=close&session=\\w+"));
        assertTrue(sent("qplay\\.cgi\\?cmd=open&.*&data_type=3&.*"));
        // The button comes back enabled and a second get, one per opened session, arrives before
        // switching back is tried.
        assertTrue(TestHost.waitFor(() -> playback.findViewById(R.id.IDBTN_HDLOW).isEnabled(), 15000));
        assertTrue(TestHost.waitFor(() -> count("qplay\\.cgi\\?cmd=get&.*") == 2, 15000));
        click(R.id.IDBTN_HDLOW);
        assertEquals(R.drawable.btn_highquality, image(R.id.IDBTN_HDLOW));
        assertTrue(sent("qplay\\.cgi\\?cmd=open&.*&data_type=1&.*"));
    }

    @Test
    public void snapshotIsSaved() {
        // Mounted external storage lets the snapshot be written into LiveViewTest's directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = LiveViewTest.snapshotDir();
        play();
        click(R.id.IDBTN_SNAPSHOT);
        assertEquals(app.getString(R.string.Save_Bitmap_Succ), ShadowToast.getTextOfLatestToast());
        // Channel index 0 appears as channel01 in a name ending in date, time and .jpg; exactly
        // one non-empty file is expected.
        File[] files = dir.listFiles((d, name) -> name.matches("live-channel01-\\d{8}-\\d{6}\\.jpg"));
        assertEquals(1, files.length);
        assertTrue(files[0].length() > 0);
    }

    @Test
    public void fullScreenHidesTheBarsAndTheShowBarButtonBringsThemBack() {
        play();
        // The overflow action opens a popup, and its fullscreen item is passed to the activity's
        // listener directly.
        shadowOf(playback).clickMenuItem(R.id.action_more);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        playback.onMenuItemClick(popup.getMenu().findItem(R.id.action_fullscreen));
        View footer = playback.findViewById(R.id.IDLINEAR_FOOTER_CONTAINER), showBar = playback.findViewById(R.id.IDBTN_SHOW_BAR);
        assertFalse(playback.getSupportActionBar().isShowing());
        assertEquals(View.GONE, footer.getVisibility());
        assertEquals(View.VISIBLE, showBar.getVisibility());
        click(R.id.IDBTN_SHOW_BAR);
        assertTrue(playback.getSupportActionBar().isShowing());
        assertEquals(View.VISIBLE, footer.getVisibility());
        assertEquals(View.GONE, showBar.getVisibility());
    }

    @Test
    public void retryReopensTheSessionAfterTheNvrWasGone() throws Exception {
        play();
        // The port is kept so the restarted server listens where the NVR record already points.
        int port = standIn.getPort();
        standIn.stop();
        final View error = playback.findViewById(R.id.IDLAYOUT_PLAYBACK_ERROR);
        // The error layout appears once requests to the stopped server fail.
        assertTrue(TestHost.waitFor(() -> error.getVisibility() == View.VISIBLE, 15000));
        // err is already set, so the capture is not reinstalled; clearing requests leaves only the
        // ones after the retry.
        standIn = standIn(port);
        requests.clear();
        // Clicking the error layout starts the retry.
        error.performClick();
        assertTrue(sent("qplay\\.cgi\\?cmd=open&.*"));
        assertTrue(TestHost.waitFor(() -> error.getVisibility() == View.GONE, 10000));
        assertTrue(sent("qplay\\.cgi\\?cmd=get&session=\\w+"));
    }

    @Test
    public void theEndOfARecordingComesBackPausedAtTheStart() throws Exception {
        long event = t0 - 10 * MIN;   // a log opened from Logs: its time +-30 s
        open(new Intent(app, Playback.class).putExtra("QNNVRDataSource", nvr.getSaveFileName())
                .putExtra("PlaybackChannelIndex", 0).putExtra("PlaybackStartTime", event - 30)
                .putExtra("PlaybackEndTime", event + 30).putExtra("PlaybackRecordingType", 0)
                .putExtra("PlaybackRecordingSource", 0));
        SeekBar bar = (SeekBar) playback.findViewById(R.id.IDSEEKBAR_PLAYBACK);
        // The range is event - 30 to event + 30, so the bar's max is its 60 seconds.
        assertEquals(60, bar.getMax());
        for (int i = 0; i < 4; i++)
            command(R.id.IDBTN_SPEED, "speed");   // 5x
        playback.onStartTrackingTouch(bar);
        playback.onProgressChanged(bar, 50, true);
        playback.onStopTrackingTouch(bar);   // 10 s left: 2 s at 5x
        assertTrue(sent("qplay\\.cgi\\?cmd=close&session=\\w+"));   // the old session, though the restart clears its id
        // A second open is the session reopened after the recording ended.
        assertTrue(TestHost.waitFor(() -> count("qplay\\.cgi\\?cmd=open&.*") == 2, 15000));
        // The new session seeks to the range start, event - 30.
        assertTrue(sent("qplay\\.cgi\\?cmd=seek&session=\\w+&seek_time=" + stamp(event - 30)));
        assertEquals(R.drawable.btn_playback_play, image(R.id.IDBTN_PLAY_PAUSE));
        assertEquals(0, bar.getProgress());
        // The only play request is the first session's.
        assertEquals(1, count("qplay\\.cgi\\?cmd=play&.*"));   // the new session is not played
        Thread.sleep(2500);   // 12 s of recording at 5x, had it been played
        click(R.id.IDBTN_PLAY_PAUSE);
        assertShows(event - 30);   // play goes on from the start
    }

    @Test
    public void backClosesTheSession() {
        play();
        playback.onBackPressed();
        assertTrue(playback.isFinishing());
        assertTrue(sent("qplay\\.cgi\\?cmd=close&session=\\w+"));
    }

    // ------------------------------------------------------------------ session reply

    @Test
    public void aRefusedSessionShowsTheNvrsCodeAndOkLeaves() {
        // Opened straight on Storage, which has no recordings, without going through the search.
        controller = Robolectric.buildActivity(Playback.class, new Intent(app, Playback.class)
                .putExtra("QNNVRDataSource", nvr.getSaveFileName()).putExtra("PlaybackChannelIndex", 3)
                .putExtra("PlaybackStartTime", t0 - 3600).putExtra("PlaybackEndTime", t0)).setup();
        playback = controller.get();
        assertTrue(TestHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog, 15000));
        // The session error shows the no-files text with the NVR's code in parentheses.
        assertEquals(app.getString(R.string.no_playback_files) + "(Code:-1)", message());
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // OK on the error dialog finishes Playback.
        assertTrue(playback.isFinishing());
    }

    @Test
    public void theSessionReplyGivesTheIdOnItsSecondLine() throws Exception {
        GetPlaybackSessionTask task = new GetPlaybackSessionTask(nvr.getChannel(0), 0, "", "", 1, 0, null);
        // Reflection reaches the parser, which takes the raw reply bytes.
        Method parse = GetPlaybackSessionTask.class.getDeclaredMethod("parseAChannelPlaybackSessionId", byte[].class);
        parse.setAccessible(true);
        // An empty first line, the code "0", then the id with its line end gives the id; a missing
        // line end, an empty id, a non-zero code or no bytes at all each give null.
        assertEquals("ab12", parse.invoke(task, "\n0\nab12\n".getBytes()));
        assertNull(parse.invoke(task, "\n0\nab12".getBytes()));   // no line end
        assertNull(parse.invoke(task, "\n0\n\n".getBytes()));
        assertNull(parse.invoke(task, "\n-3\nab12\n".getBytes()));
        assertNull(parse.invoke(task, new byte[0]));
    }
}
