package com.seltevo.portalclient2.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.seltevo.portalclient2.StandIn;
import com.seltevo.portalclient2.util.HttpUtils;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class OnlineHeartServiceTest {
	private final Application application = RuntimeEnvironment.getApplication();
	private PortalServer portal;
	private ServiceController<OnlineHeartService> service;

	@Before
	public void setUp() throws Exception {
		portal = StandIn.start(false);
	}

	@After
	public void tearDown() {
		service.unbind().destroy();
		portal.stop();
	}

	/**
	 * Binds the service with the session and gives its first beat time to answer.
	 */
	private List<Intent> beatWith(String sessionId) throws Exception {
		Intent intent = new Intent(application, OnlineHeartService.class).putExtra("url", StandIn.URL)
				.putExtra("sessionId", sessionId).putExtra("phoneIp", "10.0.0.2")
				.putExtra("clientVersion", "1.0").putExtra("username", "alice");
		service = Robolectric.buildService(OnlineHeartService.class, intent).create().bind();
		// Polls up to 20 times at 100 ms, about 2 s, and stops as soon as any broadcast appears;
		// an empty list after that counts as a beat that went through.
		for (int i = 0; i < 20 && shadowOf(application).getBroadcastIntents().isEmpty(); i++) {
			Thread.sleep(100);
		}
		return shadowOf(application).getBroadcastIntents();
	}

	@Test
	public void liveSessionBeatsWithoutBroadcast() throws Exception {
		String sessionId = HttpUtils.requestHttpGet(StandIn.URL + "/wf.do?", null, "code=1&username=alice&password=secret");
		assertTrue(beatWith(sessionId).isEmpty());
	}

	@Test
	public void unknownSessionBroadcastsTheException() throws Exception {
		List<Intent> broadcasts = beatWith("ended");
		assertEquals(1, broadcasts.size());
		assertEquals("android.intent.onlineheart.exception", broadcasts.get(0).getAction());
		assertEquals("Exception", broadcasts.get(0).getStringExtra("onlineHeart"));
	}
}
