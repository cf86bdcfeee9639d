/*
 * Holds the users array, which starts null rather than empty.
 */
package com.evdavo.y3.v1.model;

public class GetUserListResult {
	public User[] users;
}
