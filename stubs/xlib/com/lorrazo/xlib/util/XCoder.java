package com.lorrazo.xlib.util;

/**
 * Stand-in for the maker's com.lorrazo.xlib, which cannot be had: escapes the XML special
 * characters of a text.
 */
public class XCoder {

	private static XCoder coder = new XCoder();
	
	public static XCoder getInstance() {
		return coder;
	}
	
	public String encodeXml(String text) {
		StringBuilder sb = new StringBuilder(text.length() + 16);
		for (char c : text.toCharArray()) {
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
}
