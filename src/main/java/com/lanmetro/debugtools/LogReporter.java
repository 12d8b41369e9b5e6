package com.lanmetro.debugtools;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Owns the app's log file: the logger switch (kept in preferences), where the file is, cleaning it
 * and zipping it for a feedback mail. While the logger is on, DebugLog appends to the file.
 */
public class LogReporter {
	private static final String PREFERENCES_NAME = "LogReporter";
	private static final String KEY_LOGGER_ENABLED = "logger_enabled";
	private static final String LOG_FOLDER = "logger";
	private static final String LOG_FILE_NAME = "logger.txt";
	private static final String ZIP_FILE_NAME = "logger.zip";

	public static File getLoggerFile(Context context) {
		File folder = context.getExternalFilesDir(LOG_FOLDER);
		if (folder == null) {
			folder = new File(context.getFilesDir(), LOG_FOLDER);
		}
		folder.mkdirs();
		return new File(folder, LOG_FILE_NAME);
	}

	/** Also points DebugLog at the log file, or stops its writing, to match the stored switch. */
	public static boolean isLogReorterEnabled(Context context) {
		if (context == null)
			return false;

		boolean enabled = getPreferences(context).getBoolean(KEY_LOGGER_ENABLED, false);
		DebugLog.setLogFile(enabled ? getLoggerFile(context) : null);
		return enabled;
	}

	public static void setLogReorter(Context context, boolean enabled) {
		if (context == null)
			return;

		getPreferences(context).edit().putBoolean(KEY_LOGGER_ENABLED, enabled).commit();
		if (enabled) {
			DebugLog.setLogFile(getLoggerFile(context));
			DebugLog.log("Logger on");
		} else {
			DebugLog.setLogFile(null);
			DebugLog.log("Logger off");
		}
	}

	/** Deletes the log file and its last zip; an enabled logger starts a new file. */
	public static void cleanLoggerFile(Context context) {
		if (context == null)
			return;

		getLoggerFile(context).delete();
		getZipFile(context).delete();
	}

	/**
	 * Zips the log file into the cache and returns its content Uri (the app's FileProvider, path
	 * "logger") for a mail attachment. Throws
	 * when there is no log file or it cannot be zipped.
	 */
	public static Uri zipLogger(Context context) throws IOException {
		File logFile = getLoggerFile(context);
		if (!logFile.exists())
			throw new FileNotFoundException(logFile.getAbsolutePath());

		File zipFile = getZipFile(context);
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile));
		InputStream in = new FileInputStream(logFile);
		try {
			zos.putNextEntry(new ZipEntry(logFile.getName()));
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) > 0) {
				zos.write(buffer, 0, len);
			}
			zos.closeEntry();
		} finally {
			in.close();
			zos.close();
		}

		return FileProvider.getUriForFile(context, context.getPackageName(), zipFile);
	}

	private static File getZipFile(Context context) {
		File folder = new File(context.getCacheDir(), LOG_FOLDER);
		folder.mkdirs();
		return new File(folder, ZIP_FILE_NAME);
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}
}
