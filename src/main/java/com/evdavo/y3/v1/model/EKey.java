package com.evdavo.y3.v1.model;

/**
 * A key attached to the account; isBackup holds "1" for a backup key. All fields start null.
 */
public class EKey {
	public String serial;
	public String name;
	public String isBackup;
}
