package com.evdavo.ezcnet.auth;

import com.evdavo.ezcnet.UserCredentials;

/**
 * Result of an Authenticator check: status code and the authenticated user's credentials, plus the
 * request values the REST servlets pass on (user id from the Authorization header, token id, user
 * secret, originating address and paired key serial).
 */
public class Authentication
{
	public int errCode = -501 ;
	public UserCredentials credentials = null ;
	public String userId = null ;				// Application signature (Authorization header), equal to the user id when authenticated
	public String tokenId = null ;
	public String userSecret = null ;
	public String sessionId = null ;
	public String origin = null ;
	public String serial = null ;				// Paired key serial (y3-ekey-serial)
	
	public Authentication(int errCode, UserCredentials credentials, String userId, String tokenId, String userSecret, String origin)
	{
		this.errCode = errCode ;
		this.credentials = credentials ;
		this.userId = userId ;
		this.tokenId = tokenId ;
		this.userSecret = userSecret ;
		this.origin = origin ;
		if (credentials != null)
			this.sessionId = credentials.getSessionId() ;
	}
	
	public static Authentication of(UserCredentials credentials)
	{
		return new Authentication(credentials == null ? -501 : 0, credentials, null, null, null, null) ;
	}
	
	public static Authentication denied()
	{
		return new Authentication(-501, null, null, null, null, null) ;
	}
	
	public boolean isAuthenticated()
	{
		return errCode == 0 && credentials != null ;
	}
}
