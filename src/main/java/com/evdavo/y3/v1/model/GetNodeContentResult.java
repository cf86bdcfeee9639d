/*
 * Holds a Node array plus the fields limit, from and hasMore; nodes starts null and uid starts
 * empty.
 */
package com.evdavo.y3.v1.model;

public class GetNodeContentResult {
	public int limit;
	public String from;
	public String uid="";
	public boolean isEsafe=false;
	public boolean isOwner=false;
	public boolean canPublish=false;
	public String publishPolicy=null;
	public boolean hasMore=false;
	public Node[] nodes=null;

}
