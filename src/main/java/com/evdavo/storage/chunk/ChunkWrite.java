/*
 * Holds one queued chunk write: its id, the buffer, and how many leading bytes of that buffer are
 * valid.
 */
package com.evdavo.storage.chunk;

public class ChunkWrite {
	
	private long id = 0;
   byte[] data = null;
   int length = 0;

	public ChunkWrite(long id, byte[] data, int length) {
		this.id = id;
		this.data = data;
		this.length = length;
	}

   public long getId() {
	    return this.id;
   }

   public int getLength() {
	    return this.length;
   }

   public byte[] getData() {
	    return this.data;
   }

}
