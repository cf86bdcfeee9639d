/*
 * Keeps records of subscriptions paid outside the service in the SYSTEM container, under keys
 * built from "EXT_SUB" and a generated id. A SMARTFOLDERS config code maps the lower-cased user id
 * to that record id. Creation writes the record and then the mapping, lookup goes through the
 * mapping, and activate and cancel take the record id directly. The private read and write helpers
 * report storage outcomes as codes: -110 not found, -200 storage failure, -300 write refused as
 * obsolete, and -999 other errors. The public methods turn -200 and parse failures into
 * exceptions.
 */
package com.evdavo.storage.billing;

import com.evdavo.ezcnet.ConcernProcessor;
import com.evdavo.ezcnet.ConfigCode;
import com.evdavo.ezcnet.Log;
import com.evdavo.ezcnet.XmlResponse;
import com.evdavo.storage.account.AccountManager;
import com.evdavo.storage.drive.DriveManager;
import com.evdavo.storage.kvstorage.Container;
import com.evdavo.storage.kvstorage.KVStorage;
import com.evdavo.storage.kvstorage.StorageLocator;
import com.evdavo.storage.kvstorage.StoreEntry;
import com.evdavo.storage.kvstorage.crypto.StorageException;

public class ExternalSubscriptions {

	public static String createExternalSubscription(String userId, String apiCode, String cost, String externalId){

		// The user id goes into the status field and "valid" into owner. The rest of this code
		// reads owner as the record's state and status as the user id.
		ExternalSubscription externalSubscription = new ExternalSubscription();
		externalSubscription.setStatus(userId);
		externalSubscription.setOwner("valid");
		externalSubscription.setReference(apiCode);
		externalSubscription.setProduct(cost);
		externalSubscription.setUuid(ConcernProcessor.generateId());
		externalSubscription.setExtra(externalId);
		
		// The record is written before the mapping. A null return means either step failed.
		if(ExternalSubscriptions.writeExternalSubscription(externalSubscription.getUuid(), externalSubscription) != 0)
			return null;
		//save external reference
		if(ConfigCode.saveCode("SMARTFOLDERS", "externalsubscription", userId.toLowerCase(), externalSubscription.getUuid()) != 0)
			return null;
		return externalSubscription.getUuid();
	}

	public static ExternalSubscription getExternalSubscription(String reference) throws Exception{
		String externalReference;
		// The mapping key is lower-cased exactly as in createExternalSubscription, so lookups
		// ignore case. A missing or empty mapping gives null.
		externalReference = ConfigCode.getCodeValue("SMARTFOLDERS", "externalsubscription", reference.toLowerCase());		
		if(externalReference == null || "".equals(externalReference)){
			return null;
		}
		ExternalSubscription externalSubscription = new ExternalSubscription();
		int tmpRet = ExternalSubscriptions.readExternalSubscription(externalReference,externalSubscription);
		if( tmpRet == -110){
			return null;
		}
		if( tmpRet == -200){
			throw new Exception("Unable to read storage");
		}
		if(tmpRet != 0 ){
			throw new Exception("Unable to parse entry");
		}
		return externalSubscription;
	}

	public static int activateExternalSubscription(String reference, String packageId) throws Exception{
		ExternalSubscription externalSubscription = new ExternalSubscription();
		int tmpRet = ExternalSubscriptions.readExternalSubscription(reference,externalSubscription);
		if( tmpRet == -110){
			return -110;
		}
		if( tmpRet == -200){
			throw new Exception("Unable to read storage");
		}
		if(tmpRet != 0 ){
			throw new Exception("Unable to parse entry");
		}
		// The record is marked valid with the new package and written back with the version read
		// above. registerSubscription with activate set then makes the package current at once for
		// the drive id derived from the stored user id.
		externalSubscription.setOwner("valid");
		externalSubscription.setReference(packageId);
		if(ExternalSubscriptions.writeExternalSubscription(externalSubscription.getUuid(), externalSubscription) != 0 ){
			return -999;
		}
		//Set subscription;
		String concernId = DriveManager.toDriveId(externalSubscription.getStatus());
		XmlResponse xmlResponse = new XmlResponse("SMARTFOLDERS");
		tmpRet = SubscriptionService.registerSubscription(xmlResponse, concernId, packageId, 1, true);
		return tmpRet;
	}
	
	public static int cancelExternalSubscription(String accountId) throws Exception{
		ExternalSubscription externalSubscription = new ExternalSubscription();
		int tmpRet = ExternalSubscriptions.readExternalSubscription(accountId,externalSubscription);
		if( tmpRet == -110){
			return -110;
		}
		if( tmpRet == -200){
			throw new Exception("Unable to read storage");
		}
		if(tmpRet != 0 ){
			throw new Exception("Unable to parse entry");
		}
		externalSubscription.setOwner("cancelled");
		if(ExternalSubscriptions.writeExternalSubscription(externalSubscription.getUuid(), externalSubscription) != 0 ){
			return -999;
		}
		// The record is written as "cancelled" before the user named in the status field is
		// deleted. If that write fails, -999 is returned and no deletion happens.
		tmpRet = AccountManager.deleteUser(externalSubscription.getStatus());
		return tmpRet;
	}
	
	private static int readExternalSubscription(String accountId, ExternalSubscription externalSubscription){
		try{
			String key = ExternalSubscriptions.externalSubscriptionKey(accountId);

			StoreEntry entry = new StoreEntry();
			entry.setKey(key);

			if(!StorageLocator.getStorage().get(Container.SYSTEM, entry, null, null)){
				return -110;
			}
			// The stored version goes into the object, so that writeExternalSubscription's
			// putIfNotObsolete refuses the write (-300) if the entry changed since this read.
			externalSubscription.setValue(entry.getVersion());
			return externalSubscription.parse(entry.getData());
		}
		catch(StorageException se){
			Log.logException(se);
			return -200;
		}
		catch(Throwable t){
			Log.logException(t);
			return -999;
		}
	}


	private static int writeExternalSubscription(String uuid, ExternalSubscription externalSubscription) {
		try{
			String key = ExternalSubscriptions.externalSubscriptionKey(uuid);
			StoreEntry entry = new StoreEntry();
			entry.setKey(key);
			entry.setData(externalSubscription.serialize());
			entry.setVersion(externalSubscription.getValue());
			if(!StorageLocator.getStorage().putIfNotObsolete(Container.SYSTEM, entry, null)) 
				return -300;
			return 0;
		}catch(Throwable t){
			Log.logException(t);
		}
		return -200;
	}
	
	private static String externalSubscriptionKey(String uuid) {
		return KVStorage.buildRawKey("EXT_SUB", uuid);
	}


}
