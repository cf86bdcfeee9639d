/*
 * Holds a Member array named members, initialised to null rather than empty.
 */
package com.evdavo.y3.v1.model;

public class ManageMemberResult
{
	public Member[] members=null;
}
