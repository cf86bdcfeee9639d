/*
 * Holds a mutable key and value string pair, both null until assigned.
 */
package com.evdavo.s3box.listing;

public class StringPair {
	public String key=null;
	public String value=null;

}
