/*
 * Holds a single public text string, with no other state or behavior.
 */
package com.evdavo.y3.dto;

public class Label  {
	public String text;

}
