package com.evdavo.ezcnet;

/**
 * Tally of matches and mismatches kept by EzcDefaultSyncFilter while testing a concern
 *
 */
public class MatchTally {

	/**
	 * Plain public holder with no checks; numbers start at 0 and flags at false.
	 */
	public int mismatches = 0;
	public int matches = 0;
	public Boolean strictMismatch = false;
	public Boolean filtered = false;
}
