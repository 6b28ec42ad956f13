/*
 * Static entry point: it creates one StatConfig, one Stat and one AppEvent on first use and
 * forwards each call to them. The setters change the StatConfig object that Stat keeps. A setting
 * made after the first stat call therefore still applies when Stat next reads it, at the next post
 * or wake. Lifecycle calls go through AppEvent, while statEvent, statError and statStart go
 * straight to Stat.
 */
package com.lorrazo.xpstat;

import android.content.Context;

/**
 * XP-Stat API
 * 
 */
public class XPStat {

	private static StatConfig config = null;
	private static Stat stat = null;
	private static AppEvent appEvent = null;
	
	private static StatConfig getConfig() {
		if (null == config) {
			config = new StatConfig();
		}
		return config;
	}
	
	/**
	 * The first call's context builds Stat, which loads the saved queue from that context's files
	 * directory and reads its package meta-data. Contexts of later calls are not used for that.
	 */
	protected static Stat getStat(Context context) {
		if (null == stat) {
			stat = new Stat(context, getConfig());
		}
		return stat;
	}
	
	private static AppEvent getAppEvent(Context context) {
		if (null == appEvent) {
			appEvent = new AppEvent(context, getStat(context));
		}
		return appEvent;
	}
	
	public static void setUrl(String url) {
		getConfig().setUrl(url);
	}
	
	public static void setSignKey(String key) {
		getConfig().setSignKey(key);
	}
	
	public static void setSignPass(String pass) {
		getConfig().setSignPass(pass);
	}
	
	public static void setRealtime(boolean realtime) {
		getConfig().setRealtime(realtime);
	}
	
	public static void setAppDesc(String desc) {
		getConfig().setAppDesc(desc);
	}
	
	/**
	 * 应用程序启动，自动采集数据
	 */
	public static void onAppBegin(Context context) {
		// Beginning a session also calls startPost, so queued items are sent at each app begin
		// even with realtime off.
		getAppEvent(context).onAppBegin(context);
	}
	
	/**
	 * 应用结束，自动采集数据。
	 */
	public static void onAppEnd(Context context) {
		getAppEvent(context).onAppEnd(context);
	}
	
	public static void onPause(Context context) {
		getAppEvent(context).onPause(context);
	}
	
	public static void onResume(Context context) {
		getAppEvent(context).onResume(context);
	}

	/**
	 * 发送已采集数据到服务器
	 * @param context
	 */
	public static void statStart(Context context) {
		// With realtime off, this upload trigger is needed, since added items alone do not wake
		// the uploader.
		getStat(context).startPost();
	}
	
	/**
	 * 采集事件信息
	 * @param context
	 * @param event
	 */
	public static void statEvent(Context context, String event) {
		getStat(context).onEvent(event, null, null, 0);
	}
	
	public static void statEvent(Context context, String event, int duration) {
		getStat(context).onEvent(event, null, null, duration);
	}
	
	public static void statEvent(Context context, String event, String label1) {
		getStat(context).onEvent(event, label1, null, 0);
	}
	
	public static void statEvent(Context context, String event, String label1, int duration) {
		getStat(context).onEvent(event, label1, null, duration);
	}
	
	public static void statEvent(Context context, String event, String label1, String label2, int duration) {
		getStat(context).onEvent(event, label1, label2, duration);
	}
	
	/**
	 * 采集错误信息
	 * @param context
	 * @param errorCode
	 * @param desc
	 */
	public static void statError(Context context, int errorCode, String desc) {
		getStat(context).onError(errorCode, desc);
	}
	
}
