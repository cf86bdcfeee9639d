/*
 * Generic key and value string pair, both explicitly initialised to null.
 */
package com.evdavo.y3.v1.model;

public class KeyValue {
	public String key=null;
	public String value=null;
}
