package com.lorrazo.xlib.http;

import com.lorrazo.xlib.util.XLog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for the maker's com.lorrazo.xlib, which cannot be had: POSTs to url + action.
 * result is 0 when the server answered 200, its status when it refused, -1 when unreachable.
 */
public class XConnection {

	public int result = -1;
	
	private XHttpParams params = null;
	
	public void setHttpParams(XHttpParams params) {
		this.params = params;
	}
	
	public void doPost(String url, String action, byte[] data) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url + action + "?" + this.params.toQuery(action, data)).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			conn.setDoOutput(true);
			OutputStream os = conn.getOutputStream();
			if (null != data) {
				os.write(data);
			}
			os.close();
			int code = conn.getResponseCode();
			this.result = (HttpURLConnection.HTTP_OK == code) ? 0 : code;
			if (0 != this.result) {
				XLog.getLog().info("XConnection " + action + " refused: HTTP " + code);
			}
		}
		catch (Exception ex) {
			this.result = -1;
			XLog.getLog().error("XConnection " + action + " failed: ", ex);
		}
		finally {
			if (null != conn) conn.disconnect();
		}
	}
	
}
