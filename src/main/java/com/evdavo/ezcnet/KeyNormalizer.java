package com.evdavo.ezcnet;

/**
 * Normalizes keys stored in a single-line sorted map (btree2 SortedKeyValues), whose entries are
 * delimited by "*:*" and whose keys and values are separated by "*%*".
 */
public class KeyNormalizer {

	/**
	 * Null gives "", and the two delimiters are removed so that a key cannot split its entry.
	 */
	public static String normalize(String key) {
		if (key == null)
			return "";
		return key.replace("*:*", "").replace("*%*", "");
	}
}
