/*
 * Runs one background thread that drains the updatesystemts queue. For each workspaceId;concernId
 * item it asks ConcernStore.touchDriveModified to update that concern. notifyEngine and
 * getInstance start the thread on first use. There is no wake-up call, so new items are picked up
 * at the next poll: 1 s after a pass that found items, or 10 s after an empty one.
 */
package com.evdavo.ezcnet;

import com.evdavo.storage.concern.ConcernStore;
import com.evdavo.storage.queue.QueueReader;

public class ConcernTimestampUpdater implements Runnable {
	private static ConcernTimestampUpdater instance=null;
	
	/**
	 * After the first call, returns the existing instance without starting another thread.
	 */
	public static ConcernTimestampUpdater getInstance() {
		if (instance!=null)
			return instance;
		instance=new ConcernTimestampUpdater();
		Thread thread=new Thread(instance);
		thread.setName("TimestampUpdaterEngine");
		thread.start();
		return instance;
	}
	
	public ConcernTimestampUpdater() {
		Log.logWithWriter("", "Created EzcAsynchConcernTimestampUpdaterEngine: manages background timestamp update for replication", 2,null);
	}
	
	@Override
	public void run() {
		try {
			while (true) {
				if (stopped || Thread.currentThread().isInterrupted()) {
					return;
				}
	
				boolean foundRequests=updateSystemTimestamps();
								
				if (stopped || Thread.currentThread().isInterrupted()) {
					return;
				}

				if (!foundRequests)
					waitLong();
				else
					waitShort();
				
				if (stopped || Thread.currentThread().isInterrupted()) {
					return;
				}
			}

		} catch (Throwable throwable) {
			Log.logException(throwable);
		}
	}

	synchronized protected void waitLong() {
		try {
			this.wait(10*1000);
		} catch (InterruptedException interrupted) {
			Thread.currentThread().interrupt();
		} catch (Throwable throwable) {
			Log.logException(throwable);
		}
	}

	synchronized protected void waitShort() {
		try {
			this.wait(1*1000);
		} catch (InterruptedException interrupted) {
			Thread.currentThread().interrupt();
		} catch (Throwable throwable) {
			Log.logException(throwable);
		}
	}


	/**
	 * Returns true when at least one item was read, malformed ones included, so the loop polls
	 * again after only 1 s.
	 */
	public boolean updateSystemTimestamps() {
		boolean workDone=false;
		try {

			UserCredentials administrator =UserCredentials.createAdmin();
			XmlResponse response=new XmlResponse("DEFAULT", true);
			response.setWorkspace(administrator);
			
			QueueReader queueReader=new QueueReader();
			queueReader.open(response, "updatesystemts");
			while (queueReader.hasNext()) {
				workDone=true;
				String item=queueReader.next();
				// An item with fewer than two fields is skipped.
				String[] items=Constants.SEMICOLON.split(item);
				if (items.length<2)
					continue;
				String workspaceId=items[0];
				String concernId=items[1];
				
				// A false result is logged with the workspace id and the item is not re-enqueued;
				// processing continues with the next item.
				boolean touchDone=ConcernStore.touchDriveModified(workspaceId, concernId);
				if (!touchDone) {
					Log.logWithWriter(workspaceId, "Failed to update systemTs of concern "+concernId, 0,null);
				}
			}

		} catch (Throwable e) {
			// A throwable ends the pass but not the thread; workDone still reports any items read
			// before it.
			Log.logException(e);
		}
		
		return workDone;


	}
	
	public static void notifyEngine() {
		getInstance(); // Launches the engine if not run
	}

	String lastTimestamp="19810101000000000";
	private boolean stopped=false;

}
