package com.ZENDAVEL.NVR.VMobile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.Arrays;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import com.ZENDAVEL.VMobile.Service.NVRService;

/**
 * What Android itself does for the app and Robolectric leaves to its caller: binding NVRService
 * hands back the service's own binder. Also waits on the main looper for work of other threads.
 */
public class TestHost {

    /** The service, for the test to destroy when it ends: that stops the threads it runs. */
    public static ServiceController<NVRService> bindNVRService() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<NVRService> service = Robolectric.buildService(NVRService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, NVRService.class), service.get().onBind(new Intent(app, NVRService.class)));
        return service;
    }

    /**
     * Ends a test: runs the main looper until no other thread runs the app's code (or the image
     * loader's for it) and nothing is due on the main looper. What a task, stream or thumbnail
     * would post later (results, onCancelled dropping its receivers, layouts) then can't reach
     * the next test. A pool's thread waiting for a task and a looper's waiting for a message are idle.
     */
    public static void settle() {
        final StringBuilder busy = new StringBuilder();
        boolean settled = waitFor(() -> {
            busy.setLength(0);
            for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
                if (t.getKey() != Thread.currentThread() && runsTheApp(t.getValue()))
                    busy.append('\n').append(t.getKey().getName()).append(Arrays.toString(t.getValue()).replace(", ", "\n\tat "));
            return busy.length() == 0 && shadowOf(Looper.getMainLooper()).isIdle();
        }, 60000);
        assertTrue("still running:" + busy, settled);
    }

    private static boolean runsTheApp(StackTraceElement[] stack) {
        boolean app = false;
        for (StackTraceElement frame : stack) {
            String c = frame.getClassName(), m = frame.getMethodName();
            if (m.equals("getTask") || c.equals("android.os.MessageQueue") && m.endsWith("next"))
                return false;
            app |= c.startsWith("com.ZENDAVEL.") || c.startsWith("com.lanmetro.") || c.startsWith("com.nostra13.");
        }
        return app;
    }

    public interface Condition {
        boolean met();
    }

    /** Runs the main looper until the condition is met; false when the time runs out. */
    public static boolean waitFor(Condition condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.met())
                return true;
            if (System.currentTimeMillis() > end)
                return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** The next activity that the app started, waiting up to the given time for it. */
    public static Intent nextStartedActivity(long timeoutMillis) {
        final Application app = RuntimeEnvironment.getApplication();
        final Intent[] started = new Intent[1];
        waitFor(new Condition() {
            @Override
            public boolean met() {
                started[0] = shadowOf(app).getNextStartedActivity();
                return started[0] != null;
            }
        }, timeoutMillis);
        return started[0];
    }
}
