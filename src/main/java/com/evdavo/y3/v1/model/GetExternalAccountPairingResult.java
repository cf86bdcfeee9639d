package com.evdavo.y3.v1.model;

/**
 * Get external account pairing status results
 */
public class GetExternalAccountPairingResult
{
	/**
	 * Fields default to empty strings, not null, unlike most result classes here.
	 */
	public String state="";
	public String email="";
	public String firstName="";
	public String lastName="";
	
}
