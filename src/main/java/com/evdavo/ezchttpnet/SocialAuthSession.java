/*
 * Holds the provider id, callback URL and SocialAuthManager of one social login, bound to its
 * consumer servlet.
 */
package com.evdavo.ezchttpnet;

import org.brickred.socialauth.SocialAuthManager;

class SocialAuthSession {
	public String		providerId;
	public String		callbackUrl;
	
	public SocialAuthManager	authManager;
	
	final EzcOpenIdConsumerServlet servlet;
	
	SocialAuthSession(EzcOpenIdConsumerServlet servlet) {
		this.servlet = servlet;
	}
	
	
}
