/*
 * Keeps one lock record, stored through ConfigCode under 'safe_lock' (or 'master_lock' when
 * masterLock is set) with lockId as key. The record holds a safe key wrapped by a lock secret, and
 * that lock secret is itself RSA-encrypted for the lock's user. The factories load the record or
 * fall back to an empty one. unlock wraps a given safe key under a fresh lock secret, mails the
 * user and saves, while unlockWithLockSecret reverses the wrap in memory. loadFromConfig and save
 * map each field to a child element of the same name, so both must change together.
 */
package com.evdavo.ezcnet.lock;

import com.evdavo.ezcnet.Base64Codec;
import com.evdavo.ezcnet.ConfigCode;
import com.evdavo.ezcnet.EzcUtils;
import com.evdavo.ezcnet.Log;
import com.evdavo.ezcnet.XmlResponse;
import com.evdavo.ezcnet.concern.EmailBuilder;
import com.evdavo.ezcnet.concern.TemplateLoader;

import java.security.PublicKey;

import javax.crypto.SecretKey;

import org.jdom2.Element;

public class Lock2
{
	protected XmlResponse context = null ;
	
	protected String lockId	= "" ;
	
	protected String userId	= "" ;
	protected String userEmail	= "" ;
	protected String userName	= "" ;
	
	// Lock and safe secrets:
	protected String encryptedLockSecret = "" ;
	/**
	 * The safe key wrapped with the lock secret; encryptedLockSecret above is that lock secret,
	 * Base64-encoded then RSA-encrypted with the user's public key.
	 */
	protected String encryptedSafeSecret = "" ;
	/**
	 * Held only in memory: set by unlock or unlockWithLockSecret, cleared by reset and never
	 * written by save.
	 */
	protected SecretKey safeKey = null ;
	
	// User keys:
	protected String userPublicKeyPem = "" ;
	protected String encryptedUserPrivateKey = "" ;
	protected String encryptedUpkSecret = "" ;
	
	protected String otpSerial = "";
	
	protected String validityTs = "" ;
	/**
	 * Defaults to true here and in reset, but a loaded record whose keepkeys value is not '1'
	 * reads as false.
	 */
	protected boolean keepKeys = true ;
	
	/**
	 * Picks the config id, 'master_lock' or 'safe_lock', for both load and save; this class never
	 * sets it to true.
	 */
	protected boolean masterLock = false;
	
	public Lock2(XmlResponse context, String lockId)
	{
		this.context = context ;
		this.lockId = lockId ;

		return ;
	}
	
	/**
	 * Factory method : return a lock, created if not existing.
	 */
	public static Lock2 openOrCreate(XmlResponse context, String lockId)
	{
		// A null lockId yields null; otherwise the record is loaded, or reset and saved as an
		// empty record.
		if (lockId == null)
			return null ;

		Lock2 l = new Lock2(context, lockId) ;
		l.loadOrCreate() ;
		
		return l ;
	}
	
	/**
	 * Factory method : return a lock, loaded or cleared if not existing.
	 */
	public static Lock2 open(XmlResponse context, String lockId)
	{
		// Unlike openOrCreate, a missing record is only cleared in memory and nothing is saved.
		if (lockId == null)
			return null ;

		Lock2 l = new Lock2(context, lockId) ;
		l.loadOrClear() ;
		
		return l ;
	}

	/**
	 * Generates a lockSecret wrapping the given safeKey for the user associated with this lock.
	 */
	public int unlock(SecretKey safeKey)
	{
		// otpSerial is cleared, so the record saved by sendActivation carries no serial.
		this.otpSerial = "" ;
		this.safeKey = safeKey ;
		return this.sendActivation() ;
	}

	/**
	 * Return codes: -500 without a safe key, -110 when no public key is found for userEmail, -760
	 * when the PEM does not parse, -999 on any throw, otherwise the result of save.
	 */
	private int sendActivation() // Returns 0 if OK
	{
		try
		{
			if (this.safeKey == null)
				return -500 ;
			
			this.userPublicKeyPem = MasterSafeManager.getSafePublicKey(this.userEmail) ;
			if (this.userPublicKeyPem == null)
				return -110 ;
			
			PublicKey userPublicRsaKey = EzcUtils.loadPublicKey(this.userPublicKeyPem) ;
			if (userPublicRsaKey == null)
				return -760 ;
	
			// A new AES lock secret is made on each call, so every unlock replaces both stored
			// ciphertexts and an earlier lock secret no longer unwraps this lock.
			SecretKey lockSecretKey = EzcUtils.generateAesKey() ;
			// Crypt safeKey with lockSecretKey :
			this.encryptedSafeSecret = EzcUtils.wrapSecretKey(this.safeKey, lockSecretKey) ;
			
			EzcUtils.generateRsaKeyPair() ;
			// The lock secret's raw bytes are Base64-encoded before RSA encryption, so decrypting
			// yields the Base64 text.
			this.encryptedLockSecret = EzcUtils.encryptStringRsa(Base64Codec.encode(lockSecretKey.getEncoded()), userPublicRsaKey) ;
			this.encryptedUserPrivateKey = "" ;				// Not provided
			this.encryptedUpkSecret = "" ;					// Not used
	
			// Send an activation email to the user:
			EmailBuilder emailBuilder = new EmailBuilder(this.context, TemplateLoader.loadTemplate("yobidrivetemplate")) ;
			// A non-empty userName gives a 'Name <email>' recipient, otherwise the bare email.
			if ((this.userName != null) && !"".equals(this.userName))
				emailBuilder.addRecipient(this.userName + " <" + this.userEmail + ">") ;
			else
				emailBuilder.addRecipient(this.userEmail) ;
			emailBuilder.setGreetings(true) ;
	
			emailBuilder.setSubjectTemplate("email-userlock-activate-subject", context.getFriendlyName()) ;
			
			emailBuilder.setTemplateType("SYSTEM") ;
			
			emailBuilder.setBodyTemplate("email-userlock-activate-body", context.getFriendlyName()) ;
			emailBuilder.setFooter(true) ;
	
			emailBuilder.setPretextTemplate("email-pretext", null) ;
			emailBuilder.setFooterTemplate("email-footer", null) ;
			emailBuilder.setCopyrightTemplate("email-copyright", null) ;
	
			emailBuilder.send() ;
			
			return this.save() ;
		}
		catch (Throwable e)
		{
			context.logError(e);
			return (-999);
		}
	}
	
	public int unlockWithLockSecret(String safeSecret)
	{
		// safeSecret is parsed as the lock secret. The method returns -502 when it cannot be
		// parsed, -501 when it does not unwrap encryptedSafeSecret, and 0 with safeKey set on
		// success; nothing is saved.
		SecretKey lockSecretKey = EzcUtils.parseSecretKey(safeSecret) ;
		if (lockSecretKey == null)
		{
			Log.logWithWriter(context.getConcernId(),"CRYPTO CORRUPTION: unable to build lockSecretKey from encoded form for lockId" + this.lockId, 0, null);
			return -502 ;
		}
		
		// Unwrap safeKey from encrypted form:
		this.safeKey = EzcUtils.parseWrappedSecretKey(this.encryptedSafeSecret, lockSecretKey) ;
		
		if (this.safeKey == null)
		{
			Log.logWithWriter(context.getConcernId(),"CRYPTO ATTACK: wrong lockSecret for lockId" + this.lockId, 0, null);
			return -501 ;		// Wrong lockSecret or unwrapping error...
		}
		return 0 ;
	}
	
	private boolean loadFromConfig()
	{
		// Returns false when no config element exists for this id and key. Each missing child
		// becomes an empty string, so the String fields hold no null after a load.
		Element configElement = ConfigCode.getCodeElement(this.context, masterLock? "master_lock": "safe_lock", this.lockId) ;
		if (configElement == null)
			return false ;
		
		this.encryptedLockSecret = configElement.getChildTextNormalize("encryptedlocksecret") ;
		this.encryptedLockSecret = (this.encryptedLockSecret == null)? "": this.encryptedLockSecret ;
		this.encryptedSafeSecret = configElement.getChildTextNormalize("encryptedsafesecret") ;
		this.encryptedSafeSecret = (this.encryptedSafeSecret == null)? "": this.encryptedSafeSecret ;
		
		this.userPublicKeyPem = configElement.getChildTextNormalize("userpublickeypem") ;
		this.userPublicKeyPem = (this.userPublicKeyPem == null)? "": this.userPublicKeyPem ;
		this.encryptedUserPrivateKey = configElement.getChildTextNormalize("encrypteduserprivatekey") ;
		this.encryptedUserPrivateKey = (this.encryptedUserPrivateKey == null)? "": this.encryptedUserPrivateKey ;
		this.encryptedUpkSecret = configElement.getChildTextNormalize("encryptedupksecret") ;
		this.encryptedUpkSecret = (this.encryptedUpkSecret == null)? "": this.encryptedUpkSecret ;
		
		this.validityTs = configElement.getChildTextNormalize("validityts") ;
		this.validityTs = (this.validityTs == null)? "": this.validityTs ;
		this.keepKeys = "1".equals(configElement.getChildTextNormalize("keepkeys"))? true: false ;
		
		this.userId = configElement.getChildTextNormalize("userid") ;
		this.userId = (this.userId == null)? "": this.userId ;
		this.userEmail = configElement.getChildTextNormalize("useremail") ;
		this.userEmail = (this.userEmail == null)? "": this.userEmail ;
		this.userName = configElement.getChildTextNormalize("username") ;
		this.userName = (this.userName == null)? "": this.userName ;
		
		this.otpSerial = configElement.getChildTextNormalize("otpserial");
		this.otpSerial = (this.otpSerial == null)? "": this.otpSerial ;
		
		configElement.getChild("keys") ;
		return true ;
	}
	
	/**
	 * Loads an existing record, returning -999 if lockId is null or the load is absent or fails.
	 * It overwrites the secrets, public key and validity with 'REVOKED', the private key with
	 * empty and keepKeys with false, then saves; user id, email and name are kept.
	 */
	public static int revoke(XmlResponse context, String lockId)
	{
		if (lockId == null)
			return -999 ;

		Lock2 l = new Lock2(context, lockId) ;
		try {
			if (!l.loadFromConfig())
				return -999 ;
		} catch (Exception e1)
		{
			return -999 ;
		}
		
		l.encryptedLockSecret = "REVOKED" ;
		l.encryptedSafeSecret = "REVOKED" ;
		
		l.userPublicKeyPem = "REVOKED" ;
		l.encryptedUserPrivateKey = "" ;
		l.encryptedUpkSecret = "REVOKED" ;
		
		l.validityTs = "REVOKED" ;
		l.keepKeys = false ;

		return l.save() ;
	}
	
	public void loadOrCreate()
	{
		if (!loadFromConfig())
			reset(true) ;
	}
	
	public void loadOrClear()
	{
		if (!loadFromConfig())
			reset(false) ;
	}
	
	/**
	 * Clears every field to its default, including the in-memory safeKey; save is true only when
	 * called from loadOrCreate.
	 */
	private void reset(boolean save)
	{
		this.userId = "" ;
		this.userEmail = "" ;
		this.userName = "" ;
		
		this.encryptedLockSecret = "" ;
		this.encryptedSafeSecret = "" ;
		this.safeKey = null ;
		
		this.userPublicKeyPem = "" ;
		this.encryptedUserPrivateKey = "" ;
		this.encryptedUpkSecret = "" ;
		
		this.validityTs = "" ;
		this.otpSerial = "" ;

		this.keepKeys = true ;
		
		if (save)
			this.save() ;
	}
	
	public int save()
	{
		// Builds a fresh 'configcode' element with id and key attributes and one child per field,
		// using the names loadFromConfig reads; the code from ConfigCode.saveElement is returned
		// as is.
		Element configElement = new Element("configcode") ;
		
		configElement.setAttribute("id", masterLock? "master_lock": "safe_lock") ;
		configElement.setAttribute("key", this.lockId) ;
		
		addField(configElement, "encryptedlocksecret", this.encryptedLockSecret) ;
		addField(configElement, "encryptedsafesecret", this.encryptedSafeSecret) ;

		addField(configElement, "userpublickeypem", this.userPublicKeyPem + "") ;
		addField(configElement, "encrypteduserprivatekey", this.encryptedUserPrivateKey) ;
		addField(configElement, "encryptedupksecret", this.encryptedUpkSecret) ;

		addField(configElement, "validityts", this.validityTs) ;
		addField(configElement, "keepkeys", keepKeys?"1":"0") ;
		
		addField(configElement, "userid", this.userId) ;
		addField(configElement, "useremail", this.userEmail) ;
		addField(configElement, "username", this.userName) ;
		
		addField(configElement, "otpserial", this.otpSerial);
		
		return ConfigCode.saveElement(context, configElement);
	}
	
	private void addField(Element parent, String nodeName, String content)
	{
		Element node = new Element(nodeName) ;
		node.setText(content) ;
		
		parent.addContent(node);
	}

	public SecretKey getSafeKey()
	{
		return safeKey;
	}

	public String getUserPublicKeyPem()
	{
		return userPublicKeyPem;
	}

	public String getValidityTs()
	{
		return validityTs;
	}

	public void setValidityTs(String validityTs)
	{
		this.validityTs = validityTs;
	}

	public void setKeepKeys(boolean keepKeys)
	{
		this.keepKeys = keepKeys;
	}

	public void setUserId(String userId)
	{
		this.userId = userId;
	}

	public String getUserEmail()
	{
		return userEmail;
	}

	public void setUserEmail(String userEmail)
	{
		this.userEmail = userEmail;
	}

	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	public String getEncryptedLockSecret()
	{
		return encryptedLockSecret;
	}
}
