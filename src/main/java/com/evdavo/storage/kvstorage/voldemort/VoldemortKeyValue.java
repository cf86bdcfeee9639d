/*
 * Implements KVStorage on Voldemort store clients, with one client per Container. The metadata,
 * system and session stores come from one bootstrap cluster, and the file-chunk store comes from a
 * second one. The constructor reads store names and client limits from ConfigCode properties and
 * leaves the object not ready when any name is missing or setup throws. Every operation picks its
 * client through clientFor, and most pass values through BlockCipher and record fetch, processing
 * and total durations with RequestStats. Unconditional puts go through putWithRetry, while
 * conditional writes rely on the version kept in the StoreEntry.
 */
package com.evdavo.storage.kvstorage.voldemort;

import com.evdavo.ezcnet.ConfigCode;
import com.evdavo.ezcnet.EzcUtils;
import com.evdavo.ezcnet.Log;
import com.evdavo.ezcnet.lock.SafeManager;
import com.evdavo.ezcnet.cache.RequestStats;
import com.evdavo.storage.kvstorage.BlockCipher;
import com.evdavo.storage.kvstorage.Action2;
import com.evdavo.storage.kvstorage.Container;
import com.evdavo.storage.kvstorage.KVStorage;
import com.evdavo.storage.kvstorage.StoreEntry;
import com.evdavo.storage.kvstorage.StoreOptions;
import com.evdavo.storage.kvstorage.crypto.StorageException;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.crypto.SecretKey;

import voldemort.client.ClientConfig;
import voldemort.client.SocketStoreClientFactory;
import voldemort.client.StoreClient;
import voldemort.client.StoreClientFactory;
import voldemort.store.InsufficientOperationalNodesException;
import voldemort.versioning.ObsoleteVersionException;
import voldemort.versioning.Version;
import voldemort.versioning.Versioned;

public class VoldemortKeyValue extends KVStorage {

	/**
	 * Set to true at the start of the constructor and cleared only once every property is found,
	 * so any early return leaves storage unavailable.
	 */
	private boolean disabled = false;
	/**
	 * One client per Container value, chosen by clientFor; all stay null when the constructor
	 * returns early.
	 */
	private StoreClient metaStore;
	private StoreClient systemStore;
	private StoreClient sessionStore;
	private StoreClient fileStore;

	public VoldemortKeyValue () {
		
		try {
			
			disabled = true;
			
			String bootstrapUrls = ConfigCode.getProperty("voldemortbootstrapurls");
			if (bootstrapUrls == null) {
				Log.logWithWriter("DEFAULT", "Voldemort bootstrap URL missing in YobiFSProxy.cfg.xml, storage won't be available", 0, null);
				return;
			}
			
			String fileBootstrapUrls = ConfigCode.getProperty("filebootstrapurls");
			if (fileBootstrapUrls == null) {
				Log.logWithWriter("DEFAULT", "Voldemort file bootstrap URL missing in YobiFSProxy.cfg.xml, file storage won't be available", 0, null);
				return;
			}

			String metaStore = ConfigCode.getProperty("voldemortmetastore");
			if (metaStore == null) {
				Log.logWithWriter("DEFAULT", "Voldemort metadata store name missing in YobiFSProxy.cfg.xml, storage won't be available", 0, null);
				return;
			}

			String systemStore = ConfigCode.getProperty("voldemortsystemstore");
			if (systemStore == null) {
				Log.logWithWriter("DEFAULT", "Voldemort system store name missing in YobiFSProxy.cfg.xml, storage won't be available", 0, null);
				return;
			}

			String sessionStore = ConfigCode.getProperty("voldemortsessionstore");
			if (sessionStore == null) {
				Log.logWithWriter("DEFAULT", "Voldemort session store name missing in YobiFSProxy.cfg.xml, storage won't be available", 0, null);
				return;
			}

			String fileStore = ConfigCode.getProperty("voldemortfilestore");
			if (fileStore == null) {
				Log.logWithWriter("DEFAULT", "Voldemort file store name missing in YobiFSProxy.cfg.xml, file storage won't be available", 0, null);
				return;
			}


		    // When the properties are absent, the limits are 500 total connections, 100 per node,
		    // 100 threads, 8 selectors and 64 KiB socket buffers.
		    int maxTotalConnections = ConfigCode.getIntProperty("voldemortclient.maxtotalconnections", 500);		    
		    int maxConnectionsPerNode = ConfigCode.getIntProperty("voldemortclient.maxconnectionspernode", 100);
		    int maxThreads = ConfigCode.getIntProperty("voldemortclient.maxthreads", 100);
		    int selectors = ConfigCode.getIntProperty("voldemortclient.selectors", 8);
		    int socketBufferSize = ConfigCode.getIntProperty("voldemortclient.socketbuffersize", 65536);

			// Cleared before the clients are built; if anything below throws, the catch block sets
			// it back to true.
			disabled = false;

		    ClientConfig clientConfig = new ClientConfig();
		    clientConfig.setBootstrapUrls(EzcUtils.splitItemsToList(bootstrapUrls));
		    clientConfig.setMaxTotalConnections(maxTotalConnections);
		    clientConfig.setMaxConnectionsPerNode(maxConnectionsPerNode);
		    clientConfig.setMaxThreads(maxThreads);
		    // Connection timeout is fixed at 60 seconds and is not read from configuration.
		    clientConfig.setConnectionTimeout(60000, TimeUnit.MILLISECONDS);
		    clientConfig.setSelectors(selectors);		    
		    clientConfig.setSocketBufferSize(socketBufferSize);
	
		    StoreClientFactory factory = new SocketStoreClientFactory(clientConfig);
			this.metaStore = factory.getStoreClient(metaStore);
			this.systemStore = factory.getStoreClient(systemStore);
			this.sessionStore = factory.getStoreClient(sessionStore);

			// File chunks use their own cluster
			clientConfig = new ClientConfig();
		    clientConfig.setBootstrapUrls(EzcUtils.splitItemsToList(fileBootstrapUrls));
		    clientConfig.setMaxTotalConnections(maxTotalConnections);
		    clientConfig.setMaxConnectionsPerNode(maxConnectionsPerNode);
		    clientConfig.setMaxThreads(maxThreads);
		    clientConfig.setConnectionTimeout(60000, TimeUnit.MILLISECONDS);
		    clientConfig.setSelectors(selectors);		    
		    clientConfig.setSocketBufferSize(socketBufferSize);
		    StoreClientFactory fileFactory =  new SocketStoreClientFactory(clientConfig);
			this.fileStore = fileFactory.getStoreClient(fileStore);
					    
					    
		} catch (Throwable e) {
			Log.logException(e);
			disabled = true;
		}
	}

	/**
	 * A null or empty key returns false without contacting the store. False is also returned when
	 * the store call throws, so a false result alone does not tell a missing key from a failure.
	 * Both timing records share the same start and end.
	 */
	@Override
	public boolean delete(Container container, String key) {
		
		long timestampStart = System.currentTimeMillis();

		try {
			if ((key == null) || ("".equals(key)))
				return false;

			boolean ret = clientFor(container).delete(key);
			long timestampEnd = System.currentTimeMillis();
			RequestStats.record(3, 3, timestampStart, timestampEnd, key);
			RequestStats.record(3, 1, timestampStart, timestampEnd, key);
			return ret;
		} catch (Throwable e) {
			Log.logWithWriter("VOLDEMORT", "Error during delete for key " + key + " in container " + container.toString(), 0, null);
			Log.logExceptionFor(e, "VOLDEMORT");
			return false;
		}
	}

	/**
	 * Works like delete but passes the caller's version to the store. That version must be a
	 * Voldemort Version; otherwise the cast throws, which is logged and gives false.
	 */
	@Override
	public boolean deleteVersion(Container container, String key, Object version) {
		
		long timestampStart = System.currentTimeMillis();

		try {
			if ((key == null) || ("".equals(key)))
				return false;

			boolean ret = clientFor(container).delete(key, (Version) version);
			long timestampEnd = System.currentTimeMillis();
			RequestStats.record(3, 3, timestampStart, timestampEnd, key);
			RequestStats.record(3, 1, timestampStart, timestampEnd, key);
			return ret;
		} catch (Throwable e) {
			Log.logWithWriter("VOLDEMORT", "Error during deleteVersion for key " + key + " in container " + container.toString(), 0, null);
			Log.logExceptionFor(e, "VOLDEMORT");
			return false;
		}
	}

	@Override
	public boolean get(Container container, StoreEntry storeEntry) {
		// Passes null for both the token manager and the secret key to the decrypting read.
		return readEncrypted(container, storeEntry, null); 
	}

	@Override
	public boolean readEncrypted (Container container, StoreEntry storeEntry, SafeManager cyptoTokenKey) {
		return readEncrypted(container, storeEntry, cyptoTokenKey, null);
	}

	/**
	 * Fills storeEntry in place. On a hit it receives the decrypted string and the stored version,
	 * which putIfNotObsolete later needs. On a miss both are set to null and false is returned.
	 * Any failure is logged and timed, then rethrown as a StorageException.
	 */
	@Override
	public boolean readEncrypted (Container container, StoreEntry storeEntry, SafeManager cyptoTokenKey, SecretKey key) {

		long timestampStart = System.currentTimeMillis();

		try {
			Versioned<byte[]> value = this.clientFor(container).get((String)storeEntry.getKey());
			// A null result is fetched a second time before the key is treated as absent; the
			// first timing record covers both attempts.
			if (value == null) 
				value = this.clientFor(container).get((String)storeEntry.getKey()); // Tries one extra time
			long timestampStartProc = System.currentTimeMillis();
			// Times the fetch alone; the two later records time decryption and the whole call.
			RequestStats.record(1, 3, timestampStart, timestampStartProc, storeEntry.getKey());
			if (value != null) {
				storeEntry.setData(BlockCipher.decryptString(value.getValue(), cyptoTokenKey, key, (String) storeEntry.getKey()));
				storeEntry.setVersion(value.getVersion());
				long timestampEnd = System.currentTimeMillis();
				RequestStats.record(1, 2, timestampStartProc, timestampEnd, storeEntry.getKey());
				RequestStats.record(1, 1, timestampStart, timestampEnd, storeEntry.getKey());
				return true;
			} else {
				storeEntry.setData (null);
				storeEntry.setVersion (null);
				long timestampEnd = System.currentTimeMillis();
				RequestStats.record(1, 2, timestampStartProc, timestampEnd, storeEntry.getKey());
				RequestStats.record(1, 1, timestampStart, timestampEnd, storeEntry.getKey());
				return false;
			}
		} catch (Throwable e) {
			Log.logWithWriter("VOLDEMORT", "Error during get " + storeEntry.getKey()+ " in container " + container.toString(), 0, null);
			Log.logExceptionFor(e, "VOLDEMORT");
			long timestampEnd = System.currentTimeMillis();
			RequestStats.record(1, 1, timestampStart, timestampEnd, storeEntry.getKey());
			// sneakyThrow lets the checked StorageException leave this method even though its
			// signature does not declare it.
			throw sneakyThrow(new StorageException("Error occured during get of "+storeEntry.getKey(), e));
		}
	}

	@Override
	public byte[] readBytes(Container container, String blockKey, SafeManager cyptoTokenKey) throws StorageException {
		return getBytesDecrypted(container, blockKey, cyptoTokenKey, null);
	}

	/**
	 * Unlike readEncrypted, a null fetch is not retried and is returned as null. Failures are
	 * thrown as a declared StorageException.
	 */
	public byte[] getBytesDecrypted(Container container, String blockKey, SafeManager cyptoTokenKey, SecretKey key) throws StorageException {

		long timestampStart = System.currentTimeMillis();

		try {
			Versioned<byte[]> value = this.clientFor(container).get(blockKey);
			long timestampStartProc = System.currentTimeMillis();
			RequestStats.record(1, 3, timestampStart, timestampStartProc, blockKey);
			if (value != null) {
					byte[] ret = BlockCipher.decryptBytes( value.getValue(), cyptoTokenKey, key, blockKey);
					long timestampEnd = System.currentTimeMillis();
					RequestStats.record(1, 2, timestampStartProc, timestampEnd, blockKey);
					RequestStats.record(1, 1, timestampStart, timestampEnd, blockKey);
					return ret;
			} else {
				long timestampEnd = System.currentTimeMillis();
				RequestStats.record(1, 2, timestampStartProc, timestampEnd, blockKey);
				RequestStats.record(1, 1, timestampStart, timestampEnd, blockKey);
				return null;
			}
		} catch (Throwable e) {
			Log.logWithWriter("VOLDEMORT", "Error during get " + blockKey + " in container " + container.toString(), 0, null);
			Log.logExceptionFor(e, "VOLDEMORT");
			long timestampEnd = System.currentTimeMillis();
			RequestStats.record(1, 1, timestampStart, timestampEnd, blockKey);
			throw new StorageException("Error occured during get of "+blockKey, e);
		}
	}


	@Override
	public void write(Container container, StoreEntry storeEntry) throws StorageException {
		write (container, storeEntry, null);
	}

	/**
	 * Encryption runs outside any try block, so its exceptions reach the caller directly. The put
	 * goes through putWithRetry, which throws StorageException when no version comes back. The
	 * three records time encryption, the put and the whole call.
	 */
	@Override
	public void write(Container container, StoreEntry storeEntry, StoreOptions opts) throws StorageException {

		long timestampStart = System.currentTimeMillis();

		byte[] storageBytes = BlockCipher.encryptString(storeEntry.getData(), opts, (String) storeEntry.getKey());
		long timestampStartProc = System.currentTimeMillis();
		RequestStats.record(2, 2, timestampStart, timestampStartProc, storeEntry.getKey());
		putWithRetry(clientFor(container), (String) storeEntry.getKey(), storageBytes);
		long timestampEnd = System.currentTimeMillis();
		RequestStats.record(2, 3, timestampStartProc, timestampEnd, storeEntry.getKey());
		RequestStats.record(2, 1, timestampStart, timestampEnd, storeEntry.getKey());
	}

	@Override
	public void writeBytes(Container container, String blockKey, byte[] storageBytes) throws StorageException {
		writeBytes(container, blockKey, storageBytes, null);
	}

	/**
	 * Same flow as write, applied to raw bytes: encrypt with opts, store with retries, and record
	 * the three spans.
	 */
	@Override
	public void writeBytes(Container container, String blockKey, byte[] clearBytes, StoreOptions opts) throws StorageException {

		long timestampStart = System.currentTimeMillis();
		byte[] storageBytes = BlockCipher.encryptBytes(clearBytes, opts, blockKey);
		long timestampStartProc = System.currentTimeMillis();
		RequestStats.record(2, 2, timestampStart, timestampStartProc, blockKey);
		putWithRetry(clientFor(container), blockKey, storageBytes);
		long timestampEnd = System.currentTimeMillis();
		RequestStats.record(2, 3, timestampStartProc, timestampEnd, blockKey);
		RequestStats.record(2, 1, timestampStart, timestampEnd, blockKey);
	}

	/**
	 * Tries the put up to 10 times. A put that returns null, or that fails with
	 * ObsoleteVersionException or InsufficientOperationalNodesException, is logged and tried
	 * again. Any other Throwable is logged and ends the loop at once. If no attempt gave a
	 * version, for example after ten obsolete-version failures in a row, StorageException is
	 * thrown.
	 */
	private void putWithRetry (StoreClient storeClient, String key, byte[] clearBytes) throws StorageException {
		Version newVersion = null;
		for (int i = 0; i < 10; i++) {
			try {
				newVersion = storeClient.put(key, clearBytes);
				if (newVersion != null)
					break;
			} catch (ObsoleteVersionException e) {
				newVersion = null;
				Log.logWithWriter("VOLDEMORT", "Retry during put " + key + " in container " + storeClient.toString(), 0, null);
			} catch (InsufficientOperationalNodesException e) {
				newVersion = null;
				Log.logWithWriter("VOLDEMORT", "Retry during put " + key + " in container " + storeClient.toString()+ " due to InsufficientOperationalNodesException", 0, null);
			} catch (Throwable e) {
				Log.logWithWriter("VOLDEMORT", "Error during putBytes " + key + " in container " + storeClient.toString(), 0, null);
				Log.logExceptionFor(e, "VOLDEMORT");
				newVersion = null;
				break; // Failed once and for all, exit retry loop
			}
		}
		if (newVersion == null)
			throw new StorageException("Put error: no version during putBytes " + key + " in container " + storeClient.toString());
	}


	
	/**
	 * Stores the given bytes as they are, with no BlockCipher step and no timing records, through
	 * the same retrying put.
	 */
	@Override
	public void replaceBytes(Container container, String blockKey, byte[] storageBytes) throws StorageException {
		putWithRetry (clientFor(container), blockKey, storageBytes);
	}
	
	@Override
	public boolean putIfNotObsolete(Container container, StoreEntry storeEntry) {
		return putIfNotObsolete(container, storeEntry, null);
	}

	/**
	 * Writes only if the entry's version is still current, which is normally the version set by a
	 * prior readEncrypted; otherwise the store returns false.
	 * InsufficientOperationalNodesException and any other error also give false, so a false result
	 * may mean either a stale version or a failure.
	 */
	@Override
	public boolean putIfNotObsolete(Container container, StoreEntry storeEntry, StoreOptions opts) {

		long timestampStart = System.currentTimeMillis();
		try {
			byte[] storageBytes = BlockCipher.encryptString(storeEntry.getData(), opts, (String) storeEntry.getKey());
			long timestampStartProc = System.currentTimeMillis();
			RequestStats.record(2, 2, timestampStart, timestampStartProc, storeEntry.getKey());
			boolean ret = clientFor(container).putIfNotObsolete((String) storeEntry.getKey(),
					new Versioned(storageBytes, (Version) storeEntry.getVersion()));
			long timestampEnd = System.currentTimeMillis();
			RequestStats.record(2, 3, timestampStartProc, timestampEnd, storeEntry.getKey());
			RequestStats.record(2, 1, timestampStart, timestampEnd, storeEntry.getKey());
			return ret;
		} catch (InsufficientOperationalNodesException e) {
			Log.logWithWriter("VOLDEMORT", "InsufficientOperationalNodesException error during putIfNotObsolete " + storeEntry.getKey() + " means same as an ObsoleteVersionException", 0, null);
			RequestStats.record(2, 1, timestampStart, System.currentTimeMillis(), storeEntry.getKey());
			return false;
		} catch (Throwable e) {
			Log.logWithWriter("VOLDEMORT", "Error during putIfNotObsolete " + storeEntry.getKey(), 0, null);
			Log.logExceptionFor(e, "VOLDEMORT");
			RequestStats.record(2, 1, timestampStart, System.currentTimeMillis(), storeEntry.getKey());
			return false;
		}
	}

	/**
	 * Runs the action up to nTimes times, back to back. A result of 0 returns 0, -300 leads to
	 * another attempt, and any other value is returned at once. If every attempt gives -300, or
	 * nTimes is 0 or less, -300 is returned. For example, with nTimes 3 and results -300, -300, 0,
	 * the method returns 0 after three calls.
	 */
	@Override
	public int retryTimes(Action2 action, int nTimes) {
		long timestampStart = new Date().getTime();
		int timeInterval = 0;
		for (int i = 0; i < nTimes; i++) {
			Log.logWithWriter("KVUPDATES", "Start update [" + i +"] " + action.toString()+"...", 3, null);
			int ret = action.execute();
			if (ret == 0) {
				Log.logWithWriter("KVUPDATES", "Update  [" + i +"] OK " + action.toString(), 3, null);
				return 0;
			} else if (ret == -300) { // -300: the update hit an obsolete version, try again
				Log.logWithWriter("KVUPDATES", "Update obsolete  [" + i +"] " + action.toString(), 3, null);
				long timestampNow = new Date().getTime();
				timeInterval = (int) (timestampNow - timestampStart);
				timestampStart = timestampNow;
				if (timeInterval < 0) {
					int minInterval = 100;
				}
			} else {
				Log.logWithWriter("KVUPDATES", "Update KO  [" + i +"] " + action.toString(), 3, null);
				return ret;
			}
		}
		return -300;
	}

	/**
	 * Maps each of the four Container values to its client. Any other value is logged and gives
	 * null, which makes the caller's store call fail.
	 */
	private StoreClient clientFor (Container container) {
		switch (container) {
		case METADATA :
			return this.metaStore;
		case SYSTEM :
			return this.systemStore;
		case SESSION :
			return this.sessionStore;
		case FILECHUNKS :
			return this.fileStore;
		}
		Log.logWithWriter("DEFAULT", "Bad container", 0, null);
		return null;

	}

	@Override
	public boolean isReady () {
		// False when the constructor stopped early or setup threw; the clients may then be null.
		return !disabled;
	}

	// Throws a checked exception from a method whose signature does not declare it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so the Throwable passed in is thrown unchanged.
		// The RuntimeException return type only lets callers write throw sneakyThrow(...).
		throw (T) thrown;
	}

}
