/*
 * Data holder with three public string fields, user, version and timestamp, all starting null.
 */
package com.evdavo.y3.v1.model;

public class Access {
	public String user;
	public String version;
	public String timestamp;
}
