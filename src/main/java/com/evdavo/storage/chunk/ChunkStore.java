/*
 * Stores file data as byte chunks in the FILECHUNKS container. Each chunk's raw key is built from
 * the prefix, ":::", a pack number and an item id. writeChunk and readChunk move a single chunk
 * and turn any error into -1 or null after logging it. removeAll and deleteRange delete by walking
 * item numbers upward within packs.
 */
package com.evdavo.storage.chunk;

import com.evdavo.ezcnet.Log;
import com.evdavo.ezcnet.XmlResponse;
import com.evdavo.storage.kvstorage.Container;
import com.evdavo.storage.kvstorage.KVStorage;
import com.evdavo.storage.kvstorage.StorageLocator;
import com.evdavo.storage.kvstorage.StoreOptions;

import java.util.Arrays;

public class ChunkStore {

	private String category = "";
	private String keyPrefix= "";
	private int startChunk= 0;

	private XmlResponse host = null;

	public int getStartChunk() {
		return startChunk;
	}

	public ChunkStore(XmlResponse host, String keyPrefix, int startChunk) {
		initialize(host, keyPrefix, null, startChunk);
	}

	public ChunkStore(XmlResponse host, String keyPrefix, String category, int startChunk) {
		initialize(host, keyPrefix, category, startChunk);
	}

	private void initialize(XmlResponse host, String keyPrefix, String category, int startChunk) {
		this.host = host;
		// A negative start chunk is clamped to 0.
		this.startChunk= (startChunk< 0) ? 0 : startChunk;
		this.category = category;
		// A null or empty category becomes "UNDEFINED".
		if ((this.category == null) || ("".equals(category))) this.category = "UNDEFINED";
		this.keyPrefix= keyPrefix; 
	}

	public int writeChunk(int startChunkNumber, long id, byte[] data, int length) {
	    try {
			StoreOptions options = StoreOptions.createFor(host, true, true);
			// For example, prefix "f", chunk 2 and id 7 give buildRawKey("f:::2", "7").
			String storeKey = KVStorage.buildRawKey(keyPrefix+":::"+startChunkNumber,""+id);
			// Only the first length bytes are stored; a buffer that is exactly full is written as
			// is, and otherwise it is copied to that length.
			if (length == data.length) {
				StorageLocator.getStorage().writeBytes(Container.FILECHUNKS, storeKey, data, options);
			} else {
				byte[] trimedData = Arrays.copyOf(data, length);
				StorageLocator.getStorage().writeBytes(Container.FILECHUNKS, storeKey, trimedData, options);
			}
			return length;
        } catch (Throwable t) {
            this.host.logError(t);
            return -1;
        }
	}

	public byte[] readChunk(int startChunkNumber, long id)
	{
		try {
			String storeKey = KVStorage.buildRawKey(keyPrefix+":::"+startChunkNumber,""+id);

			return StorageLocator.getStorage().readBytes(Container.FILECHUNKS, storeKey, this.host.getSafeManager());
		}
		catch (Throwable s) {
			Log.logException(s);
			return null;
		}
	}

	public int getFlags() {
		return 0;
	}

	public int passThrough(int callback_rc) {
		return callback_rc;
	}
	
	public void removeAll() {
		
		long confirmedItemCount = 0;
		// Packs start at startChunk, or at 1 when startChunk is 0.
		int packNumber = (startChunk>0) ? startChunk : 1;
		boolean levelAllMinSize = (startChunk<1);
		
		boolean exists = true;
		int emptyLevel = 0;
		long itemNumber = 0;
		while (true) {
			itemNumber = 0;
			exists = true;
			// Items are deleted from 0 upward until delete reports that nothing was there.
			while (exists) {
				String storeKey = KVStorage.buildRawKey(keyPrefix+":::"+packNumber, ""+itemNumber);
				exists = StorageLocator.getStorage().delete(Container.FILECHUNKS, storeKey);
				if (!exists) {
					emptyLevel++;
					break;
				}
				
				itemNumber++;
			}
			
			// With startChunk 0, any pack that held items resets emptyLevel, so the walk continues
			// until a pack whose item 0 is missing. With startChunk 3, pack 3 alone is cleared
			// before the loop stops.
			if ((itemNumber>0) && (levelAllMinSize)) 
				emptyLevel = 0;
			
			if (emptyLevel>0)
				break;
			
			packNumber++; // next pack check...
		}
	}
	
	public void deleteRange(int min, long max) {
		
		long confirmedItemCount = 0;
		
		// Clears items 0 through max inclusive in a single pack (min, or 1 when min is not
		// positive), ignoring whether each key existed.
		int packNumber = (min>0) ? min : 1;
		
		for (long itemNumber = 0; itemNumber <= max; itemNumber++) {
			String storeKey = KVStorage.buildRawKey(keyPrefix+":::"+packNumber, ""+itemNumber);
			StorageLocator.getStorage().delete(Container.FILECHUNKS, storeKey);
		}
		
	}
	
	public static byte[] newBuffer() {
		// 131072 bytes is 128 KiB.
		return new byte[131072];
	}

	public static void recycle(byte[] buffer) {
		if (buffer == null) return;
	}



}
