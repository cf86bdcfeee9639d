/*
 * Holds one external-provider pairing record and converts it to and from an encrypted string of
 * nine fields joined by "@/@": nonce, external id, provider, status, email, verification code,
 * first name, last name and language. parse fills the fields from stored data and returns 0 or
 * -999. serialize builds the stored form, and the inherited value carries the store version from a
 * read to the next write.
 */
package com.evdavo.storage.session;

import com.evdavo.ezcnet.Constants;
import com.evdavo.ezcnet.EzcUtils;
import com.evdavo.ezcnet.Log;
import com.evdavo.storage.kvstorage.StoredObject;

public class PairingEntry extends StoredObject {

	String nonce = "";
	String extUid = "";
	String extProvider = "";
	String status = "";
	String email = "";
	String firstName = "";
	String lastName = "";
	String verificationCode = "";
	String language = "";

	public PairingEntry() {
		this(true);
	}
	
	/**
	 * Passing false leaves the nonce empty. The no-argument constructor stamps it with the current
	 * timestamp, and parse replaces it with the stored one.
	 */
	public PairingEntry(boolean withKey) {
		if (withKey) {
			nonce = EzcUtils.currentTimestamp();
		}
	}

	public int parse(String storeData) {
		String pairData = "";
		if ("".equals(storeData)) {
			return -999;
			}
		else {
			pairData = EzcUtils.hybridDecryptWithServerKey(storeData);
		}
		if (storeData == null || "".equals(storeData)) {
			return -999;
		}
		// The fields are cleared before splitting, so a record that is rejected below does not
		// keep values from an earlier parse.
		extUid = "";
		status = "";
		extProvider = "";
		email = "";
		firstName = "";
		lastName = "";
		verificationCode = "";
		language = "";
		String[] allPairs = Constants.SPECIAL_SEPARATOR.split(pairData, -1);
		if (allPairs == null || allPairs.length < 8) {
			return -999;			
		}
		nonce = allPairs[0];
		extUid = allPairs[1];
		extProvider = allPairs[2];
		status = allPairs[3];
		email = allPairs[4];
		verificationCode = allPairs[5];
		firstName = allPairs[6];
		lastName = allPairs[7];		
		// Language sits at index 8 and is optional, so a record with only eight fields still
		// parses, with an empty language.
		if (allPairs.length > 8) {
			language = allPairs[8];
		}
		// A record without an external id is logged and refused, just as serialize returns null
		// when the external id is empty.
		if ("".equals(extUid)) {
			Log.logWithWriter("DEFAULT", 
					"External provider pairing store with an invalid UUID", 
					0, null);
			return -999;
		}
		return 0;
	}

	public String serialize() {
		if (extUid == null || "".equals(extUid)) {
			return null;
		}
		return EzcUtils.hybridEncryptWithDefaultKey(nonce + "@/@"
				+ extUid + "@/@"
				+ extProvider + "@/@"
				+ status + "@/@"
				+ email + "@/@"
				+ verificationCode + "@/@"
				+ firstName + "@/@"
				+ lastName + "@/@"
				+ language);
	}

	public String getExtUid() {
		return extUid;
	}

	public void setExtUid(String extUid) {
		this.extUid = extUid;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getExtProvider() {
		return extProvider;
	}

	public void setExtProvider(String extProvider) {
		this.extProvider = (extProvider != null)?extProvider:"";
	}

	public String getEmail() {
		return (email != null)?email.toLowerCase():email;
	}

	public void setEmail(String email) {
		this.email = (email != null)?email:"";
		this.email = this.email.toLowerCase();
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = (firstName != null)?firstName:"";
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = (lastName != null)?lastName:"";
	}

	public String getVerificationCode() {
		return verificationCode;
	}

	public void setVerificationCode(String verificationCode) {
		this.verificationCode = verificationCode;
	}

	public String getNonce() {
		return nonce;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = (language != null)?language:"";
	}
}
