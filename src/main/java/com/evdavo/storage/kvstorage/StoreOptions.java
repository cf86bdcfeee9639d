/*
 * Bundles the session, secret key, and locked and encrypted flags passed to storage calls;
 * KVStorage.readValue hands session and key on to readEncrypted. The factories never set key.
 * createFor takes session from the response's SafeManager, and encrypted follows the argument only
 * while the response is not committed.
 */
package com.evdavo.storage.kvstorage;

import com.evdavo.ezcnet.XmlResponse;
import com.evdavo.ezcnet.lock.SafeManager;

import javax.crypto.SecretKey;

public class StoreOptions
{
	public SafeManager session; 
	public SecretKey key;
	public boolean locked=false;
	public boolean encrypted=false;
	
	public static StoreOptions createDefault()
	{
		return create(false);
	}
	public static StoreOptions create(boolean encrypted)
	{
		StoreOptions result=new StoreOptions();
		result.encrypted=encrypted;
		return result;
	}
	public static StoreOptions createFor(XmlResponse ezcResponse)
	{
		return createFor(ezcResponse, false);
	}	
	public static StoreOptions createFor(XmlResponse ezcResponse, boolean locked)
	{
		return createFor( ezcResponse, locked, false);
	}	
	public static StoreOptions createFor(XmlResponse ezcResponse, boolean locked, boolean enc)
	{
		StoreOptions result= new StoreOptions();
		result.session=ezcResponse.getSafeManager();		
		result.locked=locked;
		// Never encrypted when the response is committed
		if(ezcResponse.isCommitted()) result.encrypted=false;
		else result.encrypted=enc;
		
		return result;
	}	
	
	
}
