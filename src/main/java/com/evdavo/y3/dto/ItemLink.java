/*
 * Item link details plus a URL, a Concern, an XmlResponse, a token and an expired flag that
 * defaults to false.
 */
package com.evdavo.y3.dto;

import com.evdavo.ezcnet.Concern;
import com.evdavo.ezcnet.XmlResponse;
import com.evdavo.y3.v1.model.GetItemLinkDetailsResult;

public class ItemLink extends GetItemLinkDetailsResult {
	
	public String url;
	public Concern link;
    public XmlResponse item;
    public boolean expired = false;
    
    public String token;
   
}
