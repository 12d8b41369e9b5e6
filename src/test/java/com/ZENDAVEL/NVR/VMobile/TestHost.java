package com.ZENDAVEL.NVR.VMobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.ZENDAVEL.VMobile.Service.NVRService;

/**
 * What Android itself does for the app and Robolectric leaves to its caller: binding NVRService
 * hands back the service's own binder. Also waits on the main looper for work of other threads.
 */
public class TestHost {

    public static void bindNVRService() {
        Application app = RuntimeEnvironment.getApplication();
        NVRService service = Robolectric.setupService(NVRService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, NVRService.class), service.onBind(new Intent(app, NVRService.class)));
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
