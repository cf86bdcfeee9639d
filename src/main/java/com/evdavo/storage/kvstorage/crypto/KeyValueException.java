/*
 * Checked exception for key-value errors, a StorageException subtype keeping a message and an
 * optional cause.
 */
package com.evdavo.storage.kvstorage.crypto;

public class KeyValueException extends StorageException {
	
	public KeyValueException( String message) {
		super( message);
	}

	public KeyValueException(String message, Throwable cause) {
		super(message, cause);
	}

}
