package com.ZENDAVEL.NVR.VMobile;

import org.junit.runner.notification.RunListener;

/**
 * What Android's runtime gives every app and the test JVM lacks: a default handler for exceptions
 * that end a thread. The hub chains its own handler to it and, finding none, would end the whole
 * test run with System.exit(2). Surefire starts it as a run listener (pom.xml).
 */
public class AndroidRuntimeHandler extends RunListener {

    public AndroidRuntimeHandler() {
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> e.printStackTrace());
    }
}
