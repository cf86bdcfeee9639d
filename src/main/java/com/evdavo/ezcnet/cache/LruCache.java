package com.evdavo.ezcnet.cache;

/**
 * Thread-safe least-recently-used cache holding at most capacity entries (backed by LruMap).
 */
public class LruCache {
	int capacity;
	private final LruMap map;

	public LruCache(int capacity) {
		this.capacity = capacity;
		this.map = new LruMap(this, 16, 0.75f, true);
	}

	public synchronized Object get(String key) {
		return map.get(key);
	}

	public synchronized void put(String key, Object value) {
		map.put(key, value);
	}

	public synchronized void clear() {
		map.clear();
	}
}
