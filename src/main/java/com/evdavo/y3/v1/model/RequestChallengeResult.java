/*
 * Holds a W3C DOM Element named challenge, which stays null until assigned.
 */
package com.evdavo.y3.v1.model;

import org.w3c.dom.Element;

public class RequestChallengeResult {
	public Element challenge;
}
