/*
 * Logs the user in at the portal. A click on the login button starts LoginAsyncTask with the typed
 * username and password. Its background step sends a code=1 GET with them and the phone's Wi-Fi IP
 * to the portal's /wf.do, and it treats any non-null answer as the session id. On the main thread
 * the portal, username and session id then go to Config.realUrl, the "loginInfo" preferences and
 * SucessActivity.userInfo, SucessActivity opens and this screen finishes. A null answer only shows
 * the login_failed toast.
 */
package com.seltevo.portalclient2;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.seltevo.portalclient2.model.RequestModel;
import com.seltevo.portalclient2.util.Config;
import com.seltevo.portalclient2.util.HttpUtils;

import java.lang.ref.WeakReference;

/**
 * 登录界面: logs in at the portal and opens SucessActivity.
 */
public class MainActivity extends BaseActivity {
	private EditText usernameText;
	private EditText passwordText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		usernameText = (EditText) findViewById(R.id.et_username);
		passwordText = (EditText) findViewById(R.id.et_password);
		Button login = (Button) findViewById(R.id.btn_login);
		login.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new LoginAsyncTask(MainActivity.this).execute(usernameText.getText().toString(),
						passwordText.getText().toString());
			}
		});
	}

	/**
	 * params are the username and the password; the portal answers the new session id.
	 */
	private class LoginAsyncTask extends AsyncTask<Object, Integer, String> {
		private String username;
		private String portal;
		private WeakReference<Context> weakReference;
		public LoginAsyncTask(Context context) {
			weakReference = new WeakReference<Context>(context);
			// The portal is fixed when the task is built: Config.realUrl once a login has set it,
			// otherwise the portal_url resource, and this same value is stored on success.
			portal = TextUtils.isEmpty(Config.realUrl) ? getString(R.string.portal_url) : Config.realUrl;
		}
		@Override
		protected String doInBackground(Object... params) {
			String result = null;
			try {
				username = params[0].toString();
				// HttpUtils gives null on any status other than 200 and exceptions are caught
				// below, so a refused login and a network failure both reach onPostExecute as
				// null.
				result = HttpUtils.requestHttpGet(portal + "/wf.do?", null, "code=1"
						+ "&username=" + username + "&password=" + params[1]
						+ "&clientip=" + intToIp(getLocalIpAddress()));
			} catch (Exception e) {
				logger.error(username + "登录发生异常" + e);
			}
			return result;
		}

		@Override
		protected void onPostExecute(String sessionId) {
			// Nothing is shown or stored once the activity held by the weak reference has been
			// collected.
			if (weakReference == null || weakReference.get() == null) {
				return;
			}
			if (sessionId == null) {
				Toast.makeText(getApplicationContext(), R.string.login_failed, Toast.LENGTH_SHORT).show();
				return;
			}
			Config.realUrl = portal;
			getSharedPreferences("loginInfo", MODE_PRIVATE).edit().putString("username", username)
					.putString("sessionId", sessionId).putString(Config.REDIRECTINFO, portal).commit();
			RequestModel userInfo = new RequestModel();
			userInfo.setUsername(username);
			userInfo.setSessionId(sessionId);
			SucessActivity.userInfo = userInfo;
			Intent intent = new Intent(MainActivity.this, SucessActivity.class);
			intent.putExtra("loginTime", System.currentTimeMillis());
			startActivity(intent);
			finish();
		}
	}
}
