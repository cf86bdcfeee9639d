package com.evdavo.ezcnet.cache;

import com.evdavo.ezcnet.EzcUtils;

import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;

/**
 * Output stream computing the MD5 of the bytes written through it.
 */
public class Md5OutputStream extends DigestOutputStream {

	public Md5OutputStream(OutputStream out) {
		super(out, Md5InputStream.newMd5());
	}

	/**
	 * Hex MD5 of the bytes written so far.
	 */
	public String getHexDigest() {
		try {
			return EzcUtils.toHex(((MessageDigest) getMessageDigest().clone()).digest());
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
