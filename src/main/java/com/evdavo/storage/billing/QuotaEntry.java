package com.evdavo.storage.billing;

/**
 * One drive counted by {@link DriveQuota#listDrives(String, String)}: its path
 * and whether it is an eSafe drive, which gets counted against the
 * subscription's max-eSafe-drives bucket instead of the standard drive bucket.
 */
public class QuotaEntry
{
	public String path;
	/**
	 * Set from isEsafe() in listDrives; countFlagged matches against it.
	 */
	public boolean active;

	public QuotaEntry(String path, boolean active)
	{
		this.path = path;
		this.active = active;
	}
}
