/*
 * Walks folder indexes one Concern at a time from either of two sources. One is a B-tree key/value
 * listing read on open (indexEntries, consumed from position). The other is an in-memory priority
 * queue of fully loaded concerns, ordered by a FieldComparator. Each open method replaces the
 * source and returns whether there is anything to read; hasNext and nextItem then drain it, and
 * the queue takes precedence when both are set. Lookup methods resolve one entry by name, by name
 * bucket or by a separator-delimited path through the per-folder "N" name indexes.
 */
package com.evdavo.storage.concern;

import com.evdavo.ezcnet.Concern;
import com.evdavo.ezcnet.Constants;
import com.evdavo.ezcnet.EzcUtils;
import com.evdavo.ezcnet.Log;
import com.evdavo.ezcnet.XmlResponse;
import com.evdavo.storage.btree.BTreeFactory;
import com.evdavo.storage.kvstorage.Container;
import com.evdavo.storage.kvstorage.KVStorage;
import com.evdavo.storage.kvstorage.StorageLocator;
import com.evdavo.storage.kvstorage.StoreOptions;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

// Reader/store des folders a la Ezc : gestion de cursor (iterator) et simplification des boolean de gestion (getInstance) 
public class IndexCursor extends ConcernStore {

	/**
	 * Queue source, filled by the sorted-from-queue path with loaded concerns and polled
	 * smallest-first by the comparator; while non-null it is the source that gets read.
	 */
	PriorityQueue	pendingQueue	= null;
	/**
	 * Listing source: Map.Entry items from a B-tree whose values are raw IndexEntry strings, read
	 * in order starting at position.
	 */
	List			indexEntries	= null;
	String    		keyPrefix		= "";
	int	      		maxCount		= -1;
	Concern			current			= null;
	XmlResponse		context			= null;
	/**
	 * Set from the scanMode argument of a range open and passed to loadConcernWith for each entry
	 * read.
	 */
	boolean			ascending		= true;
	int 			position		= 0;
	/**
	 * When set, nextItem keeps only smart-folder template entries, using the two checks there.
	 */
	boolean 		skipTemplates	= false;


	public IndexCursor() {
	} 

	/** Same as hasNext. */
	public boolean getInstance() {
		return hasNext();
	}

	/**
	 * The queue is checked first, so a listing left in indexEntries is ignored while a queue is
	 * set; an empty queue or a listing read to its end gives false.
	 */
	public boolean hasNext() {
		if (pendingQueue == null && indexEntries == null) {
			return false;
		}
		else if (pendingQueue != null) {
			if (pendingQueue.size() > 0) {
				return true;
			}
			else {
				return false;
			}
		}
		else if (indexEntries != null) {
			if (position < indexEntries.size()) {
				return true;
			}
			else {
				return false;
			}

		}
		return false;
	}

	public Concern next() {
		return nextItem(false);
	}

	// retournerait objet concern "tronqué", avec juste name,summary 
	public Concern nextItem(boolean allowSummary) {
		// Can still return null after hasNext was true: if every remaining listing entry is
		// skipped or fails to load, the loop runs past the end.
		if (hasNext()) {

			if (pendingQueue != null) {
				return (Concern) pendingQueue.poll();
			}
			else if (indexEntries != null) {
				// Debloquer next concern de indexEntries
				Concern result = null;
				// Loops until one entry yields a concern, advancing position first so that a
				// failing entry is never retried.
				while (result == null && position < indexEntries.size()) {
					Map.Entry current = (Map.Entry) indexEntries.get(position);
					position++;
					IndexEntry indexEntry = new IndexEntry((String) current.getValue());

					// Entries stored with a template key are filtered without loading: only
					// "#TEMPLATE#SMARTFOLDERS" passes, and any other key moves on to the next
					// entry.
					if (skipTemplates && indexEntry.getTemplateKey() != null) {
						if ("#TEMPLATE#SMARTFOLDERS".equals(indexEntry.getTemplateKey())) {
							;// Pass
						}
						else {
							continue;
						}
					}

					// A missing cid is only logged; loading is still attempted and normally leads
					// to the null-result log below.
					if (indexEntry.getCid() == null || "".equals(indexEntry.getCid())) {
						Log.logMessageTo(context, "ERROR-BTree index contains a null cid", 0, null);	
					}
					
					// Version "2" entries carry a parsed summary element, so with allowSummary a
					// light concern is built from it without a store read; if that yields null,
					// the full concern is loaded instead.
					if (allowSummary && "2".equals(indexEntry.getVersion()) && indexEntry.getXmlElement() != null) {
						result = Concern.fromSummary(context, indexEntry.getXmlElement(), indexEntry.getTemplateKey());
						if (result == null) {
							result = loadConcernWith(context, indexEntry.getCid(), ascending, true);
						}
					}
					else {
						result = loadConcernWith(context, indexEntry.getCid(), ascending, true);
					}

					
					if (result == null) {
						Log.logMessageTo(context, "ERROR-Next returned concern is null, cid in index was " + indexEntry.getCid(), 0, null);	
					}
					
					// Entries with no stored template key are judged after loading, by the
					// concern's own template, and are dropped with result reset unless that
					// template is the smart-folder one.
					if (skipTemplates && indexEntry.getTemplateKey() == null) {
						if (result != null && "#TEMPLATE#SMARTFOLDERS".equals(result.template)) {
							;//Pass
						}
						else {
							result = null;//Force reset
							continue;
						}
					}
				}
				return result;
			}

		}
		return null;
	}

	public boolean refreshConcern(XmlResponse requestResponse, String templateKey, String userId) {
		// Opens the "N" index of the folder passed as templateKey; with types null the userId
		// argument is not used on that path.
		return openIndexFiltered(requestResponse, templateKey, userId, null);
	}
	
	public boolean openIndexSkipTemplates(XmlResponse context, String cid) {
		// Sets the filter before opening, so the nextItem calls that follow apply the smart-folder
		// checks.
		skipTemplates = true;
		return openIndexFiltered(context, cid, null, null);
	}

	public boolean openIndexLimited(XmlResponse requestResponse, String cid, String prefix, int limit) {
		return openIndexLimitedFlag(requestResponse, cid, prefix, limit, false);
	}
	
	public boolean openIndexLimitedFlag(XmlResponse requestResponse, String parentCid, String prefix, int limit, boolean reverse) {
		// Lists the "N" name index of the parent from the prefix onward, up to limit entries,
		// starting at the next name (the previous one in reverse) when no name equals the prefix;
		// reverse lists it in descending name order.
		return loadIndexRangeFull(requestResponse, "IDX", parentCid, "N", true, prefix, limit, true, reverse);
	}

	public boolean openIndexFiltered(XmlResponse requestResponse, String parentCid, String sortBy, String types) {
		return loadSortedIndex(requestResponse, "IDX", parentCid, "N", sortBy, types);
	}
	
	public boolean listReaders(XmlResponse context, String prefix, String shareTicket){
		// Reads the MOUNTS split list under defaultRealm and prefix, and sorts the loaded concerns
		// by the field named by shareTicket.
		return loadSortedFromQueue(context, "MOUNTS", defaultRealm, prefix, shareTicket, null, false);
	}

	private PriorityQueue queryEntries(XmlResponse xmlResponse, String collection, String keyPrefix, String indexId, String lookupIndex, String types) {
		return queryEntriesSorted(xmlResponse, collection, keyPrefix, indexId, lookupIndex, types, true);
	}

	/**
	 * Loads every concern listed under the key and keeps those whose template passes
	 * EzcUtils.containsItem against types. It queues them ordered by the lookupIndex field; 100 is
	 * only the queue's initial capacity.
	 */
	private PriorityQueue queryEntriesSorted(XmlResponse xmlResponse, String collection, String keyPrefix, String indexId, String lookupIndex, String types, boolean sortChronologically) {
		// Build comparator object build according to "by"
		FieldComparator fieldComparator = new FieldComparator(lookupIndex);

		PriorityQueue pendingQueue = new PriorityQueue(100,fieldComparator);

		// Get raw data (a list of concern ids)
		String[] cids = StorageLocator.getStorage().readSplit(Container.SYSTEM, collection, keyPrefix, indexId);
		if (cids != null) {
			// Put index in memory in a tree structure
			for (String cid : cids) {
				// sortChronologically is forwarded as loadConcernWith's third argument; cids that
				// fail to load are dropped without a log.
				Concern c = loadConcernWith(xmlResponse, cid, sortChronologically, true);
				if (c != null && EzcUtils.containsItem(types, c.template, Boolean.TRUE)) {
					pendingQueue.add(c);
				}
			}
		}
		return pendingQueue;
	}

	private boolean loadSortedIndex(XmlResponse xmlResponse, String collection, String keyPrefix, String indexId, String lookupIndex, String types) {
		return loadSortedIndexFlag(xmlResponse, collection, keyPrefix, indexId, lookupIndex, types, true);
	}

	private boolean loadSortedIndexFlag(XmlResponse xmlResponse, String collection, String keyPrefix, String indexId, String lookupIndex, String types, boolean sortChronologically) {
		// Only a non-null types list takes the queue path, and only there is lookupIndex used for
		// sorting; otherwise the raw listing is read in B-tree key order.
		if (types != null) {
			return loadSortedFromQueue(xmlResponse, collection, keyPrefix, indexId, lookupIndex, types, sortChronologically);
		}
		// Integer.MAX_VALUE with no start key reads the whole index.
		return loadIndexRangeBounded(xmlResponse, collection, keyPrefix, indexId, sortChronologically, null, Integer.MAX_VALUE, false);
	}

	private boolean loadIndexRangeBounded(XmlResponse context, String collection, String itemName, String indexId, boolean scanMode, String startKey, int limit, boolean siblingExplore) {
		return loadIndexRangeFull(context, collection, itemName, indexId, scanMode, startKey, limit, siblingExplore, false);
	}

	/**
	 * Replaces the cursor state: the listing becomes the source, the queue is cleared and reading
	 * restarts at position 0. Returns true only when at least one entry was listed.
	 */
	private boolean loadIndexRangeFull(XmlResponse context, String collection, String itemName, String indexId, boolean scanMode, String startKey, int limit, boolean siblingExplore, boolean reverse) {
		String storageKey = KVStorage.buildKey(collection, itemName, indexId);
		StoreOptions opts = StoreOptions.createFor(context);
		List currentKeyValues = BTreeFactory.open(opts, Container.SYSTEM, storageKey).listKeysFull(opts, startKey, limit, siblingExplore, reverse);
		indexEntries = currentKeyValues;
		pendingQueue = null;
		position = 0;
		this.context = context;
		// The ascending field is set from scanMode and later passed to loadConcernWith; the
		// reverse argument only sets the B-tree listing direction.
		this.ascending = scanMode; 

		if (currentKeyValues.size() > 0) {
			return true;
		}
		else {
			return false;
		}
	}

	private boolean loadSortedFromQueue(XmlResponse context, String collection, String keyPrefix, String indexId, String cid, String types, boolean sortChronologically) {
		// Leaves indexEntries as it was; hasNext still reads the queue because it checks the queue
		// first.
		pendingQueue = queryEntriesSorted(context, collection, keyPrefix, indexId, cid, types, sortChronologically);
		return hasNext();
	}


	public boolean existsEntry(XmlResponse context, String listId, String folderCid, String entryCid) {
		Concern result = findEntryByKey(context, folderCid, entryCid, listId);
		if (result == null)
			return false; 
		return true;
	}

	public boolean openByTimestamp(XmlResponse context, String userId, String startKey) {
		// Reads the user's "TS" index from startKey onward with no practical limit and with
		// sibling exploring on.
		return loadIndexRangeBounded(context, "IDX", userId, "TS", true, startKey, Integer.MAX_VALUE, true);
	}

	public Concern findEntry(XmlResponse context, String folderCid, String entryCid) {
		return findEntryByKey(context, folderCid, entryCid, null);
	}

	public Concern findEntryByKey(XmlResponse context, String folderCid, String entryCid, String listId) {
		return findEntryByName(context, folderCid, entryCid, listId, true);
	}

	public Concern loadConcernByName(XmlResponse context, String folderCid, String entryCid, String listId, boolean resolveArticle) {
		return findEntryByName(context, folderCid, entryCid, listId, resolveArticle);
	}

	public Concern findEntryByName(XmlResponse context, String folderCid, String entryCid, String listId, boolean resolveArticle) {
		// A list id selects the name-bucket search; without one, the entry name is looked up
		// directly in the folder's "N" index.
		if (listId != null) {
			return findInNameBucket(context, folderCid, entryCid, listId);
		}
		else {
			return addMountEntry(context, folderCid, entryCid, resolveArticle);
		}
	}

	private Concern addMountEntry(XmlResponse context, String folderCid, String entryCid, boolean resolveArticle) {
		// The virtual trash is per concern: "VIRTUAL_TRASH" becomes "VIRTUAL_TRASH:" plus the
		// context's concern id before the index key is built.
		if ("VIRTUAL_TRASH".equals(folderCid)) {
			folderCid += ":" + context.getConcernId(); 
		} 

		StoreOptions opts = StoreOptions.createFor(context);
		String storageKey = KVStorage.buildKey("IDX", folderCid, "N");
		Map.Entry indexEntry = BTreeFactory.open(opts, Container.SYSTEM, storageKey).getEntry(opts, entryCid);

		if (indexEntry == null) {
			return null;
		}
		// The index value is a raw IndexEntry string; only its cid is used, and the concern is
		// loaded in full.
		String summaryCid = new IndexEntry((String) indexEntry.getValue()).getCid();
		return loadConcernWith(context, summaryCid, true, resolveArticle);
	}

	private Concern findInNameBucket(XmlResponse context, String folderCid, String entryCid, String listId) {
		if (folderCid == null || entryCid == null) {
			return null;
		}

		// Queries the "NAMEBK#" bucket for the list, sorted by "systemts" and filtered with listId
		// as the types list.
		PriorityQueue pq = queryEntries(context, listId == null ? "INODENAME" : "NAMEBK#" + listId, folderCid, entryCid, "systemts", listId);
		Iterator iter = pq.iterator();
		while (iter.hasNext()) {
			Concern current = (Concern) iter.next();

			// A match needs extrabk2 equal to the entry name, and the folder must be either the
			// concern's parent or, when parentCid is empty, its own node id.
			if (entryCid.equals(current.getFieldNormalized("extrabk2")) && (folderCid.equals(current.parentCid) || "".equals(current.parentCid) && folderCid.equals(current.getNodeId()) )) {
				return current;
			}

			// Each candidate that does not match is removed from the bucket under its own id, so
			// the scan also prunes bucket entries that point elsewhere.
			StorageLocator.getStorage().removeItemOnce(Container.SYSTEM, listId == null ? "INODENAME" : "NAMEBK#" + listId, folderCid, entryCid, current.getId());
		}
		return null;
	}

	public Concern findByPath(XmlResponse requestResponse, String ownerCid, String path) {
		return findByPathSeparator(requestResponse, ownerCid, path, "/");
	}

	/**
	 * Resolves a path one segment at a time from ownerCid. For "docs/a" it looks up "docs" in the
	 * owner's "N" index and takes that entry's cid, then looks up "a" in that folder's index. The
	 * first missing name returns null.
	 */
	public Concern findByPathSeparator(XmlResponse context, String ownerCid, String path, String separator) {

		StoreOptions opts = StoreOptions.createFor(context);

		String currentcid = ownerCid;
		String[] chunks = null;
		if (path == null) {
			path = "";
		}

		// An empty or null path skips the walk and resolves to the owner itself.
		if (!"".equals(path)) {
			if ("/".equals(separator)) {
				chunks = Constants.SLASH.split(path);
			}
			else {
				// Any separator other than "/" goes to String.split and is therefore read as a
				// regular expression.
				chunks = path.split(separator);				
			}

			for (String folderPath : chunks) {
				// A segment that is a UUID is taken as a concern id and jumps there directly,
				// without a name lookup.
				if (EzcUtils.isUuid(folderPath)) {
					currentcid=folderPath;
				}
				else {
					String storageKey = KVStorage.buildKey("IDX", currentcid, "N");
					Map.Entry entry = null;
					// Any exception from opening or reading the index is treated as a missing
					// name.
					try {	
						entry = BTreeFactory.open(opts, Container.SYSTEM, storageKey).getEntry(opts, folderPath);
					} catch(Exception e) {
					}

					if (entry == null) {
						return null;
					}

					IndexEntry indexEntry = new IndexEntry((String) entry.getValue());
					currentcid = indexEntry.getCid();
				}
			}
		}
		return loadConcernWith(context, currentcid, false, true);
	}
}
