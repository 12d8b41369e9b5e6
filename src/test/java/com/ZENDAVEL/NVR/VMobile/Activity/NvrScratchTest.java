package com.ZENDAVEL.NVR.VMobile.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import com.ZENDAVEL.NVR.VMobile.DataService.*;
import nvrstandin.NvrStandIn;

@RunWith(RobolectricTestRunner.class)
public class NvrScratchTest {
    @Test
    public void t() throws Exception {
        ShadowLog.stream = System.out;
        NvrStandIn s = NvrStandIn.start(new java.io.File("stubs/nvrstandin/sample-nvr.properties"), 0);
        QNNVRDataService.sharedInstance().setContext(org.robolectric.RuntimeEnvironment.getApplication());
        QNNVRInformation nvr = new QNNVRInformation();
        nvr.setNVRIPAddress("127.0.0.1"); nvr.setNVROriPort(s.getPort()); nvr.setUserName("admin"); nvr.setPassword("admin");
        nvr.setAutoDetect(false);
        final int[] d = new int[1];
        new GetSystemInformationTask(nvr, new GetSystemInformationTask.GetSystemInformationInterface() {
            public void notifyAuthFailure(GetSystemInformationTask task) {}
            public void notifySystemInfo(QNNVRInformation info, boolean ok) { d[0]++; }
            public void notifyAddressNotWork(QNNVRInformation info) {}
        }).execute();
        NVRJobsTest.waitFor("a", () -> d[0] == 1);
        new GetPTZAuthenticationTask(nvr, info -> d[0]++).execute();
        NVRJobsTest.waitFor("b", () -> d[0] == 2);
        System.out.println("PERM " + nvr.channelCount() + " " + nvr.getChannel(0).getMonitorPermission());
    }
}
