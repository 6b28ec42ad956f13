/*
 * One serializable statistics record that Stat queues, saves to its file and writes out as a
 * single XML item element during upload. The type, date and duration become attributes and the
 * texts form the element body.
 */
package com.lorrazo.xpstat;

import com.lorrazo.xlib.util.XCoder;

import java.io.OutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * XP-Stat Item
 * 
 */
public class StatItem implements Serializable {
	
	/**
	 * Kept fixed so that items already saved in xpsstat.dat still deserialize in loadItems.
	 */
	private static final long serialVersionUID = 0x01L;
	
	public static final String TYPE_APP		= "App";
	public static final String TYPE_STORE	= "Store";
	public static final String TYPE_EVENT	= "Event";
	public static final String TYPE_ERROR	= "Error";
	
	public String type;
	public Date beginDate;
	public int duration;
	public String event;
	public String label1;
	public String label2;
	public String label3;
	
	protected void toXml(OutputStream os) {
		// The date is written with English day and month names and a numeric zone offset, whatever
		// the device locale.
		SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
		StringBuilder sb = new StringBuilder(256);
		sb.append("<item type=\"");
		sb.append(this.type);
		sb.append("\" date=\"");
		sb.append(dateFormat.format(this.beginDate));
		sb.append("\" duration=\"");
		sb.append(this.duration);
		sb.append("\">");
		// Body texts pass through XCoder's encodeXml and are joined with |, which appears only
		// before a label that is present. Event open with only label2 x gives open|x.
		if (null != this.event) {
			sb.append(XCoder.getInstance().encodeXml(this.event));
		}
		if (null != this.label1) {
			sb.append('|');
			sb.append(XCoder.getInstance().encodeXml(this.label1));
		}
		if (null != this.label2) {
			sb.append('|');
			sb.append(XCoder.getInstance().encodeXml(this.label2));
		}
		sb.append("</item>");
		try {
			os.write(sb.toString().getBytes("UTF-8"));
		}
		catch (Exception ex) {}
	}
}
