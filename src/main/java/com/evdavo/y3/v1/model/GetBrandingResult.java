/*
 * Branding result holding an id, two logo URL strings and a KeyValue array, all starting null.
 */
package com.evdavo.y3.v1.model;

public class GetBrandingResult {
	public String id=null;
	public String bigLogoUrl=null;
	public String smallLogoUrl=null;
	public KeyValue[] cssValues=null;
	
}
