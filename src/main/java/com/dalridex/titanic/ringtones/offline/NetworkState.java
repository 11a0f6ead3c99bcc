/*
 * NetworkState checks connectivity through the Application instance, so callers need no Context.
 * The class cannot be instantiated.
 */
package com.dalridex.titanic.ringtones.offline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkState {
	private NetworkState() {
	}

	/**
	 * True when the active network is connected.
	 */
	public static boolean isOnline() {
		final ConnectivityManager manager = (ConnectivityManager) AndromoApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager or no active network both count as offline.
		final NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
		return network != null && network.isConnected();
	}
}
