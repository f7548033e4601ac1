package com.seltevo.portalclient2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class WELCOMEActivityTest {
	private final Application application = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		// The bind flag lives in a process-wide singleton; clearing it keeps
		// boundServiceOpensSuccessScreen from steering later tests.
		PortalServiceHolder.getInstance().setServiceBindStatus(false);
	}

	/**
	 * Sets the Wi-Fi NetworkInfo, marked available, with the given detailed state and the coarse
	 * State of the same name. CONNECTED maps to State.CONNECTED, while a detailed state with no
	 * State of that name, such as IDLE, makes valueOf throw IllegalArgumentException.
	 * SucessActivityTest uses this too.
	 */
	static void setWifi(NetworkInfo.DetailedState state) {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(state,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.valueOf(state.name())));
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Unlike SucessActivityTest's helper, an intent without a component gives its action, so
	 * implicit starts such as the Wi-Fi settings screen can be compared too.
	 */
	private static String nextStarted(android.app.Activity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return intent == null ? null : intent.getComponent() == null ? intent.getAction() : intent.getComponent().getClassName();
	}

	@Test
	public void boundServiceOpensSuccessScreen() {
		// Guards that Robolectric built the app's MyApplication from the manifest rather than a
		// plain Application.
		assertTrue(application instanceof MyApplication);
		// Set before create(), and create() alone is enough to route to the success screen and
		// finish.
		PortalServiceHolder.getInstance().setServiceBindStatus(true);
		setWifi(NetworkInfo.DetailedState.CONNECTED);
		WELCOMEActivity activity = Robolectric.buildActivity(WELCOMEActivity.class).create().get();
		assertEquals(SucessActivity.class.getName(), nextStarted(activity));
		assertTrue(activity.isFinishing());
		// no login screen besides it
		application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertNull(nextStarted(activity));
	}

	@Test
	public void connectivityBroadcastWithWifiConnectedOpensLogin() {
		// Starting disconnected leaves the screen waiting; only the later broadcast with Wi-Fi
		// connected moves it on, and the progress dialog must be dismissed on the way.
		setWifi(NetworkInfo.DetailedState.DISCONNECTED);
		WELCOMEActivity activity = Robolectric.buildActivity(WELCOMEActivity.class).setup().get();
		idle();
		assertNull(nextStarted(activity));

		setWifi(NetworkInfo.DetailedState.CONNECTED);
		application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertEquals(MainActivity.class.getName(), nextStarted(activity));
		assertTrue(activity.isFinishing());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void wifiOnButNotConnectedShowsProgressThatCancelFinishes() {
		setWifi(NetworkInfo.DetailedState.DISCONNECTED);
		WELCOMEActivity activity = Robolectric.buildActivity(WELCOMEActivity.class).setup().get();
		// Robolectric's WifiManager reports Wi-Fi enabled by default, so DISCONNECTED here means
		// on but not connected.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ProgressDialog);
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.network_connecting), shadowOf((ProgressDialog) dialog).getMessage().toString());

		// Cancelling finishes the screen once the cancel callback has run on the looper.
		dialog.cancel();
		idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void wifiOffTipsOpenSettingsOrFinish() {
		((WifiManager) application.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		ActivityController<WELCOMEActivity> controller = Robolectric.buildActivity(WELCOMEActivity.class).setup();
		WELCOMEActivity activity = controller.get();
		// The positive answer opens the system Wi-Fi settings and keeps the screen, so it can
		// check again on return.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Settings.ACTION_WIFI_SETTINGS, nextStarted(activity));
		assertFalse(activity.isFinishing());

		// back from the settings, Wi-Fi is still off
		controller.pause().resume();
		// pause().resume() stands for coming back from settings; the tips show again, and the
		// negative answer finishes the screen.
		AlertDialog tips = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(tips.isShowing());
		tips.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void checkNetworkStateIsTrueWhenWifiIsConnectedOrConnecting() {
		setWifi(NetworkInfo.DetailedState.DISCONNECTED);
		WELCOMEActivity activity = Robolectric.buildActivity(WELCOMEActivity.class).create().get();
		// Called directly after create(): DISCONNECTED gives false, while CONNECTING and CONNECTED
		// both give true.
		assertFalse(activity.CheckNetworkState());
		setWifi(NetworkInfo.DetailedState.CONNECTING);
		assertTrue(activity.CheckNetworkState());
		setWifi(NetworkInfo.DetailedState.CONNECTED);
		assertTrue(activity.CheckNetworkState());
	}

	@Test
	public void wifiConnectedAtStartAsksThePortalThenOpensLogin() throws Exception {
		// With AsyncTasks paused, the start-up request to the portal waits in the executor until
		// runAll.
		PausedExecutorService executor = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(executor);
		setWifi(NetworkInfo.DetailedState.CONNECTED);
		PortalServer portal = StandIn.start(true);
		try {
			WELCOMEActivity activity = Robolectric.buildActivity(WELCOMEActivity.class).setup().get();
			application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			idle();
			// the running task, not the receiver, leads on
			assertNull(nextStarted(activity));

			// Running the task performs the discovery; once idle delivers the result, login opens.
			executor.runAll();
			idle();
			assertTrue(XMLStreamClient.getInstance(application).isHasPCWifiShare());
			assertEquals(MainActivity.class.getName(), nextStarted(activity));
			assertTrue(activity.isFinishing());
		} finally {
			portal.stop();
			StandIn.forgetPCWifiShare(application);
		}
	}
}
