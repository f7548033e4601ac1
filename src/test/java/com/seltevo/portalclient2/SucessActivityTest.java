package com.seltevo.portalclient2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.seltevo.portalclient2.util.Config;
import com.seltevo.portalclient2.util.HttpUtils;
import com.seltevo.portalclient2.util.PortalServiceHolder;
import com.seltevo.portalclient2.util.XMLStreamClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class SucessActivityTest {
	/**
	 * Broadcast action for a failed heartbeat; OnlineHeartServiceTest expects the service to send
	 * this same action with the onlineHeart extra set to Exception.
	 */
	private static final String HEART_EXCEPTION = "android.intent.onlineheart.exception";
	private final Application application = RuntimeEnvironment.getApplication();
	private PortalServer portal;

	@After
	public void tearDown() {
		if (portal != null) {
			portal.stop();
		}
		PortalServiceHolder.getInstance().setServiceBindStatus(false);
		Config.realUrl = null;
	}

	/**
	 * Runs the tasks the paused main looper has due now, such as service connection callbacks,
	 * receivers and onPostExecute.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private SharedPreferences loginInfo() {
		return application.getSharedPreferences("loginInfo", Context.MODE_PRIVATE);
	}

	/**
	 * Takes the next started activity off the shadow's queue, so a second call reports a later
	 * start or null; null means nothing was started.
	 */
	private static String nextStarted(SucessActivity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return intent == null ? null : intent.getComponent().getClassName();
	}

	/**
	 * Logs alice in at the stand-in as the login screen leaves it, opens the success screen and
	 * answers the named button's dialog with OK.
	 */
	private String logInAndAnswer(int button, SucessActivity[] opened) throws Exception {
		// The activity comes back through the one-element array because the method already returns
		// the session id, which assertLoggedOut needs after the screen has logged out.
		portal = StandIn.start(false);
		String sessionId = HttpUtils.requestHttpGet(StandIn.URL + "/wf.do?", null, "code=1&username=alice&password=secret");
		// commit writes synchronously, so these values are in place before the activity is built.
		loginInfo().edit().putString("username", "alice").putString("sessionId", sessionId)
				.putString(Config.REDIRECTINFO, StandIn.URL).commit();
		WELCOMEActivityTest.setWifi(NetworkInfo.DetailedState.CONNECTED);
		// From here on AsyncTasks queue on this executor and run only at runAll, so the logout
		// request happens at a known point.
		PausedExecutorService executor = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(executor);

		SucessActivity activity = Robolectric.buildActivity(SucessActivity.class).setup().get();
		// Delivers the service connection, so the bind flag is true before the button is pressed.
		idle();
		assertTrue(PortalServiceHolder.getInstance().getServiceBindStatus());
		activity.findViewById(button).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The order idle, runAll, idle lets the click queue its task, then runs the network call,
		// then delivers the result on the main thread; without either idle the outcome would not
		// be seen yet.
		idle();
		executor.runAll();
		idle();
		opened[0] = activity;
		return sessionId;
	}

	private void assertLoggedOut(String sessionId) throws Exception {
		assertNull(HttpUtils.requestHttpGet(StandIn.URL + "/wf.do?", sessionId, "code=5&username=alice"));
		assertTrue(loginInfo().getAll().isEmpty());
		assertFalse(PortalServiceHolder.getInstance().getServiceBindStatus());
	}

	@Test
	public void logoutEndsSessionAndOpensLogin() throws Exception {
		SucessActivity[] activity = new SucessActivity[1];
		String sessionId = logInAndAnswer(R.id.btn_logout, activity);
		assertLoggedOut(sessionId);
		assertEquals(MainActivity.class.getName(), nextStarted(activity[0]));
		assertTrue(activity[0].isFinishing());
	}

	@Test
	public void quitEndsSessionAndFinishes() throws Exception {
		SucessActivity[] activity = new SucessActivity[1];
		String sessionId = logInAndAnswer(R.id.btn_quit, activity);
		assertLoggedOut(sessionId);
		// Quit ends the session like logout but starts no login screen.
		assertNull(nextStarted(activity[0]));
		assertTrue(activity[0].isFinishing());
	}

	@Test
	public void heartbeatFailureBroadcastReturnsToLogin() {
		// Only a username is stored and no portal runs, so the broadcast alone must bring back
		// login, clear the preferences and unbind.
		loginInfo().edit().putString("username", "alice").commit();
		SucessActivity activity = Robolectric.buildActivity(SucessActivity.class).setup().get();
		idle();
		application.sendBroadcast(new Intent(HEART_EXCEPTION).putExtra("onlineHeart", "Exception"));
		idle();
		assertEquals(MainActivity.class.getName(), nextStarted(activity));
		assertEquals("网络发生异常，请重新登录", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
		assertTrue(loginInfo().getAll().isEmpty());
		assertFalse(PortalServiceHolder.getInstance().getServiceBindStatus());
	}

	@Test
	public void onlineTimeCountsOnceServiceIsBound() throws Exception {
		// 3661 s ago is 1 h 1 min 1 s. After about 1.5 s more the text still starts with 1小时1分钟
		// while the total stays under 3720 s, which leaves about 58 s of slack.
		Intent intent = new Intent(application, SucessActivity.class)
				.putExtra("loginTime", System.currentTimeMillis() - (3600 + 60 + 1) * 1000L);
		ActivityController<SucessActivity> controller = Robolectric.buildActivity(SucessActivity.class, intent).setup();
		SucessActivity activity = controller.get();
		TextView loginTime = (TextView) activity.findViewById(R.id.login_time);
		idle();
		assertTrue(PortalServiceHolder.getInstance().getServiceBindStatus());
		// Gives the counter real time to post an update to the main looper, which the next idle
		// runs.
		Thread.sleep(1500);
		idle();
		assertTrue(loginTime.getText().toString(), loginTime.getText().toString().startsWith("1小时1分钟"));
		assertTrue(loginTime.getText().toString().endsWith("秒"));

		// a destroyed screen counts no more
		controller.pause().stop().destroy();
		idle();
		Thread.sleep(1500);
		// An idle looper after another 1.5 s means nothing new was posted, so the counter stopped
		// with the screen.
		assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
	}

	@Test
	public void pcWifiShareBindsNoServiceAndRegistersNoReceiver() throws Exception {
		portal = StandIn.start(true);
		XMLStreamClient.getInstance(application).getResponse(0);
		portal.stop();
		// Set to null so tearDown does not stop it a second time.
		portal = null;
		try {
			ActivityController<SucessActivity> controller = Robolectric.buildActivity(SucessActivity.class).setup();
			idle();
			ShadowApplication shadow = shadowOf(application);
			// On a PC Wi-Fi share the screen must neither bind the heartbeat service nor register
			// for its failure broadcast.
			assertTrue(shadow.getBoundServiceConnections().isEmpty());
			assertTrue(shadow.getReceiversForIntent(new Intent(HEART_EXCEPTION)).isEmpty());
			controller.pause().stop().destroy();
		} finally {
			// Resets the process-wide XMLStreamClient even when an assertion fails; otherwise
			// later tests would also see a share.
			StandIn.forgetPCWifiShare(application);
		}
	}

	@Test
	public void backGoesHomeAndKeepsTheScreen() {
		ActivityController<SucessActivity> controller = Robolectric.buildActivity(SucessActivity.class).setup();
		SucessActivity activity = controller.get();
		// Back must send the user home with an ACTION_MAIN, CATEGORY_HOME intent while the screen
		// stays alive.
		activity.onBackPressed();
		Intent home = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, home.getAction());
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		assertFalse(activity.isFinishing());
		controller.destroy();
	}

	@Test
	public void goBrowserOpensTheTagOnly() {
		ActivityController<SucessActivity> controller = Robolectric.buildActivity(SucessActivity.class).setup();
		SucessActivity activity = controller.get();
		// A bare View starts nothing. Only the link_portal view leads to a browser on the
		// portal_url string, and that start carries FLAG_ACTIVITY_NEW_TASK.
		activity.goBrowser(new View(activity));
		assertNull(shadowOf(activity).getNextStartedActivity());

		activity.findViewById(R.id.link_portal).performClick();
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Uri.parse(activity.getString(R.string.portal_url)), browser.getData());
		assertTrue((browser.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		controller.destroy();
	}
}
