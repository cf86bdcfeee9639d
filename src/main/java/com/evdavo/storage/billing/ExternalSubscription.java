/*
 * Holds one external subscription record and converts it to and from an encrypted string of seven
 * fields. serialize joins createdAt, uuid, product, owner, reference, status and extra with a
 * separator and encrypts the result. parse decrypts such a string, splits it and fills the fields
 * back in, returning 0 on success and -999 on rejection. The uuid acts as the required key:
 * serialize yields null without it, and parse rejects a record whose uuid field is empty.
 */
package com.evdavo.storage.billing;

import com.evdavo.ezcnet.Constants;
import com.evdavo.ezcnet.EzcUtils;
import com.evdavo.ezcnet.Log;
import com.evdavo.storage.kvstorage.StoredObject;

/**
 * External subscription record, stored as an encrypted separator-joined string.
 */
public class ExternalSubscription extends StoredObject
{
	String uuid = "";
	String owner = "";
	String product = "";
	String reference = "";
	String status = "";
	String extra = "";
	String createdAt = "";
	
	public ExternalSubscription() {
		this(true);
	}
	
        
	/**
	 * When createTstamp is false, createdAt stays empty until parse fills it.
	 */
	public ExternalSubscription(boolean createTstamp){
	    if (createTstamp) createdAt = EzcUtils.currentTimestamp();
	}
	
	public int parse(String serializedData)
	{
		String deciphered = "".equals(serializedData) ? "" : EzcUtils.hybridDecryptWithServerKey(serializedData);
		
	    if (serializedData == null || "".equals(serializedData)) {
	    	return -999;
	    }
        
	    // Reset
	    uuid = "";
	    owner = "";
	    product = "";
	    reference = "";
	    status = "";
	    extra = "";
	    
	    // createdAt@/@uuid@/@product@/@owner@/@reference@/@status@/@extra
	    String params[] = Constants.SPECIAL_SEPARATOR.split(deciphered, -1);
	    
	    // The negative split limit keeps trailing empty fields, so a record ending in an empty
	    // extra still gives seven parts; six is the minimum because only extra is optional.
	    if (params == null || params.length < 6)
	    {
	    	return -999;
	    }
	    
	    int idx = 0;
		createdAt = params[idx++];
		uuid = params[idx++];
		product = params[idx++];
		owner = params[idx++];
		reference = params[idx++];
		status = params[idx++];
		if (params.length > 6) this.extra = params[idx++];  // Extra is optional
		
		if ("".equals(uuid))
	    {
	    	Log.logWithWriter("DEFAULT","External subscription store with an invalid UUID", 0, null);
	    	return -999;
	    }
	    
	    return 0;
	}

	public String serialize()
	{
		// Returning null here mirrors parse, which rejects an empty uuid.
		if (uuid == null || "".equals(uuid)) return null;
		
		StringBuilder s = new StringBuilder();
		// Fields are written in the order parse reads them; a null field would be appended as the
		// text "null".
		s.append(createdAt).append("@/@").append(uuid).append("@/@").append(product).append("@/@").append(owner).append("@/@").append(reference).append("@/@").append(status).append("@/@").append(extra);


		return EzcUtils.hybridEncryptWithDefaultKey(s.toString());
	}

    public String getUuid()
    {
        return uuid;
    }


    public void setUuid(String uuid)
    {
        this.uuid = uuid;
    }


	public String getOwner()
	{
		return owner;
	}


	public void setOwner(String owner)
	{
		this.owner = owner;
	}

	public void setProduct(String product)
	{
		this.product = (product == null ? "" : product);
	}

	
	public String getStatus()
	{
		// The value is lowercased on read as well as on write because parse stores the decrypted
		// status unchanged.
		return (status != null ? status.toLowerCase() : status);
	}


	public void setStatus(String status)
	{
		status = (status == null ? "" : status);
		this.status = status.toLowerCase();
	}

	/**
	 * @return the reference
	 */
	public String getReference()
	{
		return reference;
	}


	/**
	 * @param reference the reference to set
	 */
	public void setReference(String reference)
	{
		this.reference = reference;
	}


	public String getExtra()
	{
		return extra;
	}


	public void setExtra(String extra)
	{
		this.extra = extra;
	}

	
}
