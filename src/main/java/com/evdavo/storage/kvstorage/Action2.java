/*
 * Unit of work for KVStorage.retryTimes: 0 succeeds, -300 retries, others stop.
 */
package com.evdavo.storage.kvstorage;

public interface Action2
{
	public int execute();
}
