/*
 * Member record with email, local and status strings, all starting null.
 */
package com.evdavo.y3.v1.model;

public class Member {
	public String email;
	public String local;
	public String status;
}
