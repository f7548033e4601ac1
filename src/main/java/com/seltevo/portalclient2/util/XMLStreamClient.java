package com.seltevo.portalclient2.util;

import android.content.Context;
import android.net.Uri;
import android.net.wifi.WifiManager;

import cn.com.seltevo.wias.protocol.XMLStream;
import cn.com.seltevo.wias.protocol.XMLStreamConnection;
import cn.com.seltevo.wias.protocol.XMLStreamElement;
import cn.com.seltevo.wias.protocol.support.XMLStreamConfig;
import cn.com.seltevo.wias.protocol.support.XMLStreamMinaClient;

import com.seltevo.portalclient2.BaseActivity;
import com.seltevo.portalclient2.R;
import com.seltevo.portalclient2.element.DiscoveryElement;

/**
 * Asks the portal over the XML stream, on portal_url's host at Config.XML_STREAM_PORT.
 * Action 0 is discovery, which tells whether the network is a PC Wi-Fi share.
 */
public class XMLStreamClient {
	private static XMLStreamClient instance;
	private final Context context;
	/**
	 * One client, so that every connection goes through the same MINA connector.
	 */
	private final XMLStreamMinaClient client;
	private boolean hasPCWifiShare;

	private XMLStreamClient(Context context) {
		this.context = context;
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// The phone names itself by its Wi-Fi IP.
		String from = BaseActivity.intToIp(wifiManager.getConnectionInfo().getIpAddress());
		client = new XMLStreamMinaClient(new XMLStreamConfig(from, "1.0", XMLStream.DEFAULT_LANGUAGE,
				XMLStream.Source.SendingEntity));
	}

	public static synchronized XMLStreamClient getInstance(Context context) {
		if (instance == null) {
			instance = new XMLStreamClient(context.getApplicationContext());
		}
		return instance;
	}

	public boolean isHasPCWifiShare() {
		return hasPCWifiShare;
	}

	/**
	 * Sends one request for the action and returns the portal's response.
	 */
	public XMLStreamElement getResponse(int action) throws Exception {
		String host = Uri.parse(context.getString(R.string.portal_url)).getHost();
		XMLStreamConnection connection = client.createConnection(host, Config.XML_STREAM_PORT);
		try {
			XMLStreamElement request = connection.getSendingStream().createRequest();
			if (action == 0) {
				new DiscoveryElement().getElement(request, new String[0]);
			}
			connection.getOutputStream().write(request);
			XMLStreamElement response = connection.getInputStream().read();
			hasPCWifiShare = response.hasChild("pcwifi");
			return response;
		} finally {
			connection.close();
		}
	}
}
