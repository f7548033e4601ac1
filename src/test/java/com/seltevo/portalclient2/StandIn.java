package com.seltevo.portalclient2;

import android.content.Context;

import com.seltevo.portalclient2.util.Config;
import com.seltevo.portalclient2.util.XMLStreamClient;

import java.io.IOException;
import java.util.Collections;

import portal.PortalServer;

/**
 * The stand-in portal where portal_url and Config point, with the one account alice:secret.
 */
public final class StandIn {
	public static final String URL = "http://127.0.0.1:8080";

	public static PortalServer start(boolean pcwifi) throws IOException {
		PortalServer server = new PortalServer(Collections.singletonMap("alice", "secret"), 8080,
				Config.XML_STREAM_PORT, pcwifi);
		server.start();
		return server;
	}

	/**
	 * XMLStreamClient is shared by the whole process: this leaves it as a plain network leaves it.
	 */
	public static void forgetPCWifiShare(Context context) throws Exception {
		PortalServer server = start(false);
		try {
			XMLStreamClient.getInstance(context).getResponse(0);
		} finally {
			server.stop();
		}
	}
}
