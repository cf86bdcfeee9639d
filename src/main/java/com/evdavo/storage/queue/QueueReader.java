package com.evdavo.storage.queue;

import com.evdavo.ezcnet.EzcUtils;
import com.evdavo.ezcnet.Log;
import com.evdavo.ezcnet.XmlResponse;
import com.evdavo.storage.kvstorage.Container;
import com.evdavo.storage.kvstorage.KVStorage;
import com.evdavo.storage.kvstorage.StorageLocator;
import com.evdavo.storage.kvstorage.StoreEntry;

import java.math.BigInteger;

/**
 * Reads items from a distributed queue. Each entry is claimed by the reading host for 2 minutes
 * and the claim is renewed each time the same host receives the entry again.
 */
public class QueueReader extends QueueBase
{
	/**
	 * Highest sequence found with no processing marker or no record outside the retry phase.
	 * reclaimSkipped stores it as the reader sequence.
	 */
	private BigInteger skipTo = new BigInteger("0");
	/**
	 * Reader sequence last loaded or written by this reader. reclaimSkipped writes nothing unless
	 * skipTo is beyond it.
	 */
	private BigInteger committed = new BigInteger("0");
	private XmlResponse handler=null;
	private String queueName=null;
	private BigInteger cursor=null;
	private String nextRead=null;
	/**
	 * Expiry timestamp of this reader's last successful claim. release checks the marker's owner
	 * only once the current time reaches it.
	 */
	private String lastRead="19810101000000000";
	private BigInteger nextSeq=null;
	private boolean retryPhase=false;
	
	/**
	 * Must run before hasNext, because every key is built from queueName and buildKey gives null
	 * for a null or empty name.
	 */
	public void open(XmlResponse handler, String queueName)
	{
		this.handler=handler;
		this.queueName=queueName;
		retryPhase=false;
		skipTo=new BigInteger("0");
		loadCursor();
	}		
	
	/**
	 * Holds at most one pending item. When none is held, it first releases the sequence handed out
	 * last. It then walks forward to the first entry that is both claimed and readable.
	 */
	public boolean hasNext()
	{
		if(nextRead!=null)
		{
			return true;
		}
		releaseCurrent();
		// Protect to never exceed writer sequence
		while(cursor!=null&&cursor.compareTo(writerSequence())<0)
		{
			// The cursor advances before claiming. With a stored reader sequence of 5, the first
			// sequence tried is 6.
			cursor=cursor.add(BigInteger.ONE);
			if(claim(cursor))
			{
				nextRead=readRecord(cursor);
				if(nextRead==null)
				{
					// Pas de record: avance skipTo et libère l'entrée
					if(!retryPhase) skipTo=cursor;
					release(cursor);
					continue;
				}
				// Remembered so that the next hasNext releases it after the caller has taken the
				// item.
				nextSeq=cursor;
				return true;
			}
		}
		// Reached only when the cursor is null or has caught up with the writer sequence.
		reclaimSkipped();
		return false;		
	}

	private void releaseCurrent()
	{
		if(nextSeq!=null)
		{
			release(nextSeq);
			nextSeq=null;
		}	
	}
	
	public String next()
	{
		// A negative addDays strips the stamp without any delay check.
		return take(-1);
	}
	/**
	 * Hands the pending item out once. The item is cleared even when checkStamp returns null for a
	 * stamp still in the future.
	 */
	public String take(int addDays)
	{
		if(nextRead!=null)
		{
			String result=nextRead;
			nextRead=null;
			return checkStamp(result, addDays);
		}
		else
		{
			return null;
		}
	}
	/**
	 * Strips the "TS:" timestamp prefix; returns null while the stamp plus addDays is still in the future.
	 */
	private String checkStamp(String itemValue, int addDays)
	{
		if(itemValue==null) return null;
		if(!itemValue.startsWith("TS:")) return itemValue;
		// Values not starting with "TS:" or without "///" at index 17 come back unchanged.
		if(itemValue.indexOf("///")!=17) return itemValue;
		// 17 plus the 3 characters of "///" gives 20. An empty item gives "".
		String cleanTs=itemValue.length()<=20 ? "" : itemValue.substring(20);
		String timeStamp=itemValue.substring(3, 17);
		if(addDays<=0) return cleanTs;
		// The timestamps are compared as strings, so they must share one fixed-width format.
		if((EzcUtils.currentTimestamp().compareTo(EzcUtils.addDays(timeStamp,addDays))>=0)) return  cleanTs;
		else return null;
	}	
	/**
	 * Used by reader to know if there are more entries to read
	 */
	public BigInteger writerSequence()
	{
		// Gives 0 when the key is missing or its value is not a number.
		StoreEntry sysCursor=new StoreEntry();
		sysCursor.setKey(KVStorage.buildKey(queueName, "WRITER", "SEQUENCE"));
		if(!StorageLocator.getStorage().readSafe(Container.SYSTEM, sysCursor ))
		{
			// No entry in queue, return 0
			return new BigInteger("0");
		}
		else
		{
			try
			{
				return new BigInteger(sysCursor.getData());
			}
			catch(Throwable t)
			{
				// Error return sequence 0
				return  new BigInteger("0");
			}
		}
	}
	/**
	 * Used by reader to know the last committed value
	 */
	
	public BigInteger readerSequence()
	{
		// Gives 0 when the key is missing or its value is not a number.
		StoreEntry sysCursor=new StoreEntry();
		sysCursor.setKey(KVStorage.buildKey(queueName, "READER", "SEQUENCE"));
		if(!StorageLocator.getStorage().readSafe(Container.SYSTEM, sysCursor ))
		{
			// No entry in queue, return 0
			return new BigInteger("0");
		}
		else
		{
			try
			{
				return new BigInteger(sysCursor.getData());
			}
			catch(Throwable t)
			{
				// Error return sequence 0
				return  new BigInteger("0");
			}
		}
		
		
	}
	
	// Loads the cursor from the stored reader sequence
	private void loadCursor()
	{
		StoreEntry sysCursor=new StoreEntry();
		sysCursor.setKey(KVStorage.buildKey(queueName, "READER", "SEQUENCE"));
		if(!StorageLocator.getStorage().readSafe(Container.SYSTEM, sysCursor ))
		{
			// No entry in queue, start at 0
			cursor=new BigInteger("0");
			committed=new BigInteger("0");
		}
		else
		{
			try
			{
				// If parsing fails, both fields keep their earlier values. On a new reader the
				// cursor stays null and hasNext finds nothing.
				cursor=new BigInteger(sysCursor.getData());
				committed=new BigInteger(sysCursor.getData());
			}
			catch(Throwable t)
			{
				// Error: cursor left unchanged
				new BigInteger("0");
			}
		}
	}
	
	/**
	 * Stores skipTo as the reader sequence only when it is beyond both committed and the stored
	 * value, so the stored value never moves back.
	 */
	private void reclaimSkipped()
	{
		if(skipTo.compareTo(committed)<=0) return;
		try
		{
			boolean writeChecked=false;
			StoreEntry sysCursor=new StoreEntry();	
			sysCursor.setKey(KVStorage.buildKey(queueName, "READER", "SEQUENCE"));
			if(!StorageLocator.getStorage().readSafe(Container.SYSTEM, sysCursor ))
			{
				// No entry in queue, write without version
				sysCursor.setVersion(null);
			}
			else
			{
				BigInteger nc=new BigInteger(sysCursor.getData());
				// Another reader already stored an equal or higher value, which is left as is.
				if(nc.compareTo(skipTo)>=0)
				{
					return;
				}
			}
					
			sysCursor.setData(skipTo.toString());
			writeChecked=StorageLocator.getStorage().tryWrite(Container.SYSTEM, sysCursor);
			if(writeChecked)
			{
				// committed changes only when tryWrite returns true.
				committed=skipTo;
			}
		}
		catch (Throwable te)
		{
			handler.logError(te);
		}
		return;
	}
	
	
	private String readRecord(BigInteger current)
	{
		// Gives null when the record is absent or the read throws.
		try
		{
			StoreEntry queueEntry=new StoreEntry();
			queueEntry.setKey(KVStorage.buildKey(queueName, "RECORD", current.toString()));
			String nextRead=StorageLocator.getStorage().readValue(Container.SYSTEM,queueEntry);
			return nextRead;
		}
		catch(Throwable e)
		{
			Log.logMessageLevel(handler,"No Queue record found for key "+KVStorage.buildKey(queueName, "RECORD", current.toString()), 2);
			return null;
		}
	}
	
	private boolean claim(BigInteger current)
	{
		// Gives false when the marker is missing, has no ';', has an empty expiry, or is held
		// unexpired by another host. Otherwise it writes this host with an expiry two minutes
		// ahead and gives the tryWrite result.
		try
		{
			StoreEntry queueEntry=new StoreEntry();
			queueEntry.setKey(KVStorage.buildKey(queueName, "PROCESSING", current.toString()));
			if(!StorageLocator.getStorage().readSafe(Container.SYSTEM, queueEntry))
			{
				if(!retryPhase) skipTo=current;
				return false;
			}
			String strKey=queueEntry.getData();
			int pos=strKey.indexOf(";");
			if(pos<0)
			{
				StorageLocator.getStorage().delete(Container.SYSTEM, KVStorage.buildKey(queueName, "PROCESSING", current.toString()));
				return false;
			}
			String sender=strKey.substring(0,pos);
			String recKey=strKey.substring(pos+1);
			if("".equals(recKey))
			{
				StorageLocator.getStorage().delete(Container.SYSTEM, KVStorage.buildKey(queueName, "PROCESSING", current.toString()));
				return false;
			}
			// Is it too late, has the key expired ?
			boolean keyExpired=(EzcUtils.minutesOffsetTimestamp(0).compareTo(recKey)>0);
			boolean senderOwner=EzcUtils.getLocalHostAddress().equals(sender);
			// Take over only if expired or already owned by this host
			if(!keyExpired&&!senderOwner)
			{
				return false;
			}
			// Set key to 2 min
			String recValue=EzcUtils.minutesOffsetTimestamp(2);
			strKey=EzcUtils.getLocalHostAddress()+";"+recValue;
			queueEntry.setData(strKey);
			boolean result=false;
			if(StorageLocator.getStorage().tryWrite(Container.SYSTEM, queueEntry))
			{
				result=true;
				// lastRead is updated only on a successful claim.
				lastRead=recValue;
			}
			return result;
		}
		catch (Throwable te)
		{
			return false;
		}
	}
	private void release(BigInteger current)
	{
		// Before lastRead is reached, the marker is not checked. After it, the method continues
		// only when the marker exists and names this host. Errors are logged, not thrown.
		try
		{
			if(EzcUtils.minutesOffsetTimestamp(0).compareTo(lastRead)>=0)
			{
				StoreEntry queueEntry=new StoreEntry();
				queueEntry.setKey(KVStorage.buildKey(queueName, "PROCESSING", current.toString()));
				// Lit key
				if(!StorageLocator.getStorage().readSafe(Container.SYSTEM, queueEntry))
				{
					// Pas inscrit, on s'arrête
					return;
				}
				String strKey=queueEntry.getData();
				int pos=strKey.indexOf(";");
				if(pos<0) return; // Erreur de format			
				String sender=strKey.substring(0,pos);
				// Seul l'emetteur peut défaire des timeouts
				if(!EzcUtils.getLocalHostAddress().equals(sender))
				{
					return;				
				}
			}
			StorageLocator.getStorage().delete(Container.SYSTEM, KVStorage.buildKey(queueName, "PROCESSING", current.toString()));
			StorageLocator.getStorage().delete(Container.SYSTEM, KVStorage.buildKey(queueName, "RECORD", current.toString()));
		}
		catch(Throwable t)
		{
			handler.logError(t);
		}
		return;
	}
}
