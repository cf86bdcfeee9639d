package com.evdavo.s3box.listing;

/**
 * Plain listing option holder; flags start false and the encoding starts null.
 */
public class ListingOptions {

	public boolean recursive = false;
	public boolean includeOwner = false;
	public boolean includeSize = false;
	public boolean includeDate = false;
	public String encoding=null;

}
