/*
 * Adds one fragment to the value stored under the key built from namespace, key and suffix. When
 * nothing is stored, the fragment alone is written with a null version. Otherwise a null from
 * addItemOrNull means the fragment is already present, and 0 is returned without writing. Result
 * codes are 0, -200 for no storage or a null key, and -300 for a failed write.
 */
package com.evdavo.storage.kvstorage;

import com.evdavo.ezcnet.EzcUtils;

import voldemort.versioning.VectorClock;

public class UpdateOperation implements Action2 {
	
	Container container;
	String namespace = null;
	String suffix = null;
	String fragment = null;
	String key = null;
	
	public UpdateOperation(Container container, String namespace, String key, String suffix, String fragment) {
		this.container = container;
		this.namespace = namespace;
		this.suffix = suffix;
		this.fragment = fragment;
		this.key = key;
	}

	@Override
	public int execute() {
		Object o = null;
		KVStorage storage = StorageLocator.getStorage();
		if (storage == null)
			return -200;

		StoreEntry vv = new StoreEntry();
		String vfsbn = KVStorage.buildKey(namespace, key, this.suffix);
		if (vfsbn == null)
			return -200;		// Should not happen

		vv.setKey(vfsbn);
		
		boolean isOK = storage.readSafe(container, vv);
		if (!isOK) {
			vv.setData(fragment);
			vv.setVersion(null);
		} else {
			VectorClock vc = ((VectorClock)vv.getVersion()).clone();
			// Used only as a presence test; the data actually written comes from addItem.
			o = EzcUtils.addItemOrNull(vv.getData(), fragment);
			
			if (o==null)
				return 0;		// Object already there
			vv.setData(EzcUtils.addItem(vv.getData(), fragment));
		}
		
		boolean opOk = storage.tryWrite(container, vv);
		if (opOk)
			return 0;
		else 
			return -300;
	}

}
