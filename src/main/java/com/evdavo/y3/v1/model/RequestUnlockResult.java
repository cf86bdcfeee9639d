/*
 * Holds one string, userLockSecret, which starts null until assigned.
 */
package com.evdavo.y3.v1.model;

public class RequestUnlockResult {
	public String userLockSecret;
}
