/*
 * Backoff allowing 50 attempts, pausing from the second attempt onward.
 */
package com.evdavo.storage.kvstorage;

public class DefaultBackoff extends Backoff
{
	public DefaultBackoff()
	{
		super(50,false);
	}
}
