/*
 * Two static checks of the Wi-Fi state through a Context: whether the Wi-Fi radio is enabled, and
 * whether a Wi-Fi network is connected.
 */
package com.seltevo.portalclient2.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

public class WifiUtil {

	/**
	 * Wi-Fi网络已连接
	 */
	public static boolean isWiFiConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// A null NetworkInfo counts as not connected.
		return wifi != null && wifi.isConnected();
	}

	/**
	 * Wi-Fi已开启
	 */
	public static boolean isWiFiEnabled(Context context) {
		WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// Enabled only means the radio is on; a connection is what isWiFiConnected checks.
		return manager.isWifiEnabled();
	}
}
