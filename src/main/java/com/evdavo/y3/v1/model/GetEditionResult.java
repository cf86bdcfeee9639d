/*
 * Edition result with editionName, installationId and three booleans; the booleans default to
 * false and the strings to null.
 */
package com.evdavo.y3.v1.model;

public class GetEditionResult
{
	public String editionName;
	public boolean isEnterprise;
	public boolean esafeSupport;
	public boolean needInit;
	public String installationId;
}
