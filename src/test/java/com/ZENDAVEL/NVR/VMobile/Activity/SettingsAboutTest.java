/*
 * Tests the settings screen, the About screen and the developer page under Robolectric by clicking
 * views and checking what follows through Android shadows: saved settings, started intents,
 * dialogs, toasts and WebView loads. All tests share one data service singleton. setUp gives it
 * room on external storage, the test's application, debug mode off and an empty, disabled log.
 * tearDown restores the locale, debug mode, logging and alert type, so state from one test does
 * not reach the next. The small helpers drain the main looper after spinner selections and dialog
 * presses, so that posted listeners run before the assertions.
 */
package com.ZENDAVEL.NVR.VMobile.Activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;
import java.util.Locale;
import java.util.Scanner;
import java.util.zip.ZipInputStream;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import com.ZENDAVEL.NVR.VMobile.R;
import com.ZENDAVEL.NVR.VMobile.TestHost;
import com.ZENDAVEL.NVR.VMobile.DataService.QNNVRDataService;
import com.ZENDAVEL.NVR.VMobile.DataService.QNNVRInformation;
import com.ZENDAVEL.NVR.VMobile.DataService.QNVMobileAppSettings;
import com.ZENDAVEL.NVR.VMobile.Fragment.AboutFragment;
import com.ZENDAVEL.NVR.VMobile.Fragment.TutorialFragment;
import com.lanmetro.debugtools.DebugLog;
import com.lanmetro.debugtools.LogReporter;

import nvrstandin.NvrStandIn;

/** Settings, About and DeveloperPage. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAboutTest {
    /**
     * JUnit makes a new test instance for each test method, so this holds the application of the
     * test that is running.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A process-wide singleton: anything a test sets on it stays for later tests unless setUp or
     * tearDown puts it back.
     */
    private final QNNVRDataService ds = QNNVRDataService.sharedInstance();

    @Before
    public void setUp() {
        // Gives the external storage directory non-zero block counts in the StatFs shadow, so code
        // that measures free space there finds room.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        ds.setContext(app);
        // Debug mode off keeps the developer section hidden unless a test turns it on; the logger
        // is disabled and its file removed, so a log test sees only its own lines.
        ds.setDebugMode(false);
        LogReporter.setLogReorter(app, false);
        LogReporter.cleanLoggerFile(app);
        // A static flag outlives the test that set it, so it is reset before every test.
        Settings.enableFooterBtn = false;
    }

    @After
    public void tearDown() throws Exception {
        // The About test changes the JVM default locale; setting US back keeps later tests from
        // inheriting it.
        Locale.setDefault(Locale.US);
        ds.setDebugMode(false);
        LogReporter.setLogReorter(app, false);
        // The settings test saves vibration as the alert type; this puts silent back before the
        // cached settings are dropped below.
        ds.getAppSettings().setAlertType(QNVMobileAppSettings.AlertType.silent);
        // the data service is one for all tests: the next test reads the default settings again
        java.lang.reflect.Field settings = QNNVRDataService.class.getDeclaredField("appSettings");
        // getDeclaredField reaches the private field; if the field is renamed it throws and
        // tearDown fails.
        settings.setAccessible(true);
        settings.set(ds, null);
        TestHost.settle();
    }

    private static void idle() {
        // Runs the tasks already queued on the main looper, so work that views post is done before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void select(Settings settings, int spinnerId, int position) {
        ((Spinner) settings.findViewById(spinnerId)).setSelection(position);
        // Spinner.setSelection posts onItemSelected instead of calling it, so without idling the
        // activity would not yet have handled the new position.
        idle();
    }

    private static AlertDialog dialog() {
        // The most recently shown dialog; the cast expects a support AlertDialog and throws
        // ClassCastException for any other kind.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(int button) {
        // getButton gives null for a button the dialog does not show, so callers may press only
        // buttons that the current dialog has.
        dialog().getButton(button).performClick();
        idle();
    }

    private static String message(AlertDialog dialog) {
        // Reads the text of the standard message view that an AlertDialog's layout contains.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void eachSettingKeepsItsValueAndIsSavedAndReadBack() throws Exception {
        // setup() runs the activity through create, start and resume, so the spinners are filled
        // and their listeners attached before anything is selected.
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        select(settings, R.id.IDSPINNER_ALERT_SOUND, 2);   // Vibration, with a preview
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // A vibration pattern alternates wait and vibrate times in milliseconds: wait 100, buzz
        // 400, wait 100, buzz 400, one second in all.
        assertArrayEquals(new long[] {100, 400, 100, 400}, shadowOf(vibrator).getPattern());
        select(settings, R.id.IDSPINNER_VIDEO_DISPLAY_MODE, 2);
        select(settings, R.id.IDSPINNER_LIVE_SEQUENCE_TIME_INTERVAL, 2);
        select(settings, R.id.IDSPINNER_VIDEO_LIMITATION, 0);
        int[] switches = {R.id.video_fps, R.id.svrName, R.id.ckbox_EnableAudio, R.id.ckbox_EnableHWDecode};
        for (int id : switches)
            ((SwitchCompat) settings.findViewById(id)).setChecked(true);
        // Turning audio on shows a performance warning; the dialog is left open and the switch
        // stays checked, as the re-read checks further down confirm.
        assertEquals(app.getString(R.string.Warning_Audio_Performance), message(dialog()));

        // Reading the serialized file directly, instead of asking the data service, proves the
        // settings were actually written to disk.
        File saved = new File(app.getExternalFilesDir("settings"), "settings.ser");
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(saved));
        QNVMobileAppSettings read = (QNVMobileAppSettings) in.readObject();
        in.close();
        assertEquals(QNVMobileAppSettings.AlertType.vibrate, read.getAlertType());
        assertEquals(QNVMobileAppSettings.DisplayType.original, read.getDisplay());
        // Position 2 of the interval spinner is read back as 30000, that is, 30 seconds.
        assertEquals(30000, read.getSequencialTimeInterval());
        assertFalse(read.isEnableVideoLimitation());
        // The video_fps switch is the one stored as showMoreInformation.
        assertTrue(read.showMoreInformation() && read.showServerName() && read.isEnableAudio() && read.isEnableHWDecode());

        // A second Settings activity built after the file was written must load every value back
        // into its views; the display mode spinner is not checked here.
        Settings again = Robolectric.buildActivity(Settings.class).setup().get();
        assertEquals(2, ((Spinner) again.findViewById(R.id.IDSPINNER_ALERT_SOUND)).getSelectedItemPosition());
        assertEquals(2, ((Spinner) again.findViewById(R.id.IDSPINNER_LIVE_SEQUENCE_TIME_INTERVAL)).getSelectedItemPosition());
        assertEquals(0, ((Spinner) again.findViewById(R.id.IDSPINNER_VIDEO_LIMITATION)).getSelectedItemPosition());
        for (int id : switches)
            assertTrue(((SwitchCompat) again.findViewById(id)).isChecked());
    }

    @Test
    public void hubFooterButtonsAndTheDeveloperSectionOpenTheirScreens() {
        ProfileListOverview hub = Robolectric.buildActivity(ProfileListOverview.class).setup().get();
        // Drops the intents started while the hub was being set up, so getNextStartedActivity
        // returns only those started by the clicks below.
        shadowOf(app).clearNextStartedActivities();
        Settings.enableFooterBtn = true;
        hub.findViewById(R.id.btnSetting).performClick();
        assertEquals(Settings.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Opening Settings from the footer button clears the static flag again.
        assertFalse(Settings.enableFooterBtn);
        shadowOf(hub).clickMenuItem(R.id.action_about);
        assertEquals(About.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        Settings.enableFooterBtn = true;
        // A data source extra opens Settings for one saved NVR: its own button is disabled, and
        // the developer layout stays hidden while debug mode is off.
        Intent intent = new Intent(app, Settings.class).putExtra("QNNVRDataSource", "nvr-file");
        Settings settings = Robolectric.buildActivity(Settings.class, intent).setup().get();
        assertFalse(settings.findViewById(R.id.IDBTN_SETTINGS).isEnabled());
        assertEquals(View.GONE, settings.findViewById(R.id.DevelopLayout).getVisibility());
        int[] buttons = {R.id.IDBTN_LIVE, R.id.IDBTN_LOGS, R.id.IDBTN_PLAYBACK};
        Class<?>[] screens = {ChannelListOverview.class, Logs.class, PlaybackSettings.class};
        // A new Settings activity is built on each pass because every button click finishes the
        // activity that handled it.
        for (int i = 0; i < buttons.length; i++) {
            settings = Robolectric.buildActivity(Settings.class, intent).setup().get();
            settings.findViewById(buttons[i]).performClick();
            Intent next = shadowOf(app).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            assertEquals("nvr-file", next.getStringExtra("QNNVRDataSource"));
            assertTrue(settings.isFinishing());
            // Only the playback button, index 2, gets a time range: end minus start is 86400
            // seconds, one day.
            if (i == 2)
                assertEquals(86400, next.getLongExtra("PlaybackEndTime", 0) - next.getLongExtra("PlaybackStartTime", 0));
        }

        // With debug mode on, the same intent shows the developer layout, and its entry opens
        // DeveloperPage.
        ds.setDebugMode(true);
        settings = Robolectric.buildActivity(Settings.class, intent).setup().get();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.DevelopLayout).getVisibility());
        settings.findViewById(R.id.tv_DEVELOPER_SECTION).performClick();
        assertEquals(DeveloperPage.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void liveViewFollowsTheServerNameAndHwDecodeSettings() throws Exception {
        // These switches are stored in the shared app settings that the live view reads when it
        // opens.
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        ((SwitchCompat) settings.findViewById(R.id.svrName)).setChecked(true);
        ((SwitchCompat) settings.findViewById(R.id.ckbox_EnableHWDecode)).setChecked(true);
        NvrStandIn standIn = LiveViewTest.standIn();
        QNNVRInformation nvr = LiveViewTest.login(standIn, "settings-nvr");
        ActivityController<LiveView> live = LiveViewTest.open(nvr, 1);   // Garage: H.264
        try {
            // the host's MediaCodec decodes no frame of the HWDecoder path: after 30 failed frames
            // live view goes on to the next stream, the 352 wide MJPEG one (software decoding gives 960)
            LiveViewTest.waitForWidth(live.get(), 0, 352);
            String osd = LiveViewTest.field(LiveViewTest.cell(live.get(), 0), "mOSDText");
            // With server names on, the first cell's on-screen text begins with the NVR's name and
            // a newline.
            assertTrue(osd, osd.startsWith(nvr.getNVRName() + "\n"));
        } finally {
            // The finally block hands the live view, the NvrStandIn and the NVR to
            // LiveViewTest.close even when an assertion fails.
            LiveViewTest.close(live, standIn, nvr);
        }
    }

    @Test
    public void aboutShowsVersionPagesTutorialAndVendorLink() {
        About about = Robolectric.buildActivity(About.class).setup().get();
        assertEquals("Version:1.0", ((TextView) about.findViewById(R.id.qbu_IDTV_Version)).getText().toString());
        assertEquals("VMobile", ((TextView) about.findViewById(R.id.qbu_IDTV_App_Name)).getText().toString());
        assertEquals("About", about.getSupportActionBar().getTitle().toString());

        WebView web = (WebView) about.findViewById(R.id.qbu_webview);
        ShadowWebView shadowWeb = shadowOf(web);
        int[] pages = {R.id.qbu_IDTV_REQUIREMENT, R.id.qbu_IDTV_DISCLAIMER};
        String[] titles = {"Requirements", "Disclaimer"};
        // The expected start of the JavaScript URL for each page: an empty license text for
        // requirements, and a library list for the disclaimer.
        String[] appends = {"javascript:AppendLicense('')", "javascript:AppendLicense('External Libraries<BR>ffmpeg"};
        for (int i = 0; i < pages.length; i++) {
            about.findViewById(pages[i]).performClick();
            assertEquals(View.VISIBLE, web.getVisibility());
            assertEquals(titles[i], about.getSupportActionBar().getTitle().toString());
            assertTrue(shadowWeb.getLastLoadData().data.contains("function AppendLicense(s)"));
            // Robolectric does not call onPageFinished by itself, so the test calls the
            // WebViewClient directly; only after that does the page load the AppendLicense script.
            shadowWeb.getWebViewClient().onPageFinished(web, "about:blank");
            assertTrue(shadowWeb.getLastLoadedUrl().startsWith(appends[i]));
            // Going back from a page returns to the list of About items.
            about.onBackPressed();
            assertEquals(View.VISIBLE, about.findViewById(R.id.qbu_ll_aboutItem).getVisibility());
            }

        // US must give lang=en and cs_CZ must give lang=cz; the == test works because Locale.US is
        // the same constant used in the loop.
        for (Locale locale : new Locale[] {Locale.US, new Locale("cs", "CZ")}) {
            Locale.setDefault(locale);
            about.findViewById(R.id.qbu_IDTV_ABOUT_QNAP).performClick();
            Intent browser = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals("https://www.vendor.example/about?lang=" + (locale == Locale.US ? "en" : "cz"), browser.getDataString());
        }

        about.findViewById(R.id.qbu_IDTV_INTRODUCTION).performClick();
        // Idling lets the fragment transaction commit before the container is inspected.
        idle();
        assertTrue(about.getSupportFragmentManager().findFragmentById(R.id.about_container) instanceof TutorialFragment);
        // The first back press returns to AboutFragment; the second one finishes the activity.
        about.onBackPressed();
        idle();
        assertTrue(about.getSupportFragmentManager().findFragmentById(R.id.about_container) instanceof AboutFragment);
        about.onBackPressed();
        assertTrue(about.isFinishing());
    }

    @Test
    public void theEighthTapOnTheVersionEntersDebugMode() throws Exception {
        // The tap counter is a static field, so taps from earlier tests in the same JVM would
        // still count; setInt(null, 0) resets it, null being accepted because the field is static.
        Field counter = AboutFragment.class.getDeclaredField("nClickCounter");
        counter.setAccessible(true);
        counter.setInt(null, 0);
        About about = Robolectric.buildActivity(About.class).setup().get();
        View version = about.findViewById(R.id.qbu_IDTV_Version);
        // Seven taps must leave debug mode off; the eighth tap turns it on and shows a toast.
        for (int i = 0; i < 7; i++)
            version.performClick();
        assertFalse(ds.isDebugMode());
        version.performClick();
        assertTrue(ds.isDebugMode());
        assertEquals(app.getString(R.string.EnterDebugMode), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void developerPageLoggerCleanSendAndLeavingDebugMode() throws Exception {
        ds.setDebugMode(true);
        DeveloperPage page = Robolectric.buildActivity(DeveloperPage.class).setup().get();
        SwitchCompat logger = (SwitchCompat) page.findViewById(R.id.switchLogger);
        assertFalse(logger.isChecked());
        // Checking the logger asks for confirmation first: the negative button unchecks the switch
        // and leaves logging off, while the positive button turns logging on.
        logger.setChecked(true);
        assertEquals(app.getString(R.string.Warrning_logger), message(dialog()));
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(logger.isChecked() || LogReporter.isLogReorterEnabled(app));
        logger.setChecked(true);
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(logger.isChecked() && LogReporter.isLogReorterEnabled(app));

        DebugLog.log("a line for the log");
        // Send starts a chooser around a mail with the zipped log attached; the About feedback
        // item must attach the same log.
        page.findViewById(R.id.IDBTN_Send).performClick();
        assertTrue(zippedLogOfNextMail().contains("a line for the log"));
        About about = Robolectric.buildActivity(About.class).setup().get();
        // The fragment's onOptionsItemSelected is called directly with a fake menu item instead of
        // going through a real menu.
        about.getSupportFragmentManager().findFragmentById(R.id.about_container)
                .onOptionsItemSelected(new RoboMenuItem(R.id.qbu_action_feedback));
        assertTrue(zippedLogOfNextMail().contains("a line for the log"));

        page.findViewById(R.id.IDBTN_Clean).performClick();
        // Clean asks for confirmation; confirming deletes the log file.
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(LogReporter.getLoggerFile(app).exists());
        logger.setChecked(false);
        assertFalse(LogReporter.isLogReorterEnabled(app));
        // With the logger disabled, DebugLog no longer writes anything, so the file stays absent.
        DebugLog.log("not recorded");
        assertFalse(LogReporter.getLoggerFile(app).exists());

        MenuBuilder menu = new MenuBuilder(page);
        // The menu is built by hand so that the developer switch, which sits in an action view,
        // can be reached and unchecked.
        page.onCreateOptionsMenu(menu);
        ((SwitchCompat) menu.findItem(R.id.switchDeveloper).getActionView()).setChecked(false);
        assertEquals(app.getString(R.string.warrning_close_develop_mode), message(dialog()));
        // Confirming turns debug mode off and finishes the page.
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(ds.isDebugMode());
        assertTrue(page.isFinishing());
    }

    /** The text of the log zipped into the feedback mail that was just started. */
    private String zippedLogOfNextMail() throws Exception {
        // getNextStartedActivity removes the oldest unread intent; the chooser carries the mail
        // intent in EXTRA_INTENT.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("VMobile issue report ["));
        Uri attachment = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The URI path logger/logger.zip matches the file under the cache directory that is opened
        // next.
        assertEquals("content://com.ZENDAVEL.NVR.VMobile/logger/logger.zip", attachment.toString());
        ZipInputStream zip = new ZipInputStream(new FileInputStream(new File(app.getCacheDir(), "logger/logger.zip")));
        assertEquals("logger.txt", zip.getNextEntry().getName());
        // With the \A delimiter, Scanner returns everything left as one token; ZipInputStream
        // stops at the end of the current entry, so this reads only logger.txt.
        String text = new Scanner(zip).useDelimiter("\\A").next();
        zip.close();
        return text;
    }
}
