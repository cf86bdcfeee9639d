/*
 * Entries live as raw "key*%*value" strings in one list kept in case-insensitive order of
 * normalized keys, while the default value is kept apart in its own field. The constructor splits
 * the line form into that list and lifts off a trailing default entry, and joinRange writes the
 * list and the default back out in the same form. Several lookups and removals scan from the front
 * and stop once a larger key appears, so they depend on put, putMerged and replaceByValue
 * inserting at the sorted position. Multi-valued entries are split into separate KeyValueEntry
 * objects only when collected.
 */
package com.evdavo.storage.btree2;

import com.evdavo.ezcnet.KeyNormalizer;
import com.evdavo.storage.btree.KeyValueEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Sorted map stored in a single line string.
 *  Entries are delimited by *:* and the key is separated from its value by *%*.
 *  Each entry may contain multiple values delimited by *%*.
 *  A trailing entry keyed *+* holds the default value.
 */
public class SortedKeyValues {
	
	/**
	 * Used with Pattern.split, which drops trailing empty strings, so a joined line ending in *:*
	 * yields no empty final entry.
	 */
	private static final Pattern entryPattern = Pattern.compile("\\*\\:\\*");
	private static final Pattern valuePattern = Pattern.compile("\\*\\%\\*");
	
	/**
	 * Raw entry strings, not parsed pairs; keyOf and valueOf split each one on its first *%* every
	 * time it is read.
	 */
	private List entries;
	/**
	 * Null means no default; joinRange writes an extra *+* entry only when this is non-null, and
	 * valuesArray and count add one slot for it.
	 */
	private String defaultValue = null;
	
	/**
	 * Example: "a*%*1*:*b*%*2*:**+**%*z" splits into three strings; the last one's key reads *+*,
	 * so z becomes the default and only a and b remain as entries. A null or empty line gives an
	 * empty map with no default.
	 */
	public SortedKeyValues(String array) {
		if (array==null || "".equals(array))
			entries = new ArrayList();
		else {
			entries = new ArrayList(Arrays.asList(entryPattern.split(array)));
			if (size()>0 && "*+*".equals(lastKey())) {
				this.setDefaultValue(lastValue());
				this.removeLast();
			}
		}
	}
	
	public SortedKeyValues() {
		this("");
	}
	
	public int size() {
		return entries.size();
	}
	
	/**
	 * joinRange is inclusive at both ends, so with 5 entries firstHalf writes indexes 0 to 2 and
	 * secondHalf 3 to 4; the middle entry goes to the first half, and both strings carry the
	 * default entry.
	 */
	public String firstHalf() {
		return joinRange(0, this.size()/2);
	}
	
	public String secondHalf() {
		return joinRange(this.size()/2+1, this.size());
	}
	
	/**
	 * Returns the first stored key strictly greater than the normalized key, ignoring case, or
	 * null when there is none; the result is the stored key as keyOf normalizes it.
	 */
	public String nextKey(String key) {
		String skey = KeyNormalizer.normalize(key);
		for (int i=0;i<entries.size();i++) {
			String skey2 = keyOf((String)entries.get(i));
			if (skey2.compareToIgnoreCase(skey)>0)
				return skey2;
		}
		return null;
	}
	
	/**
	 * The scan stops at the first stored key greater than or equal to key and returns the key seen
	 * just before it. It returns null both when the first key already reaches key and when no
	 * stored key reaches it.
	 */
	public String previousKey(String key) {
		String skey = KeyNormalizer.normalize(key);
		String result = null;
		for (int i=0;i<entries.size();i++) {
			String skey2 = keyOf((String)entries.get(i));
			if (skey2.compareToIgnoreCase(skey)>=0)
				return result;
			result = skey2; 
		}
		return null;
	}
		
	/**
	 * Scans every entry without stopping early; equality ignores case after both sides are
	 * normalized.
	 */
	public boolean containsKey(String key) {
		key = KeyNormalizer.normalize(key);
		String curent = null;
		for (int i=0;i<entries.size();i++) {
			if (keyOf((String)entries.get(i)).compareToIgnoreCase(key)==0)
				return true;
		}
		return false;
	}

	public String lastKey() {
		if (this.size()==0)
			return null;
		return keyOf((String)entries.get(size()-1));
	}
	
	/**
	 * Returns the value of the first entry whose key is greater than or equal to key, else the
	 * default. Example: with c→X, m→Y and default Z, "f" and "m" both give Y and "q" gives Z.
	 */
	public String getValueOrDefault(String key) {
		key = KeyNormalizer.normalize(key);
		for (int i=0;i<entries.size();i++) {
			if (keyOf((String)entries.get(i)).compareToIgnoreCase(key)>=0)
				return valueOf((String)entries.get(i));
		}
		return getDefaultValue();
	}
	
	/**
	 * Performs exactly the same lookup as getValueOrDefault.
	 */
	public String getValueOrDefaultCopy(String key) {
		key = KeyNormalizer.normalize(key);
		for (int i=0;i<entries.size();i++) {
			if (keyOf((String)entries.get(i)).compareToIgnoreCase(key)>=0)
				return valueOf((String)entries.get(i));
		}
		return getDefaultValue();
	}
	
	public String lastValue() {
		if (this.size()==0)
			return null;
		return valueOf((String)entries.get(size()-1));
	}

	/**
	 * Walks up from the entry equal to key, adding it and every later entry, with a multi-valued
	 * entry expanded into one KeyValueEntry per value. Returns false when a larger key is met
	 * before key is found, true once collection holds maxentries items, and otherwise whether key
	 * was found. The size check counts items already in collection and runs only after a whole
	 * entry is expanded, so the result can exceed maxentries.
	 */
	public boolean collectAfter(String key, int maxentries, List collection) {
		String key2 = KeyNormalizer.normalize(key);
		String curent = null;
		boolean scanning=false;
		for (int i=0;i<entries.size();i++) {
			curent = keyOf((String)entries.get(i));
			if (scanning==true) {
				String value = valueOf((String)entries.get(i));
				if (hasValueSeparator(value))
					collection.addAll(this.expandEntries(curent, value));
				else
					collection.add(new KeyValueEntry(curent, value));
			} else {
				if (curent.equalsIgnoreCase(key2)) {
					String value = valueOf((String)entries.get(i));
					if (hasValueSeparator(value))
						collection.addAll(this.expandEntries(curent, value));
					else
						collection.add(new KeyValueEntry(curent, value));
					scanning=true;
				} else if (curent.compareToIgnoreCase(key2)>=0) {
					return false;
				}
			}
			if (collection.size()>=maxentries)
				return true;
		}
		return scanning;
	}

	/**
	 * Mirror of collectAfter walking down from the last entry: items are added in descending key
	 * order, and a smaller key met before key is found ends the scan with false.
	 */
	public boolean collectBefore(String key, int maxentries, List collection) {
		String key2 = KeyNormalizer.normalize(key);
		String curent = null;
		boolean scanning=false;
		for (int i=entries.size()-1;i>=0;i--) {
			curent = keyOf((String)entries.get(i));
			if (scanning==true) {
				String value = valueOf((String)entries.get(i));
				if (hasValueSeparator(value))
					collection.addAll(this.expandEntries(curent, value));
				else
					collection.add(new KeyValueEntry(curent, value));
			} else {
				if (curent.equalsIgnoreCase(key2)) {
					String value = valueOf((String)entries.get(i));
					if (hasValueSeparator(value))
						collection.addAll(this.expandEntries(curent, value));
					else
						collection.add(new KeyValueEntry(curent, value));
					scanning=true;
				} else if (curent.compareToIgnoreCase(key2)<=0) {
					return false;
				}
			}
			if (collection.size()>=maxentries)
				return true;
		}
		return scanning;
	}

	/**
	 * Pairs each *%*-separated piece with the same key: "a*%*b" under k gives (k,a) and (k,b).
	 */
	public List expandEntries(String key, String value) {
		List expandedEntries = new ArrayList();
		String exvals[] = valuePattern.split(value);
		for (String exval : exvals) {
			expandedEntries.add(new KeyValueEntry(key, exval));
		}
		return expandedEntries;
	}

	/**
	 * maxentries bounds the stored entries read, not the expanded items added, and the result is
	 * true whenever the map has any entry, even when maxentries is zero.
	 */
	public boolean collectFirst(int maxentries, List collection) {
		for (int i=0;i<maxentries && i<entries.size();i++) {
			String key = (String)entries.get(i);
			String curent = keyOf(key);
			String value = valueOf(key);
			if (hasValueSeparator(value))
				collection.addAll(this.expandEntries(curent, value));
			else
				collection.add(new KeyValueEntry(curent, value));
		}
		return !entries.isEmpty();
	}
	
	/**
	 * Same as collectFirst but reading from the last entry down, so items arrive in descending key
	 * order.
	 */
	public boolean collectLast(int maxentries, List collection) {
		int collected=0;
		for (int i=entries.size()-1;collected<maxentries && i>=0;i-- ,collected++) {
			String key = (String)entries.get(i);
			String curent = keyOf(key);
			String value = valueOf(key);
			if (hasValueSeparator(value))
				collection.addAll(this.expandEntries(curent, value));
			else
				collection.add(new KeyValueEntry(curent, value));
		}
		return !entries.isEmpty();
	}

	public void removeLast() {
		if (this.size()==0)
			return;
		entries.remove(size()-1);
	}

	public String firstKey() {
		if (this.size()==0)
			return null;
		return keyOf((String)entries.get(0));
	}

	public String firstValue() {
		if (this.size()==0)
			return null;
		return valueOf((String)entries.get(0));
	}

	public void removeFirst() {
		if (this.size()==0)
			return;
		entries.remove(0);
	}
	
	/**
	 * Matches the whole stored value ignoring case, so a single piece of a multi-valued entry does
	 * not match; the default value is not searched.
	 */
	public String keyForValue(String value) {
		for (int i=0;i<entries.size();i++) {
			if (value.equalsIgnoreCase(valueOf((String)entries.get(i))))
				return keyOf((String)entries.get(i));
		}
		return null;
	}

	/**
	 * Moves the entry whose value equals childKey under the key newKey. Re-inserting through put keeps
	 * the list sorted.
	 */
	public void renameKeyOfValue(String childKey, String newKey) {
		for (int i=0;i<entries.size();i++) {
			if (childKey.equalsIgnoreCase(valueOf((String)entries.get(i)))) {
				// removeKey drops the whole entry before put re-inserts childKey under the
				// normalized newKey at its sorted position.
				this.removeKey(keyOf((String)entries.get(i)));
				this.put(newKey, childKey);
				break;
			}
		}
	}

	/**
	 * Returns the value stored right after the matching one; when the match is the last entry the
	 * default follows it, and null comes back when nothing matches or the last entry matched with
	 * no default set.
	 */
	public String valueAfter(String value) {
		boolean bool = false;
		for (int i=0;i<entries.size();i++) {
			String curval = valueOf((String)entries.get(i));
			if (bool==true)	
				return curval;
			if (value.equalsIgnoreCase(curval)) {
				bool=true;
			}
		}
		if (bool==true && this.getDefaultValue()!=null)
			return this.getDefaultValue();
		return null;
	}
	
	/**
	 * Returns the value stored right before the matching one, or null when it is the first. The
	 * default is compared case-sensitively and counts as following the last entry, so matching it
	 * returns the last entry's value.
	 */
	public String valueBefore(String value) {
		String oldval=null;
		for (int i=0;i<entries.size();i++) {
			String curval = valueOf((String)entries.get(i));
			if (value.equalsIgnoreCase(curval)) {
				return oldval;
			}
			oldval = curval;
		}
		if (value.equals(getDefaultValue()))	
			return oldval; 
		return null;
	}

	/**
	 * Values in key order with the default, if any, as the last element; a multi-valued entry
	 * stays one joined string.
	 */
	public String[] valuesArray() {
		String[] valarray = new String[entries.size() + (defaultValue==null ? 0 : 1)];
		for (int i=0;i<entries.size();i++) {
			String kv = (String)entries.get(i);
			valarray[i] = valueOf(kv);
		}
		if (this.getDefaultValue()!=null) 	
			valarray[entries.size()] = this.getDefaultValue();
		return valarray;
	}
	
	public int count() {
		return entries.size() + (defaultValue==null ? 0 : 1);
	}

	/**
	 * A null value makes removeValue drop the whole entry for key.
	 */
	public boolean removeKey(String key) {
		return this.removeValue(key,null);
	}

	/**
	 * With a null or empty value the entry for key is removed whole. For a multi-valued entry,
	 * withoutValue drops pieces equal to value and the entry is rewritten: removing b from
	 * "a*%*b*%*c" leaves "a*%*c". A single value is compared ignoring case and removes the entry
	 * only on a match. The scan returns false as soon as it passes a larger key.
	 */
	public boolean removeValue(String key, String value) {
		key = KeyNormalizer.normalize(key);
		for (int i=0;i<entries.size();i++) {
			String currentKey = keyOf((String)entries.get(i));
			if (currentKey.equalsIgnoreCase(key)) {
				if (value==null || "".equals(value)) {
					entries.remove(i);
					return true;
				} else {
					String curval = valueOf((String)entries.get(i));
					if (hasValueSeparator(curval)) {
						String newval = withoutValue(curval, value);
						// An unchanged string means value was not among the pieces, so nothing is
						// written.
						if (newval.equals(curval))
							return false;
						else {
							// A dangling separator at the end is trimmed here.
							if (newval.endsWith("*%*"))
								newval = newval.substring(0, newval.length()-"*%*".length());
							entries.set(i, this.makeEntry(key, newval));
							return true;
						}
					} else {
						if (curval.equalsIgnoreCase(value)) {
							entries.remove(i);
							return true;
						}
					}
				}
			} else if (currentKey.compareToIgnoreCase(key)>=0)
				return false;
		}
		return false;
	}
	
	/**
	 * Removes the first entry whose whole value matches ignoring case. If only the default
	 * matches, the last entry's value becomes the new default and that entry is dropped; with no
	 * entries the default becomes null.
	 */
	public boolean removeByValue(String value) {
		for (int i=0;i<entries.size();i++) {
			if (valueOf((String)entries.get(i)).equalsIgnoreCase(value)) {
				entries.remove(i);
				return true;
			}
		}
		if (value.equalsIgnoreCase(this.getDefaultValue())) {
			this.setDefaultValue(this.lastValue());
			this.removeLast();
			return true;
		}
		return false;
	}
	
	/**
	 * The matched entry is removed and its key re-put with the new value, landing at the same
	 * sorted position; a matching default is replaced in place.
	 */
	public boolean replaceByValue(String oldvalue, String newvalue) {
		for (int i=0;i<entries.size();i++) {
			if (valueOf((String)entries.get(i)).equalsIgnoreCase(oldvalue)) {
				String newkey = keyOf((String)entries.get(i));
				entries.remove(i);
				this.put(newkey, newvalue);
				return true;
			}
		}
		if (oldvalue.equalsIgnoreCase(this.getDefaultValue())) {
			this.setDefaultValue(newvalue);
			return true;
		}
		return false;
	}

	public void put(String key, String value) {
		this.putMerged(key, value, false);
	}

	/*
	 * merge value in case key already exist
	 */
	public void putMerged(String key, String value, boolean merge) {
		key = KeyNormalizer.normalize(key);
		boolean exists = false;
		String oldvalue = "";
		int i=0;
		// Stops at the first key equal to or greater than key, so i is either the slot to
		// overwrite or the insertion point that keeps the list sorted; reaching the end appends.
		for (;i<entries.size();i++) {
			String currentKey = keyOf((String)entries.get(i));
			if (currentKey.equalsIgnoreCase(key)) {
				exists = true;
				oldvalue = valueOf((String)entries.get(i));
				break;
			} else if (currentKey.compareToIgnoreCase(key)>0)
				break;
		}
		if (exists==true) {
			String scanvalue = "";
			// Merging appends the new value after the old: "k*%*v1" plus v2 becomes "k*%*v1*%*v2";
			// without merge the old value is replaced.
			if (merge==true)
				scanvalue = makeEntryWithExtra(key, oldvalue, value);
			else
				scanvalue = makeEntry(key, value);
			entries.set(i, scanvalue);
		} else
			entries.add(i, makeEntry(key, value));
	}
	
	/**
	 * Copies each source entry through put, overwriting values on equal keys; the source's default
	 * value is not copied.
	 */
	public void putAll(SortedKeyValues source) {
		Iterator iter = source.entries.iterator();
		while (iter.hasNext()) {
			String kv = (String)iter.next();
			this.put(keyOf(kv), valueOf(kv));
		
		}
	}
	
	/**
	 * Returns the normalized text before the first *%*; an entry without a separator is both its
	 * own key and, through valueOf, its own value.
	 */
	private String keyOf(String key) {
		if (key==null || "".equals(key))
			return "";
		int j = key.indexOf("*%*");
		if (j>=0)
			return KeyNormalizer.normalize(key.substring(0,j));
		else
			return KeyNormalizer.normalize(key);
	}

	/**
	 * Returns everything after the first *%*, so a multi-valued entry yields its values still
	 * joined by *%*.
	 */
	private String valueOf(String key) {
		if (key==null || "".equals(key))
			return "";
		int j = key.indexOf("*%*");
		if (j>=0)
			return key.substring(j+"*%*".length());
		else
			return key;
	}
	
	/**
	 * Rebuilds curval without the pieces exactly equal to value, case-sensitively, rejoining the
	 * rest with *%*.
	 */
	private String withoutValue(String curval, String value) {
		StringBuffer kept = new StringBuffer();
		boolean first = true;
		for (String v : valuePattern.split(curval)) {
			if (v.equals(value))
				continue;
			if (!first)
				kept.append("*%*");
			kept.append(v);
			first = false;
		}
		return kept.toString();
	}

	private boolean hasValueSeparator(String value) {
		if (value==null || "".equals(value))
			return false;
		if (value.indexOf("*%*")>=0)
			return true;
		else
			return false;
	}

	private String makeEntry(String key, String value) {
		return makeEntryWithExtra(key, value, null);
	}

	/**
	 * extra is appended as another *%*-separated value only when non-empty.
	 */
	private String makeEntryWithExtra(String key, String value, String extra) {
		StringBuffer newentry = new StringBuffer();
		newentry.append(key).append("*%*").append(value);
		if (extra!=null && !"".equals(extra))
			newentry.append("*%*").append(extra);
		return newentry.toString();
	}

	/**
	 * Both bounds are inclusive and the upper one is clipped to the list size; every entry is
	 * followed by *:*, and the default entry is appended once at the end.
	 */
	public String joinRange(int firstindex, int lastindex) {
		StringBuffer buff = new StringBuffer();
		for (int i=firstindex;i<=lastindex && i<entries.size();i++) {
			buff.append((String)entries.get(i)).append("*:*");
		}
		if (defaultValue!=null)
			buff.append(makeEntry("*+*", getDefaultValue()));
		return buff.toString();
	}

	/**
	 * Passing size() as the inclusive last index is clipped by the loop, so every entry is
	 * written.
	 */
	public String joinAll() {
		return joinRange(0, this.size());
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	/**
	 * Returns the live list, so changes made through it alter this map and must keep its sorted
	 * order.
	 */
	public List getEntries() {
		return entries;
	}


}
