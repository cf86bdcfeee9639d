/*
 * Builds and renews session records on top of SessionTokens. createSessionInfo turns a user tree
 * into a new record valid for 1800 seconds. refreshSession and ensureSession restamp an existing
 * record's issue time and write it back, retrying only on the -300 result.
 */
package com.evdavo.storage.session;

import com.evdavo.ezcnet.Base64Codec;
import com.evdavo.ezcnet.Concern;
import com.evdavo.ezcnet.EzcUtils;
import com.evdavo.ezcnet.XmlResponse;

public class SessionUtil {

	
	public static SessionInfo createSessionInfo(Concern userInfo) {
		// extraBk3 fills both the user id and the external id. The email is the Base64 encoding of
		// descrBk, or empty when descrBk is null or empty.
		String userId = userInfo.extraBk3;
		String email = ((userInfo.descrBk != null)&&(!"".equals(userInfo.descrBk)))?Base64Codec.encode(userInfo.descrBk):"";
		String extUid = userInfo.extraBk3;
		String provider = userInfo.locationBk;
		String issued = EzcUtils.currentTimestampWithMillis(true);
		String validity = "1800";
		
		SessionInfo sessionInfo = new SessionInfo();
		sessionInfo.setUserId(userId);
		sessionInfo.setEmail(email);
		sessionInfo.setExtUid(extUid);
		sessionInfo.setProvider(provider);
		sessionInfo.setIssued(issued);
		sessionInfo.setValidity(validity);
		sessionInfo.setPayload("");
		return sessionInfo;
	}
	
	public static int refreshSession(XmlResponse taxWare, SessionInfo sessionInfo, String sessionToken, Concern userInfo) {
		String email = ((userInfo.descrBk != null)&&(!"".equals(userInfo.descrBk)))?Base64Codec.encode(userInfo.descrBk):"";
		String provider = userInfo.locationBk;
		String issued = EzcUtils.currentTimestampWithMillis(true);
		String validity = "1800";

		sessionInfo.setEmail(email);
		sessionInfo.setProvider(provider);
		sessionInfo.setIssued(issued);			
		sessionInfo.setValidity(validity);
		// There are up to three writes: 0 or any code other than -300 returns at once, and three
		// -300 results end in -300.
		for (int i = 0; i < 3; i += 1) {
			int status = SessionTokens.writeSession(taxWare, sessionToken, sessionInfo); 
			if (status == 0) {
				return status;
			}
			if (status == -300) {
				continue;
			}
			return status;
		}
		return -300;
	}
	
	public static int ensureSession(XmlResponse taxWare, String sessionToken) {
		SessionInfo sessionInfo = new SessionInfo();
		int checkSession = 0;
		// A missing, unparsable or expired session's code is returned unchanged, so only live
		// sessions have their window extended to 1800 seconds from now.
		checkSession = SessionTokens.readSession(taxWare, sessionToken, sessionInfo);
		if (checkSession != 0) {
			return checkSession;
		}
		// Extend session validity
		String issued = EzcUtils.currentTimestampWithMillis(true);
		String validity = "1800";

		sessionInfo.setIssued(issued);			
		sessionInfo.setValidity(validity);
		int status = -999;
		for (int i = 0; i < 3; i += 1) {
			status = SessionTokens.writeSession(taxWare, sessionToken, sessionInfo); 
			if (status == 0) {
				break;
			}
			if (status == -300) {
				continue;
			}
			return status;
		}
		// Safe access is checked only after the renewed record has been written.
		if (status == 0) {
			if (taxWare.getSafeManager() != null) {
				taxWare.getSafeManager().checkSafeAccess();
			}
			return status;
		}
		return status;
	}
}
