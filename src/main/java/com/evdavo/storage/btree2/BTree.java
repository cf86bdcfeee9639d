package com.evdavo.storage.btree2;

import com.evdavo.ezcnet.ConcernProcessor;
import com.evdavo.ezcnet.Constants;
import com.evdavo.ezcnet.EzcUtils;
import com.evdavo.ezcnet.Log;
import com.evdavo.storage.btree.BTreeStore;
import com.evdavo.storage.btree.TreeException;
import com.evdavo.storage.kvstorage.Container;
import com.evdavo.storage.kvstorage.FastBackoff;
import com.evdavo.storage.kvstorage.StorageLocator;
import com.evdavo.storage.kvstorage.StoreEntry;
import com.evdavo.storage.kvstorage.StoreOptions;
import com.evdavo.storage.kvstorage.crypto.StorageException;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class BTree implements BTreeStore { 

	private final static Pattern ACTION_SEPARATOR = Pattern.compile("\\*\\/\\*"); // Split using */*    

	private final static Pattern KEY_SEPARATOR = Pattern.compile("\\*\\-\\*"); // Split using *-*    

	private int branchingFactor;
	public BTreeNode root;

	private Map nodeCache;

	public String treeKey; // Initial key to access tree

	public Container store;	
	StoreEntry bootstrapRecord;

	public String logKey; // Commit log key
	public String rootKey; // Root key
	private String logHistory; // Log history

	public int replayedCount;
	public int keyCount;

	public boolean failed;

	private Object lock;

	/**
	 * Constructor for a new tree
	 *  
	 * @param branchingFactor
	 */
	public BTree(Container store, int branchingFactor)
	{
		nodeCache = new HashMap();

		this.treeKey = null;

		this.store = store;
		this.bootstrapRecord = null;

		this.failed = false;

		this.lock = new Object();

		this.branchingFactor = branchingFactor;

		// New empty tree
		this.root = new BTreeNode(this, null);
		this.root.setLeaf(true);

		this.rootKey = this.root.key;
		this.logKey = "BTR:::" + ConcernProcessor.generateId() + ":::L";
		this.logHistory = null;
	}

	/**
	 * Constructor for a loaded tree
	 * 
	 * @param b
	 *            the entry bootstrap entry that was loaded
	 * @param config
	 * @throws TreeException
	 */
	public BTree(Container store, StoreEntry b, String config) throws TreeException
	{
		nodeCache = new HashMap();

		this.store = store;
		this.bootstrapRecord = b;

		this.failed = false;

		this.lock = new Object();

		// The config has the form "branching;rootKey;logKey[;history]". At least three fields are
		// required and the history is optional.
		String[] parameters = Constants.SEMICOLON.split(config);
		if (parameters == null || parameters.length < 3) {
			throw new TreeException("Invalid tree configuration: one or more parameters are missing");
		}

		try {
			this.branchingFactor = Integer.parseInt(parameters[0]); 
		}catch (Exception e) {
			throw new TreeException("Invalid tree configuration: branching value is invalid (" + parameters[0] + ")");
		}
		this.rootKey = parameters[1];
		this.logKey = parameters[2];
		if (parameters.length > 3)  {
			this.logHistory = parameters[3];
		}
		else {
			this.logHistory = null;
		}
	}


	public static BTree load(StoreOptions options, Container store, StoreEntry b, String config) throws TreeException {
		BTree nb = new BTree(store, b, config);
		nb.rebuildFromLogs(options); // Initialize from file
		return nb;
	}

	private void rebuildFromLogs(StoreOptions options) throws TreeException {

		// Once set, refreshFromLog returns immediately without reading the bootstrap entry.
		this.initialized = true;

		// Create an empty tree
		this.root = new BTreeNode(this, null);
		this.root.setLeaf(true);

		this.rootKey = this.root.key;
		this.nodeCache = new HashMap();
		// The root is cached so that replay and checkTree find it.
		cacheNode(rootKey, root); // Add to cache

		replayedCount = 0;

		int actionsReplayed = 0;
		// Build log list to analyze
		ArrayList logs = new ArrayList();		
		if (this.logHistory != null) {
			// Add history parts in reverse order
			String [] historyLogKeys = EzcUtils.splitByDelimiter(this.logHistory, ",");
			// History is stored most recent first, so it is reversed here to replay oldest first,
			// with the current log last. Example: history "L2,L1" and log L3 replay in the order
			// L1, L2, L3.
			for (int i = historyLogKeys.length-1; i >= 0; i--) {
				logs.add(historyLogKeys[i]);
			}
		}
		// Add main log key as last (most recent) action
		logs.add(this.logKey);
		// And now replay all actions from each log
		Iterator itlog = logs.iterator();
		while(itlog.hasNext()) {
			String currentLogKey = (String) itlog.next();
			Log.logWithWriter("BTREE [" + this.treeKey + "] [" + Thread.currentThread().getId()
					+ "]", "Rebuilding from logs, current log key=" + currentLogKey, 1, null);

			// Load log file using replay key 

			// Get file from storage...
			StoreEntry entry = new StoreEntry();
			entry.setKey(currentLogKey);
			try {
				boolean success = StorageLocator.getStorage().get(this.store, entry,
						options.session, options.key);  
				if (!success) {
					throw new TreeException("Unable to rebuild from log, log entry with key " + currentLogKey + " could not be found");
				}
			} catch (StorageException e) {
				throw new TreeException("Unable to rebuild from log, log entry with key " + currentLogKey + " could not be loaded", e);
			}					
			// Action indices restart at 0 in each log file, so the counter is reset per file and
			// added to the total afterwards.
			replayedCount = 0;
			// Strip commit prefix if any
			String logContent = entry.getData();
			if (this.isCommitEntry(logContent))
				logContent = this.stripCommitPrefix(logContent);
			// .... replay log file
			replayedCount = 0;
			this.replayLogEntries(options, logContent, true);
			actionsReplayed += replayedCount;
		}
		Log.logWithWriter("BTREE [" + this.treeKey + "] [" + Thread.currentThread().getId()
				+ "]", "Tree rebuilt, total actions replayed=" + actionsReplayed, 1, null);
	}	

	/**
	 * A node has been requested by its key
	 * 
	 * @param key
	 * @param parent
	 * @return
	 */
	public BTreeNode getNode(StoreOptions options, String key, BTreeNode parent)
	{
		return getNode(options, key, parent, false);
	}

	/**
	 * A node has been requested by its key
	 * 
	 * @param key
	 * @param parent
	 * @param localCacheOnly
	 * @return
	 */
	public BTreeNode getNode(StoreOptions options, String key, BTreeNode parent, boolean localCacheOnly)
	{
		// The cache is checked first. With localCacheOnly a miss returns null. Otherwise the node
		// is loaded from storage, and this method does not add it to the cache.
		BTreeNode node = (BTreeNode) this.nodeCache.get(key);
		if (node != null) {
			return node;
		}

		if (localCacheOnly)
			return null;

		// Node not found in local cache: load node from storage
		node = new BTreeNode(options, this, parent, key);
		return node;		
	}

	public void cacheNode(String key, BTreeNode node)
	{
		this.nodeCache.put(key, node);
	}



	/**
	 * A node asks for a change of root
	 * 
	 * @param root
	 */
	public void setRoot(BTreeNode root)
	{
		this.root = root;
		rootKey = root.key;
	}

	protected String readValue(StoreOptions options, String key) {
		StoreEntry entry = new StoreEntry();
		entry.setKey(key);
		try {
			boolean res = StorageLocator.getStorage().get(store, entry,
					options.session, options.key); 
			if (!res) {
				throw new RuntimeException("Key not found: " + key);
			}
		} catch (StorageException e) {			
			throw new RuntimeException("keyValueException occured while getting key: " + key);
		}

		return entry.getData();
	}

	private boolean initialized = false;

	private void replayLog(StoreOptions options, String newAction) {
		try {

			boolean done = false;
			
			FastBackoff backoff = new FastBackoff();

			// Lock on log key until back-off expires or action is done 
			do {

				// Each attempt first checks whether another writer published a new log key.
				refreshFromLog(options);

				StoreEntry currentLockEntry = findValidLogKey(options);

				if (currentLockEntry == null)
					throw new TreeException("Unable to recover the tree log file");

				String currentLockKey = currentLockEntry.getData();

				// Is file under commit ?
				boolean commitExpired = false;
				// A log value starting with "COMMIT" is held by a committer. Such a lock is
				// treated as abandoned once it is older than 60 seconds.
				if (isCommitEntry(currentLockKey))
					commitExpired = isCommitExpired(currentLockKey);

				// The log is free, or its commit lock expired: either commit it or append to it.
				if(!isCommitEntry(currentLockKey) || commitExpired) {
					String currentLockValue = currentLockEntry.getData();
					// File is free: append if any
					if (	// Oversized file
							isOversized(currentLockValue) || 
							// Expired commit
							commitExpired) {

						// Log file requires commit: set commit flag
						Log.logWithWriter("BTREE [" + this.treeKey + "] [" + Thread.currentThread().getId()
								+ "]", "Log file requires commit...trying to aquire file"
								+ "...requiresCommit=" + isOversized(currentLockValue) + " ,isCommiTimeExpired=" + commitExpired, 1, null);

						// Just flip preempts to commit
						String newCommitKeyValue = null;
						// Stripping the old prefix before wrapping keeps a single prefix. Example:
						// "COMMIT<old>;actions" becomes "COMMIT<now>;actions".
						if (!commitExpired) {
							// Log commit not expired: leave previous commit untouched
							newCommitKeyValue = this.toCommitEntry(currentLockValue);
						}
						else {
							// Log expired: replace with new one
							newCommitKeyValue = this.toCommitEntry(this.stripCommitPrefix(currentLockValue));
						}
						currentLockEntry.setData(newCommitKeyValue);

						boolean locked = false;
						try {
							// Only one writer can win this conditional put. A false result is
							// handled as another writer already holding the log.
							locked = StorageLocator.getStorage().putIfUnchanged(store, currentLockEntry,
									options);
						} catch (StorageException e) {
							Log.logException(e);
							continue;
						}
						if (locked) {
							Log.logWithWriter("BTREE [" + this.treeKey + "] [" + Thread.currentThread().getId() 
									+ "]", "Log file requires commit...file aquired", 1, null);

							// Lock success: play all log and head towards commit !
							currentLockEntry = findValidLogKey(options); // Refetch
							String logContent = currentLockEntry.getData();
							if (this.isCommitEntry(logContent))
								logContent = this.stripCommitPrefix(logContent);
							try {
								applyLogContent(options, logContent); // Try to replay complete log file
							}catch(TreeException t) {
								Log.logWithWriter("BTREE [" + this.treeKey + "] [" + Thread.currentThread().getId() + "]",
										"Error occured while playing all log", 0, null);
								Log.logException(t);
								continue;
							}
							Log.logWithWriter("BTREE [" + this.treeKey + "] [" + Thread.currentThread().getId() + "]",
									"Log played and tree ready for commit...", 1, null);
							// Then commit
							boolean commitDone = false;
							try {
								commitDone = commit(options);
							} catch (Exception e) {
								// A failed commit is handled below
							}

							// On a failed commit the unprefixed content is written back, which
							// releases the lock. The loop retries whether or not that write
							// succeeds.
							if (!commitDone) {
								// Error during commit: get back to original content in log file															

								// Release lock 													
								Log.logWithWriter("BTREE [" + this.treeKey + "] [" + Thread.currentThread().getId() + "]", "Error during commit...", 1, null);
								currentLockEntry.setData(logContent); // Get back to initial log contents
								try {
									Log.logWithWriter("BTREE [" + this.treeKey + "] [" + Thread.currentThread().getId() + "]", "Error during commit...releasing lock", 1, null);
									boolean putBack = StorageLocator.getStorage()
											.putIfUnchanged(store, currentLockEntry, options);
									if (!putBack) {
										// Error replacing old content: at least, replay all actions in a repeatable way
										Log.logWithWriter("BTREE [" + this.treeKey + "] [" + Thread.currentThread().getId() + "]", "Error during commit...lock could not be released due to obsolete log file", 1, null);									
										continue;
									}
									Log.logWithWriter("BTREE [" + this.treeKey + "] [" + Thread.currentThread().getId() + "]", "Error during commit...lock released", 1, null);									
									continue;
								} catch (Exception e) {
									Log.logWithWriter("BTREE [" + this.treeKey + "] [" + Thread.currentThread().getId() + "]", "Error during commit...error releasing lock", 1, null);									
									// Error replacing old content: at least, replay all actions in a repeatable way
									Log.logException(e);
									continue;
								}
							}
							else {																			
								// Commit is done
								Log.logWithWriter("BTREE [" + this.treeKey + "] [" + Thread.currentThread().getId() + "]", "Commit done...", 1, null);									

								// Reset commited count
								replayedCount=0;
								// A commit starts a new empty log, and the pending action was
								// never appended to it, so the loop runs again to append and apply
								// it.
								if (newAction != null && !"".equals(newAction))
									continue; // Action replay was not always performed: do so now
							}

							// This is reached after a commit only when there is no action to
							// append, as on the read paths.
							done = true; // Action actually replayed
						}
						else {
							// lock failure: someone else is playing it
							Log.logWithWriter("BTREE [" + this.treeKey + "] [" + Thread.currentThread().getId()
									+ "]", "Log file requires commit...unable to aquire file", 1, null);

							continue;
						}				
					}
					else {
						if (newAction != null && !"".equals(newAction)) {
							currentLockKey = this.joinLogEntry(currentLockKey, newAction); // Append operation to log content
							currentLockEntry.setData(currentLockKey); // Put updated lock entry value
							Log.logWithWriter("BTREE [" + this.treeKey + "] [" + Thread.currentThread().getId()
									+ "]", "Appending new entry to log file", 1, null);
							try {
								// If another writer changed the log since it was read, nothing was
								// appended and the whole cycle restarts from the refresh.
								boolean putBack = StorageLocator.getStorage()
										.putIfUnchanged(store, currentLockEntry, options);
								if (!putBack )
								{
									Log.logWithWriter("BTREE [" + this.treeKey + "] [" + Thread.currentThread().getId()
											+ "]", "Error appending new entry to log file...someone was here before...", 1, null);
									continue;
								}
							} catch (Exception e) {
								throw new TreeException();
							}
						}
						// Play the action on the tree										
						this.applyLogContent(options, currentLockKey); // Try to replay complete log file
						done = true;																		
					}
				}
				else {
					// Commit not expired: wait for an instant
					try{
						Log.logWithWriter("BTREE [" + this.treeKey + "] [" + Thread.currentThread().getId()
								+ "]", "Log file is under commit...waiting", 1, null);										
						// Another writer holds an unexpired commit lock. Wait 20 ms and retry
						// while the back-off allows.
						Thread.sleep(20);
					}catch (Exception e) {
						if (e instanceof InterruptedException) Thread.currentThread().interrupt();
						throw new TreeException("Error waiting for log file stabilization");
					}
				}
			} while (!done && backoff.advance()); // Waiting for success or timeout

			// The loop ended without success, and the back-off is exhausted.
			if (!done && !backoff.advance()) {
				// Maximum led back-off duration is reached, throw an exception
				throw new TreeException("Unable to play action on tree:" 
						+ newAction + " ; treeBootstrapKey="
						+ this.treeKey
				);
			}
		} catch (Throwable t) {
			// Rethrow unchanged, including the undeclared TreeException
			throw sneakyThrow(t);
		}
	}


	/**
	 * Actions are joined with "*-*". Example: "" and "a" give "a", while "a" and "b" give "a*-*b".
	 */
	private String joinLogEntry(String oldContent, String toJoin) {
		if ("".equals(oldContent))
			return toJoin;
		else
			return oldContent + "*-*" + toJoin;
	}

	private void refreshFromLog(StoreOptions options) throws TreeException {

		if (this.initialized)
			return;

		// Get current locator
		String newRootKey = null;
		String newLogKey = null;
		String logHistory = null;
		StoreEntry newb = null;							// Update bootstrap from storage
		// --> Reload tree from storage					
		StoreEntry entry = new StoreEntry();
		entry.setKey(this.treeKey);
		boolean success = false;
		try {
			success = StorageLocator.getStorage()
					.get(store, entry, options.session,
							options.key); 
		} catch (Exception e) {
			success = false;
		}
		if (success) {
			String location = entry.getData(); // Retrieve meta-data
			if (location != null && location.length() > 1) {						

				// The stored locator starts with "A" before the branching factor, and substring(1)
				// drops it. Example: "A16;r;l;h" becomes "16;r;l;h", so parameters[1] is the root
				// key.
				String[] parameters = EzcUtils.splitByDelimiter(location.substring(1), ";");

				newRootKey = parameters[1];
				newLogKey = parameters[2];
				if (parameters.length > 3)  
					logHistory = parameters[3];
				else
					logHistory = null;
				newb = entry;
			}

			// A different log key means another writer committed. The local state is discarded and
			// the root is loaded from storage.
			if (!newLogKey.equals(this.logKey)) {
				// The log key has changed: retrieve the new log key							
				// (i.e : old log was backed up and refreshed by somebody else								
				// then this node must get the last commit)
				this.rootKey = newRootKey;
				this.logKey = newLogKey;
				this.logHistory = logHistory;
				this.bootstrapRecord = newb;
				this.nodeCache = new HashMap();
				this.root = new BTreeNode(options, this, null, this.rootKey); // load root node
				replayedCount = 0;	
			}
		}
		else {	// Error loading content: no use continuing !
			this.failed = true;
			throw new TreeException("Error reinitializing local tree");
		}
	}

	/**
	 * Load additional meta-data from storage
	 * 
	 * @param options
	 * @throws TreeException
	 */
	private void loadMetadata(StoreOptions options) throws TreeException {


		// Get current locator
		String newRootKey = null;
		String newLogKey = null;
		String logHistory = null;
		StoreEntry newb = null;							// Update bootstrap from storage
		// --> Reload tree from storage					
		StoreEntry entry = new StoreEntry();
		entry.setKey(this.treeKey);
		boolean success = false;
		try {
			success = StorageLocator.getStorage()
					.get(store, entry, options.session,
							options.key); 
		} catch (Exception e) {
			success = false;
		}
		if (success) {
			String content = entry.getData(); // Retrieve meta-data
			if (content != null && content.length() > 1) {						

				// Same locator format as written by checkTree: drop the leading "A", then split on
				// ';'.
				content = content.substring(1);
				String[] parameters = Constants.SEMICOLON.split(content);
				newRootKey = parameters[1];
				newLogKey = parameters[2];
				if (parameters.length > 3)  
					logHistory = parameters[3];
				else
					logHistory = null;
				newb = entry;
				this.rootKey = newRootKey;
				this.logKey = newLogKey;
				this.logHistory = logHistory;
				this.bootstrapRecord = newb;
			}
			// The cache and root are reset even when the stored content is empty, and then use the
			// current rootKey.
			this.nodeCache = new HashMap();
			this.root = new BTreeNode(options, this, null, this.rootKey); // load root node
			replayedCount = 0;	
		}
		else {	// Error loading content: no use continuing !
			this.failed = true;
			throw new TreeException("Error reinitializing local tree");
		}
	}

	/**
	 * Play an action string on the tree
	 * @param options
	 * @param fullLogContent
	 * @throws TreeException
	 */
	private void applyLogContent(StoreOptions options, String fullLogContent) throws TreeException {
		this.replayLogEntries(options, fullLogContent, false);
	}

	/**
	 * Replay log contents
	 * @param fullLogContent
	 * @param rebuilding
	 * @throws TreeException
	 */
	private void replayLogEntries(StoreOptions options, String fullLogContent, boolean rebuilding) throws TreeException {

		// During rebuild the root is set up by rebuildFromLogs, so metadata is loaded only on the
		// live path.
		if (this.root == null && !rebuilding) { // Tree not initialized yet
			this.loadMetadata(options);
		}

		// First build up the list of actions
		if(fullLogContent == null || "".equals(fullLogContent))
			return;

		String [] actionsContent = KEY_SEPARATOR.split(fullLogContent);

		int numberOfActions = actionsContent.length; // Current number of replayedActions

		// Check if the tree is up-to-date with log file
		// If log contains less operation than tree => node cache is out of synch !!!
		if (numberOfActions < this.keyCount 
				&& !rebuilding) { // Less actions in log file that those replayed => cache problem
			// Re-initialize from storage
			this.loadMetadata(options);
		}

		// Actions before replayedCount were already applied to the in-memory tree, so only the
		// tail is replayed. Example: a log of 5 actions with replayedCount 3 replays indices 3 and
		// 4 only.
		int idx = this.replayedCount; // Replay from last action
		while (idx < numberOfActions) {		
			String actionsLine = actionsContent[idx]; 
			if(actionsLine != null && !"".equals(actionsLine))
				this.replayAction(options, actionsLine);			
			idx++;				
		}
		this.keyCount = numberOfActions;

	}

	/**
	 * Replay an action on tree
	 * @param options
	 * @param actionsLine
	 * @throws TreeException
	 */
	private void replayAction(StoreOptions options, String actionsLine) throws TreeException {

		String[] actions = ACTION_SEPARATOR.split(actionsLine);

		// Every action needs at least a type and a key.
		if (actions.length < 2) {
			throw new TreeException("Invalid action in log (invalid number of parameters):" + actionsLine);
		}
		else if ("D".equals(actions[0])) {
			// Remove

			String value = null;
			if (actions.length > 2 && actions[2] != null && !"".equals(actions[2]))
				value = actions[2];
			root.removeValue(options, actions[1], value);

		} else if ("I".equals(actions[0])) {
			// A fourth field of "1" asks insertInto to replace. A missing field or "0" does not.
			root.insertInto(options, actions[1], actions[2], 
					((actions.length >= 4) && actions[3].equals("1")) ? true : false);

		} else if ("I".equals(actions[0])) {
			root.remove(options, actions[1]);
			root.insert(options, actions[1], actions[2]);

		} else if ("K".equals(actions[0])) {
			root.remove(options, actions[1]);
			root.insert(options, actions[3], actions[2]);

		} else if ("P".equals(actions[0])) {
			root.removeValue(options, actions[1], actions[2]);
			root.insertInto(options, actions[3], actions[4], true);

		} else {
			throw new TreeException("Invalid action in log (unknow type):" + actionsLine);
		}

		this.replayedCount++;
	}

	/**
	 * Find a valid log entry (usually, the one the tree bootstrap points to, but not in commit mode)
	 * 
	 * @return
	 */
	private StoreEntry findValidLogKey(StoreOptions options) {

		FastBackoff backoff = new FastBackoff();

		// Retry until back-off expires
		while (backoff.advance()) {
			// Check log file availability for store
			StoreEntry logEntry = new StoreEntry();
			logEntry.setKey(this.logKey);
			boolean success = false;
			try {
				success = StorageLocator.getStorage().get(this.store, logEntry,
						options.session, options.key);
				if (success) {
					// In any case: return what we've got !
					return logEntry;
				}

				// No log entry yet: create an empty one and retry
				logEntry.setData("");
				try {
					StorageLocator.getStorage().putIfUnchanged(this.store, logEntry,
							options);
					continue;
				} catch (StorageException e) {
					Log.logException(e);
				}
				return null;
			} catch (StorageException e) {
				Log.logException(e);
				return null;
			}
		}

		return null;
	}


	/**
	 * Check wether a current string is commit entry or not
	 * 
	 * @return
	 */
	private boolean isCommitEntry(String key) {
		if (key.length() >= 6 
				&& "COMMIT".equals(key.substring(0, 6)))			
			return true;
		else
			return false;
	}

	/**
	 * Check wether a commit string has expired or not
	 * 
	 * @return
	 */
	private boolean isCommitExpired(String key) {

		// A commit entry has the form "COMMIT<timestamp>;<content>", and the timestamp sits
		// between index 6 and the first ';'. Without a ';' the lock never expires.
		int sepIdx = key.indexOf(";");

		if (sepIdx < 0)
			return false;

		String timeStamp = key.substring(6, sepIdx);

		String expirationTimestamp = EzcUtils.addSeconds(timeStamp, 60); // Commit expiration time stamp

		String currentTimestamp = EzcUtils.currentTimestampWithMillis(true);
		// Timestamps are compared as strings, so the ordering holds only while both share one
		// fixed-width format.
		if (currentTimestamp.compareTo(expirationTimestamp) > 0) // Expired commit
			return true;
		else
			return false;

	}

	/**
	 * Check wether a key entry has reached max length yet
	 * 
	 * @param key
	 * @return
	 */
	private boolean isOversized(String key) {
		// 262144 characters is 256 × 1024. A longer log triggers a commit instead of an append.
		if (key.length() > 262144L){
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Switch a key entry to commit state
	 * 
	 * @param key
	 * @return
	 */
	private String toCommitEntry(String key) {				
		return "COMMIT" + EzcUtils.currentTimestampWithMillis(true) + ";" + key;		
	}

	/**
	 * Strip commit prefix from key entry
	 * @param key
	 * @return
	 */
	private String stripCommitPrefix(String key) {				

		// Everything up to the first ';' is dropped. Content without ';' is returned unchanged.
		int sepIdx = key.indexOf(";");

		if (sepIdx < 0)
			return key;

		return key.substring(sepIdx + 1);
	}


	//BTree Interface - Wrappers for node operations ========================================
	/**
	 * Insert a key-value pair, possibly replacing the value of an existing key
	 * 
	 * @param k
	 * @param v
	 * @param replaceValue
	 */
	@Override
	public void insertOrReplace(StoreOptions options, String k, String v, boolean replaceValue) {
		// The lock serializes calls on this instance only. Writers in other processes are
		// coordinated through conditional puts on the log entry.
		synchronized (this.lock) {
			replayLog(options, this.buildAction("I", k, v, replaceValue ? "1" : "0"));		
		}
	}

	/**
	 * Insert a key-value pair
	 * 
	 * @param k
	 * @param v
	 */
	@Override
	public void insert(StoreOptions options, String k, String v) {
		synchronized (this.lock) {
			replayLog(options, this.buildAction("I", k, v, "0"));
		}
	}

	/**
	 * Remove a key
	 * 
	 * @param options
	 * @param k
	 */
	@Override
	public void remove(StoreOptions options, String k) {
		synchronized (this.lock) {
			replayLog(options, this.buildAction("D", k, ""));
		}
	}

	/**
	 * Remove a value for a key
	 * 
	 * @param options
	 * @param k
	 * @param v
	 */
	@Override
	public void removeValue(StoreOptions options, String k, String v) {
		synchronized (this.lock) {
			replayLog(options, this.buildAction("D", k, v));
		}
	}

	/**
	 * Remove a key and insert another key with the given value
	 * 
	 * @param options
	 * @param oldKey
	 *          key to remove
	 * @param newKey
	 *          key to insert
	 * @param value
	 *          value of the inserted key
	 */
	@Override
	public void moveKey(StoreOptions options, String oldKey, String newKey, String value) {
		synchronized (this.lock) {
			replayLog(options, this.buildAction("K", oldKey, value, newKey));
		}
	}

	/**
	 * Remove a key-value pair and insert another one
	 * 
	 * @param options
	 * @param oldKey
	 *          key of the pair to remove
	 * @param newKey
	 *          key of the pair to insert
	 * @param oldValue
	 *          value of the pair to remove
	 * @param newValue
	 *          value of the pair to insert
	 */
	@Override
	public void moveEntry(StoreOptions options, String oldKey, String newKey, String oldValue, String newValue) {
		synchronized (this.lock) {
			replayLog(options, this.buildAction("P", oldKey, oldValue, newKey, newValue));
		}
	}


	/**
	 * Get the key-value pair whose key is the given key, ignoring case (a null or empty key gives
	 * the first pair)
	 *
	 * @param options
	 *          operations options
	 * @param kOrigin
	 *          the key
	 * @return the pair, or null when no key matches
	 */
	@Override
	public Map.Entry getEntry(StoreOptions options, String kOrigin) {
		// Lists one pair from kOrigin without sibling walking; the listing starts only at an exact
		// key match, so it is empty (null) when kOrigin is absent.
		List entries = this.listKeys(options, kOrigin, 1);
		if (entries != null && entries.size() > 0) {
			return (Map.Entry) entries.get(0);
		}
		else {
			return null;
		}
	}

	/**
	 * List all keys starting from a given key-value pair 
	 *
	 * @param options
	 *          operations options
	 * @param kInitial
	 *          initial key to start  listing from
	 * @param maxCount
	 *          max number of pairs to list 
	 * @return a list of MapEntry: [key-value]
	 * 
	 */
	@Override
	public List listKeys(StoreOptions options, String kInitial, int maxCount) {
		return this.listKeysFiltered(options, kInitial, maxCount, false);
	}

	/**
	 * List all keys starting from a given key-value pair 
	 *
	 * @param options
	 *          operations options
	 * @param kInitial
	 *          initial key to start  listing from
	 * @param maxCount
	 *          max number of pairs to list 
	 * @param siblingExplore
	 *          when kInitial is not a key of the tree, list from the next key (the previous
	 *          one in reverse) instead of giving null
	 * @return a list of MapEntry: [key-value]
	 */
	@Override
	public List listKeysFiltered(StoreOptions options, String kInitial, int maxCount, boolean siblingExplore) {
		return this.listKeysFull(options, kInitial, maxCount, siblingExplore, false);
	}

	/**
	 * List all keys starting from a given key-value pair 
	 *
	 * @param options
	 *          operations options
	 * @param kInitial
	 *          initial key to start  listing from
	 * @param maxCount
	 *          max number of pairs to list 
	 * @param siblingExplore
	 *          when kInitial is not a key of the tree, list from the next key (the previous
	 *          one in reverse) instead of giving null
	 * @param reverse
	 *          list in descending key order
	 * @return a list of MapEntry: [key-value]
	 */
	@Override
	public List listKeysFull(StoreOptions options, String kInitial, int maxCount, boolean siblingExplore, boolean reverse) {

		synchronized(this.lock) {
			// A null action only brings the tree up to date with the log before reading.
			this.replayLog(options, null); // Replay all operations in log

			List res = this.root.listKeysFull(options, kInitial, maxCount, siblingExplore, reverse); 
			return res;
		}
	}

	/**
	 * List all key-value pairs
	 *
	 * @param options
	 *          operations options 
	 * @return a list of MapEntry: [key-value]
	 * 		
	 */
	@Override
	public List listAll(StoreOptions options)
	{
		synchronized(this.lock) {
			this.replayLog(options, null); // Replay all operations in log

			List res = this.root.listAll(options);
			return res;
		}
	}

	/**
	 * Get the first entry of the tree
	 *
	 * @param options
	 *          operations options
	 * 
	 * @return Map.Entry the pair
	 */
	@Override
	public Map.Entry firstEntry(StoreOptions options) {

		synchronized (this.lock) {
			this.replayLog(options, null); // Replay all operations in log
			Map.Entry res = this.root.firstEntry(options);
			return res;
		}

	}


	// Building actions
	/**
	 * Build an action string
	 * @param type
	 * @param k
	 * @param v
	 * @return
	 */
	private String buildAction(String type, String k, String v) {
		return buildAction(type, k, v, null, null);
	}

	/**
	 * Build an action string
	 * @param type
	 * @param k
	 * @param v
	 * @param flag
	 * @return
	 */
	private String buildAction(String type, String k, String v, String flag) {
		return buildAction(type, k, v, flag, null);
	}

	/**
	 * Build an action string
	 * @param type
	 * @param k
	 * @param v
	 * @param v2
	 * @param flag
	 * @return
	 */
	private String buildAction(String type, String k, String v, String flag, String v2) {
		String line = type + "*/*" + k + "*/*" + v;
		if (flag != null && !"".equals(flag))
			line += "*/*" + flag;
		if (v2 != null && !"".equals(v2))
			line += "*/*" + v2;
		return line;
	}


	//BTree commit operations ======================================
	/**
	 * Commit current tree
	 * 
	 * @param options
	 * @throws TreeException
	 */
	public boolean commit(StoreOptions options) throws TreeException {
		return checkTree(options, false);
	}

	/**
	 * Force tree check and build
	 * 
	 * @param options
	 * @param keepLog
	 *          true keeps the current log key (bootstrap of a new tree), false rotates the log
	 * @throws TreeException
	 */
	@Override
	public boolean checkTree(StoreOptions options, boolean keepLog) throws TreeException {
		int numberOfNodesWritten = 0;		
		int bottomLevel = 0;

		Iterator it = this.nodeCache.entrySet().iterator();
		BTreeNode currentNode;
		ArrayList newKeys = new ArrayList();
		ArrayList deletedKeys =new ArrayList();

		// Build list of nodes to record to get all levels
		Map nodesByLevel = new HashMap();

		// Traverse all cache node to get modified nodes
		while (it.hasNext()) {
			currentNode = (BTreeNode)((Map.Entry)it.next()).getValue();

			// Nodes neither modified nor new are not rewritten. Deleted ones among them are kept
			// for removal after the commit succeeds.
			if (!currentNode.modified && !currentNode.isNew
					) {

				if (currentNode.deleted) {

					// Build array of keys to delete now that the tree is safe
					deletedKeys.add(currentNode.key);
				}

				continue; // Node already up-to-date: no need to write it 
			}

			// Modified node: sort according to depth
			int depth = currentNode.depth();

			ArrayList nodes = (ArrayList)nodesByLevel.get(depth);
			if (nodes == null) {
				nodes = new ArrayList();
				nodesByLevel.put(depth, nodes);
			}

			nodes.add(currentNode);

			// Update bottom level to keep
			if (depth > bottomLevel) {
				bottomLevel = depth;
			}
		}

		// Process nodes from bottom up to top
		ArrayList nodes;
		// Levels are written deepest first, and each written node queues its parent one level up.
		// A parent is therefore serialized only after its children were renamed, and every
		// ancestor up to the root gets rewritten.
		while (bottomLevel >= 0) {
			nodes = (ArrayList) nodesByLevel.get(bottomLevel);
			if (nodes != null) {
				Iterator itNodes = nodes.iterator();
				while (itNodes.hasNext()) {

					currentNode = (BTreeNode) itNodes.next();

					// do not write node if: persisted and not modified
					// write node if: modified OR not yet persisted

					// New node: write to store first ! 																				
					String nodeKey = "BTR:::" + ConcernProcessor.generateId() + ":::N";

					// Rename node to its new key
					Log.logWithWriter("BTREE [" + this.treeKey + "] [" + Thread.currentThread().getId()
							+ "]", "Writing node:" +  currentNode.key + " with new key " +  nodeKey, 1, null);
					currentNode.renameKey(nodeKey);

					StoreEntry nodeEntry = new StoreEntry();	// New entry for node
					nodeEntry.setKey(nodeKey);
					nodeEntry.setData(currentNode.serialize());

					try {
						StorageLocator.getStorage().put(this.store, nodeEntry, options);	// Save to store									
						newKeys.add(nodeKey); // Add to list of newly created keys

					} catch (Throwable e) {
						Log.logWithWriter("BTREE [" + this.treeKey + "] [" + Thread.currentThread().getId()
								+ "]", "Error saving node", 1, null);
						throw new TreeException("Error saving node");
					}
					numberOfNodesWritten++;																

					// Finally check whether the current parent node was treated
					if (currentNode.parent != null) {
						ArrayList parentNodes = (ArrayList)nodesByLevel.get(bottomLevel - 1);
						if (parentNodes == null) {
							parentNodes = new ArrayList();
							nodesByLevel.put(bottomLevel - 1, parentNodes);
						}
						// Siblings share a parent, so it is queued once and written once.
						if (!parentNodes.contains(currentNode.parent)) {
							parentNodes.add(currentNode.parent);
						}
					}

				}				
			}
			bottomLevel--;
		}

		// Unless keepLog, the log is rotated: the current log key is put first in the history and
		// a new log starts.
		// Example: history "L1" with log L2 becomes history "L2,L1" with a new log key.
		if (!keepLog) {
			if (this.logHistory == null) {
				this.logHistory = this.logKey; 
			}
			else {
				this.logHistory = this.logKey + "," + this.logHistory; // Put most recent key first
			}
			// Start a new log file
			this.logKey = "BTR:::" + ConcernProcessor.generateId() + ":::L";	
		}

		// Last Node: write metadata (ready for commit)
		this.rootKey = root.key;

		// Bootstrap path: write to store (not reentrant !)
		String locatorString = "A" + this.branchingFactor
		+ ";"
		+ root.key
		+ ";"
		+ this.logKey
		+ ";"
		+ (this.logHistory == null ? "" : this.logHistory);

		// Put new locator

		if (this.bootstrapRecord == null) {
			// persist to storage the first time the tree is created locally
			this.bootstrapRecord = new StoreEntry();
			this.bootstrapRecord.setKey(this.treeKey);			
		}
		// The locator "A<branching>;<root>;<log>;<history>" is the format read back by
		// loadMetadata. The history field is empty when there is none.
		this.bootstrapRecord.setData(locatorString);

		boolean done;
		try {
			// The conditional put publishes the new root and log key in one step. It fails if the
			// bootstrap entry changed since this instance read it.
			done = StorageLocator.getStorage().putIfUnchanged(this.store, this.bootstrapRecord, options);
			if (!done) {
				Log.logWithWriter("BTREE [" + this.treeKey + "] [" + Thread.currentThread().getId()
						+ "]", "Root node commit failed: someone was here before", 1, null);
			}
		} catch (StorageException e) {
			Log.logWithWriter("BTREE [" + this.treeKey + "] [" + Thread.currentThread().getId()
					+ "]", "Unable to put new bootstrap key", 1, null);
			Log.logException(e);
			done = false;
		}

		// The locator write lost, so the nodes written above are unreachable and are deleted.
		// Metadata is reloaded and false tells the caller to restore the log.
		if (!done) {
			// Delete obsolete keys																
			deleteKeys(newKeys);	
			Log.logWithWriter("BTREE [" + this.treeKey + "] [" + Thread.currentThread().getId()
					+ "]", "Removing newNodeKeys", 1, null);
			this.loadMetadata(options); // Get back to unwritten deleted nodes...
			return false; // ...and try again later
		}

		// Reload the bootstrap record
		boolean loaded = false;
		FastBackoff backoff = new FastBackoff();
		// The bootstrap entry is read back so the next conditional put compares against the stored
		// state. If it can't be reloaded, the tree is marked failed.
		do {
			try {
				loaded = StorageLocator.getStorage()
						.get(this.store, this.bootstrapRecord,
								options.session, options.key); 
			} catch (Exception e) {
				Log.logException(e);
			}
		}while (backoff.advance() && !loaded);
		if (!loaded) {
			this.failed = true;
		}

		// Obsolete nodes are deleted only after the new locator was stored, so readers of the
		// previous locator can still find them until then.
		deleteKeys(deletedKeys); // Physically delete keys

		return true;

	}

	/**
	 * Delete a list ok keys
	 * 
	 * @param keys
	 */
	private void deleteKeys(List keys) {
		Iterator it = keys.iterator();
		while(it.hasNext()) {
			String key = (String) it.next();
			boolean res = StorageLocator.getStorage().delete(this.store, key);
			if (res)												
			{
				Log.logWithWriter("BTREE [" + this.treeKey + "] [" + Thread.currentThread().getId()
						+ "]", "Deleted key:" +  key, 1, null);
			}
			else {
				Log.logWithWriter("BTRee", "Error deleting key", 1, null);
			}
		}
	}

	/**
	 * Dump tree contents to some object value
	 * 
	 * @param options
	 * @param out
	 */
	@Override
	public void dumpTree(StoreOptions options, PrintStream out) {
		out.println("###### Tree Metadata ######");
		out.println("Tree-Key:" + this.treeKey);
		out.println("Log-Key:" + this.logKey);
		out.println("Root-Key:" + this.rootKey);
		out.println("Log-History:" + this.logHistory);
		out.println("###### Tree Content  ######");
		List entries = this.listAll(options);
		Iterator it = entries.iterator();
		while (it.hasNext()) {
			Map.Entry<String, String> entry = (Map.Entry<String, String>) it.next();
			out.println("+ " + entry.getKey() + " -> " + entry.getValue());
		}
		out.println("###### Tree Dumped ######");
	}

	public void dumpWithNodes(StoreOptions options, PrintStream out) {
		out.println("###### Tree Metadata ######");
		out.println("Tree-Key:" + this.treeKey);
		out.println("Log-Key:" + this.logKey);
		out.println("Root-Key:" + this.rootKey);
		out.println("Log-History:" + this.logHistory);
		out.println("###### Tree Content  ######");
		// listAll replays the log so that the node dump reflects pending actions.
		this.listAll(options);		
		this.root.dumpNode(options, 0, out);
		out.println("###### Tree Dumped ######");
	}

	public int getBranchingFactor(){
		return this.branchingFactor;
	}

	// Throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is unchecked because of erasure, so any Throwable leaves this method as it is,
		// without being wrapped.
		throw (T) thrown;
	}

}
