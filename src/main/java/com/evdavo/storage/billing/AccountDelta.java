/*
 * Packs a balance change into one string of type, amount and reason joined by "///", and unpacks
 * such a string back into fields. The three-argument constructor only builds the string, so the
 * getters return values only after decode has run.
 */
package com.evdavo.storage.billing;

import java.util.regex.Pattern;

public class AccountDelta {
	private static final Pattern DELIMITER_PATTERN = Pattern.compile("\\/\\/\\/");

	private String encoded;
	private String type;
	private double amount;
	private String reason;
	
	public AccountDelta(String type, double value, String reason)
	{
		this.encode(type, value, reason);
	}

	public AccountDelta (String encoded)
	{
		this.decode(encoded);
	}
	
	public void encode(String type, double value, String reason)
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append(type);
		buffer.append("///").append(value);
		buffer.append("///").append(reason);
		encoded = buffer.toString();		
	}
	
	public void decode(String encoded)
	{
		this.encoded = encoded;
		// Missing parts leave those fields unchanged: "IN///5.0" sets type and amount but not
		// reason. A reason containing "///" is cut at that point, and a non-numeric amount makes
		// parseDouble throw.
		String[] elements = AccountDelta.DELIMITER_PATTERN.split(encoded);
		if(elements==null)
			return;
		if(elements.length>=1)
			type = elements[0];
		if(elements.length>=2)
			amount = Double.parseDouble(elements[1]);
		if(elements.length>=3)
			reason = elements[2];
	}
	
	public String toString()
	{
		return encoded;
	}

	public String getType() {
		return type;
	}
	
	public double getAmount() {
		return amount;
	}
	
	public String getReason() {
		return reason;
	}

}
