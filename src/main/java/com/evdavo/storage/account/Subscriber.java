package com.evdavo.storage.account;

/**
 * Profile of a user as read by AccountManager.readProfile: identity from the user concern and
 * billing details from the "paymentinfo" config code. Fields left unread stay null.
 */
public class Subscriber {

	public String firstname;
	public String lastname;
	public String language;
	public String conditionsVersion;

	public String address;
	public String zipcode;
	public String city;
	public String country;

	public String company;
	public String rcsNumber;
	public String vatNumber;
	public String vatType;
}
