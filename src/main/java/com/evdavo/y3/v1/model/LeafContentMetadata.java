/*
 * Content metadata whose length defaults to -1, MD5 and type to null, and version to the empty
 * string.
 */
package com.evdavo.y3.v1.model;

public class LeafContentMetadata {
	public String contentMD5=null;
	public String contentType=null;
	public long contentLength=-1;
	public String version="";
}
