/*
 * Appends an item to a named queue in Container.SYSTEM. It reserves the next number from the
 * queueName:::WRITER:::SEQUENCE counter. It then stores the item, prefixed with "TS:", the current
 * timestamp and "///", under RECORD and that number. A PROCESSING marker for the same number
 * follows. QueueReader compares its cursor with that counter and claims entries through the
 * marker.
 */
package com.evdavo.storage.queue;

import com.evdavo.ezcnet.EzcUtils;
import com.evdavo.ezcnet.XmlResponse;
import com.evdavo.storage.kvstorage.Container;
import com.evdavo.storage.kvstorage.KVStorage;
import com.evdavo.storage.kvstorage.StorageLocator;
import com.evdavo.storage.kvstorage.StoreEntry;

import java.math.BigInteger;

/**
 * Writes timestamped items to a queue kept in the key-value storage.
 */
public class QueueBase
{	
	public static int enqueueTimestamp(XmlResponse handler, String queueName, String itemValue)
	{
		BigInteger seq = nextQueueSequence(handler, queueName);
		// -200 when no sequence number could be reserved within the retry attempts.
		if(seq==null) return -200;
		// QueueReader.checkStamp removes this prefix only when "///" sits at index 17, that is
		// after a 14-character timestamp.
		return writeQueueEntry(handler, queueName, seq, "TS:"+ EzcUtils.currentTimestamp() + "///" + itemValue);
	}
	private static BigInteger nextQueueSequence(XmlResponse handler, String queueName)
	{
		return StorageLocator.getStorage().sequenceNumber(Container.SYSTEM, queueName, "WRITER", "SEQUENCE");
	}
	// Writes the record and its processing marker
	private static int writeQueueEntry(XmlResponse handler, String queueName, BigInteger seq, String itemValue)
	{
		try
		{
			StoreEntry queueEntry=new StoreEntry();
			queueEntry.setKey(KVStorage.buildKey(queueName, "RECORD", seq.toString()));
			queueEntry.setData(itemValue);		
			StorageLocator.getStorage().write(Container.SYSTEM, queueEntry, null);
			queueEntry=new StoreEntry();
			queueEntry.setKey(KVStorage.buildKey(queueName, "PROCESSING", seq.toString()));
			queueEntry.setData("dummy-ip;19810101000000000");
			StorageLocator.getStorage().write(Container.SYSTEM, queueEntry, null);
		}
		catch(Throwable e)
		{
			return -200;
		}		
		return 0;
	}
	
}
