/*
 * Stores MailMessage objects as XML under a raw key built from "MAILS" and the mail id. saveMail
 * always writes to the FILECHUNKS container; loadMail reads there first and falls back to
 * METADATA, logging an error when a mail is still found there.
 */
package com.evdavo.storage.maillink;

import com.evdavo.ezcnet.Log;
import com.evdavo.ezcnet.XmlResponse;
import com.evdavo.ezcnet.concern.MailMessage;
import com.evdavo.storage.kvstorage.Container;
import com.evdavo.storage.kvstorage.KVStorage;
import com.evdavo.storage.kvstorage.StorageLocator;
import com.evdavo.storage.kvstorage.StoreEntry;
import com.evdavo.storage.kvstorage.StoreOptions;

public class MailStore {
	
	private static MailStore instance = null;
	
	public static MailMessage loadMail(XmlResponse response, String mailId) {
		
		StoreEntry storeEntry = new StoreEntry();
		storeEntry.setKey(KVStorage.buildRawKey("MAILS", mailId));
		String data = StorageLocator.getStorage().readValue(Container.FILECHUNKS, storeEntry, StoreOptions.createFor(response));
		if (data==null) {
			data = StorageLocator.getStorage().readValue(Container.METADATA, storeEntry, StoreOptions.createFor(response));
			if (data!=null)
				Log.logError("[MIGRATION-ERROR] Mail with id "+mailId+" is still in container METADATA, it should have moved in FILECHUNKS");
		}
		if (data==null)
			return null;
		MailMessage concern = new MailMessage();
		// A message whose XML fails to parse is reported as null, the same as a missing one.
		if (concern.fromXml(data)==false) {
			return null;
		}
		return concern;
	}
	
	/**
	 * Returns 0 when written, -999 for a null message or null XML, and -200 after any throwable,
	 * which is logged on response.
	 */
	public static int saveMail(XmlResponse response, MailMessage concern) {
		if (concern==null)
			return -999;
		try {
			String data = concern.toXml();
			if (data==null)
				return -999;
			StoreEntry storeEntry = new StoreEntry();
			storeEntry.setKey(KVStorage.buildRawKey("MAILS", concern.getMailId()));
			storeEntry.setData(data);
			StorageLocator.getStorage().write(Container.FILECHUNKS, storeEntry, StoreOptions.createFor(response));
			return 0;
		} catch (Throwable ex) {
			response.logError(ex);
		}
		return -200;
	}


}
