package com.evdavo.storage.session;

import com.evdavo.ezcnet.Concern;
import com.evdavo.ezcnet.EmailAddress;
import com.evdavo.ezcnet.EzcUtils;
import com.evdavo.ezcnet.Log;
import com.evdavo.ezcnet.Mailer;
import com.evdavo.ezcnet.XmlResponse;
import com.evdavo.ezcnet.commands.ApiCommands;
import com.evdavo.ezcnet.concern.EmailBuilder;
import com.evdavo.ezcnet.concern.TemplateLoader;
import com.evdavo.storage.account.AccountManager;
import com.evdavo.storage.btree.BTreeFactory;
import com.evdavo.storage.kvstorage.Container;
import com.evdavo.storage.kvstorage.KVStorage;
import com.evdavo.storage.kvstorage.StorageLocator;
import com.evdavo.storage.kvstorage.StoreEntry;
import com.evdavo.storage.kvstorage.StoreOptions;
import com.evdavo.storage.kvstorage.crypto.StorageException;

import java.util.Map;

import lombok.SneakyThrows;

import org.jdom2.Element;

public class ExternalProviderPairing {
	
	private static int readEntry(String extUid, PairingEntry pairingEntry) {
		try {
			String pairingKey = buildKey(extUid);
			StoreEntry storeEntry = new StoreEntry();
			storeEntry.setKey(pairingKey);
			if (!StorageLocator.getStorage().get(Container.SYSTEM, storeEntry, null, null)) {
				return -110;
			}
			pairingEntry.setValue(storeEntry.getVersion());
			return pairingEntry.parse(storeEntry.getData());
		} catch (StorageException e) {
			Log.logException(e);
			return -200;
		} catch (Throwable e) {
			Log.logException(e);
			return -999;
		}
	}
	
	private static int writeEntry(String extUid, PairingEntry pairingEntry) {
		try {
			String pairingKey = buildKey(extUid);
			StoreEntry storeEntry = new StoreEntry();
			storeEntry.setKey(pairingKey);
			storeEntry.setData(pairingEntry.serialize());
			storeEntry.setVersion(pairingEntry.getValue());
			if (!StorageLocator.getStorage().writeEncrypted(Container.SYSTEM, storeEntry, null)) {
				return -300;
			}
			return 0;
		} catch (Throwable e) {
			Log.logException(e);
			return -200;
		}
	}

	public static int removeEntry(String extUid) {
		try {
			String pairingKey = buildKey(extUid);
			if (!StorageLocator.getStorage().delete(Container.SYSTEM, pairingKey)) {
				return -300;
			}
			return 0;
		} catch (Throwable e) {
			Log.logException(e);
			return -200;
		}
	}

	/**
	 * Find a local user matching an external identifier and return a full session key
	 * @param extUid
	 * @return Session key or null if none found
	 */
	public static String findUser(String extUid) {
		return findUser(extUid, false);
	}
	
	/**
	 * Find a local user matching an external identifier and return a full session key
	 * @param extUid
	 * @param appendEmail Append the user email address to the session key
	 * @return Session key or null if none found
	 */
	@SneakyThrows
	public static String findUser(String extUid, boolean appendEmail) {
		PairingEntry pairingEntry = new PairingEntry();
		int status = readEntry(extUid, pairingEntry);
		if (status == -110) {
			// Entry could not be found, invalid identifier
			return null;
		}
		if (status == -200) {
			throw new Exception("Unable to read storage");
		}
		if (status != 0) {
			throw new Exception("Unable to parse entry");				
		}
		if (!"complete".equals(pairingEntry.getStatus())) {
			// Entry half-registered, waiting for email validation, as no user can be associated with this external
			// identifier yet
			return null;
		}
		Concern userTree = AccountManager.findUser(pairingEntry.getEmail());
		if (userTree == null) {
			// User tree could not be found, as we cannot return a session, no user
			return null;
		}
		if (!extUid.equals(userTree.getFieldTextRaw(null, "user.user.extuid"))) {
			// User already exists but associated to a different external user id
			return null;
		}
		// User found with external id equal to the provided extUid
		// Return user as a session key
		String sessionKey = SessionTokens.createSessionToken(null, SessionUtil.createSessionInfo(userTree));
		if (appendEmail) {
			sessionKey = sessionKey + "@" + pairingEntry.getEmail();
		}
		return sessionKey;
	}
	
	/**
	 * @param extUid
	 * @param provider
	 * @return 0 if the pending entry was stored, an error code otherwise
	 */
	public static int createPending(String extUid, String provider) {
		PairingEntry pairingEntry = new PairingEntry();
		pairingEntry.setStatus("pending");
		pairingEntry.setExtUid(extUid);
		pairingEntry.setExtProvider(provider);
		return writeEntry(extUid, pairingEntry);
	}
	
	@SneakyThrows
	public static PairingEntry loadEntry(String extUid) {
		PairingEntry pairingEntry = new PairingEntry();
		int status = readEntry(extUid, pairingEntry);
		if (status == -110) {
			// Entry could not be found, invalid identifier
			return null;
		}
		if (status == -200) {
			throw new Exception("Unable to read storage");
		}
		if (status != 0) {
			throw new Exception("Unable to parse entry");				
		}
		return pairingEntry;
	}
	
	@SneakyThrows
	public static int updateNames(String extUid, String firstName, String lastName) {
		PairingEntry pairingEntry = new PairingEntry();
		int status = readEntry(extUid, pairingEntry);
		if (status == -110) {
			return -110;
		}
		if (status == -200) {
			return -200;
		}
		if (status != 0) {
			throw new Exception("Unable to parse entry");				
		}
		pairingEntry.setFirstName(firstName);
		pairingEntry.setLastName(lastName);
		if (writeEntry(extUid, pairingEntry) != 0) {
			return -200;
		}
		return 0;
	}
	
	/**
	 * Registers an email / first/last names with the external user id.
	 * It does not create an account yet.
	 * @param extUid
	 * @param email
	 * @param firstName
	 * @param lastName
	 * @return 0 if ok
	 */
	public static int register(String extUid, String email, String firstName, String lastName, String language) {
		return registerWithUrl(extUid, email, firstName, lastName, language, null);
	}
	
	@SneakyThrows
	public static int registerWithUrl(String extUid, String email, String firstName, String lastName, String language, String urlLocation) {
		PairingEntry pairingEntry = new PairingEntry();
		int status = readEntry(extUid, pairingEntry);
		if (status == -110) {
			return -110; // pairing entry must be pre-created with its external ref
		}
		if (status == -200) {
			return -200;
		}
		if (status != 0) {
			throw new Exception("Unable to parse entry");				
		}
		if ("complete".equals(pairingEntry.getStatus())) {
			return -500; // this external user has already an account registered
		}
		if (email == null || "".equals(email)) {
			return -740;
		}
		if (AccountManager.findUser(email) != null) {
			return -100; // cannot reuse this email, it is tied to an existing account
		}
		if (!AccountManager.isValidEmail(email)) {
			return -700;
		}
		// Check that the domain of the email was not already paired
		EmailAddress checkMailAddress = new EmailAddress(email);
		XmlResponse createResponse = new XmlResponse("SMARTFOLDERS");
		String verif = lookupPairing(createResponse, checkMailAddress.getDomain());
		if (verif != null) {
			return -760;
		}

		String verificationCode = EzcUtils.computeCid(email + EzcUtils.currentTimestampWithMillis(true)).substring(0, 8);
		pairingEntry.setEmail(email);
		pairingEntry.setFirstName(firstName);
		pairingEntry.setLastName(lastName);
		pairingEntry.setVerificationCode(verificationCode);
		pairingEntry.setLanguage(language);
		pairingEntry.setStatus("waiting");
		if (writeEntry(extUid, pairingEntry) != 0) {
			return -200;
		}
		sendValidationEmail(pairingEntry, urlLocation);
		return 0;
	}
	
	public static int resendValidation(String extUid) {
		PairingEntry pairingEntry = loadEntry(extUid);
		if (pairingEntry != null) { 
			sendValidationEmail(pairingEntry, null);
			return 0;
		}
		return -999;
	}

	private static void sendValidationEmail(PairingEntry pairingEntry, String urlLocation) {
		String extUid = pairingEntry.getExtUid();
		String verificationCode = pairingEntry.getVerificationCode();
		String lastName = pairingEntry.getLastName();
		String firstName = pairingEntry.getFirstName();
		String email = pairingEntry.getEmail();
		String validationUrl = Mailer.emailValidationUrl(extUid, verificationCode, true, urlLocation);
		String urlVal = "[[URL href=\"" + validationUrl + "\"/]]";
		XmlResponse createResponse = new XmlResponse("SMARTFOLDERS");
		EmailBuilder emailBuilder = new EmailBuilder(createResponse, TemplateLoader.loadTemplate("yobidrivetemplate"));
		emailBuilder.setSubjectTemplate("email-openid-validation-email-subject", (String[]) null);
		emailBuilder.setBodyTemplate("email-openid-validation-email-body", firstName,lastName, urlVal);
		emailBuilder.setDefaultTemplates();
		emailBuilder.addRecipient(email);
		emailBuilder.send();
	}
	
	@SneakyThrows
	public static int validate(XmlResponse createResponse, String extUid, String verification) {
		PairingEntry pairingEntry = new PairingEntry();
		int status = readEntry(extUid, pairingEntry);
		if (status == -110) {
			return -110; // pairing entry must be pre-existing with its external ref
		}
		if (status == -200) {
			return -200;
		}
		if (status != 0) {
			throw new Exception("Unable to parse entry");				
		}
		if ("complete".equals(pairingEntry.getStatus())) {
			return -500; // this external user has already an account registered
		}
		if (verification == null || "".equals(verification)) {
			return -740;
		}
		if (!pairingEntry.getVerificationCode().equals(verification)) {
			return -700;
		}
		// Now, create the user account
		Element params = new Element("request");
		EzcUtils.addChildElement(params, "email", pairingEntry.getEmail());
		EzcUtils.addChildElement(params, "firstname", pairingEntry.getFirstName());
		EzcUtils.addChildElement(params, "lastname", pairingEntry.getLastName());
		EzcUtils.addChildElement(params, "language", pairingEntry.getLanguage());
		EzcUtils.addChildElement(params, "extprovider", pairingEntry.getExtProvider());
		EzcUtils.addChildElement(params, "extuid", pairingEntry.getExtUid());
		int redirectStatus = ApiCommands.createUser(params, createResponse);
		if (redirectStatus != 0) {
			return redirectStatus;
		}
		pairingEntry.setStatus("complete");
		if (writeEntry(extUid, pairingEntry) != 0) {
			return -200;
		}
		return 0;
	}
	
	@SneakyThrows
	public static int registerDirect(XmlResponse createResponse, String extUid, String email, String firstName, String lastName) {
		PairingEntry pairingEntry = new PairingEntry();
		int status = readEntry(extUid, pairingEntry);
		if (status == -110) {
			return -110; // pairing entry must be pre-created with its external ref
		}
		if (status == -200) {
			return -200;
		}
		if (status != 0) {
			throw new Exception("Unable to parse entry");				
		}
		pairingEntry.setEmail(email);
		pairingEntry.setFirstName(firstName);
		pairingEntry.setLastName(lastName);
		// create the user account
		Element params = new Element("request");
		EzcUtils.addChildElement(params, "email", pairingEntry.getEmail());
		EzcUtils.addChildElement(params, "firstname", pairingEntry.getFirstName());
		EzcUtils.addChildElement(params, "lastname", pairingEntry.getLastName());
		EzcUtils.addChildElement(params, "language", pairingEntry.getLanguage());
		EzcUtils.addChildElement(params, "extprovider", pairingEntry.getExtProvider());
		EzcUtils.addChildElement(params, "extuid", pairingEntry.getExtUid());
		EzcUtils.addChildElement(params, "direct", "1");
		int redirectStatus = ApiCommands.createUser(params, createResponse);
		if (redirectStatus != 0) {
			return redirectStatus;
		}
		pairingEntry.setStatus("complete");
		if (writeEntry(extUid, pairingEntry) != 0) {
			return -200;
		}
		// Now pair the email domain with the account
		int checkStatus = storeSessionPair(createResponse, email);
		if (checkStatus != 0) {
			return checkStatus;
		}
		return 0;
	}
	
	private static int storeSessionPair(XmlResponse createResponse, String email) {
		EmailAddress emailAddress = new EmailAddress(email);
		String domain = emailAddress.getDomain();
		try {
			String checkPair = lookupPairing(createResponse, domain);
			if (checkPair != null) {
				return 0; // entry already stored
			}
		} catch (Exception e) {
			Log.logException(e);
			return -999;				
		}
		StoreOptions storeOptions = StoreOptions.createFor(createResponse, false, true);
		try {
			BTreeFactory.<String, String>open(storeOptions, Container.SYSTEM, getStoreKey()).insert(storeOptions, domain, email);
			return 0;
		} catch (Exception e) {
			Log.logException(e);
			return -999;
		}
	}
	
	public static String lookupPairing(XmlResponse createResponse, String domain) {
		StoreOptions storeOptions = StoreOptions.createFor(createResponse);
		Map.Entry<String, String> result = BTreeFactory.<String, String>open(storeOptions, Container.SYSTEM, getStoreKey()).getEntry(storeOptions, domain);
		if (result == null) {
			return null;
		}
		if (result.getValue() == null || "".equals(result.getValue())) {
			return null;
		}
		return result.getValue();
	}
	
	private static String getStoreKey() {
		return "EXT::DMN:::RGT";
	}

	/**
	 * Get external provider identifier hash to map a user id against a service provider id
	 * @param externalUserId 
	 * @return external user id hash
	 */
	public static String hashId(String externalUserId) {
		return (EzcUtils.sha512Hex(externalUserId));
	}
	
	/**
	 * Get pairing identifier hash to map a user identity against a service provider identity
	 * @param externalUserId
	 * @param serviceName
	 * @return pairing hash
	 */
	public static String hashPair(String externalUserId, String serviceName) {
		return (EzcUtils.sha512Hex(externalUserId+"-"+serviceName));
	}
	
	private static String buildKey(String extUid) {
		return KVStorage.buildRawKey("EXT_PROV_PAIR", extUid);
	}

}
