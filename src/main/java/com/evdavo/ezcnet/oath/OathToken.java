package com.evdavo.ezcnet.oath;

import com.evdavo.ezcnet.Constants;
import com.evdavo.ezcnet.ConfigCode;
import com.evdavo.ezcnet.EzcUtils;
import com.evdavo.ezcnet.Log;
import com.evdavo.ezcnet.XmlResponse;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class OathToken {
    /**
     * Luhn doubling with the two digits of the product summed, so 7 doubles to 14 and counts as
     * 1+4 = 5.
     */
    private static final int[] LUHN_DOUBLE = new int[] { 0, 2, 4, 6, 8, 1, 3, 5, 7, 9 };
    /**
     * Indexed by codeDigits, so only 0 to 8 digits are supported; 9 or more throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final int[] POWERS_OF_TEN = new int[] { 1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000 };
    private static final char[] HEX_CHARS = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
    private static long RESYNC_WINDOW = 100; // Number of HOTP counter values tried while resynchronising

    //
    // Compute a check digit using a luhn algorithm. This can be used by
    // applications to quickly check the validity of input.
    //
    public static int computeCheckDigit (long truncatedHash, int codeDigits) {

        // add the digits
        boolean doubleDigit = true;
        int total = 0;
        // Walks from the rightmost digit and doubles it first, because the check digit is appended
        // to its right. For 7992739871 with 10 digits the total is 67 and the check digit is 3.
        // Missing leading digits count as zeros and add nothing.
        while (0 < codeDigits--) {
            int digit = (int) (truncatedHash % 10);
            truncatedHash /= 10;
            if (doubleDigit) // double every other digit
                digit = LUHN_DOUBLE[digit];

            total += digit;
            doubleDigit = !doubleDigit;
        }

        // normalize result in the range [0-9]
        int result = total % 10;
        // A total that is a multiple of 10 gives 0, not 10, so the result stays a single digit.
        if (0 < result)
            result = 10 - result;
        return result;
    }

    //
    // Compute the HMAC-SHA1 of text with the given key.
    //
    public static byte[] hmacSha1(byte[] keyBytes, byte[] text) throws InvalidKeyException, NoSuchAlgorithmException {
        Mac hmac;
        try {
            hmac = Mac.getInstance("HmacSHA1");
        } catch (NoSuchAlgorithmException e) { // fall back to the alternative algorithm name
            hmac = Mac.getInstance("HMAC-SHA-1");
        }
        SecretKeySpec macKey = new SecretKeySpec(keyBytes, "RAW");
        hmac.init(macKey);
        return hmac.doFinal(text);
    }

    //
    // Map a hex string to an array of bytes
    //
    private static byte[] hexToBytes (char[] hex) {
        // An odd-length string drops its last character.
        int binLen = hex.length / 2;

        byte[] buf = new byte[binLen];

        for (int i = 0; i < binLen; i++) {
            int k = Character.digit(hex[2 * i], 16) << 4 | Character.digit(hex[2 * i + 1], 16);
            if (k > 127)
                k = k - 256;
            buf[i] = (byte)k; // May have to substract 256 to have result in -128/+127 range
        }

        return buf;
    }


    //
    // Map a hex string to an array of bytes
    //
    private static byte[] hexStringToBytes (String hexString) {
        return hexToBytes (hexString.toCharArray());
    }

    public static String generateOtp(String tokenSecretHex, long counter) {
    	try {
    		// Six digits, no check digit. Offset 19 is not below 16, the limit for a 20-byte SHA-1
    		// MAC, so dynamic truncation always applies. Any failure gives null.
    		return OathToken.hotp (OathToken.hexStringToBytes(tokenSecretHex), counter, 6, false, 19);
    	} catch (Throwable e) {
    		Log.logException(e);
    		return null;
    	}
    }
	
    public static long findMatchingCounter(String tokenSecretHex, long startCounter, String currentOtp) {
    	// Invalid OTP code
    	if (currentOtp == null || currentOtp.length() < 6) return -1;
    	
    	// Try a fixed window of counters after the start counter
    	long counter = startCounter + 1;
    	// Tries startCounter+1 to startCounter+100. The start counter itself is never accepted, so
    	// a code already used cannot match again.
    	long endCounter = counter + RESYNC_WINDOW;

    	while (counter < endCounter) {
    		String testOtp = OathToken.generateOtp(tokenSecretHex, counter);
    	
    		// A null from generateOtp never equals the input, so a failed generation just moves on
    		// to the next counter.
    		if (currentOtp.equals(testOtp)) return counter;
    		counter++;
    	}
    	
    	// OTP not found in counter window checked
    	return -1;
    }
    
    //
    // This method generates an OTP value for the given
    // set of parameters.
    //
    public static String hotp (byte[] key, long counter, int codeDigits, boolean addCheckSum, int bitPicker)
        throws InvalidKeyException, NoSuchAlgorithmException {

        // put the counter value in a fixed size byte array
        int wantedLength = addCheckSum ? codeDigits + 1 : codeDigits;
        // The counter goes in as 8 big-endian bytes, so counter 1 becomes seven zero bytes
        // followed by 0x01.
        byte[] text = new byte[8];
        for (int i = text.length - 1; i >= 0; i--) {
            text[i] = (byte)(counter & 0xff);
            counter >>= 8;
        }

        // Get the HMAC value
        byte[] hmac = OathToken.hmacSha1(key, text);

        // The low nibble of the last byte gives an offset of 0 to 15, so o+3 is at most 18 and
        // stays inside the 20-byte MAC.
        int o = hmac[hmac.length - 1] & 0xf;

        // put selected bytes into result int
        // A valid fixed offset replaces the dynamic truncation offset
        if (bitPicker >= 0 && bitPicker < hmac.length - 4) {
            // Fixed offsets from 0 to 15 are accepted; anything else keeps the dynamic offset.
            o = bitPicker;
        }

        // Masking the top byte with 0x7f clears the sign bit, so binaryCode and the remainder
        // below are never negative.
        int binaryCode = (
            (hmac[o + 0] & 0x7f) << 24) | ((hmac[o + 1] & 0xff) << 16) |
                ((hmac[o + 2] & 0xff) << 8) | (hmac[o + 3] & 0xff);

        // Truncate result
        int otpCode = binaryCode %  POWERS_OF_TEN[codeDigits];

        // Append a check digit to the truncated code
        if (addCheckSum) {
            long checkSum=(long)otpCode;
            otpCode = otpCode * 10 + OathToken.computeCheckDigit(checkSum, codeDigits);
        }

        // Add padding on the left to match desired password length
        String result = Integer.toString(otpCode);
        // Left-pads to the full length, so 42 with six digits becomes "000042".
        while (result.length() < wantedLength) {
            result = "0" + result;
        }

        return result;
    }

    public static int verifyToken(XmlResponse session, String tokenName, String token) {
    	try {
            String appState = ConfigCode.getCodeValue(session, "oathtoken", tokenName);
            if (appState == null || "".equals(appState)) {
            	return -110;
            }
    		// The stored value is "hexSecret;counter", the counter being the last one accepted.
    		String[] values = Constants.SEMICOLON.split(appState);
            if (values == null || values.length < 2) {
            	return -110;
            }
            // A counter that does not parse falls back to 0.
            long counter = EzcUtils.parseLongOrDefault( values[1], 0 );
            long resyncValue = findMatchingCounter(values[0], counter, token);
            if (resyncValue < 0) {
            	return -501;
            }

            // Saving the matched counter means this code, and every earlier one, is rejected next
            // time.
            return ConfigCode.saveCode(session, session.getConcernId(), "oathtoken", tokenName, values[0] + ";" + resyncValue);
    	} catch (Exception e) {
    		// Return codes: -110 missing or malformed token state, -501 no match in the window,
    		// -999 any exception; otherwise the save result.
    		return -999;
    	}
    }
}
