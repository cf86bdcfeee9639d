/*
 * Holds one payment record: the requester's details, then the provider and payer details once
 * payment is made, and turns it into one delimited string for storage and back. The nine-argument
 * constructor starts a record with status "R" and a timestamp id. setPayDetails fills the payment
 * fields and sets status to "P". serialize writes 21 fields in a fixed order, and the string
 * constructor reads them back by position, so the field order in the two methods must stay the
 * same.
 */
package com.evdavo.storage.payment;

import com.evdavo.ezcnet.Constants;
import com.evdavo.ezcnet.Log;
import com.evdavo.ezcnet.EzcUtils;

public class Payment {
	
	/**
	 * Set to "R" by the requester constructor and to "P" by setPayDetails; otherwise it is taken
	 * from field 0 of a serialized string.
	 */
	private String status;
	/**
	 * Set from EzcUtils.currentTimestampWithMillis at creation, or from field 1 when parsed.
	 */
	private String paymentId;
	
	private String reqFirstName;
	private String reqLastName;
	private String reqAddress;
	private String reqZipCode;
	private String reqCity;
	private String reqCountry;
	private String reqCompany;
	private String reqVatNumber;
	private String drive;
	
	private String provider;
	private String transactionId;
	/**
	 * Written as "1" or "0" by serialize; parse reads only "1" as true.
	 */
	private boolean withVat;
	private String itemName;
	
	private String payFirstName;
	private String payLastName;
	private String payAddress;
	private String payZipCode;
	private String payCountry;
	private String payResidenceCountry;	
	
	/**
	 * Starts a new record: only the requester fields and drive are set, so every payment field
	 * stays null and withVat stays false until setPayDetails is called.
	 */
	public Payment(String reqFirstName, String reqLastName, String reqAddress, String reqZipCode, String reqCity, String reqCountry, String reqCompany, String reqVatNumber, String drive) {
		
		this.reqFirstName = reqFirstName;
		this.reqLastName = reqLastName;
		this.reqAddress = reqAddress;
		this.reqZipCode = reqZipCode;
		this.reqCity = reqCity;
		this.reqCountry = reqCountry;
		this.reqCompany = reqCompany;
		this.reqVatNumber = reqVatNumber;
		this.drive = drive;
		this.paymentId = EzcUtils.currentTimestampWithMillis(true);
		this.status = "R";
	}
	
	/**
	 * Rebuilds a record from serialize output; on malformed input the fields are left null rather
	 * than throwing.
	 */
	public Payment(String serializedPayment) {
		parse(serializedPayment);
	}
	
	/**
	 * Splits on Constants.SPECIAL_SEPARATOR and assigns by index; any Throwable is logged and
	 * swallowed, so the object may end up partly filled.
	 */
	private void parse(String serializedPayment) {
		try {
			// A null input leaves every field null, including status.
			if (serializedPayment == null) {
				Log.logError("Payment: malformed payment");
				return;
			}
			String[] paymentAttributes = Constants.SPECIAL_SEPARATOR.split(serializedPayment);
			// Fields 0 to 10 are required; fewer than 11 parts logs an error and assigns nothing.
			if (paymentAttributes == null || paymentAttributes.length < 11) {
				Log.logError("Payment: malformed payment");
				return;
			}
			this.status = paymentAttributes[0];
			this.paymentId = paymentAttributes[1];
			this.reqFirstName = paymentAttributes[2];
			this.reqLastName = paymentAttributes[3];
			this.reqAddress = paymentAttributes[4];
			this.reqZipCode = paymentAttributes[5];
			this.reqCity = paymentAttributes[6];
			this.reqCountry = paymentAttributes[7];
			this.reqCompany = paymentAttributes[8];
			this.reqVatNumber = paymentAttributes[9];
			this.drive = paymentAttributes[10];
			
			// Each later field is read only if the string is long enough, so a string with 11
			// fields loads with provider and all payer fields null; with 14 fields, withVat is
			// read too.
			if (paymentAttributes.length >= 12)
				this.provider = paymentAttributes[11];			
			if (paymentAttributes.length >= 13)
				this.transactionId = paymentAttributes[12];
			if (paymentAttributes.length >= 14)
				this.withVat = "1".equals(paymentAttributes[13]);
			if (paymentAttributes.length >= 15)
				this.itemName = paymentAttributes[14];
			if (paymentAttributes.length >= 16)
				this.payFirstName = paymentAttributes[15];
			if (paymentAttributes.length >= 17)
				this.payLastName = paymentAttributes[16];
			if (paymentAttributes.length >= 18)
				this.payAddress = paymentAttributes[17];
			if (paymentAttributes.length >= 19)
				this.payZipCode = paymentAttributes[18];
			if (paymentAttributes.length >= 20)
				this.payCountry = paymentAttributes[19];				
			if (paymentAttributes.length >= 21)	
				this.payResidenceCountry = paymentAttributes[20];	

			
		} catch (Throwable exception) {
			Log.logException(exception);
		}		
	}
	
	/**
	 * Joins the 21 fields with "@/@" in the order parse reads them, turning null strings into
	 * empty ones; status is not passed through nullToEmpty, so a null status is written as the
	 * text "null".
	 */
	public String serialize() {
		return status +
				"@/@" +
				EzcUtils.nullToEmpty(paymentId) +
				"@/@" +
				EzcUtils.nullToEmpty(reqFirstName) +
				"@/@" +
				EzcUtils.nullToEmpty(reqLastName) +
				"@/@" +
				EzcUtils.nullToEmpty(reqAddress) +
				"@/@" +
				EzcUtils.nullToEmpty(reqZipCode) +
				"@/@" +
				EzcUtils.nullToEmpty(reqCity) +
				"@/@" +
				EzcUtils.nullToEmpty(reqCountry) +
				"@/@" +
				EzcUtils.nullToEmpty(reqCompany) +
				"@/@" +
				EzcUtils.nullToEmpty(reqVatNumber) +
				"@/@" +
				EzcUtils.nullToEmpty(drive) +
				"@/@" +
				EzcUtils.nullToEmpty(provider) +
				"@/@" +
				EzcUtils.nullToEmpty(transactionId) +
				"@/@" +
				(withVat ? "1" : "0") +
				"@/@" +
				EzcUtils.nullToEmpty(itemName) +
				"@/@" +					
				EzcUtils.nullToEmpty(payFirstName) +
				"@/@" +				
				EzcUtils.nullToEmpty(payLastName) +
				"@/@" +
				EzcUtils.nullToEmpty(payAddress) +
				"@/@" +
				EzcUtils.nullToEmpty(payZipCode) +
				"@/@" +
				EzcUtils.nullToEmpty(payCountry) +
				"@/@" +
				EzcUtils.nullToEmpty(payResidenceCountry);
	}
	
	/**
	 * Records the provider and payer details and moves the status to "P"; the requester fields and
	 * paymentId are left as they are.
	 */
	public void setPayDetails(String provider, String transactionId, boolean withVat, String itemName, String payFirstName, String payLastName, String payAddress, String payZipCode, String payCountry, String payResidenceCountry) {
		this.provider = provider;
		this.transactionId = transactionId;
		this.withVat = withVat;
		this.itemName = itemName;
		this.payFirstName = payFirstName;
		this.payLastName = payLastName;
		this.payAddress = payAddress;
		this.payZipCode = payZipCode;
		this.payCountry = payCountry;
		this.payResidenceCountry = payResidenceCountry;		
		this.status = "P";
	}
	
	public String getStatus() {
		return status;
	}
	
	public String getReqFirstName() {
		return reqFirstName;
	}

	public String getReqLastName() {
		return reqLastName;
	}

	public String getReqAddress() {
		return reqAddress;
	}

	public String getReqZipCode() {
		return reqZipCode;
	}

	public String getReqCity() {
		return reqCity;
	}

	public String getReqCountry() {
		return reqCountry;
	}

	public String getReqCompany() {
		return reqCompany;
	}

	public String getReqVatNumber() {
		return reqVatNumber;
	}
	
	public String getDrive() {
		return drive;
	}
	
	public String getTransactionId() {
		return transactionId;
	}
	
	public String getProvider() {
		return provider;
	}
	
	public boolean withVat() {
		return withVat;
	}
	
	public String getItemName() {
		return itemName;
	}
	
	public String getPayFirstName() {
		return payFirstName;
	}

	public String getPayLastName() {
		return payLastName;
	}

	public String getPayAddress() {
		return payAddress;
	}

	public String getPayZipCode() {
		return payZipCode;
	}

	public String getPayCountry() {
		return payCountry;
	}
	
	public String getPayResidenceCountry() {
		return payResidenceCountry;
	}	
	
	public String getPaymentId() {
		return paymentId;
	}	
}
