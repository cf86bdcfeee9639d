/*
 * Backoff allowing 10 attempts, pausing only from the fourth attempt onward.
 */
package com.evdavo.storage.kvstorage;

public class FastBackoff extends Backoff
{
	public FastBackoff()
	{
		super(10, true);
	}
}
