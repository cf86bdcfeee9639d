/*
 * Data holder whose single public string field, action, starts null.
 */
package com.evdavo.y3.v1.model;

public class Action {
	public String action;
}
