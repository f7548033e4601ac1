package com.seltevo.portalclient2.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;
import com.seltevo.portalclient2.util.HttpUtils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 在线心跳: while bound, it tells the portal every HEART_PERIOD that the user is still online.
 * When a heartbeat fails, or the portal has ended the session, it broadcasts
 * "android.intent.onlineheart.exception" with onlineHeart = "Exception" and stops.
 */
public class OnlineHeartService extends Service {
	protected final transient Logger logger = LoggerFactory.getLogger(OnlineHeartService.class);
	private static final long HEART_PERIOD = 60 * 1000;
	private Timer mTimer;

	@Override
	public IBinder onBind(Intent intent) {
		final String url = intent.getStringExtra("url");
		final String sessionId = intent.getStringExtra("sessionId");
		final String params = "code=5&username=" + intent.getStringExtra("username") + "&clientip="
				+ intent.getStringExtra("phoneIp") + "&clientversion=" + intent.getStringExtra("clientVersion");
		mTimer = new Timer();
		// The Timer thread keeps the network off the main thread; the first beat goes at once.
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				String result = null;
				try {
					result = HttpUtils.requestHttpGet(url + "/wf.do?", sessionId, params);
				} catch (Exception e) {
					logger.error("发送在线心跳报文发生异常" + e);
				}
				if (result == null) {
					cancel();
					Intent exception = new Intent("android.intent.onlineheart.exception");
					exception.putExtra("onlineHeart", "Exception");
					sendBroadcast(exception);
				}
			}
		}, 0, HEART_PERIOD);
		return new Binder();
	}

	private void stopHeart() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	@Override
	public boolean onUnbind(Intent intent) {
		stopHeart();
		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy() {
		stopHeart();
		super.onDestroy();
	}
}
