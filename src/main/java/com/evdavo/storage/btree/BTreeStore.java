package com.evdavo.storage.btree;

import com.evdavo.storage.kvstorage.StoreOptions;

import java.io.PrintStream;
import java.util.List;
import java.util.Map;

/**
 * Key-value store kept as a B-tree. Every call takes the StoreOptions whose session and key are
 * used for node reads and writes.
 */
public interface BTreeStore {

	public void insertOrReplace(StoreOptions options, String key, String value, boolean replaceValue);
	
	public void insert(StoreOptions options, String key, String value);
	
	public void remove(StoreOptions options, String key);
	
	public void removeValue(StoreOptions options, String key, String value);
	
	public void moveKey(StoreOptions options, String oldKey, String newKey, String value);
	
	public void moveEntry(StoreOptions options, String oldKey, String newKey, String oldValue, String newValue);
	
	public Map.Entry getEntry(StoreOptions options, String key);
	
	public List listKeys(StoreOptions options, String afterKey, int maxCount);
	
	public List listKeysFiltered(StoreOptions options, String afterKey, int maxCount, boolean siblingExplore);
	
	public List listKeysFull(StoreOptions options, String afterKey, int maxCount, boolean siblingExplore, boolean reverse);
	
	public Map.Entry firstEntry(StoreOptions options);
	
	public List listAll(StoreOptions options);
	
	/**
	 * Writes the changed nodes and publishes the new root in the tree's bootstrap entry. keepLog
	 * true keeps the current log (a brand-new tree); false starts a new log and puts the current
	 * one first in the history. Returns false when the bootstrap entry changed meanwhile; a
	 * failed node write surfaces as TreeException.
	 */
	public boolean checkTree(StoreOptions options, boolean keepLog) throws TreeException;
	
	public void dumpTree(StoreOptions options, PrintStream ps);
	
}
