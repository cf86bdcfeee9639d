// Stand-in for the Voldemort client/server (voldemort.client.StoreClient), which no registry serves.
package voldemort.client;

import voldemort.versioning.Version;
import voldemort.versioning.Versioned;

/**
 * Access to one named store of the server.
 */
public interface StoreClient<K, V> {

	/** The value with its version, or null when the key is absent. */
	Versioned<V> get(K key);

	/** Unconditional write; returns the new version. */
	Version put(K key, V value);

	/**
	 * Writes only when the given version descends from the stored one (or nothing is stored). An
	 * empty version therefore only creates. Returns false when the version is obsolete.
	 */
	boolean putIfNotObsolete(K key, Versioned<V> versioned);

	/** Removes the key; true if a value was removed. */
	boolean delete(K key);

	/** Removes the value only when it is not newer than the given version. */
	boolean delete(K key, Version version);
}
