package com.lanmetro.common.library.util;

import android.content.Context;

/**
 * Helpers shared by the library's database classes.
 */
public class QCL_HelperUtil {

	/**
	 * The package name of the running app, which picks the database file and tables. Never null:
	 * "" when there is no context.
	 */
	public static String getVlinkAppPackageName(Context context) {
		if (context == null || context.getPackageName() == null)
			return "";
		return context.getPackageName();
	}
}
