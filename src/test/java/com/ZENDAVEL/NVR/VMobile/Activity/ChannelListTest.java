package com.ZENDAVEL.NVR.VMobile.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Properties;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.ZENDAVEL.NVR.VMobile.R;
import com.ZENDAVEL.NVR.VMobile.TestHost;
import com.ZENDAVEL.NVR.VMobile.DataService.GetPTZAuthenticationTask;
import com.ZENDAVEL.NVR.VMobile.DataService.GetSystemInformationTask;
import com.ZENDAVEL.NVR.VMobile.DataService.QNNVRChannelInformation;
import com.ZENDAVEL.NVR.VMobile.DataService.QNNVRDataService;
import com.ZENDAVEL.NVR.VMobile.DataService.QNNVRInformation;
import com.ZENDAVEL.NVR.VMobile.DataService.QNNVRStreamInformation;

import nvrstandin.NvrStandIn;

/**
 * The channel list of a saved NVR, against the stand-in NVR: the sample data, with
 * Backyard not to be watched by the account, Storage without a camera, and a log that falls due
 * two seconds after the start.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelListTest {
    private NvrStandIn standIn;
    private QNNVRInformation nvr;
    private ChannelListOverview list;

    @Before
    public void setUp() throws Exception {
        // The sample file is read as UTF-8 through a Reader, whereas Properties.load with a plain
        // InputStream would decode it as ISO-8859-1.
        Properties p = new Properties();
        try (InputStreamReader in = new InputStreamReader(new FileInputStream("stubs/nvrstandin/sample-nvr.properties"), "UTF-8")) {
            p.load(in);
        }
        // Channel index 2 is Backyard; monitor 0 takes away the account's right to watch it, which
        // the deny image test checks.
        p.setProperty("channel.2.monitor", "0");
        // The entry is stamped two seconds ahead in local time (yyyy-MM-dd HH:mm:ss), so it is
        // newer than the moment the list opens; the badge test sleeps 2.5 s to let it fall due.
        p.setProperty("log.6", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 2000))
                + ", motion, 1, 4, Motion in the garage");
        standIn = NvrStandIn.start(p, 0);
        nvr = login(standIn);
        // The activity finds the NVR in the data service by its save file name, which is passed as
        // QNNVRDataSource; setup() takes it through create, start and resume.
        list = Robolectric.buildActivity(ChannelListOverview.class,
                new Intent().putExtra("QNNVRDataSource", nvr.getSaveFileName())).setup().get();
        // the refresh's loading dialog closes when the names have come
        assertTrue(TestHost.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000));
    }

    /** Logs in to the stand-in as the hub does; the NVR joins the data service, alone. */
    static QNNVRInformation login(NvrStandIn standIn) {
        // Puts the shared singleton in a fixed state for this test: the application context, no
        // current profile, the saved list synced and log polling stopped.
        QNNVRDataService ds = QNNVRDataService.sharedInstance();
        ds.setContext(RuntimeEnvironment.getApplication());
        ds.setCurrentProfile(null);
        ds.SyncNVRList();
        ds.stopQueryLogs();
        QNNVRInformation nvr = new QNNVRInformation();
        nvr.setSaveFileName("channel-list-nvr");
        nvr.setNVRIPAddress("127.0.0.1");
        nvr.setNVROriPort(standIn.getPort());
        nvr.setUserName("admin");
        nvr.setPassword("admin");
        // The listener's callbacks are empty because only nvr is read afterwards. With
        // Runnable::run as the executor, the request runs on this thread and is finished when
        // executeOnExecutor returns.
        new GetSystemInformationTask(nvr, new GetSystemInformationTask.GetSystemInformationInterface() {
            public void notifyAuthFailure(GetSystemInformationTask task) {
            }

            public void notifySystemInfo(QNNVRInformation info, boolean isSuccess) {
            }

            public void notifyAddressNotWork(QNNVRInformation info) {
            }
        }).executeOnExecutor(Runnable::run);
        // What the task posted to the main looper runs only now, so the channels exist before the
        // next task and the count check.
        shadowOf(Looper.getMainLooper()).idle();
        new GetPTZAuthenticationTask(nvr, null).executeOnExecutor(Runnable::run);
        // The sample data has four channels: Front-Door, Garage, Backyard and Storage.
        assertEquals(4, nvr.channelCount());
        // The NVR joins the data service only after the count check, so a failed login stops the
        // test before the activity opens.
        ds.AddNVR(nvr);
        return nvr;
    }

    @After
    public void tearDown() {
        QNNVRDataService.sharedInstance().stopQueryLogs();
        standIn.stop();
        // thumbnails still loading would reach the next test's main looper: stop them, run what they posted
        ImageLoader.getInstance().stop();
        TestHost.settle();
    }

    private ListView listView() {
        return (ListView) list.findViewById(R.id.IDLIST_INFO);
    }

    /**
     * getView with a null convertView builds a fresh row from the adapter's current data, for
     * example after notifyDataSetChanged, rather than returning the row on screen.
     */
    private View row(int position) {
        return listView().getAdapter().getView(position, null, listView());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static ImageView image(View row) {
        return (ImageView) row.findViewById(R.id.IDIMAGE_CHANNEL);
    }

    /**
     * Waits up to 3 s for the next started activity. A missing one fails the test with "no
     * activity started".
     */
    private String nextStarted() {
        Intent next = TestHost.nextStartedActivity(3000);
        assertNotNull("no activity started", next);
        // The regex drops everything up to the last dot of the class name, e.g. "LiveView
        // Bundle[{QNNVRChannelInformation=1, QNNVRDataSource=channel-list-nvr}]".
        return next.getComponent().getShortClassName().replaceFirst(".*\\.", "") + " " + next.getExtras();
    }

    /**
     * The menu item is pressed only while the search bar is not visible, so later searches in one
     * test reuse the bar that is already open.
     */
    private void search(String keyword) {
        if (list.findViewById(R.id.llSearchFrame).getVisibility() != View.VISIBLE)
            shadowOf(list).clickMenuItem(R.id.action_search);
        ((EditText) list.findViewById(R.id.etSearchField)).setText(keyword);
        list.findViewById(R.id.imgbtnSearchChannel).performClick();
        // Runs the search and the dialog it shows before the caller reads
        // ShadowDialog.getLatestDialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsEachChannelsNameAndThumbnailAndATapOpensItLive() {
        assertEquals(4, listView().getAdapter().getCount());
        // the still of getliveimage.cgi is shown in the list's row and kept as the channel's
        // preview, also in a file; checked before this test's own rows load the still again
        assertTrue(TestHost.waitFor(() -> nvr.getChannel(0).getPreview() != null
                && ((BitmapDrawable) image(listView().getChildAt(0)).getDrawable()).getBitmap() == nvr.getChannel(0).getPreview(), 10000));
        // The preview file is named after the save file name plus _ and the channel index, e.g.
        // channel-list-nvr_0.png for Front-Door, in the app's external preview directory.
        final File saved = new File(RuntimeEnvironment.getApplication().getExternalFilesDir("preview"),
                nvr.getSaveFileName() + "_0.png");
        // The file gets its own wait of up to 3 s, apart from the bitmap.
        assertTrue(TestHost.waitFor(saved::exists, 3000));
        String[] names = {"Front-Door", "Garage", "Backyard", "Storage"};
        // Every row shows the NVR's name from the sample data next to its channel name.
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], text(row(i), R.id.IDTEXT_CHANNEL_NAME));
            assertEquals("Standin-NVR", text(row(i), R.id.IDTEXT_SERVER_NAME));
        }

        // Position 1 is Garage. The extra carries that index, and the list finishes once LiveView
        // starts.
        listView().performItemClick(null, 1, 1);
        assertEquals("LiveView Bundle[{QNNVRChannelInformation=1, QNNVRDataSource=" + nvr.getSaveFileName() + "}]", nextStarted());
        assertTrue(list.isFinishing());
    }

    @Test
    public void showsTheDenyNotSetAndFaultImagesWhereTheNVRSaysSo() {
        // Backyard: no monitor permission, the default picture with the deny sign over it
        Bitmap deny = ((BitmapDrawable) image(row(2)).getDrawable()).getBitmap();
        // The deny picture is 160 pixels wide.
        assertEquals(160, deny.getWidth());
        // Bits 16 to 23 of the ARGB pixel are its red byte; 0xC6 with a delta of 0x30 accepts 0x96
        // to 0xF6.
        assertEquals(0xC6, (deny.getPixel(80, 60) >> 16) & 0xFF, 0x30);   // red of the sign over grey
        // Storage: no camera set up
        assertEquals(R.drawable.not_set_channel, shadowOf(image(row(3)).getDrawable()).getCreatedFromResId());
        // Garage, had its only stream been one this app cannot play
        QNNVRChannelInformation garage = nvr.getChannel(1);
        // Garage's streams are replaced by one whose FCC is q265. The adapter then redraws, and
        // row(1) is expected to show the fault image.
        garage.resetStreamInformation();
        QNNVRStreamInformation h265 = new QNNVRStreamInformation();
        h265.FCC = "q265";
        garage.addStreamInfo(h265);
        ((BaseAdapter) listView().getAdapter()).notifyDataSetChanged();
        assertEquals(R.drawable.fault_channel, shadowOf(image(row(1)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void searchFindsOneSeveralOrNoChannelByName() {
        // GAR finds Garage, so matching ignores case. Even one match opens a dialog with a one-row
        // list.
        search("GAR");
        AlertDialog one = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(1, one.getListView().getAdapter().getCount());
        assertEquals("Garage", text(one.getListView().getAdapter().getView(0, null, one.getListView()), R.id.IDTEXT_CHANNEL_NAME));
        one.dismiss();

        // "o" is in Front-Door and Storage but in neither Garage nor Backyard. Row 1 of the dialog
        // is Storage, whose channel index 3 shows in the extra.
        search("o");
        AlertDialog several = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, several.getListView().getAdapter().getCount());   // Front-Door, Storage
        several.getListView().performItemClick(null, 1, 1);
        assertEquals("LiveView Bundle[{QNNVRChannelInformation=3, QNNVRDataSource=" + nvr.getSaveFileName() + "}]", nextStarted());

        // With no match, the dialog carries a message instead of a list.
        search("lobby");
        Dialog none = ShadowDialog.getLatestDialog();
        assertEquals("No channel name contains: lobby", ((TextView) none.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void refreshReadsTheNamesAgainFromTheNVR() {
        // The local name is changed first, so the row can only read Front-Door again if the
        // refresh fetched the name from the NVR.
        nvr.getChannel(0).setChannelName("old name");
        shadowOf(list).clickMenuItem(R.id.action_refresh);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(TestHost.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000));
        assertEquals("Front-Door", text(row(0), R.id.IDTEXT_CHANNEL_NAME));
    }

    @Test
    public void logBadgeCountsTheLogsThatCameSinceTheListOpened() throws Exception {
        // Invisible at first: the only log entry is stamped two seconds after the list opened.
        final TextView badge = (TextView) list.findViewById(R.id.IDTEXT_LOGS_COUNT);
        assertEquals(View.INVISIBLE, badge.getVisibility());
        // Real time passes the entry's stamp. The 61 s of looper time then pass the one-minute
        // query timer, and the badge counts that one entry.
        Thread.sleep(2500);
        // the logs are asked for again every minute
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(TestHost.waitFor(() -> badge.getVisibility() == View.VISIBLE, 10000));
        assertEquals("1", badge.getText().toString());
    }

    @Test
    public void footerOpensLogsPlaybackAndSettingsButNotLive() {
        String source = "QNNVRDataSource=" + nvr.getSaveFileName();
        // The Live button is disabled on this screen, while the other footer buttons start
        // activities.
        assertFalse(list.findViewById(R.id.IDBTN_LIVE).isEnabled());
        list.findViewById(R.id.IDBTN_LOGS).performClick();
        assertEquals("Logs Bundle[{" + source + "}]", nextStarted());
        // The log count area opens the same Logs screen as the button.
        list.findViewById(R.id.IDLAYOUT_LOGS).performClick();
        assertEquals("Logs Bundle[{" + source + "}]", nextStarted());
        list.findViewById(R.id.IDBTN_PLAYBACK).performClick();
        Intent playback = TestHost.nextStartedActivity(3000);
        assertEquals(PlaybackSettings.class.getName(), playback.getComponent().getClassName());
        long end = playback.getLongExtra("PlaybackEndTime", 0);
        // The range passed to PlaybackSettings spans one day, 86400 s, give or take 1 s.
        assertEquals(86400, end - playback.getLongExtra("PlaybackStartTime", 0), 1);
        // The flag is cleared first, so the later assertion shows that the Settings click set it.
        Settings.enableFooterBtn = false;
        list.findViewById(R.id.IDBTN_SETTINGS).performClick();
        assertEquals("Settings Bundle[{" + source + "}]", nextStarted());
        assertTrue(Settings.enableFooterBtn);
        assertTrue(list.isFinishing());
    }

    @Test
    public void backGoesToTheHub() {
        // Back starts ProfileListOverview without extras (so the Bundle prints as null) and
        // finishes the list.
        list.onBackPressed();
        assertEquals("ProfileListOverview null", nextStarted());
        assertTrue(list.isFinishing());
    }

    @Test
    public void playbackLinkOpensTheLinkedChannelAroundItsTime() {
        // ch in the link counts from 1, so ch=2 gives index 1, Garage. As asserted below, time
        // 1000 gives a range of 880 to 1180, i.e. 120 s before to 180 s after.
        Intent link = new Intent().putExtra("QNNVRDataSource", nvr.getSaveFileName())
                .putExtra("customURL", "vmobile://nvr/PLAYBACK?ch=2&time=1000");
        // A second list opens on this link.
        Robolectric.buildActivity(ChannelListOverview.class, link).setup();
        Intent playback;
        // Other activities it starts are skipped until PlaybackSettings appears. A null ends the
        // loop when nothing starts within 3 s.
        do {
            playback = TestHost.nextStartedActivity(3000);
        } while (playback != null && !playback.getComponent().getClassName().equals(PlaybackSettings.class.getName()));
        assertNotNull(playback);
        assertEquals(1, playback.getIntExtra("PlaybackChannelIndex", -9));   // 0-based: Garage
        assertEquals(880, playback.getLongExtra("PlaybackStartTime", 0));
        assertEquals(1180, playback.getLongExtra("PlaybackEndTime", 0));
    }
}
