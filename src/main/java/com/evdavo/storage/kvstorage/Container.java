/*
 * Names the store area that each KVStorage read, write or delete targets.
 */
package com.evdavo.storage.kvstorage;

public enum Container
{

	METADATA, SYSTEM, SESSION, FILECHUNKS
}
