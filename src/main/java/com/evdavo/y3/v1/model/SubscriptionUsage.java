/*
 * Usage record whose key, current, remaining and maximum fields are all strings rather than
 * numbers.
 */
package com.evdavo.y3.v1.model;

public class SubscriptionUsage {
	public String key;
	public String current;
	public String remaining;
	public String maximum;
}
