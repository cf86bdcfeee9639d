package com.evdavo.s3box.listing;

import org.jdom2.Element;

/**
 * Plain holder of listing state; every field starts false or null.
 */
public class ListState  {

	public boolean truncated=false;
	public boolean fromCache=false;
	public boolean empty=false;
	public String nextMarker=null;
	public Element root=null;

}
