package com.evdavo.ezcnet.cache;

import com.evdavo.ezcnet.EzcUtils;

import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Input stream computing the MD5 of the bytes read through it.
 */
public class Md5InputStream extends DigestInputStream {

	public Md5InputStream(InputStream in) {
		super(in, newMd5());
	}

	static MessageDigest newMd5() {
		try {
			return MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Hex MD5 of the bytes read so far.
	 */
	public String getHexDigest() {
		try {
			return EzcUtils.toHex(((MessageDigest) getMessageDigest().clone()).digest());
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
