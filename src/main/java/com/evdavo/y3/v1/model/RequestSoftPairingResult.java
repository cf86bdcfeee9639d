/*
 * Holds one string, pairingId, which starts null until assigned.
 */
package com.evdavo.y3.v1.model;

public class RequestSoftPairingResult {
	public String pairingId;
}
