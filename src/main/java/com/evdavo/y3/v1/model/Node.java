/*
 * Base type with uid and name, plus two counts that default to -1 rather than zero.
 */
package com.evdavo.y3.v1.model;

public class Node {
	public String uid;
	public String name;
	public int localReadersCount=-1;
	public int localWritersCount=-1;
}
