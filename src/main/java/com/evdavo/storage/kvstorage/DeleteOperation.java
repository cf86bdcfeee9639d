/*
 * Removes one fragment from the value stored under the key built from namespace, key and suffix in
 * a single read-modify-write. readSafe loads the entry, EzcUtils.removeItems strips the fragment,
 * and tryWrite stores the result. It returns 0 on success or when there is nothing to delete, -200
 * without storage and -300 when the write fails.
 */
package com.evdavo.storage.kvstorage;

import com.evdavo.ezcnet.EzcUtils;

import voldemort.versioning.VectorClock;

public class DeleteOperation implements Action2 {

	Container container;
	String namespace;
	String suffix;
	String fragment;
	String key;

	public DeleteOperation(Container container, String namespace, String key, String suffix, String fragment) {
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
			return 0;
		// Should not happen

		vv.setKey(vfsbn);

		// A missing entry counts as already deleted, so 0 is returned without writing.
		boolean isOK = storage.readSafe(container, vv);
		if (!isOK) {
			// Does not contain object; let's consider this does not matter
			// for delete..
			return 0;
		} else {
			VectorClock vc = ((VectorClock) vv.getVersion()).clone();
			vv.setData(EzcUtils.removeItems(vv.getData(), fragment));
		}

		// vv still carries the version that readSafe filled in, so the write goes out with the
		// version that was read.
		boolean opOk = storage.tryWrite(container, vv);
		if (opOk)
			return 0;
		else
			return -300;
	}

}
