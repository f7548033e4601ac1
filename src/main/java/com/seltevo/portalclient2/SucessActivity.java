/*
 * Shows the logged-in screen: a clock of time spent online, plus buttons to disconnect or quit,
 * each confirmed by a dialog. When XMLStreamClient reports no PC Wi-Fi share, onCreate registers a
 * receiver for heartbeat failure broadcasts and binds OnlineHeartService with the portal URL,
 * session id, IP, version and user name. Once the service connects, a Timer posts to a static
 * Handler every second to redraw the clock. Disconnecting, quitting or a heartbeat failure all end
 * in clearData, which stops the timer, drops the binding and wipes the "loginInfo" preferences.
 * URL, user name and session id are read from static fields first and fall back to those
 * preferences.
 */
package com.seltevo.portalclient2;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.seltevo.portalclient2.model.RequestModel;
import com.seltevo.portalclient2.service.OnlineHeartService;
import com.seltevo.portalclient2.util.Config;
import com.seltevo.portalclient2.util.HttpUtils;
import com.seltevo.portalclient2.util.PortalServiceHolder;
import com.seltevo.portalclient2.util.XMLStreamClient;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class SucessActivity extends BaseActivity
{
	/**
	 * Message code the timer task sends and the handler matches to redraw the clock.
	 */
	protected static final int UPDATE_TEXT = 0;
	private Timer mTimer = new Timer();
	private TimerTask timerTask;
	private final int NOTIFICATION_ID = 1;
	/**
	 * Static so the static mHandler can reach it; a new onCreate replaces it with the new screen's
	 * view.
	 */
	private static TextView textView;
	/**
	 * Start time in milliseconds, shared with mHandler; 0 or -1 means "not set" and makes the next
	 * tick take the current time.
	 */
	private static long loginTime = 0;
	private SharedPreferences loginFile;
	public static final int ACTION_LOGOUT = 100;
	public static final int ACTION_LOGOUT_AND_QUIT = 101;
	public static RequestModel userInfo;//有值就直接拿，没值就去读loginInfo文件
	MyReceiver receiver;
	boolean isBind;
	Intent intent;
	 @Override
	    public void onCreate(Bundle savedInstanceState) 
	    {
	       
	        super.onCreate(savedInstanceState);
	        Intent loginIntent = getIntent();
	        // The current value is the default, so an intent without "loginTime" keeps the start
	        // time already held in this static field.
	        loginTime = loginIntent.getLongExtra("loginTime", loginTime);
			// Must come before setContentView, which follows further down.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
	        // The receiver and the binding exist only in this branch, and onDestroy checks the
	        // same flag before unregistering.
	        if (!XMLStreamClient.getInstance(this).isHasPCWifiShare()) {
	    	//广播接收类MyReceiver，它接收业务服务线程发出的消息
				receiver = new MyReceiver();
				//设置MyReceiver接收的广播类型
				IntentFilter filter = new IntentFilter();
				//只接收"android.intent.onlineheart.exception"的广播
				filter.addAction("android.intent.onlineheart.exception");
				//注册MyReceiver
				registerReceiver(receiver, filter);
				//绑定服务
				intent=new Intent(this, OnlineHeartService.class);
				// These getters run before loginFile is assigned below, so each opens the
				// "loginInfo" preferences itself when needed.
				intent.putExtra("url", getRealUrl());
				intent.putExtra("sessionId", getSessionId());
				intent.putExtra("phoneIp", intToIp(getLocalIpAddress()));
				intent.putExtra("clientVersion", getVersionName());
				intent.putExtra("username", getUsername());
				// The duration timer starts only in onServiceConnected, so without a successful
				// bind the time text never updates. isBind holds the binding from here on, connected
				// or not, until it is unbound.
				isBind = bindService(intent, conn, BIND_AUTO_CREATE);
					
			}
	        setContentView(R.layout.success_normal);
	        textView = (TextView)findViewById(R.id.login_time);	
	        Button logout = (Button)findViewById(R.id.btn_logout);//注销账号
	        Button exit = (Button)findViewById(R.id.btn_quit);//退出程序
	        logoutListener(logout);
	        exitListener(exit);
	    	loginFile = getSharedPreferences("loginInfo", MODE_PRIVATE);//创建本地的sharedPreference文件
		  	logger.debug("loginTime========" + loginTime);
	 }
	 
	private void logoutListener(Button logout){
		logout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				logger.debug("用户点击退出登录按钮");
				logoutApp();
			}
		});
	}
	
	private void exitListener(Button exit){
		exit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				exitApp();
			}
		});
	}
	
	

	/**
	 * 初始化
	 */
	public void clearData() {
		// Resetting to 0 makes the handler take a fresh start time on its next tick.
		loginTime = 0;
		if (mTimer != null) {
			mTimer.cancel();
			// A cancelled Timer cannot schedule again, so the field is nulled and timerTask()
			// builds a new one.
			mTimer = null;
		}
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
		userInfo = null;
		//取消绑定后台service
		if (isBind) {
			unbindService(conn);
			isBind = false;
			PortalServiceHolder.getInstance().setServiceBindStatus(isBind);
		}
		// commit writes synchronously, so the login data is gone before the caller opens the login
		// screen.
		loginFile.edit().clear().commit();
	}
	 
	 @Override
	    public void onBackPressed(){ 
		 	//goHome
	    	Intent i = new Intent(Intent.ACTION_MAIN);
	    	i.addCategory(Intent.CATEGORY_HOME);
	    	startActivity(i);
	     }
	 @Override
	 protected void onDestroy() {
		 if (!XMLStreamClient.getInstance(this).isHasPCWifiShare()) {
			 unregisterReceiver(receiver);
		 }
		 // After clearData has run, isBind is false, so the service is not unbound a second time
		 // here.
		 if (isBind) {
			 unbindService(conn);
		 }
		 // The timer posts to the static handler, which would go on updating this screen's view.
		 if (mTimer != null) {
			 mTimer.cancel();
		 }
		super.onDestroy();
	}
	
	/**
	 * 启动每秒刷新登录时长的定时任务
	 */
	public void timerTask() {
			// Each call builds a new task that only posts UPDATE_TEXT; the text itself is changed
			// on the main thread by mHandler.
			timerTask = new TimerTask() {
				@Override
				public void run() {
					mHandler.sendEmptyMessage(UPDATE_TEXT);
				}
			};
			if (mTimer == null) {
				mTimer = new Timer();
			}
			// With a delay and period of 1000 ms, the first redraw comes one second after the
			// service connects.
			mTimer.schedule(timerTask, 1000, 1000);// 1s后启动任务，每1s执行一次

	}
	/**
	 * 绑定service后的接口
	 */
	private ServiceConnection conn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
		//服务已经绑定好
			isBind = true;
			// WELCOMEActivity reads this status and skips straight to this screen while it is
			// true.
			PortalServiceHolder.getInstance().setServiceBindStatus(isBind);
			timerTask();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		//服务已经解除绑定
			// The binding itself stays until unbindService, so isBind is kept for it.
			PortalServiceHolder.getInstance().setServiceBindStatus(false);
		}
		
	};

	/**
	 * 点击确定按钮时关闭当前页面
	 */
	DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Only the positive button closes the screen; any other button leaves it open.
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				finish();
				break;
			default:
				break;
			}
		}
	};
	       /**
	        * 定义一个动态广播的类,捕获服务通过sendbroadcast()发送过来的广播
	        */
		    public class MyReceiver extends BroadcastReceiver
		    {

				@Override
				public void onReceive(Context context, Intent intent) {
			
					String onlineHeart = intent.getExtras().getString(
							"onlineHeart");
					// Broadcasts with any other "onlineHeart" value are ignored.
					if ("Exception".equals(onlineHeart)) {
						logger.info("广播接收ok");
						// Clearing first unbinds the service and empties the stored login before
						// the login screen opens.
						clearData();
						//心跳报文发送失败或者接收到服务器发来的断开报文的时候，返回登录界面
						Intent mainIntent = new Intent(SucessActivity.this, MainActivity.class);
						startActivity(mainIntent);
						logger.info("发送在线心跳报文发生异常，返回登录界面");
						Toast.makeText(getApplicationContext(), "网络发生异常，请重新登录",Toast.LENGTH_SHORT).show();
						//单独的事件统计
						Map<String, String> portalconnect = new HashMap<String, String>();
						portalconnect.put("action", "心跳报文发生异常");
						MobclickAgent.onEvent(context, "portalconnect", portalconnect);
						finish();
					}
				}

		}
	       /**
		 * 处理handle消息，设置当前登录的时长
		 */
	       private static Handler mHandler = new Handler() {
		    	@Override
		    	public void handleMessage(Message msg) {
		    		switch (msg.what) {
		    		case UPDATE_TEXT:
		    			// Example: a gap of 3,725,000 ms gives hour 1, then 125,000 ms left for
		    			// minute 2, then 5,000 ms left for second 5, shown as "1小时2分钟5秒". Hours
		    			// are not wrapped at 24.
		    			if(loginTime == -1 || loginTime == 0){
		    				loginTime = System.currentTimeMillis();//用户第一次到达这个界面的时候设置当前时间为上线时间
		    			}
		    			long  timeGap = System.currentTimeMillis() - loginTime;
		    			long hour = timeGap/(1000*60*60);
		    			long minute = (timeGap%(1000*60*60))/(1000*60);
		    			long second = ((timeGap%(1000*60*60))%(1000*60))/1000;
		    			String time = hour + "小时" + minute + "分钟" + second + "秒";
		   				textView.setText(time);
						break;	
					default:
						break;
					}
		    	}
		    };

	/**
	 * 退出程序
	 */
	public void exitApp(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage("您确定要退出程序吗?");
		builder.setPositiveButton(R.string.logoutTip, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				// The bound status is cleared as soon as the user confirms, whether or not the
				// logout request is sent.
				PortalServiceHolder.getInstance().setServiceBindStatus(false);
				String username = getUsername();
				try {
					logger.debug(username + "退出时，检查网络连接情况");
					ConnectivityManager manager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo.State wifiState = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
					// If Wi-Fi is neither connected nor connecting, no request is sent and the
					// screen stays open; any exception is only logged.
					if(wifiState == NetworkInfo.State.CONNECTED || wifiState == NetworkInfo.State.CONNECTING){
						new LogoutAsyncTask(SucessActivity.this).execute(ACTION_LOGOUT_AND_QUIT);
					}
				} catch (Exception e) {
					logger.error(username+"退出登录发生异常" + e.getMessage());
				}
				
			}
		});
		builder.setNegativeButton("取消", null);
		builder.show();
	}
	
	/**
	 * 注销程序
	 */
	public void logoutApp(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage("您确定断开当前连接吗?");
		builder.setPositiveButton(R.string.button_alert_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				String username = getUsername();
				try {
					logger.debug(username + "退出登录并返回登录界面时，检查网络连接情况");
					ConnectivityManager manager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo.State wifiState = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
					// Only this path sends ACTION_LOGOUT, whose result handling returns to
					// MainActivity.
					if(wifiState == NetworkInfo.State.CONNECTED || wifiState == NetworkInfo.State.CONNECTING){
						new LogoutAsyncTask(SucessActivity.this).execute(ACTION_LOGOUT);
					}
				} catch (Exception e) {
					logger.error(username+"退出程序返回登录页面发生异常" + e);
				}
				
			}
		});
		builder.setNegativeButton("取消", null);
		builder.show();
	}
	public String getRealUrl(){
		String realUrl = "";
		// A non-empty Config.realUrl wins; otherwise the stored Config.REDIRECTINFO value is used,
		// or an empty string if none is stored.
		if(Config.realUrl!=null&&!TextUtils.isEmpty(Config.realUrl)){
			realUrl = Config.realUrl;
		}else{
			if(loginFile==null){
				loginFile = getSharedPreferences("loginInfo", MODE_PRIVATE);//创建本地的sharedPreference文件
			}
			realUrl = loginFile.getString(Config.REDIRECTINFO, "");
		}
		return realUrl;
	}
	public String getUsername(){
		String username = "";
		// Example: with userInfo null, the name comes from the "username" preference, and is ""
		// when that key is absent.
		if(userInfo!=null&&userInfo.getUsername()!=null&&!TextUtils.isEmpty(userInfo.getUsername())){
			username = userInfo.getUsername();
		}else{
			if(loginFile==null){
				loginFile = getSharedPreferences("loginInfo", MODE_PRIVATE);//创建本地的sharedPreference文件
			}
			username = loginFile.getString("username", "");
		}
		return username;
	}
	
	public String getSessionId(){
		String sessionId = "";
		// Same lookup order as getUsername, using the "sessionId" preference key.
		if(userInfo!=null&&userInfo.getSessionId()!=null&&!TextUtils.isEmpty(userInfo.getSessionId())){
			sessionId = userInfo.getSessionId();
		}else{
			if(loginFile==null){
				loginFile = getSharedPreferences("loginInfo", MODE_PRIVATE);//创建本地的sharedPreference文件
			}
			sessionId = loginFile.getString("sessionId", "");
		}
		return sessionId;
	}
	
	/**
	 * Sends the logout request off the main thread; the action code passed to execute decides what
	 * onPostExecute does afterwards.
	 */
	private class LogoutAsyncTask extends AsyncTask<Object, Integer, String>{
		private int mAction;
		private WeakReference<Context> weakReference;
		public LogoutAsyncTask(Context context) {
			weakReference = new WeakReference<Context>(context);
		}
		@Override
		protected String doInBackground(Object... params) {
			String result = null;
			try {
				// The code is read back through toString, so execute(ACTION_LOGOUT) gives mAction
				// 100.
				mAction = Integer.parseInt(params[0].toString());
				if (weakReference==null || weakReference.get()==null) {
					return null;
				}
				// The query carries code=6, the user name and the dotted client IP; any exception
				// is swallowed and leaves result null.
				result = HttpUtils.requestHttpGet(getRealUrl() + "/wf.do?", getSessionId(), "code=6"
						+ "&username=" + getUsername() + "&" + "clientip=" + intToIp(getLocalIpAddress()));
			} catch (Exception e) {
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			// The response is never inspected: both actions clear local data even when the request
			// failed.
			if (weakReference==null || weakReference.get()==null) {
				return;
			}
			//只处理返回逻辑
			switch (mAction) {
			case ACTION_LOGOUT:{
				//返回登录界面
				clearData();
				Intent mainIntent = new Intent(SucessActivity.this, MainActivity.class);
				startActivity(mainIntent);
				SucessActivity.this.finish();//关闭当前页面
			}
				break;
			case ACTION_LOGOUT_AND_QUIT:{
				//退出登录，并且退出
				clearData();
				SucessActivity.this.finish();//关闭当前页面
			}
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * 通过浏览器打开view的tag中的url
	 * @param view
	 */
	public void goBrowser(View view){
		// The task moves to the back before the tag is checked, so a view without a tag still
		// hides the app.
		moveTaskToBack(true);
        String url = view.getTag() == null ? null : view.getTag().toString();
        if(url == null){
        	return;
        }else{
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // 使用新的桟
			startActivity(intent);
			//单独的事件统计
			Map<String, String> content = new HashMap<String, String>();
			content.put("module", "打开浏览器");
			MobclickAgent.onEvent(this, "contentclick", content);
        }
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		//jar版本统计
		MobclickAgent.onPageStart(getLocalClassName());
		MobclickAgent.onResume(SucessActivity.this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		//jar版本统计
		MobclickAgent.onPageEnd(getLocalClassName());
		MobclickAgent.onPause(SucessActivity.this);
	}
}
