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
		String prev;
		do {
			prev = key;
			key = key.replace("*:*", "").replace("*%*", "");
		} while (!key.equals(prev));
		return key;
	}
}
