/*
 * Opens B-tree stores kept in a key-value container. Each tree has a bootstrap entry whose data is
 * a one-character type tag followed by the tree configuration. openCached first checks a static
 * LRU cache by tree key. It then calls bootstrapTree, which reads the bootstrap entry; if the
 * entry is absent, it creates and publishes an empty tree and reads again, retrying under a
 * FastBackoff loop. Only type "A" is accepted, and the rest of the configuration goes to BTree;
 * loadTree parses the same way but uses no cache and creates nothing.
 */
package com.evdavo.storage.btree;

import com.evdavo.ezcnet.Log;
import com.evdavo.ezcnet.cache.LruCache;
import com.evdavo.storage.btree2.BTree;
import com.evdavo.storage.kvstorage.Container;
import com.evdavo.storage.kvstorage.FastBackoff;
import com.evdavo.storage.kvstorage.StorageLocator;
import com.evdavo.storage.kvstorage.StoreEntry;
import com.evdavo.storage.kvstorage.StoreOptions;
import com.evdavo.storage.kvstorage.crypto.KeyValueException;
import com.evdavo.storage.kvstorage.crypto.StorageException;

public class BTreeFactory {
	
	/**
	 * Shared by every caller and created on the first cached open with capacity 100; entries are
	 * keyed by tree key.
	 */
	private static LruCache treeCache=null;
	
	public BTreeFactory() {
	}
	
	public static BTreeStore open(StoreOptions options, Container tree, String treeKey) {
		// Uses a default branching factor of 100 and allows caching.
		return openWithSize(options, tree, treeKey, 100);
	}
	
	public static BTreeStore openWithSize(StoreOptions options, Container treeStorage, String treeKey, int branchingFactor) {
		return openCached(options, treeStorage, treeKey, branchingFactor, true);
	}
	
	public static BTreeStore openCached(StoreOptions options, Container treeStorage, String treeKey, int branchingFactor, boolean allowCache) {
		
	    String treeConfig=null;
	    
		try {
		    if (allowCache) {
			
	    	    // Use LRU tree cache
	    	    if (treeCache==null) 
	    	    	treeCache=new LruCache(100);
	    	    BTreeStore cachedTreeEntry=(BTreeStore)treeCache.get(treeKey);
	    	    if (cachedTreeEntry!=null) {
	    	    	// The cached tree's own treeKey must match the request; a mismatch is only
	    	    	// logged, and the open falls through to a fresh read from storage.
	    	    	if (((BTree)cachedTreeEntry).treeKey.equals(treeKey)) {
	    	    		// A tree flagged as failed clears the whole cache, not just this entry,
	    	    		// and the tree is then reopened from storage and cached again.
	    	    		if (!(((BTree)cachedTreeEntry).failed))
	    	    		    return cachedTreeEntry;
	    	    		else
	    	    			treeCache.clear();
	    	    	} else
	    	           Log.logError("ERROR-BTreeFactory, key of object returned by cache ("+((BTree)cachedTreeEntry).treeKey+") doesn't match the request key ("+treeKey+")");
	    		}
	    	}
			
			// Get or create tree entry on disk
			StoreEntry treeEntry=null;
			// A null result means either the storage read failed or backoff ran out before the
			// bootstrap entry could be read.
			treeEntry=BTreeFactory.bootstrapTree(options, treeStorage, treeKey, branchingFactor);
			if (treeEntry==null)
    			throw new TreeException("Unable to create or get tree for key "+treeKey);
			
			// Read tree configuration / obtain tree type and tree configuration fields
			treeConfig=treeEntry.getData();
			if (treeConfig==null) treeConfig="";
			if ("".equals(treeConfig) || treeConfig.length()<=0)
				throw new TreeException("Empty tree configuration");
			// For example, configuration "Axyz" gives type "A", and "xyz" is passed to the BTree
			// constructor.
			String treeType=treeConfig.substring(0, 1);
			if ("A".equals(treeType)) {
				BTreeStore btree=new BTree(treeStorage, treeEntry, treeConfig.substring(1));
				((BTree)btree).treeKey=treeKey;
	    	    if (allowCache)
	    		    treeCache.put(treeKey, btree);
				return btree;
			} else
				throw new TreeException("Unsupported tree type:"+treeType);
			
		}
		catch (Throwable t) {
			// Rethrows the original throwable, including a checked TreeException, without wrapping
			// it; sneakyThrow2 never returns, so the return only satisfies the compiler.
			throw sneakyThrow2(t);
		}
	}
	
	private static StoreEntry bootstrapTree(StoreOptions options, Container btreeData, String btreeKey, int branchingFactor) 
	{
		boolean success=false;
		FastBackoff backoff=new FastBackoff();
		StoreEntry entry=null;
		// Stops once the entry is read or when backoff.advance() reports no attempts left.
		while (!success && backoff.advance()) {
		    // A fresh entry on each attempt keeps a failed earlier read from leaving data behind.
		    entry=new StoreEntry();
		    entry.setKey(btreeKey);
		    boolean exists;
			try {
				exists=StorageLocator.getStorage().readIfExists(btreeData, entry, options.session, options.key);
			}
			catch(KeyValueException kv) {
      	        Log.logException(kv);
      	        // A storage error aborts at once without retrying.
      	        return null;
			}
			catch(StorageException s) {
      	        Log.logException(s);
      	        return null;
			}
			if (!exists) {
				// A missing entry leads to building an empty tree and publishing it with
				// checkTree; the next pass reads what was written, or what another writer
				// published if checkTree returned false. Errors are only logged, so the loop
				// retries.
				BTreeStore btree=new BTree(btreeData, branchingFactor);
				((BTree)btree).treeKey=btreeKey;
				try {
					btree.checkTree(options,true);
				}
				catch(Exception e) {
					Log.logError("Error occured while creating new BTree for bootstrap key "+btreeKey);
		      	    Log.logException(e);	
				}
			} else
				success=true;
		}
		
		if (success) return entry;
		else return null;
		
	}
	
	/**
	 * Uncached and never creates a tree. The result of readEncrypted is ignored, so an entry with
	 * no data ends in TreeException.
	 */
	public static BTreeStore loadTree(StoreOptions options, Container treeStorage, String treeKey) throws TreeException {
		
	    String treeConfig=null;
        
		// Read tree entry on disk
		StoreEntry treeEntry=null;
		treeEntry=new StoreEntry();
		treeEntry.setKey(treeKey);
		StorageLocator.getStorage().readEncrypted(treeStorage, treeEntry, options.session, options.key);
		
		// Read tree configuration / obtain tree type and tree configuration fields
		treeConfig=treeEntry.getData();
		if (treeConfig==null) treeConfig="";
		if ("".equals(treeConfig) || treeConfig.length()<=0)
			throw new TreeException("Empty tree configuration");
		String treeType=treeConfig.substring(0, 1);
		// BTree.load receives the configuration without its type tag.
		if ("A".equals(treeType)) 
			return BTree.load(options, treeStorage, treeEntry, treeConfig.substring(1));
		else
			throw new TreeException("Unsupported tree type:"+treeType);
		
	}
	
	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow2(Throwable t) throws T {
		throw (T) t;
	}
	
}
