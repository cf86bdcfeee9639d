package com.evdavo.ezcnet.auth;

/**
 * Name / value pair of strings.
 */
public class NameValue 
{
	public String name ;
	public String value ;
}
