/*
 * Runs a thread that drains ChunkWrite items from a BlockOutputStream's pending queue and writes
 * each through that stream's ChunkStore. It reports each result back with endWrite, or with
 * failWrite on a negative length. setQueueHolder must be called before start. Because each poll
 * waits at most one second, requestStop takes effect within about a second.
 */
package com.evdavo.storage.chunk;

import com.evdavo.ezcnet.Log;
import com.evdavo.storage.BlockOutputStream;

import java.util.concurrent.TimeUnit;

public class ChunkWriter extends Thread {
	
	private volatile boolean stopRequested = false;
	private BlockOutputStream queueHolder= null;
	
	public ChunkWriter() {
	}
	
	public void setQueueHolder(BlockOutputStream queueHolder) {
		this.queueHolder= queueHolder;
	}


	public void requestStop() {
		this.stopRequested = true;
	}

	@Override
    public void run() {
       while (!stopRequested) {
         try {
        	ChunkWrite itemWrite= (ChunkWrite) queueHolder.pending.poll(1L, TimeUnit.SECONDS);
        	if (itemWrite != null) {
	    		// write (counted as in progress by the queueing side)
        		long length = queueHolder.getStore().writeChunk(queueHolder.getStore().getStartChunk(), itemWrite.getId(), itemWrite.getData(), itemWrite.getLength());
        		
        		if (length < 0) {
        			// write failure
        			queueHolder.failWrite(this, itemWrite.getId());
        		} else {
            		queueHolder.endWrite(this, itemWrite.getId(), length);		
        		}
        	}
         } catch (Exception ex) {
        	// The exception is logged and the loop keeps running.
        	Log.logException(ex);
         }
       }
    }	
}
