/*
 * Stores a pairing challenge as one encrypted entry in the SESSION container, keyed by the SHA-512
 * hex of its secret, and reads it back once. savePairing writes the output of challenge.encode.
 * loadPairing needs a challenge whose secret is already set: it finds the entry through that
 * secret, verifies the stored data against the challenge, then deletes the entry.
 */
package com.evdavo.storage.pairing;

import com.evdavo.ezcnet.EzcUtils;
import com.evdavo.ezcnet.Log;
import com.evdavo.ezcnet.XmlResponse;
import com.evdavo.ezcnet.lock.SafeManager;
import com.evdavo.storage.kvstorage.Container;
import com.evdavo.storage.kvstorage.KVStorage;
import com.evdavo.storage.kvstorage.StorageLocator;
import com.evdavo.storage.kvstorage.StoreEntry;

public class PairingStore
{
	private static PairingStore instance = null;

	public static int loadPairing(XmlResponse request, PairingChallenge challenge) {
		try {
			String indexKey = KVStorage.buildRawKey("PAIRINGS", EzcUtils.sha512Hex(challenge.getSecret()));
			StoreEntry entry = new StoreEntry();
			entry.setKey(indexKey);
			if (!StorageLocator.getStorage().readEncrypted(Container.SESSION, entry, (SafeManager) null)) {
				return -110;
			}
			// The entry's version is copied into the challenge before verification.
			challenge.setValue(entry.getVersion());
			int result = challenge.verify(request, entry.getData());
			// The entry is deleted whatever verify returned, so a stored challenge can be checked
			// only once.
			StorageLocator.getStorage().delete(Container.SESSION, indexKey);			   
			return result;
		} catch(Throwable e) {
			Log.logExceptionFor(e,  request.getConcernId());
		}
		return -999;
	}

	public static int savePairing(XmlResponse request, PairingChallenge challenge) {
		try {
			String indexKey = KVStorage.buildRawKey("PAIRINGS", EzcUtils.sha512Hex(challenge.getSecret()));
			StoreEntry entry = new StoreEntry();
			entry.setKey(indexKey);
			entry.setData(challenge.encode(request));
			StorageLocator.getStorage().write(Container.SESSION, entry, null);
			return 0;
		} catch(Throwable e) {
			request.logError(e);
		}
		return -200;
	}
}
