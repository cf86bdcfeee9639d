/*
 * Link details result in which every string starts empty rather than null, so readers see "" until
 * a value is set.
 */
package com.evdavo.y3.v1.model;

public class GetItemLinkDetailsResult
{
	public String linkVersion="";
	public String createdTS="";
	public String id="";
	public String userId="";
	public String drive="";
	public String driveType="";
	public String uid="";
	public String version="";
	public String itemType="";
	public String validUntil="";
	public String itemName="";
	/**
	 * -1 is the unset default, distinct from a size of zero.
	 */
	public int itemSize=-1;
	public String parentUid="";
	public String sender="";
	public String linkStatus="";
	public String userStatus="";
	public String userProvider="";
	public String userRights="";
	
	/**
	 * These two fields start null, unlike the empty-string defaults above.
	 */
	public String bigLogoUrl=null;
	public KeyValue[] cssValues=null;
}
