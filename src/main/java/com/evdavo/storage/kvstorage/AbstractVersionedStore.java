package com.evdavo.storage.kvstorage;

import com.evdavo.ezcnet.Log;
import com.evdavo.ezcnet.XmlResponse;

import org.jdom2.output.XMLOutputter;

/**
 * 
 * Base class for reading and writing versioned objects in the KVStorage
 *
 */
public abstract class AbstractVersionedStore implements Action2 {
	protected static AbstractVersionedStore instance = null;

	protected String defaultRealm = "WORLD";

	XMLOutputter xmlOutputter = new XMLOutputter();

	public AbstractVersionedStore() {

	}

	/**
	 * Reads a VersionedObject from the StoreManager.
	 * 
	 * @param mr response used for logging and key material
	 * @param tenantAlias key of the object
	 * @param isTemplated whether the object is stored under the default platform
	 * @return the object, or null if it could not be read
	 */
	public StoredObject loadVersionedObject(XmlResponse mr, String tenantAlias, boolean isTemplated) {
		StoredObject value = null;
		if (tenantAlias == null || "".equals(tenantAlias))
			return null;

		String platform = null;
		String tenant = null;
		
		platform = (isTemplated ? "DEFAULT" : null);
		tenant = tenantAlias;
		
		String rawKey = KVStorage.buildRawKey(platform, tenant);

		StoreEntry vv = new StoreEntry();
		vv.setKey(rawKey);
		
		boolean isOK = false;
		if (isTemplated) {
			isOK = StorageLocator.getStorage().readEncrypted(Container.SYSTEM, vv, mr.getSafeManager());
		} else {
			isOK = StorageLocator.getStorage().readEncrypted(Container.FILECHUNKS, vv, mr.getSafeManager());
			if (!isOK) {
				//No object with this name: we even try the METADATA container just in case
				isOK = StorageLocator.getStorage().readEncrypted(isTemplated?Container.SYSTEM:Container.METADATA, vv, mr.getSafeManager());
				if (isOK) {
					Log.logError("[MIGRATION-ERROR] Object with key " + tenantAlias + " is still in container METADATA, it should have moved in FILECHUNKS");
				}
			}
		}

		if (!isOK) {
			Log.logMessageLevel(mr, "loadVersionedObject: error getting object with key " + tenantAlias + " isTemplated=" + isTemplated, 0);
			return null;
		}

		// An entry whose data is the "**DELETED**" marker is treated as absent.
		if ("**DELETED**".equals(vv.getData())) {
			Log.logMessageLevel(mr, "loadVersionedObject: deleted object with key " + tenantAlias + " was not returned", 0);
			return null;
		}

		// newObject receives the concern id where its signature names a realm.
		value = newObject(vv.getData(), mr.getConcernIdOrDefault());

		if (value == null) {
			Log.logMessage(mr, "Empty object found for key " + tenantAlias);
			return null;
		}

		// Keeps the version for a later storeVersionedObject.
		value.setValue(vv.getVersion());
		return value;
	}

	/**
	 * Writes a VersionedObject to the StoreManager without a version
	 * 
	 * @param options storage options
	 * @param mr response used for error logging
	 * @param tenantAlias key of the object
	 * @param value object to write
	 * @param isTemplated whether the object is stored under the default platform
	 * @return 0 on success, a negative code otherwise
	 */
	public int putVersionedObject(StoreOptions options, XmlResponse mr, String tenantAlias, StoredObject value, boolean isTemplated) {

		// -999 means invalid input, and -200 means the write threw.
		if (value == null)
			return -999;

		if (tenantAlias == null || "".equals(tenantAlias))
			return -999;

		try {
			String platform = null;
			String tenant = null;

			platform = (isTemplated ? "DEFAULT" : null);
			tenant = tenantAlias;
			
			String rawKey = KVStorage.buildRawKey(platform, tenant);

			StoreEntry vv = new StoreEntry();
			
			vv.setKey(rawKey);

			vv.setData(serialize(value));
			// A null version writes without reference to any earlier version.
			vv.setVersion(null);

			StorageLocator.getStorage().write(isTemplated?Container.SYSTEM:Container.FILECHUNKS, vv, options);

		} catch (Throwable t) {

			mr.logError(t);
			return -200;
		}
		return 0;

	}

	/**
	 * Unlike putVersionedObject, this sends the version held in value, normally the one set by
	 * loadVersionedObject.
	 */
	public boolean storeVersionedObject(StoreOptions options, XmlResponse mr, String tenantAlias, StoredObject value, boolean isTemplated) {

		if (value == null)
			return false;

		if (tenantAlias == null || "".equals(tenantAlias))
			return false;

		try {
			String platform = null;
			String tenant = null;

			platform = (isTemplated ? "DEFAULT" : null);
			tenant = tenantAlias;
			
			String rawKey = KVStorage.buildRawKey(platform, tenant);

			StoreEntry vv = new StoreEntry();
			
			vv.setKey(rawKey);

			vv.setData(serialize(value));
			vv.setVersion(value.getValue());

			return StorageLocator.getStorage().putIfNotObsolete(isTemplated?Container.SYSTEM:Container.FILECHUNKS, vv, options);

		} catch (Throwable t) {
			mr.logError(t);
			return false;
		}
	}

	/**
	 * Returning null makes loadVersionedObject report the object as empty and return null.
	 */
	public abstract StoredObject newObject(String value, String realm);

	public abstract String serialize(StoredObject value);
	
	/**
	 * Removes a VersionedObject from the StoreManager
	 * 
	 * @param mr response used for error logging
	 * @param tenantAlias key of the object
	 * @param isTemplated whether the object is stored under the default platform
	 * @return 0 on success, a negative code otherwise
	 */
	public int deleteVersionedObject(XmlResponse mr, String tenantAlias, boolean isTemplated) {

		if (tenantAlias == null || "".equals(tenantAlias))
			return -999;

		try {
			String platform = null;
			String tenant = null;

			platform = (isTemplated ? "DEFAULT" : null);
			tenant = tenantAlias;

			String rawKey = KVStorage.buildRawKey(platform, tenant);

			if (StorageLocator.getStorage().delete(isTemplated?Container.SYSTEM:Container.FILECHUNKS, rawKey)) {
				return 0;
			} else {
				return -200;
			}

		} catch (Throwable t) {
			mr.logError(t);
			return -999; // could not delete
		}
	}

}
