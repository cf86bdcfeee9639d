/*
 * Base checked exception for storage failures, carrying a message and an optional cause.
 */
package com.evdavo.storage.kvstorage.crypto;

public class StorageException extends Exception {
	
	public StorageException( String message) {
		super( message);
	}

	public StorageException(String message, Throwable cause) {
		super(message, cause);
	}

}
