/*
 * Reads a user's mount index from a B-tree and hands out the mounted concerns one at a time. Each
 * entry value has the form templateKey::cid; next2 splits it, optionally keeps only
 * "#TEMPLATE#SMARTFILES" entries, and loads the concern by cid. refreshConcern and listReaders
 * open the listing and reset the position. listSubKeys separately returns the keys of the
 * mount-users index.
 */
package com.evdavo.storage.concern;

import com.evdavo.ezcnet.Concern;
import com.evdavo.ezcnet.Log;
import com.evdavo.ezcnet.XmlResponse;
import com.evdavo.storage.btree.BTreeFactory;
import com.evdavo.storage.kvstorage.Container;
import com.evdavo.storage.kvstorage.StoreOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class MountsCursor extends ConcernStore {
	
	   List entries = null;
	   int position = 0;
	   XmlResponse context = null;
	   /**
	    * Set by refreshConcern and not cleared by listReaders, so a later listReaders on the same
	    * cursor keeps filtering.
	    */
	   boolean skipNonTemplate = false;
	   private static Pattern DOUBLE_COLON_PATTERN = Pattern.compile("\\:\\:");

		public boolean hasNext() {
			if (entries == null) {
				return false;
			}
			else if (entries != null) {
				if (position < entries.size()) {
					return true;
				} 
				else {
					return false;
				}
			}
			return false;
		}

		/**
		 * May return null once all remaining entries are skipped or fail to load, even though
		 * hasNext was true.
		 */
		public Concern next2() {
			if (hasNext() && entries != null) {
				// Debloquer next concern de entries
				Concern result = null;
				while (result == null && position < entries.size()) {
					Map.Entry current = (Map.Entry) entries.get(position);
					position++;
					// For "#TEMPLATE#SMARTFILES::abc" the parts are the template key and cid
					// "abc"; a value with no "::", or with two of them, does not give two parts
					// and is logged and skipped.
					String part[] = DOUBLE_COLON_PATTERN.split((CharSequence) current.getValue());
					if (part != null && part.length == 2) {
						String templateKey = part[0];
						String cid = part[1];
						if (skipNonTemplate && !"#TEMPLATE#SMARTFILES".equals(templateKey)) {
							continue;
						}
						// A cid that loads to null keeps the loop going to the next entry.
						result = loadConcernWith(context, cid, true, true);
					}
					else {
						Log.logMessageLevel(context, "MountsKVRequest::next(), Invalid payload was skipped '" + (String) current.getValue() + "'", 0);
					}
				}
				return result;
			}
			return null;
		}

		/**
		 * Returns only the key of each entry, or null if opening or reading the index throws.
		 */
		public List listSubKeys(XmlResponse xmlResponse, String cid) {
			String storageKey = mountsUsersKey(cid);
			try {
				StoreOptions opts = StoreOptions.createFor(xmlResponse);
				List allUsers = BTreeFactory.open(opts, Container.SYSTEM, storageKey).listAll(opts);
				List result = new ArrayList();
				for (Object obj : allUsers) {
					result.add((String) ((Map.Entry) obj).getKey());
				}
				return result;
			}
			catch(Exception e) {
				Log.logException(e);
				return null;
			}
		}

		public boolean refreshConcern(XmlResponse requestResponse, String  userId, String shareId) {
			String storageKey = mountsIndexKey(userId);
			try {
				StoreOptions opts = StoreOptions.createFor(requestResponse);
				// The listing starts from shareId; entries, position and context are replaced only
				// after it succeeds, so on an exception the previous listing stays in place.
				List currentKeyValues = BTreeFactory.open(opts, Container.SYSTEM, storageKey).listKeys(opts, shareId, 1);
				entries = currentKeyValues;
				position = 0;
				context = requestResponse;
				// Turns on the smart-files filter for the next2 calls that follow.
				skipNonTemplate=true;
				if (currentKeyValues != null && currentKeyValues.size() > 0) {
					return true;
				}
				else {
					return false;
				}
			}
			catch (Exception exc) {
				Log.logException(exc);
				return false;
			}
		}
		public boolean listReaders(XmlResponse requestResponse, String  userId, String shareId) {
			// Same as refreshConcern, except that it leaves the filter flag as it was.
			String storageKey = mountsIndexKey(userId);
			try {
				StoreOptions opts = StoreOptions.createFor(requestResponse);
				List currentKeyValues = BTreeFactory.open(opts, Container.SYSTEM, storageKey).listKeys(opts, shareId, 1);
				entries = currentKeyValues;
				position = 0;
				context = requestResponse;
				if (currentKeyValues != null && currentKeyValues.size() > 0) {
					return true;
				}
				else {
					return false;
				}
			}
			catch (Exception exc) {
				Log.logException(exc);
				return false;
			}
		}

}
