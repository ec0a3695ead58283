/*
 * Recomputes one process-wide flag on each broadcast it gets, so other code can check Wi-Fi
 * without asking the system.
 */
package org.codechimp.mifistatus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Keeps wifiConnected current from connectivity changes: true only while the active network is a
 * connected Wi-Fi network.
 */
public class NetworkReceiver extends BroadcastReceiver {

	/**
	 * False until the first broadcast arrives, whatever the real network is.
	 */
	public static boolean wifiConnected = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		// Null means no active network, which counts as no Wi-Fi.
		NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
		wifiConnected = activeInfo != null && activeInfo.isConnected()
				&& activeInfo.getType() == ConnectivityManager.TYPE_WIFI;
	}
}
