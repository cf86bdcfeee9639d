package com.evdavo.ezcnet;

/**
 * Holds version and revision information
 *
 */
public class VersionInfo {

	/**
	 * Plain public holder with no checks; numbers start at 0 and flags at false.
	 */
	public int version = 0;
	public int revision = 0;
	public Boolean enabled = false;
	public Boolean locked = false;
}
