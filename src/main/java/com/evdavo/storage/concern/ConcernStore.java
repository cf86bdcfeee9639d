package com.evdavo.storage.concern;

import com.evdavo.ezcnet.ConcernProcessor;
import com.evdavo.ezcnet.Log;
import com.evdavo.ezcnet.CommandProcessor;
import com.evdavo.ezcnet.XmlResponse;
import com.evdavo.ezcnet.RoleVisibility;
import com.evdavo.ezcnet.UserCredentials;
import com.evdavo.ezcnet.EzcUtils;
import com.evdavo.ezcnet.TemplateDateKeeper;
import com.evdavo.ezcnet.Concern;
import com.evdavo.ezcnet.ConfigCode;
import com.evdavo.storage.btree.BTreeFactory;
import com.evdavo.storage.btree.BTreeStore;
import com.evdavo.storage.btree.TreeException;
import com.evdavo.storage.kvstorage.StoreOptions;
import com.evdavo.storage.kvstorage.ChangeType;
import com.evdavo.storage.kvstorage.StorageLocator;
import com.evdavo.storage.kvstorage.FastBackoff;
import com.evdavo.storage.kvstorage.StoredObject;
import com.evdavo.storage.kvstorage.AbstractVersionedStore;
import com.evdavo.storage.kvstorage.KVStorage;
import com.evdavo.storage.kvstorage.Container;
import com.evdavo.storage.queue.QueueBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom2.Element;
import org.jdom2.filter.Filters;
import org.jdom2.output.XMLOutputter;
import org.jdom2.xpath.XPathFactory;

/**
 *  Store and retrieve class for any Concern.
 *  
 *  This storage is managed by a versioning system :
 *  a change is only committed if the stored concern is not obsolete.
 */
public class ConcernStore extends AbstractVersionedStore {

	/**
	 * The singleton serves loads and deletes only and has no session or concern set. updateIndexes
	 * and updateMounts therefore run only on the per-call instances made by storeConcern.
	 */
	private static ConcernStore instance = null;
	
	/**
	 * The session is used by updateSystemTs to queue timestamp updates.
	 */
	private XmlResponse 	session = null;
	private String 		cid = null;
	private Concern 		concern = null;
	private Concern 		oldConcern = null;
	
	XMLOutputter xmlOutputter = new XMLOutputter();

	/**
	 * Instance accessor
	 * @return singleton instance of ConcernStore object
	 */
	private static ConcernStore getInstance() {
		if (instance == null)
			instance = new ConcernStore();
		return instance;
	}

	/**
	 * Constructor used for the singleton
	 */
	public ConcernStore() {
		super();
	}
	
	/**
	 * Constructor for per thread ConcernStore instances
	 * @param response
	 * @param concern
	 * @param oldConcern
	 */
	public ConcernStore(XmlResponse response, Concern concern, Concern oldConcern) {
		super();
		this.session = response;
		this.concern = concern;
		this.oldConcern = oldConcern;
		// A null concern leaves cid empty.
		cid = (concern == null ? "" : concern.getId());
	}

	/**
	 * constructor of objects of the abstract class
	 * @param key
	 * @param value
	 * @return object which was constructed
	 */
	@Override
	public StoredObject newObject(String key, String value) {
		return Concern.fromString(key, value);
	}

	/**
	 * toString method of objects of the abstract class
	 * @param obj
	 * @return string obtained from the object
	 */
	@Override
	public String serialize(StoredObject obj) {
		// Only Concern objects can be serialized; any other StoredObject fails the cast.
		return ((Concern) obj).toXml();
	}
	
	/**
	 * Getter method which uses the normal getter method with some addition parameters
	 * The load method check the node access of the Concern.
	 * @param conc
	 * @param cid
	 * @return loaded concern or null if concern doesn't match requested cid or Concern node access is different from caller
	 */
	public static Concern loadConcern(XmlResponse conc, String cid) {
		// Default load: the node check is on and template refresh is on.
		return loadConcernWith(conc, cid, true, true);//Refresh templates by default
	}

	/**
	 * Same as loadConcern.
	 * @param conc
	 * @param cid
	 * @return loaded concern or null if concern doesn't match requested cid or Concern node access is different from caller
	 */
	public static Concern findConcern(XmlResponse conc, String cid) {
		return loadConcern(conc, cid);
	}

	public static Concern openIndex(XmlResponse conc, String cid) {
		return loadConcern(conc, cid);
	}

	public static Concern loadConcernPlain(XmlResponse conc, String cid) {
		return loadConcern(conc, cid);
	}
	
	/**
	 * Getter method which uses the normal getter method with some addition parameters
	 * The load method DOES check the node access of the Concern, without template refresh.
	 * @param conc
	 * @param cid
	 * @return loaded concern or null if concern doesn't match requested cid or Concern node access is different from caller
	 */
	public static Concern loadConcernChecked(XmlResponse conc, String cid) {
		return loadConcernWith(conc, cid, true, false);
	}
	
	/**
	 * Getter method which uses the normal getter method with some addition parameters
	 * The load method DOESN'T check the node access of the Concern.
	 * @param conc
	 * @param cid
	 * @return loaded concern or null if concern doesn't match requested cid
	 */
	public static Concern loadConcernUnchecked(XmlResponse conc, String cid) {
		return loadConcernWith(conc, cid, false, false);			
	}
	
	/*
	 * @param refresh : if set to true, check last template TS for the folder. If greater than instance TS, 
	 * 	the concern is refreshed from its template.
	 * @return loaded concern or null if concern doesn't match requested cid or concern node access is different from caller
	 */
	public static Concern loadConcernWith(XmlResponse conc, String cid, boolean checkNodeId, boolean refresh) {
		return loadConcernFull(conc, cid, checkNodeId, refresh, true);
	}

	/*
	 * @param refresh : if set to true, check last template TS for the folder. If greater than instance TS, 
	 * 	the concern is refreshed from its template.
	 * @param useTemplate : if true, templates are first looked up in TemplateDateKeeper
	 * @return loaded concern or null if concern doesn't match requested cid or concern node access is different from caller
	 */
	public static Concern loadConcernFull(XmlResponse conc, String cid, boolean checkNodeId, boolean refresh, boolean useTemplate) {
		boolean loadAsTemplate = (cid != null && cid.startsWith("#TEMPLATE#"));
		// Any cid starting with "VIRTUAL_TRASH", including the per-node "VIRTUAL_TRASH:<node>"
		// forms, is never loaded as a concern.
		if (cid != null && (cid.indexOf("VIRTUAL_TRASH")==0)) {
			return null;
		}
				
		Concern dbc = null;
		// Template cids are looked up in TemplateDateKeeper first. The store is read only when
		// that gives nothing.
		if (loadAsTemplate && useTemplate) {
			dbc = TemplateDateKeeper.lookupTemplate(cid);
		}
		if (dbc == null) 
			dbc = (Concern)getInstance().loadVersionedObject(conc, cid, loadAsTemplate);
		if (dbc == null) {
			int level = 1;
			Log.logMessageLevel(conc, "loadConcern: loadVersionedObject with "+cid+" returned null", level);
			return null;
		}
		// Rejects a stored concern whose id differs from the one requested.
		if (!cid.equals(dbc.getId())) {
			int level = 0;
			Log.logMessageLevel(conc, "loadConcern: requested cid "+cid+" does not match with loaded cid "+dbc.getId(), level);
			return null;
		}
		String nodeId = "";
		// Templates get no node check, so nodeId stays empty for them. A failure reading the
		// attribute yields "_UNDEF_", which fails the node check below unless the session id
		// equals it.
		if ((dbc != null) && (!dbc.isTemplate())) {
			try {
				nodeId = dbc.document.getRootElement().getAttributeValue("nodeid", "_UNDEF_");
			} catch (Exception ex) {
				nodeId = "_UNDEF_";				
			}
		}
		if (checkNodeId) {
			if (!dbc.isTemplate()) {
				if (!nodeId.equals(conc.getConcernId())) {
					int level = 0;
					Log.logMessageLevel(conc, "loadConcern: nodeId stored inside concern ("+nodeId+") doesn't match the nodeId of the session ("+conc.getConcernId()+") for cid "+cid, level);
					return null;
				}
			}
		}
		if (refresh && (dbc != null) && (!dbc.isTemplate()) && TemplateDateKeeper.isTemplateRefreshEnabled()) {
			String lastTemplateTs = TemplateDateKeeper.lookupTimestamp(dbc.template);
			// This is a plain string comparison, so it orders correctly only when both timestamps
			// share the same fixed-width digit format. A missing template timestamp means no
			// refresh.
			if (lastTemplateTs != null && lastTemplateTs.compareTo(dbc.systemTs) > 0) {
				// Something has changed, refresh is needed
				String backupRoles = conc.getWorkspace().getRoles();
				// The refresh runs through the caller's own workspace object. Admin is added
				// there, and the saved role string is put back right after, whatever the refresh
				// returns.
				conc.getWorkspace().addRole("admin");
				
				int result = refreshConcern(conc, nodeId, dbc.getId());
				
				conc.getWorkspace().setRoles(backupRoles);
				// On success the concern is reloaded so the caller gets the refreshed version, and
				// the reload may still return null. Any non-zero refresh result turns the whole
				// load into null.
				if (result == 0) {
					dbc = (Concern)getInstance().loadVersionedObject(conc, cid, loadAsTemplate);
					if ((dbc != null) && (!cid.equals(dbc.getId()))) {
						int level = 0;
						Log.logMessageLevel(conc, "loadConcern: requested cid "+cid+" does not match with loaded cid "+dbc.getId()+" anymore after refresh", level);
						return null;
					}
				} else {
					int level = 0;
					Log.logMessageLevel(conc, "loadConcern: error occured while refreshing concern with cid "+dbc.getId()+", result="+result, level);
					dbc = null;
				}
			}
		}
		return dbc;
	}
	
	/**
	 * Delete Versioned Concern
	 * @param conc
	 * @param cid
	 * @return result of the deletion, or -110 if the concern couldn't be loaded
	 */
	public static int deleteConcern(XmlResponse conc, String cid) {

		boolean isTemplate	= (cid != null && cid.startsWith("#TEMPLATE#"));
		
		Concern obc = null;
		// Templates are never loaded here. A template cid therefore always ends with -110 and
		// nothing is deleted.
		if (!isTemplate) 
			obc = ConcernStore.loadConcern(conc, cid);

		if (obc != null) {
			int result = getInstance().deleteVersionedObject(conc, cid, isTemplate);
			if ((result == 0) && (obc != null)) {
				boolean updateIndexes = true;
				boolean isFolders = false;
				if (obc.isSmartTemplate())
					isFolders = true;
				StoreOptions options = StoreOptions.createFor(conc, isFolders, updateIndexes);
				String parentCid = obc.parentCid;
				// This uses the same key rule as updateIndexes: a trashed item is indexed under
				// "VIRTUAL_TRASH:" plus its node id. The folder index entry is removed only for
				// smart-template concerns with a non-empty parent.
				if ("".equals(parentCid)) {
					parentCid = obc.getNodeId();
				} else if ("VIRTUAL_TRASH".equals(parentCid)) {
					parentCid = "VIRTUAL_TRASH:"+obc.getNodeId();
				}
				String mapId = KVStorage.buildKey("IDX", parentCid, "N");
				String extraBk2 = obc.getFieldNormalized("extrabk2");
				if (obc.isSmartTemplate()) {				
					 if ((parentCid != null) && (!"".equals(parentCid))) {
						    try {
								BTreeStore bTree = BTreeFactory.open(options, Container.SYSTEM, mapId);
								bTree.remove(options, extraBk2);
							} catch (Exception e) {
								Log.logMessageLevel(conc, "Failed updating folder index", 0);
								Log.logException(e);
							} 
					 }
				}

				// Update mounts
				getInstance().removeMounts(conc, options, obc);
			}
			return result;
		} else {
			return -110; //Couldn't load concern for deletion
		}
	}
	
	/**
	 * Remove the folder index entry of a concern
	 * @param conc
	 * @param obc
	 * @return 0 if ok or -999 on error
	 */
	public static int indexConcern(XmlResponse conc, Concern obc) {
		int result = 0; 

		try {
			boolean updateIndexes = true;
			boolean isFolders = true;
			StoreOptions options = StoreOptions.createFor(conc, isFolders, updateIndexes);				

			String parentCid = obc.parentCid;
			if ("".equals(parentCid)) {
				parentCid = obc.getNodeId();
			} else if ("VIRTUAL_TRASH".equals(parentCid)) {
				parentCid = "VIRTUAL_TRASH:"+obc.getNodeId();
			}
			String mapId = KVStorage.buildKey("IDX", parentCid, "N");
			String extraBk2 = obc.getFieldNormalized("extrabk2");
			if (obc.isSmartTemplate()) {				
				if ((parentCid != null) && (!"".equals(parentCid))) {
					BTreeStore bTree = BTreeFactory.open(options, Container.SYSTEM, mapId);
					bTree.remove(options, extraBk2);
				}
			}
		} catch (Exception ex) {
			Log.logException(ex);
			result = -999;
		}
		
		return result;
	}
	
	/**
	 * Refresh concern operation (#BLINDREFRESH action)
	 * @param conc session whose workspace is reused, may be null
	 * @param nodeId node of the concern
	 * @param cid concern to refresh
	 * @return 0 if ok or error code
	 */
	private static int refreshConcern(XmlResponse conc, String nodeId, String cid) {
		XmlResponse internalResp = null;
		int result = -999;
		// Builds a concern element for cid with istemplate "0" and a CHANGE action named
		// #BLINDREFRESH. It is run as a "concernrefresh" command.
		Element newconcern = new Element("concern");
		newconcern.setAttribute("id", cid);
		newconcern.setAttribute("istemplate", "0");
		Element action = new Element("action");
		action.setAttribute("type", "CHANGE");
		action.setAttribute("name", "#BLINDREFRESH");
		newconcern.addContent(action);
		// The internal response shares the caller's workspace object; its roles are put back
		// before return. With no caller, a fresh admin workspace is used.
		internalResp = new XmlResponse(nodeId);

		//Reuse the caller's workspace with admin role
		String backupRoles = null;
		if (conc != null) {
			backupRoles = conc.getWorkspace().getRoles();
			internalResp.setWorkspace(conc.getWorkspace());
			internalResp.getWorkspace().addRole("admin");
			if (internalResp.getSafeManager() != null) {
				internalResp.getSafeManager().unlockWithSafeSecret(); 
			}
		} else {
			internalResp.setWorkspace(UserCredentials.createAdmin());
		}
		
		CommandProcessor processor = new CommandProcessor();
		result = processor.initProcessor(internalResp,"concernrefresh");
		if (result == 0) {
			result = processor.runCommand(newconcern);
		}
		if (conc != null) {
			conc.getWorkspace().setRoles(backupRoles);
		}
		return result;
	}

	/**
	 * Custom operations on concern; nothing to do here
	 * @return 0
	 */
	@Override
	public int execute() {
		return 0;
	}
	
	/**
	 * Basic storeConcern operation. 
	 * @param conc
	 * @param newConcern
	 * @param oldConcern
	 * @return 0 if stored, -300 if concern is obsolete, -200 if indexes couldn't be updated, -999 on error
	 */
	public static int storeConcern(XmlResponse conc, Concern newConcern, Concern oldConcern) {
		if (newConcern == null) {
			return -999;
		}
		int result = -999;
		
		try {
			ConcernStore storeConcern = new ConcernStore(conc, newConcern, oldConcern);
			
			boolean updateIndexes = true;
			boolean isFolders = false;
			if (newConcern.isSmartTemplate())
				isFolders = true;
			StoreOptions options = StoreOptions.createFor(conc, isFolders, updateIndexes);
			
			boolean istemplate = newConcern.isTemplate();
			
			// The template timestamp is touched before the template is stored, even if the store
			// then fails. Loaders compare it with each instance's timestamp to decide whether to
			// refresh.
			if (istemplate) {
				//Update Data change timestamp
				storeConcern.storeTemplateTs(newConcern.getId());

				//Direct store of template in standard method
				int resultStore = storeConcern.putVersionedObject(options, conc, newConcern.getId(), newConcern, istemplate);
				if (resultStore != 0) {
					Log.logMessage(conc, "Failed storing concern template "+newConcern.getId());
				}
				return resultStore;
			} else {
				//Carry over from the previous version
				if (oldConcern != null && !oldConcern.isTemplate()) {
					newConcern.inheritAll(conc);
				}

				// False from the versioned store is reported as -300 (obsolete concern), and
				// indexes are left untouched.
				boolean storeResult = storeConcern.storeVersionedObject(options, conc, newConcern.getId(), newConcern, istemplate);
				if (storeResult) {
					boolean updateResult = true;
					updateResult = storeConcern.updateIndexes(conc, options);
					if (updateResult) {
						result = 0;
					} else {
						Log.logMessage(conc, "Failed updating indexes for cid "+newConcern.getId());
						result = -200;
					}
				} else {
					Log.logMessageLevel(conc, "Obsolete concern for cid "+newConcern.getId(), 2);
					result = -300; //obsolete concern
				}
			}
		} catch (Throwable tex) {
			conc.logError(tex);
			result = -999;
		}

		return result;
	}
	
	private boolean updateIndexes(XmlResponse conc, StoreOptions options) {
		String parentCid = concern.getField("parentcid");
		// An empty parentcid means the item sits at the drive root and is indexed under the node
		// id. Trash is split per node: parent "VIRTUAL_TRASH" on node "n1" is indexed as
		// "VIRTUAL_TRASH:n1".
		if ("".equals(parentCid)) {
			parentCid = concern.getNodeId();
		} else if ("VIRTUAL_TRASH".equals(parentCid)) {
			parentCid = "VIRTUAL_TRASH:"+concern.getNodeId();
		}
		String oldParentCid = null;
		// With no old concern, or a dirty one, oldParentCid stays null. The item is then indexed
		// as newly created rather than moved or updated.
		if (oldConcern != null && !oldConcern.dirty) {
			oldParentCid = oldConcern.getField("parentcid");
			if ("".equals(oldParentCid)) {
				oldParentCid = oldConcern.getNodeId();
			} else if ("VIRTUAL_TRASH".equals(oldParentCid)) {
				oldParentCid = "VIRTUAL_TRASH:"+oldConcern.getNodeId();
			}
		}
		String mapId = KVStorage.buildKey("IDX", parentCid, "N");
		String extraBk2 = concern.getFieldNormalized("extrabk2");
		if (!concern.isSmartTemplate()) {
			// Non-smart items are indexed in the per-template NAMEBK# family, moving from the old
			// parent and name to the new ones.
			if (!updateRecord("NAMEBK#" + concern.template, oldParentCid, parentCid, (oldConcern == null ? null : oldConcern.getFieldNormalized("extrabk2")), extraBk2)) {
				Log.logMessage(conc, "Failed updating EXTRABK2 for cid "+ concern.getId() + ", parent "+ parentCid + ", name "+ concern.extraBk2);
				return false;
			}
		} else {
			// Insert indexes for concern
			if (oldParentCid == null) {
			    try {
					BTreeStore bTree = BTreeFactory.open(options, Container.SYSTEM, mapId);
					bTree.insert(options, extraBk2, new IndexEntry(concern).toString());
				} catch (Exception e) {
					Log.logMessageLevel(conc, "Failed updating folder index", 0);
					return false;
				}
			} else if (!oldParentCid.equals(parentCid)) {
				//Moved concern : add new index entry, then remove old one
				try {
					// For a moved item, the entry is inserted under the new parent before it is
					// removed from the old one, so it is never absent from both. A failure after
					// the insert returns false with the new entry already in place.
					BTreeStore bTree = BTreeFactory.open(options, Container.SYSTEM, mapId);
					bTree.insert(options, extraBk2, new IndexEntry(concern).toString());
					String oldExtraBk2 = oldConcern.getFieldNormalized("extrabk2");
					String oldMapId = KVStorage.buildKey("IDX", oldParentCid, "N");
					bTree = BTreeFactory.open(options, Container.SYSTEM, oldMapId);
					bTree.remove(options, oldExtraBk2);
					String cname = concern.subject;
					if (cname != null && !"".equals(cname) && cname.length() > 3) {
						// Only the first three characters of the subject go to the log, so
						// "Quarterly" becomes "Qua...". Subjects of three characters or fewer are
						// logged as they are.
						cname = cname.substring(0, 3)+"...";
					}
					Log.logMessageLevel(conc, "[MOVED] Item with cid " + concern.getId() + " (name="+cname+") moved from "+oldParentCid + " to " + parentCid, 0);
				} catch (Exception e) {
					Log.logMessageLevel(conc, "Failed updating folder index", 0);
					return false;
				}
			} else {
				//Same parent : update index with new values
				String oldExtraBk2 = oldConcern.getFieldNormalized("extrabk2");
				try {
					BTreeStore bTree = BTreeFactory.open(options, Container.SYSTEM, mapId);
					bTree.moveKey(options, oldExtraBk2, extraBk2, new IndexEntry(concern).toString());
				} catch (Exception e) {
					Log.logMessageLevel(conc, "Failed updating folder index", 0);
					return false;
				}
			}
		}
		if (!updateMounts(conc, options)) {
			Log.logMessage(conc, "Failed updating MOUNTS for cid "+ concern.getId() + ", parent "+ parentCid + ", name "+ concern.extraBk2);
			return false;
		}
		
		// One timestamp is shared by the new parent, the item itself and, after a move, the old
		// parent. All of them report the same change time.
		String lastModified = EzcUtils.currentTimestampWithMillis(true);
		// Keep track of last modification time for the containing folder
		updateSystemTs(conc.getConcernId(), parentCid, lastModified);
		// Update concern timestamp
		updateSystemTs(conc.getConcernId(), concern.getId(), lastModified);
		if (oldParentCid != null) {
			if (!parentCid.equals(oldParentCid)) {
				updateSystemTs(conc.getConcernId(),oldParentCid, lastModified);
			}
		}
		
	return true;
	}

	/* Queue an update of the last timestamp of a folder or concern for a drive
	 */
	private void updateSystemTs(String driveId, String parentCid, String ts) {
		// The queued key is the drive id and the cid joined by ";", for example "d1;f42".
		String key = driveId + ";" + parentCid;
		QueueBase.enqueueTimestamp(session, "updatesystemts", key);
	}

	/* Update drive timestamp, used for drive synchronisation
	 * If an error occurs, the exception is logged and false is returned
	 */
	public static boolean touchDriveModified(String driveId, String requestId) {
		String tsId = KVStorage.buildKey("IDX", driveId, "TS");				
		String itsId = KVStorage.buildKey("IDX", driveId, "ITS");				
		try {
			StoreOptions options = StoreOptions.create(true);			
			BTreeStore tsITree = BTreeFactory.open(options, Container.SYSTEM, itsId);
			Map.Entry firstEntry = tsITree.getEntry(options, requestId);
			BTreeStore tsTree = BTreeFactory.open(StoreOptions.createDefault(), Container.SYSTEM, tsId);
			String ts = EzcUtils.currentTimestampWithMillis(true);
			// ITS maps a request id to its latest timestamp, and TS maps a timestamp to a request
			// id. With no earlier entry, a new TS entry is inserted; otherwise the earlier
			// timestamp is replaced. ITS then records the new timestamp.
			if (firstEntry == null) {
				tsTree.insertOrReplace(options, ts, requestId, true);
			} else {
				String oldTs = (String) firstEntry.getValue();
				//Entry is reset
				tsTree.moveEntry(options, oldTs, ts, requestId, requestId);
			}
			tsITree.insert(options, requestId, ts);
			
			return true; 
		} catch (Exception e) {
			Log.logWithWriter(driveId, "Failed updating drive modification index", 0, null);				
			Log.logException(e);
			return false;
		} 
	}
	
	/* Return last modified time for service synchronisation
	 */
	public static String getLastModified(String driverId) {
		// Returned as is when the TS index is empty or cannot be read. Otherwise the key of its
		// first entry is returned.
		String ts = "19810101000000000"; //Default timestamp
		try {
			StoreOptions options  = StoreOptions.createDefault();
			String tsId = KVStorage.buildKey("IDX", driverId, "TS");				
			BTreeStore tsTree = BTreeFactory.open(options, Container.SYSTEM, tsId);
			Map.Entry firstEntry = tsTree.firstEntry(options);
			if (firstEntry != null) {
				ts = (String) firstEntry.getKey();
			}
		} catch (Exception e) {
			Log.logException(e);
		} 
		return ts;
	}

	/* Store template timestamp update */
	private void storeTemplateTs(String templateId) {
		StorageLocator.getStorage().touchTimestamp(Container.SYSTEM, "CLOCK", templateId, "TEMPLATETS");
	}

	/* Update the mount index MOUNTS#<driveId>
	 *  key = mount ; value = template::cid
	 *  remove : true for removing entry
	 */
	private static boolean updateMountIndex(XmlResponse conc, StoreOptions options, String cid, String template, String mount, boolean remove) {
		try {
			// The key is the mount id and the value is "template::cid", for example
			// "#TEMPLATE#SMARTFOLDERS::c7". Removal targets that exact mount and value pair. Any
			// Throwable is logged and gives false.
			String refKey = template + "::" + cid,
				mountsIndexKey = mountsIndexKey(conc.getConcernId());
			BTreeStore tree = BTreeFactory.open(options, Container.SYSTEM, mountsIndexKey);
			if (!remove) {
				tree.insertOrReplace(options, mount, refKey, true);
			} else {
				tree.removeValue(options, mount, refKey);
			}
			return true;
		} catch (Throwable tex) {
			Log.logException(tex);
			return false;
		} 
	}
	
	public static String mountsIndexKey(String nodeId) {
		return KVStorage.buildKey("MOUNTS", nodeId,"D");
	}

	/* Update the rights table RIGHTS#<nodeId>
	 * Key = [R,W]_mount ; value = template::cid
	 */
	private static boolean updateRightsIndex(XmlResponse conc, StoreOptions options, String mount, String right, String template, String cid, boolean remove) {
		try {
			// The key is "R_" or "W_" plus the mount, for example "R_m1", and the value is
			// "template::cid". Removal targets that exact pair.
			String refKey = right + "_" + mount,
				refValue = template + "::" + cid,
				rightsIndexKey = rightsIndexKey(conc.getConcernId());
			BTreeStore tree = BTreeFactory.open(options, Container.SYSTEM, rightsIndexKey);
			if (!remove) {
				tree.insertOrReplace(options, refKey, refValue, true);
			} else {
				tree.removeValue(options, refKey, refValue);
			}
			return true;
		} catch (Throwable tex) {
			Log.logException(tex);
			return false;
		} 		
	}
	
	public static String rightsIndexKey(String nodeId) {
		return KVStorage.buildKey("RIGHTS", nodeId,"D");
	}

	/**
	 * Reset cached reader and writer counts from RIGHTS table
	 */
	private static void refreshCounts(XmlResponse conc) {
		String driveId = conc.getConcernId();
		try {
			int curReaders = getReadersOnDrive(driveId);
			int curWriters = getWritersOnDrive(driveId);
			// If listReaders returns null, size() throws here and the exception is only logged, so
			// the stored counts stay as they were. Each code is written only when it differs from
			// the stored value.
			int readerNb = listReaders(conc, driveId, "R").size();
			int writerNb = listReaders(conc, driveId, "W").size();
			if (curReaders != readerNb)
				ConfigCode.saveCode(driveId, "readersondrive", ""+readerNb);
			if (curWriters != writerNb)
				ConfigCode.saveCode(driveId, "writersondrive", ""+writerNb);
		} catch (Exception ex) {
			Log.logException(ex);
		}		
	}
	
	/**
	 * Return variable stored for this drive from getConfigCodes
	 * @param driveId id of drive to check
	 * @return number of reader or 0 if drive has an unknown readers size
	 */
	public static int getReadersOnDrive(String driveId) {
		return getIntAttribute(driveId, "readersondrive");
	}
	
	/**
	 * Return variable stored for this drive from getConfigCodes
	 * @param driveId id of drive to check
	 * @return number of writers or 0 if drive has an unknown writers size
	 */
	public static int getWritersOnDrive(String driveId) {
		return getIntAttribute(driveId, "writersondrive");
	}

	/**
	 * Return variable stored for this drive from getConfigCodes
	 * @param driveId id of drive to check
	 * @return 0 if attribute has an unknown value
	 */
	public static int getIntAttribute(String driveId, String attrName) {
		String sCounter = ConfigCode.getCodeValue(driveId, attrName);
		int result = 0;
		if (sCounter != null && !"".equals(sCounter)) {
			try {
				// Missing, empty and non-numeric values all give 0, so 0 cannot tell "none" from
				// "unknown".
				result = Integer.parseInt(sCounter);
			} catch (Exception cex) {
				result = 0;
			}
		}
		return result;
	}
		
	public static boolean hasReader(XmlResponse conc, String uid, String driveId) {
		String cid = "R_" + uid, 
				rightsIndexKey = rightsIndexKey(driveId);
		try {
			StoreOptions options = StoreOptions.createFor(conc);
			BTreeStore tree = BTreeFactory.open(options, Container.SYSTEM, rightsIndexKey);
			Map.Entry readEntry = tree.getEntry(options, cid);
			if (readEntry != null) {
				return true;
			}
			return false;
		} catch (Exception ex) {
			Log.logException(ex);
			return false;
		}		
	}

	public static boolean hasWriter(XmlResponse conc, String uid, String driveId) {
		String cid = "W_" + uid, 
				rightsIndexKey = rightsIndexKey(driveId);
		try {
			StoreOptions options = StoreOptions.createFor(conc);
			BTreeStore tree = BTreeFactory.open(options, Container.SYSTEM, rightsIndexKey);
			Map.Entry readEntry = tree.getEntry(options, cid);
			if (readEntry != null) {
				return true;
			}
			return false;
		} catch (Exception ex) {
			Log.logException(ex);
			return false;
		}		
	}
	
	/**
	 * Return informative list of the first 1000 readers or writers of a drive
	 * @param conc
	 * @param driveId
	 * @param right "R" or "W"
	 * @return List of reader or writer ids, or null if list can't be looked up
	 */
	private static List listReaders(XmlResponse conc, String driveId, String right) {
		String	rightsIndexKey = rightsIndexKey(driveId);
		try {
			StoreOptions options = StoreOptions.createFor(conc);
			BTreeStore tree = BTreeFactory.open(options, Container.SYSTEM, rightsIndexKey);
			// At most 1000 keys are read, so counts built from this list never exceed 1000.
			List<Map.Entry<String,String>> entries = tree.listKeysFiltered(options, right, 1000, true);
			List<String> readers = new ArrayList<String>();
			if (entries != null) {
				for (Map.Entry<String,String> entry : entries) {
					String cid = entry.getKey();
					// Keys look like "R_m1" or "W_m1", so dropping the first two characters leaves
					// the id after the prefix. The loop stops at the first key without the prefix,
					// and later entries are not examined.
					if (cid.indexOf(right) == 0) {
						readers.add(cid.substring(2));
					} else {
						//Out of reader list
						break;
					}
				}
			}			
			return readers;
		} catch (Exception ex) {
			Log.logException(ex);
			return null;
		}		
	}


	/**
	 * Add or remove entry in user mount
	 * @param conc
	 * @param cid mount id
	 * @param concernId
	 * @param remove
	 * @return true if ok
	 */
	private static boolean addMountEntry(XmlResponse conc, String cid, String concernId, boolean remove) {
		// Anonymous users get no mount trace, which is still reported as success.
		if ("anonymous".equalsIgnoreCase(concernId)) 
			//No mount trace for anonymous users
			return true;
		try {			
			StoreOptions options = StoreOptions.createFor(conc);
			String mountsusersKey = mountsUsersKey(cid);
			BTreeStore tree = BTreeFactory.open(options, Container.SYSTEM, mountsusersKey);
			if (!remove) {
				// The drive id is stored as both key and value in the table for this mount.
				tree.insert(options, concernId, concernId);
			} else {
				tree.remove(options, concernId);
			}
			return true;
		} catch (Throwable tex) {
			Log.logException(tex);
			return false;
		} 		
	}
	
	
	/**
	 * Generate a mounts USERS table pK <driveId>
	 */
	public static String mountsUsersKey(String driveId) {
		String mountsusersKey = KVStorage.buildKey("MOUNTS",driveId,"U");
		return mountsusersKey;
	}

	/**
	 * Update mount, user mount and rights indexes for added and removed mounts.
	 * @param conc
	 * @param options
	 * @return true if ok or false if anything has prevented updateMounts to run successfully
	 */
	private boolean updateMounts(XmlResponse conc, StoreOptions options) {		
		//Update mount index
		HashMap<String, String> mountIds =  concern.collectTokens(conc, "mount");
		HashMap<String, String> oldMountIds =  (oldConcern == null ? new HashMap<String, String>() : oldConcern.collectTokens(conc, "mount"));
		ArrayList<String> refreshMounts = new ArrayList<String>();
		ArrayList<String> removedMounts = new ArrayList<String>();
		// Mounts are compared as key sets. Ids found only in the new concern are added to the
		// index, and ids found only in the old one are removed. Any index failure returns false at
		// once, leaving changes already made in place and skipping the count refresh.
		for (String mountId : mountIds.keySet()) {
			//Adds new mounts in mount index (old != new)
			if (!oldMountIds.containsKey(mountId)) {				
				if (!updateMountIndex(conc, options, concern.getId(), concern.template, mountId, false))
					return false; //Error occured
				refreshMounts.add(mountId);
			}
		}
		for (String oldMountId : oldMountIds.keySet()) {
			//Delete obsolete mounts in mount index (old != new)
			if (!mountIds.containsKey(oldMountId)) {				
				if (!updateMountIndex(conc, options, concern.getId(), concern.template, oldMountId, true))
					return false; //Error occured
				removedMounts.add(oldMountId);
			}
		}
		
		for (String mountId : refreshMounts) {
			// For a smart-folders concern, every other concern of this drive on the newly added
			// mount is refreshed. The concern being stored is skipped.
			if (concern.isSmartFolders()) {
				MountsCursor driveMountsCursor = new MountsCursor();
				driveMountsCursor.listReaders(conc, conc.getConcernId(), mountId);
				while (driveMountsCursor.hasNext()) {
					Concern othersCrn = driveMountsCursor.next2();
					if (othersCrn.getNodeId().equals(conc.getConcernId()))
						if (!othersCrn.getId().equals(concern.getId()))
							//Skip the concern being stored
							refreshConcern(conc, conc.getConcernId(), othersCrn.getId()); 
				}
			}
			
			if (!addMountEntry(conc, mountId, conc.getConcernId(), false))
				return false;
						
			// Rights are written under "R_" or "W_" plus the mount id. A failed rights update is
			// only logged inside updateRightsIndex and does not stop this loop.
			boolean isMemberOfMount = Concern.isReader(conc, concern, mountId);
			boolean isWriterOfMount = Concern.isWriter(conc, concern, mountId);
			// Update RIGHT index accordingly
			if (isMemberOfMount) 
				updateRightsIndex(conc, options, mountId, "R", concern.template, concern.getId(), false);
			if (isWriterOfMount) 
				updateRightsIndex(conc, options, mountId, "W", concern.template, concern.getId(), false);
		}

		// For a mount dropped by this change, the user mount entry is removed only when the cursor
		// finds no concern left on that mount. This check runs after this concern's entry was
		// taken out of the mount index above. Rights entries are removed using the old concern,
		// since the new one no longer carries the mount.
		for (String mountId : removedMounts) {
			MountsCursor driveMountsCursor = new MountsCursor();
			driveMountsCursor.listReaders(conc, conc.getConcernId(), mountId);
			if (!driveMountsCursor.hasNext()) {
				//No entry left for this mount : remove user mount
				if (!addMountEntry(conc, mountId, conc.getConcernId(), true)) 
					return false;				
			}
			
			boolean isMemberOfMount = Concern.isReader(conc, oldConcern, mountId);
			boolean isWriterOfMount = Concern.isWriter(conc, oldConcern, mountId);
			// Update RIGHT index accordingly
			if (isMemberOfMount) 
				updateRightsIndex(conc, options, mountId, "R", oldConcern.template, oldConcern.getId(), true);
			if (isWriterOfMount) 
				updateRightsIndex(conc, options, mountId, "W", oldConcern.template, oldConcern.getId(), true);
		}
		refreshCounts(conc);
		return true;
	}
	
	private boolean removeMounts(XmlResponse conc, StoreOptions options, Concern obc) {		
		HashMap<String, String> mountIds =  obc.collectTokens(conc, "mount");
		for (String mountId : mountIds.keySet()) {
			if (!updateMountIndex(conc, options, obc.getId(), obc.template, mountId, true)) 
				return false;
			
			MountsCursor driveMountsCursor = new MountsCursor();
			driveMountsCursor.listReaders(conc, conc.getConcernId(), mountId);
			if (!driveMountsCursor.hasNext()) {
				//No entry left for this mount : remove user mount
				if (!addMountEntry(conc, mountId, conc.getConcernId(), true))
					return false;
			}
		}
		return true;
	}
	
	/**
	 * Individual secondary index update
	 * @param columnFamily
	 * @param oldid
	 * @param newid
	 * @param oldcid
	 * @param newcid
	 * @return true if ok
	 */
	private boolean updateRecord(String columnFamily, String oldid, String newid, String oldcid, String newcid)  {
		// Only 0 from applyChange counts as success.
		int result = StorageLocator.getStorage().applyChange(Container.SYSTEM, columnFamily, oldid, newid, oldcid, newcid, concern.getId(), ChangeType.UPDATE);
		if (result ==0)
			return true;
		return false;
	}

	/**
	 * Create smartfolder XML node
	 * @param conc
	 * @param gname
	 * @param archiveParentId
	 * @return result of processCommands
	 */
	public static int createSmartFolder(XmlResponse conc, String gname, String archiveParentId) {
		
		// Builds a CREATE command for a #TEMPLATE#SMARTFOLDERS concern titled gname, with its
		// reference cid set to archiveParentId.
		Element newconcern = new Element("concern");
		newconcern.setAttribute("template", "#TEMPLATE#SMARTFOLDERS");
		Element tab = new Element("tab");
		tab.setAttribute("id", "info");
		Element refs = new Element("refs");
		refs.setAttribute("id", "main");
		Element ref = new Element("ref");
		ref.setAttribute("id", "title");
		ref.setText(gname);
		Element ref2 = new Element("ref");
		ref2.setAttribute("id", "reference");
		EzcUtils.addChildElement(ref2, "cid", archiveParentId);

		newconcern.addContent(tab);
		tab.addContent(refs);
		refs.addContent(ref);
		refs.addContent(ref2);
		
		Element action = new Element("action");
		action.setAttribute("type", "CREATE");
		action.setAttribute("name", "CREATE");
		newconcern.addContent(action);

        return ConcernProcessor.processCommands(conc.getConcernId(), newconcern, conc);
	}

	/**
	 * Same as createSmartFolder but also accepts result -100
	 * @param conc
	 * @param gname
	 * @param archiveParentId
	 * @return true if result is 0 or -100
	 */
	public static boolean createSmartFolderOk(XmlResponse conc, String gname, String archiveParentId) {
		int result = createSmartFolder(conc, gname, archiveParentId);
        // -100 from processCommands is also taken as success.
        if (result == 0 || result == -100) {
        	return true;
        }
        return false;
	}

	/**
	 * Create smartfiles XML node (all files to upload in only one concern) - storage version
	 * @param conc
	 * @param updaterId
	 * @param fileName
	 * @param archiveParentId
	 * @param uaInfo file element to attach to the concern
	 * @param isvfs
	 * @param checkOnly
	 * @return null if an error occured ; a concern element if ok
	 */
	public static Element getSmartFileConcern(XmlResponse conc, String updaterId, String fileName, String archiveParentId, Element uaInfo, boolean isvfs, boolean checkOnly) {
		return getSmartFileConcernFull(conc, updaterId, fileName, archiveParentId, uaInfo, null, null, isvfs, checkOnly);
	}

	
	/*
	 * Advanced use : works like getSmartFileConcern but can add workflow stream, and launch an automatic action
	 * @param conc
	 * @param updaterId
	 * @param fileName
	 * @param archiveParentId
	 * @param uaInfo file element to attach to the concern
	 * @param action name of the create action, "CREATE" if empty
	 * @param stream workflow recipient, none if empty
	 * @return null if an error occured ; a concern element if ok
	 */
	public static Element getSmartFileConcernFull(XmlResponse conc, String updaterId, String fileName, String archiveParentId, Element uaInfo, String action, String stream, boolean isvfs, boolean checkOnly) {
		IndexCursor cursor = new IndexCursor();
		Concern oldConcern = null;
		// Lookup order: with checkOnly the concern is found by updaterId as its cid; for vfs it is
		// found by key in the folder; otherwise by name in the folder. No match creates a new
		// smartfile, while a match only adds files to it.
		if (checkOnly) {
			oldConcern = IndexCursor.loadConcern(conc, updaterId);
		} else if (isvfs) 
			oldConcern = cursor.findEntryByKey(conc, archiveParentId, fileName, null);
		else
			oldConcern = cursor.findEntry(conc, archiveParentId, fileName);
		
		if (oldConcern == null) {
			Element newconcern = new Element("concern");
			newconcern.setAttribute("immediatefeedback", "1");
			newconcern.setAttribute("template", "#TEMPLATE#SMARTFILES");
			Element tabinfo = new Element("tab");
			tabinfo.setAttribute("id", "info");
			Element refsinfo = new Element("refs");
			refsinfo.setAttribute("id", "main");
			Element minfo = new Element("ref");
			minfo.setAttribute("id", "title");
			minfo.setText(fileName);
			Element rinfo = new Element("ref");
			rinfo.setAttribute("id", "reference");
			EzcUtils.addChildElement(rinfo, "cid", archiveParentId);

			Element tabdata = new Element("tab");
			tabdata.setAttribute("id", "data");
			Element refsdata = new Element("refs");
			refsdata.setAttribute("id", "main");
			Element ufiles = new Element("ref");
			ufiles.setAttribute("id", "files");
			// uaInfo must have no parent, because JDOM throws when adding an element that is
			// already attached elsewhere.
			ufiles.addContent(uaInfo);

			newconcern.addContent(tabinfo);
			tabinfo.addContent(refsinfo);
			refsinfo.addContent(minfo);
			refsinfo.addContent(rinfo);
			newconcern.addContent(tabdata);
			tabdata.addContent(refsdata);
			refsdata.addContent(ufiles);

			if (stream != null && !"".equals(stream)) {
				Element tabstream = new Element("tab");
				tabstream.setAttribute("id", "workflow");
				Element refsstream = new Element("refs");
				refsstream.setAttribute("id", "access");
				Element refstream = new Element("ref");
				refstream.setAttribute("id", "to");
				refstream.setText(stream);
				refsstream.addContent(refstream);
				tabstream.addContent(refsstream);
				newconcern.addContent(tabstream);
			}
			
			String ract = action;
			// A null or empty action falls back to "CREATE". The action type stays CREATE either
			// way.
			if (ract == null || "".equals(ract))
				ract = "CREATE";
			Element recaction = new Element("action");
			recaction.setAttribute("type", "CREATE");
			recaction.setAttribute("name", ract);
			newconcern.addContent(recaction);

	        int result = ConcernProcessor.processCommands(conc.getConcernId(), newconcern, conc);
			if (result == 0) {
				Element xml = conc.beginResponse();
				Element smartElement = xml.getChild("concern");
				// The concern element is detached from the response so the caller can attach it
				// elsewhere. JDOM refuses to add an element that still has a parent.
				smartElement.detach();
				return smartElement;
			}
			return null;
		} else {
			//Existing concern : add files to it
			Element newconcern = new Element("concern");
			newconcern.setAttribute("immediatefeedback", "1");
			newconcern.setAttribute("template", "#TEMPLATE#SMARTFILES");
			newconcern.setAttribute("id", oldConcern.getId());
			Element tabdata = new Element("tab");
			tabdata.setAttribute("id", "data");
			Element refsdata = new Element("refs");
			refsdata.setAttribute("id", "main");
			Element ufiles = new Element("ref");
			ufiles.setAttribute("id", "files");
			ufiles.addContent(uaInfo);
			newconcern.addContent(tabdata);
			tabdata.addContent(refsdata);
			refsdata.addContent(ufiles);
			Element ract = new Element("action");
			ract.setAttribute("type", "CHANGE");
			ract.setAttribute("name", "UPDATECONTENT");
			newconcern.addContent(ract);
			
			int result = ConcernProcessor.processCommands(conc.getConcernId(), newconcern, conc);
			if (result == 0) {
				Element xml = conc.beginResponse();
				Element smartElement = xml.getChild("concern");
				smartElement.detach();
				return smartElement;
			}
			return null;			
		}
	}

	/**
	 * Check if UPDATECONTENT on an existing smartfile, or CREATE from the smartfiles template in the folder,
	 * is enabled according to user workspace
	 * @param conc
	 * @param cid folder cid - empty for the session default
	 * @param name file name looked up in the folder
	 * @return true if the action is enabled according to user roles
	 */
	public boolean isActionEnabled(XmlResponse conc, String cid, String name) {
		String actionName = "UPDATECONTENT";
		String templateName = "#TEMPLATE#SMARTFILES";
		String uActionName = "CREATE";
		String rightWanted = "none";
		//First check on the existing concern
		IndexCursor storageCursor = new IndexCursor();
		Concern dbc = storageCursor.findEntry(conc, ("".equals(cid) ? conc.getConcernIdOrDefault() : cid), name);
		boolean specific_found = false;
		// A concern found under this name decides alone. If its UPDATECONTENT action is missing or
		// not granted, the result is false with no template fallback.
		if (dbc != null) {
			dbc.inheritAll(conc);
			specific_found = true;
			if (!"".equals(actionName)) {
				Element canchild = dbc.document.getRootElement().getChild("header",dbc.getNamespace()).getChild("actions",dbc.getNamespace());
				rightWanted = "none";
				if (canchild != null) {
					Iterator ait2 = canchild.getChildren("action",dbc.getNamespace()).iterator();
					while (ait2.hasNext()) {
						Element anElement =  (Element)ait2.next();
						String anName = anElement.getAttributeValue("name"); 
						if (actionName.equals(anName)) {
							String aright = anElement.getAttributeValue("enabled"); 
							rightWanted = (aright == null ? "none" : aright); 
							RoleVisibility rv = new RoleVisibility(conc, dbc);
							boolean result = rv.matches(rightWanted);
							if (result) {
								return true;
							}
							break;
						}			
					}
				}
			}
		}
		//Fallback on the template's create action, checked against the folder
		if (!specific_found && !"".equals(templateName) && !"".equals(uActionName) && !"".equals(cid)) {
			// The fallback applies only when no item exists and a folder cid was given. A template
			// CREATE action without an enabled attribute, or with enabled "none", grants nothing.
			// Otherwise the folder itself is checked against that right.
			String rightUnlock = "none";
			Concern templateConcern = loadConcernPlain(conc, templateName);
			if (templateConcern != null) {
				Element pcanchild = templateConcern.document.getRootElement().getChild("header",templateConcern.getNamespace()).getChild("actions",templateConcern.getNamespace());
				if (pcanchild != null) {
					Iterator pait = pcanchild.getChildren("action",templateConcern.getNamespace()).iterator();
					while (pait.hasNext()) {
						Element anElement =  (Element)pait.next();
						String anName = anElement.getAttributeValue("name"); 
						if (uActionName.equals(anName)) {
							String aright = anElement.getAttributeValue("enabled"); 
							rightUnlock = (aright == null ? "none" : aright); 
							break;
						}			
					}
				}				
				if (!rightUnlock.equals("none")) {
					Concern personnalConcern = loadConcernPlain(conc, cid);
					if (personnalConcern != null)
					{
						personnalConcern.inheritAll(conc);
						RoleVisibility rv = new RoleVisibility(conc, personnalConcern);
						boolean result = rv.matches(rightUnlock);
						if (result) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Insert top authorized access for this user for passed version
	 * @param conc Session
	 * @param dbc concern to update
	 * @param version new access version id
	 * @return 0 if operation ok or error code
	 */
	public static int grantAccess(XmlResponse conc, Concern dbc, String version) {
		int result = 0;
		try {
			// Only smart templates that are not smart folders are changed. Any other concern
			// returns 0 and is left as it is.
			if (dbc.isSmartTemplate() && !dbc.isSmartFolders()) {
				//Load latest version
				String cid = dbc.getId(),
					userid = conc.getWorkspace().getUserId();
				boolean done = false;

				FastBackoff backoff = new FastBackoff();
				
				// Optimistic retry. Each pass reloads the latest stored version and keeps an
				// untouched copy to pass as the old concern. A -300 (obsolete) result loops again
				// while the backoff allows. Any other non-zero result returns at once, and an
				// exhausted backoff yields -200.
				do {
					dbc = loadConcern(conc, cid);
					Concern backupConc = dbc.copy();

					Element access = dbc.findElement(conc, "data", "main", "access");
					// Returns -750 when the concern has no data/main/access element.
					if (access == null) {
						return -750;
					}
					
					boolean processUpdate = true;
					List allaccess = XPathFactory.instance().compile("access[@userid=$userid]", Filters.element(), Collections.<String, Object>singletonMap("userid", userid)).evaluate(access);
					if (allaccess != null && allaccess.size() >0) {
						Iterator iter = allaccess.iterator();
						while (iter.hasNext()) {
							// on each Element object
							Element elem = (Element)iter.next();
							String acuserid = elem.getAttributeValue("userid"),
								acversion = elem.getAttributeValue("version");
							// An entry from this user with an equal or newer version stops the
							// update. Older entries from the same user are removed, and the new
							// entry goes first in the list.
							if (acuserid.equals(userid)) {
								//Compare version
								if (!isNewerVersion(version, acversion)) {
									//passed version is lower or equal to one already stored
									processUpdate = false;
									break;
								} else {
									//Remove older version
									access.removeContent(elem);
								}
							}
						}
					}
					if (processUpdate) {
						//Insert new access at begin of list
						Element oneAccess = new Element("access");
						oneAccess.setAttribute("userid", userid);
						oneAccess.setAttribute("version",version);
						oneAccess.setAttribute("timestamp",EzcUtils.currentTimestamp());
						access.addContent(0, oneAccess);
						result = storeConcern(conc, dbc, backupConc);
						if (result != -300) { //-300 = obsolete concern
							if (result == 0) {
								done = true;
							} else {
								//Other errors : return right away
								return result;
							}
						}
					} else {
						done = true; //No need for an update
					}
				} while (!done && backoff.advance());
				if (done) {
					result = 0;
				} else
					result = -200;
			} 
		} catch (Exception ex) {
			Log.logException(ex);
			result = -999;
		}
		return result;
	}

	/**
	 * Utility function that checks if new version is greater than old version, comparing major then minor number
	 * @param newVersion
	 * @param oldVersion
	 * @return true if new version is greater than old version
	 */
	private static boolean isNewerVersion(String newVersion, String oldVersion) {
		String[] newElements = EzcUtils.splitByDelimiter(newVersion, ".");
		String[] oldElements = EzcUtils.splitByDelimiter(oldVersion, ".");			
		try {
			// Versions compare as numbers, major then minor: "2.10" is newer than "2.9", and "3.0"
			// is newer than "2.9". A part that cannot be read or parsed is logged and counts as
			// not newer.
			int newX = Integer.parseInt(newElements[0]),
					oldX = Integer.parseInt(oldElements[0]);
			if (newX > oldX)
				return true;
			if (newX < oldX)
				return false;
			//Same major number
			int newY = Integer.parseInt(newElements[1]),
					oldY = Integer.parseInt(oldElements[1]);
			if (newY > oldY)
				return true;
		} catch (Exception e) {
			Log.logException(e);
		}
		return false;
	}
}
