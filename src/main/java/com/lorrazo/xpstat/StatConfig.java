/*
 * Holds the upload settings that Stat reads each time it uses them: the server URL, the signing
 * key and pass for each post, the realtime flag and the text put into App items.
 */
package com.lorrazo.xpstat;

/**
 * XP-Stat Configuration
 * 
 */
public class StatConfig {

	private String url = "http://203.0.113.10:10086/bistat/mobile/";
	
	private String signKey;				// 验证
	private String signPass;
	
	/**
	 * When true, every added item wakes the uploader; when false only startPost does.
	 */
	private boolean realtime;			// 实时上传
	
	private String appDesc;
	
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getSignKey() {
		return signKey;
	}
	public void setSignKey(String signKey) {
		this.signKey = signKey;
	}
	public String getSignPass() {
		return signPass;
	}
	public void setSignPass(String signPass) {
		this.signPass = signPass;
	}
	public boolean isRealtime() {
		return realtime;
	}
	public void setRealtime(boolean realtime) {
		this.realtime = realtime;
	}
	public String getAppDesc() {
		return appDesc;
	}
	public void setAppDesc(String appDesc) {
		this.appDesc = appDesc;
	}
	
}
