/*
 * Mutable holder passed to storage calls: the caller sets the key, and data and version are filled
 * in by reads or set before writes. The version is an untyped Object that the update and delete
 * operations cast to VectorClock.
 */
package com.evdavo.storage.kvstorage;

/**
 * 
 * Defines an entry in the store
 *
 */
public class StoreEntry {
	private String key = null;
	private String data = null;
	private Object version = null;
	
	public StoreEntry() {
		
	}
	
	public String getKey() {
		return key;
	}
	
	public void setKey(String key) {
		this.key = key;
	}

	public String getData() {
		return data;
	}

	public void setData(String value) {
		this.data = value;
	}

	public Object getVersion() {
		return version;
	}

	public void setVersion(Object version) {
		this.version = version;
	}
}
