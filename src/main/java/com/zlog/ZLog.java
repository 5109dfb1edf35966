/*
 * Logs every level under the single tag ZLog; String.valueOf turns null into "null".
 */
package com.zlog;

import android.util.Log;

public final class ZLog {
	private static final String TAG = "ZLog";

	public static void info(Object o) {
		Log.i(TAG, String.valueOf(o));
	}

	public static void warn(Object o) {
		Log.w(TAG, String.valueOf(o));
	}

	public static void error(Object o) {
		Log.e(TAG, String.valueOf(o));
	}
}
