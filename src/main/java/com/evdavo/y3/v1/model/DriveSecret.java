/*
 * Pairs a driveId string with a secret string; both start null and no code checks them.
 */
package com.evdavo.y3.v1.model;

public class DriveSecret
{
	public String driveId;
	public String secret;
}
