/*
 * Node details result: metadata strings, permission flags, arrays of members, history, actions and
 * accesses, plus an isVisible flag for each array.
 */
package com.evdavo.y3.v1.model;

public class GetNodeDetailsResult
{
	public String uid;
	public String name;
	public String version=null;
	public String lastModified=null;
	public String lastModifier=null;
	/**
	 * -1 is the unset default, distinct from a size of zero; the type is long here.
	 */
	public long size=-1;
	public String type=null;
	public String creationDate=null;
	public String createdBy=null;
	public String description=null;
	public String keywords=null;
	public boolean isPayer=false;
	public boolean enableReaders=true;
	public boolean enableWriters=true;
	public boolean enableManualPublish=true;
	public boolean enableAuditTrail=true;
	
	public Member writers[]=null;
	public Member readers[]=null;
	public Member owners[]=null;
	public HistoryEntry history[]=null;
	public Action actions[]=null;
	public Access accesses[]=null;
	
	/**
	 * Each isVisible flag matches one array above and defaults to true, while the arrays
	 * themselves default to null.
	 */
	public boolean isVisibleWriters=true;
	public boolean isVisibleReaders=true;
	public boolean isVisibleOwners=true;
	public boolean isVisibleHistory=true;
	public boolean isVisibleActions=true;
	public boolean isVisibleAccesses=true;

	
}
