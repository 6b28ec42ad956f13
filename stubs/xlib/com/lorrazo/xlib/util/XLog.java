package com.lorrazo.xlib.util;

import android.util.Log;

/**
 * Stand-in for the maker's com.lorrazo.xlib, which cannot be had: the log, written through
 * android.util.Log under the tag XLog.
 */
public class XLog {

	private static final String TAG = "XLog";
	private static XLog log = new XLog();
	
	public static XLog getLog() {
		return log;
	}
	
	public void debug(String msg) {
		Log.d(TAG, msg);
	}
	
	public void info(String msg) {
		Log.i(TAG, msg);
	}
	
	public void error(String msg, Throwable ex) {
		Log.e(TAG, msg, ex);
	}
	
}
