/*
 * Data holder with one public int, count, which defaults to zero.
 */
package com.evdavo.y3.v1.model;

public class DeleteNodeResult  {
	public int count;
}
