/*
 * Robolectric tests that pin down the rules the NVR screens rely on. They cover which URLs port
 * detection probes for each port setting and for a saved NVR, and that a self-signed certificate
 * is refused until a user accepts it for one NVR name. They also check that NVRs written with
 * saveSelf load back with their settings, that deleting one reports whether any remain, and how
 * the tutorial path and a non-NVR address are handled. All tests share the QNNVRDataService
 * singleton, which setUp points at the test application and resyncs. They also share the static
 * flags NewServer.isEditMode and NVRListActivity.fromWelcome, which setUp and tearDown set back so
 * each test starts from the same values.
 */
package com.ZENDAVEL.NVR.VMobile.Activity;

import static com.ZENDAVEL.NVR.VMobile.Activity.NVRJobsTest.dialogText;
import static com.ZENDAVEL.NVR.VMobile.Activity.NVRJobsTest.field;
import static com.ZENDAVEL.NVR.VMobile.Activity.NVRJobsTest.nextStarted;
import static com.ZENDAVEL.NVR.VMobile.Activity.NVRJobsTest.str;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.TreeSet;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.SwitchCompat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import com.ZENDAVEL.NVR.VMobile.R;
import com.ZENDAVEL.NVR.VMobile.TestHost;
import com.ZENDAVEL.NVR.VMobile.DataService.DetectServerPortTask;
import com.ZENDAVEL.NVR.VMobile.DataService.QNNVRDataService;
import com.ZENDAVEL.NVR.VMobile.DataService.QNNVRInformation;
import com.lanmetro.cerificate.CertificateHelper;
import com.lanmetro.util.HttpRequestSSLUtil;

/** The rules the NVR jobs rest on: probed ports, certificate trust, saving and loading an NVR. */
@RunWith(RobolectricTestRunner.class)
public class NVRRulesTest {

    private QNNVRDataService ds;

    @Before
    public void setUp() {
        // Registers 100000 blocks as total, free and available for external storage, so code that
        // checks free space before writing finds room.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        // The data service is a process-wide singleton, so it needs a context before SyncNVRList
        // can reload the NVR list from what has been saved.
        ds = QNNVRDataService.sharedInstance();
        ds.setContext(RuntimeEnvironment.getApplication());
        ds.SyncNVRList();
        // Cleared so every NewServer built here opens as an add screen, whatever an earlier test
        // left in the static flag.
        NewServer.isEditMode = false;
    }

    @After
    public void tearDown() {
        NVRListActivity.fromWelcome = true;
        // Drops the listener lambda installed by saveLoadAndDeleteNVRs, so it does not stay
        // attached to the singleton into the next test.
        ds.mDataSourceChangeListener = null;
        TestHost.settle();
    }

    /**
     * Reads the task's private mMapThread by reflection; its keys are the URLs it will try. Each
     * key becomes authority minus the loopback host plus protocol, so http on port 8000 gives
     * ":8000http". The sorted set makes probe order and duplicates irrelevant to the comparison.
     */
    static TreeSet<String> probes(DetectServerPortTask task) throws Exception {
        TreeSet<String> urls = new TreeSet<String>();
        for (Object url : ((Map<?, ?>) field(task, "mMapThread")).keySet())
            urls.add(((URL) url).getAuthority().replace("127.0.0.1", "") + ((URL) url).getProtocol());
        return urls;
    }

    /**
     * Builds a sorted set to compare with probes(); duplicate arguments collapse into one entry.
     */
    static TreeSet<String> set(String... s) {
        return new TreeSet<String>(java.util.Arrays.asList(s));
    }

    /** Which host:port each port setting of NewServer probes, and which ports the hub tries. */
    @Test
    public void probedPortsFollowTheSettings() throws Exception {
        NewServer add = Robolectric.buildActivity(NewServer.class).setup().get();
        // The activity's own private NVR object is edited in place, so PrepareDetectPort sees
        // these values without any UI input.
        QNNVRInformation nvr = field(add, "mNVRInfo");
        nvr.setNVRIPAddress("127.0.0.1");
        nvr.setNVROriPort(8000);
        nvr.setLoginMethod("port", "8000");
        nvr.setLoginMethod("extPort", "9000");
        ((android.widget.EditText) add.findViewById(R.id.IDEDIT_NVR_PORT)).setText("8000");
        SwitchCompat detect = add.findViewById(R.id.switchDetectPort);
        // With detection switched off, only the entered port is probed, over plain http.
        assertEquals(set(":8000http"), probes(add.PrepareDetectPort()));
        detect.setChecked(true);
        // Switching detection on adds 80 and 8080 to the entered port.
        assertEquals(set(":8000http", ":80http", ":8080http"), probes(add.PrepareDetectPort()));
        nvr.setUsingSSL(true);
        // With SSL the protocol becomes https and the extra ports become 443 and 8081.
        assertEquals(set(":8000https", ":443https", ":8081https"), probes(add.PrepareDetectPort()));
        nvr.setUsingSSL(false);
        detect.setChecked(false);
        add.findViewById(R.id.IDTEXT_MORE).performClick();
        // Indexed by mUserUseInputPortMode, which is forced by reflection below. Modes 0 and 1
        // probe both the port (8000) and extPort (9000), mode 2 probes only port, and mode 3
        // probes only extPort.
        String[][] byMode = { { ":8000http", ":9000http" }, { ":8000http", ":9000http" }, { ":8000http" }, { ":9000http" } };
        for (int mode = 0; mode < 4; mode++) {
            java.lang.reflect.Field f = NewServer.class.getDeclaredField("mUserUseInputPortMode");
            f.setAccessible(true);
            f.setInt(add, mode);
            assertEquals(set(byMode[mode]), probes(add.PrepareDetectPort()));
        }

        // the hub: the NVR's own address, then every known host on each of the four ports
        QNNVRInformation saved = new QNNVRInformation();
        saved.setNVRIPAddress("127.0.0.1");
        saved.setNVROriPort(8000);
        saved.setLoginMethod("external_ip", "127.0.0.3");
        saved.setLoginMethod("local_ip", "127.0.0.2");
        saved.setLoginMethod("extSslPort", "9443");
        // The hub's path builds its probe map through prepareNVRLoginMethod, not
        // PrepareDetectPort.
        DetectServerPortTask task = new DetectServerPortTask(null);
        task.prepareNVRLoginMethod(saved, true);
        TreeSet<String> urls = new TreeSet<String>();
        for (Object url : ((Map<?, ?>) field(task, "mMapThread")).keySet())
            urls.add(((URL) url).getAuthority());
        // Expected trace: the NVR's own address on its original port 8000. The local_ip and
        // external_ip hosts are each probed on 8000 and on extSslPort 9443, which gives five
        // authorities.
        assertEquals(set("127.0.0.1:8000", "127.0.0.2:8000", "127.0.0.2:9443", "127.0.0.3:8000", "127.0.0.3:9443"), urls);
        saved.setCurrIPIndex(4); // host_ip: its port follows the port priority
        saved.setLoginMethod("port", "8000");
        saved.setLoginMethod("extPort", "9000");
        // For the host_ip entry, modes 0 and 2 give port (8000) and modes 1 and 3 give extPort
        // (9000).
        int[] expected = { 8000, 9000, 8000, 9000 };
        for (int mode = 0; mode < 4; mode++) {
            saved.setHostUseInputPortMode(mode);
            assertEquals(expected[mode], saved.getNVRPort());
        }
    }

    /**
     * Expects a CertificateException when the chain is checked for this NVR name with the third
     * argument false. The fail() inside the try throws an AssertionError, which the catch does not
     * swallow, so a trusted chain fails the test.
     */
    static void rejected(Context ctx, String nvr, X509Certificate[] chain) {
        try {
            new HttpRequestSSLUtil(ctx, nvr, false).checkServerTrusted(chain, "RSA");
            fail("trusted for " + nvr);
        } catch (CertificateException e) {
            // what DetectServerPortTask looks for in the handshake failure's cause
            assertTrue(e.getMessage().contains("CertificateException:"));
        }
    }

    /** A new PKCS12 key store (password "secret") with a self-signed certificate for 127.0.0.1, as NVRs have. */
    static File selfSignedKeyStore() throws Exception {
        // The empty temp file is deleted straight away, so only its name is reserved and keytool
        // creates a new store at that path.
        File ks = File.createTempFile("nvr", ".p12");
        ks.delete();
        ks.deleteOnExit();
        // Runs the JDK keytool, which must be on the PATH. The SAN entry makes the certificate
        // name the loopback IP, and the exit code must be 0 or the test stops here.
        Process p = new ProcessBuilder("keytool", "-genkeypair", "-alias", "nvr", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "30", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", ks.getPath(), "-storepass", "secret", "-keypass", "secret").redirectErrorStream(true).start();
        assertEquals(0, p.waitFor());
        return ks;
    }

    /** A self-signed certificate: refused, then trusted for the one NVR whose user accepted it. */
    @Test
    public void certificateAcceptance() throws Exception {
        File ks = selfSignedKeyStore();
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new FileInputStream(ks), "secret".toCharArray());
        // A one-element chain: the self-signed certificate is its own issuer.
        X509Certificate[] chain = { (X509Certificate) store.getCertificate("nvr") };

        Context ctx = RuntimeEnvironment.getApplication();
        CertificateHelper.setContext(ctx);
        // Loads the accepted certificates before the first check, as happens at startup.
        CertificateHelper.loadCertificateFromDB(ctx);
        rejected(ctx, "nvr-a", chain);
        // Passing true accepts and stores the certificate for nvr-a; the checks below show it then
        // passes with false.
        new HttpRequestSSLUtil(ctx, "nvr-a", true).checkServerTrusted(chain, "RSA");
        CertificateHelper.loadCertificateFromDB(ctx); // read back from the database, as at start
        new HttpRequestSSLUtil(ctx, "nvr-a", false).checkServerTrusted(chain, "RSA");
        // Trust is kept per NVR name, so the same certificate is still refused for nvr-b.
        rejected(ctx, "nvr-b", chain);
        CertificateHelper.removeCertification("nvr-a", ctx);
        // Once the stored acceptance for nvr-a is removed, the certificate is refused again.
        rejected(ctx, "nvr-a", chain);
    }

    /**
     * Builds an unsaved NVR on port 8000 with fixed credentials; tests vary only the address.
     */
    static QNNVRInformation nvr(String ip) {
        QNNVRInformation nvr = new QNNVRInformation();
        nvr.setNVRIPAddress(ip);
        nvr.setNVROriPort(8000);
        nvr.setUserName("admin");
        nvr.setPassword("pw");
        return nvr;
    }

    /** Saved NVRs load back with their settings; a delete tells whether any NVR is left. */
    @Test
    public void saveLoadAndDeleteNVRs() throws Exception {
        QNNVRInformation a = nvr("127.0.0.1");
        a.setNVRName("North");
        a.setUsingSSL(true);
        a.setAutoDetect(false);
        a.setLoginMethod("extSslPort", "9443");
        a.setHostUseInputPortMode(QNNVRInformation.EXTERNAL_PORT_ONLY);
        a.setProityLoginUrl(new URL("https://127.0.0.1:9443/cgi-bin/authLogin.cgi"));
        assertTrue(a.saveSelf());
        assertTrue(nvr("127.0.0.2").saveSelf());
        ds.SyncNVRList();
        assertEquals(2, ds.getNoCameraNVRSet().size()); // no channels yet
        // Looks the NVR up by its save-file name; the assertNotSame below shows a new object was
        // read back rather than the one saved.
        QNNVRInformation b = (QNNVRInformation) ds.getDatasourceFromFileName(a.getSaveFileName());
        assertNotSame(a, b);
        // The last field, extPort, was never set, yet it comes back as 8000, the original port.
        // Host mode 3 is EXTERNAL_PORT_ONLY, and 9443 is the port of the priority login URL.
        assertEquals("North 127.0.0.1 8000 admin pw true false 9443 3 9443 8000",
                b.getNVRName() + " " + b.getOriNVRIPAddress() + " " + b.getNVROriPort() + " " + b.getUserName() + " "
                        + b.getPassword() + " " + b.isUsingSSL() + " " + b.isAutoDetect() + " "
                        + b.getLoginMethod("extSslPort") + " " + b.getHostUseInputPortMode() + " "
                        + b.getProityLoginURL().getPort() + " " + b.getLoginMethod("extPort"));

        // A one-slot array so the lambda can write to it. It stays null until the listener runs,
        // so assertFalse would fail by unboxing null if no callback came.
        final Boolean[] noNVR = new Boolean[1];
        ds.mDataSourceChangeListener = none -> noNVR[0] = none;
        // b shares a's file; deleting it leaves the second NVR, so the listener reports false.
        b.deleteSelfFile();
        assertFalse(noNVR[0]);
        for (QNNVRInformation left : ds.getNoCameraNVRSet())
            left.deleteSelfFile();
        assertTrue(noNVR[0]);
    }

    /** From the tutorial the add-NVR list goes on to the hub, at once when NVRs were added before. */
    @Test
    public void welcomePathGoesOnToHub() {
        NVRListActivity.fromWelcome = true;
        NVRListActivity list = Robolectric.buildActivity(NVRListActivity.class).setup().get();
        // With no NVR saved yet, the list screen stays open.
        assertFalse(list.isFinishing());
        list.findViewById(R.id.IDBTN_ADD_MANUALLY).performClick();
        Intent add = nextStarted();
        // Fakes NewServer's result, carrying an NVR object in the "QNNVRDataSource" extra.
        shadowOf(list).receiveResult(add, Activity.RESULT_OK, new Intent().putExtra("QNNVRDataSource", nvr("127.0.0.1")));
        assertEquals(ProfileListOverview.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(1, ds.getNoCameraNVRSet().size());

        // A second list screen, now with one NVR saved, finishes at once and starts the hub.
        list = Robolectric.buildActivity(NVRListActivity.class).setup().get();
        assertTrue(list.isFinishing());
        assertEquals(ProfileListOverview.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** An address that answers but is no NVR: both screens name it; "save anyway" returns the saved NVR. */
    @Test
    public void notAnNVR() throws Exception {
        URL link = new URL("http://127.0.0.1:8000/cgi-bin/authLogin.cgi");
        ProfileListOverview hub = Robolectric.buildActivity(ProfileListOverview.class).setup().get();
        // The false argument marks the address as answering without being an NVR; the hub's dialog
        // names the host.
        hub.notifyConnectionPort(link, false, null);
        assertTrue(dialogText().contains(str(R.string.Fail_To_Login_NAS, "127.0.0.1")));

        NewServer add = Robolectric.buildActivity(NewServer.class).setup().get();
        NVRJobsTest.fill(add, "127.0.0.1", "8000", "admin", "pw");
        add.notifyConnectionPort(link, false, null);
        assertTrue(dialogText().contains(str(R.string.Fail_To_Login_NAS, "127.0.0.1")));
        // The neutral button is the "save anyway" choice.
        NVRJobsTest.clickDialogButton(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        // Here the result extra is the NVR's save-file name as a string; the NVR is stored as that
        // name plus ".ser" in the "nvr" external files directory.
        String file = shadowOf(add).getResultIntent().getStringExtra("QNNVRDataSource");
        assertTrue(new File(add.getExternalFilesDir("nvr"), file + ".ser").exists());
    }
}
