/*
 * User record of five strings, email through role, all starting null.
 */
package com.evdavo.y3.v1.model;

public class User {
	public String email;
	public String firstName;
	public String lastName;
	public String createdTs;
	public String role;
}
