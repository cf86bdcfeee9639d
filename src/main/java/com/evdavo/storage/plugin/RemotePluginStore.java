/*
 * Stores plugin binaries as Base64 text in the SYSTEM container, each with a separate version
 * entry, and serves version lookups through a cache. storePlugin gets a base name and serial from
 * the file name, writes both entries, and then clears the cache so getStoredVersion sees the new
 * serial at once instead of a value up to five minutes old. getPluginVersion is the uncached read
 * used by the cache loader.
 */
package com.evdavo.storage.plugin;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.LoadingCache;
import com.evdavo.ezcnet.Log;
import com.evdavo.ezcnet.FileNameParts;
import com.evdavo.ezcnet.Base64Codec;
import com.evdavo.storage.kvstorage.KVStorage;
import com.evdavo.storage.kvstorage.Container;
import com.evdavo.storage.kvstorage.StorageLocator;
import com.evdavo.storage.kvstorage.StoreEntry;

import java.util.concurrent.TimeUnit;

public class RemotePluginStore {
	
	/**
	 * Holds up to 1000 plugin names; each value expires five minutes after it is loaded.
	 */
	private static final LoadingCache<String, String> cache = CacheBuilder.newBuilder()
	       .maximumSize(1000)
	       .expireAfterWrite(5, TimeUnit.MINUTES)
	       .build(new PluginVersionLoader());
	
	/**
	 * Returns 0 on success, -740 for an empty name or byte array or a serial that is not positive,
	 * and -999 when a write throws.
	 */
	public static int storePlugin(byte[] pluginByteArray, String pluginName) {
		
		int status = -999;
		
		if (pluginName == null || "".equals(pluginName) || pluginByteArray == null || pluginByteArray.length == 0)
			return -740;

		FileNameParts pluginFileNameParts = new FileNameParts(pluginName);
		if (pluginFileNameParts.getSerial() <= 0)
			return -740;

		try {
			StoreEntry storeEntry = new StoreEntry();
			// Both entries are keyed by the base name, so loadPlugin and getStoredVersion find
			// them only when given that same base name.
			storeEntry.setKey(pluginKey(pluginFileNameParts.getBaseName()));
			storeEntry.setData(Base64Codec.encode(pluginByteArray));
			StorageLocator.getStorage().write(Container.SYSTEM, storeEntry, null);
			
			storeEntry = new StoreEntry();
			storeEntry.setKey(versionKey(pluginFileNameParts.getBaseName()));
			storeEntry.setData(String.valueOf(pluginFileNameParts.getSerial()));
			// The binary is written before the version, so if this second write throws, the binary
			// is already stored, the status stays -999 and the cache is not cleared.
			StorageLocator.getStorage().write(Container.SYSTEM, storeEntry, null);			
			status = 0;
			invalidateCache();
			
		} catch (Exception writeException) {
			Log.logWithWriter("", "Error storing remote plugin", 0, null);
			Log.logException(writeException);
		}
		return status;
	}
	
	/**
	 * Returns null if the read or the Base64 decoding throws.
	 */
	public static byte[] loadPlugin(String pluginName) {
		
		byte[] pluginByteArray = null;
		
		try {
			StoreEntry storeEntry = new StoreEntry();
			storeEntry.setKey(pluginKey(pluginName));
			pluginByteArray = Base64Codec.decode(StorageLocator.getStorage().readValue(Container.SYSTEM, storeEntry));
		} catch (Exception readException) {
			Log.logWithWriter("", "Error loading remote plugin", 0, null);
			Log.logException(readException);
		}
		
		return pluginByteArray;
	}
	
	/**
	 * Returns "UNDEF_VERSION" when the version entry is empty or the read throws; getStoredVersion
	 * turns that value into null.
	 */
	static String getPluginVersion(String pluginName) {
		
		String pluginVersion = "UNDEF_VERSION";
	
		try {
			StoreEntry storeEntry = new StoreEntry();
			storeEntry.setKey(versionKey(pluginName));
			String objectContainer = StorageLocator.getStorage().readValue(Container.SYSTEM, storeEntry);
			if (objectContainer != null && !"".equals(objectContainer))
				pluginVersion = objectContainer;		
		} catch (Exception exception) {
			Log.logWithWriter("", "Error checking remote plugin version", 0, null);
			Log.logException(exception);
		}
		
		return pluginVersion;
	}	
	
	/**
	 * Serial of the stored plugin, read through the cache; null when no plugin is stored under
	 * that name.
	 */
	public static String getStoredVersion(String pluginName) {
		String version = cache.getUnchecked(pluginName);
		return "UNDEF_VERSION".equals(version) ? null : version;
	}

	/**
	 * Clears every cached version, so the next lookup for each plugin reads from storage.
	 */
	public static void invalidateCache() {
		cache.invalidateAll();
	} 
	
	private static String versionKey(String pluginName) {
		return KVStorage.buildRawKey("PLUGINVERSION", pluginName);
	}
	
	private static String pluginKey(String pluginName) {
		return KVStorage.buildRawKey("PLUGIN", pluginName);
	}	
}
