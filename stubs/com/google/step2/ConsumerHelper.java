/*
 * Stand-in for com.google.step2.ConsumerHelper (Google Step2 OpenID library, served by no Maven
 * registry). Only the members EzcOpenIdConsumerServlet calls; hands the work to an openid4java
 * ConsumerManager (made by com.evdavo.openid.ConsumerFactory).
 */
package com.google.step2;

import com.google.step2.discovery.IdpIdentifier;

import org.openid4java.OpenIDException;
import org.openid4java.consumer.ConsumerManager;
import org.openid4java.discovery.DiscoveryInformation;
import org.openid4java.message.ParameterList;

public class ConsumerHelper {
	private final ConsumerManager consumerManager;

	public ConsumerHelper(ConsumerManager consumerManager) {
		this.consumerManager = consumerManager;
	}

	/** Helper building the authentication request to the provider, returning to returnToUrl. */
	public AuthRequestHelper getAuthRequestHelper(IdpIdentifier idpIdentifier, String returnToUrl) {
		return new AuthRequestHelper(consumerManager, idpIdentifier, returnToUrl);
	}

	/** Verifies the provider's answer received at receivingUrl against the discovered provider. */
	public AuthResponseHelper verify(String receivingUrl, ParameterList authResponse,
			DiscoveryInformation discovered) throws OpenIDException {
		return new AuthResponseHelper(consumerManager.verify(receivingUrl, authResponse, discovered));
	}
}
