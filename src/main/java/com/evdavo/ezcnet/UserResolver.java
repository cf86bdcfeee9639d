/*
 * Contract for turning an HTTP request and the login fields it supplies into UserCredentials.
 */
package com.evdavo.ezcnet;

import javax.servlet.http.HttpServletRequest;

import org.jdom2.Element;

public interface UserResolver {
	public UserCredentials resolveUser(HttpServletRequest request, String account, String user, String password, String domain, Element options, String mode, String sopt);
}
