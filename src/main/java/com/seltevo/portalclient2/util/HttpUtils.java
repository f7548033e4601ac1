package com.seltevo.portalclient2.util;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {

	/**
	 * GET url + params, with sessionId as the cookie JSESSIONID when it is not empty.
	 * @return the body on status 200, null on any other status
	 */
	public static String requestHttpGet(String url, String sessionId, String params) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url + params).openConnection();
		try {
			if (!TextUtils.isEmpty(sessionId)) {
				connection.setRequestProperty("Cookie", "JSESSIONID=" + sessionId);
			}
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n; (n = in.read(buffer)) != -1;) {
				body.write(buffer, 0, n);
			}
			return body.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}
}
