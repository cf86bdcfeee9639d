/*
 * Manages the per-concern lock: its settings persist as the "safe"/"config" config code, and a
 * nonzero safeLock marks it as locked. Activation creates an AES safe key and opens the owner's
 * Lock2 with it. That key is then stored for the session, encrypted under a fresh cookie key kept
 * on the workspace, and unlockWithSafeSecret reverses this on each request. Operations that need
 * safeKey (key creation, storage tickets, file key unwrapping) call unlockWithSafeSecret first.
 * Owner checks, per-user key programming markers and granted-key listings all live in config
 * codes. Methods return 0 on success and negative status codes on failure.
 */
package com.evdavo.ezcnet.lock;

import com.evdavo.ezcnet.Base64Codec;
import com.evdavo.ezcnet.Concern;
import com.evdavo.ezcnet.ConcernProcessor;
import com.evdavo.ezcnet.ConfigCode;
import com.evdavo.ezcnet.EmailAddress;
import com.evdavo.ezcnet.EzcUtils;
import com.evdavo.ezcnet.Log;
import com.evdavo.ezcnet.RoleVisibility;
import com.evdavo.ezcnet.UserCredentials;
import com.evdavo.ezcnet.XmlResponse;
import com.evdavo.ezcnet.concern.EmailBuilder;
import com.evdavo.ezcnet.concern.TemplateLoader;
import com.evdavo.storage.DrivePreferences;
import com.evdavo.storage.StorageTicket;
import com.evdavo.storage.billing.SubscriptionService;
import com.evdavo.storage.counter.CounterStore;
import com.evdavo.storage.concern.ConcernStore;
import com.evdavo.storage.concern.MountsCursor;
import com.evdavo.storage.config.ConfigCodeManager;
import com.evdavo.storage.drive.DriveManager;
import com.evdavo.storage.kvstorage.codes.TempCodes;
import com.evdavo.storage.pairing.PairingChallenge;

import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.crypto.SecretKey;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom2.Element;

public class SafeManager {
	/**
	 * Request/response this manager reads the workspace and concern id from and appends command
	 * response elements to.
	 */
	private XmlResponse context = null;
	/**
	 * AES key for this concern. It is set by activation, by unlockWithSafeSecret or by
	 * setSafeKeyAndSave, and is nulled whenever the lock is found open.
	 */
	private SecretKey safeKey = null;
	/**
	 * These three settings are persisted by saveConfig; resetDefaults puts them back to these same
	 * values.
	 */
	private String cipherAlgorithm = "AES/CBC/PKCS5Padding";
	private String keyAlgorithm = "AES";
	private int keySize = EzcUtils.maxKeySize;
	// User locks
	private int safeLock = 0; // 0: lock is disabled, otherwise enabled
	/**
	 * Persisted with the config; loadConfig turns a missing element into an empty string.
	 */
	private String publicBackupKeyPem = "";
	private String encryptedBackupKey = "";
	private String challenge = "";
	private boolean pendingFlag = false;
	private PrivateKey privateKey = null;
	private boolean enabledFlag = true;

	/**
	 * Only stores the context and does not load config, so safeLock stays 0 until loadConfig runs;
	 * create does that.
	 */
	public SafeManager(XmlResponse context) {
		this.context = context;
	}

	/**
	 * Loads the stored config, or writes a default unlocked config when none exists, before
	 * returning the manager.
	 */
	public static SafeManager create(XmlResponse con) {
		SafeManager manager = new SafeManager(con);
		manager.loadOrDefaultConfig();
		return manager;
	}

	/**
	 * Resets the algorithms and the lock flag, then saves. The backup key and challenge fields
	 * keep their current values.
	 */
	private void resetDefaults() {
		cipherAlgorithm = "AES/CBC/PKCS5Padding";
		keyAlgorithm = "AES";
		keySize = EzcUtils.maxKeySize;
		safeLock = 0;
		saveConfig();
	}

	/**
	 * Activates the lock for the current owner: -500 for a non-owner, -700 if already locked, -999
	 * on any exception. A new safe key is generated and used to open the owner's Lock2. The
	 * activation email goes out only when that lock call returns 0.
	 */
	public int sendActivationEmail(String smtp, String email) {
		try {
			if (!isOwner(context.getWorkspace()))
				return -500;
			if (isSafeLocked())
				return -700;

			generateSafeKey();
			EmailBuilder emailBuilder = new EmailBuilder(context,
					TemplateLoader.loadTemplate("yobidrivetemplate"));
			emailBuilder.addRecipient(context.getWorkspace().getDisplayName());

			emailBuilder.setGreetings(true);
			emailBuilder.setSubjectTemplate("email-safemanager-activate-subject", context.getFriendlyName());
			emailBuilder.setTemplateType("SYSTEM");
			emailBuilder.setBodyTemplate("email-safemanager-activate-body", context.getFriendlyName());

			emailBuilder.setFooter(true);
			emailBuilder.setPretextTemplate("email-pretext", null);
			emailBuilder.setFooterTemplate("email-footer", null);
			emailBuilder.setCopyrightTemplate("email-copyright", null);
			// The owner's lock is keyed by getUserKeyId and keeps its keys; keys created for other
			// users use keepKeys false.
			Lock2 lock = Lock2.openOrCreate(context, getUserKeyId());
			lock.setKeepKeys(true);
			lock.setUserId(context.getWorkspace().getUserId());
			lock.setUserEmail(context.getWorkspace().getEmail());
			lock.setUserName(context.getWorkspace().getUsername());

			int status = lock.unlock(safeKey);
			// Success sets safeLock to 2, which isSafeLocked and unlockWithSafeSecret both treat
			// as locked. Any failure leaves the lock open at 0.
			if (status == 0) {
				safeLock = 2;
				emailBuilder.send();
			}
			else
				safeLock = 0;
			// Config and the session cookie are written on both branches. The storeSafeCookie
			// status is not checked; the Lock2 status is returned.
			saveConfig();
			storeSafeCookie();
			return status;
		} catch (Exception ex) {
			return -999;
		}
	}

	/**
	 * Creates a Lock2 for another user, opened with this concern's safe key. The session key is
	 * restored first, so any unlock failure status is returned unchanged. An empty email gives
	 * -740, an empty userId falls back to the email, and a null username becomes "".
	 */
	public int createKey(String email, String username, String userId, boolean sendEmail) {
		try {
			int status = unlockWithSafeSecret();
			if (status != 0) {
				return status;
			}
		
			if (email == null || "".equals(email))
				return -740;

			if (userId == null || "".equals(userId))
				userId = email;
			String keyUsername = username == null ? "" : username;
			
			UserCredentials keyUser = new UserCredentials();
			keyUser.setEmail(email);
			keyUser.setUserId(userId);
			keyUser.setUsername(keyUsername);
			// The owner check comes only after the credentials are built, so a non-owner still
			// gets -740 for an empty email rather than -500.
			if (!isOwner(context.getWorkspace()))
				return -500;
			
			Lock2 lock = Lock2.open(context, EzcUtils.getUserKey(keyUser));
			lock.setKeepKeys(false);
			lock.setUserId(keyUser.getUserId());
			lock.setUserEmail(keyUser.getEmail());
			lock.setUserName(keyUser.getUsername());
			// An empty validity means no expiry to isKeyAccessible and grantKeyAccess.
			lock.setValidityTs("");

			status = lock.unlock(safeKey);
			
			// On failure the email is echoed in a createkeyerror response element so the client
			// can tell which user failed.
			if (status != 0) {
				Element errResp = new Element("createkeyerror");
				errResp.setText(email);
				context.addCommandResponse(errResp);
			}
			return status;
		} catch (Exception ex) {
			return -999;
		}
	}

	/**
	 * Builds credentials that use the email as userId and username, then passes them to shareKey.
	 * An empty email gives -110.
	 */
	public int createKeyFor(String userEmail) {
		if (userEmail == null || "".equals(userEmail))
			return -110;
		
		UserCredentials keyUser = new UserCredentials();
		keyUser.setEmail(userEmail);
		keyUser.setUserId(userEmail);
		keyUser.setUsername(userEmail);
		return shareKey(keyUser);
	}

	/**
	 * Owner only (-500). The owner's own email is refused with -700. After restoring the session
	 * key, it calls Lock2.revoke on the user key derived from keyUser and returns that status.
	 */
	public int shareKey(UserCredentials keyUser) {
		if (!isOwner(context.getWorkspace()))
			return -500;
		if (keyUser.getEmail().equals(context.getWorkspace().getEmail()))
			return -700;

		int status = unlockWithSafeSecret();
		if (status != 0) {
			return status;
		}
		status =  Lock2.revoke(context, EzcUtils.getUserKey(keyUser));
		return status;
	}

	private void generateSafeKey() {
		safeKey = EzcUtils.generateAesKey();
	}

	/**
	 * Delegates key retrieval to MasterSafeManager, passing this manager so it can act on it. A
	 * null master or any exception gives -999.
	 */
	public int requestKey(String secret) {
		MasterSafeManager master;
		try {
			master = MasterSafeManager.create(context);
		if (master == null) {
			Log.logMessageLevel(context, "openDoorWithSecret failed loading masterSafeManager", 0);
			return -999;
		}
		return master.retrieveKey(context, this, secret);
		}catch (Exception ex) {
			return -999;
		}

	}

	public static int addSafesDefault(String email,  XmlResponse creationInfo) {
		return MasterSafeManager.addSafesDefault(email, creationInfo);
	}

	public static int addSafes(String concernId,  XmlResponse creationInfo) {
		return MasterSafeManager.addSafes(concernId, creationInfo);
	}

	/**
	 * Session opening is handled entirely by MasterSafeManager.openSession.
	 */
	public static int handleRequest(XmlResponse ezc, PairingChallenge pairingChallenge, HttpServletRequest req,
			HttpServletResponse resp, Map workMap) {
		return MasterSafeManager.openSession(ezc, pairingChallenge, req, resp, workMap);
	}

	/**
	 * Returns the master's default state, or null with a log entry when the master cannot be
	 * created. No exception handling here, so exceptions reach the caller.
	 */
	public String getLockSecret() {
		MasterSafeManager master = MasterSafeManager.create(context);
		if (master == null) {
			Log.logMessageLevel(context, "getMyLockSecret failed loading masterSafeManager", 0);
			return null;
		}
		return master.getDefaultState();
	}

	/**
	 * Replaces the in-memory key and re-stores it for the session, returning storeSafeCookie's
	 * status.
	 */
	protected int setSafeKeyAndSave(SecretKey key) {
		safeKey = key;
		return storeSafeCookie();
	}

	/**
	 * Drops the in-memory key and the session's temp code (see storeSafeCookie), so the safe stays
	 * closed to this session until it is opened again.
	 */
	public int clearSafeKey() {
		safeKey = null;
		return ConfigCodeManager.getInstance().deleteSessionConfig(context, "codes", "safe", "TMP_" + context.getWorkspace().getSessionId());
	}

	private int storeSafeCookie() {
		// Store the safe key, encrypted with a fresh cookie key, as a session temp code; the cookie key goes to the safe cookie
		try {
			// The temp code expires after the workspace timeout, counted in seconds from now; for
			// example, a timeout of 1800 gives an expiry 30 minutes ahead.
			String sessionExpire = EzcUtils.addSeconds(EzcUtils.currentTimestamp(), context.getWorkspace().timeout);
			String sessionId = context.getWorkspace().getSessionId();
			if (sessionId == null || "".equals(sessionId)) {
				return -501;
			}
			SecretKey cookieKey = EzcUtils.generateAesKey();

			// getSafeKey must be non-null here. Otherwise the resulting exception is caught below
			// and -999 is returned. The Base64 text is what unlockWithSafeSecret later hands to
			// parseSecretKey after decrypting.
			String cypheredSafeKey = EzcUtils.encryptAes(Base64Codec.encode(getSafeKey().getEncoded()), cookieKey);
			int status = TempCodes.storeTempCode(context, sessionId, cypheredSafeKey, sessionExpire);
			if (status != 0)
				return status;
			// The cookie key is written only after the temp code is stored, so a failed store
			// leaves no cookie.
			setSafeCookie(Base64Codec.encode(cookieKey.getEncoded()));

		} catch (Throwable ex) {
			return -999;
		}
		return 0;
	}

	/**
	 * Keeps the cookie key both as the saved "safecookie" value and as the workspace domain.
	 * unlockWithSafeSecret reads it back through getDomain.
	 */
	private void setSafeCookie(String cookieContent) {
		context.getWorkspace().saveValue(context, "safecookie", cookieContent);
		context.getWorkspace().setDomain(cookieContent);
	}

	/**
	 * Restores safeKey for this request in two stages: the workspace domain is parsed into the
	 * cookie key, which then decrypts the session temp code. If the lock is open (safeLock <= 0),
	 * it clears safeKey and returns 0. Statuses: -501 when no cookie is present, -502 when the
	 * cookie or the decrypted key cannot be parsed, -503 when no temp code exists for the session.
	 */
	public int unlockWithSafeSecret() {
		if (safeLock <= 0) {
			safeKey = null;
			return 0;
		}
		String cookieString = context.getWorkspace().getDomain();

		String sessionId = context.getWorkspace().getSessionId();
		if (cookieString == null || "".equals(cookieString))
			return -501;
		SecretKey secret = EzcUtils.parseSecretKey(cookieString);
		if (secret == null) {
			Log.logWithWriter(context.getConcernId(), "CRYPTO ATTACK: wrong safe secret for user " + context.getWorkspace().getDisplayName(), 0, null);
			return -502;
		}
		// The same variable now holds the encrypted safe key read from the session temp code,
		// fetched with the workspace timeout.
		cookieString = TempCodes.getTempCodeRenewing(context, sessionId, context.getWorkspace().timeout);
		if (cookieString == null || "".equals(cookieString)) {
			if (cookieString == null || "".equals(cookieString))
				return -503;
		}
		cookieString = EzcUtils.decryptAes(cookieString, secret);

		if (cookieString == null || "".equals(cookieString))
			return -502;
		safeKey = EzcUtils.parseSecretKey(cookieString);
		if (safeKey == null) {
			return -502;
		}
		return 0;
	}

	/**
	 * Only checks that the session temp code exists, without decrypting it. safeKey is left
	 * unchanged when locked and nulled when open, and a missing code gives -999.
	 */
	public int checkSafeAccess() {
		if (safeLock <= 0) {
			safeKey = null;
			return 0;
		}

		String sessionId = context.getWorkspace().getSessionId();
		if (TempCodes.getTempCode(context, sessionId, context.getWorkspace().timeout) == null) {
			return -999;
		}
		return 0;
	}

	private void loadOrDefaultConfig() {
		if (!loadConfig()) {
			resetDefaults();
		}
	}

	/**
	 * Writes all settings as child elements of a configcode element with id "safe" and key
	 * "config". The child names, including the "algorythm" spelling, must match what loadConfig
	 * reads.
	 */
	private int saveConfig() {
		Element element = new Element("configcode");
		element.setAttribute("id", "safe");
		element.setAttribute("key", "config");

		addConfigElement(element, "cipheralgorythm", cipherAlgorithm);
		addConfigElement(element, "keyalgorythm", keyAlgorithm);
		addConfigElement(element, "keysize", "" + keySize);

		// User locks
		addConfigElement(element, "safelock", "" + safeLock);
		addConfigElement(element, "publicbackupkeypem", publicBackupKeyPem);
		addConfigElement(element, "encryptedsafebackupkey", encryptedBackupKey);
		addConfigElement(element, "challenge", challenge);
		return ConfigCode.saveElement(context, element);
	}

	private void addConfigElement(Element paramElement, String type, String value) {
		Element configElt = new Element(type);
		configElt.setText(value);
		paramElement.addContent(configElt);
	}

	/**
	 * Returns false only when no stored config exists. Missing children become "" for strings, 256
	 * for keysize and 0 for safelock, so a stored config without safelock loads as unlocked.
	 */
	private boolean loadConfig() {
		Element paramElement = ConfigCode.getCodeElement(context, "safe", "config");
		if (paramElement == null)
			return false;

		cipherAlgorithm = paramElement.getChildTextNormalize("cipheralgorythm");
		cipherAlgorithm = cipherAlgorithm == null ? "" : cipherAlgorithm;
		keyAlgorithm = paramElement.getChildTextNormalize("keyalgorythm");
		keyAlgorithm = keyAlgorithm == null ? "" : keyAlgorithm;
		String stringKeySize = paramElement.getChildTextNormalize("keysize");
		keySize = EzcUtils.parseIntOrDefault(stringKeySize, 256);

		// User locks
		String safeLockString = paramElement.getChildTextNormalize("safelock");
		safeLock = EzcUtils.parseIntOrDefault(safeLockString, 0);

		publicBackupKeyPem = paramElement.getChildTextNormalize("publicbackupkeypem");
		publicBackupKeyPem = publicBackupKeyPem == null ? "" : publicBackupKeyPem;
		encryptedBackupKey = paramElement.getChildTextNormalize("encryptedsafebackupkey");
		encryptedBackupKey = encryptedBackupKey == null ? "" : encryptedBackupKey;
		challenge = paramElement.getChildTextNormalize("challenge");
		challenge = challenge == null ? "" : challenge;
		return true;
	}

	/**
	 * Deletes the stored lock config, then every ready and every pending key marker of this
	 * concern. Only an exception while deleting the config returns -999. Marker removal statuses
	 * are ignored, and the in-memory fields keep their loaded values.
	 */
	public int processPendingKeys() {
		// Remove the stored safe config
		try {
			Element paramElement = ConfigCode.getCodeElement(context, "safe",
					"config");
			if (paramElement != null)
				ConfigCode.remove(context.getConcernId(), "codes", "safe", "config");
		} catch (Exception ex) {
			Log.logException(ex);
			return -999;
		}

		// Process ready keys
		List programmengKeys = getReadyKeys(context.getConcernId());
		if (programmengKeys != null) {
			for (String currentProgrammengKey : (List<String>) programmengKeys) {
				ConfigCode.remove(context.getConcernId(), "codes", "key_programming_ready", currentProgrammengKey);
			}
		}
		// Process pending keys
		List pendingKeys = getPendingKeys(context.getConcernId());
		if (pendingKeys != null) {
			for (String currentPendingKey : (List<String>) pendingKeys) {
				ConfigCode.remove(context.getConcernId(), "codes", "key_programming_pending", currentPendingKey);
			}

			return 0;
		}
		return 0;
	}

	public int getSafeLock() {
		return safeLock;
	}

	public SecretKey getSafeKey() {
		return safeKey;
	}

	public String getUserKeyId() {
		return EzcUtils.getUserKey(context.getWorkspace());
	}

	public XmlResponse getContext() {
		return context;
	}

	/**
	 * Lists the keys MountsCursor holds for the user. Each listed key serves both as the concern
	 * id for a fresh XmlResponse and as the concernId passed to programKey.
	 */
	public static void clearPendingKeys(XmlResponse con, String userEmail) {
		// Process pending keys
		MountsCursor mountCursor = new MountsCursor();
		List pendingKeys = mountCursor.listSubKeys(con, userEmail);
		if (pendingKeys != null) {
			for (String currentPendingKey : (List<String>) pendingKeys) {
				XmlResponse pendingcon = new XmlResponse(currentPendingKey);
				pendingcon.getSafeManager().programKey(currentPendingKey, userEmail);
			}
		}
	}

	/**
	 * An open lock grants access to everyone, and an empty email to no one. Otherwise a Lock2 must
	 * exist for the email and carry that same email. Its validity must be empty, not "REVOKED" and
	 * not earlier than now. Timestamps are compared as strings, so they must sort lexically in
	 * time order.
	 */
	public boolean isKeyAccessible(String userEmail) {
		if (!isSafeLocked()) {
			return true;
		}

		if (userEmail == null || "".equals(userEmail)) {
			return false;
		}

		boolean result = true;
		Lock2 lock = Lock2.open(context, userEmail);
		if (lock != null && lock.getUserEmail() != null && lock.getUserEmail().equals(userEmail)) {
			String validity = lock.getValidityTs();
			if (validity != null && validity.length() > 0) {
				if (validity.compareTo(EzcUtils.currentTimestamp()) < 0 || "REVOKED".equals(validity))
					result = false;
			}
		} else {
			result = false;
		}
			return result;
	}

	public int grantKeyAccess(UserCredentials keyUser) {
		return grantKeyAccess(keyUser, false);
	}
	
	/**
	 * Does nothing and returns 0 when the lock is open. Owner only (-500), and an empty email
	 * gives -740. Applies the same accessibility test as isKeyAccessible and calls createKey only
	 * when that test fails. For example, with notify true and createKey returning -760, a pending
	 * marker is saved and -760 is still returned.
	 */
	public int grantKeyAccess(UserCredentials keyUser, boolean notify) {
		try {
		if (!isSafeLocked()) {
			return 0;
		}
		if (!isOwner(context.getWorkspace()))
			return -500;
		if (keyUser == null || "".equals(keyUser.getEmail()))
			return -740;

		boolean isAccessible = true;
		Lock2 lock = Lock2.open(context, keyUser.getEmail());
		if (lock != null && lock.getUserEmail() != null && lock.getUserEmail().equals(keyUser.getEmail())) {
			String validity = lock.getValidityTs();
			if (validity != null && validity.length() > 0) {
				if (validity.compareTo(EzcUtils.currentTimestamp()) < 0 || "REVOKED".equals(validity))
					isAccessible = false;
			}
		} else {
			isAccessible = false;
		}

		if (!isAccessible) {
			int status = createKey(keyUser.getEmail(), keyUser.getUsername(), keyUser.getUserId(), false);
			
			if ((status == -760 || (status == -110)) && notify) {
				markKeyPending(context.getConcernId(), keyUser.getEmail());
			} else if (status == 0) {
				this.clearKeyProgrammingMarkers(context.getConcernId(), keyUser.getEmail());
			}
			return status;
		}
			return 0;
			
		}catch (Exception ex) {
			return -999;
		}
	}

	/**
	 * Stores "1" under the user's email; programKey acts only on that exact value.
	 */
	private int markKeyPending(String concernId, String userEmail) {
		int result = ConfigCode.saveCode(concernId, "key_programming_pending", userEmail, "1");
		return result;
	}

	/**
	 * Moves a pending key to ready: returns 0 without action unless the pending marker is "1". The
	 * ready marker is saved before the owners are emailed. The pending marker is removed last, and
	 * that removal's status is returned; if saving the ready marker fails, the pending marker
	 * stays.
	 */
	public int programKey(String concernId, String userEmail) {
		try {
			String sourceCode = ConfigCode.getCodeValue(concernId, "key_programming_pending", userEmail);
			if (!"1".equals(sourceCode)) {
				return 0;
			}
			int status = ConfigCode.saveCode(concernId, "key_programming_ready", userEmail, "1");
			if (status != 0)
				return status;


			EmailBuilder emailBuilder = new EmailBuilder(context,  TemplateLoader.loadTemplate("yobidrivetemplate"));
			emailBuilder.setTemplateType("SYSTEM");
			emailBuilder.addRecipients(getOwners());

			emailBuilder.setGreetings(true);
			emailBuilder.setSubjectTemplate("email-safemanager-keyreadyforprogramming-subject", context.getFriendlyName());
			emailBuilder.setBodyTemplate("email-safemanager-keyreadyforprogramming-body",
					context.getFriendlyName(), userEmail);
			emailBuilder.setFooter(true);

			emailBuilder.setDefaultTemplates();
			emailBuilder.send();
			status = ConfigCode.remove(concernId, "codes", "key_programming_pending", userEmail);
			return status;
		}catch (Throwable ex) {
			return -999;
		}
	}

	/**
	 * Removes the pending marker, then the ready marker, each only if present. A failed pending
	 * removal returns early and leaves the ready marker in place. Returns 0 when neither marker
	 * exists.
	 */
	public int clearKeyProgrammingMarkers(String concernId, String userEmail) {
		try {
			int status = 0;
			if (ConfigCode.getCodeValue(concernId, "key_programming_pending", userEmail) != null) {
				status = ConfigCode.remove(concernId, "codes", "key_programming_pending", userEmail);
			}
			if (status != 0)
				return status;
			
			if (ConfigCode.getCodeValue(concernId, "key_programming_ready", userEmail) != null) {
				status = ConfigCode.remove(concernId, "codes", "key_programming_ready", userEmail);
			}
			return status;
		}catch (Throwable ex) {
			return -999;
		}
	}
	
	public static boolean isKeyReady(String concernId, String userEmail) {
		return "1".equals(ConfigCode.getCodeValue(concernId, "key_programming_ready", userEmail));
	}

	public List getPendingKeys(String concernId) {
		return parseCodeList(concernId, "key_programming_pending");
	}

	public List getReadyKeys(String concernId) {
		return parseCodeList(concernId, "key_programming_ready");
	}

	/**
	 * Splits the stored code value into a list; a missing or empty value gives an empty list. A
	 * failure is logged and gives null, which callers must check. Arrays.asList yields a
	 * fixed-size list, so it cannot be added to or removed from.
	 */
	private List parseCodeList(String concernId, String elementName) {
		try {
			String codeElt = ConfigCode.getCodeValue(context, elementName);
			if (codeElt == null || "".equals(codeElt))
					return new ArrayList();
			String[] splitedString = EzcUtils.splitItems(codeElt);
			return Arrays.asList(splitedString);
		} catch (Throwable ex) {
			Log.logException(ex);
			return null;
		}
	}

	/**
	 * Owner only (-500), and an empty email gives -740. The safe_owner code, keyed by email with
	 * the display name as its value, is saved before the drive is added, so a failed drive add
	 * leaves that code behind. On success the new owner is emailed and given a key without a
	 * pending notification.
	 */
	public int makeOwner(UserCredentials keyOwner) {
		try {
			if (!isOwner(context.getWorkspace()))
				return -500;

			if (keyOwner == null || "".equals(keyOwner.getEmail()))
				return -740;
			ConfigCode.saveCode(context, context.getConcernId(), "safe_owner", keyOwner.getEmail(), keyOwner.getDisplayName());
			
			int status = 0;
			try {
				status = DriveManager.addOwnedDrive(context, keyOwner.getEmail(), context.getConcernId());
			} catch (Exception ex) {
				Log.logException(ex);
				return -999;
			}
			if (status == 0) {
				EmailBuilder emailBuilder = new EmailBuilder(context,  TemplateLoader.loadTemplate("yobidrivetemplate"));
				emailBuilder.addRecipient(keyOwner.getDisplayName());
				emailBuilder.setSubjectTemplate("email-safemanager-makeowner-subject", context.getFriendlyName());
				emailBuilder.setTemplateType("SYSTEM");
				emailBuilder.setBodyTemplate("email-safemanager-makeowner-body", context.getFriendlyName());
				emailBuilder.setDefaultTemplates();
				emailBuilder.setFooter(true);
				emailBuilder.send();

				status = grantKeyAccess(keyOwner);

			}
			return status;
		}catch (Exception ex) {
			return -999;
		}
	}

	/**
	 * Unless manage is set, the drive is added first and its failure stops the method. The code is
	 * saved keyed by the user id with that same id as its value, the form isOwner's first check
	 * matches.
	 */
	public static int setSafeOwner(XmlResponse con, String concernId, String keyOwnerUserId, boolean manage) {
		int status = 0;
		if (!manage) {
			try {
				status = DriveManager.addOwnedDrive(con, keyOwnerUserId, concernId);
			} catch (Exception ex) {
				Log.logException(ex);
				return -999;
			}
		}
		if (status == 0)
			status =  ConfigCode.saveCode(con, concernId, "safe_owner", keyOwnerUserId, keyOwnerUserId);
		return status;
	}
	
	public int removeOwner(UserCredentials keyOwner) {
		return removeOwnerKey(keyOwner, false);
	}

	/**
	 * Non-forced removal refuses the current user and the drive payer with -700. Status starts at
	 * -999, so an email with no safe_owner code returns -999. The removeOwnedDrive result is not
	 * used, and removal exceptions are only logged.
	 */
	public int removeOwnerKey(UserCredentials keyOwner, boolean forced) {
		int status = -999;
		if (keyOwner == null || "".equals(keyOwner.getEmail()))
			return -740;
		if (!forced && keyOwner.getEmail().equals(context.getWorkspace().getEmail()))
			return -700;
		try {
			if (!forced && keyOwner.getEmail().equals(DriveManager.getDrivePayer(context.getConcernId())))
				return -700;
		} catch (Exception ex) {
			Log.logExceptionFor(ex, context.getConcernId());
			return -999;
		} 
		try {
			String codeElt = ConfigCode.getCodeValue(context, "safe_owner", keyOwner.getEmail(), false);
			if (codeElt != null) {
				status  = ConfigCode.remove(context.getConcernId(), "codes", "safe_owner", keyOwner.getEmail());
				DriveManager.removeOwnedDrive(context, keyOwner.getEmail(), context.getConcernId());
			}
		}catch (Exception ex) {
			Log.logExceptionFor(ex, context.getConcernId());
		}

		return status;
	}

	/**
	 * Matches either a safe_owner code whose value equals the user id, or an owned drive equal to
	 * this concern id. Any exception counts as not an owner.
	 */
	public boolean isOwner(UserCredentials keyUser) {
		try {
			if (keyUser == null || "".equals(keyUser.getEmail())) {
				return false;
			}
			if (keyUser.getUserId() != null) {
				String userCert = ConfigCode.getCodeValue(context, "safe_owner", keyUser.getUserId());
				if (keyUser.getUserId().equals(userCert)) {
					return true;
				}
			}
			String[] drivesArray = DriveManager.getOwnedDrives(context, keyUser.getEmail());
			for (String currentDrive : drivesArray) {
				if (currentDrive != null && currentDrive.equals(context.getConcernId()))
					return true;
			}
		} catch (Throwable ex) {
			return false;
		}
		return false;

	}

	/**
	 * Each safe_owner entry's text is parsed as an email address and added in formatted form. On
	 * an exception, the entries collected so far are returned.
	 */
	public ArrayList getOwners() {
		ArrayList ownerList = new ArrayList();
		try {
			Element safeElement = new Element("owners");
			ConfigCode.addNamedCodes(context, safeElement, "safe_owner");

			List ownersElement = safeElement.getChildren();
			if (ownersElement != null) {
				for (Element currentOwner : (List<Element>) ownersElement) {
					String ownerString = currentOwner.getTextTrim();
					EmailAddress email = new EmailAddress(ownerString);
					ownerList.add(email.toFormattedString());
				}
			}

			return ownerList;
		} catch (Throwable ex) {
			return ownerList;
		}
	}

	/**
	 * After restoring the session key, returns an encoded ticket for a new id plus the backend URL
	 * as response elements. A null ticket makes encode throw, giving -999.
	 */
	public int getSafeTicket() {
		try {
			int status = unlockWithSafeSecret();
			if (status != 0) {
				return status;
			}
			StorageTicket sticket = createTicket();
			Element ticketElt = new Element("sticket");
			ticketElt.setText(sticket.encode());
			this.context.addCommandResponse(ticketElt);

			ticketElt = new Element("urls");
			ticketElt.setText(getSafeUrl());
			this.context.addCommandResponse(ticketElt);

			return 0;
		} catch (Throwable ex) {
			context.logError(ex);
			return -999;
		}
	}

	public StorageTicket createTicket() {
		return buildTicket(ConcernProcessor.generateId());
	}

	/**
	 * The value passed to setExpiry is the smaller of the drive's max size and the fixed cap. For
	 * example, a max size of 10000000000 gives 4000000000, while 2000000000 is used as is. The
	 * storage path value is a timestamp 60 seconds ahead.
	 */
	public StorageTicket buildTicket(String safeId) {
		try {
			StorageTicket sticket = new StorageTicket(context);
			sticket.setCipherAlgorithm("AES/CBC/PKCS5Padding");
			sticket.setSubscription("*");
			sticket.setPreviousId(safeId);
			long priorBytes = getPriorTransferBytes();
			CounterStore.readGlobalCounter(context.getConcernId(), "PRIORTRFBYTES");
			SubscriptionService.getCurrentSubscription(context.getConcernId());
			long maxByteCap = getMaxTransferBytes();
			if (maxByteCap < priorBytes)
				sticket.setExpiry(maxByteCap);
			else
				sticket.setExpiry(priorBytes);

			sticket.setFileId(getSafeUrl());
			sticket.setSessionId(context.getWorkspace().getUserId());
			sticket.setStoragePath(EzcUtils.addSeconds(EzcUtils.currentTimestamp(), 60));
			sticket.setUserId(EzcUtils.generateRandomHex(context));

			return sticket;
		} catch (Throwable ex) {
			context.logError(ex);
			return null;
		}
	}

	/**
	 * Resolves a file element from the cid, id and path attributes, then returns its ticket and
	 * physical path as response elements. Missing cid or id gives -110, a missing path gives -750.
	 * An empty historyts looks in the live folder tree; otherwise the concern history is searched.
	 * Visibility is checked on the folder or history entry, giving -500 on mismatch.
	 */
	public int fetchFileTicket(Element ticketRequest) {
		try {
			int status = unlockWithSafeSecret();
			if (status != 0) {
				return status;
			}

			String concernId = ticketRequest.getAttributeValue("cid");
			if (concernId == null || "".equals(concernId)) {
				return -110;
			}

			String fileId = ticketRequest.getAttributeValue("id");
			if (fileId == null || "".equals(fileId)) {
				return -110;
			}

			String folderPath = ticketRequest.getAttributeValue("path");
			if (folderPath == null || "".equals(folderPath)) {
				return -750;
			}

			String historyTs = ticketRequest.getAttributeValue("historyts");
			historyTs = historyTs == null ? "" : historyTs;

			// Visibility filters
			Concern concern = ConcernStore.loadConcernPlain(context, concernId);
			if (concern == null) {
				return -110;
			}
			concern.inheritAll(context);
			RoleVisibility visibilty = new RoleVisibility(context, concern, false);
			Element file = null;

			if ("".equals(historyTs)) {
				// Find folder path in concern and then find file in the list of files in this folder
				Element folder = concern.findElementByPath(context, folderPath);
				if (folder == null) {
					return -750;
				}
				String folderVisility = RoleVisibility.getVisibility(folder);
				if (visibilty.matches(folderVisility == null ? "" : folderVisility)) {

					List listFiles = folder.getChildren();

					// An empty folder gives -750, while a non-empty folder without the id falls
					// through to -110 below.
					if (listFiles != null && listFiles.size() > 0) {

						for (Object currentFile : listFiles) {
							file = (Element) currentFile;

							if (fileId.equals(file.getAttributeValue("id"))) {
								break;
							}

							// Resetting after each miss leaves file null when no child matches,
							// since the loop otherwise keeps the last element.
							file = null;

						}
					} else {
						return -750;
					}
				} else {
					return -500;
				}
			} else {
				// Find file in history
				List listFiles;

				listFiles = concern.getHistory().getChildren();
				Element historyElt = null;

				// A history entry matches only when both its systemts and fileid attributes match.
				for (Object currentHistoryObj : listFiles) {
					historyElt = (Element) currentHistoryObj;
					if (historyTs.equals(historyElt.getAttributeValue("systemts"))
							&& fileId.equals(historyElt.getAttributeValue("fileid"))) {
						break;
					}
					historyElt = null;
				}
				if (historyElt == null) {
					return -750;
				}
				String historyVisility = historyElt.getAttributeValue("visible");
				if (visibilty.matches(historyVisility == null ? "" : historyVisility)) {
					file = historyElt.getChild("file");
				} else {
					return -500;
				}
			}
			if (file == null) {
				return -110;
			}

			StorageTicket sticket = buildFileTicket(file);
			Element ticketElt = new Element("sticket");
			ticketElt.setText(sticket.encode());
			this.context.addCommandResponse(ticketElt);

			ticketElt = new Element("urls");
			String physicalPath = file.getAttributeValue("physicalpath");
			ticketElt.setText(physicalPath == null ? "" : physicalPath);
			this.context.addCommandResponse(ticketElt);

			return 0;
		} catch (Throwable ex) {
			context.logError(ex);
			return -999;
		}
	}

	/**
	 * Copies the file's stored attributes into a ticket. The cipher defaults to
	 * AES/CBC/PKCS5Padding, and an unparsable size becomes 0. The file key is unwrapped with
	 * safeKey, so unlockWithSafeSecret must run first. Any exception is logged and gives null.
	 */
	public StorageTicket buildFileTicket(Element file) {
		try {
			StorageTicket sticket = new StorageTicket(context);
			String cipherAlg = file.getAttributeValue("cipheralgorythm");
			sticket.setCipherAlgorithm((cipherAlg == null || "".equals(cipherAlg)) ? "AES/CBC/PKCS5Padding" : cipherAlg);
			sticket.setSubscription("*");
			sticket.setPreviousId(file.getAttributeValue("id"));
			String filesizeAttribute = file.getAttributeValue("size");
			sticket.setExpiry(EzcUtils.parseLongOrDefault(filesizeAttribute, 0L));
			sticket.setFileId(file.getAttributeValue("physicalpath"));
			sticket.setSessionId(context.getWorkspace().getUserId());
			sticket.setSecretKey(this.getFileKey(file));
			sticket.setStoragePath(EzcUtils.addSeconds(EzcUtils.currentTimestamp(), 60));
			sticket.setUserId(EzcUtils.generateRandomHex(context));
			sticket.setKeyMaterial(file.getAttributeValue("iv"));
			sticket.setCompression(file.getTextNormalize());
			sticket.setHashAlgorithm(file.getAttributeValue("rawfilemd5"));
			sticket.setIvString(file.getAttributeValue("hlc"));

			return sticket;
		} catch (Throwable ex) {
			context.logError(ex);
			return null;
		}
	}

	public int validateFileElement(Element file) {
		return 0;

	}

	/**
	 * Returns null when the file has no keybank attribute. Otherwise it unwraps that value using
	 * the concern id, the keysafe attribute (or ""), safeKey and the keyalgorythm attribute, which
	 * may be null.
	 */
	private SecretKey getFileKey(Element file) {

		String wrappedKey = file.getAttributeValue("keybank");
		wrappedKey = wrappedKey == null ? "" : wrappedKey;
		if ("".equals(wrappedKey))
			return null;
		String safeDomain = file.getAttributeValue("keysafe");
		safeDomain = safeDomain == null ? "" : safeDomain;
		String algorithm = file.getAttributeValue("keyalgorythm");
		return EzcUtils.unwrapSecretKey(context.getConcernId(), wrappedKey, safeDomain,
				safeKey, algorithm);
	}

	public long getPriorTransferBytes() {
		DrivePreferences drivePreferences = DrivePreferences.getInstance(context);
		return drivePreferences.getMaxSize();
	}

	/**
	 * Fixed cap of 4000000000 bytes, applied in buildTicket.
	 */
	public long getMaxTransferBytes() {
		return 4000000000L;
	}

	public String getSafeUrl() {
		String virtualUrl = ConfigCode.getBackendUrlOf(context);
		return virtualUrl;
	}
	
	/**
	 * Owner only (-500). Adds every safe_lock code with its useremail and validityts fields as a
	 * grantedkeys element. An exception is logged and gives -999.
	 */
	public int sendGrantedKeys() {
		try {
			if (!isOwner(context.getWorkspace()))
				return -500;
			Element grantedKeyElt = new Element("grantedkeys");
			ConfigCode.addConfigCodes(context, grantedKeyElt, "safe_lock", "useremail;validityts");
			this.context.addCommandResponse(grantedKeyElt);
			return 0;

		} catch (Throwable ex) {
				context.logError(ex);
		}
		return -999;
	}
	
	/**
	 * Same content as sendGrantedKeys, returned as an element instead. Null when the user is not
	 * an owner or an exception occurs.
	 */
	public Element getGrantedKeysElement() {
		try {
			if (!isOwner(context.getWorkspace()))
				return null;
			Element grantedKeyElt = new Element("grantedkeys");
			ConfigCode.addConfigCodes(context, grantedKeyElt, "safe_lock", "useremail;validityts");
			return grantedKeyElt;
			
		} catch (Throwable ex) {
			context.logError(ex);
		}
		return null;
	}
	
	/**
	 * Removes every safe_lock entry except "n/a" for owners; non-owners return silently. safeLock
	 * and the stored config are left unchanged.
	 */
	public void releaseSafeLocks() {
		try {
			if (!isOwner(context.getWorkspace()))
				return;

			String codeId = "safe_lock";
			String[] keys = ConfigCodeManager.getInstance().listKeys(context, codeId);
			if (keys == null) {
				return;
			}
			for (int keyIndex = 0; keyIndex < keys.length; keyIndex += 1) {
				if ("n/a".equals(keys[keyIndex]))
					continue;
				ConfigCode.remove(context.getConcernId(), "codes", codeId, keys[keyIndex]);
			}
		} catch (Throwable ex) {
			context.logError(ex);
		}
	}
	
	/**
	 * Owner only (-500); adds every safe_owner code as a safeowners response element.
	 */
	public int sendSafeOwners() {
		try {
			if (!isOwner(context.getWorkspace()))
				return -500;
			Element safeElement = new Element("safeowners");
			ConfigCode.addNamedCodes(context, safeElement, "safe_owner");
			this.context.addCommandResponse(safeElement);
			return 0;
		} catch (Throwable ex) {
			context.logError(ex);
			return -999;
		}
	}

	/**
	 * Any nonzero value counts as locked, including negatives. unlockWithSafeSecret and
	 * checkSafeAccess treat values <= 0 as open.
	 */
	public boolean isSafeLocked() {
		return (safeLock != 0);
	}
	
}
