/*
 * Splash screen that decides which screen comes next. If PortalServiceHolder reports a bound
 * heartbeat service, it goes straight to SucessActivity. Otherwise it listens for connectivity
 * broadcasts, and when Wi-Fi is already connected it first runs XMLStreamTask for portal response
 * 0, then opens MainActivity. While Wi-Fi is enabled, onResume shows a cancellable progress
 * dialog; when Wi-Fi is off, it offers to open Wi-Fi settings. A later broadcast reporting Wi-Fi
 * connected dismisses the dialog and opens MainActivity, unless the task is still pending.
 */
package com.seltevo.portalclient2;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import cn.com.seltevo.wias.protocol.XMLStreamElement;

import com.seltevo.portalclient2.util.PortalServiceHolder;
import com.seltevo.portalclient2.util.WifiUtil;
import com.seltevo.portalclient2.util.XMLStreamClient;

import java.lang.ref.WeakReference;

public class WELCOMEActivity extends BaseActivity {

	private ProgressDialog mProgressDialog;
	private final int SPLASH_DISPLAY_LENGHT = 5000; 
	private XMLStreamTask mXmlStreamTask;
	private ImageView image = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features and flags are set before super.onCreate and before any content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);//去除windowTitle
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		                     WindowManager.LayoutParams.FLAG_FULLSCREEN);//全屏
		super.onCreate(savedInstanceState);
		// Once the service is bound no Wi-Fi receiver is registered, so nothing else opens a screen.
		if (PortalServiceHolder.getInstance().getServiceBindStatus()) {
			//即已经登录上服务,且已经启动服务运行
			Intent intent = new Intent();
			intent.setClass(this, SucessActivity.class);
			startActivity(intent);
			finish();
			return;
		} else if (WifiUtil.isWiFiConnected(getApplicationContext())) {
			// Wi-Fi is already up: ask the portal first; onPostExecute then opens MainActivity.
			mXmlStreamTask = new XMLStreamTask(this);
			mXmlStreamTask.execute(0);
		}
		/**
		 * 注册wifi Receiver
		 */
		IntentFilter i = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		// On the bound path onCreate has already returned, so the receiver is registered only on
		// the Wi-Fi paths.
		registerReceiver(wifiConnectedReceiver, i);
	}


	private BroadcastReceiver wifiConnectedReceiver = new BroadcastReceiver() {
		public void onReceive(Context c, Intent intent) {
			Log.d("receiver", intent.getAction());
			if (WifiUtil.isWiFiConnected(getApplicationContext())) {
					// The dialog exists only if onResume found Wi-Fi enabled.
					if (null != mProgressDialog) {
						mProgressDialog.dismiss();
					}
					// A non-null task will open MainActivity itself in onPostExecute, so the
					// receiver holds back to avoid a second start.
					if (mXmlStreamTask == null) {
						//进入主页面
						Intent mainIntent = new Intent(c, MainActivity.class);
						startActivity(mainIntent);
					    finish();//关闭当前Activity 
					}
			}
		}
	};

	 private class XMLStreamTask extends AsyncTask<Object, Integer, XMLStreamElement>{
		private int mAction;
		private WeakReference<Context> weakReference;
		public XMLStreamTask(Context context) {
			weakReference = new WeakReference<Context>(context);
		}
		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Clearing the field lets a later Wi-Fi broadcast open MainActivity instead.
			mXmlStreamTask = null;
		}
		@Override
		protected XMLStreamElement doInBackground(Object... params) {
			Log.d("XMLStreamElement", "doInBackground");
			XMLStreamElement loginElement = null;
			try {
				mAction = Integer.parseInt(params[0].toString());
				// A parse failure or request exception leaves loginElement null, and onPostExecute
				// still opens MainActivity.
				loginElement = weakReference==null || weakReference.get() == null ? null:
					XMLStreamClient.getInstance(weakReference.get()).getResponse(mAction);
			} catch (Exception e) {
			}
			return loginElement;
		}
		@Override
		protected void onPostExecute(XMLStreamElement loginElement) {
			// Cleared before the context check, so the receiver stops waiting on this task even if
			// the context is gone.
			mXmlStreamTask = null;
			if (weakReference==null || weakReference.get() == null) {
				return;
			}
			switch (mAction) {
			case 0:
				Context context = weakReference.get();
				if (loginElement != null && XMLStreamClient.getInstance(context).isHasPCWifiShare()) {
					Log.d("BaseActivity", loginElement.toString());
					// The returned error is not used; only the element is logged.
					loginElement.getApplicationError();
				}
				//进入主页面
				Intent mainIntent = new Intent(context, MainActivity.class);
				startActivity(mainIntent);
			    finish();//关闭当前Activity 
				break;
			default:
				break;
			}
		}
		
	}
	 

	 @Override
	protected void onResume() {
	 	super.onResume();
	 	//Wifi已开启
	 	if (WifiUtil.isWiFiEnabled(WELCOMEActivity.this)) {
	 		// onResume runs again after each return, for example from Wi-Fi settings, and this
	 		// guard keeps a single dialog.
	 		if (mProgressDialog == null) {//不存在才显示
	 			mProgressDialog = new ProgressDialog(WELCOMEActivity.this);
	 			mProgressDialog.setTitle(null);
	 			mProgressDialog.setMessage(getString(R.string.network_connecting));
	 			mProgressDialog.setIndeterminate(false);
	 			mProgressDialog.setCancelable(true);
	 			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	 				
	 				@Override
	 				public void onCancel(DialogInterface dialog) {
	 					// Cancelling the dialog closes the splash screen rather than leaving it
	 					// without a dialog.
	 					finish();
	 				}
	 			});
	 			mProgressDialog.show();
	 		}
	 	}else {
	 		//wifi没有开启，提示设置
	 		showTips();
	 	}
	}
	    
	    /**
	     * 提示框
	     */
	    private void showTips(){
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setTitle("没有可用Wifi网络");
			builder.setMessage("当前Wifi网络不可用，是否设置Wifi网络？");
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// After returning from settings, onResume checks the Wi-Fi state again.
					startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
				}
			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					finish();
				}
			});
			builder.create();
			builder.show();
	    }
	    /**
	     * 检查网络是否可用
	     * @return  true 可用       false  不可用
	     */
	    public boolean CheckNetworkState()
	    {
	    	ConnectivityManager manager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
	    	NetworkInfo.State wifiState = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
	    	// CONNECTING counts as available, so true does not mean traffic can flow yet.
	    	if(wifiState == NetworkInfo.State.CONNECTED || wifiState == NetworkInfo.State.CONNECTING){
	    		return true;
	    	}
	    	return false;
	    }
		
		@Override
		protected void onDestroy() {
			super.onDestroy();
			try {
				// On the early-return path the receiver was never registered, so this throws
				// IllegalArgumentException, which is caught and printed.
				unregisterReceiver(wifiConnectedReceiver);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(mXmlStreamTask!=null)
				mXmlStreamTask.cancel(true);
		}

		
}
