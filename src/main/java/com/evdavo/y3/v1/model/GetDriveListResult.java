/*
 * Holds the drives array, which stays null until assigned rather than empty.
 */
package com.evdavo.y3.v1.model;

public class GetDriveListResult {
	public Drive[] drives;
}
