package com.evdavo.ezcnet.auth;

/**
 * One open pairing request as listed by Authenticator.listPairings.
 */
public class PairingEntry
{
	public String nonce ;
	public String action ;
	public String timestamp ;
	public String client ;
	public String devices ;
	public String pin ;
	public String lockSecret ;
}
