/*
 * Reports connectivity to NetWorkMonitor on each broadcast. It records the active network's type
 * and reports a connection, or it reports a disconnection.
 */
package com.nd.smartcan.frame.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.nd.smartcan.frame.util.NetWorkMonitor;

/**
 * Tells NetWorkMonitor the type of the active network and whether it is connected.
 */
public class NetworkChangerReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing service or no active network counts as disconnected, the same as a network
		// that exists but is not connected.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info != null && info.isConnected()) {
			// The type is set first, so it is already current when networkConnected runs.
			NetWorkMonitor.instance().setCurrentType(info.getType());
			NetWorkMonitor.instance().networkConnected();
		} else {
			NetWorkMonitor.instance().networkDisconnected();
		}
	}
}
