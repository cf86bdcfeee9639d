/*
 * Kind of change that KVStorage.applyChange turns into record adds and deletes.
 */
package com.evdavo.storage.kvstorage;

public enum ChangeType
{
	ADD, UPDATE, DELETE
}
