/*
 * Keeps one master lock record per serial: a lock secret encrypted under a freshly generated AES
 * "shredder" key, and that shredder key wrapped with a registered RSA public key or secret key.
 * Registration sets the fields, maps the serial to the workspace account in system storage,
 * encrypts both layers and saves everything as a "configcode" XML element keyed by the serial.
 * Loading reads that element back and rejects it when its stored serial differs. The factories
 * then either save an emptied record or only clear fields. unlockLockSecret later recovers the
 * lock secret from the stored ciphertext, given the shredder key in encoded form.
 */
package com.evdavo.ezcnet.lock;

import com.evdavo.ezcnet.Base64Codec;
import com.evdavo.ezcnet.ConfigCode;
import com.evdavo.ezcnet.EzcUtils;
import com.evdavo.ezcnet.Log;
import com.evdavo.ezcnet.XmlResponse;
import com.evdavo.storage.kvstorage.Container;
import com.evdavo.storage.kvstorage.StorageLocator;
import com.evdavo.storage.kvstorage.StoreOptions;

import java.security.PublicKey;

import javax.crypto.SecretKey;

import org.jdom2.Element;

public class MasterLock {
	/**
	 * Set only by registration or unlockLockSecret; it is never written to storage, and loading
	 * leaves it as it was.
	 */
	private String lockSecret = null; // Master decrypted lock secret

	protected XmlResponse session = null;
	protected String encryptedLockSecret = ""; // Shredder key encrypted with the registered key
	protected String encryptedPrivateKeyPem = ""; // Lock secret encrypted with the shredder key
	protected String serial = ""; // Serial the master lock is bound to
	protected String validityTs = "";
	protected String keyName = ""; // Name of the locking key/certificate
	protected String controlCode = ""; // Optional user control code
	protected String publicKeyPem = ""; // Public key PEM, or a hash of the secret key
	protected String keyType = "RSA";
	/**
	 * Saved as an integer; loading falls back to -1 through parseIntOrDefault when the stored text
	 * is missing or not a number.
	 */
	protected int keySize;

	protected boolean isBackup = false;

	/**
	 * Does not load anything; fields keep their defaults until loadMasterLock or a registration
	 * method fills them.
	 */
	public MasterLock(XmlResponse session, String serialNumber) {
		this.session = session;
		this.serial = serialNumber;
	}

	public static MasterLock openOrCreate(XmlResponse session, String serialNumber) {
		// The lock is built on the parent response, so later saves and logs go through that
		// response rather than the one passed in.
		MasterLock lock = new MasterLock(session.getParentResponse(), serialNumber);
		lock.loadOrCreate();
		return lock;
	}

	public static MasterLock openExisting(XmlResponse session, String serialNumber) {
		MasterLock lock = new MasterLock(session.getParentResponse(), serialNumber);
		lock.loadIfPresent();
		return lock;
	}

	/**
	 * The public-key path always marks the lock as a backup and leaves keyType and keySize at
	 * their current values. Serial registration runs first, so a failure there returns its code
	 * before anything is encrypted or saved.
	 */
	public int registerPublicKey(PublicKey theKey, String lockSecretHex, String lockSecretName) {
		this.lockSecret = lockSecretHex;
		this.keyName = lockSecretName;
		this.isBackup = true;

		publicKeyPem = EzcUtils.toPemPublicKey(theKey);

		int myError = registerSerial();
		if (myError != 0) {
			return myError;
		}

		return storeWithPublicKey(theKey);
	}

	public int registerSecretKey(SecretKey theKey, String lockSecretHex, String lockSecretName, String userControlCode, boolean newIsBackup) {
		return registerSecretKeyWithAlgorithm(theKey, lockSecretHex, lockSecretName, userControlCode, newIsBackup, null);
	}

	public int registerSecretKeyWithAlgorithm(SecretKey theKey, String lockSecretHex, String lockSecretName,
			String userControlCode, boolean newIsBackup, String algorithmName) {
		this.lockSecret = lockSecretHex;
		this.keyName = lockSecretName;
		// The key's own algorithm name is used unless a non-null override is given.
		this.keyType = (algorithmName == null ? theKey.getAlgorithm() : algorithmName);
		this.isBackup = newIsBackup;
		this.controlCode = userControlCode;
		// For secret keys this field stores only a SHA-256 digest of the key's Base64 encoding,
		// never the key itself.
		publicKeyPem = EzcUtils.sha256Base64(Base64Codec.encode(theKey.getEncoded()));
		keySize = EzcUtils.getKeySizeBits(theKey);

		int myError = registerSerial();
		if (myError != 0) {
			return myError;
		}

		return storeWithSecretKey(theKey);
	}

	private int storeWithSecretKey(SecretKey theKey) {
		try {
			if (theKey == null)
				return -999;

			SecretKey aesShredderKey = EzcUtils.generateAesKey();

			// Inner layer: the lock secret is encrypted under a new random AES key, so each
			// registration yields a different ciphertext.
			encryptedPrivateKeyPem = EzcUtils.encryptAes(lockSecret, aesShredderKey);

			// Outer layer: the shredder key's Base64 encoding is encrypted with the caller's key.
			// unlockLockSecret later needs the shredder key itself to reverse the inner layer.
			encryptedLockSecret = EzcUtils.encryptAes(Base64Codec.encode(aesShredderKey.getEncoded()), theKey);

			return saveMasterLock();

		} catch (Throwable t) {
			session.logError(t);
			return -999;
		}
	}

	private int storeWithPublicKey(PublicKey theKey) {
		try {
			if (theKey == null)
				return -999;

			SecretKey aesShredderKey = EzcUtils.generateAesKey();

			encryptedPrivateKeyPem = EzcUtils.encryptAes(lockSecret, aesShredderKey);

			// Same two-layer scheme as storeWithSecretKey, except that the shredder key is wrapped
			// with RSA under the registered public key.
			encryptedLockSecret = EzcUtils.encryptStringRsa(Base64Codec.encode(aesShredderKey.getEncoded()), theKey);

			return saveMasterLock();

		} catch (Throwable t) {
			session.logError(t);
			return -999;
		}

	}

	/**
	 * Fails with -999 when the workspace yields no account key or storage throws. Otherwise it
	 * returns the storage result as is, so any nonzero result aborts the registration.
	 */
	private int registerSerial() {
		// Account id of the lock needs to be registered for serial.
		String accountId = EzcUtils.getUserKey(session.getWorkspace());
		if (accountId == null || "".equals(accountId)) {
			return -999;
		}
		int putResult;
		try {
			putResult = StorageLocator.getStorage().addRecord(Container.SYSTEM, "SERIALTOACCOUNT", serial, "", accountId);
		} catch (Exception e) {
			Log.logMessageLevel(session, "Error registering " + accountId + " for serial " + serial, 0);
			return -999;
		}

		return putResult;
	}

	public static String[] findAccountsForSerial(String lockSerial) {
		if (lockSerial == null || "".equals(lockSerial)) {
			return null;
		}
		// Reads the accounts recorded by registerSerial under the same container, table and serial
		// key.
		return StorageLocator.getStorage().readSplit(Container.SYSTEM, "SERIALTOACCOUNT", lockSerial, "");
	}

	public boolean loadMasterLock() {
		// Looks up the element by id "master_lock" and the serial, matching the attributes that
		// saveMasterLock writes.
		Element retElement = ConfigCode.getCodeElement(session, "master_lock", serial);

		if (retElement == null)
			return false;

		String fieldData = null;

		isBackup = "1".equals(retElement.getChildTextNormalize("isbackup"));

		fieldData = retElement.getChildTextNormalize("encryptedlocksecret");
		encryptedLockSecret = (fieldData == null ? "" : fieldData);

		fieldData = retElement.getChildTextNormalize("encryptedprivatekeypem");
		encryptedPrivateKeyPem = (fieldData == null ? "" : fieldData);

		fieldData = retElement.getChildTextNormalize("validityts");
		validityTs = (fieldData == null ? "" : fieldData);

		fieldData = retElement.getChildTextNormalize("keyname");
		keyName = (fieldData == null ? "" : fieldData);

		fieldData = retElement.getChildTextNormalize("controlcode");
		controlCode = (fieldData == null ? "" : fieldData);

		fieldData = retElement.getChildTextNormalize("publickeypem");
		publicKeyPem = (fieldData == null ? "" : fieldData);

		fieldData = retElement.getChildTextNormalize("keytype");
		// An empty or missing key type falls back to "RSA", the same as the field default.
		keyType = (fieldData == null || "".equals(fieldData) ? "RSA" : fieldData);

		fieldData = retElement.getChildTextNormalize("keysize");
		keySize = EzcUtils.parseIntOrDefault(fieldData, -1);

		fieldData = retElement.getChildTextNormalize("serial");
		// Case codeid and real serial aren't the same : corruption !
		if (!serial.equals(fieldData)) {
			Log.logMessage(session, "Wrong serial number " + fieldData + " in master lock for serial " + serial);
			return false;
		}

		return true;
	}

	/**
	 * Resets only the two ciphertexts and the validity timestamp; key name, control code, key
	 * hash, type and size are kept.
	 */
	private void clearLock(boolean saveLock) {
		encryptedLockSecret = "";
		encryptedPrivateKeyPem = "";
		validityTs = "";

		if (saveLock) {
			// Overwrites the stored record for this serial with the emptied values; the save
			// result is discarded.
			saveMasterLock(); // Void storage
		}
	}

	/**
	 * Writes every persisted field under the tag names that loadMasterLock reads, and returns the
	 * status from ConfigCode.saveElement.
	 */
	public int saveMasterLock() {
		Element retElement = new Element("configcode");

		retElement.setAttribute("id", "master_lock");
		retElement.setAttribute("key", serial);

		addTextChild(retElement, "isbackup", (isBackup ? "1" : "0"));

		addTextChild(retElement, "encryptedlocksecret", encryptedLockSecret);
		addTextChild(retElement, "encryptedprivatekeypem", encryptedPrivateKeyPem);
		addTextChild(retElement, "validityts", validityTs);
		addTextChild(retElement, "serial", serial);

		addTextChild(retElement, "keyname", keyName);
		addTextChild(retElement, "controlcode", controlCode);
		addTextChild(retElement, "publickeypem", publicKeyPem);

		addTextChild(retElement, "keytype", keyType);
		addIntChild(retElement, "keysize", keySize);

		return ConfigCode.saveElement(session, retElement);
	}

	// Loads the master lock, or stores an empty one when none exists
	public void loadOrCreate() {
		if (loadMasterLock() == true) {
			return;
		}

		// Reached when nothing loads or the serial check fails, so a valid empty record is saved
		// for this serial.
		clearLock(true);
	}

	// Loads the master lock, or clears the fields without storing
	public void loadIfPresent() {
		if (loadMasterLock() == true) {
			return;
		}
		clearLock(false);
	}

	private void addTextChild(Element parentElement, String tagName, String tagValue) {
		Element child = new Element(tagName);

		child.setText(tagValue);
		parentElement.addContent(child);
	}

	private void addIntChild(Element parentElement, String tagName, int tagValue) {
		Element child = new Element(tagName);

		child.setText(String.valueOf(tagValue));
		parentElement.addContent(child);
	}

	public void setValidityTs(String newValidityTs) {
		validityTs = newValidityTs;
	}

	public String getEncryptedLockSecret() {
		return encryptedLockSecret;
	}

	/**
	 * encodedKey must be the shredder key. It returns -502 when no AES key can be parsed from it,
	 * or -501 when decryption gives null. Because the assignment comes first, a -501 result also
	 * sets lockSecret to null. It returns 0 on success.
	 */
	public int unlockLockSecret(String encodedKey) {
		// Build keys and decrypt
		SecretKey lockSecretKey = EzcUtils.parseSecretKey(encodedKey);
		if (lockSecretKey == null) {
			Log.logWithWriter(session.getConcernId(),
						"CRYPTO CORRUPTION: unable to build lockSecretKey from encoded form for serial" + serial, 0, null);
			return -502;
		} else {
			this.lockSecret = EzcUtils.decryptAes(encryptedPrivateKeyPem, lockSecretKey);
			if (this.lockSecret == null) {
				Log.logWithWriter(session.getConcernId(),
						"CRYPTO ATTACK: wrong master lockSecret for serial " + serial, 0, null);
				return -501;
			}
		}
		return 0;
	}

	public String getLockSecret() {
		return lockSecret;
	}

	public String getControlCode() {
		return controlCode;
	}

	public int getKeySize() {
		return keySize;
	}

}
