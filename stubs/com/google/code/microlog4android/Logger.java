/*
 * Stand-in for microlog4android's Logger, which no registry here serves: a small working
 * replacement with only the members that the app calls. It writes to android.util.Log.
 */
package com.google.code.microlog4android;

import android.util.Log;

public class Logger {
	private final String tag;

	Logger(String tag) {
		this.tag = tag;
	}

	public void debug(String message) {
		Log.d(tag, message);
	}

	public void info(String message) {
		Log.i(tag, message);
	}

	public void error(String message) {
		Log.e(tag, message);
	}
}
