/*
 * History record of five public strings, actionId through details, all starting null.
 */
package com.evdavo.y3.v1.model;

public class HistoryEntry {
	public String actionId; 
	public String timestamp;
	public String version;
	public String issuer;
	public String details;
}
