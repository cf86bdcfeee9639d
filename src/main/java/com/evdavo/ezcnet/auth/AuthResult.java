/*
 * Carries the outcome of an authentication or pairing step: a status code (0 on success, -999 by
 * default and from internalError) plus optional strings, an entry list, name/value pairs and a
 * returned key.
 */
package com.evdavo.ezcnet.auth;

import java.util.List;

import javax.crypto.SecretKey;

public class AuthResult 
{
	public int code = -999 ;							// Failing
	public String primary = null ;
	public String secondary = null ;
	public List entries = null ;
	public NameValue[] pairs ;
	public String extra ;
	public SecretKey key ;						// Pairing key in response
	
	public AuthResult(int code)
	{
		this.code = code ;
	}
	
	public AuthResult(int code, String primary)
	{
		this.code = code ;
		this.primary = primary ;
	}
	
	public AuthResult(int code, String primary, String secondary)
	{
		this.code = code ;
		this.primary = primary ;
		this.secondary = secondary ;
	}
	
	public static AuthResult internalError()
	{
		return new AuthResult(-999);
	}
	
	public static AuthResult ofCode(int statusCode)
	{
		return new AuthResult(statusCode);
	}
}
