/*
 * Pairing request result carrying requestId, requestPin and securityCode strings, all starting
 * null.
 */
package com.evdavo.y3.v1.model;

public class RequestPairingResult {
	public String requestId;
	public String requestPin;
	public String securityCode;
}
