/*
 * Provides SHA-1 and HMAC-SHA1 digests as lowercase hex, plus AES-CBC decryption of a Base64
 * secret stored with its IV. getForStringSecretKey builds the AES key from Base64 text for
 * decryptSecretFromB64AndIVWithAESKey, which logs any failure and returns null rather than
 * throwing.
 */
package com.evdavo.y3.utils;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;

public class CryptoUtils {
	private final static Logger logger = Logger.getLogger(CryptoUtils.class);
	
	private static final String HEX_DIGITS = "0123456789abcdef";	
	
	/**
	 * Two lowercase hex digits per byte, high nibble first; masking with 0xFF stops sign
	 * extension, so byte -81 (0xAF) becomes 175, giving 'a' then 'f'. A 20-byte SHA-1 digest
	 * yields 40 characters.
	 */
	private static String toHexString(byte[] bytes){

		StringBuffer sb = new StringBuffer(bytes.length*2);

		for(int i=0; i<bytes.length; i++){

			// Look up high nibble char
			sb.append(HEX_DIGITS.charAt((bytes[i] & 0xFF) >>> 4));    

			// Look up low nibble char
			sb.append(HEX_DIGITS.charAt(bytes[i] & 0x0F));    

		}

		return sb.toString();
	}	
	
	/**
	 * The UTF-8 bytes of the key string serve directly as the HMAC-SHA1 key, and the 20-byte
	 * result comes back as 40 hex characters; errors propagate to the caller.
	 */
	public static String getHMAC(String key, String stringToSign) throws Exception
	{
		byte[] rawHmac = null;
		byte[] keyBytes = null;
		
		keyBytes = key.getBytes("UTF-8");
		SecretKey signingKey = new SecretKeySpec(keyBytes,"HmacSHA1");
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(signingKey);
		mac.update(stringToSign.getBytes("UTF-8"));
		rawHmac = mac.doFinal();
		return toHexString(rawHmac);
	}
	
	/**
	 * Computes the SHA-1 hash of a string as hexadecimal.
	 * @param source text to hash
	 * @return hexadecimal digest
	 * @throws Exception
	 */
	public static String hash(String source) throws Exception {
		String encoded = "";

		MessageDigest md = null;
		md = MessageDigest.getInstance("SHA-1");
		md.update(source.getBytes("UTF-8"));
		byte[] digest = md.digest();

		// Convert to hexa
		encoded = toHexString(digest);
		return encoded;
	}
	
	/**
	 * Unlike the String overload, errors while hashing are logged and the empty string is returned
	 * instead of thrown.
	 */
	public static String hash(byte[] source) {
		String encoded = "";

		MessageDigest md = null;

		try {
			md = MessageDigest.getInstance("SHA-1");
			md.update(source);
			byte[] digest = md.digest();

			// Convert to hexa
			encoded = toHexString(digest);
		} catch (Throwable th ) {
			logger.error("Unable to compute hash", th);
		} finally {
			md.reset();
		}
		return encoded;
	}
	
	/**
	 * Null or empty input gives null; the key length is not checked here, so bad key material only
	 * fails later inside decryption.
	 */
	public static SecretKey getForStringSecretKey(String keyValueB64) {
		if( keyValueB64 == null || "".equals(keyValueB64) )
			return null;		
		byte[] keyValue = Base64.decodeBase64(keyValueB64);
	    return new SecretKeySpec(keyValue, "AES");
	}
	
	public static String decryptSecretFromB64AndIVWithAESKey(String secretEnc, SecretKey aesKey) {
	   try {
		   // Expects "IV@ciphertext" with both halves in Base64; the split uses the first '@', and
		   // input without one gives null.
		   int idxAt = secretEnc.indexOf('@');
		   if( idxAt < 0 )
			   return null;
		   
			// Create IV
		   byte[] myIV = Base64.decodeBase64(secretEnc.substring(0, idxAt));
		   IvParameterSpec ips = new IvParameterSpec(myIV);
		   
			// Decrypt the secret with the AES key
			byte[] dataToDecrypt = Base64.decodeBase64(secretEnc.substring(idxAt+1));
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, aesKey, ips);
			byte[] cipherData = cipher.doFinal(dataToDecrypt);
			String decodedSecret = new String(cipherData, "UTF-8");
			return decodedSecret;			
	   } catch( Throwable th ) {
		   logger.error("Unable to decrypt secret", th);
		   return null;
	   }
	}	
	
}
