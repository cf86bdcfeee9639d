/*
 * Translates an HTTP error status and the message text sent with it into a Y3ErrorCode value. A
 * static table keyed by "status-message" is filled on first use and then only read; pairs it lacks
 * are logged and reported as an internal error, so callers get a code back rather than an
 * exception.
 */
package com.evdavo.y3.http;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import com.evdavo.y3.exceptions.Y3ErrorCode;

public class HttpErrorCodeMapper {
	private final static Logger logger = Logger.getLogger(HttpErrorCodeMapper.class);	
	private static Map<String, Integer> httpErrorCodeMapping = null;
	/**
	 * Synchronized on the class so concurrent first calls build the table once; later calls find
	 * it non-null and return at once.
	 */
	private static synchronized void initMapIfRequired() {
		if( httpErrorCodeMapping == null ) {
			httpErrorCodeMapping = new HashMap<String, Integer>();
			httpErrorCodeMapping.put("400-BadDigest",Y3ErrorCode.ERRCODE_BAD_DIGEST);
			httpErrorCodeMapping.put("403-InvalidSecurity", Y3ErrorCode.ERRCODE_AUTHFAILED);
			httpErrorCodeMapping.put("403-NoToken", Y3ErrorCode.ERRCODE_AUTHFAILED_NO_TOKEN);
			httpErrorCodeMapping.put("403-NoUser", Y3ErrorCode.ERRCODE_AUTHFAILED_NO_USER);
			httpErrorCodeMapping.put("403-InvalidToken", Y3ErrorCode.ERRCODE_AUTHFAILED_INVALID_TOKEN);
			httpErrorCodeMapping.put("403-MismatchingUser", Y3ErrorCode.ERRCODE_AUTHFAILED_USER_MISMATCH);
			httpErrorCodeMapping.put("403-AccountBlocked", Y3ErrorCode.ERRCODE_AUTHFAILED_ACCOUNT_BLOCKED);
			httpErrorCodeMapping.put("403-MissingSafeSecret", Y3ErrorCode.ERRCODE_SAFE_SECRET_MISSING);
			httpErrorCodeMapping.put("403-InvalidSafeSecret", Y3ErrorCode.ERRCODE_SAFE_SECRET_INVALID);
			httpErrorCodeMapping.put("403-ExpiredSafeSecret", Y3ErrorCode.ERRCODE_SAFE_SECRET_EXPIRED);
			httpErrorCodeMapping.put("403-NoKeyAttached", Y3ErrorCode.ERRCODE_NO_KEYS_ATTACHED);
			httpErrorCodeMapping.put("403-InsufficientCredits", Y3ErrorCode.ERRCODE_INSUFFICIENT_CREDITS);
			httpErrorCodeMapping.put("403-Disallowed", Y3ErrorCode.ERRCODE_DISALLOWED);
			httpErrorCodeMapping.put("403-NoAccess", Y3ErrorCode.ERRCODE_NOACCESS);
			httpErrorCodeMapping.put("404-InvalidRequest", Y3ErrorCode.ERRCODE_INVALID_REQUEST);
			httpErrorCodeMapping.put("400-AlreadyExists", Y3ErrorCode.ERRCODE_ALREADY_EXISTS);
			httpErrorCodeMapping.put("400-NotEmpty", Y3ErrorCode.ERRCODE_NOT_EMPTY);
			httpErrorCodeMapping.put("400-InvalidUri", Y3ErrorCode.ERRCODE_INVALID_URI);
			httpErrorCodeMapping.put("400-InvalidParameter", Y3ErrorCode.ERRCODE_INVALID_PARAMETER);
			httpErrorCodeMapping.put("403-InvalidUsername", Y3ErrorCode.ERRCODE_INVALID_USERNAME);
			httpErrorCodeMapping.put("400-DuplicateUsername", Y3ErrorCode.ERRCODE_DUPLICATE_USERNAME);
			httpErrorCodeMapping.put("403-AccountNotValidated", Y3ErrorCode.ERRCODE_USERNAME_NOT_VALIDATED);
			httpErrorCodeMapping.put("403-ExternalDomain", Y3ErrorCode.ERRCODE_EXTERNAL_DOMAIN);
			httpErrorCodeMapping.put("404-InvalidUid", Y3ErrorCode.ERRCODE_INVALID_UID);
			httpErrorCodeMapping.put("500-InternalError", Y3ErrorCode.ERRCODE_INTERNAL);
			// Catches a 500 sent without a message, since the key builder turns a null message
			// into an empty one: (500, null) gives "500-".
			httpErrorCodeMapping.put("500-", Y3ErrorCode.ERRCODE_INTERNAL);
		}
	}
	
	public static int getY3ErrorCode(int httpStatusCode, String httpMessage) {
		initMapIfRequired();
		// Keys must match exactly, case included: (403, "NoToken") gives "403-NoToken" and -502,
		// while (403, "notoken") finds nothing.
		String key = httpStatusCode + "-" + (httpMessage== null ? "" : httpMessage);
		Integer mappedCode = httpErrorCodeMapping.get(key);		
		// Unknown keys fall back to ERRCODE_INTERNAL (-999) after the key is logged, so new server
		// messages show up in the log instead of failing.
		if( mappedCode == null ) {
			logger.error("[MISSING HTTPErrorCode-Y3Code Mapping for " + key);
			mappedCode = Y3ErrorCode.ERRCODE_INTERNAL;
		}
		return mappedCode.intValue();
	}
}
