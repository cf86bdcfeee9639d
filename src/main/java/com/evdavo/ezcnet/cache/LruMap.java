/*
 * Keeps the map bounded: after each insert it evicts the eldest entry whenever size exceeds
 * config.capacity, which is read on every call.
 */
package com.evdavo.ezcnet.cache;

import java.util.LinkedHashMap;
import java.util.Map;

class LruMap extends LinkedHashMap {
	final LruCache config;

	LruMap(LruCache config, int initialCapacity, float loadFactor,
			boolean accessOrder) {
		super(initialCapacity, loadFactor, accessOrder);
		this.config = config;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry eldest) {
		if (size() > config.capacity)
			return true;
		else
			return false;
	}
}
