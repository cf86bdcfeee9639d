package com.evdavo.s3box.listing;

/**
 * Mutable boolean holder that callers set; it starts false.
 */
public class Flag {
	public boolean error = false;
}
