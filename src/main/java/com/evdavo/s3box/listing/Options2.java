package com.evdavo.s3box.listing;

/**
 * Plain option holder; flags start false and the label starts null.
 */
public class Options2 {
	public boolean ready = false;
	public boolean readOnly = false;
	public boolean denied = false;
	public String label = null;
}
