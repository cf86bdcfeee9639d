/*
 * Drive details result of strings, boolean flags and four Member arrays; strings and arrays start
 * null, and the booleans start false except the last two.
 */
package com.evdavo.y3.v1.model;

public class GetDriveDetailsResult {
	public String id=null;
	public String name=null;
	public String language=null;
	public String mailpolicy=null;
	public String publishPolicy=null;
	public String downloadPolicy=null;
	public boolean isEsafe=false;
	public boolean canDelete=false;
	public boolean isEmpty=false;
	public boolean isPayer=false;
	/**
	 * Unlike the four flags above, this flag and enableAuditTrail default to true when unset.
	 */
	public boolean enableManualPublish=true; 

	public boolean enableAuditTrail=true; 
	public Member owners[]=null;
	public Member programmed[]=null;
	public Member readyToProgram[]=null;
	public Member pending[]=null;
}
