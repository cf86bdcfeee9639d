/*
 * Holds one string, token, which starts null until assigned.
 */
package com.evdavo.y3.v1.model;

public class RequestTokenResult {
	public String token;
}
