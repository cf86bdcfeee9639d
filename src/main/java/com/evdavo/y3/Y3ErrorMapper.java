/*
 * Translates the application's negative error codes into an HTTP status and a short message name
 * for error responses. Both lookup methods first call initMappings, which fills two static maps
 * once under the class lock, and then read them. Codes without an entry are logged and fall back
 * to 500 and an empty message.
 */
package com.evdavo.y3;

import com.evdavo.ezcnet.Log;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

public class Y3ErrorMapper {

	/**
	 * Keys are autoboxed Integer codes, and values are Integer statuses read back with a cast.
	 */
	private static Map httpStatusCodes = null;
	private static Map httpMessages = null;
	
	/**
	 * Synchronized, so the first caller builds each map completely before any thread reads it.
	 * Later calls see non-null maps and return at once.
	 */
	private static synchronized void initMappings() {
		// initialize map Error codes / HTTP Status
		if (httpStatusCodes == null) {
			httpStatusCodes = new HashMap();
			// Every listed code from -501 to -600 gives 403, as do -750, -752 and -753. -400,
			// -650, -660, -730, -740 and -751 give 400, while -720 and -760 give 404.
			httpStatusCodes.put(-400, HttpServletResponse.SC_BAD_REQUEST);
			httpStatusCodes.put(-501, HttpServletResponse.SC_FORBIDDEN);
			httpStatusCodes.put(-502, HttpServletResponse.SC_FORBIDDEN);
			httpStatusCodes.put(-503, HttpServletResponse.SC_FORBIDDEN);
			httpStatusCodes.put(-504, HttpServletResponse.SC_FORBIDDEN);
			httpStatusCodes.put(-505, HttpServletResponse.SC_FORBIDDEN);
			httpStatusCodes.put(-506, HttpServletResponse.SC_FORBIDDEN);
			httpStatusCodes.put(-520, HttpServletResponse.SC_FORBIDDEN);
			httpStatusCodes.put(-521, HttpServletResponse.SC_FORBIDDEN);
			httpStatusCodes.put(-522, HttpServletResponse.SC_FORBIDDEN);
			httpStatusCodes.put(-530, HttpServletResponse.SC_FORBIDDEN);
			httpStatusCodes.put(-540, HttpServletResponse.SC_FORBIDDEN);
			httpStatusCodes.put(-542, HttpServletResponse.SC_FORBIDDEN);
			httpStatusCodes.put(-600, HttpServletResponse.SC_FORBIDDEN);
			httpStatusCodes.put(-650, HttpServletResponse.SC_BAD_REQUEST);
			httpStatusCodes.put(-660, HttpServletResponse.SC_BAD_REQUEST);
			httpStatusCodes.put(-720, HttpServletResponse.SC_NOT_FOUND);
			httpStatusCodes.put(-730, HttpServletResponse.SC_BAD_REQUEST);
			httpStatusCodes.put(-740, HttpServletResponse.SC_BAD_REQUEST);
			httpStatusCodes.put(-750, HttpServletResponse.SC_FORBIDDEN);
			httpStatusCodes.put(-751, HttpServletResponse.SC_BAD_REQUEST);
			httpStatusCodes.put(-752, HttpServletResponse.SC_FORBIDDEN);
			httpStatusCodes.put(-753, HttpServletResponse.SC_FORBIDDEN);
			httpStatusCodes.put(-760, HttpServletResponse.SC_NOT_FOUND);
			httpStatusCodes.put(-999, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			httpStatusCodes.put(-999, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}

		if (httpMessages == null) {
			httpMessages = new HashMap();
			// The same codes map to short identifiers, which Y3HttpUploadServlet sends as the
			// y3-error header and the status message.
			httpMessages.put(-400,"BadDigest");
			httpMessages.put(-501,"InvalidSecurity");
			httpMessages.put(-502,"NoToken");
			httpMessages.put(-503,"NoUser");
			httpMessages.put(-504,"InvalidToken");
			httpMessages.put(-505,"MismatchingUser");
			httpMessages.put(-506,"AccountBlocked");
			httpMessages.put(-520,"MissingSafeSecret");
			httpMessages.put(-521,"InvalidSafeSecret");
			httpMessages.put(-522,"ExpiredSafeSecret");
			httpMessages.put(-530,"NoKeyAttached");
			httpMessages.put(-540,"InsufficientCredits");
			httpMessages.put(-542,"Disallowed");
			httpMessages.put(-600,"NoAccess");
			httpMessages.put(-650,"AlreadyExists");
			httpMessages.put(-660,"NotEmpty");
			httpMessages.put(-720,"InvalidRequest");
			httpMessages.put(-730,"InvalidUri");
			httpMessages.put(-740,"InvalidParameter");
			httpMessages.put(-750,"InvalidUsername");
			httpMessages.put(-751,"DuplicateUsername");
			httpMessages.put(-752,"AccountNotValidated");
			httpMessages.put(-753,"ExternalDomain");
			httpMessages.put(-760,"InvalidUid");
			httpMessages.put(-999,"InternalError");
			httpMessages.put(-999,"");
		}
	}
	
	public static int getHttpStatus(int y3ErrCode) {
		initMappings();
		// The int argument is autoboxed, so it matches the Integer keys. For example, -730 gives
		// 400, and -12, having no entry, gives 500.
		Integer iCode = (Integer) httpStatusCodes.get(y3ErrCode);
		if (iCode == null) {
			Log.logError("[MISSING Y3-HTTPStatusCode Mapping for Y3ErrCode:" + y3ErrCode);
			iCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
		}
		return iCode;
	}

	public static String getHttpMessage(int y3ErrCode) {
		initMappings();
		// -740 returns "InvalidParameter". An unmapped code returns an empty string rather than
		// null, so callers can set it as a header directly.
		String httpMessage = (String) httpMessages.get(y3ErrCode);
		if (httpMessage == null) {
			Log.logError("[MISSING Y3-HTTPMessage Mapping for Y3ErrCode:" + y3ErrCode);
			httpMessage = "";
		}
		return httpMessage;
	}
	

}
