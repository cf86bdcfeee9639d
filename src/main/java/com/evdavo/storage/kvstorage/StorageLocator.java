/*
 * Lazily creates and caches one KVStorage from the class named by the kvstorageclass property,
 * under a class-wide lock so concurrent first calls build one instance. A missing property or
 * failed instantiation is logged and returns null, leaving the cache empty so the next call tries
 * again.
 */
package com.evdavo.storage.kvstorage;

import com.evdavo.ezcnet.ConfigCode;
import com.evdavo.ezcnet.Log;

public class StorageLocator
{
	private static KVStorage storage=null;
	
	public static synchronized KVStorage getStorage()
	{
		if(storage!=null) return storage;
		String  storageClassName=ConfigCode.getProperty("kvstorageclass");
		if(storageClassName==null)
		{
			Log.logWithWriter("DEFAULT",  "No KVStorage defined in YobiFSProxy.cfg.xml, storage won't be available", 0, null);
			return null;
		}
		try
		{
			storage=((KVStorage)Class.forName(storageClassName).newInstance());
		}
		catch(Throwable th)
		{
			storage=null;
			Log.logWithWriter("DEFAULT",  "Can't instanciate KV Storage engine class, storage won't be available", 0, null);
			Log.logException(th);
		}
		return storage;
	}
}
