/*
 * Extracts a cookie element: a clone when the given element is itself named cookie, otherwise its
 * first cookie child, detached from the given element, else null.
 */
package com.evdavo.ezcnet;

import org.jdom2.Element;

/* Helpers for cookie elements */
public class CookieElements {
	
	public static Element extractCookie(Element element) {
		
		if (element == null)
			return null;
		
		if ("cookie".equals(element.getName()))
			return element.clone();
		
		Element cookieElement = element.getChild("cookie");
		if (cookieElement != null)
			cookieElement.detach();
			

		return cookieElement;
	}
}
