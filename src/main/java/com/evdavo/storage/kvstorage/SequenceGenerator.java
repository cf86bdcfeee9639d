/*
 * Reserves the next value of a counter kept as decimal text under buildKey(space, name, suffix).
 * It reads the entry and starts at 1 when the entry is absent, or adds one to the stored value. It
 * then writes back with tryWrite, which checks the version the read left on the entry. After a
 * successful write the previously read version is removed with deleteVersion. A null result means
 * nothing was reserved, and KVStorage.nextSequence retries.
 */
package com.evdavo.storage.kvstorage;

import com.evdavo.ezcnet.Log;

import java.math.BigInteger;

import voldemort.versioning.VectorClock;

public class SequenceGenerator
{
	Container container;
	String space=null;
	String suffix=null;
	String name=null;

	public SequenceGenerator(Container container, String space, String name, String suffix)
	{
		this.container=container;
		this.space=space;
		this.suffix=suffix;
		this.name=name;		
	}
	
	public BigInteger nextValue()
	{
		VectorClock initVersion=null;
		KVStorage metaKVStorage=StorageLocator.getStorage();

		if(metaKVStorage==null) return null;

		StoreEntry cursorOptions=new StoreEntry();
		cursorOptions.setKey(KVStorage.buildKey(space, name, suffix));
		// A null or empty space makes buildKey return null.
		if(cursorOptions.getKey()==null) return null;
		BigInteger result=null;
		if(!metaKVStorage.readSafe(container, cursorOptions ))
		{
			// Pas de version
			cursorOptions.setVersion(null);
			// On commence à 1 et non pas 0
			result=new BigInteger("1");
		}			
		else
		{
			// The read version is copied here, and that version is deleted with deleteVersion only
			// after tryWrite succeeds.
			initVersion=((VectorClock)cursorOptions.getVersion()).clone();
			BigInteger internalRead;
			try
			{
				internalRead=new BigInteger(cursorOptions.getData());
			}
			catch(Throwable e)
			{
				// Error return null
				Log.logWithWriter("DEFAULT", "Fatal Error: parsing sequence biginteger for key "+KVStorage.buildKey(space, name, suffix),0,null);
				return null;
			}
			// e.g. stored "41" gives 42, returned only if the write below succeeds.
			internalRead=internalRead.add(BigInteger.ONE);
			result=internalRead;
		}
		
		cursorOptions.setData(result.toString());
		boolean used=metaKVStorage.tryWrite(container, cursorOptions);
		if(used)
		{
			if(initVersion!=null)
			{
				metaKVStorage.deleteVersion(container, cursorOptions.getKey(),initVersion);
			}
		}
		
		return (used?result:null);		
	}
}
