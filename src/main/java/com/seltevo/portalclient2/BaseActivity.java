package com.seltevo.portalclient2;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;

/**
 * What the app's screens share: a logger, the phone's Wi-Fi IP and the app's version.
 */
public class BaseActivity extends Activity {
	protected final transient Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * 获取Wi-Fi的IP地址
	 */
	public int getLocalIpAddress() {
		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return wifiManager.getConnectionInfo().getIpAddress();
	}

	/**
	 * Android stores the address lowest byte first.
	 */
	public static String intToIp(int i) {
		return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "." + ((i >> 24) & 0xFF);
	}

	public String getVersionName() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			logger.error("获取版本号失败" + e.getMessage());
			return "";
		}
	}
}
