/*
 * Robolectric tests for push: switching push on or off for an NVR, registering this device, and
 * turning a delivered push into a notification. Push choices are made in NewServer with
 * ServerGCMSwitchPage, in ServerGCMSetting and by the hub. Registration runs through QVRService. A
 * push broadcast goes through GcmIntentService to a notification whose tap opens a vmobile link,
 * which ProfileListOverview and then ChannelListOverview follow to LiveView. To check what reached
 * the NVR, a test resets the status to statusGCM_UNKNOWN and reads it again with
 * UpdatePushNotificationTask.get_device_list. Each test uses one NvrStandIn and a fresh data
 * service, and clears the static NewServer.isEditMode before and after.
 */
package com.ZENDAVEL.NVR.VMobile.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import com.ZENDAVEL.NVR.APPLICATION.GcmIntentService;
import com.ZENDAVEL.NVR.VMobile.QVRService;
import com.ZENDAVEL.NVR.VMobile.R;
import com.ZENDAVEL.NVR.VMobile.TestHost;
import com.ZENDAVEL.NVR.VMobile.DataService.QNNVRDataService;
import com.ZENDAVEL.NVR.VMobile.DataService.QNNVRInformation;
import com.ZENDAVEL.NVR.VMobile.DataService.UpdatePushNotificationTask;

import nvrstandin.NvrStandIn;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Stopped in tearDown. One test stops it early so that the NVR stops answering.
     */
    private NvrStandIn standIn;
    private QNNVRDataService ds;

    @Before
    public void setUp() throws Exception {
        // This MAC is the host of the notification's deep link.
        standIn = SavedNvrs.standIn("Standin-NVR", "02:00:00:00:00:01");
        ds = SavedNvrs.freshDataService();
        // isEditMode is static, so a value left by another test would put NewServer in edit mode.
        NewServer.isEditMode = false;
    }

    @After
    public void tearDown() {
        NewServer.isEditMode = false;
        standIn.stop();
        TestHost.settle();
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void pushChoiceInNewServerAddModeIsSentWhenTheNvrIsAdded() {
        // Built with no extras and isEditMode false, so NewServer is in add mode.
        NewServer add = Robolectric.buildActivity(NewServer.class).setup().get();
        fill(add);
        add.findViewById(R.id.IDEditGCM).performClick();
        // IDEditGCM starts ServerGCMSwitchPage for a result. The intent is captured and the page
        // is built from it.
        ShadowActivity.IntentForResult pageIntent = nextForResult(add);
        assertEquals(ServerGCMSwitchPage.class.getName(), pageIntent.intent.getComponent().getClassName());

        ServerGCMSwitchPage page = Robolectric.buildActivity(ServerGCMSwitchPage.class, pageIntent.intent).setup().get();
        SwitchCompat sw = (SwitchCompat) page.findViewById(R.id.switchGCM);
        // For a new NVR the switch is shown, enabled and on. The click below turns it off.
        assertTrue(sw.isShown() && sw.isEnabled() && sw.isChecked());   // a new NVR gets push on
        sw.performClick();
        page.onBackPressed();
        // The page's result code and intent are handed back by hand, since both screens were built
        // separately.
        shadowOf(add).receiveResult(pageIntent.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());

        shadowOf(add).clickMenuItem(R.id.action_done);
        // Done logs in to the NVR, which can take a while, so the wait allows up to 20 s.
        assertTrue("login", TestHost.waitFor(add::isFinishing, 20000));
        QNNVRInformation added = (QNNVRInformation) shadowOf(add).getResultIntent().getSerializableExtra("QNNVRDataSource");
        assertEquals(QNNVRInformation.statusGCM_DISABLED, added.getStatusGCM());   // as the NVR answered
        // The status is reset to unknown and read again from the NVR, so the next assertion checks
        // what the NVR stored, not the cached field.
        added.setStatusGCM(QNNVRInformation.statusGCM_UNKNOWN);
        assertTrue(UpdatePushNotificationTask.get_device_list(added));
        assertEquals(QNNVRInformation.statusGCM_DISABLED, added.getStatusGCM());
    }

    @Test
    public void pushChoiceInNewServerEditModeReadsTheNvrBackAndIsSent() {
        // The NVR is saved first. In edit mode NewServer finds it through the "QNNVRDataSource"
        // file name.
        QNNVRInformation nvr = SavedNvrs.saveAll(standIn)[0];
        NewServer.isEditMode = true;
        NewServer edit = Robolectric.buildActivity(NewServer.class,
                new Intent(RuntimeEnvironment.getApplication(), NewServer.class).putExtra("QNNVRDataSource", nvr.getSaveFileName()))
                .setup().get();
        edit.findViewById(R.id.IDEditGCM).performClick();
        ShadowActivity.IntentForResult pageIntent = nextForResult(edit);
        ServerGCMSwitchPage page = Robolectric.buildActivity(ServerGCMSwitchPage.class, pageIntent.intent).setup().get();
        SwitchCompat sw = (SwitchCompat) page.findViewById(R.id.switchGCM);
        // The switch stays hidden until the NVR's push state has been read, which is why the test
        // waits for isShown.
        assertTrue("state read back", TestHost.waitFor(sw::isShown, 10000));
        assertFalse(sw.isChecked());              // this device is not paired yet
        sw.performClick();
        page.onBackPressed();
        // Leaving the page sets the NVR's status to enabled at once, before NewServer saves.
        assertEquals(QNNVRInformation.statusGCM_ENABLED, nvr.getStatusGCM());
        shadowOf(edit).receiveResult(pageIntent.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());

        shadowOf(edit).clickMenuItem(R.id.action_done);
        assertTrue("saved", TestHost.waitFor(edit::isFinishing, 20000));
        nvr.setStatusGCM(QNNVRInformation.statusGCM_UNKNOWN);
        UpdatePushNotificationTask.get_device_list(nvr);
        // Reading back after the reset shows the NVR kept push enabled.
        assertEquals(QNNVRInformation.statusGCM_ENABLED, nvr.getStatusGCM());
    }

    @Test
    public void serverGCMSettingSwitchesPushOnAndOff() {
        String file = SavedNvrs.saveAll(standIn)[0].getSaveFileName();
        ServerGCMSetting screen = Robolectric.buildActivity(ServerGCMSetting.class).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.IDLIST_SERVER);
        assertTrue(TestHost.waitFor(() -> list.getChildCount() == 1, 10000));
        // The screen reads the NVR again, so the object to watch is the one the data service now
        // returns, not the one from saveAll.
        QNNVRInformation nvr = (QNNVRInformation) ds.getDatasourceFromFileName(file);   // as the screen reread it
        assertEquals(nvr.getNVRName(), ProfilesTest.findText(list, nvr.getNVRName()).getText().toString());
        // The device is not paired yet, so the row's switch starts off but visible.
        assertFalse(rowSwitch(list).isChecked());
        assertEquals(View.VISIBLE, rowSwitch(list).getVisibility());

        rowSwitch(list).performClick();
        // Each click sends the choice to the NVR. The test waits until both the status and the
        // switch agree.
        assertTrue("on", TestHost.waitFor(() -> nvr.getStatusGCM() == QNNVRInformation.statusGCM_ENABLED
                && rowSwitch(list).isChecked(), 10000));
        rowSwitch(list).performClick();
        assertTrue("off", TestHost.waitFor(() -> nvr.getStatusGCM() == QNNVRInformation.statusGCM_DISABLED
                && !rowSwitch(list).isChecked(), 10000));

        // the hub reads every NVR's push state when it shows up, and leaves the choice as it is
        Robolectric.buildActivity(ProfileListOverview.class).setup();
        QNNVRInformation reread = (QNNVRInformation) ds.getDatasourceFromFileName(file);
        // Building the hub starts a read of every NVR's push state. The test waits for that read
        // to finish, then checks that the choice was not changed.
        assertTrue(TestHost.waitFor(() -> reread.getStatusGCM() != QNNVRInformation.statusGCM_UNKNOWN, 10000));
        assertEquals(QNNVRInformation.statusGCM_DISABLED, reread.getStatusGCM());
        reread.setStatusGCM(QNNVRInformation.statusGCM_UNKNOWN);
        UpdatePushNotificationTask.get_device_list(reread);
        assertEquals(QNNVRInformation.statusGCM_DISABLED, reread.getStatusGCM());
    }

    @Test
    public void registrationIdIsStoredAndSentToTheNvrs() {
        QNNVRInformation nvr = SavedNvrs.saveAll(standIn)[0];
        // No registration id is stored at the start.
        assertEquals("", ds.getRegistrationId());
        ds.SyncGCMRegId();                        // as the hub does when there is no id
        final Intent[] started = new Intent[1];
        // The assignment inside the lambda stores the started service's intent. A one-element
        // array is used because a lambda can only capture effectively final locals.
        assertTrue(TestHost.waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedService()) != null, 5000));
        Intent service = started[0];
        assertEquals(QVRService.class.getName(), service.getComponent().getClassName());

        // handleIntent runs QVRService's work on this thread, so the pairing has finished when it
        // returns.
        Robolectric.buildIntentService(QVRService.class, service).create().handleIntent();
        assertNotNull("paired with the NVR", nvr.getPairId());
        // The pair id ends with "_" followed by the NVR's save file name.
        assertTrue(nvr.getPairId().endsWith("_" + nvr.getSaveFileName()));
        assertEquals(QNNVRInformation.statusGCM_DISABLED, nvr.getStatusGCM());   // the NVR's state is kept
        // The id is kept in the shared preferences named after the package, under PROPERTY_REG_ID.
        assertEquals(ds.getRegistrationId(), RuntimeEnvironment.getApplication()
                .getSharedPreferences(RuntimeEnvironment.getApplication().getPackageName(), Context.MODE_PRIVATE)
                .getString(QNNVRDataService.PROPERTY_REG_ID, null));
    }

    @Test
    public void pushShowsANotificationWhoseTapOpensTheChannelsLiveView() {
        QNNVRInformation nvr = pairedNvr();
        // The push names the NVR by its pair id, and its channel field is "2".
        Notification n = deliverPush(nvr.getPairId());
        assertNotNull("no notification", n);
        assertEquals(nvr.getNVRName(), shadowOf(n).getContentTitle());
        assertEquals("Motion detected", shadowOf(n).getContentText());
        assertEquals("Motion detected", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT)));
        // The tap intent stored in the PendingIntent is a vmobile link whose host is the NVR's
        // MAC.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("vmobile", tap.getData().getScheme());
        assertEquals("02:00:00:00:00:01", tap.getData().getHost());

        // The hub resolves the link to the saved NVR and starts ChannelListOverview, which in turn
        // starts LiveView for the channel.
        Robolectric.buildActivity(ProfileListOverview.class, tap).setup();
        Intent channels = TestHost.nextStartedActivity(2000);
        assertEquals(ChannelListOverview.class.getName(), channels.getComponent().getClassName());
        assertEquals(nvr.getSaveFileName(), channels.getStringExtra("QNNVRDataSource"));
        Robolectric.buildActivity(ChannelListOverview.class, channels).setup();
        Intent live = TestHost.nextStartedActivity(2000);
        assertEquals(LiveView.class.getName(), live.getComponent().getClassName());
        assertEquals("1", live.getStringExtra("QNNVRChannelInformation"));   // ch=2 is the second channel
    }

    @Test
    public void pushForAnNvrThatIsNotSavedShowsNothing() {
        pairedNvr();
        // An unknown pair id posts no notification, so deliverPush returns null. None were posted
        // earlier in this test.
        assertNull(deliverPush("some-other-pairing"));
        // a link to an NVR that is not saved leaves the hub where it is
        ProfileListOverview hub = Robolectric.buildActivity(ProfileListOverview.class).setup().get();
        // Any activity the hub started during setup is taken first, so the null check below sees
        // only what the link started.
        TestHost.nextStartedActivity(500);
        // The link's host matches no saved NVR.
        hub.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("vmobile://02%3A00%3A00%3A00%3A00%3A09/LIVE?ch=1&time=1")));
        assertNull(TestHost.nextStartedActivity(500));
        assertFalse(hub.isFinishing());
    }

    // ---------------------------------------------------------------- push-state and deep-link rules

    @Test
    public void pushStateFollowsTheNvrAnswerAndTheCallbackAlwaysComes() {
        QNNVRInformation nvr = SavedNvrs.saveAll(standIn)[0];
        nvr.setStatusGCM(QNNVRInformation.statusGCM_DISABLED);
        final int[] calls = new int[1];
        // The callback counts runs. It must fire exactly once per execute, whether or not the NVR
        // answers.
        UpdatePushNotificationTask task = new UpdatePushNotificationTask(nvr, "update_device_list", (n, t) -> calls[0]++);
        task.execute();                           // no choice given: the NVR's own status is sent
        assertTrue(TestHost.waitFor(() -> calls[0] == 1, 10000));
        assertEquals(QNNVRInformation.statusGCM_DISABLED, nvr.getStatusGCM());
        assertEquals("update_device_list", task.getCmd());

        // With the NVR stopped the task gets no answer, so the status becomes unknown and the
        // callback still runs, bringing the count to 2.
        standIn.stop();                           // no answer: status unknown, callback still comes
        task = new UpdatePushNotificationTask(nvr, "update_device_list", (n, t) -> calls[0]++);
        task.nEnabled = 2L;
        task.execute();
        // The wait is longer than for the first run, since the task must give up on the NVR that
        // no longer answers.
        assertTrue(TestHost.waitFor(() -> calls[0] == 2, 15000));
        assertEquals(QNNVRInformation.statusGCM_UNKNOWN, nvr.getStatusGCM());

        // an NVR being added gets no pair id (setting one would save it)
        QNNVRInformation unsaved = new QNNVRInformation();
        unsaved.setNVRIPAddress("127.0.0.1");
        unsaved.setNVROriPort(1);
        unsaved.setUserName("admin");
        // An unsaved NVR whose port does not reach the NvrStandIn gives false and keeps a null
        // pair id.
        assertFalse(UpdatePushNotificationTask.get_device_list(unsaved));
        assertNull(unsaved.getPairId());
    }

    @Test
    public void deepLinkOfAnNvrWithoutMacUsesThePairId() {
        QNNVRInformation nvr = pairedNvr();
        // With the MAC cleared and saved, the notification's link falls back to the pair id as its
        // host.
        nvr.setNVRMac(null);
        nvr.saveSelf();
        Notification n = deliverPush(nvr.getPairId());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(nvr.getPairId(), tap.getData().getHost());
        assertEquals("LIVE", tap.getData().getLastPathSegment());
        Robolectric.buildActivity(ProfileListOverview.class, tap).setup();
        Intent channels = TestHost.nextStartedActivity(2000);
        assertEquals(nvr.getSaveFileName(), channels.getStringExtra("QNNVRDataSource"));
        // ChannelListOverview receives the full link as "customURL", alongside the NVR's save file
        // name.
        assertEquals(tap.getData().toString(), channels.getStringExtra("customURL"));
    }

    // ---------------------------------------------------------------- helpers

    private void fill(Activity a) {
        ((EditText) a.findViewById(R.id.IDEDIT_NVR_IP)).setText("127.0.0.1");
        ((EditText) a.findViewById(R.id.IDEDIT_NVR_PORT)).setText("" + standIn.getPort());
        ((EditText) a.findViewById(R.id.IDEDIT_USER_NAME)).setText("admin");
        ((EditText) a.findViewById(R.id.IDEDIT_PASSWORD)).setText("admin");
    }

    private static ShadowActivity.IntentForResult nextForResult(Activity a) {
        // A one-element array lets the polling lambda hand back the intent it found. The wait
        // allows up to 10 s, and the test fails if nothing was started.
        final ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
        TestHost.waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivityForResult()) != null, 10000);
        assertNotNull("nothing started", next[0]);
        return next[0];
    }

    private static SwitchCompat rowSwitch(ListView list) {
        // Only the first row is read. The tests that use this helper save a single NVR.
        return (SwitchCompat) list.getChildAt(0).findViewById(R.id.switchNVR);
    }

    /** A saved NVR that this device is paired with (its pair id read from the NVR). */
    private QNNVRInformation pairedNvr() {
        QNNVRInformation nvr = SavedNvrs.saveAll(standIn)[0];
        // get_device_list reads the pairing from the NVR and must succeed, otherwise there is no
        // pair id to put in a push.
        assertTrue(UpdatePushNotificationTask.get_device_list(nvr));
        assertNotNull(nvr.getPairId());
        return nvr;
    }

    /** Hands a push to the app as the push service does and gives the notification it posted, if any. */
    private static Notification deliverPush(String pairId) {
        Context app = RuntimeEnvironment.getApplication();
        // The broadcast uses the push service's receive action, carrying a message, a pair id, a
        // channel and a time as string extras.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("message", "Motion detected").putExtra("pair_id", pairId)
                .putExtra("ch", "2").putExtra("time", "1700000000");
        app.sendBroadcast(push);
        TestHost.waitFor(() -> true, 0);
        // The receiver is expected to start GcmIntentService, which is then run here by hand with
        // handleIntent.
        Intent service = shadowOf((android.app.Application) app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildIntentService(GcmIntentService.class, service).create().handleIntent();
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        // Notifications pile up in the shadow manager, so the latest one is returned, or null when
        // none was ever posted.
        return posted.isEmpty() ? null : posted.get(posted.size() - 1);
    }
}
