package com.evdavo.storage;

import com.evdavo.storage.chunk.ChunkStore;
import com.evdavo.storage.chunk.ChunkWrite;
import com.evdavo.storage.chunk.ChunkWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Block writer. To store data to the block storage.
 * Must be closed exactly once, when all data has been submitted.
 * Blocks are written asynchronously by writer threads.
 *
 */
public class BlockOutputStream extends OutputStream {

    private ChunkStore store=null;

    private byte[] buffer=null;
	
	/**
	 * Current block
	 */
	private long blockNumber = 0; // Next block to process
	private int bufferPos=0; // Next write position in current buffer
	
	/**
	 * Pending messages buffer
	 */
	public ArrayBlockingQueue pending=null;
	
	private ChunkWriter writers[]=null;

	/**
	 * committedBlock and writesInProgress are changed only while holding the lock.
	 */
	private long committedBlock=-1; // Last commited block
	private int writesInProgress=0; // Writes in progress
	
	private final Lock lock = new ReentrantLock();
	private final Condition idle = lock.newCondition();
	
	private boolean failed=false; // Write failed, next write, flush or close throws

	private static final int WRITE_QUEUE_SIZE = 8; // write queue must be big enough not to slow down Input stream to much,
								   // but small enough to avoid memory overflow
								   

	/**
	 * Starts the writer threads.
	 * @param source - Block storage to write at.
	 */
	public BlockOutputStream(ChunkStore source) {
		this.store = source;
		this.pending = new ArrayBlockingQueue(WRITE_QUEUE_SIZE);
		// Four writer threads consume the shared pending queue.
		this.writers = new ChunkWriter[4];
		for (int i=0; i<writers.length; i++) {
			ChunkWriter writer = newWorker();
			writer.setQueueHolder(this);
			writer.start();
			writers[i] = writer;
		}
		buffer = ChunkStore.newBuffer(); 	    
	}

	/**
	 * Creates a chunk worker
	 */
	private ChunkWriter newWorker() {
		
		return new ChunkWriter();
	}
	
	
	/**
	 * Flag when a write has started
	 */
	public void beginWrite(Thread thread, long begresult) {
		lock.lock();
		try { 
			writesInProgress++;
		} finally { 
			lock.unlock();
		} 						        
	}
	
	/**
	 * Flag when a write has finished
	 */
	public void endWrite(Thread thread, long message, long result) {
		lock.lock();
		try {
			writesInProgress--;  // Count down when write succeeded
			if(writesInProgress<=0) { 
				idle.signal(); 
			}
		    // Keeps the highest block reported, since writers may finish out of order.
		    if(message>committedBlock) {
		    	committedBlock=message;
		    }
		} finally { 
			lock.unlock();
		} 						        
	}
	
	/**
	 * Flag a write failure. The next write, flush or close will throw an exception
	 */
	public void failWrite(Thread thread, long message) {
		lock.lock();
		try {
			writesInProgress--;  // Count down when write failed
			failed=true;
			if(writesInProgress<=0) { 
				idle.signal(); 
			}
		} finally { 
			lock.unlock();
		} 						        
	}
	
	
	/**
	 * The failed flag is never cleared, so every later write, flush or close throws.
	 */
	private void checkFailed() throws IOException {
		if(failed) {
			cleanupFailure();
			throw new IOException("Block storage failure");
		}
	}
	
	private void cleanupFailure() {
	}
	

	@Override
	public void write(int b) throws IOException {
		checkFailed();
		buffer[bufferPos] = (byte)b;
		bufferPos++;
		if(bufferPos>=buffer.length) {
			flushBuffer();
		}
	}



	private void flushBuffer() throws IOException {
		if(this.bufferPos>0) {
			// The buffer is handed off as is and a fresh one is allocated below, so the queued
			// data is never overwritten.
			ChunkWrite chunkwrite = new ChunkWrite(blockNumber,this.buffer,this.bufferPos);
			// Counted as in progress from the time it is queued, so that close cannot see an
			// empty queue while a writer has taken the chunk but not yet written it.
			beginWrite(Thread.currentThread(), blockNumber);
			try {
				// put blocks while eight chunks are queued, throttling the caller.
				pending.put(chunkwrite);
			} catch (InterruptedException e) {
				failWrite(Thread.currentThread(), blockNumber);
				throw new IOException("Interrupted while waiting",e);
			}
			this.bufferPos = 0;
			blockNumber++;
			buffer = ChunkStore.newBuffer();
		}
	}
	
	/**
	 * Checks for a previous write failure
	 */
	@Override
	public void flush() throws IOException {
		checkFailed();
		super.flush();		
	}


	/**
	 * Closes the output stream.
	 * Blocks till all data is really written.
	 * NOT THREAD SAFE. When multiple threads try to write to the same
	 * OutputStream, the behavior of the output stream is undefined.
	 * 
	 * @throws IOException
	 *             If a block write failed
	 */
	@Override
	public void close() throws IOException {
		try {
			checkFailed();
			super.close();
			// The partial last buffer is queued before waiting, so it is included in the drain.
			flushBuffer();
			awaitDrain();
		} catch (IOException e) {
			for (int i=0; i<writers.length; i++) {
				writers[i].requestStop();
			}
			throw e;
		}
	}

	/**
	 * Wait till all writes are done.
	 * @throws IOException
	 */
	private void awaitDrain() throws IOException { 
		boolean drained=false;
		while(!drained) {
			// A recorded failure throws here, before the writers are asked to stop.
			checkFailed();
			try {
		        lock.lock();
		        try {
		            // Waits for the idle signal only while writes are active; the queue size is
		            // checked afterwards.
		            if (writesInProgress > 0) idle.await();
			        drained = (pending.size()==0);
		        } finally {
		            lock.unlock();
		        }
	        }
	        catch(InterruptedException e) {
	        	Thread.currentThread().interrupt();
	        	throw new IOException("Interrupted while waiting",e);
	        }
			if(!drained) {
				try {
					this.wait(500L); 
				} catch (InterruptedException | IllegalMonitorStateException e) {}  // Simply wait more ...
			}
		}
		
		// Stop all writers now that everything was flushed
		for (int i=0; i<writers.length; i++) {
			ChunkWriter writer = writers[i];
			writer.requestStop();
		}
		
		// Only the unused current buffer is recycled; queued buffers were already handed to
		// ChunkWrite objects.
		ChunkStore.recycle(buffer);
	}
	
	/**
	 * Returns blockStorage used for write
	 */
	public ChunkStore getStore() {
	    return this.store;
	}
	
	/**
	 * Returns number of last commited block
	 * @return number of last block commited
	 */
	public long getCommittedBlock() {
	    // Returns -1 until the first write completes.
	    return this.committedBlock;
	}

}
