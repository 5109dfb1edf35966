/*
 * Looks up the device's active network through the system ConnectivityManager; a null context or a
 * missing service yields null instead of throwing.
 */
package com.caldara.terminal.ksoap2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class zKSoap2 {

	/**
	 * The active network, null when there is none.
	 */
	public static NetworkInfo zGetNetworkInfo(Context context) {
		if (context == null) {
			return null;
		}
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}
}
