package com.lanmetro.debugtools;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import android.util.Log;

/**
 * Debug messages to logcat and, while LogReporter has the logger enabled, to the app's log file.
 */
public class DebugLog {

    private static final String TAG = "DebugLog";

    private static File sLogFile = null;

    /** The file that messages are appended to, or null to stop writing them (set by LogReporter). */
    public static synchronized void setLogFile(File logFile) {
        sLogFile = logFile;
    }

    public static void log(String message) {
        Log.d(TAG, message);
        write(message);
    }

    public static void log(Throwable throwable) {
        Log.e(TAG, "", throwable);
        write(Log.getStackTraceString(throwable));
    }

    private static synchronized void write(String message) {
        if (sLogFile == null)
            return;
        try (PrintWriter writer = new PrintWriter(new FileWriter(sLogFile, true))) {
            writer.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()) + " " + message);
        } catch (IOException e) {
            Log.e(TAG, "", e);
        }
    }
}
