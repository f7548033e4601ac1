/*
 * Drives MainActivity under Robolectric against a PortalServer from StandIn.start(false).
 * AsyncTasks go to a paused executor, so logIn can fill both fields, click, run the background
 * step with runAll and then deliver onPostExecute by idling the main looper. One test logs in with
 * the right account and checks the started activity, the saved preferences, Config.realUrl and
 * SucessActivity.userInfo; the other uses a wrong password and checks that nothing is stored.
 * tearDown resets both static fields a login writes, so that no test sees another's values.
 */
package com.seltevo.portalclient2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;

import com.seltevo.portalclient2.util.Config;
import com.seltevo.portalclient2.util.HttpUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final PausedExecutorService executor = new PausedExecutorService();
	private PortalServer portal;

	@Before
	public void setUp() throws Exception {
		// Routing AsyncTask to the paused executor keeps doInBackground from running until runAll,
		// which fixes the order of steps in logIn.
		ShadowPausedAsyncTask.overrideExecutor(executor);
		portal = StandIn.start(false);
	}

	@After
	public void tearDown() {
		portal.stop();
		Config.realUrl = null;
		SucessActivity.userInfo = null;
	}

	private MainActivity logIn(String username, String password) {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.et_username)).setText(username);
		((EditText) activity.findViewById(R.id.et_password)).setText(password);
		activity.findViewById(R.id.btn_login).performClick();
		// runAll performs the HTTP request; onPostExecute is posted to the main looper and runs
		// only when the next line idles it.
		executor.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void rightAccountOpensSuccessScreenWithTheSessionStored() throws Exception {
		MainActivity activity = logIn("alice", "secret");
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(SucessActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getLongExtra("loginTime", 0) > 0);
		assertTrue(activity.isFinishing());

		SharedPreferences loginInfo = activity.getSharedPreferences("loginInfo", Context.MODE_PRIVATE);
		String sessionId = loginInfo.getString("sessionId", null);
		assertEquals("alice", loginInfo.getString("username", null));
		assertEquals(StandIn.URL, loginInfo.getString(Config.REDIRECTINFO, null));
		assertEquals(StandIn.URL, Config.realUrl);
		assertEquals("alice", SucessActivity.userInfo.getUsername());
		assertEquals(sessionId, SucessActivity.userInfo.getSessionId());
		// the stored session is the portal's live one
		assertNotNull(HttpUtils.requestHttpGet(StandIn.URL + "/wf.do?", sessionId, "code=5&username=alice"));
	}

	@Test
	public void wrongPasswordStaysWithToastAndStoresNothing() {
		MainActivity activity = logIn("alice", "wrong");
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(activity.isFinishing());
		assertEquals(activity.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.getSharedPreferences("loginInfo", Context.MODE_PRIVATE).getAll().isEmpty());
		assertNull(SucessActivity.userInfo);
		// Config.realUrl stays null because only a successful login sets it.
		assertNull(Config.realUrl);
	}
}
