/*
 * Holds an EKey array named keys, which starts null rather than empty.
 */
package com.evdavo.y3.v1.model;

public class GetAttachedKeysListResult {
	public EKey[] keys;
}
