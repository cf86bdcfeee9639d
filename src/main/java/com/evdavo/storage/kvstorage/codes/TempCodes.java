/*
 * Keeps short-lived codes in the session configuration under a key made of TMP_ plus the label.
 * storeTempCode saves a code with its validity timestamp. The two public getters read it back
 * through the private getTempCode, which can delete an expired code and pushes the validity
 * forward by the default expiration when too little remains. Errors are logged on the response and
 * turned into -999 or null instead of being thrown.
 */
package com.evdavo.storage.kvstorage.codes;

import com.evdavo.ezcnet.EzcUtils;
import com.evdavo.ezcnet.ConfigCode;
import com.evdavo.ezcnet.XmlResponse;
import com.evdavo.storage.config.ConfigCodeManager;

import java.util.Date;

public class TempCodes {
	/**
	 * Stores a temporary code in the session configuration
	 * @param label : key of the code, stored with the TMP_ prefix
	 * @param value : code to store
	 * @param validityTs : validity timestamp of the code
	 * @return status of the save, -999 on error
	 */
	public static int storeTempCode(XmlResponse httpResponse, String label, String value, String validityTs) {
		// Stays -999 if building or saving the code throws, so the caller sees a failure without
		// an exception.
		int resultStatus = -999; 
		String concernId = httpResponse.getConcernId();
		// Only an empty concern id is replaced by DEFAULT; a null one is passed on unchanged.
		if ("".equals(concernId)) 
			concernId = "DEFAULT";
		try {
			// Save temporary code
			ConfigCode otpCode = new ConfigCode(concernId, "codes", "safe", "TMP_"+label, value);
			otpCode.validityTs = validityTs;
			resultStatus = ConfigCodeManager.getInstance().saveSessionConfig(httpResponse,otpCode);
		} catch (Throwable e) {
			httpResponse.logError(e);
		}
		return resultStatus;
	}

	public static String getTempCode (XmlResponse httpResponse, String label, int defaultExpirationSeconds) {
		return getTempCode (httpResponse, label, defaultExpirationSeconds, false);		
	}

	public static String getTempCodeRenewing (XmlResponse httpResponse, String label, int defaultExpirationSeconds) {
		return getTempCode (httpResponse, label, defaultExpirationSeconds, true);		
	}

	private static String getTempCode (XmlResponse httpResponse, String label, int defaultExpirationSeconds, boolean expireAfterFirstRead) {
		try {
			String concernId = httpResponse.getConcernId();
			if ("".equals(concernId)) 
				concernId = "DEFAULT";
			ConfigCode otpCode = ConfigCodeManager.getInstance().loadSessionConfig(httpResponse, "codes", "safe", "TMP_"+label, false);
			if (otpCode == null) 
				return null;
			String tmpCode = otpCode.xmlText;
			if (tmpCode == null)
				return null;
			long delta = 0;
			// The remaining validity is computed only when the flag is set. Otherwise delta stays
			// 0, which is within the threshold for any non-negative default, so the code is
			// renewed on every read.
			if (expireAfterFirstRead) {
				final long millis = EzcUtils.parseTimeMillis(otpCode.validityTs) - new Date().getTime();
				delta = millis / 1000;
				// A code past its validity is deleted and reported as missing.
				if (delta < 0) {
					ConfigCodeManager.getInstance().deleteSessionConfig(httpResponse, "codes", "safe", "TMP_"+label);
					return null;					
				}
			}
			// The threshold is three quarters of the default. With 600 seconds it is 450, so a
			// code with 500 seconds left is kept as is, while one with 400 left gets a new
			// validity of now plus 600.
			if (delta <= ((defaultExpirationSeconds * 3) / 4)) {
				otpCode.validityTs = EzcUtils.addSeconds(EzcUtils.currentTimestamp(), defaultExpirationSeconds);
				ConfigCodeManager.getInstance().saveSessionConfig(httpResponse,otpCode);
			}
			return tmpCode;
		} catch (Throwable e) {
			httpResponse.logError(e);
		}
		return null;		
	}

}
