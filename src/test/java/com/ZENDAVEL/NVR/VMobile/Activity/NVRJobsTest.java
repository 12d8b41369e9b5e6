/*
 * Robolectric tests of adding, validating, editing, deleting and connecting to NVRs through
 * NewServer, NVRListActivity and the ProfileListOverview hub, against an NvrStandIn server loaded
 * from the sample properties file. Helpers poll the main looper while background logins run,
 * collect the texts of the latest dialog, click its buttons and read private fields by reflection.
 * NewServer.isEditMode and NVRListActivity.fromWelcome are static and shared by every screen, so
 * setUp and tearDown set them back to false and true. setUp also clears the data service's current
 * profile and calls SyncNVRList before each test.
 */
package com.ZENDAVEL.NVR.VMobile.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Properties;
import java.security.Permission;
import java.time.Duration;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import com.ZENDAVEL.NVR.VMobile.R;
import com.ZENDAVEL.NVR.VMobile.TestHost;
import com.ZENDAVEL.NVR.VMobile.DataService.QNNVRDataService;
import com.ZENDAVEL.NVR.VMobile.DataService.QNNVRInformation;
import com.lanmetro.cerificate.CertificateHelper;

import nvrstandin.NvrStandIn;

/** Jobs of adding, editing, deleting and logging in to an NVR, against the stand-in NVR. */
@RunWith(RobolectricTestRunner.class)
public class NVRJobsTest {

    private NvrStandIn standIn;
    /**
     * Kept so the https test can start a second server with the same properties.
     */
    private Properties sample;

    @Before
    public void setUp() throws Exception {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        Properties p = new Properties();
        // The path is relative to the working directory the tests run in.
        Reader in = new InputStreamReader(new FileInputStream("stubs/nvrstandin/sample-nvr.properties"), "UTF-8");
        p.load(in);
        in.close();
        // Port 0 lets the server take a free port, read back with getPort wherever a test fills in
        // the address.
        standIn = NvrStandIn.start(p, 0);
        sample = p;
        QNNVRDataService.sharedInstance().setContext(RuntimeEnvironment.getApplication());
        QNNVRDataService.sharedInstance().setCurrentProfile(null);
        QNNVRDataService.sharedInstance().SyncNVRList();
        NewServer.isEditMode = false;
        NVRListActivity.fromWelcome = true;
    }

    @After
    public void tearDown() {
        standIn.stop();
        NewServer.isEditMode = false;
        NVRListActivity.fromWelcome = true;
        TestHost.settle();
    }

    // ------------------------------------------------------------------ helpers

    /** The stand-in NVR logged in to (system info, permissions) and saved, as the data service holds it. */
    QNNVRInformation saveNVR() {
        return SavedNvrs.saveAll(standIn)[0];
    }

    /**
     * Polls for up to 20 s. Each round advances the main looper by 10 ms of virtual time so posted
     * UI work runs, then sleeps 10 ms of real time so background threads such as a login can
     * progress. A condition that already holds returns at once; a timeout or an interrupt fails
     * the test.
     */
    static void waitFor(String what, Cond cond) {
        long end = System.currentTimeMillis() + 20000;
        while (!cond.met()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (System.currentTimeMillis() > end)
                fail("timed out: " + what);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                fail();
            }
        }
    }

    /**
     * Single-method interface, so lambdas and method references such as add::isFinishing can serve
     * as conditions.
     */
    interface Cond {
        boolean met();
    }

    /**
     * Each call removes and returns the oldest queued start, or null when none is left, so a
     * second call does not see the same intent.
     */
    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** All texts of the latest dialog. */
    static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns an empty string when there is no dialog or the latest one was dismissed, so
        // contains checks fail instead of throwing.
        return d == null || !d.isShowing() ? "" : texts(d.getWindow().getDecorView());
    }

    /**
     * Walks the view tree depth first and joins the text of every TextView, each followed by a
     * newline. Buttons are TextViews, so their labels are included too.
     */
    static String texts(View v) {
        if (v instanceof TextView)
            return ((TextView) v).getText() + "\n";
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    /**
     * Format arguments fill placeholders, as in Fail_To_Login with the IP address.
     */
    static String str(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    /**
     * Casts the latest dialog to the support AlertDialog, clicks the given button, then idles the
     * main looper so work posted by the click runs before the next check.
     */
    static void clickDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }

    static void fill(Activity a, String ip, String port, String user, String password) {
        ((EditText) a.findViewById(R.id.IDEDIT_NVR_IP)).setText(ip);
        ((EditText) a.findViewById(R.id.IDEDIT_NVR_PORT)).setText(port);
        ((EditText) a.findViewById(R.id.IDEDIT_USER_NAME)).setText(user);
        ((EditText) a.findViewById(R.id.IDEDIT_PASSWORD)).setText(password);
    }

    /**
     * Clicks the action_done menu item and runs pending main-looper tasks. A login started by it
     * continues in the background, so callers still wait with waitFor.
     */
    static void done(Activity a) {
        shadowOf(a).clickMenuItem(R.id.action_done);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * setup runs the full creation sequence. hub drops the controller for tests that never pause
     * or resume the hub.
     */
    static ActivityController<ProfileListOverview> hubController() {
        return Robolectric.buildActivity(ProfileListOverview.class).setup();
    }

    static ProfileListOverview hub() {
        return hubController().get();
    }

    /** The Server tab's list of the hub. */
    static ListView serverList(final ProfileListOverview hub) {
        hub.tabLayout.getTabAt(1).select();
        final ListView[] list = new ListView[1];
        waitFor("server tab", () -> {
            for (Fragment f : hub.getSupportFragmentManager().getFragments())
                if (f instanceof ProfileListOverview.NVRSectionFragment && f.getView() != null)
                    list[0] = (ListView) f.getView();
            return list[0] != null;
        });
        return list[0];
    }

    static String rowName(ListView list, int position) {
        // Inflates a fresh row for the position rather than reading a row already on screen.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.IDTEXT_SERVER_NAME)).getText().toString();
    }

    NewServer newServer(Intent intent) {
        return Robolectric.buildActivity(NewServer.class, intent).setup().get();
    }

    NewServer addScreen() {
        return newServer(new Intent(RuntimeEnvironment.getApplication(), NewServer.class));
    }

    // ------------------------------------------------------------------ jobs

    /** The hub's Add opens the add-NVR list, NewServer logs in, the NVR is saved and listed. */
    @Test
    public void addNVRWithGoodDataIsSavedAndListed() {
        ActivityController<ProfileListOverview> hubController = hubController();
        final ProfileListOverview hub = hubController.get();
        // The Add button starts NVRListActivity and clears fromWelcome.
        hub.btnAdd.performClick();
        Intent listIntent = nextStarted();
        assertEquals(NVRListActivity.class.getName(), listIntent.getComponent().getClassName());
        assertFalse(NVRListActivity.fromWelcome);
        NVRListActivity nvrList = Robolectric.buildActivity(NVRListActivity.class, listIntent).setup().get();
        nvrList.findViewById(R.id.IDBTN_ADD_MANUALLY).performClick();
        Intent addIntent = nextStarted();
        final NewServer add = newServer(addIntent);
        assertEquals(str(R.string.AddServer), add.getSupportActionBar().getTitle());
        fill(add, "127.0.0.1", "" + standIn.getPort(), "admin", "admin");
        done(add);
        waitFor("login", add::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        QNNVRInformation nvr = (QNNVRInformation) shadowOf(add).getResultIntent().getSerializableExtra("QNNVRDataSource");
        assertEquals("Standin-NVR", nvr.getNVRName());
        // The sample properties define four channels, and channel 2 is the one without playback
        // permission.
        assertEquals(4, nvr.channelCount());
        assertEquals("5.1.0", nvr.getNVRVersionCode());
        assertTrue(nvr.getChannel(0).getMonitorPermission());
        assertFalse(nvr.getChannel(2).getPlaybackPermission());

        // Feeding NewServer's result back to NVRListActivity makes it finish and write the NVR to
        // a .ser file under the external files directory "nvr".
        shadowOf(nvrList).receiveResult(addIntent, Activity.RESULT_OK, shadowOf(add).getResultIntent());
        assertTrue(nvrList.isFinishing());
        assertTrue(new File(hub.getExternalFilesDir("nvr"), nvr.getSaveFileName() + ".ser").exists());
        // No further screen is started after the save.
        assertNull(nextStarted());
        // Pausing and resuming the hub makes it reload its server list.
        hubController.pause().resume();
        waitFor("listed", () -> serverList(hub).getAdapter().getCount() == 1);
        assertEquals("Standin-NVR", rowName(serverList(hub), 0));
    }

    @Test
    public void eachValidationMessage() throws Exception {
        saveNVR();
        NewServer add = addScreen();
        add.findViewById(R.id.btn_adv).performClick();
        assertEquals(View.VISIBLE, add.findViewById(R.id.IDLAYOUT_ADV).getVisibility());
        assertEquals(str(R.string.simplesettings), ((TextView) add.findViewById(R.id.btn_adv)).getText().toString());
        String port = "" + standIn.getPort();
        // The third case's port 70000 is above 65535, which gives the wrong-port message rather
        // than the empty-port one.
        String[][] cases = {
                { "", port, "admin", "admin", str(R.string.MSG_NVR_IP_ERROR) },
                { "127.0.0.2", "", "admin", "admin", str(R.string.MSG_NVR_PORT_ERROR) },
                { "127.0.0.2", "70000", "admin", "admin", str(R.string.MSG_NVR_PORT_WRONG_ERROR) },
                { "127.0.0.2", port, "", "admin", str(R.string.MSG_USER_NAME_ERROR) },
                { "127.0.0.2", port, "admin", "", str(R.string.MSG_PASSWORD_ERROR) },
                { "127.0.0.1", port, "admin", "admin", str(R.string.ERROR_Duplicated_SERVER) } };
        for (String[] c : cases) {
            fill(add, c[0], c[1], c[2], c[3]);
            done(add);
            assertTrue(c[4], dialogText().contains(c[4]));
            // The message dialog is closed before the next case is filled in.
            clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        }
        assertNull(field(add, "LoginDialog")); // no login was started
    }

    /** Wrong password: the login-failed dialog; "edit connection settings" stays, "save anyway" saves. */
    @Test
    public void wrongPasswordThenEditSettingsOrSaveAnyway() throws Exception {
        NewServer add = addScreen();
        fill(add, "127.0.0.1", "" + standIn.getPort(), "admin", "wrong");
        done(add);
        String failed = str(R.string.Fail_To_Login, "127.0.0.1");
        waitFor("login failed", () -> dialogText().contains(failed));
        // The positive button keeps the screen open for editing, so it must not be finishing.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(add.isFinishing());

        done(add);
        waitFor("login failed again", () -> dialogText().contains(failed));
        // The neutral button saves anyway. The result then carries the save file name as a String
        // extra, unlike a successful login, which carries the NVR itself.
        clickDialogButton(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(add.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        String fileName = shadowOf(add).getResultIntent().getStringExtra("QNNVRDataSource");
        QNNVRInformation saved = QNNVRInformation.readFromFile(new File(add.getExternalFilesDir("nvr"), fileName + ".ser"));
        assertEquals("wrong", saved.getPassword());
    }

    /** Cancel in the login popup, then Done again: the new login goes through and saves. */
    @Test
    public void cancelledLoginThenDoneAgainSaves() throws Exception {
        NewServer add = addScreen();
        fill(add, "127.0.0.1", "" + standIn.getPort(), "admin", "admin");
        done(add);
        // The login popup is created as Done is handled, so it can be read right after done
        // returns.
        PopupWindow popup = field(add, "LoginDialog");
        popup.getContentView().findViewById(R.id.button_Cancel).performClick();
        assertFalse(popup.isShowing());
        done(add);
        waitFor("login", add::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
    }

    /** An https NVR with a self-signed certificate: the user is asked, accepts it, and the login goes on. */
    @Test
    public void untrustedCertificateAcceptedByUser() throws Exception {
        // A second server over https on its own port, using the self-signed keystore from
        // NVRRulesTest.
        NvrStandIn https = NvrStandIn.startHttps(sample, 0, NVRRulesTest.selfSignedKeyStore(), "secret");
        NewServer add = addScreen();
        try {
            add.findViewById(R.id.btn_adv).performClick();
            ((SwitchCompat) add.findViewById(R.id.switchSSL)).setChecked(true);
            fill(add, "127.0.0.1", "" + https.getPort(), "admin", "admin");
            done(add);
            waitFor("certificate question", () -> dialogText().contains(str(R.string.cannot_confirm_address_is_secure)));
            clickDialogButton(DialogInterface.BUTTON_POSITIVE);
            waitFor("login", add::isFinishing);
            QNNVRInformation nvr = (QNNVRInformation) shadowOf(add).getResultIntent().getSerializableExtra("QNNVRDataSource");
            assertTrue(nvr.isSSLcertificate());
            assertTrue(nvr.isUsingSSL());
            assertEquals(4, nvr.channelCount());
        } finally {
            https.stop();
            // The accepted certificate is stored under the NVR's save file name, so it is removed
            // even if the test fails, and later tests start without it.
            CertificateHelper.removeCertification(((QNNVRInformation) field(add, "mNVRInfo")).getSaveFileName(), add);
        }
    }

    /** Edit from the hub's row: show password, SSL and its default ports, auto-detect, ports, priority; save. */
    @Test
    public void editNVRAndSave() throws Exception {
        QNNVRInformation nvr = saveNVR();
        ProfileListOverview hub = hub();
        ListView list = serverList(hub);
        // The row's edit area sets isEditMode and starts NewServer for that NVR.
        list.getAdapter().getView(0, null, list).findViewById(R.id.IDLINEAR_EDIT).performClick();
        assertTrue(NewServer.isEditMode);
        final NewServer edit = newServer(nextStarted());
        assertEquals(str(R.string.Edit_Server), edit.getSupportActionBar().getTitle());
        assertEquals(View.VISIBLE, edit.findViewById(R.id.IDBTN_DELETE).getVisibility());
        EditText password = edit.findViewById(R.id.IDEDIT_PASSWORD);
        assertEquals("admin", password.getText().toString());
        password.setText("admin");
        TextView show = edit.findViewById(R.id.IDTEXT_SHOW);
        show.performClick();
        assertEquals(str(R.string.Hide), show.getText().toString());

        SwitchCompat detect = edit.findViewById(R.id.switchDetectPort);
        assertTrue(detect.isChecked());
        // While auto-detect is on, the more-settings text is disabled; turning auto-detect off
        // enables it.
        assertFalse(edit.findViewById(R.id.IDTEXT_MORE).isEnabled());
        detect.setChecked(false);
        assertTrue(edit.findViewById(R.id.IDTEXT_MORE).isEnabled());
        EditText internal = edit.findViewById(R.id.internal_port_edit);
        EditText external = edit.findViewById(R.id.external_port_edit);
        SwitchCompat ssl = edit.findViewById(R.id.switchSSL);
        String port = "" + standIn.getPort();
        // Turning SSL on and then off again leaves both port fields at the server's port.
        ssl.setChecked(true);
        assertEquals(port, internal.getText().toString());
        assertEquals(port, external.getText().toString());
        ssl.setChecked(false);
        assertEquals(port, internal.getText().toString());
        assertEquals(port, external.getText().toString());

        edit.findViewById(R.id.IDTEXT_MORE).performClick();
        assertEquals(View.VISIBLE, edit.findViewById(R.id.advance_area).getVisibility());
        assertEquals(View.GONE, edit.findViewById(R.id.IDLAYOUT_PORT).getVisibility());
        external.setText("1");
        Spinner priority = edit.findViewById(R.id.host_port_mode_order);
        priority.setSelection(QNNVRInformation.INTERNAL_PORT_ONLY);
        // Advancing the looper lets the spinner's selection callback run before Done reads the
        // setting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        done(edit);
        waitFor("login", edit::isFinishing);

        QNNVRInformation saved = QNNVRInformation.readFromFile(new File(edit.getExternalFilesDir("nvr"), nvr.getSaveFileName() + ".ser"));
        // Internal port stays the server's, external becomes 1, port mode is INTERNAL_PORT_ONLY
        // and auto-detect is off.
        assertEquals(port, saved.getLoginMethod("port"));
        assertEquals("1", saved.getLoginMethod("extPort"));
        assertEquals(QNNVRInformation.INTERNAL_PORT_ONLY, saved.getHostUseInputPortMode());
        assertFalse(saved.isAutoDetect());

        // the next add opens in add mode again
        NVRListActivity.fromWelcome = false;
        Robolectric.buildActivity(NVRListActivity.class).setup().get().findViewById(R.id.IDBTN_ADD_MANUALLY).performClick();
        assertFalse(NewServer.isEditMode);
    }

    @Test
    public void deleteNVR() {
        QNNVRInformation nvr = saveNVR();
        // The static flag is set by hand because no hub row starts this screen.
        NewServer.isEditMode = true;
        NewServer edit = newServer(new Intent(RuntimeEnvironment.getApplication(), NewServer.class)
                .putExtra("QNNVRDataSource", nvr.getSaveFileName()));
        edit.findViewById(R.id.IDBTN_DELETE).performClick();
        assertTrue(dialogText().contains(str(R.string.Are_you_sure_to_delete)));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(edit.isFinishing());
        assertFalse(new File(edit.getExternalFilesDir("nvr"), nvr.getSaveFileName() + ".ser").exists());
        // After a resync from storage, no saved NVR remains.
        QNNVRDataService.sharedInstance().SyncNVRList();
        assertEquals(0, QNNVRDataService.sharedInstance().getSavedNVRSet().size());
    }

    /** From the hub: login popup, cancel, another connection method with priority, channel list. */
    @Test
    public void connectToSavedNVRFromHub() throws Exception {
        QNNVRInformation nvr = saveNVR();
        // Saving a LAN IP and port gives the other-connection list a LAN IP entry to choose.
        nvr.setLoginMethod("local_ip", "127.0.0.1");
        nvr.setLoginMethod("port", "" + standIn.getPort());
        nvr.saveSelf();
        final ProfileListOverview hub = hub();
        final ListView list = serverList(hub);
        list.performItemClick(null, 0, 0);
        PopupWindow popup = field(hub, "LoginDialog");
        assertTrue(texts(popup.getContentView()).contains(str(R.string.Connecting_to) + " Standin-NVR"));
        popup.getContentView().findViewById(R.id.button_Cancel).performClick();
        assertFalse(popup.isShowing());
        // A second and a half of virtual time checks that the cancelled login does not later open
        // the channel list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertNull(nextStarted());

        list.performItemClick(null, 0, 0);
        popup = field(hub, "LoginDialog");
        popup.getContentView().findViewById(R.id.button_UseOtherConnection).performClick();
        Dialog methods = ShadowDialog.getLatestDialog();
        ListView methodList = methods.findViewById(R.id.listView_LoginMethod);
        assertEquals(str(R.string.Use) + " LAN IP", ((java.util.Map<?, ?>) methodList.getAdapter().getItem(0)).get("Method"));
        ((CheckBox) methods.findViewById(R.id.checkBox_LoginPriority)).setChecked(true);
        methodList.performItemClick(null, 0, 0);
        waitFor("channel list", hub::isFinishing);
        Intent channels = nextStarted();
        assertEquals(ChannelListOverview.class.getName(), channels.getComponent().getClassName());
        assertEquals(nvr.getSaveFileName(), channels.getStringExtra("QNNVRDataSource"));
        QNNVRInformation saved = QNNVRInformation.readFromFile(new File(hub.getExternalFilesDir("nvr"), nvr.getSaveFileName() + ".ser"));
        assertEquals("http://127.0.0.1:" + standIn.getPort() + "/cgi-bin/authLogin.cgi", saved.getProityLoginURL().toString());
    }

    @Test
    public void switchedTabIsKept() {
        saveNVR();
        ActivityController<ProfileListOverview> hubController = hubController();
        ProfileListOverview hub = hubController.get();
        assertEquals(0, ((android.support.v4.view.ViewPager) hub.findViewById(R.id.pager)).getCurrentItem());
        serverList(hub);
        hubController.pause();
        ProfileListOverview again = hub();
        assertEquals(1, ((android.support.v4.view.ViewPager) again.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void backTwiceQuits() {
        ProfileListOverview hub = hub();
        hub.onBackPressed();
        assertEquals(str(R.string.exit_backkey_warning), ShadowToast.getTextOfLatestToast());
        assertFalse(hub.isFinishing());
        SecurityManager old = System.getSecurityManager();
        // This SecurityManager permits every check except exit, which it turns into an exception.
        // System.exit from the second back press then surfaces in the test instead of ending the
        // JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            hub.onBackPressed();
            fail("no exit");
        } catch (SecurityException e) {
            assertEquals("exit 1", e.getMessage());
        } finally {
            // The previous manager is restored whatever the outcome, so later tests can exit
            // normally.
            System.setSecurityManager(old);
        }
        // The hub is already finishing when exit is called.
        assertTrue(hub.isFinishing());
    }
}
