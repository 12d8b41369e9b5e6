/*
 * Checks how NVRProfile keeps servers and settings in SharedPreferences. server() builds NVRInfo
 * records, and open() makes a fresh NVRProfile over a file, so a second open sees only what was
 * saved. prefs() reads or tampers with the raw keys between a save and a load. The tests cover
 * three things: the sorted server list and its channel index list, the dropping of bad index
 * entries on load, and the split between a profile's own file and the shared one.
 */
package com.ZENDAVEL.VMobile.Data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of the older store as NVRProfile keeps it in SharedPreferences. */
@RunWith(RobolectricTestRunner.class)
public class OlderStoreTest {

    private static final String INI = "MobileNVR_Ini_File";
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Each vararg makes one channel: its value becomes the channel's monitor permission, its name
     * is the server name followed by a dash and the index, and its playback permission is always
     * 0xFF.
     */
    private static NVRInfo server(String name, int port, int... monitor) {
        NVRInfo info = new NVRInfo();
        info.setServerName(name);
        info.setIPAddr("127.0.0.1");
        info.setPort(port);
        info.setUserName("admin");
        info.setPassword("admin");
        info.setChannelCount(monitor.length);
        for (int i = 0; i < monitor.length; i++) {
            info.setChannelName(i, name + "-" + i);
            info.setChannelMonitorPermission(i, (byte) monitor[i]);
            info.setChannelPlaybackPermission(i, (byte) 0xFF);
        }
        return info;
    }

    private NVRProfile open(String file) {
        NVRProfile profile = new NVRProfile();
        assertTrue(profile.init(context, file));
        return profile;
    }

    private SharedPreferences prefs(String file) {
        // Mode 0 is Context.MODE_PRIVATE, and the same name opens the very file NVRProfile wrote.
        return context.getSharedPreferences(file, 0);
    }

    @Test
    public void serversAreKeptSortedSavedLoadedAndDeletedWithTheirChannels() {
        NVRProfile profile = open(INI);
        profile.addNVRInfoToList(server("Charlie", 8001, 1, 1));
        profile.addNVRInfoToList(server("Alpha", 8002, 1, 0, 1));
        // The test expects 1, the slot Bravo takes in the name-sorted list of Alpha, Bravo and
        // Charlie.
        assertEquals(1, profile.addNVRInfoToList(server("Bravo", 8003, 1)));
        // the same server again replaces the stored one instead of adding a second
        profile.addNVRInfoToList(server("Alpha", 8002, 1, 1, 1));
        assertEquals(3, profile.getNVRInfoCount());
        assertEquals("Alpha", profile.getNVRInfoFromList(0).getServerName());
        assertEquals("Charlie", profile.getNVRInfoFromList(2).getServerName());
        // only channels with monitor permission 1 are listed: Charlie 2, Bravo 1, Alpha 3
        assertEquals(6, profile.getNVRChannelIndexInfoCount());

        // A freshly built Bravo, not the stored object, is enough to delete it; its one listed
        // channel goes too, taking the index list from 6 to 5.
        profile.deleteNVRInfoFromList(server("Bravo", 8003, 1));
        assertEquals(5, profile.getNVRChannelIndexInfoCount());
        profile.saveTotalInfo();
        SharedPreferences ini = prefs(INI);
        assertEquals(2, ini.getInt("NVR Info@Count", 0));
        // The playback byte 0xFF is expected to be stored as the int -1, its signed value.
        assertEquals(-1, ini.getInt("NVR-0@Channel-1 PlaybackPermission", 0));
        // Charlie's channels come first in the list and point at its new slot 1
        assertEquals(1, ini.getInt("ChannelIndex-%d0@Server Index", -1));
        assertEquals(0, ini.getInt("ChannelIndex-%d4@Server Index", -1));

        // Charlie, now in slot 1, gets a port outside 0..65535 before the reload.
        ini.edit().putInt("NVR-1@Port Number", 70000).commit();
        NVRProfile loaded = open(INI);
        assertEquals(2, loaded.getNVRInfoCount());
        // The out-of-range 70000 is expected to load as 80.
        assertEquals(80, loaded.getNVRInfoFromList(1).getPort());
        assertEquals(2, loaded.getNVRInfoFromList(1).getId());
        assertEquals((byte) 0xFF, loaded.getNVRInfoFromList(0).getChannelPlaybackPermission(1));
        // The first index entry must hold the very NVRInfo loaded into slot 1, not a copy.
        assertSame(loaded.getNVRInfoFromList(1), loaded.getNVRChannelIndexInfoFromList(0).getNVRInfo());
        assertEquals(5, loaded.getNVRChannelIndexInfoCount());
    }

    @Test
    public void theChannelIndexListDropsEntriesThatPointNowhereAndKeepsItsOrder() {
        NVRProfile profile = open(INI);
        // Three channels with monitor permission 1 start the index list as channels 0, 1 and 2.
        NVRInfo alpha = server("Alpha", 8002, 1, 1, 1);
        profile.addNVRInfoToList(alpha);
        // adding an entry that is already listed moves it to the end
        profile.addNVRChannelIndexInfoToList(profile.getNVRInfoFromList(0), 0);
        assertEquals(0, profile.getNVRChannelIndexInfoFromList(2).getChannelIndex());
        profile.saveTotalInfo();
        // Adds two bad entries by hand and raises the count to 5: entry 3 names server slot 1,
        // though only one server is saved, and entry 4 names channel -1.
        prefs(INI).edit().putInt("Channel Index Info@Count", 5)
                .putInt("ChannelIndex-%d3@Server Index", 1).putInt("ChannelIndex-%d3@Channel Index", 0)
                .putInt("ChannelIndex-%d4@Server Index", 0).putInt("ChannelIndex-%d4@Channel Index", -1).commit();

        NVRProfile loaded = open(INI);
        // Loading is expected to drop both bad entries and keep the other three in their saved
        // order, 1, 2, 0.
        assertEquals(3, loaded.getNVRChannelIndexInfoCount());
        int[] order = { 1, 2, 0 };
        for (int i = 0; i < 3; i++)
            assertEquals(order[i], loaded.getNVRChannelIndexInfoFromList(i).getChannelIndex());
        // An index past the end gives null rather than throwing.
        assertNull(loaded.getNVRChannelIndexInfoFromList(3));
    }

    @Test
    public void aProfileFileHoldsItsServersWhileSettingsStayInTheSharedFile() {
        NVRProfile profile = open("Profile#-Home");
        assertEquals("Profile#-Home", profile.applicationProfileName);
        profile.addNVRInfoToList(server("Alpha", 8002, 1));
        // The interval 20 is accepted, while the alert sound type 3 is refused with false.
        assertTrue(profile.setSequenceIntervalSeconds(20));
        assertFalse(profile.setAlertSoundType(3));
        profile.saveTotalInfo();
        profile.deinitWithoutSave();

        assertEquals(1, prefs("Profile#-Home").getInt("NVR Info@Count", 0));
        assertFalse(prefs("Profile#-Home").contains("Settings@SequenceIntervalSeconds"));
        assertEquals(0, prefs(INI).getInt("NVR Info@Count", 0));
        // The value the setter refused, put straight into the shared file, is expected to load as
        // 0.
        prefs(INI).edit().putInt("Settings@AlertSoundType", 3).commit();
        NVRProfile shared = open(INI);
        // The interval set through the Home profile is read back from the shared file.
        assertEquals(20, shared.getSequenceIntervalSeconds());
        assertEquals(0, shared.getAlertSoundType());
        assertEquals(0, shared.getNVRInfoCount());
        assertEquals(1, open("Profile#-Home").getNVRInfoCount());

        // closing the profile rewrites the settings but keeps the servers saved in the shared file
        shared.addNVRInfoToList(server("Bravo", 8003, 1));
        shared.saveTotalInfo();
        shared.deinitWithoutSave();
        open("Profile#-Home").deinit();
        assertEquals(1, prefs(INI).getInt("NVR Info@Count", 0));
        assertEquals("Bravo", open(INI).getNVRInfoFromList(0).getServerName());
        assertEquals(20, open(INI).getSequenceIntervalSeconds());
    }
}
