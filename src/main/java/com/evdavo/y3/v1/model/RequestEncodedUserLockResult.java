/*
 * Holds one string, encodedUserLock, which starts null until assigned.
 */
package com.evdavo.y3.v1.model;

public class RequestEncodedUserLockResult {
	public String encodedUserLock;
}
