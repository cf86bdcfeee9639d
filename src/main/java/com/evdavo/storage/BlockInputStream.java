package com.evdavo.storage;

import com.evdavo.storage.chunk.ChunkStore;

import java.io.IOException;
import java.io.InputStream;

/**
 * Block reader. To read data from a file stored in the chunk storage.
 * Synchronous, so no thread required.
 *
 */
public class BlockInputStream extends InputStream {

    private ChunkStore source = null;

	private byte[] buffer = null;
	
	private long position = 0;
	private int blockIndex = -1;
	private boolean hasFallback=false;

	private int bufferLength=0;
	private int bufferPos=0;
	

	/**
	 * Starts reading.
	 * 
	 * @param source
	 *            The chunk storage to read from.
	 */
	public BlockInputStream(ChunkStore source) {
	    this.source = source;
	    initialize();
	}

	
	private void initialize() {
	}
	


	@Override
	public int read() {
		if(bufferLength<=0) {
			// The start chunk is resolved once, on the first read.
			if(blockIndex<0) { // Initial index resolution
				blockIndex = this.source.getStartChunk();
				// Chunk 0 is never read: reading starts at 1, and from then on a null chunk is
				// retried once at the next index with position reset to 0.
				if(blockIndex==0) { // If piece is numbered 0
					hasFallback=true;
					blockIndex=1;
				}
			}
			buffer = source.readChunk(blockIndex,position);
			if((buffer==null)&&(hasFallback)) {
				blockIndex=blockIndex+1;
				position=0;
				buffer = source.readChunk(blockIndex,position);				
			}
			if(buffer==null) {
				return -1;
			}
			bufferLength = buffer.length;
			if(bufferLength<=0) { return -1; }				
			bufferPos = 0;
		}
		// The mask keeps results within 0-255, so -1 stays free to mean end of stream.
		int b = buffer[bufferPos]&0xff;
		bufferPos++;
		// A used-up buffer advances position by one, and the next read fetches (blockIndex,
		// position).
		if(bufferPos>=bufferLength) {
			position++;
			bufferLength = 0;
		}
		return b;
	}

	/**
	 * Closes the input stream.
	 * 
	 * @throws IOException
	 *             If something is wrong, should not happen
	 */
	@Override
	public void close() throws IOException {
		super.close();
		release();
	}
	
	private void release() {
	}	

}
