/*
 * Node subtype adding version, lastModified and a size whose unset default is -1.
 */
package com.evdavo.y3.v1.model;

public class Leaf extends Node{
	public String version=null;
	public String lastModified=null;
	public long size=-1;
}
