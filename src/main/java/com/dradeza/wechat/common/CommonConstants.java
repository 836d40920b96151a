/*
 * Shared validity flags, status strings, URL separator characters and integer map keys, used by
 * the payment data access code and its callers.
 */
package com.dradeza.wechat.common;

public class CommonConstants {
	public final static String IS_VALID_Y = "Y";
	public final static String IS_VALID_N = "N";
	public final static String STATUS_SUCCESS = "SUCCESS";
	public final static String STATUS_UNAUTHORIZE = "UNAUTHORIZE";
	public final static String STATUS_PAID = "PAID";
	public final static String SLASH = "/";
	public final static String QUESTION = "?";
	public final static String AMPERSAND = "&";
	/**
	 * Keys of the map built by getResponseMap: 1 holds the raw IS_VALID column, and 2 holds the
	 * trimmed TRX_TYPE.
	 */
	public final static int RESPONSE_KEY_VALID = 1;
	public final static int RESPONSE_KEY_TRX_TYPE = 2;
	
}
