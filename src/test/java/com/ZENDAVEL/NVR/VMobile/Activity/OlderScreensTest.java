/*
 * Robolectric tests for the older list, profile, camera-settings, preset, log-search and about
 * screens, each built directly from an intent. A test seeds storage first, either through
 * NVRProfile, which writes SharedPreferences files named after the store, or through
 * QNNVRInformation.saveSelf. startApp then binds NVRService and runs the application's init,
 * waiting for the service's first notification. Screens are then built and driven by clicks, and
 * the tests check their rows, the intents they start, their dialogs, and the preference files they
 * rewrite. An NvrStandIn server started in setUp answers on loopback at a port read back with
 * getPort. tearDown stops it and destroys the bound service. tabIntent wires a delegate that
 * records tab-host callbacks into tabHost for later comparison.
 */
package com.ZENDAVEL.NVR.VMobile.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.time.Duration;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import com.ZENDAVEL.NVR.VMobile.R;
import com.ZENDAVEL.NVR.VMobile.TestHost;
import com.ZENDAVEL.NVR.VMobile.Application.MobileNVRApplication;
import com.ZENDAVEL.NVR.VMobile.DataService.QNNVRChannelInformation;
import com.ZENDAVEL.NVR.VMobile.DataService.QNNVRDataService;
import com.ZENDAVEL.NVR.VMobile.DataService.QNNVRInformation;
import com.ZENDAVEL.VMobile.Data.NVRChannelInfo;
import com.ZENDAVEL.VMobile.Data.NVRInfo;
import com.ZENDAVEL.VMobile.Data.NVRProfile;
import com.ZENDAVEL.VMobile.Service.NVRService;
import com.ZENDAVEL.VMobile.Service.NVRServiceController;
import com.ZENDAVEL.android.util.QNTabIntent;

import nvrstandin.NvrStandIn;

/**
 * The older screens, opened by intent as their tab host did, over the older store (written by
 * NVRProfile itself) and the stand-in NVR on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class OlderScreensTest {

    /**
     * Name of the main older store. NVRProfile saves into a SharedPreferences file of this name,
     * which prefs() reads back.
     */
    private static final String INI = "MobileNVR_Ini_File";
    /**
     * Channel names shared by the older servers and the newer store; storeNewer indexes this
     * array, so it takes at most four channels.
     */
    private static final String[] CHANNELS = { "Front-Door", "Garage", "Backyard", "Storage" };

    private NvrStandIn nvr;
    private MobileNVRApplication app;
    private ServiceController<NVRService> service;
    /**
     * Log of the tab-host callbacks: "add;", "back;" and "edit <name>;", appended in call order.
     */
    private final StringBuilder tabHost = new StringBuilder();

    @Before
    public void setUp() throws Exception {
        // The NvrStandIn server is started anew for each test from the sample properties file;
        // tests use nvr.getPort() and never a fixed port.
        nvr = NvrStandIn.start(new File("stubs/nvrstandin/sample-nvr.properties"), 0);
        app = (MobileNVRApplication) RuntimeEnvironment.getApplication();
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        QNNVRDataService.sharedInstance().setContext(app);
        QNNVRDataService.sharedInstance().SyncNVRList();
    }

    @After
    public void tearDown() {
        nvr.stop();
        if (service != null)
            service.destroy();   // its threads ask the NVRs again and again
        TestHost.settle();
    }

    /** Port 0 = the stand-in's. */
    private NVRInfo server(String name, String ip, int port, String... channels) {
        // Every channel gets monitor and playback permission 1, and the channel count is the
        // number of names passed. A null ip is passed through as given.
        NVRInfo info = new NVRInfo();
        info.setServerName(name);
        info.setIPAddr(ip);
        info.setPort(port == 0 ? nvr.getPort() : port);
        info.setUserName("admin");
        info.setPassword("admin");
        info.setUseSSL(false);
        info.setChannelCount(channels.length);
        for (int i = 0; i < channels.length; i++) {
            info.setChannelName(i, channels[i]);
            info.setChannelMonitorPermission(i, (byte) 1);
            info.setChannelPlaybackPermission(i, (byte) 1);
        }
        return info;
    }

    /**
     * Writes the servers with saveTotalInfo before release, so the file exists before any screen
     * or startApp reads it.
     */
    private void store(String file, NVRInfo... servers) {
        NVRProfile profile = new NVRProfile();
        profile.init(app, file);
        for (NVRInfo info : servers)
            profile.addNVRInfoToList(info);
        profile.saveTotalInfo();
        profile.release();
    }

    /** The stand-in in the newer store, as NewServer saves it. */
    private void storeNewer(int channels) {
        // Each channel is built with its index and the matching CHANNELS name.
        QNNVRInformation info = new QNNVRInformation();
        info.setNVRName("Standin-NVR");
        info.setNVRIPAddress("127.0.0.1");
        info.setNVROriPort(nvr.getPort());
        info.setUserName("admin");
        info.setPassword("admin");
        for (int i = 0; i < channels; i++)
            info.addChannel(new QNNVRChannelInformation(i, CHANNELS[i], info));
        assertTrue(info.saveSelf());
        // Resyncs so the data service sees the NVR just written.
        QNNVRDataService.sharedInstance().SyncNVRList();
    }

    /** StartActivity's chain: MobileNVRApplication.init loads NVRProfile and binds NVRService. */
    private void startApp() {
        // The service is bound before init, and the callback is registered before it, so the first
        // notification cannot be missed.
        service = TestHost.bindNVRService();
        final boolean[] connected = { false };
        app.registerServiceNotify((id, code, extra1, extra2) -> {
            // Only id 0 counts as connected; |= keeps the flag set once any such notice has
            // arrived.
            connected[0] |= id == 0;
            return false;
        });
        app.init(app);
        // Waits up to ten seconds for the connection notice; startApp fails the test if it never
        // comes.
        assertTrue(TestHost.waitFor(() -> connected[0], 10000));
    }

    /** The profile's servers handed to the service, as ProfileAddList does. */
    private void addProfileServersToService() {
        // Hands every server in the loaded profile to the service controller, so the service
        // starts asking those NVRs; the preset test needs this.
        NVRProfile profile = app.getNVRProfile();
        for (int i = 0; i < profile.getNVRInfoCount(); i++)
            app.getNVRServiceController().addNVRInfo(app.getReceiverAction(), profile.getNVRInfoFromList(i));
    }

    private QNTabIntent tabIntent(Class<?> screen) {
        QNTabIntent intent = new QNTabIntent(app, screen);
        intent.delegate = new QNTabIntent.backBehaviorListener() {
            public void notifyBackClick(int tabId) { tabHost.append("back;"); }
            public void notifyAddNewServer() { tabHost.append("add;"); }
            // Returns true to the screen after recording the profile name it passed.
            public boolean notifyEditingProfileNameClick(int tabId, String field) {
                tabHost.append("edit " + field + ";");
                return true;
            }
        };
        return intent;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private static View row(ListView list, int position) {
        // Builds a new row view from the adapter with no recycled view, so it reflects the
        // adapter's data at the moment of the call.
        return list.getAdapter().getView(position, null, list);
    }

    private SharedPreferences prefs(String file) {
        // Mode 0 is Context.MODE_PRIVATE.
        return app.getSharedPreferences(file, 0);
    }

    private static void clickDialogButton(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // A wait with a zero timeout and a condition that is already true, run after the click and
        // before the caller's asserts.
        TestHost.waitFor(() -> true, 0);
    }

    @Test
    public void serverListOpensTheTappedServersOwnProfile() {
        // The older store has the server with four channels, while the newer store has the same
        // NVR with none.
        store(INI, server("Standin-NVR", "127.0.0.1", 0, CHANNELS));
        storeNewer(0);
        startApp();
        ServerList screen = Robolectric.buildActivity(ServerList.class).setup().get();

        ListView list = screen.getListView();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Standin-NVR", text(row(list, 0), R.id.IDTEXT_SERVER_NAME));
        // By the time the list shows, a per-server profile file "Server#-<name>" holds that one
        // server.
        assertEquals(1, prefs("Server#-Standin-NVR").getInt("NVR Info@Count", 0));

        list.performItemClick(row(list, 0), 0, 0);
        // Tapping switches the application's profile to that per-server file, which carries the
        // four channels of the older store.
        assertEquals("Server#-Standin-NVR", app.getNVRProfile().applicationProfileName);
        assertEquals(4, app.getNVRProfile().getNVRChannelIndexInfoCount());
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(ChannelListOverview.class.getName(), next.getComponent().getClassName());
        // The default passed is true, so this only passes if the extra is present and false.
        assertFalse(next.getBooleanExtra("play-channel-p", true));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void serverListWithoutServersAsksItsTabHostForANewOne() {
        // Nothing is stored, so the list is empty and the warning dialog opens during setup.
        Robolectric.buildActivity(ServerList.class, tabIntent(ServerList.class)).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.add_server_warning), shadowOf(dialog).getMessage().toString());
        // The positive button reaches the delegate's notifyAddNewServer, logged as "add;".
        clickDialogButton(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("add;", tabHost.toString());
    }

    @Test
    public void serverEditListOpensNewServerForOneAndDeletesOne() {
        // Alpha uses the NvrStandIn port (0 means that port in server()); Bravo is on port 1 with
        // two channels.
        store(INI, server("Alpha", "127.0.0.1", 0, CHANNELS), server("Bravo", "127.0.0.1", 1, "Lobby", "Yard"));
        startApp();
        ServerEditList screen = Robolectric.buildActivity(ServerEditList.class, tabIntent(ServerEditList.class))
                .setup().get();
        ListView list = screen.getListView();
        assertEquals("Bravo", text(row(list, 1), R.id.IDTEXT_SERVER_NAME));

        list.performItemClick(row(list, 1), 1, 1);
        IntentForResult edit = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(NewServer.class.getName(), edit.intent.getComponent().getClassName());
        assertEquals(101, edit.requestCode);
        // Opening NewServer for result (request code 101) passes the tapped row's position as
        // ServerIndex.
        assertEquals(1, edit.intent.getIntExtra("ServerIndex", -1));

        // Deleting row 0 removes Alpha. Bravo moves to NVR-0, only its two channel entries remain,
        // and their server index becomes 0.
        row(list, 0).findViewById(R.id.IDIMAGEBTN_DELETE).performClick();
        SharedPreferences ini = prefs(INI), overview = prefs("Profile#-All cameras");
        assertEquals(1, ini.getInt("NVR Info@Count", 0));
        assertEquals("Bravo", ini.getString("NVR-0@Server Name", null));
        assertEquals(2, ini.getInt("Channel Index Info@Count", 0));
        for (SharedPreferences file : new SharedPreferences[] { ini, overview })
            assertEquals(0, file.getInt("ChannelIndex-%d1@Server Index", -1));
        assertEquals(1, list.getAdapter().getCount());

        screen.onBackPressed();
        assertEquals("back;", tabHost.toString());
    }

    @Test
    public void profileListListsProfilesAndOpensTheTappedOne() {
        store(INI, server("Standin-NVR", "127.0.0.1", 0, CHANNELS));
        // Only the newer store has channels here (4), and they are what the profile row counts.
        storeNewer(4);
        startApp();
        ProfileList screen = Robolectric.buildActivity(ProfileList.class).setup().get();

        ListView list = screen.getListView();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(app.getString(R.string.allcameras), text(row(list, 0), R.id.IDTEXT_PROFILE_NAME));
        assertEquals("1 server(s) 4 channels", text(row(list, 0), R.id.IDTEXT_PROFILE_CONTENT));
        // The profiles file records four channels for profile 0.
        assertEquals(4, prefs("VMobile_Profiles_File").getInt("ProfileIndex-0@Profile_Channel_Number", 0));

        list.performItemClick(row(list, 0), 0, 0);
        // Tapping switches the application's profile to the all-cameras file, which holds one
        // server.
        assertEquals("Profile#-All cameras", app.getNVRProfile().applicationProfileName);
        assertEquals(1, app.getNVRProfile().getNVRInfoCount());
        assertEquals(ChannelListOverview.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void profileEditListListsProfilesEditsOneAndDeletesOne() {
        store(INI, server("Standin-NVR", "127.0.0.1", 0, CHANNELS));
        store("Profile#-Home", server("Standin-NVR", "127.0.0.1", 0, CHANNELS));
        // Three profiles with 4, 3 and 2 channels (4 - i) and one server each; only All cameras
        // and Home have a store written above.
        SharedPreferences.Editor profiles = prefs("VMobile_Profiles_File").edit().putInt("Profiles_Count", 3);
        String[] names = { "All cameras", "Home", "Office" };
        for (int i = 0; i < 3; i++)
            profiles.putString("ProfileIndex-" + i + "@Profile_Name", names[i])
                    .putInt("ProfileIndex-" + i + "@Profile_Nvr_Number", 1)
                    .putInt("ProfileIndex-" + i + "@Profile_Channel_Number", 4 - i);
        profiles.commit();
        startApp();
        ProfileEditList screen = Robolectric.buildActivity(ProfileEditList.class, tabIntent(ProfileEditList.class))
                .setup().get();
        ListView list = screen.getListView();
        assertEquals("Home", text(row(list, 1), R.id.IDTEXT_PROFILE_NAME));
        assertEquals("1 server(s) 3 channels", text(row(list, 1), R.id.IDTEXT_PROFILE_CONTENT));

        list.performItemClick(row(list, 2), 2, 2);
        // The delegate receives the profile's file name ("Profile#-" plus the name) before the
        // edit screen starts.
        assertEquals("edit Profile#-Office;", tabHost.toString());
        Intent edit = shadowOf(screen).getNextStartedActivity();
        assertEquals(ProfileAddBigList.class.getName(), edit.getComponent().getClassName());
        assertEquals("Office", edit.getStringExtra("Edit_Profile_Name"));

        // Deleting Home leaves two profiles: Office moves up to index 1, and Home's own preference
        // file is emptied.
        row(list, 1).findViewById(R.id.IDIMAGEBTN_DELETE).performClick();
        SharedPreferences after = prefs("VMobile_Profiles_File");
        assertEquals(2, after.getInt("Profiles_Count", 0));
        assertEquals("Office", after.getString("ProfileIndex-1@Profile_Name", null));
        assertTrue(prefs("Profile#-Home").getAll().isEmpty());
        assertEquals(2, list.getAdapter().getCount());
    }

    /** Names the profile, ticks every server row of ProfileAddList and goes on. */
    private ActivityController<ProfileAddList> addProfile(String name) {
        // Each row's checkbox is clicked once, so every row ends up ticked (they start unticked),
        // and then the forward button is pressed.
        ActivityController<ProfileAddList> controller = Robolectric.buildActivity(ProfileAddList.class).setup();
        ProfileAddList screen = controller.get();
        ((EditText) screen.findViewById(R.id.EditTextView)).setText(name);
        LinearLayout rows = (LinearLayout) screen.findViewById(R.id.llNVRList);
        for (int i = 0; i < rows.getChildCount(); i++)
            rows.getChildAt(i).findViewById(R.id.ckboxNVR).performClick();
        screen.findViewById(R.id.imgbtnForward).performClick();
        return controller;
    }

    @Test
    public void profileAddListNamesAProfileAndPicksTheTickedServers() {
        // Bravo shares Alpha's address, so it gets no row; Charlie (stored without an address, as
        // only 127.0.0.1 may be used here) has the second row
        store(INI, server("Alpha", "127.0.0.1", 0, CHANNELS), server("Bravo", "127.0.0.1", 1, "Lobby"),
                server("Charlie", null, 80, "Hall"));
        // Registers "Office" as an existing profile at index 1, so that name is refused as a
        // duplicate below.
        prefs("VMobile_Profiles_File").edit().putInt("Profiles_Count", 2)
                .putString("ProfileIndex-1@Profile_Name", "Office").commit();
        startApp();
        // a blank or taken name, or no server ticked, is refused
        int[] refusals = { R.string.enter_profile_name, R.string.duplicate_name, R.string.select_server };
        // Paired with refusals: an empty name, an existing name, then a new name with no server
        // ticked. Each shows its message and starts nothing.
        String[] names = { "", "Office", "Home" };
        for (int i = 0; i < 3; i++) {
            ProfileAddList refused = Robolectric.buildActivity(ProfileAddList.class).setup().get();
            ((EditText) refused.findViewById(R.id.EditTextView)).setText(names[i]);
            refused.findViewById(R.id.imgbtnForward).performClick();
            assertEquals(app.getString(refusals[i]),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            assertNull(shadowOf(refused).getNextStartedActivity());
        }

        ProfileAddList screen = addProfile("Home").get();

        // Two rows, not three, because Bravo shares Alpha's address.
        assertEquals(2, ((LinearLayout) screen.findViewById(R.id.llNVRList)).getChildCount());
        // The ticked servers are written to a "Profile#-temp" store, in row order, before the
        // channel screen opens.
        SharedPreferences temp = prefs("Profile#-temp");
        assertEquals(2, temp.getInt("NVR Info@Count", 0));
        assertEquals("Alpha", temp.getString("NVR-0@Server Name", null));
        assertEquals("Charlie", temp.getString("NVR-1@Server Name", null));
        assertEquals("Profile#-temp", app.getNVRProfile().applicationProfileName);
        // The channel list opens for result with request code 104 and carries the typed name.
        IntentForResult next = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(ProfileAddChannelList.class.getName(), next.intent.getComponent().getClassName());
        assertEquals(104, next.requestCode);
        assertEquals("Home", next.intent.getStringExtra("Profile_Name"));
    }

    @Test
    public void profileAddChannelListShowsThumbnailsEditsAndSavesTheProfile() {
        store(INI, server("Alpha", "127.0.0.1", 0, CHANNELS));
        startApp();
        ActivityController<ProfileAddList> adding = addProfile("Home");
        Intent next = shadowOf(adding.get()).getNextStartedActivityForResult().intent;
        ProfileAddChannelList screen = Robolectric.buildActivity(ProfileAddChannelList.class, next).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.IDLIST_INFO);
        // The header shows the profile name passed in the intent's extra.
        assertEquals("Home", text(screen, R.id.IDTEXT_HEADER_TITLE));
        assertEquals(4, list.getAdapter().getCount());
        // Row 1 is "2. Garage". After the reorder below, row 2 is "1. Front-Door", so the number
        // comes from the channel, not the row.
        assertEquals("2. Garage", text(row(list, 1), R.id.IDTEXT_CHANNEL_NAME));

        // thumbnails come from the NVR one after another (the fault and not-set pictures are 64 wide)
        final NVRInfo alpha = app.getNVRProfile().getNVRInfoFromList(0);
        // Waits up to fifteen seconds until each of the four channels has a bitmap wider than 64,
        // meaning real thumbnails have replaced the placeholder images.
        assertTrue(TestHost.waitFor(() -> {
            NVRChannelInfo channels = app.getNVRServiceController().getNVRChannelInfo(app.getReceiverAction(), alpha);
            for (int i = 0; i < 4; i++)
                if (channels == null || channels.getChannelBitmap(i) == null || channels.getChannelBitmap(i).getWidth() <= 64)
                    return false;
            return true;
        }, 15000));

        row(list, 1).findViewById(R.id.IDIMAGEBTN_DELETE).performClick();
        assertEquals(3, list.getAdapter().getCount());
        // The left button asks for confirmation; accepting restores all four channels.
        screen.findViewById(R.id.IDBTN_LEFT).performClick();
        clickDialogButton((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(4, list.getAdapter().getCount());

        // Removing Garage again leaves Front-Door, Backyard and Storage. drop(0, 2) then moves
        // Front-Door to the end, which gives Backyard, Storage, Front-Door.
        row(list, 1).findViewById(R.id.IDIMAGEBTN_DELETE).performClick();
        screen.drop(0, 2);
        assertEquals("1. Front-Door", text(row(list, 2), R.id.IDTEXT_CHANNEL_NAME));
        screen.findViewById(R.id.IDBTN_RIGHT).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        // The result is handed back to ProfileAddList by hand, and only then is the profile saved.
        shadowOf(adding.get()).receiveResult(next, Activity.RESULT_OK, null);
        SharedPreferences home = prefs("Profile#-Home"), profiles = prefs("VMobile_Profiles_File");
        assertEquals(3, home.getInt("Channel Index Info@Count", 0));
        // Channel indices 2, 3 and 0 are Backyard, Storage and Front-Door, the order left after
        // the edit.
        int[] order = { 2, 3, 0 };
        for (int i = 0; i < 3; i++)
            assertEquals(order[i], home.getInt("ChannelIndex-%d" + i + "@Channel Index", -1));
        // Home lands at index 1 of the profiles file, after the entry at index 0.
        assertEquals("Home", profiles.getString("ProfileIndex-1@Profile_Name", null));
        assertEquals(3, profiles.getInt("ProfileIndex-1@Profile_Channel_Number", 0));
    }

    @Test
    public void cameraSettingsShowsTheChannelsAndEachOnesMenu() {
        store(INI, server("Standin-NVR", "127.0.0.1", 0, CHANNELS));
        startApp();
        CameraSettings screen = Robolectric.buildActivity(CameraSettings.class,
                new Intent(app, CameraSettings.class).putExtra(CameraSettings.editNVRInfoIdx, 0)).setup().get();
        ViewGroup rows = (ViewGroup) screen.findViewById(R.id.llCameraInfoContainer);
        assertEquals(4, rows.getChildCount());
        assertEquals("Garage", text(rows.getChildAt(1), R.id.tvCameraName));
        assertEquals("Standin-NVR", text(rows.getChildAt(1), R.id.tvServerName));

        rows.getChildAt(1).findViewById(R.id.imgbtnSettings).performClick();
        // The settings button opens a popup menu with three items; clicking one closes it.
        PopupWindow menu = shadowOf(app).getLatestPopupWindow();
        ViewGroup items = (ViewGroup) menu.getContentView();
        assertEquals(3, items.getChildCount());
        assertEquals(app.getString(R.string.Recording_Settings), ((TextView) items.getChildAt(1)).getText().toString());
        items.getChildAt(1).performClick();
        assertFalse(menu.isShowing());
    }

    @Test
    public void presetListReadsTheChannelsPresetsAndGoesToOne() {
        store(INI, server("Standin-NVR", "127.0.0.1", 0, CHANNELS));
        startApp();
        // Without this, the service would never query the NVR, and the preset list would never
        // load.
        addProfileServersToService();
        PresetListOverview screen = Robolectric.buildActivity(PresetListOverview.class,
                new Intent(app, PresetListOverview.class).putExtra("FocusListChannelIndex", 0)).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.IDLIST_INFO);
        // If the list never shows, the failure message reports the screen's state and the
        // broadcasts sent.
        if (!TestHost.waitFor(() -> list.getVisibility() == View.VISIBLE, 10000))
            fail(presetScreen(screen));
        assertEquals(3, list.getAdapter().getCount());
        // Row 2 reads "4. Gate", so the number is the NVR's preset number, not the row position.
        assertEquals("4. Gate", text(row(list, 2), R.id.IDTEXT_PRESET_NAME));

        list.performItemClick(row(list, 2), 2, 2);
        // the control thread sends the queued preset 100 ms later, on the app's clock
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        if (!TestHost.waitFor(screen::isFinishing, 10000))
            fail(presetScreen(screen));
    }

    /** For a failed wait: what the preset screen shows, and the id/code of each broadcast sent. */
    private String presetScreen(Activity screen) {
        StringBuilder sent = new StringBuilder();
        // Records each broadcast's id and return code, with -1 when the extra is absent.
        for (Intent broadcast : shadowOf(app).getBroadcastIntents())
            sent.append(' ').append(broadcast.getIntExtra(NVRServiceController.BROADCAST_ID, -1))
                    .append('/').append(broadcast.getIntExtra(NVRServiceController.RETURN_CODE, -1));
        return "loading " + screen.findViewById(R.id.IDRELATIVE_LOADING).isShown()
                + ", no-preset message " + screen.findViewById(R.id.IDRELATIVE_INFO_MSG).isShown()
                + ", list " + screen.findViewById(R.id.IDLIST_INFO).isShown() + "; broadcasts (id/code):" + sent;
    }

    @Test
    public void logsSearchReturnsTheChosenServerAndTimeWindow() {
        store(INI, server("Standin-NVR", "127.0.0.1", 0, CHANNELS));
        startApp();
        LogsSearch screen = Robolectric.buildActivity(LogsSearch.class).setup().get();
        Spinner servers = (Spinner) screen.findViewById(R.id.IDSPINNER_SERVER);
        // With one server stored, the spinner starts on it.
        assertEquals("Standin-NVR", servers.getSelectedItem());
        ((Spinner) screen.findViewById(R.id.IDSPINNER_TIME)).setSelection(3);
        screen.findViewById(R.id.IDBTN_SEARCH).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals(0, result.getIntExtra(LogsSearch.SEARCH_LOGS_NVR_INFO_INDEX, -1));
        // Time spinner position 3 comes back as 360 in SEARCH_LOGS_TIME.
        assertEquals(360, result.getIntExtra(LogsSearch.SEARCH_LOGS_TIME, -1));

        LogsSearch other = Robolectric.buildActivity(LogsSearch.class).setup().get();
        other.findViewById(R.id.IDBTN_PLAYBACK).performClick();
        // The playback button sets the result code to its own view id and finishes the screen.
        assertEquals(R.id.IDBTN_PLAYBACK, shadowOf(other).getResultCode());
        assertTrue(other.isFinishing());
    }

    @Test
    public void aboutInfoShowsEachPageAndItsFeedback() {
        // Parallel arrays: each page key gives the expected title and the HTML resource loaded
        // into the WebView.
        String[] pages = { "feature", "disclaimer", "about" };
        int[] titles = { R.string.REQUIREMENT_FEATURES, R.string.DISCLAIMER, R.string.about_qnap };
        int[] contents = { R.string.QNAPDetail, R.string.DisclaimerDetial, R.string.html_content };
        for (int i = 0; i < 3; i++) {
            AboutInfo screen = Robolectric.buildActivity(AboutInfo.class,
                    new Intent(app, AboutInfo.class).putExtra("AboutPage", pages[i])).setup().get();
            assertEquals(app.getString(titles[i]), text(screen, R.id.tvTitle));
            assertEquals(app.getString(contents[i]),
                    shadowOf((WebView) screen.findViewById(R.id.IDWEBVIEW_INFO)).getLastLoadDataWithBaseURL().data);
            // Only the "about" page is checked for the feedback menu item, which starts a chooser
            // intent.
            if (i == 2) {
                shadowOf(screen).clickMenuItem(R.id.action_feedback);
                assertEquals(Intent.ACTION_CHOOSER, shadowOf(screen).getNextStartedActivity().getAction());
            }
        }
    }
}
