/*
 * Data holder for five public string fields describing a drive, all starting null.
 */
package com.evdavo.y3.v1.model;

public class Drive {
	public String id;
	public String name;
	public String relation;
	public String status;
	public String customLogUrl;
}
