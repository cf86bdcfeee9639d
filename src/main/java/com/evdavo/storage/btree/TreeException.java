/*
 * Checked exception for tree open and configuration failures, with optional message and cause.
 */
package com.evdavo.storage.btree;

public class TreeException extends Exception {

	public TreeException() {
		super();
	}

	public TreeException(String message, Throwable cause) {
		super(message, cause);
	}

	public TreeException(String message) {
		super(message);
	}

}
