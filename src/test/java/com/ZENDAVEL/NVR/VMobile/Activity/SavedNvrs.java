package com.ZENDAVEL.NVR.VMobile.Activity;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import android.os.Environment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import com.ZENDAVEL.NVR.VMobile.TestHost;
import com.ZENDAVEL.NVR.VMobile.DataService.GetNVRVersionInfo;
import com.ZENDAVEL.NVR.VMobile.DataService.GetPTZAuthenticationTask;
import com.ZENDAVEL.NVR.VMobile.DataService.GetSystemInformationTask;
import com.ZENDAVEL.NVR.VMobile.DataService.QNNVRDataService;
import com.ZENDAVEL.NVR.VMobile.DataService.QNNVRInformation;

import nvrstandin.NvrStandIn;

/** Fixture of the profile and push tests: stand-in NVRs and NVRs saved the way NewServer saves them. */
final class SavedNvrs {

    /** A stand-in NVR on 127.0.0.1 with the sample data under another name and MAC address. */
    static NvrStandIn standIn(String name, String mac) throws Exception {
        Properties p = new Properties();
        Reader in = new InputStreamReader(new FileInputStream("stubs/nvrstandin/sample-nvr.properties"),
                StandardCharsets.UTF_8);
        try {
            p.load(in);
        } finally {
            in.close();
        }
        p.setProperty("nvr.name", name);
        p.setProperty("nvr.mac", mac);
        return NvrStandIn.start(p, 0);
    }

    /** The shared data service, emptied and bound to this test's application (with free storage). */
    static QNNVRDataService freshDataService() {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        QNNVRDataService ds = QNNVRDataService.sharedInstance();
        ds.setContext(RuntimeEnvironment.getApplication());
        ds.setCurrentProfile(null);
        ds.getDatasourceFromFileName(null);
        ds.SyncNVRList();
        return ds;
    }

    /** Saves an NVR of each stand-in and gives the saved NVRs as the data service holds them. */
    static QNNVRInformation[] saveAll(NvrStandIn... standIns) {
        QNNVRInformation[] nvrs = new QNNVRInformation[standIns.length];
        for (int i = 0; i < standIns.length; i++)
            nvrs[i] = save(standIns[i]);
        QNNVRDataService.sharedInstance().SyncNVRList();
        for (int i = 0; i < nvrs.length; i++)
            nvrs[i] = (QNNVRInformation) QNNVRDataService.sharedInstance().getDatasourceFromFileName(nvrs[i].getSaveFileName());
        return nvrs;
    }

    /** Logs in to the stand-in with the tasks NewServer runs and saves the NVR. */
    private static QNNVRInformation save(NvrStandIn standIn) {
        final QNNVRInformation nvr = new QNNVRInformation();
        nvr.setNVRIPAddress("127.0.0.1");
        nvr.setNVROriPort(standIn.getPort());
        nvr.setUserName("admin");
        nvr.setPassword("admin");
        final int[] done = new int[1];
        new GetSystemInformationTask(nvr, new GetSystemInformationTask.GetSystemInformationInterface() {
            public void notifyAuthFailure(GetSystemInformationTask task) {
            }

            public void notifySystemInfo(QNNVRInformation info, boolean isSuccess) {
                done[0]++;
            }

            public void notifyAddressNotWork(QNNVRInformation info) {
            }
        }).execute();
        TestHost.waitFor(() -> done[0] == 1, 10000);
        new GetNVRVersionInfo(nvr, (info, code) -> done[0]++).execute();
        TestHost.waitFor(() -> done[0] == 2, 10000);
        new GetPTZAuthenticationTask(nvr, info -> done[0]++).execute();
        TestHost.waitFor(() -> done[0] == 3, 10000);
        if (done[0] != 3 || nvr.channelCount() == 0)
            throw new AssertionError("could not log in to the stand-in NVR");
        nvr.saveSelf();
        return nvr;
    }
}
