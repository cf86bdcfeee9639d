/*
 * Abstract key-value store: subclasses supply raw reads, writes, versioned writes and deletes, and
 * the concrete methods build records, counters and B-tree lists on top. Keys come from buildKey as
 * name:::field:::value. Versioned updates run as Action2 objects through retryTimes, which
 * re-executes on -300 after a random wait that grows with the time between conflicts. Sequences
 * retry SequenceGenerator under a DefaultBackoff. The Safe and try methods turn exceptions into
 * false or a log line.
 */
package com.evdavo.storage.kvstorage;

import com.evdavo.ezcnet.Constants;
import com.evdavo.ezcnet.EzcUtils;
import com.evdavo.ezcnet.Log;
import com.evdavo.ezcnet.lock.SafeManager;
import com.evdavo.storage.btree.BTreeFactory;
import com.evdavo.storage.kvstorage.crypto.StorageException;

import java.math.BigInteger;
import java.util.Date;
import java.util.List;
import java.util.Random;

import javax.crypto.SecretKey;

public abstract class  KVStorage
{
	/**
	 * Shared by the instance backoff and the static pause to draw random waits.
	 */
	private static Random random=new Random();
	protected static KVStorage instance=null;
	
	public abstract void write (Container container, StoreEntry entry) throws StorageException;
	public abstract void write (Container container, StoreEntry entry, StoreOptions options) throws StorageException;
	
	public abstract void writeBytes (Container container, String strKey, byte[] content) throws StorageException;
	public abstract void writeBytes (Container container, String strKey, byte[] content, StoreOptions options) throws StorageException;

	public abstract void replaceBytes (Container container, String strKey, byte[] content) throws StorageException;
	
	public abstract boolean putIfNotObsolete (Container container, StoreEntry entry);
	/** Reads and decrypts. */
	public abstract boolean get(Container container, StoreEntry entry);
	/** Conditional write on the entry version; a null version only creates. */
	public abstract boolean putIfNotObsolete (Container container, StoreEntry entry, StoreOptions options);

	public abstract boolean readEncrypted(Container container, StoreEntry entry, SafeManager session);
	public abstract boolean readEncrypted(Container container, StoreEntry entry, SafeManager session, SecretKey key);
	
	public abstract byte[] readBytes (Container container, String strKey, SafeManager session) throws StorageException ;
	
	/** Deletes the key. */
	public abstract boolean delete(Container container, String strKey);
	
	/**
	 * SequenceGenerator.nextValue calls this with the version it read, after its conditional write
	 * has succeeded.
	 */
	public abstract boolean deleteVersion(Container container, String strKey, Object version);
	
	public abstract boolean isReady();
	
	// The names callers use for the members above: each reaches the body that does what it says
	public void put(Container container, StoreEntry entry) throws StorageException { write(container, entry); }
	public void put(Container container, StoreEntry entry, StoreOptions options) throws StorageException { write(container, entry, options); }
	public boolean get(Container container, StoreEntry entry, SafeManager session, SecretKey key) throws StorageException { return readEncrypted(container, entry, session, key); }
	public boolean load(Container container, StoreEntry entry) { return get(container, entry); }
	public boolean readIfExists(Container container, StoreEntry entry, SafeManager session, SecretKey key) throws StorageException { return readEncrypted(container, entry, session, key); }
	/** putIfNotObsolete, under the name of the callers that handle StorageException. */
	public boolean putIfUnchanged(Container container, StoreEntry entry, StoreOptions options) throws StorageException { return putIfNotObsolete(container, entry, options); }
	public boolean store(Container container, StoreEntry entry, StoreOptions options) { return putIfNotObsolete(container, entry, options); }
	public boolean writeEncrypted(Container container, StoreEntry entry, StoreOptions options) { return putIfNotObsolete(container, entry, options); }
	public boolean getAndRemove(Container container, String strKey) { return delete(container, strKey); }
	public int runAction(Action2 action, int loops) { return retryTimes(action, loops); }
	
	
	// Default applyChange without a trace line
	public int applyChange(Container container, String orgName, String orgKeyField, String orgKeyDate, String oldDate, String newDate, String refValue, ChangeType changeType)
	{
		return applyChange(container, orgName, orgKeyField, orgKeyDate, oldDate, newDate, refValue, changeType, null);
	}
	/**
	 * ADD and DELETE go straight to addRecord or deleteRecord with orgKeyDate and newDate. UPDATE
	 * does nothing when both the date and the key field are unchanged; otherwise it adds the new
	 * record first and deletes the old one only after that, so a failed add leaves the old record
	 * and returns its code.
	 */
	public int applyChange(Container container, String orgName, String orgKeyField, String orgKeyDate, String oldDate, String newDate, String refValue, ChangeType change, String traceLine)
	{
		
		int result=0;
		switch(change)
		{
		case ADD:
			return addRecord(container, orgName, orgKeyDate, newDate, refValue);
		case UPDATE:
			// Example: oldDate "A", newDate "B", same key field: the record for B is added, then
			// the one for A is deleted.
			if((oldDate==null)||(!oldDate.equals(newDate))||(orgKeyField==null)||(!orgKeyField.equals(orgKeyDate)))
			{				
				result=addRecord(container, orgName, orgKeyDate, newDate, refValue);
				if(result!=0) return result;
				// With no old date or key field there is no old key to delete, so the add alone
				// returns 0.
				if((oldDate==null)||("".equals(oldDate))||(orgKeyField==null)||("".equals(orgKeyField)))
				{
					return 0;
				}
				else
				{
					return deleteRecord(container, orgName, orgKeyField, oldDate, refValue);
				}				
			}
			return 0;
		case DELETE:
			return deleteRecord(container, orgName, orgKeyDate, newDate, refValue);
		default:
			// Code for any change type not handled above; a null change already fails at the
			// switch with NullPointerException.
			return -740;
		}
	}
	
	
	
	
	/**
	 * Returns null when buildKey rejects an empty orgName, and an empty string when the entry is
	 * missing or has no data; readSplit treats both as null.
	 */
	public String readString(Container container, String orgName, String dataLine, String TSLine) 
	{
		String lineKey=buildKey( orgName, dataLine, TSLine );  
		if(lineKey==null) return null;
		
		StoreEntry sessionOptions=new StoreEntry();
		sessionOptions.setKey(lineKey);
		if(!get(container, sessionOptions ))
		{
			return "";
		}
		else
		{
			if(sessionOptions.getData()==null) 
				return "";
			return sessionOptions.getData();
		}		
	}

	public String []readSplit(Container container, String orgName, String dataLine, String TSLine)
	{
		String data=readString(container, orgName,dataLine,TSLine);
		if(data==null||data.length()<=0) return null;
		return Constants.SEMICOLON.split(data);
	}
	
	
	
	public String readValue (Container container, StoreEntry entry)
	{
		return readValue(container, entry, null, null);
	}
	/**
	 * Any exception from readEncrypted is logged and turned into null, so null means missing or
	 * failed alike.
	 */
	public String readValue (Container container, StoreEntry entry, SafeManager session, SecretKey key)
	{
		try
		{
			return (readEncrypted(container, entry, session, key) ? entry.getData():null);
		}
		catch(Exception e)
		{
			Log.logException(e);
			return null;
		}
	}
	/**
	 * options must be non-null; only its session and key are passed on.
	 */
	public String readValue (Container container, StoreEntry entry, StoreOptions options)
	{
		return readValue(container, entry, options.session, options.key);
	}
	
	public int retry(Action2 action)
	{
		return retryTimes(action, 50);
	}
	
	/**
	 * No wait on the first pass (loop 0). Otherwise the wait is a random 0 up to 2*diff/loop +
	 * diff*(loop/2) ms with no cap, unlike Backoff; e.g. diff 40 and loop 3 give 26+40=66, so
	 * 0..65 ms.
	 */
	private void backoff(int loop, int diff)
	{
		if(loop<=0) return;
	    long loopSeconds=random.nextInt(2*diff/loop+diff*(loop/2));
	    int loopMs=random.nextInt(1000*1000);
		try
		{
			Log.logWithWriter("KVUPDATES", "Wait ["+loop+"] "+ loopSeconds+""+loopMs ,3,null);
			Thread.sleep(loopSeconds,loopMs);
		}
		catch(Throwable t)
		{
			if(t instanceof InterruptedException) Thread.currentThread().interrupt();
			System.out.println("Remove this system out!!!!!!");
		}		
	}


	
	/**
	 * Waits 25*(i-1) ms plus a random 0..24 ms and sub-millisecond nanos; e.g. i=3 waits 50..74
	 * ms. Zero or negative i returns at once.
	 */
	public static void pause(int i)
	{
		if(i<=0) return;
	    long loopSeconds=random.nextInt(25)+25*(i-1);
	    int loopMs=random.nextInt(1000*1000);
		try
		{
			Thread.sleep(loopSeconds,loopMs);
		}
		catch(Throwable t)
		{
			if(t instanceof InterruptedException) Thread.currentThread().interrupt();
			System.out.println("Remove this system out!!!!!!");
		}		
	}	
	
		
	/**
	 * Runs action.execute up to loops times: 0 returns at once, -300 retries after backoff, and
	 * any other code is returned without retrying. timeDiff holds the milliseconds between
	 * successive -300 results, with the first measured from the call start, and it scales the next
	 * wait. Running out of loops, or loops of zero or less, returns -300.
	 */
	public int retryTimes(Action2 action, int loops)
	{
		Date dt=new Date();
		long lastTime=dt.getTime();
		int timeDiff=0;
		for(int i=0;i< loops;i++)
		{
			// Iteration 0 never waits, so the initial timeDiff of 0 never reaches nextInt.
			backoff(i, timeDiff);
			Log.logWithWriter("KVUPDATES", "Start update ["+i+"] "+action.toString()+"..." ,3,null);
			int result=action.execute();
			if(result==0)
			{
				Log.logWithWriter("KVUPDATES", "Update  ["+i+"] OK "+action.toString(),3,null);
				return result;
			}
			if(result==-300)
			{		
				Log.logWithWriter("KVUPDATES", "Update obsolete  ["+i+"] "+action.toString(),0,null);
				dt=new Date();
				long currentTime=dt.getTime();
				timeDiff=(int)(currentTime-lastTime);
				lastTime=currentTime;
				if(timeDiff==0)
				{
					// A zero delay would give an empty random range in backoff
					timeDiff=1;
				}
				else if(timeDiff<0)
				{
					// A backward clock step makes the difference negative; 100 ms is used instead.
					timeDiff=100;
				}
				continue;
			}
			else
			{			
				Log.logWithWriter("KVUPDATES", "Update KO  ["+i+"] "+action.toString(),3,null);
				// Don't retry this one
				return result;
			}
		}
		return -300;
	}
	
	
	
	public BigInteger nextSequence(SequenceGenerator gen)
	{
		return nextSequence(gen, 50);
	}
	/**
	 * Calls gen.nextValue until it returns a value, pacing tries with a DefaultBackoff: 50
	 * attempts, no wait before the first. Returns null once the attempts run out.
	 */
	public BigInteger nextSequence(SequenceGenerator gen, int loops)
	{
		BigInteger thisResult=null;

		DefaultBackoff backoffOne = new DefaultBackoff();
		
		while(true)
		{
			if(!backoffOne.advance())
			{
				return null;
			}
			thisResult=gen.nextValue();
			// Null from nextValue covers a lost conditional write, no storage and unparsable data,
			// and all are retried alike.
			if(thisResult!=null)
			{
				break;
			}
		}
		
		return thisResult;		
	}

	/**
	 * Null parts become empty, so buildRawKey("org", null) gives "RAW:::org:::".
	 */
	public static String buildRawKey(String orgName, String dataLine)
	{
		String newDate=dataLine;
		if(newDate==null) newDate="";
		if(orgName==null) orgName="";
		String lineKey="RAW:::"+orgName+":::"+newDate;
		return lineKey;
	}
	/**
	 * e.g. ("q","RECORD","7") gives "q:::RECORD:::7". A null field or value becomes empty, but a
	 * null or empty orgName yields null, which readString and SequenceGenerator check.
	 */
	public static String buildKey(String orgName, String orgKeyDate, String refValue)
	{
		if((orgName==null)||("".equals(orgName))) return null;
		if(refValue==null) refValue="";
		if(orgKeyDate==null) orgKeyDate="";
		String lineKey=orgName+":::"+orgKeyDate+":::"+refValue;
		return lineKey;
	}
	
	/**
	 * The UpdateOperation is re-run on -300 up to 50 times through retry.
	 */
	public int addRecord(Container container, String orgName, String orgKeyField, String orgKeyDate, String refValue)  
	{    
		return retry(new UpdateOperation(container,orgName,orgKeyField,orgKeyDate,refValue));
	}
	
	
	/**
	 * Writes the current timestamp with milliseconds under the key, with null options; any failure
	 * is only logged, so callers get no signal.
	 */
	public void touchTimestamp(Container container, String orgName, String orgKeyField, String orgKeyDate)
	{
		StoreEntry sessionOptions=new StoreEntry();
		sessionOptions.setKey(buildKey(orgName, orgKeyField, orgKeyDate));
		String itemValue=EzcUtils.currentTimestampWithMillis(true);
		sessionOptions.setData(itemValue);		
		try
		{
			write(container, sessionOptions, null);
		}
		catch(Throwable e)
		{
			Log.logWithWriter("VOLDEMORT", "Error during updateTimeStamp "+sessionOptions.getKey()+" in container "+container.toString(), 0, null);
		}
	}
	
	public int deleteRecord(Container container, String orgName, String orgKeyField, String orgKeyDate, String refValue)
	{
		return removeItem(container, orgName, orgKeyField, orgKeyDate, refValue, null);
	}
	public int removeItem(Container container, String orgName, String orgKeyField, String orgKeyDate, String item, String refValue)
	{
		return retry(new DeleteOperation(container,orgName,orgKeyField,orgKeyDate,item));
	}	
	

	
	/**
	 * The counter key is buildKey(orgName, orgKeyField, orgKeyDate); returns null if no value was
	 * reserved within the DefaultBackoff attempts.
	 */
	public BigInteger sequenceNumber(Container container, String orgName, String orgKeyField, String orgKeyDate)
	{
		SequenceGenerator seqGen=new SequenceGenerator(container, orgName,orgKeyField,orgKeyDate);		
		return nextSequence(seqGen);		
	}
	
	/**
	 * A single DeleteOperation run with no retry, so a -300 result reaches the caller.
	 */
	public int removeItemOnce(Container container, String orgFrom, String orgKeyField, String orgKeyDate, String item)
	{		
		DeleteOperation myOperation=new DeleteOperation(container,orgFrom,orgKeyField,orgKeyDate,item);
		return myOperation.execute();
	}
	/**
	 * Opens the B-tree in Container.SYSTEM under the buildKey key and inserts oldDate mapped to
	 * refValue; any exception becomes -200, otherwise 0.
	 */
	public int putToContainer(Container container, String orgName, String orgKeyField, String orgKeyDate, String oldDate, String refValue, StoreOptions options)
	{
		String lineKey=buildKey(orgName, orgKeyField, orgKeyDate);
		try
		{
			BTreeFactory.open(options, Container.SYSTEM, lineKey).insert(options,oldDate,refValue);
		}
		catch(Exception e)
		{
			return -200;
		}
		return 0;
	}
	
	/**
	 * As above, but refValue is both the inserted key and its value.
	 */
	public int putToContainer(Container container, String orgName, String orgKeyField, String orgKeyDate, String refValue, StoreOptions options)
	{
		String lineKey=buildKey(orgName, orgKeyField, orgKeyDate);
		try
		{
			BTreeFactory.open(options, Container.SYSTEM, lineKey).insert(options,refValue,refValue);
		}
		catch(Exception e)
		{
			return -200;
		}
		return 0;
	}
	
	public int removeFromContainer(Container container, String orgName, String orgKeyField, String orgKeyDate, String oldDate, StoreOptions options)
	{
		String lineKey=buildKey(orgName, orgKeyField, orgKeyDate);
		try
		{
			BTreeFactory.open(options, Container.SYSTEM, lineKey).remove(options,oldDate);
		}
		catch(Exception e)
		{
			return -200;
		}
		return 0;
	}
	
	public List listContainer(Container container, String orgName, String orgKeyField, String orgKeyDate, StoreOptions options)
	{		
		String lineKey=buildKey(orgName, orgKeyField, orgKeyDate);
		try
		{
			return BTreeFactory.open(options, Container.SYSTEM, lineKey).listAll(options);
		}
		catch(Exception e)
		{
			return null;
		}
	}	
	
	//////////////////////////////////////////
	// KVStorage safe method below,
	// they make typical access errors
	// return code instead of special case
	//////////////////////////////////////////
	
	public boolean readSafe (Container container, StoreEntry entry)
	{
		// Exceptions from get become false after logging, so callers such as
		// SequenceGenerator.nextValue and QueueReader treat a failed read as a missing entry.
		try
		{
			return this.get(container, entry);
		}
		catch(Exception e)
		{
			Log.logException(e);
			return false;
		}
	}
	
	public void writeSafe (Container container, StoreEntry entry)
	{
		// Only StorageException is caught and logged; unchecked exceptions still propagate.
		try
		{
			this.write(container, entry);
		}
		catch(StorageException e)
		{
			Log.logException(e);
		}		
	}
	
	public boolean tryWrite(Container container, StoreEntry entry)
	{
		// False covers both a lost version check and a logged exception; callers cannot tell them
		// apart.
		try
		{
			return this.putIfNotObsolete(container, entry);
		}
		catch(Exception e)
		{
			Log.logException(e);
			return false;
		}
	}	
}
