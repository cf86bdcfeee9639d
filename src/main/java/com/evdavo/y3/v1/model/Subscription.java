/*
 * Subscription with id and validity strings, an isTrial flag defaulting to false, and a
 * SubscriptionUsage array.
 */
package com.evdavo.y3.v1.model;

public class Subscription {
	public String subscriptionid;
	public String validityFrom;
	public String validityTo;
	public boolean isTrial=false;
	public SubscriptionUsage[] usage;
}
