/*
 * Stand-in for com.google.step2.discovery.IdpIdentifier (Google Step2 OpenID library, served by no
 * Maven registry): the identifier of an OpenID provider (e.g. a Google Apps domain), discovered
 * through openid4java.
 */
package com.google.step2.discovery;

public class IdpIdentifier {
	private final String identifier;

	public IdpIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getIdentifier() {
		return identifier;
	}

	@Override
	public String toString() {
		return identifier;
	}
}
