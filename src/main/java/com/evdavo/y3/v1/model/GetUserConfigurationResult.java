/*
 * User configuration of profile strings, the current Subscription, further subscriptions and
 * KeyValue pairs; the fields start null.
 */
package com.evdavo.y3.v1.model;

public class GetUserConfigurationResult {
	public String firstName;
	public String lastName;
	public String language;
	public String address;
	public String zip;
	public String city;
	public String country;
	public String company;
	public String rcsnumber;
	public String vattype;
	public String vatnumber;
	/**
	 * Only this field has a non-null default, the empty string.
	 */
	public String complete="";
	public Subscription subscription;
	public Subscription[] nextSubscriptions;
	public KeyValue[] keyValues;
}
