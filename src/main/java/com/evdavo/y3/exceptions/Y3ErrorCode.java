/*
 * Integer error codes carried by Y3Exception, grouped into negative ranges whose comments name the
 * HTTP status each group is paired with. HttpErrorCodeMapper turns a status and server message
 * into one of these values, and zero stands for no error.
 */
package com.evdavo.y3.exceptions;

public class Y3ErrorCode {
	
	// No error
	public static final int ERRCODE_NOERROR = 0;

	//-400 -> 400
	public static final int ERRCODE_BAD_DIGEST = -400;

	//-500 -> 403
	public static final int ERRCODE_AUTHFAILED = -501;
	/**
	 * Each code in this group pins down which authentication check failed; the mapper reaches them
	 * from 403 responses, for example "403-NoToken" gives -502.
	 */
	public static final int ERRCODE_AUTHFAILED_NO_TOKEN = -502;
	public static final int ERRCODE_AUTHFAILED_NO_USER = -503;
	public static final int ERRCODE_AUTHFAILED_INVALID_TOKEN = -504;
	public static final int ERRCODE_AUTHFAILED_USER_MISMATCH = -505;
	public static final int ERRCODE_AUTHFAILED_ACCOUNT_BLOCKED = -506;

	//-520 -> 403
	public static final int ERRCODE_SAFE_SECRET_MISSING = -520;
	public static final int ERRCODE_SAFE_SECRET_INVALID = -521;
	public static final int ERRCODE_SAFE_SECRET_EXPIRED = -522;

	//-530 -> 403
	public static final int ERRCODE_NO_KEYS_ATTACHED = -530;
	
	//-540 -> 403
	public static final int ERRCODE_INSUFFICIENT_CREDITS = -540;
	public static final int ERRCODE_DISALLOWED = -542;

	//-600 -> 403
	public static final int ERRCODE_NOACCESS = -600;

	//-650 -> 400
	public static final int ERRCODE_ALREADY_EXISTS = -650;

	//-660 -> 400
	public static final int ERRCODE_NOT_EMPTY = -660;

	//-720 -> 404
	public static final int ERRCODE_INVALID_REQUEST = -720;

	//-730 -> 400
	public static final int ERRCODE_INVALID_URI = -730;

	//-740 -> 400
	public static final int ERRCODE_INVALID_PARAMETER = -740;

	//Reserved 750 -> 403, 400
	public static final int ERRCODE_INVALID_USERNAME = -750;
	public static final int ERRCODE_DUPLICATE_USERNAME = -751;
	public static final int ERRCODE_USERNAME_NOT_VALIDATED = -752;
	public static final int ERRCODE_EXTERNAL_DOMAIN = -753;

	//Reserved 760 -> 404

	public static final int ERRCODE_INVALID_UID = -760;

	/**
	 * Also the mapper's result for any unmapped status and message pair, and for a 500 with a null
	 * or empty message.
	 */
	public static final int ERRCODE_INTERNAL = -999;	
	
	// HTTP Error code
	public static final int ERRCODE_HTTP = -10000;
		
}
