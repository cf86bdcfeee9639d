/*
 * Keeps session records in the session container under keys built from the "TOKENS" prefix and a
 * session id. createSessionToken writes a new record under a fresh id. readSession and
 * writeSession load and update a record, carrying its store version, and removeSession deletes it.
 */
package com.evdavo.storage.session;

import com.evdavo.ezcnet.ConcernProcessor;
import com.evdavo.ezcnet.Log;
import com.evdavo.ezcnet.XmlResponse;
import com.evdavo.storage.kvstorage.Container;
import com.evdavo.storage.kvstorage.KVStorage;
import com.evdavo.storage.kvstorage.StorageLocator;
import com.evdavo.storage.kvstorage.StoreEntry;

public class SessionTokens {
	
	private static SessionTokens instance = null;

	public static int readSession(XmlResponse taxWare, String sessionId, SessionInfo readInfo) {
		try {
			String sessionKey = KVStorage.buildRawKey("TOKENS", sessionId) ;
			StoreEntry storeEntry = new StoreEntry();
			storeEntry.setKey(sessionKey);
			if (!StorageLocator.getStorage().readEncrypted(Container.SESSION, storeEntry, null)) {
				return -110;
			}
			// The stored version is kept on the object, so a later writeSession with the same
			// object sends it back.
			readInfo.setValue(storeEntry.getVersion());
			return readInfo.parse(taxWare, storeEntry.getData());
		} catch (Throwable t) {
			Log.logExceptionFor(t, taxWare.getConcernId());
			return -999;
		}
	}
	
	public static int writeSession(XmlResponse taxWare, String sessionId, SessionInfo writeInfo) {
		try {
			String sessionKey = KVStorage.buildRawKey("TOKENS", sessionId) ;
			StoreEntry storeEntry = new StoreEntry();
			storeEntry.setKey(sessionKey);
			storeEntry.setData(writeInfo.serialize());
			storeEntry.setVersion(writeInfo.getValue());
			// A refused write returns -300, which the callers in SessionUtil retry; an exception
			// returns -200.
			if (StorageLocator.getStorage().writeEncrypted(Container.SESSION, storeEntry, null)) {
				return 0;
			}
			Log.logMessageLevel(taxWare, "Obsolete session store "+sessionId, 0);
			return -300;
		} catch (Throwable t) {
			taxWare.logError(t);
			return -200;		
		}
	}

	public static String createSessionToken(XmlResponse atomicResponse, SessionInfo session) {
		// The id is two generated ids joined together, and it is this id, not the storage key,
		// that is returned to the caller.
		String sessionId = ConcernProcessor.generateId() + ConcernProcessor.generateId();
		String sessionKey = KVStorage.buildRawKey("TOKENS", sessionId) ;
		StoreEntry storeEntry = new StoreEntry();
		storeEntry.setKey(sessionKey);
		storeEntry.setData(session.serialize());
		StorageLocator.getStorage().writeSafe(Container.SESSION, storeEntry);
		return sessionId;
	}
	
	public static void removeSession(XmlResponse atomicResponse, String sessionId) {
		String sessionKey = KVStorage.buildRawKey("TOKENS", sessionId) ;
		// retry the deletion with increasing pauses until it succeeds
		for (int i = 0; i < 50; i++) {
			// There are up to 50 attempts, each preceded by pause(i). The loop stops at the first
			// successful delete and otherwise ends without reporting failure.
			KVStorage.pause(i);
			if (StorageLocator.getStorage().delete(Container.SESSION, sessionKey)) {
				break;
			}
		}
	}

}
