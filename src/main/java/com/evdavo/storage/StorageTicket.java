/*
 * Carries the identity, key and file fields of a transfer ticket and converts them to and from an
 * encrypted string whose fields are joined by "@/@". parse decrypts with the server key and fills
 * fields by position; encode builds the string and encrypts it with the default key. parseTicket
 * and buildTicket translate the placeholders "*" and "NEW" in both directions, and fields absent
 * from a short or unreadable ticket keep their initial values.
 */
package com.evdavo.storage;

import com.evdavo.ezcnet.Base64Codec;
import com.evdavo.ezcnet.Constants;
import com.evdavo.ezcnet.EzcUtils;
import com.evdavo.ezcnet.Log;
import com.evdavo.ezcnet.XmlResponse;

import javax.crypto.SecretKey;

/**
 *  Upload or download ticket, encrypted, showing identity and the file being transferred.
 *  Fields, separated by "@/@":
		userId
		sessionId
		expiry (long)
		fileId
		storagePath
		subscription
		secretKey base64-ed
		limit
		previousId OR NEW
		cipheralgorythm
		keymaterial
		compression
		hash algorythm
		checksum
		0
		sourceNode
		ivString
		offset
 */
public class StorageTicket {

	/**
	 * Marker for a limit that is absent or does not parse.
	 */
	private final long UNSET = -1;
	private String userId = "";
	private String sessionId = ""; 
	/**
	 * Also used when slot 2 of a ticket does not parse.
	 */
	private long expiry = 4000000000L;

	private String fileId = "";
 	private String storagePath = "";
	private String subscription  = "*";
 
	private SecretKey secretKey = null;
	private long limit = UNSET;
	/**
	 * null marks a creation ticket; it is written and read as "NEW".
	 */
	private String previousId = null;
	private XmlResponse node = null;
	private String cipherAlgorithm = null;
	private String keyMaterial = null;       // Base64 encoded initialization vector
	private String compression = null;
	private String hashAlgorithm = null;
	private String checksum = null;
	private String sourceNode = null;
	private String ivString = null;
	private long offset = 0;
	
	public StorageTicket(XmlResponse node) {
		setNode(node);
	}


	/**
	 * Null or empty input returns at once, leaving every field at its default.
	 */
	public void parse(String storageTicket) {
		if ((storageTicket == null) || ("".equals(storageTicket)))
			return;
		String decipherStorageTicket = EzcUtils.hybridDecryptWithServerKey(storageTicket);
		parseTicket(decipherStorageTicket);
	}

	/**
	 * A null decryption result or fewer than 14 parts is logged and leaves fields unchanged; an
	 * exception midway is logged, so fields set before it keep their new values. Slot 14 is not
	 * read, and slots 15 to 17 are optional.
	 */
	private void parseTicket(String ticketStr) {
		try {
			if (ticketStr == null) {
				Log.logWithWriter(node.getConcernId(), "StorageTicket: malformed ticket", 0, null);
				return;
			}
			String[] abstracts = Constants.SPECIAL_SEPARATOR.split(ticketStr);
			if ((abstracts == null) || (abstracts.length < 14)) {
				Log.logWithWriter(node.getConcernId(), "StorageTicket: malformed ticket", 0, null);
				return;
			}
			
			userId =  abstracts[0];
			sessionId = abstracts[1];
			expiry = EzcUtils.parseLongOrDefault(abstracts[2] , 4000000000L);
			fileId = abstracts[3];
			storagePath =  abstracts[4];
			subscription = abstracts[5];
			subscription = "*".equals(subscription) ? "" : subscription;
			secretKey = EzcUtils.parseSecretKey(abstracts[6]);
			limit = EzcUtils.parseLongOrDefault(abstracts[7], UNSET);
			previousId = abstracts[8];
			previousId = "NEW".equals(previousId) ? null : previousId;  // when null, storage ticket for creation
			{
				cipherAlgorithm = abstracts[9];
				keyMaterial = abstracts[10];
				compression = abstracts[11];
				hashAlgorithm = abstracts[12];
				// Strings such as "NONE" that buildTicket writes for null fields are read back as
				// that text, not as null.
				checksum = abstracts[13];
			}
			int ticketLen = abstracts.length;
			if (abstracts.length > 15)
				sourceNode = abstracts[15];
			
			if (abstracts.length > 16)
				ivString = abstracts[16];
			if (abstracts.length > 17)
				offset = EzcUtils.parseLongOrDefault(abstracts[17], 0);
		} catch(Throwable t) {
			node.logError(t);
		}
	}

	public String encode() {
		return EzcUtils.hybridEncryptWithDefaultKey(buildTicket());
	}


	/**
	 * Inverse of parseTicket: an empty subscription becomes "*", a null previousId "NEW", other
	 * null strings "NONE" or a default cipher name, and slot 14 is always 0. offset is written
	 * only together with ivString, so a ticket without ivString reads back with offset 0. Returns
	 * "" if building throws.
	 */
	private String buildTicket() {		
		try {
			return userId + "@/@"
					+ sessionId + "@/@"
					+ expiry + "@/@"
					+ fileId + "@/@"
					+ storagePath + "@/@"
					+ ("".equals(subscription) ? "*" : subscription)  + "@/@"
					+ (secretKey == null ? "" : Base64Codec.encode(secretKey.getEncoded())) + "@/@"
					+ limit + "@/@"
					+ (previousId == null ? "NEW" : previousId) + "@/@"
					+ (cipherAlgorithm == null ? "AES/CBC/PKCS5Padding" : cipherAlgorithm) + "@/@"
					+ (keyMaterial == null ? "NONE" : keyMaterial) + "@/@"
					+ (compression == null ? "NONE" : compression) + "@/@"
					+ (hashAlgorithm == null  ? "NONE" : hashAlgorithm) + "@/@"
					+ (checksum == null ? "NONE" :  checksum) + "@/@"
					+ 0 + "@/@"
					+ (sourceNode == null ? "" : sourceNode) + "@/@"
					+ (ivString == null ? "" : ivString + "@/@" + offset);
		} catch(Throwable t) {
			node.logError(t);
		}
		return "";
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
	
	public String getSessionId() {
		return sessionId;
	}


	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}


	/**
	 * Returns expiry, the slot-2 value; StorageFile stores it as maxSize or size, while
	 * getStartOffset returns offset.
	 */
	public long getOffsetValue() {
		return expiry;
	}


	public void setExpiry(long expiry) {
		this.expiry = expiry;
	}


	public String getFileId() {
		return fileId;
	}


	public void setFileId(String fileId) {
		this.fileId = fileId;
	}


	public String getStoragePath() {
		return storagePath;
	}

	public void setStoragePath(String storagePath) {
		this.storagePath = storagePath;
	}

	public SecretKey getSecretKey() {
		return secretKey;
	}

	public void setSubscription(String sub) {
		subscription = sub;
	}
	
	public void setSecretKey(SecretKey secretKey) {
		this.secretKey = secretKey;
	}


	public String getPreviousId() {
		return previousId;
	}


	public void setPreviousId(String previousId) {
		this.previousId = previousId;
	}

	private void setNode(XmlResponse node) {
		this.node = node;
	}

	public String getCipherAlgorithm() {
		return cipherAlgorithm;
	}


	public void setCipherAlgorithm(String cipherAlgorithm) {
		this.cipherAlgorithm = cipherAlgorithm;
	}


	public String getKeyMaterial() {
		return keyMaterial;
	}



	public void setKeyMaterial(String keyMaterial) {
		this.keyMaterial = keyMaterial;
	}


	public String getCompression() {
		return compression;
	}


	public void setCompression(String compression) {
		this.compression = compression;
	}



	public String getHashAlgorithm() {
		return hashAlgorithm;
	}



	public void setHashAlgorithm(String hashAlgorithm) {
		this.hashAlgorithm = hashAlgorithm;
	}




	public String getSourceNode() {
		return sourceNode;
	}


	public void setSourceNode(String sourceNode) {
		this.sourceNode = sourceNode;
	}
	
	public String getIvString() {
		return ivString;
	}

	public void setIvString(String ivString) {
		this.ivString = ivString;
	}
		
	public long getStartOffset() {
		return offset; 
	}
	
	
	public void setOffset(long offset) {		
		this.offset = offset;
	}


}
