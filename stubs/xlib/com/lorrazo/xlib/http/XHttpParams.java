package com.lorrazo.xlib.http;

import android.content.Context;

import java.net.URLEncoder;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the maker's com.lorrazo.xlib, which cannot be had: the parameters of a request.
 * The shared instance holds the app's identity, sent with every request; an own instance signs
 * one request: the key goes with it, the pass only as an HmacSHA256 of action?query and body.
 */
public class XHttpParams {

	private static XHttpParams instance = new XHttpParams();
	
	private String packageName = "";
	private String version = "";
	private String key = null;
	private String pass = null;
	
	public static XHttpParams getInstance() {
		return instance;
	}
	
	public void init(Context context) {
		this.packageName = context.getPackageName();
		try {
			this.version = String.valueOf(context.getPackageManager().getPackageInfo(this.packageName, 0).versionName);
		}
		catch (Exception ex) {}
	}
	
	public void setSign(String key, String pass) {
		this.key = key;
		this.pass = pass;
	}
	
	/**
	 * The query string of a request, its signature last.
	 */
	String toQuery(String action, byte[] data) throws Exception {
		String query = "package=" + URLEncoder.encode(instance.packageName, "UTF-8")
				+ "&version=" + URLEncoder.encode(instance.version, "UTF-8");
		if (null == this.key || null == this.pass || this.pass.length() < 1) {
			return query;
		}
		query += "&key=" + URLEncoder.encode(this.key, "UTF-8");
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(this.pass.getBytes("UTF-8"), "HmacSHA256"));
		mac.update((action + "?" + query).getBytes("UTF-8"));
		if (null != data) {
			mac.update(data);
		}
		StringBuilder sb = new StringBuilder(query).append("&sign=");
		for (byte b : mac.doFinal()) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}
	
}
