/*
 * Robolectric tests for profiles, driven through the screens a user would touch: the hub
 * ProfileListOverview, ProfileAddBigList, EditChannelList, ChannelListOverview, LiveView and
 * NewServer, plus direct checks of QNNVRProfile's channel rules. Every test starts with two saved
 * NVRs built from NvrStandIn objects in setUp. Profiles are made through the UI or with
 * saveProfile, and are checked by reading the files back from the app's external "profile"
 * directory. Screens are hosted one at a time: a test captures the intent a screen started and
 * passes it to Robolectric.buildActivity to get the next screen. The static helpers find views by
 * their visible text and climb up to list rows.
 */
package com.ZENDAVEL.NVR.VMobile.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import org.robolectric.shadows.ShadowToast;

import com.ZENDAVEL.NVR.VMobile.R;
import com.ZENDAVEL.NVR.VMobile.TestHost;
import com.ZENDAVEL.NVR.VMobile.DataService.QNNVRChannelInformation;
import com.ZENDAVEL.NVR.VMobile.DataService.QNNVRDataService;
import com.ZENDAVEL.NVR.VMobile.DataService.QNNVRInformation;
import com.ZENDAVEL.NVR.VMobile.DataService.QNNVRProfile;

import nvrstandin.NvrStandIn;

@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {

    /**
     * Each NvrStandIn holds resources until tearDown calls stop() on it; both are stopped even
     * when a test fails.
     */
    private NvrStandIn standIn1, standIn2;
    /**
     * The saved NVR records in the order given to saveAll. nvr1 is always North-NVR and nvr2 is
     * always South-NVR, and the expected names in the assertions depend on this.
     */
    private QNNVRInformation nvr1, nvr2;

    @Before
    public void setUp() throws Exception {
        // Distinct names let findText pick out each NVR's row in the lists, and distinct MACs keep
        // the two NVRs apart.
        standIn1 = SavedNvrs.standIn("North-NVR", "02:00:00:00:00:01");
        standIn2 = SavedNvrs.standIn("South-NVR", "02:00:00:00:00:02");
        SavedNvrs.freshDataService();
        // saveAll returns one record per argument, in argument order.
        QNNVRInformation[] nvrs = SavedNvrs.saveAll(standIn1, standIn2);
        nvr1 = nvrs[0];
        nvr2 = nvrs[1];
    }

    @After
    public void tearDown() {
        standIn1.stop();
        standIn2.stop();
        // The data service is a shared singleton that outlives each test, so the current profile a
        // screen may have set is cleared here.
        QNNVRDataService.sharedInstance().setCurrentProfile(null);
        TestHost.settle();
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void createProfileFromTheHubAndItIsListedWithItsChannelCount() {
        // The controller is kept so the same hub can later be paused and resumed, which makes it
        // show the new profile.
        ActivityController<ProfileListOverview> hubCtl = Robolectric.buildActivity(ProfileListOverview.class).setup();
        ProfileListOverview hub = hubCtl.get();
        hub.btnAdd.performClick();
        // The add dialog's profile button starts ProfileAddBigList. The test only captures that
        // intent and then builds the screen itself.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_Add_profile).performClick();
        Intent add = TestHost.nextStartedActivity(1000);
        assertEquals(ProfileAddBigList.class.getName(), add.getComponent().getClassName());

        ProfileAddBigList screen = Robolectric.buildActivity(ProfileAddBigList.class, add).setup().get();
        assertEquals(screen.getString(R.string.add_profile), screen.getSupportActionBar().getTitle());
        // The tick order becomes the profile's channel order: Front-Door and Garage of North-NVR,
        // then Backyard of South-NVR. That is why index 2 belongs to South-NVR below.
        tick(screen, "North-NVR", "Front-Door", "Garage");
        tick(screen, "South-NVR", "Backyard");
        ((EditText) screen.findViewById(R.id.etProfileName)).setText("Home");
        // Saving with a name and at least one ticked channel writes the profile file and finishes
        // the screen.
        shadowOf(screen).clickMenuItem(R.id.action_save_profile);
        assertTrue(screen.isFinishing());
        QNNVRProfile saved = savedProfile("Home");
        assertEquals(3, saved.channelCount());
        assertEquals("South-NVR", saved.getChannel(2).getNVR().getNVRName());

        // The hub loads its rows asynchronously, so the test waits up to 10 s for the new row's
        // text after resume.
        hubCtl.pause().resume();
        assertTrue(TestHost.waitFor(() -> findText(hub.getWindow().getDecorView(), "Home") != null, 10000));
        View row = rowOf(findText(hub.getWindow().getDecorView(), "Home"));
        // The summary joins the nServer format filled with 2 and the nChannel format filled with
        // 3, separated by a space: 2 NVRs, 3 channels.
        assertEquals(String.format(hub.getString(R.string.nServer), 2) + " "
                + String.format(hub.getString(R.string.nChannel), 3), text(row, R.id.IDTEXT_PROFILE_CONTENT));
    }

    @Test
    public void emptyOrDuplicateNameIsRefused() {
        // An existing "Home" profile is saved first, so that the second save attempt below hits
        // the duplicate-name check.
        saveProfile("Home", nvr1.getChannel(0));
        ProfileAddBigList screen = Robolectric.buildActivity(ProfileAddBigList.class).setup().get();
        tick(screen, "South-NVR", "Garage");
        EditText name = (EditText) screen.findViewById(R.id.etProfileName);

        // A name made only of spaces counts as empty and produces the enter_profile_name toast.
        name.setText("  ");
        shadowOf(screen).clickMenuItem(R.id.action_save_profile);
        assertEquals(screen.getString(R.string.enter_profile_name), ShadowToast.getTextOfLatestToast());
        name.setText("Home");
        shadowOf(screen).clickMenuItem(R.id.action_save_profile);
        assertEquals(screen.getString(R.string.duplicate_name), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        // Only the file written by saveProfile exists, which shows that neither refused save wrote
        // anything.
        assertEquals(1, profileFiles().length);
    }

    @Test
    public void openProfileShowsItsChannelsOfBothNvrsAndLiveView() {
        // The profile holds Front-Door of North-NVR, then Garage and Backyard of South-NVR. The
        // channel screen must list them in exactly this order.
        QNNVRProfile home = saveProfile("Home", nvr1.getChannel(0), nvr2.getChannel(1), nvr2.getChannel(2));
        View row = hubRow("Home");
        ListView tab = (ListView) row.getParent();
        // Clicking a hub row passes the profile's save file name as "QNNVRDataSource" to
        // ChannelListOverview.
        tab.performItemClick(row, tab.getPositionForView(row), 0);
        Intent open = TestHost.nextStartedActivity(1000);
        assertEquals(ChannelListOverview.class.getName(), open.getComponent().getClassName());
        assertEquals(home.getSaveFileName(), open.getStringExtra("QNNVRDataSource"));

        ChannelListOverview channels = Robolectric.buildActivity(ChannelListOverview.class, open).setup().get();
        ListView list = (ListView) channels.findViewById(R.id.IDLIST_INFO);
        // The result of this wait is not checked. If the rows never arrive, the list assertion
        // below fails instead.
        TestHost.waitFor(() -> list.getChildCount() == 3, 10000);
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++)
            shown.add(text(list.getChildAt(i), R.id.IDTEXT_CHANNEL_NAME) + "@" + text(list.getChildAt(i), R.id.IDTEXT_SERVER_NAME));
        assertEquals("[Front-Door@North-NVR, Garage@South-NVR, Backyard@South-NVR]", shown.toString());

        // Position 2 is Backyard. LiveView receives the profile file name plus the position as the
        // string "2", not an NVR channel index.
        list.performItemClick(list.getChildAt(2), 2, 2);
        Intent live = TestHost.nextStartedActivity(1000);
        assertEquals(LiveView.class.getName(), live.getComponent().getClassName());
        assertEquals(home.getSaveFileName(), live.getStringExtra("QNNVRDataSource"));
        assertEquals("2", live.getStringExtra("QNNVRChannelInformation"));
        ActivityController<LiveView> liveView = Robolectric.buildActivity(LiveView.class, live).setup();
        assertFalse(liveView.get().isFinishing());
        liveView.pause().stop().destroy();   // its snapshot receivers would outlive the test
    }

    @Test
    public void editProfileRenameChannelsReorderAndDelete() {
        // Home holds Front-Door (North-NVR), Garage (North-NVR) and Front-Door (South-NVR). The
        // row's edit pencil opens ProfileAddBigList pre-filled, with the editprofile title.
        QNNVRProfile home = saveProfile("Home", nvr1.getChannel(0), nvr1.getChannel(1), nvr2.getChannel(0));
        hubRow("Home").findViewById(R.id.IDLINEAR_EDIT).performClick();
        Intent edit = TestHost.nextStartedActivity(1000);
        ProfileAddBigList screen = Robolectric.buildActivity(ProfileAddBigList.class, edit).setup().get();
        EditText name = (EditText) screen.findViewById(R.id.etProfileName);
        assertEquals("Home", name.getText().toString());
        assertEquals(screen.getString(R.string.editprofile), screen.getSupportActionBar().getTitle());
        name.setText("Office");
        tick(screen, "North-NVR", "Garage");       // removes it
        tick(screen, "South-NVR", "Backyard");     // adds it: Front-Door, Front-Door(S), Backyard

        // btnOrderChannels hands the current unsaved selection to EditChannelList. The captured
        // intent carries it there.
        screen.findViewById(R.id.btnOrderChannels).performClick();
        Intent order = shadowOf(screen).getNextStartedActivity();
        assertEquals(EditChannelList.class.getName(), order.getComponent().getClassName());
        EditChannelList editor = Robolectric.buildActivity(EditChannelList.class, order).setup().get();
        ListView list = (ListView) editor.findViewById(R.id.IDLIST_INFO);
        TestHost.waitFor(() -> list.getChildCount() == 3, 2000);
        drag(list, 0, 2);                          // Front-Door(S), Backyard, Front-Door
        TestHost.waitFor(() -> true, 0);
        // After the drag, row 1 is Backyard.
        list.getChildAt(1).findViewById(R.id.IDIMAGEBTN_DELETE).performClick();   // Backyard
        TestHost.waitFor(() -> true, 0);
        // Row 0 is Front-Door (South-NVR). Deleting it leaves only Front-Door (North-NVR).
        list.getChildAt(0).findViewById(R.id.IDIMAGEBTN_DELETE).performClick();
        TestHost.waitFor(() -> true, 0);
        // Deleting the only channel left is refused with the NoChannelWarning toast, so one row
        // remains.
        list.getChildAt(0).findViewById(R.id.IDIMAGEBTN_DELETE).performClick();   // the last one stays
        assertEquals(editor.getString(R.string.NoChannelWarning), ShadowToast.getTextOfLatestToast());
        TestHost.waitFor(() -> true, 0);
        assertEquals(1, list.getChildCount());
        editor.onBackPressed();
        // The result is delivered by hand because the two screens were built separately. Even with
        // RESULT_CANCELED, the order and deletions reach the profile screen.
        shadowOf(screen).receiveResult(order, Activity.RESULT_CANCELED, null);

        // back in the profile screen: the order and deletions of EditChannelList, then saved
        TestHost.waitFor(() -> true, 0);
        shadowOf(screen).clickMenuItem(R.id.action_save_profile);
        // The rename keeps the same save file name, so the file is rewritten and no profile called
        // Home remains.
        assertNull(savedProfileOrNull("Home"));
        QNNVRProfile office = savedProfile("Office");
        assertEquals(home.getSaveFileName(), office.getSaveFileName());
        assertEquals(1, office.channelCount());
        assertEquals("North-NVR", office.getChannel(0).getNVR().getNVRName());
        // The one channel left is North-NVR's channel index 0, Front-Door, which was first moved
        // to the end by the drag.
        assertEquals(0, office.getChannel(0).getChIdx());
    }

    @Test
    public void streamChosenInLiveViewIsKeptForTheProfile() {
        // Position 0 is a South-NVR channel and position 1 is Front-Door of North-NVR. LiveView is
        // opened at position "1", which is Front-Door.
        QNNVRProfile home = saveProfile("Home", nvr2.getChannel(1), nvr1.getChannel(0));
        QNNVRDataService ds = QNNVRDataService.sharedInstance();
        Intent open = new Intent(RuntimeEnvironment.getApplication(), LiveView.class)
                .putExtra("QNNVRDataSource", home.getSaveFileName()).putExtra("QNNVRChannelInformation", "1");
        ActivityController<LiveView> liveCtl = Robolectric.buildActivity(LiveView.class, open).setup();
        try {
            // LiveView fetches the stream list from the NVR. The menu is used only after
            // Front-Door has its three entries.
            TestHost.waitFor(() -> nvr1.getChannel(0).getStreamInfoList().length == 3, 10000);   // LiveView asks the NVR
            shadowOf(liveCtl.get()).clickMenuItem(R.id.action_more);
            ShadowDialog.getLatestDialog().findViewById(R.id.action_video_compression).performClick();
            ListView rows = ShadowDialog.getLatestDialog().findViewById(R.id.lv_Stream);
            assertEquals("Front-Door's two streams and low bandwidth", 3, rows.getAdapter().getCount());
            // Choosing row 1 stores stream index 1 for profile position 1.
            rows.performItemClick(null, 1, 1);
        } finally {
            // The LiveView is destroyed even when an assertion fails, so it cannot outlive the
            // test.
            liveCtl.pause().stop().destroy();
        }
        ds.setCurrentProfile(null);
        // The profile is looked up again by its save file name once no profile is current.
        QNNVRProfile reopened = (QNNVRProfile) ds.getDatasourceFromFileName(home.getSaveFileName());
        assertEquals(1, reopened.getChannelStream(1));
        // Position 0 was never changed, so it reads the default 0.
        assertEquals(0, reopened.getChannelStream(0));

        // renaming it keeps the choice; removing a channel drops the choices (they go by position)
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), ProfileAddBigList.class)
                .putExtra("QNNVRDataSource", home.getSaveFileName());
        // This intent matches the one the edit pencil sends: only the save file name.
        ProfileAddBigList screen = Robolectric.buildActivity(ProfileAddBigList.class, edit).setup().get();
        ((EditText) screen.findViewById(R.id.etProfileName)).setText("Home 2");
        shadowOf(screen).clickMenuItem(R.id.action_save_profile);
        // Saving under a new name keeps position 1's stream choice.
        assertEquals(1, savedProfile("Home 2").getChannelStream(1));
        reopened = (QNNVRProfile) ds.getDatasourceFromFileName(home.getSaveFileName());
        // Removing position 0 shifts the channels, so the choices kept by position are dropped and
        // position 1 reads 0.
        reopened.removeChannelAtIndex(0);
        assertEquals(0, reopened.getChannelStream(1));
    }

    @Test
    public void deletingAnNvrDropsItsChannelsAndEmptyProfiles() {
        // Mixed has one channel from each NVR, and NorthOnly has only a North-NVR channel.
        // Deleting North-NVR therefore shows both outcomes.
        saveProfile("Mixed", nvr1.getChannel(0), nvr2.getChannel(1));
        saveProfile("NorthOnly", nvr1.getChannel(2));
        // isEditMode is static and outlives the test, so the finally block always resets it.
        NewServer.isEditMode = true;                // as the edit pencil of the server row does
        try {
            Intent edit = new Intent(RuntimeEnvironment.getApplication(), NewServer.class)
                    .putExtra("QNNVRDataSource", nvr1.getSaveFileName());
            NewServer screen = Robolectric.buildActivity(NewServer.class, edit).setup().get();
            screen.findViewById(R.id.IDBTN_DELETE).performClick();
            Dialog confirm = ShadowDialog.getLatestDialog();
            ((android.support.v7.app.AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            TestHost.waitFor(() -> true, 0);
            assertTrue(screen.isFinishing());
        } finally {
            NewServer.isEditMode = false;
        }
        QNNVRProfile mixed = savedProfile("Mixed");
        assertEquals(1, mixed.channelCount());
        assertEquals("South-NVR", mixed.getChannel(0).getNVR().getNVRName());
        // NorthOnly lost its only channel, so its file is gone and not just emptied.
        assertNull(savedProfileOrNull("NorthOnly"));
    }

    // ---------------------------------------------------------------- profile rules

    @Test
    public void channelRulesAddRemoveInsert() {
        // a and b belong to North-NVR, and c belongs to South-NVR.
        QNNVRChannelInformation a = nvr1.getChannel(0), b = nvr1.getChannel(1), c = nvr2.getChannel(0);
        QNNVRProfile p = new QNNVRProfile("P");
        assertTrue(p.addChannel(a));
        assertTrue(p.addChannel(c));
        // A fresh getChannel call still refers to a channel already in the profile, so the add is
        // refused.
        assertFalse("a channel is in a profile once", p.addChannel(nvr1.getChannel(0)));
        // insertChannel refuses a channel already present, whatever the index.
        assertFalse(p.insertChannel(0, a));
        // Inserting at 1 gives a, b, c.
        assertTrue(p.insertChannel(1, b));
        assertEquals(b, p.getChannel(1));
        assertEquals(c, p.getChannel(2));
        // Index 3 equals the count and -1 is negative. Both are out of range, so they return false
        // and change nothing.
        assertFalse(p.removeChannelAtIndex(3));
        assertFalse(p.removeChannelAtIndex(-1));
        // Removing index 0 shifts the rest down to b, c, and index 2 is then past the end, which
        // gives null.
        assertTrue(p.removeChannelAtIndex(0));
        assertEquals(b, p.getChannel(0));
        assertNull(p.getChannel(2));
        // Every channel of nvr1 is removed, which takes out b and leaves c.
        p.removeChannelBelongsNVR(nvr1);
        assertEquals(1, p.channelCount());
        assertEquals(c, p.getChannel(0));
    }

    @Test
    public void tempFileRoundTripAndSaveLoad() {
        QNNVRProfile p = new QNNVRProfile("Temp");
        p.addChannel(nvr2.getChannel(3));
        p.addChannel(nvr1.getChannel(1));
        // SaveTempFile returns a copy with the same name and save file name, but writes no .ser
        // file.
        QNNVRProfile copy = p.SaveTempFile();
        assertNotNull(copy);
        assertEquals("Temp", copy.getProfileName());
        assertEquals(p.getSaveFileName(), copy.getSaveFileName());
        // the copy holds the saved NVRs' own channel objects, in the same order
        assertTrue(copy.getChannel(0) == nvr2.getChannel(3));
        assertTrue(copy.getChannel(1) == nvr1.getChannel(1));
        assertFalse("the profile file is not written", new File(profileDir(), p.getSaveFileName() + ".ser").exists());

        // saveSelf writes "<save file name>.ser" into the profile directory, which is the path
        // read below.
        assertTrue(p.saveSelf());
        QNNVRProfile loaded = QNNVRProfile.readFromFile(new File(profileDir(), p.getSaveFileName() + ".ser"));
        assertEquals("Temp", loaded.getProfileName());
        assertEquals(2, loaded.channelCount());
        assertEquals(nvr1.getChannel(1), loaded.getChannel(1));
        // Saving gives the profile a saved date later than the epoch.
        assertTrue(loaded.getSavedDate().getTime() > 0);

        // channels of an NVR that is no longer saved are dropped when a profile is read
        QNNVRDataService.sharedInstance().RemoveNVR(nvr2);
        // After nvr2 is removed, the South-NVR channel is dropped both by LoadTempProfile and by a
        // read of the file. Either way one channel is left.
        assertEquals(1, QNNVRProfile.LoadTempProfile(p.getSaveFileName()).channelCount());
        assertEquals(1, QNNVRProfile.readFromFile(new File(profileDir(), p.getSaveFileName() + ".ser")).channelCount());
    }

    // ---------------------------------------------------------------- helpers

    /** The row of the profile on the hub's Profile tab. */
    private static View hubRow(String profile) {
        // A fresh hub is built on every call. The test fails if the name does not show within 10
        // s, and the returned row's parent is the hub's ListView.
        ProfileListOverview hub = Robolectric.buildActivity(ProfileListOverview.class).setup().get();
        assertTrue(TestHost.waitFor(() -> findText(hub.getWindow().getDecorView(), profile) != null, 10000));
        return rowOf(findText(hub.getWindow().getDecorView(), profile));
    }

    /** Opens the NVR's row in ProfileAddBigList if needed and clicks the named channels' check boxes. */
    private static void tick(ProfileAddBigList screen, String nvrName, String... channels) {
        ListView list = (ListView) screen.findViewById(R.id.IDLIST_NVR);
        // Two rows are expected, one per saved NVR. After 2 s the code goes on even if they have
        // not appeared.
        TestHost.waitFor(() -> list.getChildCount() == 2, 2000);
        // A ListView has child views only for visible rows, so it scrolls one position at a time
        // until the NVR's name is among its children.
        for (int pos = 0; findText(list, nvrName) == null && pos < list.getCount(); pos++) {
            list.setSelection(pos);                // scrolls, as a user would
            TestHost.waitFor(() -> true, 0);
        }
        View row = rowOf(findText(list, nvrName));
        LinearLayout boxes = (LinearLayout) row.findViewById(R.id.llChannels);
        // imgOpen is clicked only while llChannels is hidden, so calling tick twice for one NVR
        // does not click it again.
        if (boxes.getVisibility() != View.VISIBLE) {
            row.findViewById(R.id.imgOpen).performClick();
            TestHost.waitFor(() -> true, 0);
        }
        for (String channel : channels) {
            // Before each click the row is scrolled to and looked up again, because a click can
            // rebuild the list and reuse the old row view elsewhere.
            list.setSelection(list.getPositionForView(rowOf(findText(list, nvrName))));
            TestHost.waitFor(() -> true, 0);
            row = rowOf(findText(list, nvrName));
            ((CheckBox) findText(row.findViewById(R.id.llChannels), channel)).performClick();
            TestHost.waitFor(() -> true, 0);
        }
    }

    /** Drags row from by its handle onto row to, as a finger would. */
    private static void drag(ListView list, int from, int to) {
        View handle = list.getChildAt(from).findViewById(R.id.IDIMAGE_DRAG_DROP);
        int[] l = new int[2], h = new int[2];
        list.getLocationInWindow(l);
        handle.getLocationInWindow(h);
        // x and y0 are the centre of the drag handle, in the list's own coordinates: the window
        // position of the handle minus that of the list, plus half its size.
        float x = h[0] - l[0] + handle.getWidth() / 2f;
        float y0 = h[1] - l[1] + handle.getHeight() / 2f;
        View target = list.getChildAt(to);
        // getTop is already relative to the list, so y1 is the target row's centre in the same
        // coordinates.
        float y1 = target.getTop() + target.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // The gesture is one DOWN on the handle, one MOVE to the target, then UP there, at 0, 50
        // and 100 ms after the current time.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y1, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y1, 0));
    }

    private static QNNVRProfile saveProfile(String name, QNNVRChannelInformation... channels) {
        QNNVRProfile p = new QNNVRProfile(name);
        // Channels are added in argument order. A false result from addChannel for a repeated
        // channel is ignored.
        for (QNNVRChannelInformation ch : channels)
            p.addChannel(ch);
        assertTrue(p.saveSelf());
        return p;
    }

    private static File profileDir() {
        // Profile files live in the app's external "profile" directory.
        return RuntimeEnvironment.getApplication().getExternalFilesDir("profile");
    }

    private static File[] profileFiles() {
        return profileDir().listFiles();
    }

    private static QNNVRProfile savedProfileOrNull(String name) {
        // Every file is read. Those that read as null are skipped, and the first profile whose
        // name matches exactly is returned.
        for (File f : profileFiles()) {
            QNNVRProfile p = QNNVRProfile.readFromFile(f);
            if (p != null && name.equals(p.getProfileName()))
                return p;
        }
        return null;
    }

    private static QNNVRProfile savedProfile(String name) {
        QNNVRProfile p = savedProfileOrNull(name);
        assertNotNull("no saved profile " + name, p);
        return p;
    }

    static TextView findText(View root, String text) {
        // Depth-first search that checks a view before its children. It returns the first TextView
        // whose whole text equals the given text, or null if none does.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString()))
            return (TextView) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The list row that holds the view. */
    static View rowOf(View v) {
        // Climbs the parents until the parent is a ListView. The view must sit inside a ListView.
        while (!(v.getParent() instanceof ListView))
            v = (View) v.getParent();
        return v;
    }

    private static String text(View row, int id) {
        // The view with that id in the row must be a TextView.
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
