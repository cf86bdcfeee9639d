package com.evdavo.ezcnet;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Base64;

/**
 * Base64 coding for the whole tree (also the block/table helpers used by
 * Base64OutputStream). The coding itself is done by commons-codec; encoded
 * strings are single-line unless line wrapping is asked for. Decoding skips
 * white space (line breaks of PEM bodies).
 * Options bits (as in Base64OutputStream): 1 = encode, 8 = line breaks.
 */
public class Base64Codec {

	private static final int MAX_LINE_LENGTH = 76;

	private static final byte[] ENCODE_TABLE =
			"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes(StandardCharsets.US_ASCII);

	/** -9 invalid, -5 white space, -1 padding '=', else value 0..63 */
	private static final byte[] DECODE_TABLE = new byte[128];

	static {
		java.util.Arrays.fill(DECODE_TABLE, (byte) -9);
		for (int i = 0; i < ENCODE_TABLE.length; i++) {
			DECODE_TABLE[ENCODE_TABLE[i]] = (byte) i;
		}
		DECODE_TABLE[' '] = -5;
		DECODE_TABLE['\t'] = -5;
		DECODE_TABLE['\n'] = -5;
		DECODE_TABLE['\r'] = -5;
		DECODE_TABLE['\f'] = -5;
		DECODE_TABLE['='] = -1;
	}

	public static String encode(byte[] data) {
		if (data == null)
			return null;
		return Base64.encodeBase64String(data);
	}

	public static String encode(String text) {
		if (text == null)
			return null;
		return encode(text.getBytes(StandardCharsets.UTF_8));
	}

	public static byte[] decode(String encoded) {
		if (encoded == null)
			return null;
		return Base64.decodeBase64(encoded);
	}

	public static String decodeString(String encoded) {
		byte[] bytes = decode(encoded);
		return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
	}

	/** Encodes with a line break every 76 characters when option bit 8 is set. */
	public static String encodeWrapped(byte[] data, int options) {
		String encoded = encode(data);
		if (encoded == null || (options & 8) == 0)
			return encoded;
		StringBuilder sb = new StringBuilder(encoded.length() + encoded.length() / MAX_LINE_LENGTH + 1);
		for (int i = 0; i < encoded.length(); i += MAX_LINE_LENGTH) {
			if (i > 0)
				sb.append('\n');
			sb.append(encoded, i, Math.min(encoded.length(), i + MAX_LINE_LENGTH));
		}
		return sb.toString();
	}

	public static byte[] getEncodeTable(int options) {
		return ENCODE_TABLE;
	}

	public static byte[] getDecodeTable(int options) {
		return DECODE_TABLE;
	}

	/**
	 * Encodes the first numSigBytes (1..3) bytes of source into the 4 bytes of b4, padding with '='.
	 */
	public static byte[] encodeBlock(byte[] b4, byte[] source, int numSigBytes, int options) {
		int inBuff = (numSigBytes > 0 ? ((source[0] & 0xff) << 16) : 0)
				| (numSigBytes > 1 ? ((source[1] & 0xff) << 8) : 0)
				| (numSigBytes > 2 ? (source[2] & 0xff) : 0);
		b4[0] = ENCODE_TABLE[(inBuff >>> 18) & 0x3f];
		b4[1] = ENCODE_TABLE[(inBuff >>> 12) & 0x3f];
		b4[2] = numSigBytes > 1 ? ENCODE_TABLE[(inBuff >>> 6) & 0x3f] : (byte) '=';
		b4[3] = numSigBytes > 2 ? ENCODE_TABLE[inBuff & 0x3f] : (byte) '=';
		return b4;
	}

	/**
	 * Decodes 4 Base64 characters of source (from srcOffset) into destination (from destOffset).
	 * Returns the number of bytes written (1..3).
	 */
	public static int decodeBlock(byte[] source, int srcOffset, byte[] destination, int destOffset, int options) {
		int b0 = DECODE_TABLE[source[srcOffset] & 0x7f];
		int b1 = DECODE_TABLE[source[srcOffset + 1] & 0x7f];
		if (source[srcOffset + 2] == '=') {
			int outBuff = (b0 << 18) | (b1 << 12);
			destination[destOffset] = (byte) (outBuff >>> 16);
			return 1;
		}
		int b2 = DECODE_TABLE[source[srcOffset + 2] & 0x7f];
		if (source[srcOffset + 3] == '=') {
			int outBuff = (b0 << 18) | (b1 << 12) | (b2 << 6);
			destination[destOffset] = (byte) (outBuff >>> 16);
			destination[destOffset + 1] = (byte) (outBuff >>> 8);
			return 2;
		}
		int b3 = DECODE_TABLE[source[srcOffset + 3] & 0x7f];
		int outBuff = (b0 << 18) | (b1 << 12) | (b2 << 6) | b3;
		destination[destOffset] = (byte) (outBuff >> 16);
		destination[destOffset + 1] = (byte) (outBuff >> 8);
		destination[destOffset + 2] = (byte) outBuff;
		return 3;
	}
}
