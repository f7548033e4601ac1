package com.seltevo.portalclient2.util;

public class Config {
	/**
	 * The portal's address once known (set at login), null before. It takes precedence over the
	 * portal_url setting.
	 */
	public static String realUrl;
	/**
	 * Key in the "loginInfo" preferences that holds the portal's address.
	 */
	public static final String REDIRECTINFO = "redirectInfo";
	/**
	 * Port of the XML stream server, on portal_url's host.
	 */
	public static final int XML_STREAM_PORT = 8081;
}
