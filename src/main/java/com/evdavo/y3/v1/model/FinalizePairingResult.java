/*
 * Result holder with a DriveSecret array and two strings, each explicitly null until assigned.
 */
package com.evdavo.y3.v1.model;

public class FinalizePairingResult {
	public DriveSecret[] secrets=null;
	public String secretBase64=null;
	public String secretSerial=null;
}
