package com.evdavo.storage.kvstorage;

/**
 * 
 * Defines an object for the store manager
 * 
 */
public abstract class StoredObject {
	/**
	 * The store puts the storage version of the loaded entry here so it can be passed back on
	 * write.
	 */
	Object value = null;
	
	public  Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}
	
}
