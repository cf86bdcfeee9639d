/*
 * Tracks users registered for notifications as config codes of type "registereduser" under the
 * profile's concern id, keyed by email. The stored value is the email on registration and "optout"
 * after opting out.
 */
package com.evdavo.ezcnet;

public class RegisteredUsers {

	private XmlResponse profile;

	public RegisteredUsers(XmlResponse activeProfile) {
		this.profile = activeProfile;
		activeProfile.getConcernId();
	}	

	/**
	 * Any stored value counts, "optout" included; a lookup failure is logged and reads as false.
	 */
	public boolean isRegistered(String userEmail) {
		if (userEmail==null || "".equals(userEmail)) {
			return false;
		}		
		try {			
			String existing = ConfigCode.getCodeValue(profile, "registereduser", userEmail);
			if (existing==null) {
				return false;
			} else {
				return true;
			}	
		} catch (Exception e) {
			Log.logException(e);
		}
		return false;
	}
	
	public boolean isOptedIn(String userEmail) {
		if (userEmail==null || "".equals(userEmail)) {
			return false;
		}		
		try {			
			String existing = ConfigCode.getCodeValue(profile, "registereduser", userEmail);
			if (existing==null || "optout".equals(existing)) {
				return false;
			} else {
				return true;
			}	
		} catch (Exception e) {
			Log.logException(e);
		}
		return false;		
	}

	/**
	 * Registers the user for notifications unless already registered.
	 * @param userEmail, the user email to be registered
	 */
	public void register(String userEmail) {
		if (userEmail==null || "".equals(userEmail)) {
			return;
		}
		// The existing-entry check keeps an opted-out user opted out when register is called
		// again.
		if (!isRegistered(userEmail)) {
			ConfigCode.saveCode(this.profile, this.profile.getConcernId(), "registereduser", userEmail, userEmail);
		}
	}

	/**
	 * Disable notifications delivery
	 * @param userEmail
	 * @return true if the opt-out was saved
	 */
	public boolean optOut(String userEmail) {
		if (userEmail==null || "".equals(userEmail)) {
			return false;
		}		
		
		// Not registered
		if (!isRegistered(userEmail)) {
			return false;
		}
	
		// A saveCode result of 0 is the only one reported as success.
		if ( ConfigCode.saveCode(this.profile, this.profile.getConcernId(), "registereduser", userEmail, "optout")==0) {
			return true;
		} else {
			return false;
		}	
	}
	
}
