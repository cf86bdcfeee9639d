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
	
	public void updateValue(StoreOptions options, String key, String oldValue, String newValue);
	
	public void updateRange(StoreOptions options, String minKey, String maxKey, String oldValue, String newValue);
	
	public Map.Entry getEntry(StoreOptions options, String key);
	
	public List listKeys(StoreOptions options, String afterKey, int maxCount);
	
	public List listKeysFiltered(StoreOptions options, String afterKey, int maxCount, boolean reverse);
	
	public List listKeysFull(StoreOptions options, String afterKey, int maxCount, boolean siblingExplore, boolean reverse);
	
	public Map.Entry firstEntry(StoreOptions options);
	
	public List listAll(StoreOptions options);
	
	/**
	 * Walks the whole tree checking its structure; verbose is passed through. Structural problems
	 * can surface as TreeException.
	 */
	public boolean checkTree(StoreOptions options, boolean verbose) throws TreeException;
	
	public void dumpTree(StoreOptions options, PrintStream ps);
	
}
