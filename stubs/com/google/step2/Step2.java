/*
 * Stand-in for com.google.step2.Step2 (Google Step2 OpenID library, served by no Maven registry).
 * Only the members EzcOpenIdConsumerServlet calls; the OpenID work is done by openid4java.
 */
package com.google.step2;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.openid4java.message.ParameterList;

public class Step2 {

	/** Attribute Exchange attributes, by their axschema.org type URI. */
	public enum AxSchema {
		EMAIL("http://axschema.org/contact/email", "email"),
		FIRST_NAME("http://axschema.org/namePerson/first", "firstname"),
		LAST_NAME("http://axschema.org/namePerson/last", "lastname");

		private final String uri;
		private final String shortName;

		AxSchema(String uri, String shortName) {
			this.uri = uri;
			this.shortName = shortName;
		}

		public String getUri() {
			return uri;
		}

		public String getShortName() {
			return shortName;
		}
	}

	/** The OpenID parameters of a request (first value of each). */
	public static ParameterList getParameterList(HttpServletRequest request) {
		return new ParameterList((Map) request.getParameterMap());
	}

	/** The request URL with its query string, as the return URL to verify. */
	public static String getUrlWithQueryString(HttpServletRequest request) {
		StringBuffer url = request.getRequestURL();
		String query = request.getQueryString();
		if (query != null && query.length() > 0)
			url.append('?').append(query);
		return url.toString();
	}
}
