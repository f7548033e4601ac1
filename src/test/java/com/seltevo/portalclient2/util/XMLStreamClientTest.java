/*
 * Runs discovery through XMLStreamClient against a PortalServer from StandIn, first with a PC
 * Wi-Fi share and then without, checking the response and the flag the shared client keeps.
 */
package com.seltevo.portalclient2.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import cn.com.seltevo.wias.protocol.XMLStreamElement;

import com.seltevo.portalclient2.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class XMLStreamClientTest {

	private static XMLStreamElement discover(boolean pcwifi) throws Exception {
		Application application = RuntimeEnvironment.getApplication();
		PortalServer portal = StandIn.start(pcwifi);
		try {
			return XMLStreamClient.getInstance(application).getResponse(0);
		} finally {
			// Stopping here frees both ports, so the next discover call can start its own server
			// on the same ones.
			portal.stop();
		}
	}

	@Test
	public void discoveryTellsWhetherTheNetworkIsPCWifiShare() throws Exception {
		XMLStreamElement response = discover(true);
		assertEquals("response", response.getName());
		assertTrue(response.hasChild("pcwifi"));
		assertTrue(XMLStreamClient.getInstance(RuntimeEnvironment.getApplication()).isHasPCWifiShare());

		// This reuses the same process-wide client, so the next check shows that the flag from the
		// first call is overwritten.
		assertFalse(discover(false).hasChild("pcwifi"));
		assertFalse(XMLStreamClient.getInstance(RuntimeEnvironment.getApplication()).isHasPCWifiShare());
	}
}
