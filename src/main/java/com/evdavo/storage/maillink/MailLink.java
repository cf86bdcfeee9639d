/*
 * Holds one link record and converts it to and from an encrypted single string. serialize joins
 * the fields in a fixed order with "@/@" and passes the result to
 * EzcUtils.hybridEncryptWithDefaultKey; parseWithSecret decrypts with
 * EzcUtils.hybridDecryptWithServerKey, splits with Constants.SPECIAL_SEPARATOR and reads the
 * fields back by position. When both secrets are set, serialize encrypts them under a fresh AES
 * key recorded in keyEncoded, which MailLinks.linkKey appends to a download link's key and
 * loadDownloadLink hands back to parseWithSecret. keyEncoded is only set by serialize, so a link
 * key built before serializing lacks it.
 */
package com.evdavo.storage.maillink;

import com.evdavo.ezcnet.Base64Codec;
import com.evdavo.ezcnet.ConcernProcessor;
import com.evdavo.ezcnet.Constants;
import com.evdavo.ezcnet.EzcUtils;
import com.evdavo.ezcnet.Log;

import javax.crypto.SecretKey;

public class MailLink {
	
	String version = "";
	String owner = "";
	String id = "";
	String drive = "";
	String folder = "";
	String template = "";
	String target = "";
	String recipient = "";
	String expiry = "";
	String user = "";
	String createdAt = "";
	String note = "";
	String secretA = "";
	String secretB = "";
	String keyEncoded = "";

	public MailLink() {
		this(true);
	}
	
	/**
	 * With generate false every field stays empty for parseWithSecret to fill; with true, owner
	 * gets the current timestamp, which MailLinks uses as the expiry base and user index key, and
	 * id joins two generated ids.
	 */
	public MailLink(boolean generate) {
		if (generate==true) {
			owner = EzcUtils.currentTimestamp();
			version = "0001";
			id = "" + ConcernProcessor.generateId() + ConcernProcessor.generateId();
		}
	}
	
	public int parse(String data) {
		return parseWithSecret(data, null);
	}
	
	/**
	 * Returns 0 on success and -999 when data is null or empty, fewer than 11 parts come out, or
	 * the id part is empty. Fields are cleared before splitting, so too few parts leaves every
	 * field empty.
	 */
	public int parseWithSecret(String data, String key) {
		String decoded = "".equals(data) ? "" : EzcUtils.hybridDecryptWithServerKey(data);
		if (data==null || "".equals(data))
			return -999;
		version = "";
		owner = "";
		id = "";
		drive = "";
		folder = "";
		template = "";
		target = "";
		recipient = "";
		expiry = "";
		user = "";
		createdAt = "";
		note = "";
		secretA = "";
		secretB = "";
		String parts[] = Constants.SPECIAL_SEPARATOR.split(decoded, -1);
		if (parts==null || parts.length<11)
			return -999;
		version = parts[0];
		owner = parts[1];
		id = parts[2];
		drive = parts[3];
		folder = parts[4];
		template = parts[5];
		target = parts[6];
		recipient = parts[7];
		expiry = parts[8];
		user = parts[9];
		createdAt = parts[10];
		// The note follows the eleven required parts and the two secrets come last.
		if (parts.length>11)
			note = parts[11];
		if (parts.length>12) {
			secretA = parts[12];
			secretB = parts[13];
			// Without a key the secrets stay as stored, which after serialize is AES ciphertext.
			if (key!=null && !"".equals(key)) {
				SecretKey secKey = EzcUtils.parseSecretKey(key);
				secretA = EzcUtils.decryptAes(secretA, secKey);
				secretB = EzcUtils.decryptAes(secretB, secKey);
			}
		}
		if ("".equals(id)) {
			Log.logWithWriter("DEFAULT", "Mail link with an invalid id", 0, null);
			return -999;
		}
		return 0;
	}

	/**
	 * Returns null when id is empty. Encryption overwrites secretA and secretB with their
	 * ciphertext, so afterwards the object holds encrypted secrets and keyEncoded holds the key in
	 * Base64.
	 */
	public String serialize() {
		if (id==null || "".equals(id))
			return null;
		if (secretA!=null && !"".equals(secretA) && secretB!=null && !"".equals(secretB)) {
			SecretKey key = EzcUtils.generateAesKey();
			if (secretA!=null && !"".equals(secretA))
				secretA = EzcUtils.encryptAes(secretA, key);
			if (secretB!=null && !"".equals(secretB))
				secretB = EzcUtils.encryptAes(secretB, key);
			keyEncoded = Base64Codec.encode(key.getEncoded());
		}
		StringBuffer buff = new StringBuffer();
		// This order fixes the part indexes parseWithSecret reads, 0 for version through 13 for
		// secretB.
		buff.append(EzcUtils.nullToEmpty(version)).append("@/@").		
		append(EzcUtils.nullToEmpty(owner)).append("@/@").		
		append(EzcUtils.nullToEmpty(id)).append("@/@").		
		append(EzcUtils.nullToEmpty(drive)).append("@/@").		
		append(EzcUtils.nullToEmpty(folder)).append("@/@").		
		append(EzcUtils.nullToEmpty(template)).append("@/@").		
		append(EzcUtils.nullToEmpty(target)).append("@/@").		
		append(EzcUtils.nullToEmpty(recipient)).append("@/@").		
		append(EzcUtils.nullToEmpty(expiry)).append("@/@").		
		append(EzcUtils.nullToEmpty(user)).append("@/@").		
		append(EzcUtils.nullToEmpty(createdAt)).append("@/@").		
		append(EzcUtils.nullToEmpty(note)).append("@/@").		
		append(EzcUtils.nullToEmpty(secretA)).append("@/@").		
		append(EzcUtils.nullToEmpty(secretB));
		return EzcUtils.hybridEncryptWithDefaultKey(buff.toString());
	}

	public String getId() {
		return id;
	}

	public String getDrive() {
		return drive;
	}

	public void setDrive(String drive) {
		this.drive = drive;
	}

	public String getFolder() {
		return folder;
	}

	public void setFolder(String folder) {
		this.folder = folder;
	}

	public String getTemplate() {
		return template;
	}

	public void setTemplate(String template) {
		this.template = template;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public String getRecipient() {
		return recipient;
	}

	public void setRecipient(String recipient) {
		this.recipient = recipient;
	}

	public String getExpiry() {
		return expiry;
	}

	public void setExpiry(String expiry) {
		this.expiry = expiry;
	}

	public String getVersion() {
		return version;
	}

	public String getOwner() {
		return owner;
	}

	public String getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(String createdAt) {
		this.createdAt = createdAt;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getSecretA() {
		return secretA;
	}

	public String getSecretB() {
		return secretB;
	}
}
