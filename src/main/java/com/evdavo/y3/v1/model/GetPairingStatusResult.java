/*
 * Pairing status holding status and attachPin strings, null by default, plus remainingValidity
 * starting at zero.
 */
package com.evdavo.y3.v1.model;

public class GetPairingStatusResult {
	public String status=null;
	public String attachPin=null;
	public long remainingValidity=0;
}
