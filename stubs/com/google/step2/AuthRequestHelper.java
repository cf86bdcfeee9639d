/*
 * Stand-in for com.google.step2.AuthRequestHelper (Google Step2 OpenID library, served by no Maven
 * registry). Discovers the provider and builds the openid4java AuthRequest with an Attribute
 * Exchange fetch request.
 */
package com.google.step2;

import com.google.step2.discovery.IdpIdentifier;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.openid4java.OpenIDException;
import org.openid4java.consumer.ConsumerManager;
import org.openid4java.discovery.DiscoveryException;
import org.openid4java.discovery.DiscoveryInformation;
import org.openid4java.message.AuthRequest;
import org.openid4java.message.ax.FetchRequest;

public class AuthRequestHelper {
	private final ConsumerManager consumerManager;
	private final IdpIdentifier idpIdentifier;
	private final String returnToUrl;
	private final Map<Step2.AxSchema, Boolean> axAttributes = new LinkedHashMap<Step2.AxSchema, Boolean>();
	private DiscoveryInformation discoveryInformation;

	AuthRequestHelper(ConsumerManager consumerManager, IdpIdentifier idpIdentifier, String returnToUrl) {
		this.consumerManager = consumerManager;
		this.idpIdentifier = idpIdentifier;
		this.returnToUrl = returnToUrl;
	}

	public AuthRequestHelper requestAxAttribute(Step2.AxSchema attribute, boolean required) {
		axAttributes.put(attribute, required);
		return this;
	}

	/** Discovers and associates with the provider, then builds the request. */
	public AuthRequest generateRequest() throws OpenIDException {
		List discoveries = consumerManager.discover(idpIdentifier.getIdentifier());
		discoveryInformation = consumerManager.associate(discoveries);
		if (discoveryInformation == null)
			throw new DiscoveryException("No OpenID endpoint found for " + idpIdentifier);
		AuthRequest authRequest = consumerManager.authenticate(discoveryInformation, returnToUrl);
		if (!axAttributes.isEmpty()) {
			FetchRequest fetchRequest = FetchRequest.createFetchRequest();
			for (Map.Entry<Step2.AxSchema, Boolean> entry : axAttributes.entrySet())
				fetchRequest.addAttribute(entry.getKey().getShortName(), entry.getKey().getUri(), entry.getValue());
			authRequest.addExtension(fetchRequest);
		}
		return authRequest;
	}

	/** The provider found by generateRequest, kept for the verification of the answer. */
	public DiscoveryInformation getDiscoveryInformation() {
		return discoveryInformation;
	}
}
