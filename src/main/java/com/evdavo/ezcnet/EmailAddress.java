/*
 * Splits a free-form address string into an angle-bracket address, a bare address and a personal
 * name written before a parenthesis. The constructor calls parse, and each part stays empty when
 * the input is null or lacks that part. Getters pick the best email or domain from those parts.
 * The static helpers reparse a string to build quoted, display, InternetAddress or normalized
 * forms, and toUserSession copies the parts into UserCredentials.
 */
package com.evdavo.ezcnet;

import java.io.UnsupportedEncodingException;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/* EmailAddress data structure */
public class EmailAddress {

	private String angleAddress = "";
	private String address = "";
	private String personalName = "";
	
	public UserCredentials toUserSession()
	{
		UserCredentials sess=new UserCredentials();
		
		sess.setEmail(getAddressOrEmail());
		sess.setUsername(getPersonalName());
		// The bare address part becomes the user id, which setUserId lowercases, while the email
		// prefers the angle address.
		sess.setUserId(getAddress());
		
		return sess; 
	}
	
	public String getAngleAddress() {
		return angleAddress;
	}
	
	public String getEmailAddress() {
		if (!"".equals(angleAddress)) {
			return angleAddress;
		}
		
		// A bare address counts as an email only when it has an at sign after the first character.
		if (address.indexOf('@') > 0) {
			return address;
		}
		
		return "";
	}
	
	public String getDomain() {
		String email = getAddressOrEmail();
		if("".equals(email)) return "";
		int pos=email.indexOf('@');
		// No at sign, or an at sign as the last character, gives an empty domain; u@h gives h.
		return ((pos<0) || (pos>=email.length()-1)) ? "" : email.substring(pos+1);
	}
	
	public String getWildcardDomain() {
		String domain = getDomain();
		return ("".equals(domain) ? "" : ("*@"+domain));
	}
	
	public String getAddress() {
		return address;
	}
	
	public String getRawAddress() {
		return address;
	}
	
	public String getPersonalName() {
		return personalName;
	}
	
	public String getDisplayName() {
		if (personalName.length() <= 0) {
			return address;
		}
		
		return personalName;
	}
	
	public EmailAddress(String email) {
		
		if (email == null)
			return;
		
		parse(email);
	}
	
	public void parse(String email) {
		
		try {
			int pos;
			pos = email.indexOf("<");
			String temp = email;
			if (pos < 0) {
				angleAddress = "";
			} else {
				// For N (u) <u@h>, the text after < with > blanked out gives u@h. The rest, N (u),
				// splits at the last ( into the address u, with ) blanked out, and the personal
				// name N.
				angleAddress = temp.substring(pos + 1).replace('>', ' ').trim();
				temp = temp.substring(0, pos);
			}
	
			pos = temp.lastIndexOf('(');
			if (pos < 0) {
				address = temp.trim();
				personalName = "";
			} else {
				address = temp.substring(pos + 1).replace(')', ' ').trim();
				personalName = temp.substring(0, pos).trim();
			}
		} catch(Throwable x) {
			// Exceptions, such as one from a null argument, are logged and leave whatever fields
			// were already set.
			Log.logException(x);
		}
	}
	
	public String toFormattedString()
	{
		// A bare address with an at sign and no name is returned alone; every other case needs an
		// angle address to produce output.
		if("".equals(angleAddress) && "".equals(personalName) && !("".equals(address)) && ((address.indexOf("@"))>0))
		{	
			return address;
		}
		
		if((angleAddress==null) || ("".equals(angleAddress))) {
			return "";
		}
		
		if((personalName==null) || ("".equals(personalName))) {
			return angleAddress;
		}
		
		return personalName+" <"+angleAddress+">";
	}
	
	/* Formats the address as "name" <address> */
	public static String toQuotedAddress(String address) {
		
		EmailAddress addr = new EmailAddress(address);
		String personalName = addr.getDisplayName();
		String raw = addr.getAngleAddress();
		// Without an angle address, the display name is returned alone, and that name falls back
		// to the bare address.
		if ("".equals(raw)) {
			return personalName;
		}
		
		return ("".equals(personalName) ? raw : "\""+personalName+"\" <"+raw+">");
	}
	
	/* Formats the address as name <address> */
	public static String toDisplayAddress(String address) {
		
		EmailAddress addr = new EmailAddress(address);
		String personalName = addr.getDisplayName();
		String raw = addr.getAngleAddress();
		if ("".equals(raw)) {
			return personalName;
		}
		
		return ("".equals(personalName) ? raw : personalName+" <"+raw+">");
	}
	
	public static InternetAddress toInternetAddress(String address) throws AddressException, UnsupportedEncodingException {
		EmailAddress addr = new EmailAddress(address);
		String personalName = addr.getDisplayName();
		String raw = addr.getAngleAddress();
		if ("".equals(raw)) {
			return new InternetAddress(personalName);
		}
		
		// The personal name is encoded as UTF-8.
		return("".equals(personalName) ? new InternetAddress(raw) : new InternetAddress(raw, personalName, "UTF-8"));
	}
	
	/* Joins the address, the personal name and the angle address as items */
	public static String normalizeAddress(String address) {
		EmailAddress addr = new EmailAddress(address);
		String normalizedAdress = addr.getAddress();
		String personalName = addr.getPersonalName();
		// The result starts from the bare address, and the name and angle address are added
		// through EzcUtils.addItem only when they are non-empty.
		if (!"".equals(personalName)) {
			normalizedAdress = EzcUtils.addItem(normalizedAdress, personalName);
		}
		String raw = addr.getAngleAddress();
		if (!"".equals(raw)) {
			normalizedAdress = EzcUtils.addItem(normalizedAdress, raw);
		}
		
		return normalizedAdress;
	}
	
	/* returns an email address even if the original format was NOT Quoted style */
	public String getAddressOrEmail() {
		String angleAddr = getAngleAddress();
		if (!"".equals(angleAddr)) {
			return angleAddr;
		}
		
		if (getAddress().indexOf("@") > 0) {
			return getAddress();
		}
		
		return "";
	}
}
