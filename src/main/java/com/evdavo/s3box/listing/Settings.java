package com.evdavo.s3box.listing;

/**
 * Plain settings holder; flags start false and the name starts null.
 */
public class Settings {
	public boolean enabled = false;
	public boolean verbose = false;
	public boolean strict = false;
	public String name = null;

}
