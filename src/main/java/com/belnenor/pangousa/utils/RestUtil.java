/*
 * Asks the ConnectivityManager for the active network and reports whether it is connected.
 */
package com.belnenor.pangousa.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class RestUtil {

	/**
	 * True when the active network is connected. Needs ACCESS_NETWORK_STATE.
	 */
	public static boolean isInternetConnectionExists(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// With no active network the info is null, which counts as offline.
		return info != null && info.isConnected();
	}
}
