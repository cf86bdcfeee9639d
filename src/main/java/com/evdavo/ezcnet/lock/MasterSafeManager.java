package com.evdavo.ezcnet.lock;

import com.evdavo.ezcnet.Constants;
import com.evdavo.ezcnet.Log;
import com.evdavo.ezcnet.XmlResponse;
import com.evdavo.ezcnet.EzcUtils;
import com.evdavo.ezcnet.ConfigCode;
import com.evdavo.storage.config.ConfigCodeManager;
import com.evdavo.storage.account.AccountManager;
import com.evdavo.storage.pairing.PairingChallenge;
import com.evdavo.storage.pairing.PairingStore;
import com.evdavo.storage.session.SessionInfo;
import com.evdavo.storage.session.SessionTokens;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.List;
import java.util.Map;

import javax.crypto.SecretKey;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

import org.jdom2.Element;

public class MasterSafeManager {
	
	private XmlResponse context = null;
	private String cipherAlgorithm = "AES/CBC/PKCS5Padding";
	private String keyAlgorithm = "AES";
	private int keySize = EzcUtils.maxKeySize;
	private String defaultSerial = "";	// Current default safe
	private String pendingSerial = "";
	private MasterLock safe = null;
	private String privateKeyPem = null;
	private String publicKeyPem = null;
	private boolean configLoaded = false;
	
	
	
	public MasterSafeManager(XmlResponse context)
	{
		this.context = context;
	}
	
	public static MasterSafeManager create(XmlResponse context)
	{
		// Retrieve config in concerned workspace
		if(context.getParentName() == null)
			return null;	// No master safe defined in user workspace.
		MasterSafeManager ret = new MasterSafeManager(context.getParentResponse());
		ret.initConfig(true);
		return ret;
	}
	
	public static MasterSafeManager load(XmlResponse context)
	{
		// Retrieve config in concerned workspace
		if(context.getParentName() == null)
			return null;	// No master safe defined in user workspace.
		MasterSafeManager ret = new MasterSafeManager(context.getParentResponse());

		ret.initConfig(false);
		return ret;
	}
	
	public static MasterSafeManager createFromId(String concernId)
	{
		// Retrieve config in concerned workspace
		XmlResponse response = XmlResponse.createFromKey(concernId);
		MasterSafeManager ret = new MasterSafeManager(response);
		ret.initConfig(true);
		return ret;
	}
	
	public static MasterSafeManager loadFromId(String concernId)
	{
		// Retrieve config in concerned workspace
		XmlResponse response = XmlResponse.createFromKey(concernId);
		MasterSafeManager ret = new MasterSafeManager(response);
		ret.initConfig(false);
		return ret;
	}
	
	
	private void resetDefaults(boolean Create) {
		cipherAlgorithm = "AES/CBC/PKCS5Padding";
		keyAlgorithm = "AES";
		keySize = EzcUtils.maxKeySize;
		if(Create)
		{
			saveConfig();
		}
	}

	// Create public/private key in user workspace & setup master safe
	private int createSafe(SecretKey key, String serial, String keyName, boolean isBackup, String controlCode)
	{
		String safeSecret = null;
		try {
			KeyPair keys = EzcUtils.generateRsaKeyPair();
			
			safeSecret = EzcUtils.toPemPrivateKey(keys.getPrivate());
			publicKeyPem = EzcUtils.toPemPublicKey(keys.getPublic());
		}
		catch(Throwable e)
		{
			context.logError(e);
			return -999;	// Internal error
		}
		
		// Check the control code for new safe creation
		int ctrlSuccess = DefaultChecker.alwaysSucceed(safeSecret, context.getConcernId(), controlCode);
		if(ctrlSuccess != 0)
			return ctrlSuccess;
		
		// Persist master safe secret
		privateKeyPem = safeSecret;
		
		defaultSerial = encodeSecretKey(key);
		// Setup Master Safe in XmlRessponse
		try {
			
			MasterLock newSafe = MasterLock.openExisting(context, defaultSerial);
			newSafe.setValidityTs("");
			int ret = newSafe.registerSecretKey(key, safeSecret, serial, keyName, isBackup);
			if(ret != 0)
				return ret;
					
			// PUT CONFIG in USER space and return success
			saveConfig();
			return 0;
		} catch (Exception e) {
			return -999;	// Internal error
		}
	}
	
	private int unlockWithPublicKey(String safeSecret, String safePublicKey, String keyName)
	{
		publicKeyPem = safePublicKey;
		PrivateKey skey = EzcUtils.loadPrivateKey(safeSecret, null);
		if(skey == null)
			return -740;
		PublicKey pkey = EzcUtils.loadPublicKey(safePublicKey);
		if(pkey == null)
			return -740;
		
		// Second, register public key in MasterLock
		defaultSerial = encodePublicKey(pkey);
		try {
			MasterLock newSafe = MasterLock.openExisting(context, defaultSerial);
			newSafe.setValidityTs("");
			int ret = newSafe.registerPublicKey(pkey, safeSecret, keyName);
			if(ret != 0)
				return ret;
			
			// PUT CONFIG in USER space and return success
			saveConfig();
	
			return 0;
		} catch (Exception e) {
			return -999;
		}
	}
	
	
	public static int unlockSafe(XmlResponse context, String safeSecret, String safePublicKey, String keyName, boolean replace) {
		try {
			MasterSafeManager safeManager = MasterSafeManager.load(context);
			if(safeManager == null)
				return -999;	// Internal error
			
			// First, saves the safe secret keys
			if(safeManager.hasPublicKey() && !replace)	// And you wouldnt expect to change the dedicated key ?
				return -100;
			
			int status = safeManager.unlockWithPublicKey(safeSecret, safePublicKey, keyName);
			return status;
		} catch (Exception e) {
			return -999;	// Internal error
		}
	}

	public static int createSafeWithSecret(XmlResponse context, SecretKey secretKey, String serial, String keyName,  boolean replace, String controlCode) {
		try {
			MasterSafeManager safeManager = MasterSafeManager.load(context);
			if(safeManager == null)
				return -999;	// Internal error
			
			// First, saves the safe secret keys
			if(safeManager.hasPublicKey() && !replace)	// And you wouldnt expect to change the dedicated key ?
				return -100;
			
			int status = safeManager.createSafe(secretKey, serial, keyName, false, controlCode);
			return status;
		} catch (Exception e) {
			return -999;	// Internal error
		}
	}
	
	public static boolean hasBackupKey(XmlResponse context) {
		MasterSafeManager ret = MasterSafeManager.load(context);
		if(ret == null)
			return false;	// Internal error
		return ret.hasBackupGrant();
	}
	
	public static boolean hasRegularKey(XmlResponse context) {
		MasterSafeManager ret = MasterSafeManager.load(context);
		if(ret == null)
			return false;	// Internal error
		return ret.hasNonBackupGrant();
	}
	

	
	public String getPublicKeyPem() {
		return publicKeyPem;
	}
	
	public boolean hasPublicKey() {
		if((publicKeyPem == null) || ("".equals(publicKeyPem)))
			return false;
		return true;
	}

	
	public boolean isSetupPending()
	{
		if(hasPublicKey())
			// Already setup 
			return false;
		// Has a safe preset but no key defined
		if(AccountManager.getPublicKey(context.getWorkspace().getUsername()) != null)
			return true;
		return false;
	}
	
	
	public static int addSafes(String safes, XmlResponse context) {
		try {
			if(safes == null || "".equals(safes))
				return 0;
			// Retrieve list of id/serial sperator ';'
			String[] arrSafes = Constants.SEMICOLON.split(safes);
			// For each add it
			for(String safe : arrSafes)
			{
				safe = safe.replace(" ", "");	// Trim spaces
				int n = safe.indexOf("/");
				if(n <= 0)
				{
					Log.logWithWriter("DEFAULT", "Wrong safe/secret " + safe, 0, null);
					return -740;	
				}
				// Retrieve the safe and open it with serial
				String concernId = safe.substring(0, n);
				String serial = safe.substring(n + 1);
				
				XmlResponse safeContext = new XmlResponse(concernId);

				safeContext.setWorkspace(context.getWorkspace().copy());
				safeContext.getWorkspace().setDomain(serial);
				
				// Feed USER context with serial ?
				SafeManager safeManager = safeContext.getSafeManager();
				int ret = safeManager.unlockWithSafeSecret();
				if(ret != 0)
					return ret;	// Error opening saved safes with serial
			}
			return 0;
		}
		catch(Throwable e)
		{
			context.logError(e);
			return -999;
		}
	}
	
	
	public int removeMasterLock(String username)
	{
		try {
			// Remove master safe config & codes
			Element codeElt = ConfigCode.getCodeElement(this.context.getParentResponse(), "mastersafe", "config");
			if(codeElt != null)
			{
				int status = ConfigCode.remove(this.context.getParentResponse().getConcernId(), "codes", "mastersafe", "config");
				if(status != 0)
					return status;
			
			}
			
			final String domainName = "master_lock";
			ConfigCodeManager configCodeManager = ConfigCodeManager.getInstance();
			String[] codeArr = configCodeManager.listKeys(context.getParentResponse(), domainName);
			if(codeArr != null)
			{
				for(int i = 0; i < codeArr.length; i++)
				{
					if(!"n/a".equals(codeArr[i]))
					{
						ConfigCode.remove(context.getConcernId(), "codes", domainName, codeArr[i]);
					}
				}
			}
		} catch (Exception e) {
			return -999;	
		}

		// Remove dedicated public key
		String publicKey = AccountManager.getPublicKey(username);
		if((publicKey == null) || ("".equals(publicKey)))
			return 0;
		
		return AccountManager.clearPublicKey(username);
	}

	
	////////////////////////
	// Private methods

	// Load Crypto manager properties
	private void initConfig(boolean setDefaults)
	{
		if(!loadConfig())
		{
			resetDefaults(setDefaults);
		}
	}
	
	

	// Save the algorithms & persisted system key
	private int saveConfig()
	{
		Element elt = new Element("configcode");
		elt.setAttribute("id", "mastersafe");
		elt.setAttribute("key", "config");

		addConfigElement(elt, "cipheralgorythm", cipherAlgorithm);
		addConfigElement(elt, "keyalgorythm", keyAlgorithm);
		addConfigElement(elt, "keysize", "" + keySize);
		addConfigElement(elt, "defaultserial", defaultSerial);
		addConfigElement(elt, "safepublickeypem", publicKeyPem);

		return ConfigCode.saveElement(context.getParentResponse(), elt);
	}
	
	private void addConfigElement(Element elt, String key, String value)
	{
		Element child = new Element(key);
		child.setText(value);
		elt.addContent(child);
	}
	
	// Retrieve algorithms & persisted Basic system key
	private boolean loadConfig()
	{
		Element elt = ConfigCode.getCodeElement(context.getParentResponse(), "mastersafe", "config");
		if(elt == null)
			return false;
		
		configLoaded = true;
		
		cipherAlgorithm = elt.getChildTextNormalize("cipheralgorythm");
		cipherAlgorithm = (cipherAlgorithm == null)?"" : cipherAlgorithm;
		keyAlgorithm = elt.getChildTextNormalize("keyalgorythm");
		keyAlgorithm = (keyAlgorithm == null)?"" : keyAlgorithm;
		defaultSerial = elt.getChildTextNormalize("defaultserial");
		defaultSerial = (defaultSerial == null)?"" : defaultSerial;

		String strKeysize = elt.getChildTextNormalize("keysize");
		keySize = EzcUtils.parseIntOrDefault(strKeysize, 256);
		
		publicKeyPem = elt.getChildTextNormalize("safepublickeypem");
		publicKeyPem = (publicKeyPem == null)?"" : publicKeyPem;

		return true;
	}
	
	public Element getGrantedKeys()
	{
		
		try {
			Element grantedKeys = new Element("grantedkeys");

			ConfigCode.addConfigCodes(context, grantedKeys, "master_lock", "useremail;validityts;keyname;isbackup;keytype;keysize");
			return grantedKeys;
		}
		catch(Throwable t)	// Return null if table not exists
		{
			return null;
		}
	}
	
	public boolean hasBackupGrant()
	{
		Element grantedKeys = new Element("grantedkeys");

		ConfigCode.addConfigCodes(context, grantedKeys, "master_lock", "useremail;validityts;keyname;isbackup");
		
		List<Element> keysElt = grantedKeys.getChildren();
		for(int i = 0; i < keysElt.size(); i++) {
			String isbackup = keysElt.get(i).getChildTextNormalize("isbackup");
			if("1".equals(isbackup))
				return true;
		}
		return false;
	}

	public boolean hasNonBackupGrant()
	{
		Element grantedKeys = new Element("grantedkeys");

		ConfigCode.addConfigCodes(context, grantedKeys, "master_lock", "useremail;validityts;keyname;isbackup");
		
		List<Element> keysElt = grantedKeys.getChildren();
		for(int i = 0; i < keysElt.size(); i++) {
			String isbackup = keysElt.get(i).getChildTextNormalize("isbackup");
			if(!"1".equals(isbackup))
				return true;
		}
		return false;
	}
	
	static public String encodePublicKey(PublicKey key) {
		return EzcUtils.sha1HexBytes(key.getEncoded());
		
	}
	
	static public String encodeSecretKey(SecretKey key) {
		return EzcUtils.sha1HexBytes(key.getEncoded());
	}

	public int createKeyForSafe(String safeSecret, String concernId, SecretKey sKey, String keyName, String isBackup, boolean fullPermissions)
	{
		try
		{
			// Open or throw error 
			int ret = openSafe(context, safeSecret, concernId);
			if(ret != 0)
			{
				String serial = encodeSecretKey(sKey);
				Element errElt = new Element("createkeyerror");
				errElt.setText(serial);
				context.addCommandResponse(errElt);
				return ret;
			}
			
			return createKeyInSafe(safe.getLockSecret(), sKey, keyName, isBackup, fullPermissions);
		}
		catch (Exception e)
		{
			return -999;	
		}
	}
	
	// Pre-requisite: safe initialized with the right secret
	public int createKeyInSafe(String safeSecret, SecretKey sKey, String keyName, String isBackup, boolean fullPermissions)
	{
		try
		{
			String serial = encodeSecretKey(sKey);
			
			if((safeSecret == null) || "".equals(safeSecret))
			{
				// The safe is not opened right
				Element errElt = new Element("createkeyerror");
				errElt.setText(serial);
				context.addCommandResponse(errElt);
				return -999;
			}
			
			// Create it (won't erase)
			MasterLock newSafe = MasterLock.openExisting(context, serial);
			newSafe.setValidityTs("");
			int ret = newSafe.registerSecretKey(sKey, safeSecret, keyName, isBackup, fullPermissions);
			if(ret != 0)
			{
				Element errElt = new Element("createkeyerror");
				errElt.setText(serial);
				context.addCommandResponse(errElt);
			}
			return ret;
		}
		catch (Exception e)
		{
			return -999;
		}
		
	}
	
	// Returns the key size of the safe key with the given serial, or -1 if not found
	public int getKeyStatus(String serial)
	{
		MasterLock newSafe = MasterLock.openExisting(context, serial);
		if(newSafe == null)
			return -1;

		return newSafe.getKeySize();
	}
	
	// Checks each installed key of the user: its master lock must load and its serial must be registered for the user.
	// Returns 0 when all keys are valid, -501 when one is not, -999 when the keys cannot be listed
	public int verifyKeys(String userId)
	{
		Element keys = getGrantedKeys();
		if(keys == null)
			return -999;
		int result = 0;
		for(Element key : keys.getChildren())
		{
			String serial = key.getChildText("key");
			String[] accounts = MasterLock.findAccountsForSerial(serial);
			if(!new MasterLock(context, serial).loadMasterLock() || accounts == null || !java.util.Arrays.asList(accounts).contains(userId))
			{
				Log.logWithWriter(context.getConcernId(), "verifyKeys: key " + serial + " of " + userId + " is not valid", 0, null);
				result = -501;
			}
		}
		return result;
	}
	
	
	
	// Retrieve secret from user encrypted secret
	public int retrieveKey(XmlResponse context, SafeManager safeManager, String safeSecret)
	{
		return retrieveKeyWithSerial(context, safeManager, safeSecret, null);
		
	}
	
	public int retrieveKeyWithSerial(XmlResponse context, SafeManager safeManager, String safeSecret, String serial)
	{
		int ret = openSafe(context, safeSecret, serial);
		if(ret != 0)
			return ret;
		
		return decryptKey(context, safeManager);
	}
	
	
	
	// Assign actual secretKey if current lock secret unlock it
	public int decryptKey(XmlResponse context, SafeManager safeManager)
	{
		Lock2 lock = Lock2.open(safeManager.getContext(), safeManager.getUserKeyId());
		if(lock == null)
			return -501;	// The key is not linked to this session
		if("REVOKED".equals(lock.getUserPublicKeyPem()))
		{
			return -501;	// The key was revoked by owner
		}
		
		String encLockSecret = lock.getEncryptedLockSecret();
		
		// Decrypt lock secret
		PrivateKey skey = null;
		try {
			
			// Unpack safe saved encrypted secret
			
			skey = EzcUtils.loadPrivateKey(safe.getLockSecret(), null);
		} catch (Exception e) {
			return -501;
		}
		if(skey == null)
			return -501;

		String key = EzcUtils.decryptStringRsa(encLockSecret, skey);
		if(key == null)
			return -501;	// Corrupted key or wrong safe secret
		
		
		// Set secret key into safemanager and save it
		if(lock.unlockWithLockSecret(key) != 0)
			return -501;
		
		return safeManager.setSafeKeyAndSave( lock.getSafeKey() );
	}

	
	
	public int openSafe(XmlResponse context, String password, String serial)
	{
		
		String openSerial;
		if((serial == null) || ("".equals(serial)))
			openSerial = defaultSerial;
		else
			openSerial = serial;
		
		// Open the safe associated with current serial
		safe = MasterLock.openExisting(getContext(), openSerial);
		if(safe == null)
		{
			// null safeKey, the serial wasn't seeded by server
			Log.logMessageLevel(context, "CRYPTO ATTACK: trying to open master safe with wrong serial " + serial, 0);
			return -506;	// Error
		}
		else
			return safe.unlockLockSecret(password);
	}
	
	public String getSafeSecret(XmlResponse context, String serial)
	{
		
		String openSerial;
		if((serial == null) || ("".equals(serial)))
			openSerial = defaultSerial;
		else
			openSerial = serial;
		
		// Open the safe associated with current serial
		MasterLock safe = MasterLock.openExisting(getContext(), openSerial);
		if(safe == null)
			return null;	// Error
		else
			return safe.getControlCode();
	}
	
	public String getDefaultState()
	{
		return getSafeState((String)null);
	}
	
	public String getSafeState(String serial)
	{
		String openSerial;
		if((serial == null) || ("".equals(serial)))
			openSerial = defaultSerial;
		else
			openSerial = serial;
		
		// Open the safe associated with current serial
		MasterLock safeKey = MasterLock.openExisting(context, openSerial);
		if(safeKey == null)
			return "";	// null safeKey, the serial wasn't seeded by server
		else
			if("REVOKED".equals(safeKey.getEncryptedLockSecret()))
				return "";	// Key is REVOKED OR REMOVED
			else
				return safeKey.getEncryptedLockSecret();
	}
	
	

	// Access methods
	public XmlResponse getContext() {
		return context;
	}
	
	// Static methods implementation
	@SneakyThrows
	public static boolean isConfigured(XmlResponse resp)
	{
		MasterSafeManager safeManager =  MasterSafeManager.load(resp);	//Loads conf & system key
		if(safeManager == null)
			throw new Exception("Error loading MasterSafeManager");
		else
			return safeManager.hasPublicKey();
	}
	
	@SneakyThrows
	public static boolean needsSetupFor(XmlResponse resp)
	{
		MasterSafeManager safeManager =  MasterSafeManager.load(resp);	//Loads conf & system key
		if(safeManager == null)
			throw new Exception("Error loading MasterSafeManager");
		else
			return safeManager.isSetupPending();
	}
	
	
	/**
	 * Saves all safe and secret keys into authorization code
	 */
	public static int addSafesDefault(String safesAndSecrets, XmlResponse resp)
	{
		return addSafesWithPin(safesAndSecrets, resp, null);
	}

	/**
	 * Saves all safe and secret keys, encrypted with pairing pin into authorization code
	 */
	public static int addSafesWithPin(String safesAndSecrets, XmlResponse resp, String pin) {
		try {
			if(safesAndSecrets == null)
				return -740;
			String safesKeepAliveStr = "";
			
			if("".equals(safesAndSecrets))
			{
				// Nothing in the keepalive
			}
			else {
				// Retrieve list of id/serial sperator ';'
				String[] arrSafes = Constants.SEMICOLON.split(safesAndSecrets);
				int nmSafes = arrSafes.length;
				// For each add it
				if(nmSafes <= 0)
					return -740;

				MasterSafeManager safeManager =  MasterSafeManager.create(resp);	//Loads conf & system key

				for(String safe : arrSafes)
				{
					safe = safe.replace(" ", "");	// Trim spaces
					int n = safe.indexOf("/");
					if(n <= 0)
					{
						Log.logWithWriter("DEFAULT", "Wrong safe/secret " + safe, 0, null);
						return -740;	
					}
					// Retrieve the safe and open it with secret
					String concernId = safe.substring(0, n);
					String secret = safe.substring(n + 1);
					
					XmlResponse newResp = new XmlResponse(concernId);
					newResp.setWorkspace(resp.getWorkspace().copy());
					
					
					// Feed USER context with serial
					int ret = safeManager.retrieveKeyWithSerial(newResp, newResp.getSafeManager(), secret, pin);
					if(ret == 0)
					{
						if(!"".equals(safesKeepAliveStr))	// Add separator if needed
						{
							safesKeepAliveStr += ";";
						}
						safesKeepAliveStr += concernId + "/" + newResp.getWorkspace().getDomain();
					}
				}
			}
			
			// Create session with keepalive for all safes and secrets
			PairingChallenge identity = new PairingChallenge();
			identity.setPin(safesKeepAliveStr);
			identity.setSessionId(resp.getWorkspace().getSessionKey());
	
			
			// Calculate random pairing challenge to be sent by other side (The very challenge is euivalent to the new session ID)
			
			
			Element respElt = new Element("pairingpin");
			respElt.setText(identity.generateCode(resp, resp.getWorkspace().getSessionId()));	// Add identity for pairing
			resp.addCommandResponse(respElt);
			
			Element respElt2 = new Element("safekeepalive");
			respElt2.setText(safesKeepAliveStr);	// Store pairing identity, this will be the new connection ID 
			resp.addCommandResponse(respElt2);
			

			int ret = PairingStore.savePairing(resp, identity);
			if(ret == 0)
				return 0;
			
			return ret;
		}
		catch(Throwable e)
		{
			resp.logError(e);
			return -999;
		}
	}
	
	/**
	 * Restores session based on given identity (coming from cookie)
	 * @param httpResp	(optional)
	 * @param pins		(optional)
	 */
	public static int openSession(XmlResponse resp, PairingChallenge identity, HttpServletRequest httpReq, HttpServletResponse httpResp, Map<String, String> pins)
	{
		// Upon login, get back keepalive and write back safes/secrets to browser
		String safesKeepAliveStr = identity.getPin();
		
		if(safesKeepAliveStr == null || "".equals(safesKeepAliveStr))
		{
			// Nothing in the keepalive
			safesKeepAliveStr = "";
		}
		else
		{
			
			// Retrieve list of id/serial sperator ';'
			String[] arrSafes = Constants.SEMICOLON.split(safesKeepAliveStr);
			int nmSafes = arrSafes.length;
			// For each add it
			if(nmSafes <= 0)
				return 0; // No danger (despite hack ?)
			
			for(String safe : arrSafes)
			{
				safe = safe.replace(" ", "");	// Trim spaces
				int n = safe.indexOf("/");
				if(n <= 0)
				{
					Log.logWithWriter("DEFAULT", "Wrong safe/secret " + safe, 0, null);
					return -740;	
				}
				// Retrieve the safe and open it with serial
				String concernId = safe.substring(0, n);
				String secret = "";
				if(n < safe.length() - 1)
					secret = safe.substring(n + 1);
				
				// Store ciphered secret in Session cookie
				String yssid = "yssid_" + concernId;
				EzcUtils.setCookie(httpReq, httpResp, yssid, secret);
				if(pins != null)
					pins.put(yssid, secret);
			}
		}
		
		if(pins != null)
			pins.put("y3sid", identity.getSessionId());	// Add y3sid in pins too
			
		return MasterSafeManager.authorizeSession(resp, identity.getSessionId(), identity.getCode());
	}
	
	
	private static int authorizeSession(XmlResponse resp, String pairingChallenge, String pairingResponse)
	{
		try {
			if(pairingChallenge == null || "".equals(pairingChallenge))
			{
				return -999;	// Bad config
			}
			
			int maxPairingTries = 3;
	
			SessionInfo identity = new SessionInfo();
			
			for(int i = 0; i < maxPairingTries; i++)
			{
				// Extract pairing values
				int ret = SessionTokens.readSession(resp, pairingChallenge, identity);   // Get back from temporary browser session ID the pairing identity
				if(ret != 0)
					return ret;	// pairing key not found (invalid session)
	
				identity.setClientInfo(pairingResponse);	// Add response to challenge
				
				// Re-Save & check if saved or not: asynchronous pairing management
				
				ret = SessionTokens.writeSession(resp, pairingChallenge, identity);
				if(ret == -300)
				{
					// Async save
					continue;	// We must replay completely 
				}
				
				return ret;
			}
			return -300;	// Session pairing still pending after all tries
		}
		catch(Throwable t)
		{
			Log.logException(t);
			return -999;
		}
	}
	
	
	public static String getSafePublicKey(String safeId)
	{
		MasterSafeManager safeManager = null;
		safeManager = MasterSafeManager.createFromId(safeId);	//Loads conf & system key
		
		if(safeManager == null)
			return null;
		
		String ret = safeManager.getPublicKeyPem();
		if("".equals(ret))
			ret = null;
		
		return ret;
	}
	
	
	public static String getSafeSecrets(XmlResponse resp, String safePin, String securedChannelPin, String safesId[]) {
		try {
			String safesAndSecrets = "";	// Master result
			MasterSafeManager safeManager = MasterSafeManager.load(resp);
			if(!safeManager.hasPublicKey())
				return null;	// Master safe must be set
			
			if(safesId == null || safesId.length <= 0)
				return null;
	
			
			// For each add it
			for(String safe : safesId)
			{
				XmlResponse newResp = new XmlResponse(safe);

				newResp.setWorkspace(resp.getWorkspace().copy());
				
				// Feed USER context with serial
				int ret = safeManager.retrieveKeyWithSerial(newResp, newResp.getSafeManager(), securedChannelPin, safePin);
				
				if(!"".equals(safesAndSecrets))	// Add separator if needed
					safesAndSecrets += ";";
				
				if(ret == 0)
					// Store secret of each safe
					safesAndSecrets += safe + "=" + newResp.getWorkspace().getDomain();
				else
					safesAndSecrets += safe + "=";	// Security hack
			}
			return safesAndSecrets;	// Safes/secret in safe 
		}
		catch(Throwable e)
		{
			resp.logError(e);
			return null;
		}
	}
	
	
	// Check if safe & secret keep-alive is valid or revoked
	public static boolean isSafeValid(XmlResponse resp, String keepaliveId) {
		XmlResponse topRespContext = new XmlResponse(keepaliveId, true);
		// First search lock secret from user space
		Lock2 lock2 =  Lock2.open(topRespContext, EzcUtils.getUserKey(resp.getWorkspace()));

		if(lock2 == null)
		{
			return false;	// Key not even found in safe
		}
		
		String encLockSecret = lock2.getEncryptedLockSecret();
		String validityTs = lock2.getValidityTs();
		
		if((encLockSecret == null) || "".equals(encLockSecret) || "REVOKED".equals(encLockSecret))
		{
			return false;		// The key was revoked by owner
		}
		
		if((validityTs == null) || "".equals(validityTs))
		{
			// No validity specified, alllowed forever
			return true;
		}
		
		String currentTs = EzcUtils.currentTimestamp();
		if(currentTs.compareTo(validityTs) <= 0)
		{
			return true;
		}

		// Out of validity date range
		return false;
	}
}
