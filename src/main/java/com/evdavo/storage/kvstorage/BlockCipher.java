/*
 * Packs bytes into a self-describing blob whose first byte is a control byte: bit 1 means a shared
 * key, bit 2 a fresh session key wrapped with the server default key, bit 4 that same key also
 * wrapped with the safe key, and bit 16 gzip compression. A control byte of 0 or 16 means plain
 * data. encryptBytes picks the mode from the StoreOptions session and key fields and writes a
 * header of int lengths, IVs and the wrapped key before the ciphertext. decryptBytes reads that
 * control byte and parses the same header in the same order. The config switch that disables
 * encryption is read once and cached in a static field.
 */
package com.evdavo.storage.kvstorage;

import com.evdavo.ezcnet.ConfigCode;
import com.evdavo.ezcnet.EzcUtils;
import com.evdavo.ezcnet.Log;
import com.evdavo.ezcnet.lock.SafeManager;
import com.evdavo.storage.kvstorage.crypto.KeyValueException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.Key;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.IOUtils;

public class BlockCipher {
	
	// -1: not read yet, 1: encryption disabled by configuration, 0: enabled
	private static int encryptionState = -1;

	/**
	 * Encodes the string as UTF-8 and hands it to encryptBytes; returns null only when getBytes
	 * throws.
	 */
	public static byte[] encryptString(String string, StoreOptions metadatas, String concernId) 
			throws KeyValueException {
		byte[] encrypted = null;
		
		byte[] bytes = null;
		try {
			bytes = string.getBytes("UTF-8");
		} catch (Exception e) {
			Log.logException(e);
			return null;
		}

		encrypted = encryptBytes(bytes, metadatas, concernId);
		return encrypted;
	}

	/**
	 * Compression happens first, so the flag 16 it sets travels in every layout; the cipher mode
	 * is then chosen from metadatas, and having both session and key set is rejected with an
	 * exception.
	 */
	public static byte[] encryptBytes(byte[] bytes, StoreOptions metadatas, String concernId) 
			throws KeyValueException {
		byte[] encrypted = null;
		
		boolean compressed = false;
		// Compression is applied only when metadatas.encrypted is true; if compress returns null,
		// the raw bytes are used and flag 16 stays clear.
		if (metadatas != null && metadatas.encrypted) {
			byte[] compressedBytes = compress(bytes);
			if (compressedBytes != null) {
				bytes = compressedBytes;
				compressed = true;
			}
		}
		
		if (encryptionState == -1) {
			String disable = ConfigCode.getProperty("disableencryption");
			if ("1".equals(disable)) {
				encryptionState = 1;
				Log.logError("Encryption is disabled at configuration level");
			} else 
				encryptionState = 0;
		}
		
		// If no key is specified, we do not encrypt
		if (encryptionState == 1 || 
					metadatas == null || (metadatas.session == null && metadatas.key == null)) {
			// Plain layout is one control byte plus the data: 3 input bytes give a 4-byte array
			// whose first byte is 0, or 16 when compressed.
			encrypted = new byte[bytes.length + 1];
			encrypted[0] = (byte)(compressed?setFlag((byte)0, (byte)16):(byte)0);
			System.arraycopy(bytes, 0, encrypted, 1, bytes.length);
		}
		// A shared key is used
		else if (metadatas != null && metadatas.session == null && metadatas.key != null) {
			try {
				Cipher cipher = EzcUtils.newAesCipher((Key)metadatas.key);
				encrypted = cipher.doFinal(bytes);
				byte[] IV = cipher.getIV();
				
				
				// Prepare final buffer
				int totalLength = 5 + IV.length + encrypted.length;
				ByteBuffer finalBuffer = ByteBuffer.allocate(totalLength);
				
				byte controlByte = (byte)(compressed?setFlag((byte)1, (byte)16):(byte)1);
				finalBuffer.put(controlByte);
				finalBuffer.putInt(IV.length);
				finalBuffer.put(IV);
				finalBuffer.put(encrypted);
				encrypted = finalBuffer.array();

			} catch (Exception e) {
				throw new KeyValueException("Unable to encrypt with given shared key", e);
			}
		}
		else if (metadatas != null && metadatas.session != null && metadatas.key == null) {
			// A bank or the textual user password is used
			byte[] encryptedKey = null;
			byte[] IVSafeMgr = null;
			byte[] IVObj = null;

			try {
				// We generate a session key and use it to encrypt plain data
				SecretKey key = EzcUtils.generateSecretKey("AES", EzcUtils.maxKeySize);

				Cipher cipher = EzcUtils.newAesCipher((Key)key);
				encrypted = cipher.doFinal(bytes);
				IVObj = cipher.getIV();
				byte[] plainKey = key.getEncoded();
			
				// We encrypt the key using SafeMgr's if one is defined 
				if (metadatas.session.getSafeKey() != null && metadatas.locked) {
					cipher = EzcUtils.newAesCipher((Key)metadatas.session.getSafeKey());
					plainKey = cipher.doFinal(plainKey);
					IVSafeMgr = cipher.getIV();
				}
				
				// We encrypt again the key using the server default key
				encryptedKey = EzcUtils.encryptWithDefaultKey(plainKey);
				
				// Prepare final buffer
				int totalLength = 9 + IVObj.length + encryptedKey.length + encrypted.length;
				if (IVSafeMgr != null)
					totalLength += 4 + IVSafeMgr.length;
				ByteBuffer finalBuffer = ByteBuffer.allocate(totalLength);
				
				if (IVSafeMgr != null) {
					// Field order here, control, key length, object IV length, safe IV length,
					// safe IV, object IV, key, data, is the order decryptBytes reads back;
					// changing one side means changing the other.
					byte controlByte = (byte)(compressed?setFlag((byte)4, (byte)16):(byte)4);
					finalBuffer.put(controlByte);
					
					finalBuffer.putInt(encryptedKey.length);
					finalBuffer.putInt(IVObj.length);
					finalBuffer.putInt(IVSafeMgr.length);
					finalBuffer.put(IVSafeMgr);
					finalBuffer.put(IVObj);
					finalBuffer.put(encryptedKey);
					finalBuffer.put(encrypted);
					encrypted = finalBuffer.array();
					
				} else {
					byte controlByte = (byte)(compressed?setFlag((byte)2, (byte)16):(byte)2);
					finalBuffer.put(controlByte);
					
					finalBuffer.putInt(encryptedKey.length);
					finalBuffer.putInt(IVObj.length);
					finalBuffer.put(IVObj);
					finalBuffer.put(encryptedKey);
					finalBuffer.put(encrypted);
					encrypted = finalBuffer.array();
				}
				
			} catch (Exception e) {
				throw new KeyValueException("Unable to encrypt with bank/user key", e);
			}
		}
		else {
			throw new KeyValueException("Unable to determine the ciphering method to use."); 
		}
			
		return encrypted;
	}
		
	/**
	 * Runs decryptBytes, then decodes the result as UTF-8, returning null if decoding throws.
	 */
	public static String decryptString(byte[] bytes, SafeManager safeMgr, SecretKey shareKey, String concernId) 
			throws KeyValueException {
		byte[] decryptedBytes = decryptBytes(bytes, safeMgr, shareKey, concernId);
		try {
			String s = new String(decryptedBytes, "UTF-8");
			return s;
		} catch (Exception e) {
			Log.logException(e);
			return null;				
		}	
	}
	
	/**
	 * The control byte picks the branch; flag 16 is tested separately, so 17, 18 and 20 reach the
	 * same branches as 1, 2 and 4 and are decompressed afterwards.
	 */
	public static byte[] decryptBytes(byte[] bytes, SafeManager safeMgr, SecretKey shareKey, String concernId) 
			throws KeyValueException {
		byte[] decryptedBytes = null;
		
		byte controlByte = bytes[0];
		boolean compressed = false;
		if (hasFlag(controlByte, (byte)16))
			compressed = true;
		
		byte[] uncompressedBytes = null;
		
		if (controlByte == 0 || controlByte == 16)
		{
			//we do not encrypt, so after removing the control byte, we can return the string
			decryptedBytes = new byte[bytes.length-1];
			System.arraycopy(bytes, 1, decryptedBytes, 0, bytes.length-1);
			if (compressed) {
				decryptedBytes = decompress(decryptedBytes);
			}
	
		}
		else 
		if (hasFlag(controlByte, (byte)1)) {
			// Decypher using a shared key
			if (shareKey == null)
				throw new KeyValueException("Unable to decrypt: block is encrypted with a shared key but no SharedKey available.");
		
			// The data length is everything after the 5-byte header and the IV: a 53-byte blob
			// with a 16-byte IV leaves 32 data bytes.
			try {
				ByteBuffer buf = ByteBuffer.wrap(bytes);
			
				buf.get();		// Skip control byte
				int IVObjLen = buf.getInt();
				byte[] IVObj = new byte[IVObjLen];
			
				int dataLen = bytes.length - 1 - 4 - IVObjLen;
				byte[] data = new byte[dataLen];
				
				buf.get(IVObj, 0, IVObjLen);
				buf.get(data);
				
				Cipher cipher = EzcUtils.newDecryptCipher(shareKey, "AES/CBC/PKCS5Padding", IVObj);
				decryptedBytes = cipher.doFinal(data);
				
				if (compressed) {
					decryptedBytes = decompress(decryptedBytes);
				}
			} catch (Exception e) {
				Log.logException(e);
				return null;
			}
			
		} 
		else if (hasFlag(controlByte, (byte)2) || hasFlag(controlByte, (byte)4)) {
			// Decypher using my bank 
			if (hasFlag(controlByte, (byte)4) && (safeMgr == null || safeMgr.getSafeKey() == null))
				throw new KeyValueException("Unable to decrypt: block is encrypted with a bank/user key but no SafeManager available.");	
		
			try {
				ByteBuffer buf = ByteBuffer.wrap(bytes);
			
				// Header is: control byte, key length, object IV length, [SafeMgr IV length], [SafeMgr IV], object IV, key, data
				buf.get();		// Skip control byte
				int keyLen = buf.getInt();
				int IVObjLen = buf.getInt();
			
				byte[] IVSafeMgr = null;
				// The safe IV length and safe IV exist only in mode 4 and sit before the object
				// IV, matching the write order in encryptBytes.
				if (hasFlag(controlByte, (byte)4)) {
					int IVSafeMgrLen = buf.getInt();
					IVSafeMgr = new byte[IVSafeMgrLen];
					buf.get(IVSafeMgr, 0, IVSafeMgrLen);
				}
				byte[] IVObj = new byte[IVObjLen];
			
				byte[] key = new byte[keyLen];
			
				buf.get(IVObj, 0, IVObjLen);
				buf.get(key, 0, keyLen);
	
				// The data length is taken from the current buffer position, since the header size
				// varies with the mode.
				int dataLen = bytes.length - buf.position();
				byte[] data = new byte[dataLen];
			
				buf.get(data);
						
				// Layers come off in reverse of encryptBytes: first the outer default-key layer,
				// then, in mode 4, the safe-key layer, leaving the raw session key.
				byte[] doubleDecryptedKey = EzcUtils.decryptWithServerKey(key);
			
				if (hasFlag(controlByte, (byte)4) && safeMgr.getSafeKey() != null) {
					Cipher cipher = EzcUtils.newDecryptCipher(safeMgr.getSafeKey(), "AES/CBC/PKCS5Padding", IVSafeMgr);
					doubleDecryptedKey = cipher.doFinal(doubleDecryptedKey);
				} 

				Cipher cipher = EzcUtils.newDecryptCipher(new SecretKeySpec(doubleDecryptedKey, "AES"), "AES/CBC/PKCS5Padding", IVObj);
				decryptedBytes = cipher.doFinal(data);

				if (compressed) {
					decryptedBytes = decompress(decryptedBytes);
				}
			} catch (Exception e) {
				throw new KeyValueException("Unable to decrypt using bank/user key", e);
			}
			
		} else 
			throw new KeyValueException("Unable to decrypt: unknown control byte: " + controlByte);
		
		return decryptedBytes;
	}
	
	/**
	 * Wraps the input in a gzip stream; returns null on any failure so that encryptBytes stores
	 * the data uncompressed.
	 */
	private static byte[] compress(byte[] b) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
 
        try {
            GZIPOutputStream gzip = new GZIPOutputStream(bos);
            gzip.write(b);
            gzip.close();
            // We do not actually check if compressing is useful. 
            return bos.toByteArray();
        } catch (Exception e) {
            
            Log.logError("Low-level compression failed");
            Log.logException(e);

            return null;
        }
    }

    /**
     * Inflates a gzip blob; after logging, returns null if the stream cannot be read.
     */
    private static byte[] decompress(byte[] b) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
 
        try {
            IOUtils.copy(new GZIPInputStream(new ByteArrayInputStream(b)), bos);
        } catch (Exception e) {
           
         	Log.logError("Low-level decompression failed");
            Log.logException(e);

            return null;
        }
        return bos.toByteArray();        
	}
	
	/**
	 * True only when every bit of flag is set: hasFlag(20, 4) is true and hasFlag(2, 1) is false.
	 */
	private static boolean hasFlag(byte b, byte flag) {
		if ((b & flag) == flag)
			return true;
		else 
			return false;
	}
	
	/**
	 * ORs the flag bits in: setFlag(4, 16) gives 20.
	 */
	private static byte setFlag(byte b, byte flag) {
	    return (byte) (b | flag);
	     
	}

}
